package hu.zennerel.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import standin.Game;

/** An explosion that reaches a door takes the whole door and drops nothing. */
class ExplosionListenerJobsTest {
    @Test
    void blastTakesWholeDoorsWithoutDrops() {
        Game game = Game.boot();
        game.run("stand 0 64 5 north");
        // A TechDoor1 spans x 0..8; the blast reaches only its left end.
        game.run("hold g3project_doors_reborn:tech_door1");
        game.run("place 0 63 0");
        game.run("hold g3project_doors_reborn:lab_door1");
        game.run("place 20 63 0");
        game.run("hold g3project_doors_reborn:sliding_security_door");
        game.run("place 30 63 0");

        String out = game.run("explode 0 64 1 4") + game.run("explode 20 64 1 3") + game.run("explode 30 64 1 3");
        assertFalse(out.contains("[drop]"), out);
        for (String box : new String[] {"0 64 0 8 68 0", "20 64 0 20 65 0", "30 64 0 31 65 0"}) {
            String[] lines = game.run("show " + box).strip().split("\n");
            assertEquals(1, lines.length, String.join("\n", lines));
        }
    }
}
