/*
 * Server-side state for a door whose animation phase lives in the block state's ANIMATION value.
 * On load, it settles that value to a resting 0 or 2, preferring a saved stable value and
 * otherwise finishing an in-progress 1 or 3. It also keeps a texture state, the last power flag
 * and a game-time deadline for locking interaction. Only the texture state and the stable value
 * reach NBT, and the update tag sends that same NBT to clients.
 */
package hu.zennerel.blockentity;

import hu.zennerel.block.PlasmaDoorBlock;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.util.DoorTextureState;
import hu.zennerel.util.DoorTextureTarget;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class PlasmaDoorBlockEntity extends TimedDoorBlockEntity implements DoorTextureTarget {

    private final DoorTextureState     textureState   = new DoorTextureState();
    @Override public DoorTextureState  textureState() { return textureState; }

    private boolean lastPowered;
    /**
     * Game time before which interaction stays locked; -1 leaves it unlocked for any non-negative
     * game time. It is not saved, so a reload starts unlocked.
     */
    private long interactionLockedUntilTick = -1L;
    /**
     * Last resting ANIMATION value (0 or 2) kept in NBT; -1 means none is stored, and onLoad then
     * falls back to the block state.
     */
    private int persistedStableAnimation = -1;

    public PlasmaDoorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PLASMA_DOOR.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (this.level == null || this.level.isClientSide()) {
            return;
        }

        // Restore the saved stable state, or settle a mid-animation state to its end state
        BlockState state = this.getBlockState();
        int restoredAnimation = state.getValue(PlasmaDoorBlock.ANIMATION);
        // A stored 0 or 2 wins over the block state. Otherwise opening (1) becomes 2 and closing
        // (3) becomes 0; for example, state 3 with -1 stored restores 0.
        if (this.persistedStableAnimation == 0 || this.persistedStableAnimation == 2) {
            restoredAnimation = this.persistedStableAnimation;
        } else if (restoredAnimation == 1 || restoredAnimation == 3) {
            restoredAnimation = restoredAnimation == 1 ? 2 : 0;
        }

        // The block is written only when the value changes, so a door already at rest causes no
        // update. The lock is cleared because no animation is running after the jump.
        if (state.getValue(PlasmaDoorBlock.ANIMATION) != restoredAnimation) {
            this.level.setBlock(this.worldPosition, state.setValue(PlasmaDoorBlock.ANIMATION, restoredAnimation), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
            this.interactionLockedUntilTick = -1L;
            this.setChanged();
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.textureState.load(tag);
        // A tag without the key reads as -1, so onLoad uses the block state instead.
        this.persistedStableAnimation = tag.contains("PersistedStableAnimation") ? tag.getInt("PersistedStableAnimation") : -1;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        this.textureState.save(tag);
        // Negative means unset, so the key is left out and loadAdditional reads it back as -1.
        if (this.persistedStableAnimation >= 0) {
            tag.putInt("PersistedStableAnimation", this.persistedStableAnimation);
        }
    }

    /**
     * Only marks the entity dirty; the phase itself is held in the block state.
     */
    public void onAnimationTriggered(int animationState) {
        this.setChanged();
    }

    public void setPersistedStableAnimation(int animationState) {
        this.persistedStableAnimation = animationState;
        this.setChanged();
    }

    public boolean wasLastPowered() {
        return this.lastPowered;
    }

    public void setLastPowered(boolean lastPowered) {
        this.lastPowered = lastPowered;
        this.setChanged();
    }

    public void lockInteractionForTicks(int ticks) {
        if (this.level == null) {
            return;
        }

        // For example, at game time 1000 with 20 ticks, isInteractionLocked is true through tick
        // 1019.
        this.interactionLockedUntilTick = this.level.getGameTime() + ticks;
        this.setChanged();
    }

    public boolean isInteractionLocked() {
        // Without a level, this reports unlocked.
        return this.level != null && this.level.getGameTime() < this.interactionLockedUntilTick;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved NBT, texture state included, so clients see what the server stores.
        return this.saveWithoutMetadata(registries);
    }
}
