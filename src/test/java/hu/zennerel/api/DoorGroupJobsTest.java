/*
 * Exercises the limit checks in DoorGroup's constructor and the member list it keeps. Three
 * members against a limit of 2 throw, and so does a limit of 0 with no members. An empty list
 * under a limit of 1 is accepted and gives size 0.
 */
package hu.zennerel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** A DoorGroup never holds more members than its limit, and its limit is at least 1. */
class DoorGroupJobsTest {
    @Test
    void limitMustCoverTheMembersAndBeAtLeastOne() {
        BlockPos a = new BlockPos(0, 64, 0), b = new BlockPos(1, 64, 0), c = new BlockPos(2, 64, 0);
        assertThrows(IllegalArgumentException.class, () -> new DoorGroup(List.of(a, b, c), 2));
        assertThrows(IllegalArgumentException.class, () -> new DoorGroup(List.of(), 0));
        assertEquals(0, new DoorGroup(List.of(), 1).size());

        // Moving this mutable position after construction leaves the stored member at 5 64 5, so
        // the group keeps its own copy of each position, and members() refuses add.
        BlockPos.MutableBlockPos moving = new BlockPos.MutableBlockPos(5, 64, 5);
        DoorGroup group = new DoorGroup(List.of(a, moving), 2);
        moving.set(9, 9, 9);
        assertEquals(List.of(a, new BlockPos(5, 64, 5)), group.members());
        assertThrows(UnsupportedOperationException.class, () -> group.members().add(c));
    }
}
