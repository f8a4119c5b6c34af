package hu.zennerel.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.zennerel.util.DoorPrecipitation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import standin.Game;

/**
 * The 4x7 ramp, which swings down into the space below it. It is hung in the air at 0 70 0
 * (facing north, frame x 0..3, z 0..6) by a click on the south side of stone at 0 70 -1.
 */
class RampBlockJobsTest {
    private static final BlockPos MAIN = new BlockPos(0, 70, 0);

    private static Game hung() {
        Game game = Game.boot();
        game.run("stand 0 70 -4 south");
        game.run("set 0 70 -1 stone");
        game.run("hold g3project_doors_reborn:ramp");
        assertTrue(game.run("place 0 70 -1 south").contains("place: CONSUME"));
        game.run("hold air");
        return game;
    }

    private static BlockState ramp(Game game) {
        return game.level.getBlockState(MAIN);
    }

    @Test
    void handUseSwingsTheRampOpenInFortyTicksAndBack() {
        Game game = hung();
        assertTrue(DoorPrecipitation.blocksRain(ramp(game)));
        assertTrue(game.run("use 0 70 3").contains("g3project_doors_reborn:ramp at"));
        game.run("tick 39");
        assertEquals(1, ramp(game).getValue(RampBlock.ANIMATION));
        assertEquals(39, ramp(game).getValue(RampBlock.PROGRESS));
        assertFalse(DoorPrecipitation.blocksRain(ramp(game)));
        game.run("tick 1");
        assertEquals(2, ramp(game).getValue(RampBlock.ANIMATION));
        assertEquals(40, ramp(game).getValue(RampBlock.PROGRESS));
        game.run("use 0 70 0");
        game.run("tick 41");
        assertEquals(0, ramp(game).getValue(RampBlock.ANIMATION));
        assertEquals(0, ramp(game).getValue(RampBlock.PROGRESS));
    }

    @Test
    void aRampOnTheGroundIsObstructedAndDoesNotMove() {
        Game game = Game.boot();
        game.run("stand 0 64 -4 south");
        game.run("hold g3project_doors_reborn:ramp");
        game.run("place 0 63 0 up");
        game.run("hold air");
        String use = game.run("use 0 64 0");
        assertTrue(use.contains("The ramp is obstructed. Clear the space below and in front of it."), use);
        game.run("tick 2");
        assertEquals(0, game.level.getBlockState(new BlockPos(0, 64, 0)).getValue(RampBlock.PROGRESS));
    }

    @Test
    void redstoneRisingEdgeTogglesAndOnlyAHoldOfFiftyTicksClosesOnRelease() {
        Game game = hung();
        // A short pulse beside a frame cell opens the ramp and leaves it open.
        game.run("power -1 70 2 15");
        game.run("tick 3");
        game.run("power -1 70 2 0");
        game.run("tick 40");
        assertEquals(2, ramp(game).getValue(RampBlock.ANIMATION));
        // A hold of 50 ticks: the rising edge closes, the release asks for closed again.
        game.run("power -1 70 2 15");
        game.run("tick 50");
        game.run("power -1 70 2 0");
        assertEquals(0, ramp(game).getValue(RampBlock.ANIMATION));
        // Opened by a hold of 50 ticks, it closes on release.
        game.run("power -1 70 2 15");
        game.run("tick 50");
        game.run("power -1 70 2 0");
        assertEquals(3, ramp(game).getValue(RampBlock.ANIMATION));
    }

    @Test
    void losingAnyFramePartBreaksTheRampWithOneDrop() {
        Game game = hung();
        // Saved and loaded first: the frame cells still know their ramp.
        game.run("reload");
        String out = game.run("break 3 70 6");
        assertEquals(1, out.split("\\[drop\\] 1 g3project_doors_reborn:ramp", -1).length - 1, out);
        assertTrue(ramp(game).isAir());
        assertTrue(game.level.getBlockState(new BlockPos(1, 70, 1)).isAir());

        game = hung();
        out = game.run("explode 3 70 6 3");
        assertTrue(out.contains("[drop] 1 g3project_doors_reborn:ramp at 0 70 0"), out);
        assertTrue(ramp(game).isAir());
        assertTrue(game.level.getBlockState(new BlockPos(1, 70, 1)).isAir());
    }
}
