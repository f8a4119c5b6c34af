/*
 * Maps signed offsets −2..2 to the non-negative values a block-state integer property can hold: 0,
 * 1 and 2 stay, −1 becomes 3 and −2 becomes 4. decode inverts the mapping, and both throw outside
 * their range.
 */
package hu.zennerel.util;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class HatchDoor2Offsets {
    public static final IntegerProperty X = IntegerProperty.create("offset_x", 0, 4);
    public static final IntegerProperty Y = IntegerProperty.create("offset_y", 0, 4);
    public static final IntegerProperty Z = IntegerProperty.create("offset_z", 0, 4);

    private HatchDoor2Offsets() {
    }

    public static int encode(int offset) {
        if (offset < -2 || offset > 2)
            throw new IllegalArgumentException("Invalid Hatch Door 2 offset: " + offset);
        // encode(-2) returns 4 and decode(4) returns −2, so a round trip keeps the value.
        return offset == -2 ? 4 : offset == -1 ? 3 : offset;
    }

    public static int decode(int value) {
        if (value < 0 || value > 4)
            throw new IllegalArgumentException("Invalid Hatch Door 2 property: " + value);
        return value == 4 ? -2 : value == 3 ? -1 : value;
    }

    public static int x(BlockState state) {
        return decode(state.getValue(X));
    }

    public static int z(BlockState state) {
        return decode(state.getValue(Z));
    }
}
