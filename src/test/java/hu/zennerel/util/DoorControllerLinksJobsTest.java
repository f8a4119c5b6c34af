/*
 * Exercises door controller links the way a player would, through Game commands. A controller item
 * is linked by using it on any part of a door and is then placed, after which the test checks the
 * placed DoorControllerBlockEntity and the per-level DoorControllerLinks index. Tests cover
 * placement refusals, rising redstone edges, comparator output, clearing when the door or the
 * controller goes, outside redstone on linked doors, and how the index behaves across a reload and
 * an unloaded chunk. Most tests start from world(), which puts a sliding security door at DOOR.
 */
package hu.zennerel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.zennerel.blockentity.DoorControllerBlockEntity;
import hu.zennerel.item.DoorControllerItem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

import standin.Game;

/** Door Controller links, driven as a player would. */
class DoorControllerLinksJobsTest {
    /**
     * Base of the door that world() places; every link message names this position.
     */
    private static final BlockPos DOOR = new BlockPos(0, 64, 0);

    /** A sliding security door at 0 64 0 (proxies at x 0..1, y 64..65) and the player south of it. */
    private static Game world() {
        Game game = Game.boot();
        game.run("stand 0 64 3 north");
        game.run("hold g3project_doors_reborn:sliding_security_door");
        game.run("place 0 63 0");
        return game;
    }

    /** Links a controller item to the door through the given part and places it on the floor at x z. */
    private static String placeLinked(Game game, String part, int x, int z) {
        // The link message always names 0 64 0, whichever part of the door is clicked.
        game.run("hold g3project_doors_reborn:door_controller");
        assertTrue(game.run("use " + part).contains("Door Controller linked: X 0 Y 64 Z 0"));
        // Placing against y 63 puts the controller at y 64, where controller() looks.
        return game.run("place " + x + " 63 " + z);
    }

    private static DoorControllerBlockEntity controller(Game game, int x, int z) {
        return (DoorControllerBlockEntity) game.level.getBlockEntity(new BlockPos(x, 64, z));
    }

    @Test
    void linkedControllerIsRegisteredAndShowsItsDoor() {
        Game game = world();
        // Links through the upper cell 0 65 0 and still gets the base position.
        placeLinked(game, "0 65 0", 3, 3);
        assertEquals(DOOR, controller(game, 3, 3).getLinkedDoorPos());
        assertTrue(DoorControllerLinks.isDoorLinked(game.level, DOOR));
        assertTrue(game.run("use 3 64 3").contains("Linked door: X 0 Y 64 Z 0"));
    }

    @Test
    void placementRefusesOtherDimensionFarDoorAndFifthController() {
        Game game = world();
        // At 60 blocks, past the 50-block range, the controller is still placed but holds no link.
        assertTrue(placeLinked(game, "0 64 0", 60, 0).contains("too far away. Max range: 50 blocks."));
        assertEquals(null, controller(game, 60, 0).getLinkedDoorPos());
        // Four controllers fill the limit, so the fifth is refused.
        for (int x = 2; x <= 5; x++) placeLinked(game, "0 64 0", x, 3);
        assertTrue(placeLinked(game, "0 64 0", 6, 3).contains("already linked to 4 controllers."));
        assertEquals(null, controller(game, 6, 3).getLinkedDoorPos());

        // Breaking one controller frees a slot, so the next refusal can only come from the
        // dimension check.
        game.run("break 5 64 3");
        game.run("hold g3project_doors_reborn:door_controller");
        game.run("use 0 64 0");
        ItemStack held = game.player.getItemInHand(InteractionHand.MAIN_HAND);
        // Rewrites the held item's custom data so its link names the Nether.
        CompoundTag tag = held.get(DataComponents.CUSTOM_DATA).copyTag();
        tag.getCompound("LinkedDoor").putString("Dimension", "minecraft:the_nether");
        held.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // A link from another dimension is refused on placement.
        assertTrue(game.run("place 7 63 3").contains("another dimension or is outdated"));
        assertEquals(null, controller(game, 7, 3).getLinkedDoorPos());
        assertTrue(game.run("use 7 64 3").contains("No linked door."));
    }

    @Test
    void risingEdgeTogglesDoorOnceAndComparatorReadsLink() {
        Game game = world();
        placeLinked(game, "0 64 0", 3, 3);
        // A linked controller outputs comparator strength 15.
        assertTrue(game.run("show 3 64 3").endsWith(" comparator 15\n"));

        // Power 15 next to the controller is a rising edge and opens the door.
        assertTrue(game.run("power 4 64 3 15").contains("sliding_security_door_open"));
        // Still powered, also after a save and reload: a further neighbour update is no new edge.
        game.run("reload");
        // Still powered after the reload, the change from 15 to 14 is not a new edge, so no door
        // sound plays.
        assertFalse(game.run("power 4 64 3 14").contains("sliding_security_door"));
        game.run("tick 30");
        assertTrue(game.run("show 0 64 0").contains("animation=2"));
        game.run("power 4 64 3 0");
        // Going off and then back on is a fresh edge, and it closes the door.
        assertTrue(game.run("power 4 64 3 15").contains("sliding_security_door_close"));
        game.run("tick 30");

        // With the door replaced by stone, the next edge fails to toggle anything, which unlinks
        // the controller and drops the comparator to 0.
        game.run("set 0 64 0 stone");
        game.run("power 4 64 3 0");
        game.run("power 4 64 3 15");
        assertEquals(null, controller(game, 3, 3).getLinkedDoorPos(), "failed toggle unlinks");
        assertTrue(game.run("show 3 64 3").endsWith(" comparator 0\n"));
    }

