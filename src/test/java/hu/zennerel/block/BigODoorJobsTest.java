/*
 * Runs BigO by redstone alone. A bare-hand use on the controller or an inner cell passes, and an
 * API open request is rejected, all leaving ANIMATION at 0. Inner passage is judged by whether 6
 * 70 0 still holds a BIGO_PROXY. Opening takes 231 ticks and frees the inner cells at tick 120.
 * Closing takes 200 ticks and restores them at tick 80.
 */
package hu.zennerel.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.zennerel.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import standin.Game;

/** BigO (corner controller at 0 64 0, facing north, 13 x 13 cells in x 0..12, y 64..76). */
class BigODoorJobsTest {
    private static Game placed() {
        Game game = Game.boot();
        game.run("stand 0 64 -3 south");
        game.run("hold g3project_doors_reborn:bigo");
        assertTrue(game.run("place 0 63 0").contains("place: CONSUME"));
        game.run("hold air");
        return game;
    }

    private static BlockState door(Game game) {
        return game.level.getBlockState(new BlockPos(0, 64, 0));
    }

    /** The open layout keeps only the frame ring, so the inner cells lose their proxies. */
    private static boolean innerPassable(Game game) {
        return !game.level.getBlockState(new BlockPos(6, 70, 0)).is(ModBlocks.BIGO_PROXY.get());
    }

    @Test
    void noHandUseButRedstoneOpensAndClosesWithProxiesPartWay() {
        Game game = placed();
        assertTrue(game.run("use 0 64 0").contains("useWithoutItem PASS"));
        assertTrue(game.run("use 6 70 0").contains("useWithoutItem PASS"));
        assertTrue(game.run("api open 0 64 0").contains("api open: REJECTED"));
        assertEquals(0, door(game).getValue(BigODoorBlock.ANIMATION));

        game.run("power -1 64 0 15");
        assertEquals(1, door(game).getValue(BigODoorBlock.ANIMATION));
        // The inner proxies survive 119 ticks and are removed on tick 120, long before the
        // 231-tick open ends (119 + 1 + 111).
        game.run("tick 119");
        assertFalse(innerPassable(game));
        game.run("tick 1");
        assertTrue(innerPassable(game));
        game.run("tick 111");
        assertEquals(2, door(game).getValue(BigODoorBlock.ANIMATION));

        game.run("power -1 64 0 0");
        assertEquals(3, door(game).getValue(BigODoorBlock.ANIMATION));
        // On closing, the inner proxies come back on tick 80 of 200 (79 + 1 + 120).
        game.run("tick 79");
        assertTrue(innerPassable(game));
        game.run("tick 1");
        assertFalse(innerPassable(game));
        game.run("tick 120");
        assertEquals(0, door(game).getValue(BigODoorBlock.ANIMATION));
    }

    @Test
    void fallingEdgeWhileOpeningIsIgnoredAndTheNextRisingEdgeCloses() {
        Game game = placed();
        game.run("power -1 64 0 15");
        // The falling edge at tick 10 is dropped. 10 + 221 = 231 is exactly a full open, so the
        // door ends at 2 without reversing.
        game.run("tick 10");
        game.run("power -1 64 0 0");
        game.run("tick 221");
        assertEquals(2, door(game).getValue(BigODoorBlock.ANIMATION));
        // The next rising edge starts closing (3) straight from the open state.
        game.run("power -1 64 0 15");
        assertEquals(3, door(game).getValue(BigODoorBlock.ANIMATION));
    }
}
