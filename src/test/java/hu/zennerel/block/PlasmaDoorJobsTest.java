/*
 * Tests the 1x2 plasma door, reading its ANIMATION and PHYSICS_PASSABLE values straight from the
 * controller state at (0, 64, 0). The placed helper sets the door from a player three blocks south
 * and empties the hand. One test covers hand use, the transition lock and the upper cell. The
 * other covers redstone edges, including on a door that was opened by hand.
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

/** The 1x2 plasma field (controller at 0 64 0, proxy above). */
class PlasmaDoorJobsTest {
    private static Game placed() {
        Game game = Game.boot();
        game.run("stand 0 64 3 north");
        game.run("hold g3project_doors_reborn:plasma_door");
        assertTrue(game.run("place 0 63 0").contains("place: CONSUME"));
        game.run("hold air");
        return game;
    }

    private static BlockState door(Game game) {
        return game.level.getBlockState(new BlockPos(0, 64, 0));
    }

    @Test
    void handUseOpensAtOnceAndTheUpperCellClosesIt() {
        Game game = placed();
        assertTrue(game.run("use 0 64 0").contains("plasma_door_open"));
        // Passable from the start of the 2-tick transition.
        assertEquals(1, door(game).getValue(PlasmaDoorBlock.ANIMATION));
        assertTrue(door(game).getValue(PlasmaDoorBlock.PHYSICS_PASSABLE));
        assertTrue(door(game).getCollisionShape(game.level, new BlockPos(0, 64, 0), CollisionContext.empty()).isEmpty());
        // A request during the transition is dropped.
        assertFalse(game.run("use 0 64 0").contains("plasma_door"));
        game.run("tick 2");
        assertEquals(2, door(game).getValue(PlasmaDoorBlock.ANIMATION));
        // The proxy above mirrors the door's passable flag once the door has settled.
        assertTrue(game.level.getBlockState(new BlockPos(0, 65, 0)).getValue(MultiblockProxyBlock.PHYSICS_PASSABLE));
        // Still locked one tick after settling (lock 3 ticks).
        assertFalse(game.run("use 0 65 0").contains("plasma_door"));
        game.run("tick 1");
        // Three ticks after the first use the lock ends, and the upper cell accepts a close.
        assertTrue(game.run("use 0 65 0").contains("plasma_door_close"));
        // Closing makes the door solid at once, two ticks before it reads 0.
        assertFalse(door(game).getValue(PlasmaDoorBlock.PHYSICS_PASSABLE));
        game.run("tick 2");
        assertEquals(0, door(game).getValue(PlasmaDoorBlock.ANIMATION));
    }

    @Test
    void redstoneEdgesOpenAndCloseEvenAHandOpenedDoor() {
        Game game = placed();
        // Powers the block east of the controller. The rising edge opens the door.
        assertTrue(game.run("power 1 64 0 15").contains("plasma_door_open"));
        game.run("tick 3");
        assertEquals(2, door(game).getValue(PlasmaDoorBlock.ANIMATION));
        assertTrue(game.run("power 1 64 0 0").contains("plasma_door_close"));
        game.run("tick 3");
        assertEquals(0, door(game).getValue(PlasmaDoorBlock.ANIMATION));

        // Opened by hand, then a pulse: the rising edge does nothing, the falling edge closes.
        game.run("use 0 64 0");
        game.run("tick 3");
        // Power beside the upper cell. The door is already open, so the rising edge gives no
        // sound, while the falling edge still closes it.
        assertFalse(game.run("power 1 65 0 15").contains("plasma_door"));
        assertTrue(game.run("power 1 65 0 0").contains("plasma_door_close"));
    }
}
