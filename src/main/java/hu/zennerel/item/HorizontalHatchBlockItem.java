/*
 * Item for a hatch placed as a sized block. updatePlacementContext walks the origins from
 * HatchWallMount and returns the first context that can be placed and yields a block state.
 * canPlace adds survival and entity-collision checks, and isPlacementUnobstructed is the shared
 * collision test.
 */
package hu.zennerel.item;

import hu.zennerel.util.HatchWallMount;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** Tries the hatch placement origins in turn and places at the first one that fits. */
public final class HorizontalHatchBlockItem extends SizedBlockItem {
    public HorizontalHatchBlockItem(Block block, Item.Properties properties) {
        super(block, properties, 2, 2);
    }

    @Nullable
    @Override
    public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) {
        // True when the clicked face is the top or bottom of a block.
        boolean wall = context.getClickedFace().getAxis() == Direction.Axis.Y;
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos clicked = context.getClickedPos();
        for (BlockPos origin : HatchWallMount.placementOrigins(clicked, wall, facing)) {
            // The original context is reused when the origin is the clicked position; other
            // origins get a new context with the same face.
            BlockPlaceContext candidate = origin.equals(clicked)
                    ? context
                    : BlockPlaceContext.at(context, origin, context.getClickedFace());
            if (candidate.canPlace() && getPlacementState(candidate) != null) return candidate;
        }
        // No origin fitted, so the placement is rejected.
        return null;
    }

    @Override
    protected boolean canPlace(BlockPlaceContext context, BlockState state) {
        // The survival check applies only when mustSurvive says so.
        if (mustSurvive() && !state.canSurvive(context.getLevel(), context.getClickedPos())) {
            return false;
        }
        Player player = context.getPlayer();
        // Without a player, the empty collision context is used for the shape lookup.
        CollisionContext collision = player == null
                ? CollisionContext.empty()
                : CollisionContext.of(player);
        return isPlacementUnobstructed(
                context.getLevel(),
                context.getClickedPos(),
                player,
                state.getCollisionShape(context.getLevel(), context.getClickedPos(), collision)
        );
    }

    /** True if the shape is empty or, moved to {@code pos}, holds no entity other than the placer. */
    public static boolean isPlacementUnobstructed(
            CollisionGetter level,
            BlockPos pos,
            @Nullable Entity placer,
            VoxelShape localShape
    ) {
        return localShape.isEmpty() || level.isUnobstructed(
                placer,
                localShape.move(pos.getX(), pos.getY(), pos.getZ())
        );
    }
}
