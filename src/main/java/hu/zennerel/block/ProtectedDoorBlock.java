package hu.zennerel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;

/**
 * Védett ajtó blokk, amelyet entitások nem rombolhatnak le és folyadék nem írhat felül.
 */
public class ProtectedDoorBlock extends DoorBlock {
    
    /**
     * Both arguments go unchanged to DoorBlock, which keeps the vanilla door behaviour.
     */
    public ProtectedDoorBlock(BlockSetType blockSetType, BlockBehaviour.Properties properties) {
        super(blockSetType, properties);
    }
    
    /**
     * Tiltjuk az entitás által történő rombolást.
     */
    @Override
    public boolean canEntityDestroy(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos, net.minecraft.world.entity.Entity entity) {
        // Holds for every entity and every state of both door halves.
        return false;
    }

    /**
     * Tiltjuk a folyadék általi felülírást.
     */
    @Override
    public boolean canBeReplaced(BlockState state, net.minecraft.world.level.material.Fluid fluid) {
        return false;
    }
}
