/*
 * Places one of the mod's iron doors and checks that a bare hand opens and closes it from either
 * half, playing the iron door sound once per use. It also checks that redstone drives it as on a
 * vanilla door, and that a linked door controller's power opens it.
 */
package hu.zennerel.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.DoorBlock;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The iron doors IRON_DOOR_1..4 (one class, one stands for all) open by hand although they are iron. */
class HandOpenIronDoorBlockJobsTest {
    private static boolean open(Game game, int x) {
        return game.level.getBlockState(new BlockPos(x, 64, 0)).getValue(DoorBlock.OPEN);
    }

    @Test
    void ironDoorTogglesByHandFromEitherHalf() {
        Game game = Game.boot();
        game.run("stand 0 64 3 north");
        game.run("hold g3project_doors_reborn:iron_door_2");
        assertTrue(game.run("place 0 63 0").contains("place: CONSUME"));
        game.run("hold air");
        String use = game.run("use 0 65 0");
        // With limit -1, split keeps trailing empty strings, so the piece count minus one equals
        // the number of open sounds. Exactly one shows that a use on the upper half does not play
        // the sound twice.
        assertEquals(1, use.split("minecraft:block.iron_door.open", -1).length - 1, use);
        assertTrue(open(game, 0));
        assertTrue(game.run("use 0 64 0").contains("minecraft:block.iron_door.close"));
        assertFalse(open(game, 0));
    }

    @Test
    void redstoneWorksAsOnAVanillaDoorAndAControllerCanLinkIt() {
        Game game = Game.boot();
        game.run("stand 0 64 3 north");
        game.run("hold g3project_doors_reborn:iron_door_1");
        game.run("place 0 63 0");
        game.run("power 1 64 0 15");
        assertTrue(open(game, 0));
        game.run("power 1 64 0 0");
        assertFalse(open(game, 0));

        game.run("hold g3project_doors_reborn:door_controller");
        // Using the upper half at 0 65 0 links the door by its lower position 0 64 0, as the
        // message shows.
        assertTrue(game.run("use 0 65 0").contains("Door Controller linked: X 0 Y 64 Z 0"));
        game.run("place 3 63 3");
        // The controller sits at 3 64 3. Power above it at 3 65 3 opens the door three blocks
        // away, with nothing next to the door itself.
        game.run("power 3 65 3 15");
        assertTrue(open(game, 0));
    }
}
