/*
 * Exercises the Iris, a 5x5 multiblock made of a controller and proxies. An opening takes 25
 * ticks, and only when it settles do the proxies turn passable for both physics and navigation. A
 * close makes them solid again one tick after it starts. Redstone beside the controller toggles
 * the door on a rising edge and closes it on a falling edge, and a blocked cell inside the frame
 * stops the door from opening.
 */
package hu.zennerel.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The Iris (controller at 0 64 0, facing north, cells x 0..4, y 64..68). */
class IrisDoorJobsTest {
    private static Game placed() {
        Game game = Game.boot();
        game.run("stand 0 64 -3 south");
        game.run("hold g3project_doors_reborn:iris");
        assertTrue(game.run("place 0 63 0").contains("place: CONSUME"));
        game.run("hold air");
        return game;
    }

    private static BlockState door(Game game) {
        return game.level.getBlockState(new BlockPos(0, 64, 0));
    }

    private static BlockState proxy(Game game) {
        // 2 66 0 is the centre cell of the frame, used as a sample proxy.
        return game.level.getBlockState(new BlockPos(2, 66, 0));
    }

    @Test
    void handUseOpensAfter25TicksAndProxiesFollow() {
        Game game = placed();
        // A click on a proxy starts the controller at once: ANIMATION is 1 with no delay.
        game.run("use 2 66 0");
        assertEquals(1, door(game).getValue(IrisDoorBlock.ANIMATION));
        game.run("tick 24");
        // At 24 ticks the proxy still collides; it flips only on the tick the door settles open.
        assertFalse(proxy(game).getValue(MultiblockProxyBlock.PHYSICS_PASSABLE));
        game.run("tick 1");
        assertEquals(2, door(game).getValue(IrisDoorBlock.ANIMATION));
        assertTrue(proxy(game).getValue(MultiblockProxyBlock.PHYSICS_PASSABLE));
        assertTrue(proxy(game).getValue(FramedDoorProxyBlock.NAVIGATION_PASSABLE));

        // Closing flips the proxies back after one tick.
        game.run("use 0 64 0");
        assertTrue(proxy(game).getValue(MultiblockProxyBlock.PHYSICS_PASSABLE));
        game.run("tick 1");
        assertFalse(proxy(game).getValue(MultiblockProxyBlock.PHYSICS_PASSABLE));
        game.run("tick 24");
        assertEquals(0, door(game).getValue(IrisDoorBlock.ANIMATION));
    }

    @Test
    void redstoneRisingTogglesAndFallingCloses() {
        Game game = placed();
        // -1 64 0 touches the controller from outside the door's cells.
        game.run("power -1 64 0 15");
        game.run("tick 25");
        assertEquals(2, door(game).getValue(IrisDoorBlock.ANIMATION));
        // The falling edge starts closing immediately.
        game.run("power -1 64 0 0");
        assertEquals(3, door(game).getValue(IrisDoorBlock.ANIMATION));
        game.run("tick 25");
        game.run("use 0 64 0");
        game.run("tick 25");
        // The door is open from the hand click, so this rising edge toggles it shut and closing
        // starts (3).
        game.run("power -1 64 0 15");
        assertEquals(3, door(game).getValue(IrisDoorBlock.ANIMATION));
    }

    @Test
    void obstructedIrisRefusesToOpenAndWarns() {
        Game game = placed();
        // Dirt in the corner cell 4 68 0, inside the frame, is enough to block the opening.
        game.run("set 4 68 0 dirt");
        assertTrue(game.run("use 0 64 0").contains("Iris cannot open"));
        assertEquals(0, door(game).getValue(IrisDoorBlock.ANIMATION));
    }
}
