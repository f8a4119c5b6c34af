/*
 * Tests the elevator door's timings and whether a hand or redstone opened it. A hand open becomes
 * passable on tick 15 and reaches ANIMATION 2 on tick 45. It closes itself 100 ticks after the
 * use, and closing takes 45 ticks. A redstone open stays until the power falls, even across a
 * reload. A timer set through the clock menu replaces the built-in close.
 */
package hu.zennerel.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The 3x3 elevator door (controller at 0 64 0, facing south, cells x -1..1, y 64..66). */
class ElevatorDoorJobsTest {
    private static Game placed() {
        Game game = Game.boot();
        game.run("stand 0 64 3 north");
        game.run("hold g3project_doors_reborn:elevator_door");
        assertTrue(game.run("place 0 63 0").contains("place: CONSUME"));
        game.run("hold air");
        return game;
    }

    private static BlockState door(Game game) {
        return game.level.getBlockState(new BlockPos(0, 64, 0));
    }

    /**
     * 1 65 0 is the middle-row cell of the right column, in the footprint x -1..1, y 64..66.
     */
    private static boolean passable(Game game) {
        return game.level.getBlockState(new BlockPos(1, 65, 0)).getValue(MultiblockProxyBlock.PHYSICS_PASSABLE);
    }

    @Test
    void handUseOpensPassableAt15TicksAndClosesItselfAfter100() {
        Game game = placed();
        assertTrue(game.run("use 1 65 0").contains("elevator_door"));
        assertEquals(1, door(game).getValue(ElevatorDoorBlock.ANIMATION));
        game.run("tick 14");
        assertFalse(passable(game));
        game.run("tick 1");
        assertTrue(passable(game));
        // The controller's OPEN_PROXY turns true on the same tick the proxies become passable.
        assertTrue(door(game).getValue(ElevatorDoorBlock.OPEN_PROXY));
        game.run("tick 30");
        assertEquals(2, door(game).getValue(ElevatorDoorBlock.ANIMATION));
        game.run("tick 54");
        assertEquals(2, door(game).getValue(ElevatorDoorBlock.ANIMATION));
        game.run("tick 1");
        // Tick 100 after the use (15 + 30 + 54 + 1) starts closing, and the proxies become solid
        // immediately, unlike the 15-tick wait on opening.
        assertEquals(3, door(game).getValue(ElevatorDoorBlock.ANIMATION));
        assertFalse(passable(game));
        game.run("tick 45");
        assertEquals(0, door(game).getValue(ElevatorDoorBlock.ANIMATION));
    }

    @Test
    void redstoneOpenedDoorStaysOpenUntilThePowerGoes() {
        Game game = placed();
        // Power at 2 64 0, next to the right column, holds the door open for 150 ticks, past the
        // 100-tick auto-close.
        game.run("power 2 64 0 15");
        game.run("tick 150");
        assertEquals(2, door(game).getValue(ElevatorDoorBlock.ANIMATION));
        // A reload keeps it the redstone's: no auto-close, and the power's fall still closes it.
        game.run("reload");
        // The door is still open 101 ticks after the reload, so the flag marking it as
        // redstone-opened is saved with the block.
        game.run("tick 101");
        assertEquals(2, door(game).getValue(ElevatorDoorBlock.ANIMATION));
        game.run("power 2 64 0 0");
        assertEquals(3, door(game).getValue(ElevatorDoorBlock.ANIMATION));
        game.run("tick 45");
        // A hand-opened door ignores a falling edge.
        game.run("use 0 64 0");
        game.run("tick 45");
        game.run("power 2 64 0 15");
        // Both the rising and the falling edge leave ANIMATION at 2, so a hand-opened door ignores
        // redstone edges while open.
        game.run("power 2 64 0 0");
        assertEquals(2, door(game).getValue(ElevatorDoorBlock.ANIMATION));
    }

    @Test
    void optionalTimerReplacesTheBuiltIn100TickClose() {
        Game game = placed();
        // Sneak + clock opens the timer menu: clear, 3 seconds, enabled, apply.
        game.run("stand 0 64 3 north sneak");
        game.run("hold clock");
        game.run("use 0 64 0");
        for (String button : new String[] {"10", "23", "11", "7"}) {
            game.run("menu " + button);
        }
        // Standing without sneaking and with an empty hand makes the next use a normal open rather
        // than the menu.
        game.run("stand 0 64 3 north");
        game.run("hold air");
        game.run("use 0 64 0");
        // The door is still open 101 ticks after the use, past the built-in 100. By tick 111 it is
        // closing, so the timer now governs instead.
        game.run("tick 101");
        assertEquals(2, door(game).getValue(ElevatorDoorBlock.ANIMATION));
        game.run("tick 10");
        assertEquals(3, door(game).getValue(ElevatorDoorBlock.ANIMATION));
    }
}
