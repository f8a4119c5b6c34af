/*
 * Keeps a four-part hatch door's controller block and its proxy blocks in the 26 neighbouring
 * cells in step, and drives its open and close motion on the server. The controller's ANIMATION
 * value drives everything: setAnimation writes it, then syncParts rebuilds the proxies, which
 * exist only while the value is 2. request, toggle and redstone are the entry points, and they
 * share the controller's block entity, which holds the wished-for open state and the tick when
 * power last started.
 */
package hu.zennerel.util;

import hu.zennerel.block.HatchDoor4Block;
import hu.zennerel.block.HatchDoor4ProxyBlock;
import hu.zennerel.block.WaterloggedHatchProxyBlock;
import hu.zennerel.blockentity.HatchDoor4BlockEntity;
import hu.zennerel.registry.ModBlocks;
import hu.zennerel.registry.ModSounds;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class HatchDoor4Manager {

    private HatchDoor4Manager() {
    }

    /**
     * Gives pos itself for a controller, or for a proxy the cell its stored offset points back to,
     * but only if a controller stands there; anything else gives null.
     */
    public static BlockPos findController(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.is(ModBlocks.HATCH_DOOR4.get()))
            return pos;
        if (!state.is(ModBlocks.HATCH_DOOR4_PROXY.get()))
            return null;
        BlockPos main = pos.offset(-HatchDoor4ProxyBlock.x(state), -HatchDoor4ProxyBlock.y(state),
                -HatchDoor4ProxyBlock.z(state));
        return level.getBlockState(main).is(ModBlocks.HATCH_DOOR4.get()) ? main : null;
    }

    /**
     * True only for a proxy whose stored offset equals the loop offset (x, y, z) in -1..1, so it
     * belongs to the controller at the centre; a neighbouring door's proxy in that cell stores
     * another offset and is left alone.
     */
    private static boolean owned(BlockState s, int x, int y, int z) {
        return s.is(ModBlocks.HATCH_DOOR4_PROXY.get()) && HatchDoor4ProxyBlock.x(s) == x
                && HatchDoor4ProxyBlock.y(s) == y && HatchDoor4ProxyBlock.z(s) == z;
    }

    public static void removeParts(Level level, BlockPos pos) {
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++) {
                    if (x == 0 && y == 0 && z == 0)
                        continue;
                    BlockPos part = pos.offset(x, y, z);
                    if (owned(level.getBlockState(part), x, y, z))
                        removeProxy(level, part);
                }
    }

    public static void syncParts(Level level, BlockPos pos) {
        BlockState main = level.getBlockState(pos);
        if (!main.is(ModBlocks.HATCH_DOOR4.get()))
            return;
        int animation = main.getValue(HatchDoor4Block.ANIMATION);
        // Proxy cells exist only while fully open (animation 2)
        Collection<BlockPos> cells = animation == 2
                ? HatchDoor4Geometry.openCells(main.getValue(HatchDoor4Block.FACING),
                        main.getValue(HatchDoor4Block.WALL), main.getValue(HatchDoor4Block.HALF))
                : List.of();
        // All 26 neighbours are scanned, not just the wanted cells, so proxies from an earlier
        // pose are removed too.
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++) {
                    if (x == 0 && y == 0 && z == 0)
                        continue;
                    BlockPos offset = new BlockPos(x, y, z);
                    BlockPos part = pos.offset(offset);
                    BlockState old = level.getBlockState(part);
                    boolean own = owned(old, x, y, z);
                    if (!cells.contains(offset)) {
                        if (own)
                            removeProxy(level, part);
                        continue;
                    }
                    // A non-proxy block in a wanted cell is replaced only if canOccupyRaisedCell
                    // allows it; otherwise that cell gets no proxy.
                    if (!own && !WaterloggedHatchProxyBlock.canOccupyRaisedCell(old))
                        continue;
                    // Offsets are stored shifted by one, so -1..1 becomes 0..2, and water already
                    // in the cell is kept.
                    BlockState next = ModBlocks.HATCH_DOOR4_PROXY.get().defaultBlockState()
                            .setValue(HatchDoor4ProxyBlock.OFFSET_X, x + 1)
                            .setValue(HatchDoor4ProxyBlock.OFFSET_Y, y + 1)
                            .setValue(HatchDoor4ProxyBlock.OFFSET_Z, z + 1)
                            .setValue(HatchDoor4Block.FACING, main.getValue(HatchDoor4Block.FACING))
                            .setValue(HatchDoor4Block.WALL, main.getValue(HatchDoor4Block.WALL))
                            .setValue(HatchDoor4Block.HALF, main.getValue(HatchDoor4Block.HALF))
                            .setValue(WaterloggedHatchProxyBlock.WATERLOGGED,
                                    WaterloggedHatchProxyBlock.containsWater(old));
                    // Writing only on change skips the block update and client sync that flag 3
                    // would send for cells already correct.
                    if (!old.equals(next))
                        level.setBlock(part, next, 3);
                }
    }

    private static void removeProxy(Level level, BlockPos pos) {
        // The cell's fluid is left behind as a block, so a waterlogged proxy turns back into water
        // and a dry one into air.
        level.setBlock(pos, level.getBlockState(pos).getFluidState().createLegacyBlock(), 3);
    }

    public static void setAnimation(ServerLevel level, BlockPos pos, int animation) {
        BlockState state = level.getBlockState(pos);
        if (!state.is(ModBlocks.HATCH_DOOR4.get()))
            return;
        // syncParts reads ANIMATION from the level, so the new value must be written first.
        level.setBlock(pos, state.setValue(HatchDoor4Block.ANIMATION, animation), 3);
        syncParts(level, pos);
    }

    public static void request(ServerLevel level, BlockPos pos, boolean open) {
        BlockState state = level.getBlockState(pos);
        if (!state.is(ModBlocks.HATCH_DOOR4.get())
                || !(level.getBlockEntity(pos) instanceof HatchDoor4BlockEntity entity))
            return;
        int animation = state.getValue(HatchDoor4Block.ANIMATION);
        // 1 and 3 are the moving states; remember the wish until the motion ends
        if (animation == 1 || animation == 3) {
            entity.setDesiredOpen(open);
            return;
        }
        // Read as (animation == 2) == open: opening at 2, or closing at another settled value such
        // as 0, is already done.
        if (animation == 2 == open)
            return;
        // Animation 1 or 3 makes syncParts remove every proxy until the door is fully open.
        entity.begin(open);
        setAnimation(level, pos, open ? 1 : 3);
        level.playSound(null, pos, open ? ModSounds.HATCH_DOOR4_OPEN.get() : ModSounds.HATCH_DOOR4_CLOSE.get(),
                SoundSource.BLOCKS, 0.65F, 1.0F);
    }

    public static void toggle(ServerLevel level, BlockPos pos) {
        // Flips the stored wish rather than the current animation.
        if (level.getBlockEntity(pos) instanceof HatchDoor4BlockEntity entity)
            request(level, pos, !entity.desiredOpen());
    }

    public static void redstone(ServerLevel level, BlockPos pos) {
        if (DoorControllerLinks.shouldBlockExternalRedstone(level, pos))
            return;
        BlockState state = level.getBlockState(pos);
        if (!state.is(ModBlocks.HATCH_DOOR4.get())
                || !(level.getBlockEntity(pos) instanceof HatchDoor4BlockEntity entity))
            return;
        // Only a change against the stored POWERED flag acts, so a steady signal does nothing.
        boolean powered = level.hasNeighborSignal(pos);
        if (powered == state.getValue(HatchDoor4Block.POWERED))
            return;
        level.setBlock(pos, state.setValue(HatchDoor4Block.POWERED, powered), 2);
        if (powered) {
            // A rising edge toggles and records the tick; a falling edge closes only after at
            // least 50 ticks, e.g. powered at 100 and cut at 160 closes, cut at 130 does not.
            entity.powerStarted = level.getGameTime();
            toggle(level, pos);
        } else if (level.getGameTime() - entity.powerStarted >= 50)
            request(level, pos, false);
        entity.setChanged();
    }
}
