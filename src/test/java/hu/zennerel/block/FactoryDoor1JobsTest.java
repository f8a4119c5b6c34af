/*
 * Uses the shared door() and anim() helpers to place a factory_door1 and read the ANIMATION at its
 * controller 0 64 0. Covers a 45-tick open started from the far corner cell and redstone that
 * toggles only on rising edges. Also checks that a linked door controller suppresses redstone
 * beside both ends of the 4-wide door.
 */
package hu.zennerel.block;

import static hu.zennerel.block.MultiblockDoorJobsTest.anim;
import static hu.zennerel.block.MultiblockDoorJobsTest.door;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The 4×3 factory door. Facing south: x -3..0, y 64..66, controller at x 0. */
class FactoryDoor1JobsTest {

    @Test
    void rightClickOnAnyCellOpensIn45Ticks() {
        Game game = door("factory_door1", 0);
        // The open sound plays at the controller's centre with volume 2.8125, even though the far
        // corner -3 66 0 was clicked.
        assertTrue(game.run("use -3 66 0").contains("factory_door1_open at 0.50 64.50 0.50 volume 2.8125"));
        game.run("tick 44");
        assertEquals(1, anim(game, 0, 64, 0));
        game.run("tick 1");
        assertEquals(2, anim(game, 0, 64, 0));
        game.run("use -3 64 0");
        assertEquals(3, anim(game, 0, 64, 0));
    }

    @Test
    void risingEdgeTogglesAndFallingEdgeIsIgnored() {
        Game game = door("factory_door1", 0);
        game.run("power -4 64 0 15");
        game.run("tick 45");
        assertEquals(2, anim(game, 0, 64, 0));
        game.run("power -4 64 0 0");
        game.run("tick 45");
        // The falling edge at 632 leaves the door open after another 45 ticks; the next rising
        // edge starts closing.
        assertEquals(2, anim(game, 0, 64, 0));
        game.run("power -4 64 0 15");
        assertEquals(3, anim(game, 0, 64, 0));
    }

    @Test
    void controllerLinkBlocksRedstoneAtEitherEnd() {
        Game game = door("factory_door1", 0);
        game.run("hold g3project_doors_reborn:door_controller");
        // The link is made through the cell -1 64 0. Power then arrives at x 1, beside the
        // controller end, and at x -4, beside the far end, and neither opens the door.
        game.run("use -1 64 0");
        game.run("place 4 63 4");
        game.run("power 1 64 0 15");
        game.run("power -4 64 0 15");
        assertEquals(0, anim(game, 0, 64, 0));
    }
}
