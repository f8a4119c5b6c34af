package hu.zennerel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Door that opens by hand whatever the block set allows. It cannot be destroyed by entities or
 * replaced by fluids.
 */
public class HandOpenIronDoorBlock extends DoorBlock {
    public HandOpenIronDoorBlock(BlockBehaviour.Properties properties, BlockSetType blockSetType) {
        super(blockSetType, properties);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Spectators cannot toggle the door.
        if (player.isSpectator()) {
            return InteractionResult.PASS;
        }

        if (!level.isClientSide) {
            // The new state is the inverse of the current one. setOpen plays the block set's sound;
            // with no entity given, the player who clicked hears it too, as the client does not
            // toggle the door itself.
            boolean open = !state.getValue(OPEN);
            this.setOpen(null, level, state, pos, open);
        }

        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public boolean canBeReplaced(BlockState state, Fluid fluid) {
        return false;
    }
}
