package hu.zennerel.block;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class ArchDoorProxyBlockTest {
    @Test
    void defaultStateCarriesNavigationPassableOff() {
        BlockState state = new ArchDoorProxyBlock(BlockBehaviour.Properties.of()).defaultBlockState();
        assertTrue(state.hasProperty(FramedDoorProxyBlock.NAVIGATION_PASSABLE));
        assertFalse(state.getValue(FramedDoorProxyBlock.NAVIGATION_PASSABLE));
        // ArchDoorManager sets it on new proxies; pathfinding still reads PHYSICS_PASSABLE.
        assertTrue(state.setValue(FramedDoorProxyBlock.NAVIGATION_PASSABLE, true)
                .getValue(FramedDoorProxyBlock.NAVIGATION_PASSABLE));
    }
}
