/*
 * Runs one set of checks over lab doors 4, 5 and 6, which open over 15, 20 and 15 ticks and close
 * themselves 100 ticks after a hand click. Unlike the paired doors, a click on one of two
 * neighbours moves only that door. A hand click during a redstone open is ignored, and only the
 * timer of the latest hand open closes the door. Steady power reopens a door that was closed by
 * hand.
 */
package hu.zennerel.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.Game;

/** Lab doors 4, 5 and 6 (1x2, no pairing), controller at 0 64 0 facing south. */
class LabDoor4JobsTest {
    /**
     * Places one door for each x in xs, each by clicking the top of the block below it.
     */
    private static Game placed(String id, int... xs) {
        Game game = Game.boot();
        game.run("stand 0 64 3 north");
        for (int x : xs) {
            game.run("hold g3project_doors_reborn:" + id);
            assertTrue(game.run("place " + x + " 63 0").contains("place: CONSUME"));
        }
        game.run("hold air");
        return game;
    }

    /**
     * Reads the ANIMATION property of whichever class stands at x, because each of the three
     * classes declares its own; any other block falls through to LabDoor4Block's.
     */
    private static int anim(Game game, int x) {
        BlockState state = game.level.getBlockState(new BlockPos(x, 64, 0));
        if (state.getBlock() instanceof LabDoor5Block) return state.getValue(LabDoor5Block.ANIMATION);
        if (state.getBlock() instanceof LabDoor6Block) return state.getValue(LabDoor6Block.ANIMATION);
        return state.getValue(LabDoor4Block.ANIMATION);
    }

    @ParameterizedTest
    @CsvSource({"lab_door4, 15", "lab_door5, 20", "lab_door6, 15"})
    void handUseOpensOnlyThisDoorAndItClosesItselfAfter100Ticks(String id, int ticks) {
        Game game = placed(id, 0, 1);
        assertTrue(game.run("use 1 65 0").contains(id + "_open"));
        assertEquals(1, anim(game, 1));
        assertEquals(0, anim(game, 0));
        game.run("tick " + (ticks - 1));
        assertEquals(1, anim(game, 1));
        game.run("tick 1");
        assertEquals(2, anim(game, 1));
        // 100 - ticks more makes 100 ticks since the click, when the door starts closing.
        game.run("tick " + (100 - ticks));
        assertEquals(3, anim(game, 1));
        // The close takes as long as the open.
        game.run("tick " + ticks);
        assertEquals(0, anim(game, 1));
    }

    @ParameterizedTest
    @CsvSource({"lab_door4, 15", "lab_door5, 20", "lab_door6, 15"})
    void onlyAcceptedHandUseTakesTheDoorAndOnlyItsLatestOpenClosesIt(String id, int ticks) {
        // A click while redstone is opening the door leaves it to the redstone.
        Game game = placed(id, 0);
        game.run("power 1 64 0 15");
        game.run("use 0 64 0");
        // After 101 ticks the door is still open (2), so the click started no hand timer.
        game.run("tick 101");
        assertEquals(2, anim(game, 0));

        // Opened, closed and opened again: the first open's timer does not close the second.
        game = placed(id, 0);
        game.run("use 0 64 0");
        game.run("tick " + ticks);
        game.run("use 0 64 0");
        game.run("tick " + ticks);
        game.run("use 0 64 0");
        // For lab_door4 the door opens at 15, closes by 30 and is reopened at 30; 70 more ticks is
        // 100 after the first click, and the door is still open.
        game.run("tick " + (100 - 2 * ticks));
        assertEquals(2, anim(game, 0));
        // 30 more ticks is 100 after the third click, when that click's own timer starts the
        // close.
        game.run("tick " + 2 * ticks);
        assertEquals(3, anim(game, 0));
    }

    @Test
    void steadyPowerReopensAHandClosedDoor() {
        Game game = placed("lab_door4", 0);
        game.run("power 1 64 0 15");
        game.run("tick 200");
        assertEquals(2, anim(game, 0));
        // The hand click closes the door while the power is still on.
        game.run("use 0 64 0");
        assertEquals(3, anim(game, 0));
        // Level-based: the settle's own neighbour updates see the signal and reopen it.
        game.run("tick 15");
        assertEquals(1, anim(game, 0));
        game.run("tick 15");
        assertEquals(2, anim(game, 0));
        // The falling edge closes the door at once, because the last open came from the power.
        game.run("power 1 64 0 0");
        assertEquals(3, anim(game, 0));
    }
}
