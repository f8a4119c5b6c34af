package hu.zennerel.block;

import static hu.zennerel.block.MultiblockDoorJobsTest.anim;
import static hu.zennerel.block.MultiblockDoorJobsTest.door;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The 2×2 sliding security door. Facing south, so it spans x 0..1, y 64..65. */
class SlidingSecurityDoorJobsTest {

    @Test
    void rightClickSlidesOpenThenAutoCloses() {
        Game game = door("sliding_security_door", 0);
        // The controller cell itself (MultiblockDoorJobsTest clicks a proxy cell).
        String out = game.run("use 0 64 0");
        assertTrue(out.contains("sliding_security_door_open at 0.50 64.50 0.50 volume 0.8"));
        assertEquals(1, anim(game, 0, 64, 0));
        game.run("tick 21");
        assertEquals(1, anim(game, 0, 64, 0));
        game.run("tick 1");
        assertEquals(2, anim(game, 0, 64, 0));
        // Auto-close 100 t after the click.
        game.run("tick 77");
        assertEquals(2, anim(game, 0, 64, 0));
        assertTrue(game.run("tick 1").contains("sliding_security_door_close"));
        assertEquals(3, anim(game, 0, 64, 0));
        game.run("tick 22");
        assertEquals(0, anim(game, 0, 64, 0));
    }

    @Test
    void redstoneOpensAndClosesOnlyWhatItOpened() {
        Game game = door("sliding_security_door", 0);
        game.run("power 2 65 0 15");
        game.run("tick 22");
        assertEquals(2, anim(game, 0, 64, 0));
        // Redstone-controlled: no auto-close while powered.
        game.run("tick 120");
        assertEquals(2, anim(game, 0, 64, 0));
        // A reload keeps it the redstone's, so the power's fall still closes it.
        game.run("reload");
        game.run("power 2 65 0 0");
        assertEquals(3, anim(game, 0, 64, 0));
        game.run("tick 22");

        // Opened by hand: losing power does not close it.
        game.run("use 0 64 0");
        game.run("tick 22");
        game.run("power -1 64 0 15");
        game.run("power -1 64 0 0");
        assertEquals(2, anim(game, 0, 64, 0));
    }

    @Test
    void controllerLinkBlocksProxyRedstoneButNotControllerCell() {
        Game game = door("sliding_security_door", 0);
        game.run("hold g3project_doors_reborn:door_controller");
        game.run("use 0 64 0");
        game.run("place 4 63 4");
        game.run("power 2 65 0 15");
        game.run("tick 2");
        assertEquals(0, anim(game, 0, 64, 0));
        game.run("power 2 65 0 0");
        game.run("power -1 64 0 15");
        assertEquals(1, anim(game, 0, 64, 0));
    }
}
