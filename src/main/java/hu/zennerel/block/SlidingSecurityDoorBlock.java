/*
 * Runs a horizontally facing multiblock sliding door whose cycle is held in the ANIMATION state: 0
 * is closed, 1 opening, 2 open and 3 closing. Player use and neighbour redstone changes both pass
 * through trigger, which sets the transition value, locks interaction on the block entity, plays a
 * sound and schedules a task that moves the door to its settled value 22 ticks later. The block
 * entity keeps the shared per-door data: the redstone-control flag, the interaction lock and the
 * persisted stable animation. Placement checks, outline and collision shapes, proxy blocks,
 * breaking and explosions are handed to SlidingSecurityDoorManager.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.SlidingSecurityDoorBlockEntity;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModSounds;
import hu.zennerel.util.MultiblockProxyHelper;
import hu.zennerel.util.ScheduledTaskManager;
import hu.zennerel.util.SlidingSecurityDoorManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class SlidingSecurityDoorBlock extends NonReplaceableDoorEntityBlock implements EntityBlock {
    public static final MapCodec<SlidingSecurityDoorBlock> CODEC = simpleCodec(SlidingSecurityDoorBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Values 1 and 3 are transient; trigger ignores any request while the state holds either of
     * them.
     */
    public static final IntegerProperty ANIMATION = IntegerProperty.create("animation", 0, 3);
    /**
     * The lock length equals the transition length, so a door cannot be re-triggered before its
     * current movement settles.
     */
    private static final int INTERACTION_LOCK_TICKS = 22;
    private static final int TRANSITION_DURATION_TICKS = 22;

    public SlidingSecurityDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(ANIMATION, 0));
    }

    @Override
    protected MapCodec<? extends NonReplaceableDoorEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The door faces the player: placing while looking north gives a south-facing door.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos pos = context.getClickedPos();
        // Returning null cancels placement when the manager rejects the space for the whole door.
        if (!SlidingSecurityDoorManager.hasValidPlacement(context.getLevel(), pos, facing)) {
            return null;
        }
        return this.defaultBlockState().setValue(FACING, facing).setValue(ANIMATION, 0);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SlidingSecurityDoorManager.getOutlineShapeAt(level, pos);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only entity-based collision contexts pass through an open door; other contexts, and
        // states 0, 1 and 3, get the manager's door shape.
        if (this.isOpen(state) && context instanceof EntityCollisionContext) {
            return Shapes.empty();
        }
        return SlidingSecurityDoorManager.getDoorShapeAt(level, pos);
    }

    @Override
    public boolean isPathfindable(BlockState state, PathComputationType type) {
        // Only the fully open value counts as pathfindable, for every computation type;
        // hasProperty guards states that lack ANIMATION.
        return state.hasProperty(ANIMATION) && state.getValue(ANIMATION) == 2;
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // Returning false keeps entities from destroying the block.
        return false;
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // The per-tick progress is fixed: a pickaxe needs 1 / 0.025 = 40 ticks, anything else 1 /
        // 0.01 = 100 ticks, whatever the tool's tier or enchantments.
        return player.getMainHandItem().getItem() instanceof PickaxeItem ? 0.025F : 0.01F;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server toggles the door; the client still reports success, so the use is
        // consumed on both sides.
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // An open door (2) is asked to close and any other value is asked to open; requests
            // made in states 1 or 3 are dropped by trigger.
            this.triggerManual(serverLevel, pos, state, !this.isOpen(state));
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // Power is checked across all parts of the door, so a signal on any part counts.
            boolean powered = SlidingSecurityDoorManager.isAnyPartPowered(level, pos, state.getValue(FACING));
            // Power opens the door only from fully closed; loss of power closes it only if
            // redstone opened it, so a manually opened door is left to its own timer.
            if (powered && this.isClosed(state)) {
                this.triggerRedstone(serverLevel, pos, state, true);
            } else if (!powered && this.isOpen(state) && this.isRedstoneControlled(level, pos)) {
                this.triggerRedstone(serverLevel, pos, state, false);
            }
        }
    }

    /**
     * Clearing the redstone flag hands the door to the timer below; because this happens before
     * trigger's checks, the flag is cleared even when the request is dropped.
     */
    public void triggerManual(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        this.setRedstoneControlled(level, pos, false);
        this.trigger(level, pos, state, open);
        if (open) {
            // 5 * 20 = 100 ticks later the task reads the state again, because the block may have
            // been replaced, closed by hand or taken over by redstone in the meantime.
            ScheduledTaskManager.schedule(level, 5 * 20, () -> {
                BlockState currentState = level.getBlockState(pos);
                if (currentState.getBlock() == this && this.isOpen(currentState) && !this.isRedstoneControlled(level, pos)) {
                    this.trigger(level, pos, currentState, false);
                }
            });
        }
    }

    public void triggerRedstone(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        // Opening marks the door as redstone-controlled and closing clears the mark, which
        // neighborChanged uses to decide on closing.
        this.setRedstoneControlled(level, pos, open);
        this.trigger(level, pos, state, open);
    }

    /**
     * Public access to the private check for callers outside this class.
     */
    public boolean isRedstoneControlledAt(Level level, BlockPos pos) {
        return this.isRedstoneControlled(level, pos);
    }

    private void trigger(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        int animationState = state.getValue(ANIMATION);
        // The block entity's lock covers the full transition, so repeated clicks or flickering
        // power within 22 ticks are ignored.
        if (animationState == 1 || animationState == 3 || this.isInteractionLocked(level, pos)) {
            return;
        }
        this.lockInteraction(level, pos, INTERACTION_LOCK_TICKS);

        int transitionState = open ? 1 : 3;
        int settledState = open ? 2 : 0;
        // Flag 3 both updates neighbours and sends the change to clients.
        level.setBlock(pos, state.setValue(ANIMATION, transitionState), 3);
        // Proxies are refreshed after every ANIMATION change so the other door parts follow the
        // controller.
        MultiblockProxyHelper.refreshControllerProxies(level, pos);
        this.playTransitionSound(level, pos, open);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof SlidingSecurityDoorBlockEntity animated) {
            // The target value is stored at once, so the block entity already holds where the door
            // will end up.
            animated.setPersistedStableAnimation(settledState);
            animated.onAnimationTriggered(transitionState);
        }

        // The settle step applies only while the block is still this door in the same transition
        // value; if the block was replaced or the value changed, it does nothing.
        ScheduledTaskManager.schedule(level, TRANSITION_DURATION_TICKS, () -> {
            BlockState currentState = level.getBlockState(pos);
            if (currentState.getBlock() != this || currentState.getValue(ANIMATION) != transitionState) {
                return;
            }
            level.setBlock(pos, currentState.setValue(ANIMATION, settledState), 3);
            MultiblockProxyHelper.refreshControllerProxies(level, pos);
            BlockEntity currentEntity = level.getBlockEntity(pos);
            if (currentEntity instanceof SlidingSecurityDoorBlockEntity currentAnimated) {
                currentAnimated.setPersistedStableAnimation(settledState);
                currentAnimated.onAnimationTriggered(settledState);
            }
        });
    }

    /**
     * A null player means every nearby player hears the sound, including the one who triggered it;
     * volume 0.8, pitch 1.0.
     */
    private void playTransitionSound(ServerLevel level, BlockPos pos, boolean open) {
        if (open) {
            level.playSound(null, pos, ModSounds.SLIDING_SECURITY_DOOR_OPEN.get(), SoundSource.BLOCKS, 0.8F, 1.0F);
        } else {
            level.playSound(null, pos, ModSounds.SLIDING_SECURITY_DOOR_CLOSE.get(), SoundSource.BLOCKS, 0.8F, 1.0F);
        }
    }

    private boolean isClosed(BlockState state) {
        return state.getValue(ANIMATION) == 0;
    }

    private boolean isOpen(BlockState state) {
        return state.getValue(ANIMATION) == 2;
    }

    /**
     * A missing block entity, or one of another type, counts as not redstone-controlled; the two
     * checks below treat it the same way.
     */
    private boolean isRedstoneControlled(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof SlidingSecurityDoorBlockEntity animated && animated.isRedstoneControlled();
    }

    private boolean isInteractionLocked(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof SlidingSecurityDoorBlockEntity animated && animated.isInteractionLocked();
    }

    /**
     * Without the door's block entity no lock is set, so trigger would not be throttled.
     */
    private void lockInteraction(Level level, BlockPos pos, int ticks) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof SlidingSecurityDoorBlockEntity animated) {
            animated.lockInteractionForTicks(ticks);
        }
    }

    private void setRedstoneControlled(Level level, BlockPos pos, boolean redstoneControlled) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof SlidingSecurityDoorBlockEntity animated) {
            animated.setRedstoneControlled(redstoneControlled);
        }
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        Direction facing = state.getValue(FACING);
        // Validity is checked again after placement; an invalid door is destroyed with drops on
        // the server, and on either side the method returns before proxies are placed.
        if (!SlidingSecurityDoorManager.hasValidPlacement(level, pos, facing)) {
            if (!level.isClientSide()) {
                level.destroyBlock(pos, true);
            }
            return;
        }
        // Proxy blocks are placed only after the check succeeds, so a rejected door leaves no
        // parts behind.
        SlidingSecurityDoorManager.placeProxyBlocks(level, pos, facing);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof SlidingSecurityDoorBlockEntity animated) {
            // The block entity is synced to the placed state's value, which is 0 when the state
            // comes from getStateForPlacement.
            animated.setPersistedStableAnimation(state.getValue(ANIMATION));
            animated.onAnimationTriggered(state.getValue(ANIMATION));
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            // On the server the manager removes every part of the door before the standard destroy
            // handling runs.
            SlidingSecurityDoorManager.breakWholeDoor(level, pos, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        if (!level.isClientSide()) {
            // An explosion that hits any part removes the whole door on the server.
            SlidingSecurityDoorManager.explodeWholeDoor(level, pos);
        }
        super.wasExploded(level, pos, explosion);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ANIMATION);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING changes under rotation; ANIMATION is kept.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation that the mirror applies to the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The door's block entity is built from the registered type, and the methods above depend
        // on it for the lock, the flags and the animation.
        return ModBlockEntities.SLIDING_SECURITY_DOOR.get().create(pos, state);
    }
}
