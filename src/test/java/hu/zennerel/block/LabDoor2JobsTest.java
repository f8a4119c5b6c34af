/*
 * Checks the paired lab door 2. A click plays the open sound at once, but the doors start moving
 * only six ticks later and settle 51 ticks after the click. If redstone power is lost while the
 * pair is still opening, a close is queued and runs once the doors have settled.
 */
package hu.zennerel.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import standin.Game;

/** A pair of lab doors 2 side by side at 0 64 0 and 1 64 0, facing south. */
class LabDoor2JobsTest {
    private static Game pair() {
        Game game = Game.boot();
        game.run("stand 0 64 3 north");
        for (String x : new String[] {"0", "1"}) {
            game.run("hold g3project_doors_reborn:lab_door2");
            assertTrue(game.run("place " + x + " 63 0").contains("place: CONSUME"));
        }
        game.run("hold air");
        return game;
    }

    private static int anim(Game game, int x) {
        return game.level.getBlockState(new BlockPos(x, 64, 0)).getValue(LabDoor2Block.ANIMATION);
    }

    @Test
    void clickingOneStartsThePairAfterSixTicksAndSettlesAfter51() {
        Game game = pair();
        // Clicking the right door at x 1 also starts the left one.
        assertTrue(game.run("use 1 64 0").contains("lab_door2_open"));
        game.run("tick 5");
        assertEquals(0, anim(game, 0));
        assertEquals(0, anim(game, 1));
        game.run("tick 1");
        assertEquals(1, anim(game, 0));
        assertEquals(1, anim(game, 1));
        // 50 ticks after the click the doors are still moving; the 51st tick settles both.
        game.run("tick 44");
        assertEquals(1, anim(game, 1));
        game.run("tick 1");
        assertEquals(2, anim(game, 0));
        assertEquals(2, anim(game, 1));
    }

    @Test
    void powerLostWhileOpeningQueuesACloseForThePair() {
        Game game = pair();
        // -1 64 0 borders the left door.
        game.run("power -1 64 0 15");
        game.run("tick 10");
        game.run("power -1 64 0 0");
        // 10 plus 41 makes 51 ticks, so the pair is fully open; the queued close then brings both
        // back to 0 within another 51 ticks.
        game.run("tick 41");
        assertEquals(2, anim(game, 0));
        assertEquals(2, anim(game, 1));
        game.run("tick 51");
        assertEquals(0, anim(game, 0));
        assertEquals(0, anim(game, 1));
    }
}
