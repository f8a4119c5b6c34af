package hu.zennerel.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import standin.Game;

/**
 * Cycles the mode in the air, edits a proxy's collision profile, and resets, removes and saves. A
 * G3 door at 0 64 0 (closed, facing south) gives the proxies; the player is in creative.
 */
class ProxyDebugToolItemJobsTest {
    private static Game withDoor() {
        Game game = Game.boot();
        game.run("stand 0 64 3 north");
        game.run("hold g3project_doors_reborn:g3_door_3x3");
        game.run("place 0 63 0");
        game.run("hold g3project_doors_reborn:proxy_debug_tool");
        game.run("gamemode creative");
        return game;
    }

    @Test
    void useInTheAirCyclesTheModesOnlyInCreative() {
        Game game = withDoor();
        List<String> modes = new ArrayList<>();
        for (int i = 0; i < 5; i++) modes.add(game.run("use").replaceAll("(?m)^use: .*\\R?", "").trim());
        assertEquals(List.of("[actionbar] Proxy debug mode: grow", "[actionbar] Proxy debug mode: shrink",
                "[actionbar] Proxy debug mode: passable", "[actionbar] Proxy debug mode: add",
                "[actionbar] Proxy debug mode: move"), modes);
        assertTrue(game.run("tooltip").contains("proxy_debug_tool\n  Mode: move\n"));

        game.run("gamemode survival");
        assertEquals("", game.run("use").replaceAll("(?m)^use: .*\\R?", ""));
        assertEquals("", game.run("use 0 66 0 up").replaceAll("(?m)^use: .*\\R?", ""));
    }

    @Test
    void growPushesTheClickedFaceOutOnePixelWithACooldownBetweenEdits() {
        Game game = withDoor();
        game.run("use");
        assertTrue(game.run("use 0 66 0 up").contains("[actionbar] Proxy closed: grow"));
        assertTrue(game.run("show 0 66 0").contains("MaxY:1.0625d"));
        // Within the 8-tick cooldown another click does nothing.
        assertFalse(game.run("use 0 66 0 up").contains("Proxy"));
        game.run("tick 8");
        game.run("use 0 66 0 up");
        assertTrue(game.run("show 0 66 0").contains("MaxY:1.125d"));

        // Passable mode flips the closed profile of the clicked proxy.
        game.run("tick 8");
        game.run("use");
        game.run("use");
        assertTrue(game.run("use 1 65 0 south").contains("[actionbar] Proxy closed is passable."));
        // Add mode puts a proxy of the same door on the clicked face.
        game.run("tick 8");
        game.run("use");
        game.run("use 1 65 0 south");
        assertTrue(game.run("show 1 65 1").contains("ProxyType:\"g3_door_3x3\",ControllerX:0,ControllerY:64,ControllerZ:0,LocalX:1,LocalY:1,LocalZ:1"));
    }

    @Test
    void sneakClickResetsLeftClickRemovesAndSneakUseInTheAirSaves() {
        Game game = withDoor();
        game.run("use");
        game.run("use 0 66 0 up");
        game.run("tick 8");
        game.run("use -1 66 0 up");
        game.run("tick 8");
        game.run("stand 0 64 3 north sneak");
        assertTrue(game.run("use 0 66 0 up").contains("[actionbar] Proxy closed profile reset."));
        assertFalse(game.run("show 0 66 0").contains("MaxY:1.0625d"));
        String removed = game.run("break 1 66 0");
        assertTrue(removed.contains("break: stopped by the held item"), removed);
        assertTrue(removed.contains("[actionbar] Proxy"), removed);
        assertTrue(game.level.getBlockState(new BlockPos(1, 66, 0)).isAir());
        assertTrue(game.run("use").contains("[actionbar] Saved 2 proxy profiles."));
        // The pending edits were written out, so a second save finds none.
        assertTrue(game.run("use").contains("[actionbar] Saved 0 proxy profiles."));
    }
}
