/*
 * Tests that simple_door_1 acts like a vanilla two-high door. A hand use on the upper half opens
 * it, and redstone beside the lower half holds it open until the power drops. Breaking the upper
 * half removes both halves and gives exactly one item.
 */
package hu.zennerel.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.DoorBlock;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The simple doors SIMPLE_DOOR_1..5 behave as vanilla oak doors (one stands for all: same class). */
class ProtectedDoorBlockJobsTest {
    @Test
    void simpleDoorOpensByHandAndByRedstoneAndBreaksAsOneDoor() {
        Game game = Game.boot();
        BlockPos lower = new BlockPos(0, 64, 0);
        game.run("stand 0 64 3 north");
        game.run("hold g3project_doors_reborn:simple_door_1");
        assertTrue(game.run("place 0 63 0").contains("place: CONSUME"));
        game.run("hold air");
        assertTrue(game.run("use 0 65 0").contains("minecraft:block.wooden_door.open"));
        assertTrue(game.level.getBlockState(lower).getValue(DoorBlock.OPEN));
        // Closes the door by hand first, so the open state after powering comes from redstone.
        game.run("use 0 64 0");
        game.run("power 1 64 0 15");
        assertTrue(game.level.getBlockState(lower).getValue(DoorBlock.OPEN));
        game.run("power 1 64 0 0");
        assertFalse(game.level.getBlockState(lower).getValue(DoorBlock.OPEN));
        String out = game.run("break 0 65 0");
        // Counts the drop markers by splitting, like the count helper in MultiblockDoorJobsTest.
        // The report is the failure message.
        assertEquals(1, out.split("\\[drop\\] 1 g3project_doors_reborn:simple_door_1", -1).length - 1, out);
        assertTrue(game.level.getBlockState(lower).isAir());
    }
}
