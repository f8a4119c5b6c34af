package hu.zennerel.blockentity;

import hu.zennerel.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity of a Door Controller. It stores the position of the one linked door and the last
 * redstone power seen, so a rising edge is detected across reloads. The link is sent to clients,
 * which read it to highlight the linked door.
 */
public class DoorControllerBlockEntity extends BlockEntity {
    private static final String TAG_LINKED = "LinkedDoor";
    private static final String TAG_X = "X";
    private static final String TAG_Y = "Y";
    private static final String TAG_Z = "Z";
    private static final String TAG_WAS_POWERED = "WasPowered";

    /**
     * Null while no door is linked.
     */
    @Nullable
    private BlockPos linkedDoorPos;
    private boolean wasPowered;

    public DoorControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DOOR_CONTROLLER.get(), pos, state);
    }

    @Nullable
    public BlockPos getLinkedDoorPos() {
        return this.linkedDoorPos;
    }

    public void setLinkedDoorPos(BlockPos pos) {
        this.linkedDoorPos = pos.immutable();
        this.markForSync();
    }

    public void clearLinkedDoor() {
        this.linkedDoorPos = null;
        this.markForSync();
    }

    public boolean wasPowered() {
        return this.wasPowered;
    }

    /**
     * Saved only; clients never read the power state.
     */
    public void setWasPowered(boolean wasPowered) {
        this.wasPowered = wasPowered;
        this.setChanged();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A tag without the link key means no link, so a client update can clear it as well.
        if (tag.contains(TAG_LINKED)) {
            CompoundTag linkTag = tag.getCompound(TAG_LINKED);
            this.linkedDoorPos = new BlockPos(linkTag.getInt(TAG_X), linkTag.getInt(TAG_Y), linkTag.getInt(TAG_Z));
        } else {
            this.linkedDoorPos = null;
        }
        this.wasPowered = tag.getBoolean(TAG_WAS_POWERED);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Same layout as the link stored on the controller item.
        if (this.linkedDoorPos != null) {
            CompoundTag linkTag = new CompoundTag();
            linkTag.putInt(TAG_X, this.linkedDoorPos.getX());
            linkTag.putInt(TAG_Y, this.linkedDoorPos.getY());
            linkTag.putInt(TAG_Z, this.linkedDoorPos.getZ());
            tag.put(TAG_LINKED, linkTag);
        }
        tag.putBoolean(TAG_WAS_POWERED, this.wasPowered);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    /**
     * On the server, flag 2 sends the new link to clients; the same old and new state refreshes
     * only the block entity data.
     */
    private void markForSync() {
        this.setChanged();
        if (this.level != null && !this.level.isClientSide()) {
            BlockState state = this.getBlockState();
            this.level.sendBlockUpdated(this.worldPosition, state, state, 2);
        }
    }
}