    @Test
    void missingDoorIsReportedAndCleared() {
        Game game = world();
        placeLinked(game, "0 64 0", 3, 3);
        game.run("hold g3project_doors_reborn:door_controller");
        // Relinks the held item while the door still exists, so the placement below tests a link
        // that has gone stale.
        game.run("use 0 64 0");
        // Replaced without a break event, so only the controller can notice.
        game.run("set 0 64 0 air");
        // Using the controller is what finds the door gone and clears the link.
        assertTrue(game.run("use 3 64 3").contains("Linked door not found. Link cleared."));
        assertEquals(null, controller(game, 3, 3).getLinkedDoorPos());
        assertFalse(DoorControllerLinks.hasControllerLink(game.level, DOOR));
        // A held link to the vanished door is dropped on placement without a message.
        String placed = game.run("place 5 63 3");
        assertFalse(placed.contains("[actionbar]"), placed);
        assertEquals(null, controller(game, 5, 3).getLinkedDoorPos());
    }

    @Test
    void brokenControllerDropsItsLinkAndRelinksWhenPlacedAgain() {
        Game game = world();
        placeLinked(game, "0 64 0", 3, 3);
        BlockPos at = new BlockPos(3, 64, 3);
        // The drops are computed before the break, with the block entity, so they carry the stored
        // link.
        List<ItemStack> drops = Block.getDrops(game.level.getBlockState(at), game.level, at, game.level.getBlockEntity(at));
        game.run("break 3 64 3");
        assertFalse(DoorControllerLinks.hasControllerLink(game.level, DOOR));
        assertEquals(DOOR, DoorControllerItem.getLinkedDoor(drops.get(0)));

        game.player.setItemInHand(InteractionHand.MAIN_HAND, drops.get(0));
        // Placing the dropped item registers the link again, and power then toggles the door.
        game.run("place 3 63 4");
        assertTrue(DoorControllerLinks.hasControllerLink(game.level, DOOR));
        assertTrue(game.run("power 4 64 4 15").contains("sliding_security_door_open"));
    }

    @Test
    void breakingTheDoorClearsItsControllersNextTick() {
        Game game = world();
        placeLinked(game, "0 64 0", 3, 3);
        game.run("hold air");
        // Breaking an upper cell removes the door, but the controller keeps its link until the
        // next tick.
        game.run("break 1 65 0");
        assertEquals(DOOR, controller(game, 3, 3).getLinkedDoorPos());
        game.run("tick 1");
        assertTrue(game.run("use 3 64 3").contains("No linked door."));
    }

    @Test
    void linkedDoorsIgnoreOutsideRedstoneExceptLabDoors() {
        Game game = Game.boot();
        game.run("stand 20 64 5 north");
        game.run("hold g3project_doors_reborn:silo_door");
        game.run("place 20 63 0");
        game.run("hold g3project_doors_reborn:door_controller");
        game.run("use 20 64 0");
        game.run("place 20 63 8");
        // The silo door is linked, so power at 15 64 -3, which opens it when it is unlinked, does
        // nothing here.
        assertFalse(game.run("power 15 64 -3 15").contains("silo_door_open"));
        game.run("tick 5");
        assertTrue(game.run("show 20 64 0").contains("animation=0"));

        game.run("stand 10 64 5 north");
        game.run("hold g3project_doors_reborn:lab_door1");
        game.run("place 10 63 0");
        game.run("hold g3project_doors_reborn:door_controller");
        game.run("use 10 64 0");
        game.run("place 12 63 5");
        // A linked lab door still reacts to power on its own cell at 11 65 0.
        assertTrue(game.run("power 11 65 0 15").contains("lab_door1"));
        game.run("tick 1");
        // After one tick the lab door is in motion (animation 1).
        assertTrue(game.run("show 10 64 0").contains("animation=1"));
    }

    @Test
    void linkIndexSurvivesReloadAndDropsStaleEntries() {
        Game game = world();
        placeLinked(game, "0 64 0", 3, 3);
        placeLinked(game, "0 64 0", 4, 3);
        // get returns a new object after the reload, so the link state must come back from the
        // saved data.
        DoorControllerLinks before = DoorControllerLinks.get(game.level);
        game.run("reload");
        assertTrue(before != DoorControllerLinks.get(game.level));
        assertTrue(DoorControllerLinks.isDoorLinked(game.level, DOOR));

        // A controller in an unloaded chunk stays linked and counts as powered.
        game.run("set 3 64 3 stone");
        assertTrue(DoorControllerLinks.isDoorLinked(game.level, DOOR));
        // A loaded position that holds no controller does not count as powered.
        assertFalse(DoorControllerLinks.hasPoweredController(game.level, DOOR));
        game.run("unload 3 3");
        // Once that chunk is unloaded, the listed controller counts as powered.
        assertTrue(DoorControllerLinks.hasPoweredController(game.level, DOOR));
        game.run("load 3 3");
        // The stale one at 3 64 3 is pruned; the other keeps the door linked.
        CompoundTag saved = DoorControllerLinks.get(game.level).save(new CompoundTag(), game.level.registryAccess());
        assertEquals(1, saved.getCompound("DoorLinks").getList("0,64,0", 10).size());
    }
}
