package hu.zennerel.block;

import static hu.zennerel.block.MultiblockDoorJobsTest.anim;
import static hu.zennerel.block.MultiblockDoorJobsTest.door;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The 9×5 hangar door. Facing south: x 0..8, y 64..68, controller at x 0. */
class TechDoor1JobsTest {

    private static boolean solid(Game game, int x, int y) {
        BlockPos pos = new BlockPos(x, y, 0);
        return !game.level.getBlockState(pos).getCollisionShape(game.level, pos, CollisionContext.of(game.player)).isEmpty();
    }

    @Test
    void handUseDoesNothingAndAPulseOpensForGood() {
        Game game = door("tech_door1", 0);
        assertTrue(game.run("use 4 65 0").contains("useWithoutItem PASS"));
        assertTrue(game.run("use 0 64 0").contains("useWithoutItem PASS"));
        assertEquals(0, anim(game, 0, 64, 0));
        String out = game.run("power 9 64 0 15") + game.run("tick 2");
        assertTrue(out.contains("tech_door1_1") && out.contains("tech_door1_2"));
        game.run("power 9 64 0 0");
        game.run("tick 99");
        assertEquals(2, anim(game, 0, 64, 0));
        // Open: the inner panel cells pass, the frame columns and top row stay solid.
        assertFalse(solid(game, 4, 65));
        assertTrue(solid(game, 0, 65));
        assertTrue(solid(game, 8, 65));
        assertTrue(solid(game, 4, 68));
        // A rising edge on an open door closes it.
        game.run("power 9 64 0 15");
        assertEquals(3, anim(game, 0, 64, 0));
        assertTrue(solid(game, 4, 65));
    }

    @Test
    void releasingAHeldSignalClosesAfterOpening() {
        Game game = door("tech_door1", 0);
        game.run("power 9 64 0 15");
        game.run("tick 60");
        // Released mid-opening after >= 50 t: the close waits for the door to finish opening.
        game.run("power 9 64 0 0");
        assertEquals(1, anim(game, 0, 64, 0));
        game.run("tick 41");
        assertEquals(3, anim(game, 0, 64, 0));
        game.run("tick 100");
        assertEquals(0, anim(game, 0, 64, 0));
    }
}
