/*
 * Drives a booted game through text commands to check an iron trapdoor. Hand clicks toggle it and
 * play the iron trapdoor open and close sounds. An API open request sets the requested state and
 * does nothing when the trapdoor is already open, and a door controller used on it creates no
 * link. Each test boots its own game, places the trapdoor by clicking the top of the block below,
 * so it lands at POS, and then swaps the hand item before using it.
 */
package hu.zennerel.block;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.zennerel.item.DoorControllerItem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The iron trapdoors IRON_TRAPDOOR_1..2 (one class, one stands for both), opened by hand and through the API. */
class HandOpenIronTrapDoorBlockJobsTest {
    /**
     * The cell the trapdoor fills after placing against 0 63 0; the state checks read it.
     */
    private static final BlockPos POS = new BlockPos(0, 64, 0);

    @Test
    void trapdoorTogglesByHandAndTheApiSetsTheRequestedState() {
        Game game = Game.boot();
        game.run("stand 0 64 3 north");
        game.run("hold g3project_doors_reborn:iron_trapdoor_2");
        game.run("place 0 63 0");
        // An empty hand makes the following use a plain click on the trapdoor rather than another
        // placement.
        game.run("hold air");
        assertTrue(game.run("use 0 64 0").contains("minecraft:block.iron_trapdoor.open"));
        assertTrue(game.level.getBlockState(POS).getValue(TrapDoorBlock.OPEN));
        // Open even now, it is never a path for mobs.
        assertFalse(game.level.getBlockState(POS).isPathfindable(PathComputationType.LAND));
        assertTrue(game.run("use 0 64 0").contains("minecraft:block.iron_trapdoor.close"));
        assertFalse(game.level.getBlockState(POS).getValue(TrapDoorBlock.OPEN));
        // The API takes a target state rather than a toggle, so from closed it reports ACCEPTED
        // and opens.
        assertTrue(game.run("api open 0 64 0").contains("api open: ACCEPTED"));
        assertTrue(game.level.getBlockState(POS).getValue(TrapDoorBlock.OPEN));
        // Already open: nothing changes and no sound plays.
        assertFalse(game.run("api open 0 64 0").contains("iron_trapdoor"));
    }

    @Test
    void aDoorControllerCannotLinkATrapdoor() {
        Game game = Game.boot();
        game.run("stand 0 64 3 north");
        game.run("hold g3project_doors_reborn:iron_trapdoor_1");
        game.run("place 0 63 0");
        game.run("hold g3project_doors_reborn:door_controller");
        // The full output is kept so that a failed assertion prints what the use produced.
        String use = game.run("use 0 64 0");
        assertFalse(use.contains("Door Controller linked"), use);
        assertNull(DoorControllerItem.getLinkedDoor(game.player.getMainHandItem()));
        BlockState trapdoor = game.level.getBlockState(POS);
        // The block is still the trapdoor, so the controller use neither replaced nor removed it.
        assertTrue(trapdoor.getBlock() instanceof HandOpenIronTrapDoorBlock);
    }
}
