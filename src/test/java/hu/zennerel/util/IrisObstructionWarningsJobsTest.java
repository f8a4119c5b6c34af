/*
 * Opens a placed Iris and waits 60 ticks until its state shows animation=2. Then it puts dirt in
 * the passage and checks the action-bar warning and its coordinates. It also checks that the
 * warning stays silent during the cooldown and beyond 32 blocks, and that a close request is
 * refused while the passage is blocked.
 */
package hu.zennerel.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Game;

/** Obstruction warnings of an open Iris, with their range and 100-tick cooldown. */
class IrisObstructionWarningsJobsTest {
    @Test
    void blockedPassageIsReportedToNearbyPlayersWithCooldown() {
        Game game = Game.boot();
        game.run("stand 0 64 6 north");
        game.run("hold g3project_doors_reborn:iris");
        game.run("place 0 63 0");
        game.run("use 0 64 0");
        game.run("tick 60");
        assertTrue(game.run("show 0 64 0").contains("animation=2"));

        game.run("set 2 66 0 dirt");
        assertTrue(game.run("tick 20").contains("Warning: Iris's open passage is blocked at 2, 66, 0."));
        // Fewer than 100 ticks have passed since the warning, so it is not repeated.
        assertFalse(game.run("tick 60").contains("[actionbar]"), "cooldown");
        game.run("stand 0 64 60 north");
        // By now over 100 ticks have passed, so the missing warning comes from standing 60 blocks
        // away.
        assertFalse(game.run("tick 60").contains("[actionbar]"), "beyond 32 blocks");

        game.run("stand 0 64 6 north");
        String close = game.run("use 0 64 0");
        assertTrue(close.contains("Iris cannot close: the door area is obstructed or unavailable."), close);
        assertTrue(game.run("show 0 64 0").contains("animation=2"));
    }
}
