package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.LabDoor6BlockEntity;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModSounds;
import hu.zennerel.util.LabDoor6Manager;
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

/**
 * Lab Door 6 controller block.
 *
 * <p>The block owns all door runtime logic (manual opening, redstone handling, auto-close timing,
 * state synchronization to multiblock proxies). The associated block entity stores runtime flags
 * and animation metadata.</p>
 */
public class LabDoor6Block extends NonReplaceableDoorEntityBlock implements EntityBlock {
    public static final MapCodec<LabDoor6Block> CODEC = simpleCodec(LabDoor6Block::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Phases: 0 closed, 1 opening, 2 open, 3 closing. Odd values are transitions that last
     * TRANSITION_TICKS and then settle to the next even value.
     */
    public static final IntegerProperty ANIMATION = IntegerProperty.create("animation", 0, 3);
    /** Duration of transition states before settling into stable closed (0) or open (2). */
    private static final int TRANSITION_TICKS = 15;
    /** Duration in which duplicate interaction/redstone pulses are ignored. */
    private static final int INTERACTION_LOCK_TICKS = 15;
    // Identifies the latest manual open per door, so only its auto-close task acts.
    private final Map<GlobalPos, Object> autoCloseTokens = new HashMap<>();

    /**
     * Creates Lab Door 6 with default orientation and closed animation state.
     */
    public LabDoor6Block(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(ANIMATION, 0));
    }

    /** Codec for this block type. */
    @Override
    protected MapCodec<? extends NonReplaceableDoorEntityBlock> codec() {
        return CODEC;
    }

