/*
 * Places the ramp block only where its whole multi-cell footprint fits, moving the placement to
 * the first workable origin. updatePlacementContext tries the origins that RampPlacement gives for
 * the facing opposite the player's horizontal look direction. canPlace adds a check that each
 * RampGeometry cell, shifted to the origin, is free of entities. place tells a server player when
 * placement failed and resends the inventory.
 */
package hu.zennerel.item;

import hu.zennerel.block.RampBlock;
import hu.zennerel.util.RampGeometry;
import hu.zennerel.util.RampPlacement;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * BlockItem that checks the whole ramp footprint is unobstructed
 * before the block is placed.
 */
public final class RampBlockItem extends BlockItem {
    public RampBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flags) {
        super.appendHoverText(stack, context, lines, flags);
        lines.add(Component.literal("Required space: 4 x 7 blocks").withStyle(ChatFormatting.GRAY));
    }

    @Override
    public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) {
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos clicked = context.getClickedPos();
        for (BlockPos origin : RampPlacement.origins(clicked, facing)) {
            // Keeps the original context when the origin is the clicked block; otherwise builds a
            // new context at the origin with the same clicked face.
            BlockPlaceContext candidate = origin.equals(clicked)
                    ? context
                    : BlockPlaceContext.at(context, origin, context.getClickedFace());
            // getPlacementState runs canPlace, so a candidate is accepted only if its block is
            // replaceable and the full footprint check passes.
            if (candidate.canPlace() && getPlacementState(candidate) != null) {
                return candidate;
            }
        }
        // Returning null makes the vanilla BlockItem.place report FAIL, which place below turns
        // into the no-space message.
        return null;
    }

    @Override
    protected boolean canPlace(BlockPlaceContext context, BlockState state) {
        if (!super.canPlace(context, state)) return false;

        Direction facing = state.getValue(RampBlock.FACING);
        // Each key is an offset from the origin; each shape is moved to world coordinates by the
        // cell's absolute position before testing.
        for (Map.Entry<BlockPos, VoxelShape> cell : RampGeometry.cells(facing, 0).entrySet()) {
            BlockPos pos = context.getClickedPos().offset(cell.getKey());
            VoxelShape shape = cell.getValue().move(pos.getX(), pos.getY(), pos.getZ());
            if (!context.getLevel().isUnobstructed(context.getPlayer(), shape)) return false;
        }
        return true;
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        InteractionResult result = super.place(context);
        // Only a server-side FAIL triggers the message and the full inventory-menu resend, so the
        // client's view of the held stack matches the server again.
        if (result == InteractionResult.FAIL && context.getPlayer() instanceof ServerPlayer player) {
            player.displayClientMessage(Component.literal("Not enough space for the ramp. Required frame: 4 x 7 blocks."), true);
            player.inventoryMenu.broadcastFullState();
        }
        return result;
    }
}
