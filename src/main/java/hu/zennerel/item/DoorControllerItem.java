/*
 * Door controller block item. Used on a block from which the link handler resolves a controller
 * position, it records that position and the dimension in the stack's custom data instead of
 * placing. Used anywhere else, it places as a normal block item. Shift-use clears the link, and
 * the tooltip shows usage hints and the current link. The static accessors read and write the link
 * for other code. A static map of positions to expiry game times, reset whenever a different level
 * asks for it, holds the highlights shown after linking.
 */
package hu.zennerel.item;

import hu.zennerel.util.DoorControllerLinkHandler;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public class DoorControllerItem extends BlockItem {
    private static final String TAG_LINKED = "LinkedDoor";
    private static final String TAG_X = "X";
    private static final String TAG_Y = "Y";
    private static final String TAG_Z = "Z";
    /**
     * Maps highlighted positions to the game time at which each highlight ends.
     */
    private static final Map<BlockPos, Long> LINKED_DOOR_HIGHLIGHTS = new HashMap<>();
    /**
     * Weakly held, so remembering the level does not keep it in memory; a new level clears the
     * map.
     */
    private static WeakReference<Level> highlightLevel = new WeakReference<>(null);

    public DoorControllerItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos clickedPos = context.getClickedPos();
        BlockPos controllerPos = DoorControllerLinkHandler.findDoorController(level, clickedPos);

        if (controllerPos == null) {
            // No controller resolved from the clicked block, so the item is placed as a block.
            return super.useOn(context);
        }

        ItemStack stack = context.getItemInHand();
        // Runs on both sides, so the stored link does not depend on which side handles the use.
        setLinkedDoor(stack, controllerPos, level);

        Player player = context.getPlayer();
        if (player != null) {
            player.displayClientMessage(
                    Component.literal("Door Controller linked: X " + controllerPos.getX() +
                            " Y " + controllerPos.getY() + " Z " + controllerPos.getZ()),
                    true
            );
        }

        if (level.isClientSide()) {
            // Highlights the controller for 100 ticks from now; only the client-side map is
            // written.
            showLinkedDoorHighlight(level, controllerPos, 100);
        }

        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        if (!player.isShiftKeyDown()) {
            // Only shift-use clears the link; plain use keeps the default block-item behaviour.
            return super.use(level, player, hand);
        }

        clearLinkedDoor(stack);
        player.displayClientMessage(
                Component.literal("Door Controller link cleared."),
                true
        );

        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            Item.TooltipContext context,
            List<Component> tooltipComponents,
            TooltipFlag isAdvanced
    ) {
        tooltipComponents.add(Component.literal("Right click a door: link"));
        tooltipComponents.add(Component.literal("Shift + right click air: clear link"));
        tooltipComponents.add(Component.literal("Redstone pulse: open/close door"));
        tooltipComponents.add(Component.literal("Max range: 50 blocks"));
        tooltipComponents.add(Component.literal("One door supports max 4 controllers"));

        // The tooltip always shows the hint lines, followed by either the link coordinates or "Not
        // linked".
        BlockPos linkedDoor = getLinkedDoor(stack);

        if (linkedDoor == null) {
            tooltipComponents.add(Component.literal("Not linked"));
        } else {
            tooltipComponents.add(Component.literal(
                    "Link: X " + linkedDoor.getX() +
                            " Y " + linkedDoor.getY() +
                            " Z " + linkedDoor.getZ()
            ));
        }
    }

    @Nullable
    public static BlockPos getLinkedDoor(ItemStack stack) {
        CompoundTag tag = getCustomDataTag(stack);

        // Returns null when the stack has no custom data or no link entry.
        if (tag == null || !tag.contains(TAG_LINKED)) {
            return null;
        }

        CompoundTag linkTag = tag.getCompound(TAG_LINKED);

        return new BlockPos(
                linkTag.getInt(TAG_X),
                linkTag.getInt(TAG_Y),
                linkTag.getInt(TAG_Z)
        );
    }

    public static void setLinkedDoor(ItemStack stack, BlockPos pos, Level level) {
        CompoundTag tag = getCustomDataTag(stack);

        // Starts a fresh tag only when the stack has no custom data, so other keys already in it
        // are kept.
        if (tag == null) {
            tag = new CompoundTag();
        }

        CompoundTag linkTag = new CompoundTag();
        linkTag.putInt(TAG_X, pos.getX());
        linkTag.putInt(TAG_Y, pos.getY());
        linkTag.putInt(TAG_Z, pos.getZ());
        linkTag.putString("Dimension", level.dimension().location().toString());

        tag.put(TAG_LINKED, linkTag);

        // The tag read above is a copy, so the change only persists by setting the component
        // again.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static boolean isLinkedDimension(ItemStack stack, Level level) {
        CompoundTag tag = getCustomDataTag(stack);

        if (tag == null || !tag.contains(TAG_LINKED)) {
            return false;
        }

        // The link's dimension is compared as its full identifier string with the level's
        // dimension.
        String dimension = tag.getCompound(TAG_LINKED).getString("Dimension");

        return dimension.equals(level.dimension().location().toString());
    }

    public static void clearLinkedDoor(ItemStack stack) {
        CompoundTag tag = getCustomDataTag(stack);

        // A stack without custom data is left unchanged; the modified copy must be written back.
        if (tag != null) {
            tag.remove(TAG_LINKED);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    public static void showLinkedDoorHighlight(Level level, BlockPos pos, int ticks) {
        // Stores the expiry as the current game time plus ticks; a repeated position overwrites
        // the earlier expiry.
        getLinkedDoorHighlights(level).put(pos.immutable(), level.getGameTime() + ticks);
    }

    public static Map<BlockPos, Long> getLinkedDoorHighlights(Level level) {
        // Compares by identity, so any different level object clears all stored highlights.
        if (highlightLevel.get() != level) {
            LINKED_DOOR_HIGHLIGHTS.clear();
            highlightLevel = new WeakReference<>(level);
        }

        return LINKED_DOOR_HIGHLIGHTS;
    }

    @Nullable
    private static CompoundTag getCustomDataTag(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);

        // copyTag gives a copy, so callers must write changes back with stack.set.
        return customData == null ? null : customData.copyTag();
    }
}
