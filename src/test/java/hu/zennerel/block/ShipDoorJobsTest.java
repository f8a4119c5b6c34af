/*
 * Places a 1x2 ship door and checks the controller's ANIMATION value, which runs 0 (rest), 1
 * (opening), 2 (open) and 3 (closing), together with the pocket proxy one block east and one block
 * north of the controller. Hand use with a stick opens the door, and after exactly 50 ticks it is
 * open and the pocket appears. A close removes the pocket at once and takes 70 ticks. Power
 * falling to zero closes the door only if redstone opened it.
 */
package hu.zennerel.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.zennerel.registry.ModBlocks;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The 1x2 ship door (controller at 0 64 0, facing north) and its open-pocket proxies. */
class ShipDoorJobsTest {
    /**
     * The player stands three blocks north facing south and places against the block below the
     * controller. The assert makes a refused placement fail here instead of in later state checks.
     */
    private static Game placed() {
        Game game = Game.boot();
        game.run("stand 0 64 -3 south");
        game.run("hold g3project_doors_reborn:ship_door");
        assertTrue(game.run("place 0 63 0").contains("place: CONSUME"));
        return game;
    }

    private static int anim(Game game) {
        return game.level.getBlockState(new BlockPos(0, 64, 0)).getValue(ShipDoorBlock.ANIMATION);
    }

    private static boolean pocket(Game game) {
        return game.level.getBlockState(new BlockPos(1, 64, -1)).is(ModBlocks.SHIP_DOOR_PROXY.get());
    }

    @Test
    void handUseWithAnItemOpensAddsThePocketAndClosingRemovesIt() {
        Game game = placed();
        game.run("hold stick");
        String use = game.run("use 0 65 0");
        assertTrue(use.contains("ship_door_lock") && use.contains("useItemOn CONSUME"), use);
        assertEquals(1, anim(game));
        // Splitting 50 ticks into 49 and 1 pins the opening length exactly: after 49 ticks it is
        // still 1 with no pocket, and one more tick gives 2.
        game.run("tick 49");
        assertEquals(1, anim(game));
        assertFalse(pocket(game));
        game.run("tick 1");
        assertEquals(2, anim(game));
        assertTrue(pocket(game));

        assertTrue(game.run("use 0 64 0").contains("ship_door_close"));
        // The pocket goes as soon as closing starts.
        assertEquals(3, anim(game));
        assertFalse(pocket(game));
        // Closing takes exactly 70 ticks, pinned the same way by 69 ticks and then 1.
        game.run("tick 69");
        assertEquals(3, anim(game));
        game.run("tick 1");
        assertEquals(0, anim(game));
    }

    @Test
    void fallingEdgeClosesOnlyARedstoneOpenedDoor() {
        Game game = placed();
        game.run("power -1 64 0 15");
        game.run("tick 50");
        assertEquals(2, anim(game));
        assertTrue(game.run("power -1 64 0 0").contains("ship_door_close"));
        game.run("tick 70");
        assertEquals(0, anim(game));

        // The door is opened by hand and then gets a full rising and falling edge of power, yet it
        // stays at 2.
        game.run("use 0 64 0");
        game.run("tick 50");
        game.run("power -1 64 0 15");
        game.run("power -1 64 0 0");
        game.run("tick 1");
        assertEquals(2, anim(game));
    }
}
