/*
 * Drives the door auto-close timer menu through Game commands. A sneaking player who uses a clock
 * on a timed door opens the menu, numbered "menu" commands press its buttons, and the applied
 * result lands in each door's TimedDoorBlockEntity.autoClose(). The helpers place a sliding
 * security door, open the menu from a given spot, and read the block entity at y 64, z 0. The
 * tests cover which blocks accept the menu, routing through a linked controller, the 1 to 3600
 * second range, clamping on load, and the timed close itself.
 */
package hu.zennerel.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.zennerel.blockentity.TimedDoorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The auto-close timer menu (server half) and the optional auto-close. */
class DoorTimerMenuJobsTest {
    /**
     * Fresh game with a sliding security door based at 0 64 0 and the player three blocks south of
     * it.
     */
    private static Game slidingDoor() {
        Game game = Game.boot();
        game.run("stand 0 64 3 north");
        game.run("hold g3project_doors_reborn:sliding_security_door");
        game.run("place 0 63 0");
        return game;
    }

    /**
     * Stands sneaking at the given spot, holds a clock and uses it on the target, then returns the
     * output so callers can look for the menu lines.
     */
    private static String clock(Game game, String stand, String target) {
        game.run("stand " + stand + " north sneak");
        game.run("hold clock");
        return game.run("use " + target);
    }

    /**
     * The cast assumes a timed door base sits at x 64 0.
     */
    private static TimedDoorBlockEntity door(Game game, int x) {
        return (TimedDoorBlockEntity) game.level.getBlockEntity(new BlockPos(x, 64, 0));
    }

    @Test
    void sneakClockOpensTheMenuOnTimedDoorsOnly() {
        Game game = slidingDoor();
        // Clicking 1 65 0, an upper cell of the door, still opens the menu.
        String out = clock(game, "0 64 3", "1 65 0");
        assertTrue(out.contains("[menu] opened #1 \"Door auto-close\""), out);
        // The data line reports the menu state; per the pair test below, its third value is the
        // group size (1 here), and its fourth value reads 1 only in the controller test.
        assertTrue(game.run("menu 10").contains("data 5 0 1 0 1"));

        game.run("stand 5 64 3 north");
        game.run("hold g3project_doors_reborn:lab_door4");
        game.run("place 5 63 0");
        // A lab_door4 is not a timed door, so the clock opens nothing.
        assertFalse(clock(game, "5 64 3", "5 64 0").contains("[menu] opened"));
        // Farther than 8 blocks from the clicked block.
        assertFalse(clock(game, "0 64 12", "0 64 0").contains("[menu] opened"));
    }

    @Test
    void linkedDoorIsConfiguredThroughItsController() {
        Game game = slidingDoor();
        game.run("hold g3project_doors_reborn:door_controller");
        // Using the controller item on the door links it; placing it on 3 63 3 puts the controller
        // at 3 64 3.
        game.run("use 0 64 0");
        game.run("place 3 63 3");
        String direct = clock(game, "0 64 3", "0 64 0");
        // With a controller linked, clicking the door directly gives a hint instead of the menu.
        assertTrue(direct.contains("Configure this door's timer through its linked Door Controller."), direct);
        assertFalse(direct.contains("[menu] opened"));
        // The same clock used on the controller opens the menu for its door.
        assertTrue(clock(game, "2 64 3", "3 64 3").contains("[menu] opened"));
        assertTrue(game.run("menu 10").contains("data 5 0 1 1 1"));
    }

    @Test
    void buttonsEditAndApplyToTheWholePair() {
        Game game = Game.boot();
        game.run("stand 10 64 3 north");
        for (int x = 10; x <= 11; x++) {
            game.run("hold g3project_doors_reborn:lab_door1");
            game.run("place " + x + " 63 0");
        }
        clock(game, "10 64 3", "10 64 0");
        // Two lab_door1 blocks placed side by side form one group of two.
        assertTrue(game.run("menu 10").contains("data 5 0 2 0 1"), "group of two");
        // Digit buttons are 20 plus the digit, so 23 types 3; every case in this file that ends
        // enabled presses 11 before applying with 7.
        game.run("menu 23");
        game.run("menu 11");
        String apply = game.run("menu 7");
        assertTrue(apply.contains("Auto-close set to 3 seconds.") && apply.contains("[menu] closed"), apply);
        for (int x = 10; x <= 11; x++) {
            assertTrue(door(game, x).autoClose().enabled());
            assertEquals(3, door(game, x).autoClose().seconds());
        }
        // Equal revisions show that the apply wrote both doors as one change.
        assertEquals(door(game, 10).autoClose().revision(), door(game, 11).autoClose().revision());

        clock(game, "10 64 3", "11 64 0");
        // Opening from the second door shows the shared settings; after button 12 the apply
        // disables auto-close but keeps the stored 3 seconds.
        assertTrue(game.run("menu 12").contains("data 3 1 2 0 1"));
        assertTrue(game.run("menu 7").contains("Optional auto-close disabled."));
        assertFalse(door(game, 11).autoClose().enabled());
        assertEquals(3, door(game, 11).autoClose().seconds());
    }

