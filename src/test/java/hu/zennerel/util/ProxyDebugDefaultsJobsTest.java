/*
 * Removes one proxy of a placed sliding security door through ProxyDebugDefaults and checks that
 * the change marks the data dirty and outlives a reload, which yields a new instance. It then
 * checks that the removal shapes both a door placed afterwards and the reloaded first door: the
 * removed cell reads as air while the cell below stays a proxy. Finally it adds and then removes
 * the same proxy and checks that no added offset is left for any facing.
 */
package hu.zennerel.util;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.zennerel.blockentity.MultiblockProxyBlockEntity;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import standin.Game;

/** Proxy defaults kept in the overworld's saved data and applied to new and loaded proxies. */
class ProxyDebugDefaultsJobsTest {
    @Test
    void removedProxySurvivesReloadAndIsDeletedFromNewAndLoadedDoors() {
        Game game = Game.boot();
        game.run("stand 0 64 3 north");
        game.run("hold g3project_doors_reborn:sliding_security_door");
        game.run("place 0 63 0");
        ProxyDebugDefaults defaults = ProxyDebugDefaults.get(game.level);
        // The door placed later at 10 63 0 lacks the same relative cell, 11 65 0, so a removal
        // applies by position within the door, not by world position.
        defaults.removeProxy((MultiblockProxyBlockEntity) game.level.getBlockEntity(new BlockPos(1, 65, 0)));
        assertTrue(defaults.isDirty());

        game.run("reload");
        assertNotSame(defaults, ProxyDebugDefaults.get(game.level));

        game.run("stand 10 64 3 north");
        game.run("hold g3project_doors_reborn:sliding_security_door");
        game.run("place 10 63 0");
        assertTrue(game.run("show 11 64 0").contains("multiblock_proxy"));
        assertTrue(game.run("show 11 65 0").contains("minecraft:air"));

        game.run("reload");
        assertTrue(game.run("show 1 65 0").contains("minecraft:air"));
        assertTrue(game.run("show 1 64 0").contains("multiblock_proxy"));

        // A proxy the set added, then removed, stays gone in every facing after a reload.
        MultiblockProxyBlockEntity proxy = (MultiblockProxyBlockEntity) game.level.getBlockEntity(new BlockPos(1, 64, 0));
        ProxyDebugDefaults.get(game.level).addProxy(proxy);
        ProxyDebugDefaults.get(game.level).removeProxy(proxy);
        game.run("reload");
        for (String facing : new String[] {"north", "south", "east", "west"}) {
            assertTrue(ProxyDebugDefaults.get(game.level).getAddedProxyOffsets(proxy.getProxyType(), facing).isEmpty(), facing);
        }
    }
}
