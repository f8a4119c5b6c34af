package hu.zennerel.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.zennerel.registry.ModBlocks;
import hu.zennerel.util.DoorPrecipitation;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The single-cell hatch door 1, laid flat at 0 64 4 by a click on the side of a block. */
class HatchDoor1JobsTest {
    private static final BlockPos HATCH = new BlockPos(0, 64, 4);

    private static Game placedFlat() {
        Game game = Game.boot();
        game.run("stand 0 64 2 north");
        game.run("set 0 64 5 stone");
        game.run("hold g3project_doors_reborn:hatch_door1");
        assertTrue(game.run("place 0 64 5 north").contains("place: CONSUME"));
        game.run("hold air");
        return game;
    }

    private static int animation(Game game) {
        return game.level.getBlockState(HATCH).getValue(HatchDoor1Block.ANIMATION);
    }

    @Test
    void handUseOpensInTenTicksAndAClickMidMotionQueuesTheClose() {
        Game game = placedFlat();
        BlockState placed = game.level.getBlockState(HATCH);
        assertFalse(placed.getValue(HatchDoor1Block.WALL));
        // While the hatch is not closed, a proxy facing its way fills the cell behind it.
        BlockPos behind = HATCH.relative(placed.getValue(HatchDoor1Block.FACING).getOpposite());
        BlockState proxy = ModBlocks.HATCH_DOOR1_PROXY.get().defaultBlockState()
                .setValue(HatchDoor1ProxyBlock.FACING, placed.getValue(HatchDoor1Block.FACING));
        assertTrue(game.run("use 0 64 4").contains("hatch_door1_open"));
        assertEquals(proxy, game.level.getBlockState(behind));
        game.run("tick 5");
        assertEquals(1, animation(game));
        // A second click while opening only flips the queued target.
        assertFalse(game.run("use 0 64 4").contains("hatch_door1"));
        assertEquals(1, animation(game));
        // The opening finishes, then the queued close starts at once.
        assertTrue(game.run("tick 5").contains("hatch_door1_close"));
        assertEquals(3, animation(game));
        assertEquals(proxy, game.level.getBlockState(behind));
        game.run("tick 10");
        assertEquals(0, animation(game));
        assertTrue(game.level.getBlockState(behind).isAir());
    }

    @Test
    void redstoneRisingEdgeTogglesAndOnlyALongPulseClosesOnRelease() {
        Game game = placedFlat();
        assertTrue(game.run("power 1 64 4 15").contains("hatch_door1_open"));
        game.run("tick 10");
        assertEquals(2, animation(game));
        // Released after 10 ticks: the hatch stays open.
        game.run("power 1 64 4 0");
        game.run("tick 10");
        assertEquals(2, animation(game));
        // The next rising edge closes it; held 50 ticks, the release finds it already closed.
        assertTrue(game.run("power 1 64 4 15").contains("hatch_door1_close"));
        game.run("tick 50");
        assertFalse(game.run("power 1 64 4 0").contains("hatch_door1"));
        assertEquals(0, animation(game));
        // A pulse of 50 ticks that opened the hatch closes it on release.
        game.run("power 1 64 4 15");
        game.run("tick 50");
        assertTrue(game.run("power 1 64 4 0").contains("hatch_door1_close"));
    }

    @Test
    void onlyAClosedFlatHatchShieldsTheColumnFromRain() {
        // The heightmap predicate the precipitation mixin installs.
        Predicate<BlockState> motionBlocking = DoorPrecipitation.motionBlocking(Heightmap.Types.MOTION_BLOCKING.isOpaque());
        Game game = placedFlat();
        assertTrue(motionBlocking.test(game.level.getBlockState(HATCH)));
        game.run("use 0 64 4");
        assertFalse(DoorPrecipitation.blocksRain(game.level.getBlockState(HATCH)));
        game.run("tick 10");
        assertFalse(DoorPrecipitation.blocksRain(game.level.getBlockState(HATCH)));

        // A click on the top of the floor stands the hatch upright: no shelter even when closed.
        game.run("hold g3project_doors_reborn:hatch_door1");
        game.run("place 3 63 0 up");
        BlockState upright = game.level.getBlockState(new BlockPos(3, 64, 0));
        assertTrue(upright.getValue(HatchDoor1Block.WALL));
        assertEquals(0, upright.getValue(HatchDoor1Block.ANIMATION));
        assertFalse(DoorPrecipitation.blocksRain(upright));
    }
}
