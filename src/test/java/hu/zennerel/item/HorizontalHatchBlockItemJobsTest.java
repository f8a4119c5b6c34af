package hu.zennerel.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.zennerel.block.HatchDoor3Block;
import hu.zennerel.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import standin.Game;

/**
 * The 2x2 hatch items try the four origins whose footprint covers the clicked cell. A click on
 * the top of the floor stands the hatch upright (wall), 2 wide and 2 high, facing the player.
 */
class HorizontalHatchBlockItemJobsTest {
    private static boolean mainAt(Game game, int x, int y, int z) {
        return game.level.getBlockState(new BlockPos(x, y, z)).is(ModBlocks.HATCH_DOOR3.get());
    }

    @Test
    void theFirstFreeOriginCoveringTheClickIsUsed() {
        Game game = Game.boot();
        game.run("stand 0 64 3 north");
        game.run("hold g3project_doors_reborn:hatch_door3");
        assertTrue(game.run("place 0 63 0 up").contains("place: CONSUME"));
        BlockState main = game.level.getBlockState(new BlockPos(0, 64, 0));
        assertTrue(main.getValue(HatchDoor3Block.WALL));
        assertTrue(game.level.getBlockState(new BlockPos(1, 65, 0)).is(ModBlocks.HATCH_DOOR3_PROXY.get()));

        // A block east of the click: the footprint moves one step west.
        game.run("set 11 64 0 stone");
        game.run("stand 10 64 3 north");
        game.run("hold g3project_doors_reborn:hatch_door3");
        game.run("place 10 63 0 up");
        assertTrue(mainAt(game, 9, 64, 0));

        // The placer itself never blocks the footprint.
        game.run("stand 21 64 0 north");
        game.run("hold g3project_doors_reborn:hatch_door3");
        game.run("place 20 63 0 up");
        assertTrue(mainAt(game, 20, 64, 0));

        // Blocks above the click and on both sides leave no footprint.
        for (String cell : new String[] {"29 65 0", "30 65 0", "31 65 0"}) game.run("set " + cell + " stone");
        game.run("stand 30 64 3 north");
        game.run("hold g3project_doors_reborn:hatch_door3");
        assertTrue(game.run("place 30 63 0 up").contains("place: FAIL"));
        assertTrue(game.level.getBlockState(new BlockPos(30, 64, 0)).isAir());
        assertEquals(1, game.player.getMainHandItem().getCount());
    }
}
