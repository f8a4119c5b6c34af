/*
 * Tests the 5x3 security door's open and close timing and its redstone handling. It reuses the
 * door and anim helpers from MultiblockDoorJobsTest, with the controller at (0, 64, 0) and the
 * door reaching west to x -4.
 */
package hu.zennerel.block;

import static hu.zennerel.block.MultiblockDoorJobsTest.anim;
import static hu.zennerel.block.MultiblockDoorJobsTest.door;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The 5×3 security door. Facing south: x -4..0, y 64..66, controller at x 0. */
class SecurityDoor1JobsTest {

    @Test
    void opensIn30AndClosesIn45Ticks() {
        Game game = door("security_door1", 0);
        // A use on the far cell plays the open sound at the controller's block centre, at volume
        // 2.8125.
        assertTrue(game.run("use -4 65 0").contains("security_door1_open at 0.50 64.50 0.50 volume 2.8125"));
        // After 29 ticks it is still opening, and on the 30th it is open. Closing takes 44 ticks
        // at 3 and ends at 0 on the 45th.
        game.run("tick 29");
        assertEquals(1, anim(game, 0, 64, 0));
        game.run("tick 1");
        assertEquals(2, anim(game, 0, 64, 0));
        assertTrue(game.run("use -4 65 0").contains("security_door1_close"));
        game.run("tick 44");
        assertEquals(3, anim(game, 0, 64, 0));
        game.run("tick 1");
        assertEquals(0, anim(game, 0, 64, 0));
    }

    @Test
    void risingEdgeTogglesAndLinkBlocksIt() {
        Game game = door("security_door1", 0);
        // Power beside the far end. The rising edge starts the door at once, with no tick needed.
        game.run("power -5 64 0 15");
        assertEquals(1, anim(game, 0, 64, 0));
        game.run("tick 30");
        // Dropping the power after the door is open leaves it open.
        game.run("power -5 64 0 0");
        game.run("tick 5");
        assertEquals(2, anim(game, 0, 64, 0));

        game.run("hold g3project_doors_reborn:door_controller");
        // Links a door controller to the door, then places the controller block.
        game.run("use 0 64 0");
        game.run("place 4 63 4");
        game.run("power -5 64 0 15");
        // Once linked, the door ignores the new rising edge and stays open.
        assertEquals(2, anim(game, 0, 64, 0));
    }
}
