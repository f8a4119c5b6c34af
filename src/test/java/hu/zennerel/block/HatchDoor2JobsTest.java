/*
 * Checks the flat 2x2 hatch 2 through game commands. Placing it fills the three base cells with
 * proxies, and a hand click or redstone runs a 24-tick open or close. Raised leaf cells appear
 * above the hatch while it moves, and breaking any base part removes the whole hatch with a single
 * drop. The ANIMATION values stepped through here are 0 closed, 1 opening, 2 open and 3 closing.
 * Rain shelter is judged two ways: the motion-blocking heightmap predicate from DoorPrecipitation
 * for the base cells, and blocksRain for the raised leaf.
 */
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

/**
 * The 2x2 round hatch 2 laid flat on the floor. A click on the north side of stone at 0 64 5
 * puts the controller at 0 64 3 (facing south) and base parts at 1 64 3, 0 64 4 and 1 64 4.
 */
class HatchDoor2JobsTest {
    private static final BlockPos MAIN = new BlockPos(0, 64, 3);

    /**
     * Extra commands run after the stone is set but before placing, so a cell such as 1 64 4 can
     * already hold water when its proxy is created.
     */
    private static Game placed(String... before) {
        Game game = Game.boot();
        game.run("stand 0 64 1 north");
        game.run("set 0 64 5 stone");
        for (String command : before) game.run(command);
        game.run("hold g3project_doors_reborn:hatch_door2");
        // Placement must report CONSUME; otherwise every cell check that follows would read empty
        // air.
        assertTrue(game.run("place 0 64 5 north").contains("place: CONSUME"));
        game.run("hold air");
        return game;
    }

    private static int animation(Game game) {
        // The animation state is read from the controller cell MAIN, not from the base proxies.
        return game.level.getBlockState(MAIN).getValue(HatchDoor2Block.ANIMATION);
    }

    @Test
    void opensInTwentyFourTicksWithARaisedLeafAndLetsRainThroughOnlyWhileOpen() {
        Predicate<BlockState> motionBlocking = DoorPrecipitation.motionBlocking(Heightmap.Types.MOTION_BLOCKING.isOpaque());
        Game game = placed();
        assertTrue(game.level.getBlockState(new BlockPos(1, 64, 4)).is(ModBlocks.HATCH_DOOR2_PROXY.get()));
        assertTrue(motionBlocking.test(game.level.getBlockState(MAIN)));
        assertTrue(motionBlocking.test(game.level.getBlockState(new BlockPos(1, 64, 4))));

        // The click lands on a base proxy, not on MAIN, yet it still starts the hatch.
        game.run("use 1 64 4");
        // The raised leaf cells appear as soon as the opening starts.
        BlockState raised = game.level.getBlockState(new BlockPos(0, 65, 3));
        assertTrue(HatchDoor2ProxyBlock.isRaisedPart(raised));
        assertFalse(DoorPrecipitation.blocksRain(raised));
        // The open sound comes during the ticks rather than with the click, and after 23 ticks the
        // hatch is still opening.
        assertTrue(game.run("tick 23").contains("hatch_door2_open"));
        assertEquals(1, animation(game));
        game.run("tick 1");
        assertEquals(2, animation(game));
        // Once fully open, neither the controller nor a base cell counts as motion blocking, so
        // rain reaches the floor below.
        assertFalse(motionBlocking.test(game.level.getBlockState(MAIN)));
        assertFalse(motionBlocking.test(game.level.getBlockState(new BlockPos(1, 64, 4))));

        // A block in hand against the raised leaf is placed; the hatch stays open.
        game.run("hold g3project_doors_reborn:door_base_block");
        // Clicking the west face of the raised leaf at 0 66 3 builds into the neighbouring cell -1
        // 66 3 instead of working the hatch.
        game.run("use 0 66 3 west");
        assertTrue(game.level.getBlockState(new BlockPos(-1, 66, 3)).is(ModBlocks.DOOR_BASE_BLOCK.get()));
        assertEquals(2, animation(game));

        game.run("hold air");
        // A bare-hand click on the raised leaf starts the close; after 24 ticks the leaf cell is
        // air again.
        game.run("use 0 65 3");
        game.run("tick 24");
        assertEquals(0, animation(game));
        assertTrue(game.level.getBlockState(new BlockPos(0, 65, 3)).isAir());
        assertTrue(motionBlocking.test(game.level.getBlockState(MAIN)));
    }

    @Test
    void redstoneOnAnyBaseCellTogglesAndALongPulseClosesOnRelease() {
        Game game = placed();
        // 2 64 4 borders base cell 1 64 4, not the controller, so redstone is picked up at a base
        // cell.
        game.run("power 2 64 4 15");
        game.run("tick 24");
        assertEquals(2, animation(game));
        // 24 plus 26 ticks keeps the power on for 50, so this counts as a long pulse and the
        // release starts closing at once (3).
        game.run("tick 26");
        game.run("power 2 64 4 0");
        assertEquals(3, animation(game));
        game.run("tick 24");
        assertEquals(0, animation(game));
    }

    @Test
    void breakingABasePartBreaksTheHatchWithOneDropAndGivesBackItsWater() {
        // Water set at 1 64 4 before placing becomes the WATERLOGGED flag of that base proxy.
        Game game = placed("set 1 64 4 water");
        assertTrue(game.level.getBlockState(new BlockPos(1, 64, 4)).getValue(WaterloggedHatchProxyBlock.WATERLOGGED));
        String out = game.run("break 1 64 3");
        // Splitting the output on the drop line with limit -1 and subtracting one counts the
        // matches, so exactly one hatch item drops even though several cells go.
        assertEquals(1, out.split("\\[drop\\] 1 g3project_doors_reborn:hatch_door2", -1).length - 1, out);
        assertTrue(game.level.getBlockState(MAIN).isAir());
        assertTrue(game.level.getBlockState(new BlockPos(0, 64, 4)).isAir());
        // The waterlogged proxy cell turns back into water rather than air.
        assertTrue(game.run("show 1 64 4").contains("1 64 4 minecraft:water"));
    }
}
