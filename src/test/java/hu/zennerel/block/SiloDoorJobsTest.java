package hu.zennerel.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.zennerel.blockentity.MultiblockProxyBlockEntity;
import hu.zennerel.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The flat 9x9 silo hatch (controller at 0 64 0, facing north, lying at z 0..8). */
class SiloDoorJobsTest {
    private static Game placed() {
        Game game = Game.boot();
        game.run("stand 0 64 -3 south");
        game.run("hold g3project_doors_reborn:silo_door");
        assertTrue(game.run("place 0 63 0").contains("place: CONSUME"));
        return game;
    }

    private static BlockState at(Game game, int x, int y, int z) {
        return game.level.getBlockState(new BlockPos(x, y, z));
    }

    private static int anim(Game game) {
        return at(game, 0, 64, 0).getValue(SiloDoorBlock.ANIMATION);
    }

    @Test
    void redstoneOpensTheHoleAndTogglesItClosedAgain() {
        Game game = placed();
        assertTrue(at(game, 0, 64, 4).is(ModBlocks.SILO_DOOR_PROXY.get()));
        // No hand use, on the controller or on a proxy.
        assertTrue(game.run("use 0 64 0").contains("useWithoutItem PASS"));
        assertTrue(game.run("use 0 64 4").contains("useWithoutItem PASS"));
        assertEquals(0, anim(game));

        assertTrue(game.run("power 0 64 -1 15").contains("silo_door_open"));
        assertEquals(1, anim(game));
        game.run("tick 29");
        assertEquals(1, anim(game));
        game.run("tick 1");
        assertEquals(2, anim(game));
        // The central opening is free and the side panels have moved up one block.
        assertTrue(at(game, 0, 64, 4).isAir());
        assertTrue(at(game, -3, 65, 4).is(ModBlocks.SILO_DOOR_PROXY.get()));
        assertFalse(at(game, -3, 65, 4).getValue(SiloDoorProxyBlock.LIGHT_BLOCKING));

        // The 31-tick pulse ending leaves it open; the next rising edge closes.
        game.run("power 0 64 -1 0");
        game.run("tick 1");
        assertEquals(2, anim(game));
        assertTrue(game.run("power 0 64 -1 15").contains("silo_door_close"));
        game.run("tick 30");
        assertEquals(0, anim(game));
        assertTrue(at(game, 0, 64, 4).is(ModBlocks.SILO_DOOR_PROXY.get()));
        assertTrue(at(game, -3, 65, 4).isAir());

        // A signal held for 50 ticks or more closes the door when it drops.
        game.run("power 0 64 -1 0");
        game.run("power 0 64 -1 15");
        game.run("tick 60");
        assertEquals(2, anim(game));
        assertTrue(game.run("power 0 64 -1 0").contains("silo_door_close"));
        assertEquals(3, anim(game));
    }

    @Test
    void closedInnerCellsBlockLightButTheRimDoesNot() {
        Game game = placed();
        assertTrue(at(game, 0, 64, 4).getValue(SiloDoorProxyBlock.LIGHT_BLOCKING));
        assertTrue(at(game, -3, 64, 2).getValue(SiloDoorProxyBlock.LIGHT_BLOCKING));
        assertFalse(at(game, -4, 64, 4).getValue(SiloDoorProxyBlock.LIGHT_BLOCKING));
        assertFalse(at(game, 0, 64, 0).getValue(SiloDoorProxyBlock.LIGHT_BLOCKING));
        assertTrue(at(game, 0, 64, 4).getLightBlock(game.level, new BlockPos(0, 64, 4)) > 0);
    }

    @Test
    void orphanProxyRemovesItselfOneTickAfterLoad() {
        Game game = Game.boot();
        // A silo proxy whose controller cell holds no silo door, as after a partial chunk save.
        BlockPos proxy = new BlockPos(20, 64, 20);
        game.run("set 20 64 20 g3project_doors_reborn:silo_door_proxy");
        MultiblockProxyBlockEntity entity = (MultiblockProxyBlockEntity) game.level.getBlockEntity(proxy);
        entity.configure("silo_door", new BlockPos(20, 64, 16), new BlockPos(0, 0, 4));
        entity.onLoad();
        assertTrue(game.level.getBlockState(proxy).is(ModBlocks.SILO_DOOR_PROXY.get()));
        game.run("tick 1");
        assertTrue(game.level.getBlockState(proxy).isAir());
    }
}
