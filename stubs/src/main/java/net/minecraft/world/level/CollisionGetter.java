// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    WorldBorder getWorldBorder();

    List<VoxelShape> getEntityCollisions(Entity entity, AABB box);

    /** True when no entity (but the given one) stands in the shape. */
    boolean isUnobstructed(Entity entity, VoxelShape shape);

    /** The collision shapes (in world coordinates) of the blocks the box touches. */
    Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box);

    /** True when the box touches no block collision shape. */
    default boolean noCollision(Entity entity, AABB box) {
        for (VoxelShape shape : getBlockCollisions(entity, box)) {
            for (AABB part : shape.toAabbs()) {
                if (part.intersects(box)) return false;
            }
        }
        return true;
    }

    default boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getCollisionShape(this, pos, context);
        return shape.isEmpty() || isUnobstructed(null, shape.move(pos.getX(), pos.getY(), pos.getZ()));
    }
}
