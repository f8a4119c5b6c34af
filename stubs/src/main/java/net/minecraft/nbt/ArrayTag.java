// Stand-in for Minecraft 1.21.1 (net.minecraft.nbt): holds only what this mod calls.
package net.minecraft.nbt;

import java.util.Arrays;

/** byte, int or long array tag (one class here, told apart by its id); UUIDs are int arrays of 4. */
public final class ArrayTag implements Tag {
    private final byte id;
    private final long[] values;

    public ArrayTag(byte id, long[] values) {
        this.id = id;
        this.values = values;
    }

    public static ArrayTag ofInts(int[] values) {
        return new ArrayTag(TAG_INT_ARRAY, Arrays.stream(values).asLongStream().toArray());
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public ArrayTag copy() {
        return new ArrayTag(id, values.clone());
    }

    public int size() {
        return values.length;
    }

    /**
     * Returns a fresh array on each call, whereas Minecraft's int array tag hands back its backing
     * array, so writes to the result change the tag there but not here.
     */
    public int[] getAsIntArray() {
        return Arrays.stream(values).mapToInt(v -> (int) v).toArray();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ArrayTag t && t.id == id && Arrays.equals(t.values, values);
    }

    @Override
    public int hashCode() {
        return 31 * id + Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        String prefix = id == TAG_BYTE_ARRAY ? "B" : id == TAG_LONG_ARRAY ? "L" : "I";
        String suffix = id == TAG_BYTE_ARRAY ? "B" : id == TAG_LONG_ARRAY ? "L" : "";
        StringBuilder sb = new StringBuilder("[").append(prefix).append(';');
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(values[i]).append(suffix);
        }
        return sb.append(']').toString();
    }
}
