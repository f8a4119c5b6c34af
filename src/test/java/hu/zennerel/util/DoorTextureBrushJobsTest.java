/*
 * Drives a booted Game through text commands to check the brush on textured doors. The first use
 * on any cell of a 3x3 door flips the door's shared texture flag to original, costs one point of
 * durability and changes the rendered texture. A second survival use within 1200 ticks is refused
 * with a countdown and costs nothing, while creative mode skips the wait. A door with no second
 * texture still has the click cancelled but loses no durability. Each test boots its own Game, and
 * original() reads the flag through the DoorTextureTarget block entity at the given position.
 */
package hu.zennerel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import standin.Game;

/** A brush right-clicked on a door flips it to its original art, with a cooldown in survival. */
class DoorTextureBrushJobsTest {
    /**
     * The player stands six blocks south facing north, so the door placed on top of 0 63 0 has its
     * base cell at 0 64 0; the brush is then held for every later use.
     */
    private static Game placeG3() {
        Game game = Game.boot();
        game.run("stand 0 64 6 north");
        game.run("hold g3project_doors_reborn:g3_door_3x3");
        game.run("place 0 63 0");
        game.run("hold brush");
        return game;
    }

    private static boolean original(Game game, int x, int y, int z) {
        return ((DoorTextureTarget) game.level.getBlockEntity(new BlockPos(x, y, z))).textureState().original();
    }

    @Test
    void brushOnAProxyTogglesTheWholeDoorOncePerMinute() {
        Game game = placeG3();
        // The click lands on 1 66 0, another cell of the 3x3 door, yet the flag changes at the
        // base cell, so the whole door shares one state.
        assertTrue(game.run("use 1 66 0").contains("RightClickBlock cancelled, CONSUME"));
        assertTrue(original(game, 0, 64, 0));
        assertEquals(1, game.player.getMainHandItem().getDamageValue());
        assertTrue(game.run("render 0 64 0").contains("textures/block/g3_3x3_door_original.png"));

        // Survival: the next change waits a minute and costs nothing.
        game.run("tick 20");
        // After 20 of the 1200 ticks, 1180 remain, shown as 59 seconds; the use is refused and
        // durability stays at 1.
        assertTrue(game.run("use 0 64 0").contains("You can change the texture again in 59 seconds."));
        assertTrue(original(game, 0, 64, 0));
        assertEquals(1, game.player.getMainHandItem().getDamageValue());
        // 20 + 1180 = 1200 ticks since the first use, so the next use is allowed and flips the
        // door back.
        game.run("tick 1180");
        game.run("use 0 64 0");
        assertFalse(original(game, 0, 64, 0));
        assertTrue(game.run("render 0 64 0").contains("textures/block/g3_3x3_door.png"));
    }

    @Test
    void creativeSkipsTheCooldownAndPlasmaShowsItInItsState() {
        Game game = Game.boot();
        game.run("gamemode creative");
        game.run("stand 0 64 3 north");
        game.run("hold g3project_doors_reborn:plasma_door");
        game.run("place 0 63 0");
        game.run("hold brush");
        game.run("use 0 65 0");
        assertTrue(game.run("show 0 64 0").contains("original_texture=true"));
        game.run("use 0 65 0");
        assertTrue(game.run("show 0 64 0").contains("original_texture=false"));
    }

    @Test
    void brushOnADoorWithoutTexturesIsConsumedButChangesNothing() {
        Game game = Game.boot();
        game.run("stand 0 64 6 north");
        game.run("hold g3project_doors_reborn:lab_door1");
        game.run("place 0 63 0");
        game.run("hold brush");
        String out = game.run("use 0 64 0");
        assertTrue(out.contains("RightClickBlock cancelled"), out);
        // Durability stays at 0 because nothing changed, even though the click was cancelled.
        assertEquals(0, game.player.getMainHandItem().getDamageValue());
        // On plain ground the brush is left to the game.
        assertFalse(game.run("use 5 63 5").contains("RightClickBlock cancelled"));
    }
}