    @Test
    void secondsOutsideOneTo3600AreRefused() {
        Game game = slidingDoor();
        clock(game, "0 64 3", "0 64 0");
        game.run("menu 10");
        // Button 10 leaves the entry at 0, which is below the range, so apply is refused.
        assertTrue(game.run("menu 7").contains("button 7 refused"), "0 seconds");
        // Types 3, 6, 0, 9, giving 3609.
        for (int digit : new int[] {3, 6, 0, 9}) game.run("menu " + (20 + digit));
        // 3609: a fifth digit is refused, and so is saving.
        assertTrue(game.run("menu 21").contains("button 21 refused"));
        assertTrue(game.run("menu 7").contains("button 7 refused"));
        game.run("menu 10");
        // 3600 is the upper bound and is accepted.
        for (int digit : new int[] {3, 6, 0, 0}) game.run("menu " + (20 + digit));
        game.run("menu 11");
        assertTrue(game.run("menu 7").contains("Auto-close set to 3600 seconds."));

        // Saved values outside the range are clamped on load.
        TimedDoorBlockEntity door = door(game, 0);
        // Saves the entity to NBT, writes out-of-range seconds into the tag, and loads it back.
        CompoundTag tag = door.saveWithoutMetadata(game.level.registryAccess());
        tag.putInt("AutoCloseSeconds", 0);
        door.loadWithComponents(tag, game.level.registryAccess());
        assertEquals(1, door.autoClose().seconds());
        tag.putInt("AutoCloseSeconds", 9999);
        door.loadWithComponents(tag, game.level.registryAccess());
        assertEquals(3600, door.autoClose().seconds());
    }

    @Test
    void openDoorClosesAfterItsTimerUnlessHeldOrReloaded() {
        Game game = Game.boot();
        game.run("stand 0 64 3 north");
        game.run("hold g3project_doors_reborn:plasma_door");
        game.run("place 0 63 0");
        clock(game, "0 64 3", "0 64 0");
        // Clear, type 3, button 11, apply: auto-close after 3 seconds.
        for (int id : new int[] {10, 23, 11, 7}) game.run("menu " + id);
        game.run("stand 0 64 3 north");
        game.run("hold air");
        // An empty-hand use opens the plasma door.
        game.run("use 0 64 0");
        game.run("tick 10");
        assertTrue(game.run("show 0 64 0").contains("animation=2"));
        // The deadline is fixed on the first fully open tick (by time 10); a reload at 30 restarts it.
        game.run("tick 20");
        game.run("reload");
        // 3 seconds is 60 ticks counted from the reload at tick 30: nothing by tick 85, and the
        // close sound by tick 95.
        assertFalse(game.run("tick 55").contains("plasma_door_close"));
        assertTrue(game.run("tick 10").contains("plasma_door_close"));
        game.run("tick 30");
        assertTrue(game.run("show 0 64 0").contains("animation=0"));

        // Linked: a powered controller holds the door open; once unpowered the timer runs again.
        game.run("hold g3project_doors_reborn:door_controller");
        game.run("use 0 64 0");
        game.run("place 3 63 3");
        // Power 15 next to the controller at 3 64 3 holds the door fully open through 100 ticks.
        game.run("power 4 64 3 15");
        game.run("tick 100");
        assertTrue(game.run("show 0 64 0").contains("animation=2"));
        // The auto-close API reports the door as held by its controller.
        assertTrue(game.run("api auto 0 64 0").contains("CONTROLLER_LOCKED"));
        game.run("power 4 64 3 0");
        // Once unpowered, the same 55 plus 10 tick window shows the 60-tick timer restarted from
        // the power-off.
        assertFalse(game.run("tick 55").contains("plasma_door_close"));
        assertTrue(game.run("tick 10").contains("plasma_door_close"));
    }
}
