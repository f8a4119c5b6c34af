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
 * Block entity of one ramp proxy cell. It only stores the position of the ramp controller the
 * cell belongs to; the client reads it to draw the ramp outline.
 */
public class RampProxyBlockEntity extends BlockEntity {
    private static final String TAG_CONTROLLER_X = "ControllerX";
    private static final String TAG_CONTROLLER_Y = "ControllerY";
    private static final String TAG_CONTROLLER_Z = "ControllerZ";

    /**
     * Null until configure links the proxy to its controller.
     */
    @Nullable
    private BlockPos controller;

    public RampProxyBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RAMP_PROXY.get(), pos, state);
    }

    /**
     * Links this proxy to the ramp at main and sends the link to clients.
     */
    public void configure(BlockPos main) {
        this.controller = main.immutable();
        this.setChanged();
        if (this.level != null && !this.level.isClientSide()) {
            BlockState state = this.getBlockState();
            this.level.sendBlockUpdated(this.worldPosition, state, state, 2);
        }
    }

    @Nullable
    public BlockPos controller() {
        return this.controller;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // An unconfigured proxy saves no coordinates and loads without a controller.
        this.controller = tag.contains(TAG_CONTROLLER_X)
                ? new BlockPos(tag.getInt(TAG_CONTROLLER_X), tag.getInt(TAG_CONTROLLER_Y), tag.getInt(TAG_CONTROLLER_Z))
                : null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (this.controller != null) {
            tag.putInt(TAG_CONTROLLER_X, this.controller.getX());
            tag.putInt(TAG_CONTROLLER_Y, this.controller.getY());
            tag.putInt(TAG_CONTROLLER_Z, this.controller.getZ());
        }
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }
}
