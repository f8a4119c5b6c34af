package hu.zennerel.api;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Doors that are connected together as a group.
 *
 * @param members List of positions of the members of the door group.
 * @param limit Max size of the group.
 * */
public record DoorGroup(
        List<BlockPos> members,
        int limit
) {
    /**
     * Create a <code>DoorGroup</code>.
     *
     * @param members List of positions of doors that are in this group. Positions are stored as immutable copies.
     * @param limit Max size of the group. Must be at least 1 and not smaller than the number of members.
     *
     * */
    public DoorGroup {
        // Each position is copied as immutable, so a mutable BlockPos passed in cannot later
        // change the group. The list is unmodifiable.
        members = members.stream().map(BlockPos::immutable).toList();
        // An empty member list is allowed when limit is at least 1. Three members with a limit of
        // 2 throws.
        if (limit < 1 || members.size() > limit) throw new IllegalArgumentException("Invalid group size");
    }

    /**
     * Returns the actual size of the door group.
     *
     * @return Actual size of the door group.
     * */
    public int size() {
        // This is the member count, not the limit.
        return members.size();
    }
}
