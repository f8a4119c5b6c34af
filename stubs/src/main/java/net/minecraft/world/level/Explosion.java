// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * An explosion. explode() picks the blocks it breaks (inside the radius, losing strength with
 * distance and each block's resistance); the host then posts ExplosionEvent.Detonate with
 * getToBlow() and calls finalizeExplosion(), which prints drops and runs onBlockExploded.
 */
public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    public Level level() { return level; }

    public List<BlockPos> getToBlow() { return toBlow; }

    /** A block breaks when radius - 0.75 * distance - 0.3 * (resistance + 0.3) stays above 0. */
    public void explode() {
        // Minecraft runs this step differently. It casts rays from the centre, each with a
        // randomised strength, and it also hurts and pushes entities. This stub tests each block
        // of the cube around the centre once, with no randomness, and touches no entity.
        int r = (int) Math.ceil(radius);
        BlockPos centre = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = centre.offset(dx, dy, dz);
                    double distance = Math.sqrt(Math.pow(pos.getX() + 0.5 - x, 2) + Math.pow(pos.getY() + 0.5 - y, 2) + Math.pow(pos.getZ() + 0.5 - z, 2));
                    if (distance > radius) continue;
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir() && state.getFluidState().isEmpty()) continue;
                    float resistance = state.getExplosionResistance(level, pos, this);
                    if (radius - 0.75 * distance - 0.3 * (resistance + 0.3) > 0) toBlow.add(pos);
                }
            }
        }
    }

    /** Drops (printed) and removes every block still in getToBlow(). */
    public void finalizeExplosion(boolean spawnParticles) {
        // Minecraft plays the explosion sound and adds particles here, choosing the particle by
        // spawnParticles. This stub only prints this line and ignores spawnParticles.
        System.out.println("[explosion] at " + Level.fmt(x, y, z) + " radius " + radius + ", " + toBlow.size() + " blocks");
        for (BlockPos pos : List.copyOf(toBlow)) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            if (level instanceof ServerLevel serverLevel) {
                LootParams.Builder params = new LootParams.Builder(serverLevel)
                        .withParameter(LootContextParams.ORIGIN, new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5))
                        .withParameter(LootContextParams.TOOL, ItemStack.EMPTY)
                        .withParameter(LootContextParams.BLOCK_STATE, state)
                        .withParameter(LootContextParams.EXPLOSION_RADIUS, radius)
                        .withOptionalParameter(LootContextParams.BLOCK_ENTITY, level.getBlockEntity(pos))
                        .withOptionalParameter(LootContextParams.THIS_ENTITY, source);
                for (ItemStack stack : state.getDrops(params)) Block.popResource(level, pos, stack);
            }
            state.onBlockExploded(level, pos, this);
        }
    }
}
