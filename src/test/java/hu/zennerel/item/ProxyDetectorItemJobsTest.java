/*
 * Tests the proxy detector item on a world holding two G3 doors side by side. The controller of
 * the door at x 0 is set to air, which leaves that door's eight proxies behind. A plain use only
 * counts orphans. A sneaking use removes them together with separately placed legacy proxy blocks,
 * leaves the hatch proxy and the intact door's proxies in place, and a repeat finds nothing.
 */
package hu.zennerel.item;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import standin.Game;

/**
 * Finds proxies whose door is gone, and removes them while sneaking. A G3 door's
 * controller set to air leaves its 8 proxies behind; a second, intact G3 door stands beside it.
 */
class ProxyDetectorItemJobsTest {
    /**
     * Eight legacy proxy ids; the sneaking test places one of each, so the expected removal count
     * grows from 8 to 16.
     */
    private static final String[] LEGACY = {"lab_door1_proxy", "lab_door6_proxy", "elevator_door_proxy",
            "plasma_door_proxy", "sliding_security_door_proxy", "tech_door1_proxy", "g3_door_3x3_proxy",
            "g3_door_3x3_v2_proxy"};

    private static Game orphans() {
        Game game = Game.boot();
        // Doors at x 0 and x 5, each placed while standing three blocks south of it.
        for (int x : new int[] {0, 5}) {
            game.run("stand " + x + " 64 3 north");
            game.run("hold g3project_doors_reborn:g3_door_3x3");
            game.run("place " + x + " 63 0");
        }
        // Only this door loses its controller; the door at x 5 keeps its proxies linked.
        game.run("set 0 64 0 air");
        game.run("hold g3project_doors_reborn:proxy_detector");
        return game;
    }

    @Test
    void onlyTheProxiesOfTheMissingDoorAreFoundAndAPlainUseKeepsThem() {
        Game game = orphans();
        assertTrue(game.run("use").contains("[actionbar] Found 8 orphan proxy block(s)."));
        // 1 66 0 is one of the orphaned proxies, still present after a use without sneaking.
        assertFalse(game.level.getBlockState(new BlockPos(1, 66, 0)).isAir());
    }

    @Test
    void aSneakingUseRemovesThemIncludingLegacyPerDoorProxies() {
        Game game = orphans();
        // Index minus 4 spreads the eight legacy blocks over x from -4 to 3 along z -5.
        for (int i = 0; i < LEGACY.length; i++) game.run("set " + (i - 4) + " 64 -5 g3project_doors_reborn:" + LEGACY[i]);
        // Hatch parts are not door proxies to the detector.
        game.run("set 0 64 -7 g3project_doors_reborn:hatch_door2_proxy");
        game.run("stand 0 64 3 north sneak");
        assertTrue(game.run("use").contains("[actionbar] Removed 16 orphan proxy block(s)."));
        assertTrue(game.level.getBlockState(new BlockPos(1, 66, 0)).isAir());
        assertTrue(game.level.getBlockState(new BlockPos(-4, 64, -5)).isAir());
        assertFalse(game.level.getBlockState(new BlockPos(0, 64, -7)).isAir());
        // 6 66 0 is a proxy of the intact door at x 5.
        assertFalse(game.level.getBlockState(new BlockPos(6, 66, 0)).isAir());
        // Everything orphaned was removed by the previous use, so the repeat reports none.
        assertTrue(game.run("use").contains("[actionbar] No orphan proxy blocks removed."));
    }
}
