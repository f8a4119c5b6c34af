/*
 * Opens a silo door with redstone, then checks that a block placed into the open hole at the
 * door's height is cancelled, while a placement just outside the footprint still goes through.
 */
package hu.zennerel.listener;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Game;

/** Nothing can be built at the silo's height inside its open hole. */
class SiloDoorPlacementListenerJobsTest {
    @Test
    void placementInOpenSiloHoleIsCancelled() {
        Game game = Game.boot();
        game.run("stand 20 64 8 north");
        game.run("hold g3project_doors_reborn:silo_door");
        game.run("place 20 63 0");
        // Strength 15 at 15 64 -3, followed by 30 ticks, brings the door to animation 2 (fully
        // open), which leaves 20 64 -3 as air.
        game.run("power 15 64 -3 15");
        game.run("tick 30");
        assertTrue(game.run("show 20 64 0").contains("animation=2"));
        assertTrue(game.run("show 20 64 -3").contains("minecraft:air"));

        game.run("hold g3project_doors_reborn:door_controller");
        // Placing against 20 63 -3 would put the controller at 20 64 -3, inside the open hole.
        assertTrue(game.run("place 20 63 -3").contains("place event cancelled"));
        assertTrue(game.run("show 20 64 -3").contains("minecraft:air"));
        // Just outside the footprint building goes on.
        game.run("hold g3project_doors_reborn:door_controller");
        // 20 64 -9 lies six blocks further north, past the footprint.
        assertTrue(game.run("place 20 63 -9").contains("place: CONSUME"));
    }
}
