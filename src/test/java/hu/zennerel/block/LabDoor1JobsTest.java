/*
 * Checks the paired lab door 1. Two doors placed side by side facing the same way link up, and the
 * second one becomes mirrored. A click on either door drives both through a 20-tick open, 80 ticks
 * open, an automatic close and a 20-tick close. Redstone at one door drives the pair too, and the
 * falling edge closes them only when redstone did the opening. A neighbour facing the other way
 * stays unmirrored and moves alone.
 */
package hu.zennerel.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import standin.Game;

/** A pair of lab doors 1 side by side at 0 64 0 and 1 64 0, facing south. */
class LabDoor1JobsTest {
    private static Game pair() {
        Game game = Game.boot();
        game.run("stand 0 64 3 north");
        // The same placement runs at x 0 and then at x 1; the second door finds the first beside
        // it and becomes mirrored.
        for (String x : new String[] {"0", "1"}) {
            game.run("hold g3project_doors_reborn:lab_door1");
            assertTrue(game.run("place " + x + " 63 0").contains("place: CONSUME"));
        }
        game.run("hold air");
        return game;
    }

    private static int anim(Game game, int x) {
        return game.level.getBlockState(new BlockPos(x, 64, 0)).getValue(LabDoor1Block.ANIMATION);
    }

    @Test
    void clickingOneOpensThePairWhichClosesItselfAfter100Ticks() {
        Game game = pair();
        assertFalse(game.level.getBlockState(new BlockPos(0, 64, 0)).getValue(LabDoor1Block.MIRRORED));
        assertTrue(game.level.getBlockState(new BlockPos(1, 64, 0)).getValue(LabDoor1Block.MIRRORED));
        // 1 65 0 is the upper cell of the right door; the click still starts both doors together.
        game.run("use 1 65 0");
        assertEquals(1, anim(game, 0));
        assertEquals(1, anim(game, 1));
        game.run("tick 20");
        assertEquals(2, anim(game, 0));
        assertEquals(2, anim(game, 1));
        // The close begins 100 ticks after the click: 20 ticks opening plus 80 ticks open.
        game.run("tick 80");
        assertEquals(3, anim(game, 0));
        assertEquals(3, anim(game, 1));
        game.run("tick 20");
        assertEquals(0, anim(game, 0));
        assertEquals(0, anim(game, 1));
    }

    @Test
    void redstoneAtOneDoorDrivesBothAndFallingClosesOnlyRedstoneOpened() {
        Game game = pair();
        // 2 64 0 borders only the right door, yet the left door at x 0 starts too.
        game.run("power 2 64 0 15");
        assertEquals(1, anim(game, 0));
        // 120 ticks is past the 100-tick hand close, yet the powered pair stays open.
        game.run("tick 120");
        assertEquals(2, anim(game, 0));
        game.run("power 2 64 0 0");
        assertEquals(3, anim(game, 0));
        assertEquals(3, anim(game, 1));
        game.run("tick 20");

        // This time the pair is opened by hand, so the quick power on and off below leaves both
        // doors open: the falling edge closes only a redstone-opened pair.
        game.run("use 0 64 0");
        game.run("tick 20");
        game.run("power 2 64 0 15");
        game.run("power 2 64 0 0");
        assertEquals(2, anim(game, 0));
        assertEquals(2, anim(game, 1));
    }

    @Test
    void aNeighbourFacingTheOtherWayIsNoPair() {
        Game game = Game.boot();
        game.run("stand 0 64 3 north");
        game.run("hold g3project_doors_reborn:lab_door1");
        game.run("place 0 63 0");
        // The player moves to the far side, so the second door is placed facing opposite to the
        // first.
        game.run("stand 1 64 -3 south");
        game.run("hold g3project_doors_reborn:lab_door1");
        assertTrue(game.run("place 1 63 0").contains("place: CONSUME"));
        assertFalse(game.level.getBlockState(new BlockPos(1, 64, 0)).getValue(LabDoor1Block.MIRRORED));
        game.run("hold air");
        game.run("use 0 64 0");
        assertEquals(1, anim(game, 0));
        assertEquals(0, anim(game, 1));
    }
}
