/*
 * Iron-style trapdoor that opens by hand. On the server a click flips OPEN and plays the open or
 * close sound of the block set it was built with. requestApiState lets code set a given open state
 * and plays the same sounds, but only when the state actually changes. Entities cannot destroy it,
 * fluids cannot replace it, and mobs never path through it.
 */
package hu.zennerel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;

public class HandOpenIronTrapDoorBlock extends TrapDoorBlock {
    /**
     * Kept so the sounds come from the same set that was passed to the superclass.
     */
    private final BlockSetType soundSetType;

    public HandOpenIronTrapDoorBlock(BlockBehaviour.Properties properties, BlockSetType blockSetType) {
        super(blockSetType, properties);
        this.soundSetType = blockSetType;
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public boolean canBeReplaced(BlockState state, Fluid fluid) {
        return false;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (player.isSpectator()) {
            return InteractionResult.PASS;
        }

        if (!level.isClientSide) {
            // Cycling flips the boolean; flag 2 sends the new state to clients without notifying
            // neighbors.
            BlockState toggled = state.cycle(OPEN);
            level.setBlock(pos, toggled, 2);
            boolean open = toggled.getValue(OPEN);
            // The sound is picked from the new value, and a null player lets the clicking player
            // hear it as well.
            level.playSound(null, pos, open ? this.soundSetType.trapdoorOpen() : this.soundSetType.trapdoorClose(), SoundSource.BLOCKS, 1.0F, 1.0F);
        }

        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    public void requestApiState(ServerLevel level, BlockPos pos, boolean open) {
        BlockState state = level.getBlockState(pos);
        // Nothing happens if another block now stands at pos or the trapdoor is already in the
        // requested state; asking an open trapdoor to open neither writes a state nor plays a
        // sound.
        if (state.getBlock() != this || state.getValue(OPEN) == open) {
            return;
        }

        level.setBlock(pos, state.setValue(OPEN, open), 2);
        level.playSound(null, pos, open ? this.soundSetType.trapdoorOpen() : this.soundSetType.trapdoorClose(), SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return super.getStateForPlacement(context);
    }

    @Override
    public boolean isPathfindable(BlockState state, PathComputationType type) {
        // False for every state and path type, so mobs route around the trapdoor even when it is
        // open.
        return false;
    }
}
