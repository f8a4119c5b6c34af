/*
 * Places a sliding security door, then sends water flowing east into its main cell and a proxy
 * cell. Each cell keeps its block. Vanilla oak doors and trapdoors are kept as well, while a glass
 * cell is replaced by water. The door's main and proxy cells are also checked to be
 * NonReplaceableDoorEntityBlock.
 */
package hu.zennerel.listener;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.zennerel.block.NonReplaceableDoorEntityBlock;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import standin.Game;

/** Fluids cannot overwrite mod doors, vanilla doors or trapdoors. */
class DoorFluidProtectionListenerJobsTest {
    @Test
    void fluidPlacementKeepsDoorsAndTrapdoors() {
        Game game = Game.boot();
        game.run("stand 0 64 5 north");
        game.run("hold g3project_doors_reborn:sliding_security_door");
        game.run("place 0 63 0");
        // 1 65 0 is a multiblock proxy part of the door, not its main block.
        assertTrue(game.run("flow 1 65 0 east").contains("flow: 1 65 0 g3project_doors_reborn:multiblock_proxy"));
        assertTrue(game.run("flow 0 64 0 east").contains("flow: 0 64 0 g3project_doors_reborn:sliding_security_door"));
        game.run("set 5 64 0 oak_door");
        assertTrue(game.run("flow 5 64 0 east").contains("minecraft:oak_door"));
        game.run("set 6 64 0 oak_trapdoor");
        assertTrue(game.run("flow 6 64 0 east").contains("minecraft:oak_trapdoor"));
        game.run("set 7 64 0 glass");
        // Glass is the control case: the water does replace it, so the protection applies only to
        // doors.
        assertTrue(game.run("flow 7 64 0 east").contains("flow: 7 64 0 minecraft:water"));

        // FlowingFluidMixin (not applied here) cancels spreadTo for NonReplaceableDoor(Entity)Block cells.
        assertInstanceOf(NonReplaceableDoorEntityBlock.class, game.level.getBlockState(new BlockPos(0, 64, 0)).getBlock());
        // The proxy cell is of the same block class as the main cell, so both cells fall under
        // that check.
        assertInstanceOf(NonReplaceableDoorEntityBlock.class, game.level.getBlockState(new BlockPos(1, 65, 0)).getBlock());
    }
}
