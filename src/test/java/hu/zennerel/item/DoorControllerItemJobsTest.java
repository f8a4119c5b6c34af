package hu.zennerel.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.zennerel.registry.ModBlocks;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.junit.jupiter.api.Test;

import standin.Game;

/** J45 (link by clicking a door part) and J46 (clear in the air, place, tooltip). */
class DoorControllerItemJobsTest {
    /** What a right-click in the air prints: the game calls Item.use with no block. */
    private static String useInAir(Game game) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            game.player.getMainHandItem().use(game.level, game.player, InteractionHand.MAIN_HAND);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    private static List<String> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        return lines.stream().map(Component::getString).toList();
    }

    @Test
    void clickingAnyDoorPartLinksTheStackToTheDoorsMainBlock() {
        Game game = Game.boot();
        game.run("stand 0 64 3 north");
        game.run("hold g3project_doors_reborn:g3_door_3x3");
        game.run("place 0 63 0");
        game.run("hold g3project_doors_reborn:door_controller");
        String use = game.run("use 1 66 0");
        assertTrue(use.contains("[actionbar] Door Controller linked: X 0 Y 64 Z 0"), use);
        // The door itself does not move.
        assertTrue(game.run("show 0 64 0").contains("animation=0"));
        ItemStack stack = game.player.getMainHandItem();
        assertEquals(new BlockPos(0, 64, 0), DoorControllerItem.getLinkedDoor(stack));
        assertTrue(stack.get(DataComponents.CUSTOM_DATA).copyTag().getCompound("LinkedDoor").getString("Dimension").equals("minecraft:overworld"));
        assertEquals("Link: X 0 Y 64 Z 0", tooltip(stack).get(5));
    }

    @Test
    void sneakUseInTheAirClearsTheLinkAndAPlainClickPlacesTheController() {
        Game game = Game.boot();
        game.run("stand 0 64 3 north");
        game.run("hold g3project_doors_reborn:plasma_door");
        game.run("place 0 63 0");
        game.run("hold g3project_doors_reborn:door_controller");
        game.run("use 0 64 0");
        // Without sneaking, a use in the air keeps the link.
        useInAir(game);
        assertEquals(new BlockPos(0, 64, 0), DoorControllerItem.getLinkedDoor(game.player.getMainHandItem()));
        game.run("stand 0 64 3 north sneak");
        assertTrue(useInAir(game).contains("[actionbar] Door Controller link cleared."));
        ItemStack stack = game.player.getMainHandItem();
        assertNull(DoorControllerItem.getLinkedDoor(stack));
        assertEquals(List.of("Right click a door: link", "Shift + right click air: clear link",
                "Redstone pulse: open/close door", "Max range: 50 blocks", "One door supports max 4 controllers",
                "Not linked"), tooltip(stack));

        game.run("stand 0 64 3 north");
        assertTrue(game.run("use 3 63 0 up").contains("use: useOn CONSUME"));
        assertTrue(game.level.getBlockState(new BlockPos(3, 64, 0)).is(ModBlocks.DOOR_CONTROLLER.get()));
    }
}
