package hu.zennerel.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.zennerel.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import standin.Game;

/**
 * The single-cell round hatch 4, laid flat at 0 64 4 (bottom half, facing south). Open, its
 * lid reaches up into 0 65 4, which a hatch_door4_proxy fills.
 */
class HatchDoor4JobsTest {
    private static final BlockPos HATCH = new BlockPos(0, 64, 4);
    private static final BlockPos LID = new BlockPos(0, 65, 4);

    private static Game placed() {
        Game game = Game.boot();
        game.run("stand 0 64 2 north");
        game.run("set 0 64 5 stone");
        game.run("hold g3project_doors_reborn:hatch_door4");
        assertTrue(game.run("place 0 64 5 north").contains("place: CONSUME"));
        game.run("hold air");
        return game;
    }

    private static BlockState lid(Game game) {
        return game.level.getBlockState(LID);
    }

    @Test
    void opensInEighteenTicksWithALidProxyThatGoesWhenClosingStarts() {
        Game game = placed();
        assertTrue(game.run("use 0 64 4").contains("hatch_door4_open"));
        game.run("tick 17");
        assertEquals(1, game.level.getBlockState(HATCH).getValue(HatchDoor4Block.ANIMATION));
        assertTrue(lid(game).isAir());
        game.run("tick 1");
        assertEquals(2, game.level.getBlockState(HATCH).getValue(HatchDoor4Block.ANIMATION));
        assertTrue(lid(game).is(ModBlocks.HATCH_DOOR4_PROXY.get()));
        // The proxy works the hatch: closing removes the lid cell at once.
        assertTrue(game.run("use 0 65 4").contains("hatch_door4_close"));
        assertTrue(lid(game).isAir());
        game.run("tick 18");
        assertEquals(0, game.level.getBlockState(HATCH).getValue(HatchDoor4Block.ANIMATION));
        // Redstone beside the hatch: the rising edge opens it, a release before 50 ticks keeps it.
        assertTrue(game.run("power 1 64 4 15").contains("hatch_door4_open"));
        game.run("tick 18");
        game.run("power 1 64 4 0");
        assertTrue(lid(game).is(ModBlocks.HATCH_DOOR4_PROXY.get()));
    }

    @Test
    void aBlockItemIsBuiltAgainstTheLidAndWaterInTheLidCellIsKept() {
        Game game = placed();
        game.run("set 0 65 4 water");
        game.run("use 0 64 4");
        game.run("tick 18");
        assertTrue(lid(game).getValue(WaterloggedHatchProxyBlock.WATERLOGGED));
        // A block in hand against the open lid is placed, the hatch does not move.
        game.run("hold g3project_doors_reborn:door_base_block");
        String use = game.run("use 0 65 4 up");
        assertTrue(use.contains("use: useOn CONSUME"), use);
        assertFalse(use.contains("hatch_door4"));
        assertTrue(game.level.getBlockState(new BlockPos(0, 66, 4)).is(ModBlocks.DOOR_BASE_BLOCK.get()));
        assertEquals(2, game.level.getBlockState(HATCH).getValue(HatchDoor4Block.ANIMATION));
        // Closing puts the water back.
        game.run("hold air");
        game.run("use 0 64 4");
        assertTrue(game.run("show 0 65 4").contains("0 65 4 minecraft:water"));
    }

    @Test
    void breakingTheLidProxyBreaksTheHatchWithOneDrop() {
        Game game = placed();
        game.run("use 0 64 4");
        game.run("tick 18");
        String out = game.run("break 0 65 4");
        assertEquals(1, out.split("\\[drop\\] 1 g3project_doors_reborn:hatch_door4", -1).length - 1, out);
        assertTrue(game.level.getBlockState(HATCH).isAir());
        assertTrue(lid(game).isAir());
    }
}
