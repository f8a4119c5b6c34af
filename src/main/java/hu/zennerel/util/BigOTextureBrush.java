/*
 * Toggles a BigO door's texture when a player uses a brush on any block that resolves to a door
 * controller. The brush loses one durability for each successful toggle. Once the brush reaches a
 * door, the method returns true even if permissions or the cooldown stop it, so the interaction
 * goes no further.
 */
package hu.zennerel.util;

import hu.zennerel.blockentity.BigODoorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public final class BigOTextureBrush {
    private BigOTextureBrush() {}

    public static boolean tryApply(Level level, BlockPos pos, Player player, InteractionHand hand) {
        ItemStack brush = player.getItemInHand(hand);
        if (!brush.is(Items.BRUSH)) return false;

        BlockPos controller = BigODoorManager.findController(level, pos);
        if (controller == null || !(level.getBlockEntity(controller) instanceof BigODoorBlockEntity big)) return false;
        // Rights are checked at both the clicked position and the controller, since they can lie
        // in different protected areas.
        if (player.isSpectator() || !player.mayBuild()
                || !level.mayInteract(player, pos)
                || !level.mayInteract(player, controller)) {
            return true;
        }

        if (!level.isClientSide()) {
            // Passes the creative flag to the block entity, which decides whether the cooldown
            // applies.
            if (!big.tryToggleTexture(player.isCreative())) {
                // Remaining ticks rounded up to whole seconds
                long seconds = (big.textureCooldownRemaining() + 19L) / 20L;
                // For example, 21 remaining ticks gives (21+19)/20 = 2 seconds, while 20 ticks
                // gives 1.
                player.displayClientMessage(Component.literal(
                        "You can change the texture again in " + seconds + " seconds."), true);
                return true;
            }
            // Durability is charged only on the server and only after a successful toggle.
            brush.hurtAndBreak(1, player, hand == InteractionHand.MAIN_HAND
                    ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        }
        return true;
    }
}
