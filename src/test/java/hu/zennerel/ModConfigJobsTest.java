/*
 * Checks that the door render-distance setting in the common config decides whether a door
 * renderer draws or skips. With the default of 96, an iris door 30 blocks from the player renders.
 * Lowered to 16, the same door reports that it is out of view distance, while a hatch door beside
 * it still draws. The shared static setting is reset in a finally block, so later tests see the
 * default again.
 */
package hu.zennerel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The COMMON config's render distance, read by the door renderers (not the hatch ones). */
class ModConfigJobsTest {
    @Test
    void renderDistanceConfigDecidesWhereDoorsVanish() {
        Game game = Game.boot();
        assertEquals(96, ModConfig.DOOR_RENDER_DISTANCE.get());
        assertFalse(ModConfig.RENDER_OFF_SCREEN.get());
        assertEquals("rendering.doorRenderDistance", String.join(".", ModConfig.DOOR_RENDER_DISTANCE.getPath()));
        game.run("stand 0 64 6 north");
        game.run("hold g3project_doors_reborn:iris");
        game.run("place 0 63 0");
        game.run("hold g3project_doors_reborn:hatch_door1");
        game.run("place 10 63 0");
        game.run("stand 0 64 30 north");
        try {
            assertFalse(game.run("render 0 64 0").contains("out of view distance"));
            // The player stands at 0 64 30, so the iris door is 30 blocks away: inside 96 but
            // outside 16.
            ModConfig.DOOR_RENDER_DISTANCE.set(16);
            assertTrue(game.run("render 0 64 0").contains("IrisDoorRenderer out of view distance"));
            // The hatch is about 31.6 blocks away (10 across, 30 along), beyond 16, yet it still
            // renders.
            assertTrue(game.run("render 10 64 0").contains("render: HatchDoor1Renderer\n"));
        } finally {
            ModConfig.DOOR_RENDER_DISTANCE.set(96);
        }
    }
}
