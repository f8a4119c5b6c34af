// Stand-in for Minecraft 1.21.1 (net.minecraft.nbt): holds only what this mod calls.
package net.minecraft.nbt;

/** byte, short, int, long, float or double tag (one class here, told apart by its id). */
public final class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    private NumericTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }

    public static NumericTag ofByte(byte v) {
        return new NumericTag(TAG_BYTE, v);
    }

    public static NumericTag ofShort(short v) {
        return new NumericTag(TAG_SHORT, v);
    }

    public static NumericTag ofInt(int v) {
        return new NumericTag(TAG_INT, v);
    }

    public static NumericTag ofLong(long v) {
        return new NumericTag(TAG_LONG, v);
    }

    public static NumericTag ofFloat(float v) {
        return new NumericTag(TAG_FLOAT, v);
    }

    public static NumericTag ofDouble(double v) {
        return new NumericTag(TAG_DOUBLE, v);
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public NumericTag copy() {
        return this;
    }

    public byte getAsByte() {
        return value.byteValue();
    }

    /**
     * Values convert with Java narrowing, which truncates toward zero; Minecraft's float and
     * double tags floor instead, so a stored -1.5d gives -1 here and -2 there, and the same holds
     * for getAsLong and getAsByte.
     */
    public int getAsInt() {
        return value.intValue();
    }

    public long getAsLong() {
        return value.longValue();
    }

    public float getAsFloat() {
        return value.floatValue();
    }

    public double getAsDouble() {
        return value.doubleValue();
    }

    /**
     * Compares boxed values, so 0.0d and -0.0d tags differ while two separate NaN tags match;
     * Minecraft compares the primitives, giving the opposite result in both cases.
     */
    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof NumericTag t && t.id == id && t.value.equals(value);
    }

    @Override
    public int hashCode() {
        return 31 * id + value.hashCode();
    }

    @Override
    public String toString() {
        return switch (id) {
            case TAG_BYTE -> value + "b";
            case TAG_SHORT -> value + "s";
            case TAG_LONG -> value + "L";
            case TAG_FLOAT -> value + "f";
            case TAG_DOUBLE -> value + "d";
            default -> value.toString();
        };
    }
}
