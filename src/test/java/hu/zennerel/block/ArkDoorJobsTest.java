/*
 * Tests the Ark vault's dedicated open control. A bare-hand use on an ordinary cell passes, while
 * the button proxy at 6 66 -1 starts opening and plays ark_open. Whether a cell blocks movement is
 * judged by its collision shape. The test follows a 330-tick open and a redstone close, where a
 * rising edge on an open vault starts closing.
 */
package hu.zennerel.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.zennerel.util.ArkDoorManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The Ark vault (corner controller at 0 64 0, facing north, 13 wide along +x, 2 deep). */
class ArkDoorJobsTest {
    /**
     * The button sits at x 6, the centre column of the 13-wide door, one block in front (z -1),
     * directly above the inner cell 6 65 -1.
     */
    private static final String BUTTON = "6 66 -1";

    private static Game placed() {
        Game game = Game.boot();
        game.run("stand 0 64 -3 south");
        game.run("hold g3project_doors_reborn:ark");
        assertTrue(game.run("place 0 63 0").contains("place: CONSUME"));
        game.run("hold air");
        return game;
    }

    private static int anim(Game game) {
        return game.level.getBlockState(new BlockPos(0, 64, 0)).getValue(ArkDoorBlock.ANIMATION);
    }

    /**
     * A cell counts as solid when its collision shape under an empty context is non-empty. The
     * test reads shapes here, not a passable flag.
     */
    private static boolean solid(Game game, BlockPos pos) {
        return !game.level.getBlockState(pos).getCollisionShape(game.level, pos, CollisionContext.empty()).isEmpty();
    }

    @Test
    void onlyTheOpenControlOpensByHandAndRedstoneCloses() {
        Game game = placed();
        BlockPos inner = new BlockPos(6, 65, -1);
        BlockPos frame = new BlockPos(0, 65, -1);
        // 3 65 -1 is a door cell other than the button; PASS and ANIMATION 0 show that a hand use
        // there does nothing.
        assertTrue(game.run("use 3 65 -1").contains("useWithoutItem PASS"));
        assertEquals(0, anim(game));

        assertTrue(game.run("use " + BUTTON).contains("ark_open"));
        assertEquals(1, anim(game));
        assertTrue(solid(game, inner));
        // 330 ticks carry the opening from ANIMATION 1 to 2.
        game.run("tick 330");
        assertEquals(2, anim(game));
        // Open: the button is gone (no hand close), the inner cells pass, the frame stays solid.
        assertTrue(game.level.getBlockState(new BlockPos(6, 66, -1)).isAir());
        assertFalse(solid(game, inner));
        assertTrue(solid(game, frame));
        assertTrue(solid(game, new BlockPos(0, 64, 0)));
        // Once the button is gone, a use on the now-passable inner cell also passes, so an open
        // vault cannot be closed by hand.
        assertTrue(game.run("use 6 65 -1").contains("useWithoutItem PASS"));

        // Rising edge on an open door closes it; the button returns 40 ticks in.
        assertTrue(game.run("power -1 64 0 15").contains("ark_lock"));
        assertEquals(3, anim(game));
        game.run("tick 39");
        assertTrue(game.level.getBlockState(new BlockPos(6, 66, -1)).isAir());
        game.run("tick 1");
        assertTrue(ArkDoorManager.isOpenControlProxy(game.level, new BlockPos(6, 66, -1)));
        // 40 + 320 gives 360 ticks from the close to ANIMATION 0, longer than the 330-tick open.
        // The second test relies on the same 360.
        game.run("tick 320");
        assertEquals(0, anim(game));
        assertTrue(solid(game, inner));
    }

    @Test
    void redstoneRisingOpensAndFallingClosesAgain() {
        Game game = placed();
        game.run("power -1 64 0 15");
        game.run("tick 330");
        assertEquals(2, anim(game));
        game.run("power -1 64 0 0");
        assertEquals(3, anim(game));
        // A falling edge also closes, taking the same 360 ticks back to 0.
        game.run("tick 360");
        assertEquals(0, anim(game));
    }
}
