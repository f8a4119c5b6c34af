// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Data attached to one block position; the level sets its level, state and removal. */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = blockState;
    }

    public BlockEntityType<?> getType() { return type; }

    public Level getLevel() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public BlockPos getBlockPos() { return worldPosition; }

    public BlockState getBlockState() { return blockState; }

    public void setBlockState(BlockState blockState) { this.blockState = blockState; }

    public boolean isRemoved() { return remove; }

    public void setRemoved() { this.remove = true; }

    public void clearRemoved() { this.remove = false; }

    /** Marks the data as changed; nothing is saved in the stand-in. */
    public void setChanged() {}

    /** Called when the block entity joins a level. */
    public void onLoad() {}

    public void onChunkUnloaded() {}

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {}

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {}

    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        // Only loadAdditional runs here; Minecraft also reads data components from the tag.
        loadAdditional(tag, registries);
    }

    public CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Only saveAdditional is written here; Minecraft also stores data components.
        saveAdditional(tag, registries);
        return tag;
    }

    /** A new block entity for the state's block, loaded from the tag (as after a reload). */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        // The new entity comes from the state's block and the tag's id is ignored, unlike
        // Minecraft, which looks up the type by that id.
        if (!(state.getBlock() instanceof EntityBlock entityBlock)) return null;
        BlockEntity blockEntity = entityBlock.newBlockEntity(pos, state);
        if (blockEntity != null) blockEntity.loadWithComponents(tag, registries);
        return blockEntity;
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }

    public Packet<ClientGamePacketListener> getUpdatePacket() { return null; }

    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadWithComponents(tag, registries);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + worldPosition.getX() + "," + worldPosition.getY() + "," + worldPosition.getZ();
    }
}
