/*
 * Drives an Arch door through hand use, redstone and obstruction checks. It reads the controller's
 * ANIMATION value, which the assertions step through as 0 closed, 1 opening, 2 open and 3 closing.
 * It also reads the passable flags of the proxy at 2 65 0 in the middle of the passage. placed()
 * leaves the hand empty, so each later use is a bare-hand click.
 */
package hu.zennerel.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The Arch door (controller at 0 64 0, facing north, cells x 0..4, y 64..66). */
class ArchDoorJobsTest {
    private static Game placed() {
        Game game = Game.boot();
        game.run("stand 0 64 -3 south");
        game.run("hold g3project_doors_reborn:arch_door");
        // Placing against 0 63 0 puts the controller at 0 64 0, and the CONSUME check stops the
        // test early if the footprint could not be placed.
        assertTrue(game.run("place 0 63 0").contains("place: CONSUME"));
        game.run("hold air");
        return game;
    }

    private static BlockState door(Game game) {
        return game.level.getBlockState(new BlockPos(0, 64, 0));
    }

    private static BlockState proxy(Game game) {
        return game.level.getBlockState(new BlockPos(2, 65, 0));
    }

    @Test
    void handUseOpensAfter25TicksAndProxiesFollow() {
        Game game = placed();
        game.run("use 2 65 0");
        assertEquals(1, door(game).getValue(ArchDoorBlock.ANIMATION));
        // The proxy stays solid through tick 24 and turns passable on tick 25, the same tick
        // ANIMATION reaches 2. The passage therefore opens only once the door is fully open.
        game.run("tick 24");
        assertFalse(proxy(game).getValue(MultiblockProxyBlock.PHYSICS_PASSABLE));
        game.run("tick 1");
        assertEquals(2, door(game).getValue(ArchDoorBlock.ANIMATION));
        assertTrue(proxy(game).getValue(MultiblockProxyBlock.PHYSICS_PASSABLE));
        assertTrue(proxy(game).getValue(FramedDoorProxyBlock.NAVIGATION_PASSABLE));

        // Closing flips the proxies back after one tick.
        game.run("use 0 64 0");
        assertTrue(proxy(game).getValue(MultiblockProxyBlock.PHYSICS_PASSABLE));
        game.run("tick 1");
        assertFalse(proxy(game).getValue(MultiblockProxyBlock.PHYSICS_PASSABLE));
        // The remaining 24 ticks finish a 25-tick close, so closing and opening take equally long.
        game.run("tick 24");
        assertEquals(0, door(game).getValue(ArchDoorBlock.ANIMATION));
    }

    @Test
    void redstoneRisingTogglesAndFallingCloses() {
        Game game = placed();
        // The block at -1 64 0 is just outside the footprint x 0..4. Its rising edge opens the
        // door, and the falling edge at 325 starts closing at once.
        game.run("power -1 64 0 15");
        game.run("tick 25");
        assertEquals(2, door(game).getValue(ArchDoorBlock.ANIMATION));
        game.run("power -1 64 0 0");
        assertEquals(3, door(game).getValue(ArchDoorBlock.ANIMATION));
        game.run("tick 25");
        // This hand-opens the door again, 25 ticks after it closed. The following rising edge then
        // gives 3, so a rising edge on an open door closes it instead of reopening it.
        game.run("use 0 64 0");
        game.run("tick 25");
        game.run("power -1 64 0 15");
        assertEquals(3, door(game).getValue(ArchDoorBlock.ANIMATION));
    }

    @Test
    void obstructedArchRefusesToOpenAndWarnsOfABlockedPassage() {
        Game game = placed();
        // Dirt at 4 66 0, the far top corner of the footprint, is enough to refuse the open, and
        // ANIMATION stays 0.
        game.run("set 4 66 0 dirt");
        assertTrue(game.run("use 0 64 0").contains("Arch door cannot open"));
        assertEquals(0, door(game).getValue(ArchDoorBlock.ANIMATION));

        // A block left in the open passage is reported once a second.
        game = placed();
        game.run("use 0 64 0");
        game.run("tick 25");
        game.run("set 2 65 0 dirt");
        // The dirt goes in only after the full 25-tick open, and 20 ticks later the warning names
        // the exact blocked cell.
        assertTrue(game.run("tick 20").contains("Warning: Arch door's open passage is blocked at 2, 65, 0."));
    }
}
