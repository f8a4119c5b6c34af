/*
 * Checks the paired lab door 3, with attention to when its collision shape disappears and comes
 * back. A click starts both doors on the next tick, collision drops ten ticks after the click, and
 * the pair then settles open. A built-in close follows 100 ticks after the click and restores
 * collision at once. Redstone holds the pair open past that mark and its falling edge closes it. A
 * sneak click with a clock opens an auto-close menu whose timer replaces the built-in close.
 */
package hu.zennerel.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.junit.jupiter.api.Test;

import standin.Game;

/** A pair of lab doors 3 side by side at 0 64 0 and 1 64 0, facing south. */
class LabDoor3JobsTest {
    private static Game pair() {
        Game game = Game.boot();
        game.run("stand 0 64 3 north");
        for (String x : new String[] {"0", "1"}) {
            game.run("hold g3project_doors_reborn:lab_door3");
            assertTrue(game.run("place " + x + " 63 0").contains("place: CONSUME"));
        }
        game.run("hold air");
        return game;
    }

    private static BlockState door(Game game, int x) {
        return game.level.getBlockState(new BlockPos(x, 64, 0));
    }

    /**
     * A door counts as solid when its collision shape, queried with an empty context, is not
     * empty.
     */
    private static boolean solid(Game game, int x) {
        BlockPos pos = new BlockPos(x, 64, 0);
        return !game.level.getBlockState(pos).getCollisionShape(game.level, pos, CollisionContext.empty()).isEmpty();
    }

    @Test
    void pairOpensWithCollisionGoneTenTicksIn() {
        Game game = pair();
        game.run("use 0 64 0");
        // The start is scheduled with no delay, so the pair moves on the next tick and settles
        // 45 ticks later; collision drops 10 ticks after the click.
        game.run("tick 1");
        assertEquals(1, door(game, 1).getValue(LabDoor3Block.ANIMATION));
        // 1 plus 8 is 9 ticks after the click, and both cells still collide.
        game.run("tick 8");
        assertTrue(solid(game, 0));
        assertTrue(solid(game, 1));
        game.run("tick 1");
        assertFalse(solid(game, 0));
        assertFalse(solid(game, 1));
        assertEquals(1, door(game, 0).getValue(LabDoor3Block.ANIMATION));
        // 1 + 8 + 1 + 36 puts settling at 46 ticks after the click.
        game.run("tick 36");
        assertEquals(2, door(game, 0).getValue(LabDoor3Block.ANIMATION));
        assertEquals(2, door(game, 1).getValue(LabDoor3Block.ANIMATION));
        // Built-in auto-close 100 ticks after the click: solid again at once.
        game.run("tick 54");
        assertTrue(solid(game, 0));
        // Closing also takes 46 ticks, so 146 ticks after the click both doors are shut.
        game.run("tick 46");
        assertEquals(0, door(game, 0).getValue(LabDoor3Block.ANIMATION));
        assertEquals(0, door(game, 1).getValue(LabDoor3Block.ANIMATION));
    }

    @Test
    void redstoneOpensThePairAndFallingClosesIt() {
        Game game = pair();
        game.run("power 2 64 0 15");
        // 150 ticks is past the 100-tick built-in close, so a powered pair stays open.
        game.run("tick 150");
        assertEquals(2, door(game, 0).getValue(LabDoor3Block.ANIMATION));
        game.run("power 2 64 0 0");
        game.run("tick 46");
        assertEquals(0, door(game, 0).getValue(LabDoor3Block.ANIMATION));
        assertEquals(0, door(game, 1).getValue(LabDoor3Block.ANIMATION));
    }

    @Test
    void optionalTimerReplacesTheBuiltIn100TickClose() {
        Game game = pair();
        // Sneak + clock opens the timer menu: clear, 8 seconds, enabled, apply.
        game.run("stand 0 64 3 north sneak");
        game.run("hold clock");
        // Sneaking with a clock opens the menu instead of toggling the door.
        assertTrue(game.run("use 0 64 0").contains("Door auto-close"));
        // Each button is a separate menu click in this order, so apply comes last, after the timer
        // has been set.
        for (String button : new String[] {"10", "28", "11", "7"}) {
            game.run("menu " + button);
        }
        game.run("stand 0 64 3 north");
        game.run("hold air");
        game.run("use 0 64 0");
        // 110 ticks is past the built-in 100-tick close, yet the door is still open because the
        // timer has taken its place.
        game.run("tick 110");
        assertEquals(2, door(game, 0).getValue(LabDoor3Block.ANIMATION));
        // The close sound comes within the next 120 ticks, so the timer fires before 230 ticks
        // after the click.
        assertTrue(game.run("tick 120").contains("lab_door3_close"));
    }
}
