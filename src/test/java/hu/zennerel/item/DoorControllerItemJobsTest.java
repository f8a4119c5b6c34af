/*
 * Checks the door controller item through game commands: a 3x3 door is placed, then the held
 * controller is used on door cells, in the air and on the floor. The link ends up in the stack's
 * custom data as a position plus a dimension. It is read back through
 * DoorControllerItem.getLinkedDoor and the tooltip. The second test's steps depend on order: link
 * first, clear while sneaking, then place with a plain click.
 */
package hu.zennerel.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.zennerel.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.Game;

/** Links by clicking a door part; clears in the air, places, and shows a tooltip. */
class DoorControllerItemJobsTest {
    @Test
    void clickingAnyDoorPartLinksTheStackToTheDoorsMainBlock() {
        Game game = Game.boot();
        game.run("stand 0 64 3 north");
        game.run("hold g3project_doors_reborn:g3_door_3x3");
        game.run("place 0 63 0");
        game.run("hold g3project_doors_reborn:door_controller");
        // The clicked cell 1 66 0 is a part of the door, not its main block, yet the message
        // reports 0 64 0. This shows that any part resolves to the main block placed on top of 0
        // 63 0.
        String use = game.run("use 1 66 0");
        assertTrue(use.contains("[actionbar] Door Controller linked: X 0 Y 64 Z 0"), use);
        // The door itself does not move.
        assertTrue(game.run("show 0 64 0").contains("animation=0"));
        ItemStack stack = game.player.getMainHandItem();
        assertEquals(new BlockPos(0, 64, 0), DoorControllerItem.getLinkedDoor(stack));
        // Beside the position, the LinkedDoor compound stores the dimension id. It is the
        // overworld here because the game runs in its default level.
        assertTrue(stack.get(DataComponents.CUSTOM_DATA).copyTag().getCompound("LinkedDoor").getString("Dimension").equals("minecraft:overworld"));
        assertTrue(game.run("tooltip").endsWith("  Link: X 0 Y 64 Z 0\n"));
    }

    @Test
    void sneakUseInTheAirClearsTheLinkAndAPlainClickPlacesTheController() {
        Game game = Game.boot();
        game.run("stand 0 64 3 north");
        game.run("hold g3project_doors_reborn:plasma_door");
        game.run("place 0 63 0");
        game.run("hold g3project_doors_reborn:door_controller");
        // Clicking the main block directly creates the link that the following air uses either
        // keep or clear.
        game.run("use 0 64 0");
        // Without sneaking, a use in the air keeps the link.
        game.run("use");
        assertEquals(new BlockPos(0, 64, 0), DoorControllerItem.getLinkedDoor(game.player.getMainHandItem()));
        // The sneak flag on the stand command is what turns the next air use into a clear.
        game.run("stand 0 64 3 north sneak");
        assertTrue(game.run("use").contains("[actionbar] Door Controller link cleared."));
        assertNull(DoorControllerItem.getLinkedDoor(game.player.getMainHandItem()));
        // Once cleared, the tooltip lists the usage lines and ends with Not linked instead of a
        // Link line.
        assertEquals("tooltip: 1 g3project_doors_reborn:door_controller\n  Right click a door: link\n"
                + "  Shift + right click air: clear link\n  Redstone pulse: open/close door\n  Max range: 50 blocks\n"
                + "  One door supports max 4 controllers\n  Not linked\n", game.run("tooltip"));

        // Standing again without the sneak flag makes the next click a plain one.
        game.run("stand 0 64 3 north");
        // Clicking the up face of 3 63 0 puts the controller block on the cell above it, 3 64 0.
        assertTrue(game.run("use 3 63 0 up").contains("use: useOn CONSUME"));
        assertTrue(game.level.getBlockState(new BlockPos(3, 64, 0)).is(ModBlocks.DOOR_CONTROLLER.get()));
    }
}
