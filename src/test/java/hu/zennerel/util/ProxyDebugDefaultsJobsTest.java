package hu.zennerel.util;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.zennerel.blockentity.MultiblockProxyBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.saveddata.SavedData;

import org.junit.jupiter.api.Test;

import standin.Game;

/** J69: proxy defaults kept in the overworld's saved data and applied to new and loaded proxies. */
class ProxyDebugDefaultsJobsTest {
    @Test
    void removedProxySurvivesReloadAndIsDeletedFromNewAndLoadedDoors() {
        Game game = Game.boot();
        game.run("stand 0 64 3 north");
        game.run("hold g3project_doors_reborn:sliding_security_door");
        game.run("place 0 63 0");
        ProxyDebugDefaults defaults = ProxyDebugDefaults.get(game.level);
        defaults.removeProxy((MultiblockProxyBlockEntity) game.level.getBlockEntity(new BlockPos(1, 65, 0)));
        assertTrue(defaults.isDirty());

        ProxyDebugDefaults reloaded = game.server.overworld().getDataStorage().reload(
                new SavedData.Factory<>(() -> null, ProxyDebugDefaults::load),
                "g3project_doors_reborn_proxy_debug_defaults", game.level.registryAccess());
        assertNotSame(defaults, reloaded);
        assertTrue(reloaded == ProxyDebugDefaults.get(game.level));

        game.run("stand 10 64 3 north");
        game.run("hold g3project_doors_reborn:sliding_security_door");
        game.run("place 10 63 0");
        assertTrue(game.run("show 11 64 0").contains("multiblock_proxy"));
        assertTrue(game.run("show 11 65 0").contains("minecraft:air"));

        game.level.reloadBlockEntities();
        assertTrue(game.run("show 1 65 0").contains("minecraft:air"));
        assertTrue(game.run("show 1 64 0").contains("multiblock_proxy"));
    }
}
