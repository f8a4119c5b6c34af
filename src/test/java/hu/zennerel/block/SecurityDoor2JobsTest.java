/*
 * Tests Security Door 2, whose controller sits at (0, 64, 0) with cells x 0 to 2 and y 64 to 66,
 * placed by a player standing north. Hand use and redstone drive ANIMATION through a 20-tick open
 * and a 20-tick close. Part way through each motion, PROXIES_OPEN flips the proxies' passable
 * flag. The last test covers an obstructed footprint and a passage blocked while open.
 */
package hu.zennerel.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import standin.Game;

/** Security Door 2 (controller at 0 64 0, facing north, cells x 0..2, y 64..66). */
class SecurityDoor2JobsTest {
    private static Game placed() {
        Game game = Game.boot();
        game.run("stand 0 64 -3 south");
        game.run("hold g3project_doors_reborn:security_door2");
        assertTrue(game.run("place 0 63 0").contains("place: CONSUME"));
        game.run("hold air");
        return game;
    }

    private static BlockState door(Game game) {
        return game.level.getBlockState(new BlockPos(0, 64, 0));
    }

    /**
     * Reads the passable flag of the middle proxy at (1, 65, 0).
     */
    private static boolean proxyPassable(Game game) {
        return game.level.getBlockState(new BlockPos(1, 65, 0)).getValue(MultiblockProxyBlock.PHYSICS_PASSABLE);
    }

    @Test
    void handUseOpensAndClosesWithTheProxiesFlippingPartWay() {
        Game game = placed();
        // The stand command with sneak makes the player crouch, and the assertion checks only that
        // the command ran. A sneaking use leaves the door closed.
        assertTrue(game.run("stand 0 64 -3 south sneak").contains("stand"));
        game.run("use 0 64 0");
        assertEquals(0, door(game).getValue(SecurityDoor2Block.ANIMATION));
        game.run("stand 0 64 -3 south");

        // A use on a proxy starts the door opening.
        game.run("use 1 65 0");
        assertEquals(1, door(game).getValue(SecurityDoor2Block.ANIMATION));
        // A click while moving is dropped.
        game.run("use 0 64 0");
        // Fourteen ticks into the open, the proxies are still solid. They flip on the 15th tick,
        // and the open finishes at 20.
        game.run("tick 14");
        assertFalse(proxyPassable(game));
        game.run("tick 1");
        assertTrue(door(game).getValue(SecurityDoor2Block.PROXIES_OPEN));
        assertTrue(proxyPassable(game));
        game.run("tick 5");
        assertEquals(2, door(game).getValue(SecurityDoor2Block.ANIMATION));

        game.run("use 0 64 0");
        assertEquals(3, door(game).getValue(SecurityDoor2Block.ANIMATION));
        // When closing, the proxies stay passable for nine ticks and turn solid on the 10th. The
        // door reads 0 after 20.
        game.run("tick 9");
        assertTrue(proxyPassable(game));
        game.run("tick 1");
        assertFalse(proxyPassable(game));
        game.run("tick 10");
        assertEquals(0, door(game).getValue(SecurityDoor2Block.ANIMATION));
    }

    @Test
    void redstoneRisingTogglesAndFallingCloses() {
        Game game = placed();
        // Power north of the controller, on the side where the player stands.
        game.run("power 0 64 -1 15");
        game.run("tick 20");
        assertEquals(2, door(game).getValue(SecurityDoor2Block.ANIMATION));
        game.run("power 0 64 -1 0");
        game.run("tick 20");
        assertEquals(0, door(game).getValue(SecurityDoor2Block.ANIMATION));
        // Opened by hand, then a rising edge closes it.
        game.run("use 0 64 0");
        game.run("tick 20");
        game.run("power 0 64 -1 15");
        // On a hand-opened door, the rising edge starts the door closing (3) at once.
        assertEquals(3, door(game).getValue(SecurityDoor2Block.ANIMATION));
    }

    @Test
    void obstructedDoorRefusesToMoveAndWarns() {
        Game game = placed();
        // Dirt in a door cell makes the use fail with a warning, and the door stays closed.
        game.run("set 1 65 0 dirt");
        assertTrue(game.run("use 0 64 0").contains("Security Door 2 cannot open"));
        assertEquals(0, door(game).getValue(SecurityDoor2Block.ANIMATION));

        game = placed();
        game.run("use 0 64 0");
        game.run("tick 20");
        game.run("set 1 65 0 dirt");
        // Dirt placed in the open passage is reported during the next 20 ticks, with its position.
        // After that, a use no longer closes the door.
        assertTrue(game.run("tick 20").contains("Security Door 2's open passage is blocked at 1, 65, 0"));
        game.run("use 0 64 0");
        assertEquals(2, door(game).getValue(SecurityDoor2Block.ANIMATION));
    }
}
