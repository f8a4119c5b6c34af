package hu.zennerel.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The 2x2 hatch 3 laid flat, controller at 0 64 3 (facing south), as hatch 2 in its test. */
class HatchDoor3JobsTest {
    private static final BlockPos MAIN = new BlockPos(0, 64, 3);

    private static int animation(Game game) {
        return game.level.getBlockState(MAIN).getValue(HatchDoor3Block.ANIMATION);
    }

    @Test
    void opensInTwentyTwoTicksClosesInTwentyNineAndQueuesAClickMidMotion() {
        Game game = Game.boot();
        game.run("stand 0 64 1 north");
        game.run("set 0 64 5 stone");
        game.run("hold g3project_doors_reborn:hatch_door3");
        assertTrue(game.run("place 0 64 5 north").contains("place: CONSUME"));
        game.run("hold air");

        assertTrue(game.run("use 1 64 4").contains("hatch_door3_open"));
        game.run("tick 21");
        assertEquals(1, animation(game));
        game.run("tick 1");
        assertEquals(2, animation(game));
        assertTrue(game.level.getBlockState(new BlockPos(1, 65, 4)).getBlock() instanceof HatchDoor3ProxyBlock);

        assertTrue(game.run("use 1 64 4").contains("hatch_door3_close"));
        // Clicked twice while closing: the target flips to open and back to closed.
        game.run("use 1 64 4");
        game.run("use 1 64 4");
        game.run("tick 28");
        assertEquals(3, animation(game));
        assertFalse(game.run("tick 1").contains("hatch_door3_open"));
        assertEquals(0, animation(game));
        assertTrue(game.level.getBlockState(new BlockPos(1, 65, 4)).isAir());

        // One click while closing reopens the hatch as soon as it has closed.
        game.run("use 1 64 4");
        game.run("tick 22");
        game.run("use 1 64 4");
        game.run("use 1 64 4");
        assertTrue(game.run("tick 29").contains("hatch_door3_open"));
        assertEquals(1, animation(game));

        // Redstone at a base part: the rising edge toggles the queued target to closed.
        game.run("power 2 64 4 15");
        game.run("tick 21");
        assertTrue(game.run("tick 1").contains("hatch_door3_close"));
    }
}
