package hu.zennerel.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.zennerel.registry.ModBlocks;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The ramp item looks for a 4x7 frame that covers the clicked cell. */
class RampBlockItemJobsTest {
    @Test
    void theFrameShiftsAwayFromAWallAndFailsWithAMessageWhenNothingFits() {
        Game game = Game.boot();
        game.run("stand 0 64 -4 south");
        // Stone at 3 64 0 is in the frame whose origin is the clicked cell; the nearest free origin
        // one step west is used.
        game.run("set 3 64 0 stone");
        game.run("hold g3project_doors_reborn:ramp");
        assertTrue(game.run("place 0 63 0 up").contains("place: CONSUME"));
        assertTrue(game.level.getBlockState(new BlockPos(-1, 64, 0)).is(ModBlocks.RAMP.get()));
        assertTrue(game.level.getBlockState(new BlockPos(2, 64, 6)).is(ModBlocks.RAMP_PROXY.get()));

        // Every 4-wide frame over 20 64 0 holds 19 64 0 or 21 64 0. The candidate origin 19 64 0
        // is itself stone, so its context moves up onto 19 65 0, which is stone too.
        game.run("stand 20 64 -4 south");
        for (String cell : new String[] {"19 64 0", "21 64 0", "19 65 0"}) game.run("set " + cell + " stone");
        game.run("hold g3project_doors_reborn:ramp");
        String out = game.run("place 20 63 0 up");
        assertTrue(out.contains("place: FAIL"), out);
        assertTrue(out.contains("Not enough space for the ramp. Required frame: 4 x 7 blocks."), out);
        assertTrue(game.level.getBlockState(new BlockPos(20, 64, 0)).isAir());
        assertEquals(1, game.player.getMainHandItem().getCount());
        assertTrue(game.run("tooltip").endsWith("  Required space: 4 x 7 blocks\n"));
    }
}
