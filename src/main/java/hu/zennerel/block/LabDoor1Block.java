/*
 * A multiblock door that moves through four animation states, driven both by player clicks and by
 * redstone, and keeps a paired door moving with it. A click goes through useWithoutItem into
 * triggerManual, and a neighbour update goes through handleRedstoneUpdate into triggerRedstone.
 * Both paths end in trigger, which sets the transition state and schedules the settled state 20
 * ticks later. Per-door flags (redstone control, last power, interaction lock) live in the door's
 * block entity, while pending auto-close tokens live in a map on the shared block instance.
 * Placement checks, proxy blocks, breaking and explosions are handed to LabDoor1Manager so the
 * whole structure acts as one.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.LabDoor1BlockEntity;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModSounds;
import hu.zennerel.util.LabDoor1Manager;
import hu.zennerel.util.MultiblockProxyHelper;
import hu.zennerel.util.ScheduledTaskManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

public class LabDoor1Block extends NonReplaceableDoorEntityBlock implements EntityBlock {

    /**
     * Built from the constructor through simpleCodec and handed back by codec().
     */
    public static final MapCodec<LabDoor1Block> CODEC = simpleCodec(LabDoor1Block::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    // 0 = closed, 1 = opening, 2 = open, 3 = closing
    public static final IntegerProperty ANIMATION = IntegerProperty.create("animation", 0, 3);
    /**
     * Set once at placement by LabDoor1Manager.shouldMirrorOnPlacement; rotate and mirror leave it
     * unchanged.
     */
    public static final BooleanProperty MIRRORED = BooleanProperty.create("mirrored");
    /**
     * Matches the 20-tick delay before a transition settles, so a second trigger cannot start
     * while an animation is still running.
     */
    private static final int INTERACTION_LOCK_TICKS = 20;

    // Identifies the latest manual open per door, so only its auto-close task acts.
    private final Map<GlobalPos, Object> autoCloseTokens = new HashMap<>();

    public LabDoor1Block(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is closed, facing north and not mirrored; placement then overrides
        // facing and mirroring.
        this.registerDefaultState(
            this.defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(ANIMATION, 0)
                .setValue(MIRRORED, false)
        );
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
        // Uses the opposite of the player's look direction so the door's front faces the player
        // who places it.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos pos = context.getClickedPos();
        // Returning null cancels the placement when the manager rejects this position.
        if (!LabDoor1Manager.hasValidPlacement(context.getLevel(), pos)) return null;

        boolean mirrored = LabDoor1Manager.shouldMirrorOnPlacement(context.getLevel(), pos, facing);
        return this.defaultBlockState()
            .setValue(FACING, facing)
            .setValue(ANIMATION, 0)
            .setValue(MIRRORED, mirrored);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline is looked up by position through the manager rather than taken from the
        // state alone.
        return LabDoor1Manager.getDoorShapeAt(level, pos);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only the settled open state (2) clears collision; the opening and closing states still
        // block entities.
        return isOpen(state) ? Shapes.empty() : LabDoor1Manager.getDoorShapeAt(level, pos);
    }

    @Override
    public boolean isPathfindable(BlockState state, PathComputationType type) {
        // Every path type treats the door as passable only when it is fully open.
        return state.hasProperty(ANIMATION) && state.getValue(ANIMATION) == 2;
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // Mobs and other entities can never break this door.
        return false;
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Fixed progress per tick that ignores the block's hardness and the tool's tier: 0.025
        // breaks it in 40 ticks with any pickaxe, 0.01 takes 100 ticks otherwise.
        return player.getMainHandItem().getItem() instanceof PickaxeItem ? 0.025F : 0.01F;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && level instanceof ServerLevel serverLevel) {
            // Asks to close when settled open, and to open otherwise. During a transition this
            // asks to open, but triggerManual rejects it.
            triggerManual(serverLevel, pos, state, !isOpen(state));
        }
        // The client reports success without changing anything; the server does the real work.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
        if (!level.isClientSide && level instanceof ServerLevel serverLevel) {
            handleRedstoneUpdate(serverLevel, pos, state);
        }
    }

    public void handleRedstoneUpdate(ServerLevel level, BlockPos pos, BlockState state) {
        // Counts power on this door or its pair, so powering either half moves both.
        boolean powered = LabDoor1Manager.isDoorOrPairPowered(level, pos);
        // The stored last power lets this method act only on edges and not on every neighbour
        // update.
        boolean wasPowered = wasLastPowered(level, pos);

        if (powered != wasPowered) {
            setLastPowered(level, pos, powered);
        }

        // A rising edge opens only a closed door. A falling edge closes only a door that redstone
        // opened. For example, a door opened by hand and then powered and unpowered is left open
        // by redstone, because triggerManual cleared the redstone flag, and the auto-close task
        // shuts it instead.
        if (powered && !wasPowered && isClosed(state)) {
            triggerRedstone(level, pos, state, true);
        } else if (!powered && wasPowered && isOpen(state) && isRedstoneControlled(level, pos)) {
            triggerRedstone(level, pos, state, false);
        }
    }

    public void triggerManual(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        // Public entry point, so the paired door is always included.
        triggerManual(level, pos, state, open, true);
    }

    private void triggerManual(ServerLevel level, BlockPos pos, BlockState state, boolean open, boolean syncPair) {
        int animationState = state.getValue(ANIMATION);
        // Checked here as well as in trigger, so a rejected click neither clears the redstone
        // flag, nor schedules an auto-close, nor moves the pair.
        if (animationState == 1 || animationState == 3 || isInteractionLocked(level, pos)) return;
        // A manual action takes control away from redstone, so a later loss of power will not
        // close this door.
        setRedstoneControlled(level, pos, false);
        trigger(level, pos, state, open);
        // The pair is called with syncPair false, so it does not call back into this door.
        if (syncPair) syncPairedManual(level, pos, open);

        if (open) {
            // Manually opened doors close again on their own unless redstone took over, or a
            // later manual open scheduled its own close
            GlobalPos key = GlobalPos.of(level.dimension(), pos.immutable());
            Object token = new Object();
            autoCloseTokens.put(key, token);
            // 100 ticks is five seconds at the normal 20 ticks per second.
            ScheduledTaskManager.schedule(level, 100, () -> {
                // The two-argument remove succeeds only while this task's token is still stored. A
                // later manual open replaces the token, which makes older tasks exit, and it also
                // clears the entry.
                if (!autoCloseTokens.remove(key, token)) return;
                BlockState current = level.getBlockState(pos);
                // Rechecks the current state, since the door may have been broken, closed, or
                // taken over by redstone during the wait.
                if (current.getBlock() == this && isOpen(current) && !isRedstoneControlled(level, pos)) {
                    trigger(level, pos, current, false);
                }
            });
        }
    }

    public void triggerRedstone(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        triggerRedstone(level, pos, state, open, true);
    }

    private void triggerRedstone(ServerLevel level, BlockPos pos, BlockState state, boolean open, boolean syncPair) {
        // Also stores the power level on the pair when called through syncPairedRedstone, so its
        // own next neighbour update sees no edge and does not trigger twice.
        setLastPowered(level, pos, open);
        // True after a redstone open, so the matching falling edge may close the door; false after
        // a redstone close.
        setRedstoneControlled(level, pos, open);
        trigger(level, pos, state, open);
        if (syncPair) syncPairedRedstone(level, pos, open);
    }

    public boolean isRedstoneControlledAt(Level level, BlockPos pos) {
        // Public wrapper around the private block-entity lookup.
        return isRedstoneControlled(level, pos);
    }

    private void trigger(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        int animationState = state.getValue(ANIMATION);
        // Nothing moves while a transition is running or the lock is still active.
        if (animationState == 1 || animationState == 3 || isInteractionLocked(level, pos)) return;

        lockInteraction(level, pos, INTERACTION_LOCK_TICKS);

        // For example, opening sets state 1 now and state 2 twenty ticks later; closing goes from
        // 3 to 0.
        int transitionState = open ? 1 : 3;
        int settledState = open ? 2 : 0;

        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(pos, state.setValue(ANIMATION, transitionState), 3);
        // Proxy blocks of the multiblock are refreshed after each state change so they match the
        // controller.
        MultiblockProxyHelper.refreshControllerProxies(level, pos);
        level.playSound(null, pos, ModSounds.LAB_DOOR1.get(), SoundSource.BLOCKS, 1.0F, 1.0F);

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LabDoor1BlockEntity animated) {
            // The settled target is saved before it is reached, so saved data records where the
            // animation ends.
            animated.setPersistedStableAnimation(settledState);
            animated.onAnimationTriggered(transitionState);
        }

        ScheduledTaskManager.schedule(level, 20, () -> {
            BlockState current = level.getBlockState(pos);
            // Settles only if this block is still here and still in the same transition; a broken
            // or replaced door is left alone.
            if (current.getBlock() != this || current.getValue(ANIMATION) != transitionState) return;

            level.setBlock(pos, current.setValue(ANIMATION, settledState), 3);
            MultiblockProxyHelper.refreshControllerProxies(level, pos);

            BlockEntity currentEntity = level.getBlockEntity(pos);
            if (currentEntity instanceof LabDoor1BlockEntity currentAnimated) {
                currentAnimated.setPersistedStableAnimation(settledState);
                currentAnimated.onAnimationTriggered(settledState);
            }
        });
    }

    private void syncPairedManual(ServerLevel level, BlockPos pos, boolean open) {
        // A null result means the door has no pair, and nothing more happens.
        BlockPos paired = LabDoor1Manager.findPairedController(level, pos);
        if (paired == null) return;
        BlockState pairedState = level.getBlockState(paired);
        if (pairedState.getBlock() instanceof LabDoor1Block pairedDoor) {
            pairedDoor.triggerManual(level, paired, pairedState, open, false);
        }
    }

    private void syncPairedRedstone(ServerLevel level, BlockPos pos, boolean open) {
        BlockPos paired = LabDoor1Manager.findPairedController(level, pos);
        if (paired == null) return;
        BlockState pairedState = level.getBlockState(paired);
        if (pairedState.getBlock() instanceof LabDoor1Block pairedDoor) {
            pairedDoor.triggerRedstone(level, paired, pairedState, open, false);
        }
    }

    /**
     * Only the settled states count; a door that is opening or closing is neither open nor closed.
     */
    private boolean isOpen(BlockState state) {
        return state.getValue(ANIMATION) == 2;
    }

    private boolean isClosed(BlockState state) {
        return state.getValue(ANIMATION) == 0;
    }

    private boolean isRedstoneControlled(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // Block-entity helpers like this one return false, or do nothing, when the entity is
        // missing or of another type.
        return blockEntity instanceof LabDoor1BlockEntity animated && animated.isRedstoneControlled();
    }

    private boolean isInteractionLocked(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof LabDoor1BlockEntity animated && animated.isInteractionLocked();
    }

    private void lockInteraction(Level level, BlockPos pos, int ticks) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LabDoor1BlockEntity animated) {
            animated.lockInteractionForTicks(ticks);
        }
    }

    private void setRedstoneControlled(Level level, BlockPos pos, boolean redstoneControlled) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LabDoor1BlockEntity animated) {
            animated.setRedstoneControlled(redstoneControlled);
        }
    }

    private boolean wasLastPowered(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof LabDoor1BlockEntity animated && animated.wasLastPowered();
    }

    private void setLastPowered(Level level, BlockPos pos, boolean powered) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LabDoor1BlockEntity animated) {
            animated.setLastPowered(powered);
        }
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Placement is checked again here, and an invalid door is destroyed with drops on the
        // server.
        if (!LabDoor1Manager.hasValidPlacement(level, pos)) {
            if (!level.isClientSide) {
                level.destroyBlock(pos, true);
            }
            return;
        }

        // Creates the rest of the multiblock, then starts the block entity's animation at the
        // placed state.
        LabDoor1Manager.placeProxyBlocks(level, pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LabDoor1BlockEntity animated) {
            animated.setPersistedStableAnimation(state.getValue(ANIMATION));
            animated.onAnimationTriggered(state.getValue(ANIMATION));
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide) {
            // Removes the whole multiblock on the server before normal break handling.
            LabDoor1Manager.breakWholeDoor(level, pos, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        if (!level.isClientSide) {
            // An explosion that hits the controller takes the whole structure with it.
            LabDoor1Manager.explodeWholeDoor(level, pos);
        }
        super.wasExploded(level, pos, explosion);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Every property used in setValue must be listed here, or setting it fails.
        builder.add(FACING, ANIMATION, MIRRORED);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation only turns the facing; the mirrored flag and the animation are kept.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is applied as the matching rotation of the facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Creates the entity from the registered door block-entity type, which holds the door's
        // per-position state.
        return ModBlockEntities.LAB_DOOR1.get().create(pos, state);
    }
}
