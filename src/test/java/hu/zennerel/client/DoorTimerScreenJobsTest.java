/*
 * Drives the auto-close timer screen of a Plasma door through text commands: screen dumps the
 * widgets, screen press clicks a button by label, and screen type sends typed characters. The
 * screen opens inactive and shows the door's values only one tick later. Each test then checks the
 * enabled flag and the seconds of the door entity's autoClose, which change only through APPLY
 * SETTINGS.
 */
package hu.zennerel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.zennerel.blockentity.TimedDoorBlockEntity;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The timer screen over a Plasma door, driven by clicks and typing. */
class DoorTimerScreenJobsTest {
    private static final BlockPos DOOR = new BlockPos(0, 64, 0);

    /** A Plasma door at 0 64 0, and its timer screen opened with sneak + clock. */
    private static Game openScreen() {
        Game game = Game.boot();
        game.run("stand 0 64 3 north");
        game.run("hold g3project_doors_reborn:plasma_door");
        assertTrue(game.run("place 0 63 0").contains("place: CONSUME"));
        // The player sneaks and holds a clock, and using the door then opens the timer screen.
        game.run("stand 0 64 3 north sneak");
        game.run("hold clock");
        game.run("use 0 64 0");
        return game;
    }

    private static TimedDoorBlockEntity door(Game game) {
        return (TimedDoorBlockEntity) game.level.getBlockEntity(DOOR);
    }

    @Test
    void typedDelayIsAppliedThroughTheScreen() {
        Game game = openScreen();
        String before = game.run("screen");
        // The menu opens as DoorTimerScreen; nothing can be sent before the values arrive.
        assertTrue(before.contains("screen: DoorTimerScreen \"Door auto-close\""), before);
        assertTrue(before.contains("button \"Loading...\" inactive"), before);
        assertTrue(before.contains("button \"APPLY SETTINGS\" inactive"), before);

        // After one tick the loaded values arrive: auto-close is disabled and the seconds box
        // holds 5.
        game.run("tick 1");
        String loaded = game.run("screen");
        assertTrue(loaded.contains("AUTO-CLOSE  /  DISABLED\""), loaded);
        assertTrue(loaded.contains("text box \"5\""), loaded);

        // The first press turns auto-close on. Four minus presses take 5 down to 1, and typing 3
        // appends to that, so the box reads 13 and 13 seconds are applied.
        game.run("screen press AUTO-CLOSE / DISABLED");
        game.run("screen press -");
        game.run("screen press -");
        game.run("screen press -");
        game.run("screen press -");
        game.run("screen type 3");
        String applied = game.run("screen press APPLY SETTINGS");
        assertTrue(applied.contains("Auto-close set to 13 seconds."), applied);
        assertTrue(applied.contains("screen: closed"), applied);
        assertTrue(door(game).autoClose().enabled());
        assertEquals(13, door(game).autoClose().seconds());
    }

    @Test
    void secondsBoxKeepsFourDigitsAndButtonsClampTheRange() {
        Game game = openScreen();
        game.run("tick 1");
        // Letters and signs are filtered out; the fifth digit is refused.
        String typed = game.run("screen type x9-9.99");
        assertTrue(typed.contains("text box \"5999\""), typed);
        assertTrue(typed.contains("button \"APPLY SETTINGS\" inactive"), typed);
        // Plus clamps 5999 to 3600, a second press stays at 3600, and APPLY becomes active again.
        String plus = game.run("screen press +");
        assertTrue(plus.contains("text box \"3600\""), plus);
        assertTrue(game.run("screen press +").contains("text box \"3600\""));
        assertFalse(game.run("screen").contains("APPLY SETTINGS\" inactive"));

        // An emptied box (backspace is not a typed char; a fresh screen starts from "5").
        game = openScreen();
        game.run("tick 1");
        game.run("screen press -");
        game.run("screen press -");
        game.run("screen press -");
        game.run("screen press -");
        // From 5, minus goes 4, 3, 2, 1, and the fifth press stays at 1, the lower bound.
        String low = game.run("screen press -");
        assertTrue(low.contains("text box \"1\""), low);
    }

    @Test
    void cancelAndDisabledApplyLeaveTheTimerOff() {
        Game game = openScreen();
        game.run("tick 1");
        game.run("screen press AUTO-CLOSE / DISABLED");
        game.run("screen type 0");
        // Enabling and typing 0 (box 50) are thrown away by CANCEL, so the door keeps disabled and
        // 5 seconds.
        String cancelled = game.run("screen press CANCEL");
        assertTrue(cancelled.contains("screen: closed"), cancelled);
        assertFalse(door(game).autoClose().enabled());
        assertEquals(5, door(game).autoClose().seconds());

        game.run("use 0 64 0");
        game.run("tick 1");
        // The reopened screen reloads disabled and 5. Typing 0 makes 50, and applying stores 50
        // seconds while auto-close stays disabled.
        game.run("screen type 0");
        String applied = game.run("screen press APPLY SETTINGS");
        assertTrue(applied.contains("Optional auto-close disabled."), applied);
        assertFalse(door(game).autoClose().enabled());
        assertEquals(50, door(game).autoClose().seconds());
    }
}
