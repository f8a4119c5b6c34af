/*
 * Packs a signed block offset of -2..2 into a block-state integer property of 0..4 and back, so a
 * proxy part can record where its controller sits.
 */
package hu.zennerel.util;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class HatchDoor3Offsets {
    private HatchDoor3Offsets() {}
    public static final IntegerProperty X = IntegerProperty.create("offset_x", 0, 4);
    public static final IntegerProperty Y = IntegerProperty.create("offset_y", 0, 4);
    public static final IntegerProperty Z = IntegerProperty.create("offset_z", 0, 4);

    // Offsets -2 and -1 are stored as 4 and 3 so the property stays non-negative
    public static int encode(int offset) {
        if (offset < -2 || offset > 2) {
            throw new IllegalArgumentException("Invalid Hatch Door 2 offset: " + offset);
        }
        return offset == -2 ? 4 : offset == -1 ? 3 : offset;
    }

    /**
     * Inverse of encode, e.g. 3 gives -1 and 1 stays 1; values outside 0..4 throw.
     */
    public static int decode(int value) {
        if (value < 0 || value > 4) {
            throw new IllegalArgumentException("Invalid Hatch Door 2 property: " + value);
        }
        return value == 4 ? -2 : value == 3 ? -1 : value;
    }

    /**
     * Decoded X and Z offsets of a state that carries these properties.
     */
    public static int x(BlockState state) {
        return decode(state.getValue(X));
    }
    public static int z(BlockState state) {
        return decode(state.getValue(Z));
    }
}
