/*
 * Makes an explosion that hits any cell of a supported multiblock door take out the whole door. On
 * each server-side detonation, every affected position is read from the level and dispatched: a
 * door's main block or its proxy block goes to that door's manager, and any other cell backed by a
 * proxy block entity has its block's wasExploded run. The checks run in a fixed order and return
 * at the first match, so each position reaches at most one handler.
 */
package hu.zennerel.listener;

import hu.zennerel.blockentity.MultiblockProxyBlockEntity;
import hu.zennerel.registry.ModBlocks;
import hu.zennerel.util.G3Door3x3Manager;
import hu.zennerel.util.G3Door3x3V2Manager;
import hu.zennerel.util.LabDoor1Manager;
import hu.zennerel.util.LabDoor2Manager;
import hu.zennerel.util.LabDoor3Manager;
import hu.zennerel.util.LabDoor4Manager;
import hu.zennerel.util.LabDoor5Manager;
import hu.zennerel.util.LabDoor6Manager;
import hu.zennerel.util.SlidingSecurityDoorManager;
import hu.zennerel.util.TechDoor1Manager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Handles the "explode the whole multiblock" logic.
 */
public class ExplosionListener {

    @SubscribeEvent
    public void onExplosionDetonate(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        // Only the server runs the managers, so doors are never torn down on a client-side level.
        if (level.isClientSide()) return;

        // iterate a snapshot of the affected blocks
        for (BlockPos pos : List.copyOf(event.getAffectedBlocks())) {
            // The explosion itself is passed on only for the proxy-cell fallback at the end of the
            // dispatch.
            handleExplodedDoorPart(level, pos, event.getExplosion());
        }
    }

    /**
     * Dispatches one affected position by the block now standing there; door types are tested in
     * order, and the first match hands off and returns.
     */
    private void handleExplodedDoorPart(Level level, BlockPos pos, Explosion explosion) {
        // The state is read live, so if an earlier position's handler has already removed this
        // door, the position matches a branch only if a matching block still stands here.
        BlockState state = level.getBlockState(pos);

        // --- Tech Door 1 ---
        if (state.is(ModBlocks.TECH_DOOR1.get()) || state.is(ModBlocks.TECH_DOOR1_PROXY.get())) {
            // Main block and proxy share one call, so the manager receives whichever cell the
            // explosion hit and works from that position.
            TechDoor1Manager.explodeWholeDoor(level, pos);
            // Returning here keeps a door cell from also reaching the generic proxy fallback
            // below.
            return;
        }

        // --- G3 3x3 Door ---
        if (state.is(ModBlocks.G3_DOOR_3X3.get()) || state.is(ModBlocks.G3_DOOR_3X3_PROXY.get())) {
            G3Door3x3Manager.explodeWholeDoor(level, pos);
            return;
        }

        // --- G3 3x3 Door V2 ---
        if (state.is(ModBlocks.G3_DOOR_3X3_V2.get()) || state.is(ModBlocks.G3_DOOR_3X3_V2_PROXY.get())) {
            G3Door3x3V2Manager.explodeWholeDoor(level, pos);
            return;
        }

        // --- Lab Door 1 ---
        if (state.is(ModBlocks.LAB_DOOR1.get()) || state.is(ModBlocks.LAB_DOOR1_PROXY.get())) {
            LabDoor1Manager.explodeWholeDoor(level, pos);
            return;
        }

        // --- Lab Door 2 ---
        if (state.is(ModBlocks.LAB_DOOR2.get()) || state.is(ModBlocks.LAB_DOOR2_PROXY.get())) {
            LabDoor2Manager.explodeWholeDoor(level, pos);
            return;
        }

        // --- Lab Door 3 ---
        if (state.is(ModBlocks.LAB_DOOR3.get()) || state.is(ModBlocks.LAB_DOOR3_PROXY.get())) {
            LabDoor3Manager.explodeWholeDoor(level, pos);
            return;
        }

        // --- Lab Door 4 ---
        if (state.is(ModBlocks.LAB_DOOR4.get()) || state.is(ModBlocks.LAB_DOOR4_PROXY.get())) {
            LabDoor4Manager.explodeWholeDoor(level, pos);
            return;
        }

        // --- Lab Door 5 ---
        if (state.is(ModBlocks.LAB_DOOR5.get()) || state.is(ModBlocks.LAB_DOOR5_PROXY.get())) {
            LabDoor5Manager.explodeWholeDoor(level, pos);
            return;
        }

        // --- Lab Door 6 ---
        if (state.is(ModBlocks.LAB_DOOR6.get()) || state.is(ModBlocks.LAB_DOOR6_PROXY.get())) {
            LabDoor6Manager.explodeWholeDoor(level, pos);
            return;
        }

        // --- Sliding Security Door ---
        if (state.is(ModBlocks.SLIDING_SECURITY_DOOR.get()) || state.is(ModBlocks.SLIDING_SECURITY_DOOR_PROXY.get())) {
            SlidingSecurityDoorManager.explodeWholeDoor(level, pos);
            return;
        }

        // --- Proxy cells: wasExploded finds the door through the proxy block entity, which is
        // gone once the explosion has removed the cell, so it runs while the cell still stands ---
        if (level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity) {
            // Only proxy cells whose block matched none of the listed door types reach this point.
            state.getBlock().wasExploded(level, pos, explosion);
        }
    }
}