    // No baked model is drawn; rendering is left to the block entity.
    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    /**
     * Calculates placement state and rejects placement where the multiblock door does not fit.
     */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Opposite of the placer's look direction, so the door faces the player who placed it.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos pos = context.getClickedPos();
        // Returning null cancels placement, so no controller or proxies appear when the shell does
        // not fit.
        if (!LabDoor6Manager.hasValidPlacement(context.getLevel(), pos)) {
            return null;
        }
        return this.defaultBlockState()
                .setValue(FACING, facing)
                .setValue(ANIMATION, 0);
    }

    /** Outline shape taken from the door's multiblock layout. */
    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return LabDoor6Manager.getDoorShapeAt(level, pos);
    }

    /** Collision is disabled while door is fully open to allow passing through. */
    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only phase 2 is passable. During opening (1) and closing (3) the full shape still
        // collides.
        return isOpen(state) ? Shapes.empty() : LabDoor6Manager.getDoorShapeAt(level, pos);
    }

    /** Pathfinding opens only when door is actually open. */
    @Override
    public boolean isPathfindable(BlockState state, PathComputationType type) {
        // Transition phases count as blocked, so mobs do not path through a door that is still
        // moving. The property check returns false for states without ANIMATION instead of
        // throwing.
        return state.hasProperty(ANIMATION) && state.getValue(ANIMATION) == 2;
    }

    /** Prevents entities from destroying the door (e.g. Wither). */
    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    /** Fixed destroy progress per tick, faster when holding a pickaxe. */
    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Hardness and tool tier are ignored. With any pickaxe, 0.025 per tick breaks the door in
        // 40 ticks (2 s). Otherwise 0.01 per tick takes 100 ticks (5 s).
        return (player.getMainHandItem().getItem() instanceof PickaxeItem ? 0.025f : 0.01f);
    }

    /** Toggles open/closed on manual interaction (server-side only). */
    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // While the door is in transition, isOpen is false, so this asks to open. Trigger then
            // rejects the request because the phase is 1 or 3.
            this.triggerManual(serverLevel, pos, state, !this.isOpen(state));
        }
        // The client reports success so the hand swings, and the server consumes the interaction.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /**
     * Handles redstone interaction for Lab Door 6.
     *
     * <p>Rising edge opens (if closed), falling edge closes only for redstone-controlled opens.
     * Manual opens ignore power-off to preserve manual-control priority.</p>
     */
    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // Power on any part of the multiblock counts, not only power on the controller.
            boolean powered = LabDoor6Manager.isAnyPartPowered(level, pos);
            // Power only opens a fully closed door. A manually opened door that receives power
            // matches neither branch, so it stays manual and still auto-closes.
            if (powered && this.isClosed(state)) {
                this.triggerRedstone(serverLevel, pos, state, true);
            } else if (!powered && this.isOpen(state) && this.isRedstoneControlled(level, pos)) {
                // Only redstone-owned opens close on power loss. Manual opens wait for their
                // timer.
                this.triggerRedstone(serverLevel, pos, state, false);
            }
        }
    }

    /**
     * Manual interaction path.
     *
     * <p>Manual opens automatically schedule auto-close after 100 ticks (5 seconds).
     * The scheduled callback verifies state first so stale timers do not mutate unrelated states.</p>
     */
    public void triggerManual(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        // A request that trigger would reject changes nothing. Otherwise ownership is cleared
        // first so the auto-close check passes and a later power loss does not close the door
        // through the redstone path.
        int animationState = state.getValue(ANIMATION);
        if (animationState == 1 || animationState == 3 || this.isInteractionLocked(level, pos)) {
            return;
        }
        this.setRedstoneControlled(level, pos, false);
        this.trigger(level, pos, state, open);
        if (open) {
            // 100 ticks is 5 seconds at 20 ticks per second. The checks below make the timer do
            // nothing unless this is the latest manual open of the door, and the door is open and
            // manually owned.
            GlobalPos key = GlobalPos.of(level.dimension(), pos.immutable());
            Object token = new Object();
            this.autoCloseTokens.put(key, token);
            ScheduledTaskManager.schedule(level, 100, () -> {
                if (!this.autoCloseTokens.remove(key, token)) {
                    return;
                }
                BlockState currentState = level.getBlockState(pos);
                if (currentState.getBlock() == this
                        && this.isOpen(currentState)
                        && !this.isRedstoneControlled(level, pos)) {
                    // This uses the current state, not the captured one. Trigger's own phase and
                    // lock checks may still reject the close, and it is not retried.
                    trigger(level, pos, currentState, false);
                }
            });
        }
    }

    /** Redstone-controlled trigger path (also handles explicit close pulses). */
    public void triggerRedstone(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        // Opening marks the door as redstone-owned and closing clears the marker. The marker is
        // set before trigger runs, so it changes even if trigger rejects the move.
        this.setRedstoneControlled(level, pos, open);
        this.trigger(level, pos, state, open);
    }

    /** Public query for the redstone-controlled ownership mode. */
    public boolean isRedstoneControlledAt(Level level, BlockPos pos) {
        return this.isRedstoneControlled(level, pos);
    }

    /**
     * Core state transition pipeline.
     *
     * <p>Transition order:
     * lock interaction, change server state, replicate proxy state, play audio, update BE animation
     * metadata, schedule settle tick, and then settle to stable open/close pose.</p>
     */
    private void trigger(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        int animationState = state.getValue(ANIMATION);
        // Requests are ignored mid-transition or within the lock window. A rejected call changes
        // nothing and schedules nothing.
        if (animationState == 1 || animationState == 3 || this.isInteractionLocked(level, pos)) {
            return;
        }
        // The lock is taken before the state changes. The lock and the transition both last 15
        // ticks, so no re-entry can happen until the door settles.
        lockInteraction(level, pos, INTERACTION_LOCK_TICKS);

        int transitionState = open ? 1 : 3;
        int settledState = open ? 2 : 0;
        // UPDATE_ALL sends the transition phase to clients and notifies neighbours.
        level.setBlock(pos, state.setValue(ANIMATION, transitionState), Block.UPDATE_ALL);
        // Proxies take their state from the controller, so they are refreshed after every
        // controller state change.
        MultiblockProxyHelper.refreshControllerProxies(level, pos);
        // A null player means every nearby player hears the sound, including the one who triggered
        // it.
        level.playSound(null, pos, open ? ModSounds.LAB_DOOR6_OPEN.get() : ModSounds.LAB_DOOR6_CLOSE.get(),
                SoundSource.BLOCKS, 1.0f, 1.0f);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LabDoor6BlockEntity animated) {
            // Stores the target settled phase together with the transition animation started
            // below.
            animated.setPersistedStableAnimation(settledState);
            animated.onAnimationTriggered(transitionState);
        }
        // After TRANSITION_TICKS the phase advances from 1 to 2 or from 3 to 0.
        ScheduledTaskManager.schedule(level, TRANSITION_TICKS, () -> {
            BlockState currentState = level.getBlockState(pos);
            // Settling is skipped if the block was removed, replaced or moved to another phase in
            // the meantime.
            if (currentState.getBlock() == this && currentState.getValue(ANIMATION) == transitionState) {
                level.setBlock(pos, currentState.setValue(ANIMATION, settledState), Block.UPDATE_ALL);
                MultiblockProxyHelper.refreshControllerProxies(level, pos);
                BlockEntity currentEntity = level.getBlockEntity(pos);
                if (currentEntity instanceof LabDoor6BlockEntity currentAnimated) {
                    currentAnimated.setPersistedStableAnimation(settledState);
                    currentAnimated.onAnimationTriggered(settledState);
                }
            }
        });
    }

    /** Returns whether controller door is fully open. */
    private boolean isOpen(BlockState state) {
        return state.getValue(ANIMATION) == 2;
    }

    /** Returns whether controller door is fully closed. */
    private boolean isClosed(BlockState state) {
        return state.getValue(ANIMATION) == 0;
    }

    /** Reads redstone-controlled ownership marker from block entity. */
    private boolean isRedstoneControlled(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // With no block entity, the door counts as manually controlled.
        return blockEntity instanceof LabDoor6BlockEntity animated && animated.isRedstoneControlled();
    }

    /** Reads interaction spam-lock state from block entity. */
    private boolean isInteractionLocked(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // With no block entity, there is never a lock.
        return blockEntity instanceof LabDoor6BlockEntity animated && animated.isInteractionLocked();
    }

    /** Persists short interaction lock duration on the controller block entity. */
    private void lockInteraction(Level level, BlockPos pos, int ticks) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LabDoor6BlockEntity animated) {
            animated.lockInteractionForTicks(ticks);
        }
    }

    /** Sets redstone-controlled ownership marker used for close-policy decisions. */
    private void setRedstoneControlled(Level level, BlockPos pos, boolean redstoneControlled) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LabDoor6BlockEntity animated) {
            animated.setRedstoneControlled(redstoneControlled);
        }
    }

    /**
     * Post-placement hook.
     *
     * <p>Additional safety guard verifies placement validity and rolls back placement if the
     * multiblock shell is blocked.</p>
     */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Placement is checked again here. On failure the server destroys the controller with
        // drops, and no proxies are placed.
        if (!LabDoor6Manager.hasValidPlacement(level, pos)) {
            if (!level.isClientSide()) {
                level.destroyBlock(pos, true);
            }
            return;
        }
        LabDoor6Manager.placeProxyBlocks(level, pos);

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LabDoor6BlockEntity animated) {
            // Seeds the block entity with the placed phase, normally 0 from getStateForPlacement.
            animated.setPersistedStableAnimation(state.getValue(ANIMATION));
            animated.onAnimationTriggered(state.getValue(ANIMATION));
        }
    }

    /** Breaks the whole multiblock door when a player breaks this block. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            // Runs on the server only, before the default break handling.
            LabDoor6Manager.breakWholeDoor(level, pos, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /** Propagates any explosion hit into full-door breaking of the controller shell. */
    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        if (!level.isClientSide()) {
            // Removes the rest of the door, on the server only.
            LabDoor6Manager.explodeWholeDoor(level, pos);
        }
        super.wasExploded(level, pos, explosion);
    }

    /** Declares persisted blockstate properties for orientation and animation state. */
    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ANIMATION);
    }

    /** Rotates facing direction; animation phase is unchanged. */
    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    /** Mirrors facing by mapping mirror axis into equivalent rotation. */
    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // A facing along the axis the mirror flips turns 180 degrees. Facings on the other axis
        // stay as they are.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    /** Instantiates controller block entity used for runtime and animation metadata. */
    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return ModBlockEntities.LAB_DOOR6.get().create(pos, state);
    }
}
