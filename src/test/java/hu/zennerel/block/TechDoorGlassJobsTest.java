/*
 * Places a 3x3 glass tech door and checks its ANIMATION value, the physics_passable flag shown for
 * a cell, and collision shapes. A hand use with an item opens it, and the flag turns true in the
 * same tick the opening starts, 20 ticks before the door reaches 2. Once open, the top row still
 * collides for a player but not for another entity. A redstone pulse opens or closes the door, and
 * after a door controller is linked the same power on a proxy cell no longer moves it.
 */
package hu.zennerel.block;

import static hu.zennerel.block.MultiblockDoorJobsTest.anim;
import static hu.zennerel.block.MultiblockDoorJobsTest.door;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The 3×3 glass tech door. Facing south: x -1..1, y 64..66, controller bottom centre. */
class TechDoorGlassJobsTest {

    /**
     * True when the cell at (x, y, 0) has a non-empty collision shape in the player's collision
     * context, so the answer can differ for other entities.
     */
    private static boolean solid(Game game, int x, int y) {
        BlockPos pos = new BlockPos(x, y, 0);
        return !game.level.getBlockState(pos).getCollisionShape(game.level, pos, CollisionContext.of(game.player)).isEmpty();
    }

    @Test
    void rightClickWithAnItemOpensAndThePassageClearsAtOnce() {
        Game game = door("tech_door_glass", 0);
        game.run("hold stick");
        // Clicking the top-right proxy still plays the sound centred on the controller cell.
        assertTrue(game.run("use 1 66 0").contains("tech_door_glass at 0.50 64.50 0.50 volume 0.65"));
        assertEquals(1, anim(game, 0, 64, 0));
        assertTrue(game.run("show 0 64 0").contains("physics_passable=true"));
        game.run("tick 20");
        assertEquals(2, anim(game, 0, 64, 0));
        // Players pass the two lower rows; the top row keeps its glass for players only.
        assertFalse(solid(game, 0, 64));
        assertFalse(solid(game, 0, 65));
        assertTrue(solid(game, 0, 66));
        assertTrue(solid(game, 1, 66));
        assertTrue(game.run("show 0 66 0").contains("physics_passable=false"));
        BlockPos top = new BlockPos(0, 66, 0);
        // An anonymous Entity 0.6 wide and 1.8 tall gives a non-player collision context, and for
        // it the top row has no collision.
        Entity mob = new Entity(game.level, 0.6F, 1.8F) {};
        assertTrue(game.level.getBlockState(top).getCollisionShape(game.level, top, CollisionContext.of(mob)).isEmpty());
        // A use on the bottom-left proxy of the open door closes it, and passability is withdrawn
        // at once instead of when the 20-tick close ends.
        game.run("use -1 64 0");
        assertTrue(game.run("show 0 64 0").contains("physics_passable=false"));
        game.run("tick 20");
        assertEquals(0, anim(game, 0, 64, 0));
    }

    @Test
    void redstonePulseOpensAndLinkBlocksProxies() {
        Game game = door("tech_door_glass", 0);
        // The power sits just east of the right column, next to the middle proxy. A 2-tick pulse
        // starts opening, and 30 ticks later the door is open.
        game.run("power 2 65 0 15");
        game.run("tick 2");
        game.run("power 2 65 0 0");
        game.run("tick 30");
        assertEquals(2, anim(game, 0, 64, 0));
        // The next rising edge closes the open door, and it is back at rest after 20 ticks.
        game.run("power 2 65 0 15");
        game.run("tick 20");
        assertEquals(0, anim(game, 0, 64, 0));
        game.run("power 2 65 0 0");

        // Linking means using the door with the controller item and then placing the controller.
        // After that the same rising edge leaves the door at 0.
        game.run("hold g3project_doors_reborn:door_controller");
        game.run("use 0 64 0");
        game.run("place 4 63 4");
        game.run("power 2 65 0 15");
        assertEquals(0, anim(game, 0, 64, 0));
    }
}
