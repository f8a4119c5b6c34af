/*
 * Server-side controller for a multiblock silo door that runs a four-step animation cycle stored
 * in its block state: closed 0, opening 1, open 2 and closing 3. Redstone edges, toggles and API
 * requests mostly go through trigger, which enters a transition state, locks interaction, plays a
 * sound and schedules a task that settles the state 30 ticks later. The SiloDoorBlockEntity holds
 * the shared timing state: the powered flag, the sustained-signal flag, the
 * pulse-started-while-open flag, the pending close, the interaction lock and the persisted settled
 * animation. Proxy blocks placed around the controller through SiloDoorManager are refreshed after
 * each state change and removed together with the controller.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.SiloDoorBlockEntity;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModSounds;
import hu.zennerel.util.DoorControllerLinks;
import hu.zennerel.util.MultiblockProxyHelper;
import hu.zennerel.util.ScheduledTaskManager;
import hu.zennerel.util.SiloDoorManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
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
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class SiloDoorBlock extends NonReplaceableDoorEntityBlock implements EntityBlock {
    public static final MapCodec<SiloDoorBlock> CODEC = simpleCodec(SiloDoorBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Only 0 and 2 are settled values, and trigger refuses to start while the value is 1 or 3.
     */
    public static final IntegerProperty ANIMATION = IntegerProperty.create("animation", 0, 3);
    /**
     * At 20 ticks per second, 30 ticks is 1.5 seconds from writing 1 or 3 until the scheduled task
     * writes 2 or 0.
     */
    private static final int TRANSITION_DURATION_TICKS = 30;
    /**
     * Each trigger starts this lock. While the block entity reports it locked, trigger does
     * nothing and requestClose turns the request into a pending close.
     */
    private static final int INTERACTION_LOCK_TICKS = 30;
    /**
     * 50 ticks is 2.5 seconds. A pulse at least this long, or one still powered when the scheduled
     * check runs, counts as sustained and closes the door when it ends.
     */
    private static final int SUSTAINED_SIGNAL_THRESHOLD_TICKS = 50;
    private static final float SILO_SOUND_VOLUME = 0.8F;

    public SiloDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // LIGHT_BLOCKING is the proxy block's property, reused here so the controller's lighting
        // follows the same flag as the proxies.
        this.registerDefaultState(this.defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(ANIMATION, 0)
                .setValue(SiloDoorProxyBlock.LIGHT_BLOCKING, false));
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
        // Facing is the opposite of the placer's horizontal look direction, so the door faces the
        // player who places it.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos pos = context.getClickedPos();
        // Returning null cancels placement when the multiblock footprint is not valid; setPlacedBy
        // checks again before it builds the proxies.
        if (!SiloDoorManager.hasValidPlacement(context.getLevel(), pos, facing)) {
            return null;
        }
        return this.defaultBlockState().setValue(FACING, facing).setValue(ANIMATION, 0);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SiloDoorManager.getControllerSelectionShape(state);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only entity-based contexts get the empty shape while the door is passable; other
        // collision queries still receive the door's collision shape.
        if (SiloDoorManager.isPassableAt(level, pos) && context instanceof EntityCollisionContext) {
            return Shapes.empty();
        }
        return SiloDoorManager.getDoorCollisionShapeAt(level, pos);
    }

    // The animated model draws the door, so the controller has no visual shape of its own.
    // Collision still comes from getCollisionShape above.
    @Override
    public VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Skylight passes only while the door is not light-blocking.
        return !state.getValue(SiloDoorProxyBlock.LIGHT_BLOCKING);
    }

    @Override
    public int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        // 15 is the full light reduction, so a light-blocking door stops light completely;
        // otherwise light passes unchanged.
        return state.getValue(SiloDoorProxyBlock.LIGHT_BLOCKING) ? 15 : 0;
    }

    @Override
    public boolean useShapeForLightOcclusion(BlockState state) {
        // Light is driven by getLightBlock and propagatesSkylightDown rather than by the occlusion
        // shape.
        return false;
    }

    @Override
    public VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // A full cube occludes only while the door is light-blocking; otherwise nothing is
        // occluded.
        return state.getValue(SiloDoorProxyBlock.LIGHT_BLOCKING) ? Shapes.block() : Shapes.empty();
    }

    @Override
    public float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return super.getShadeBrightness(state, level, pos);
    }

    @Override
    public boolean isPathfindable(BlockState state, PathComputationType type) {
        if (state.hasProperty(ANIMATION)) {
            // Mobs path through the controller only when it is settled open; opening and closing
            // count as blocked.
            return state.getValue(ANIMATION) == 2;
        }
        return false;
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // These are progress values per tick. 0.033333335 is 1/30, so a pickaxe breaks the block
        // in 30 ticks; 0.011111111 is 1/90, so anything else takes 90 ticks. Tool tier and
        // enchantments are not read.
        return player.getMainHandItem().getItem() instanceof PickaxeItem ? 0.033333335F : 0.011111111F;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult result) {
        // PASS lets an empty-hand click fall through without acting on the door.
        return InteractionResult.PASS;
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
        // Redstone handling needs a ServerLevel because it schedules tasks on it.
        if (level.isClientSide() || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        handleRedstoneUpdate(serverLevel, pos, state);
    }

    /**
     * Detects edges by comparing the current power with the block entity's stored powered flag, so
     * repeated neighbour updates at the same power do nothing. Example: a 20-tick pulse on a
     * closed door opens it on the rising edge, and the falling edge leaves it opening. A 60-tick
     * pulse opens it, the 50-tick check marks it sustained, and the falling edge at tick 60 closes
     * the door, which settled open at tick 30.
     */
    public void handleRedstoneUpdate(ServerLevel level, BlockPos pos, BlockState state) {
        // With door linking active, ignore direct redstone to the controller.
        if (DoorControllerLinks.shouldBlockExternalRedstone(level, pos)) {
            return;
        }

        boolean powered = SiloDoorManager.isAnyPartPowered(level, pos, state.getValue(FACING));
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // Without the block entity there is no stored edge state, so the update is dropped.
        if (!(blockEntity instanceof SiloDoorBlockEntity animated)) {
            return;
        }

        boolean wasPowered = animated.wasPowered();
        if (powered == wasPowered) {
            return;
        }

        if (powered) {
            animated.setPowered(true);
            // Record if the pulse began while the door was not closed. If the pulse is later
            // interrupted before 2.5 seconds, the door is asked to close.
            animated.setPulseStartedWhileOpen(!isClosed(state));
            scheduleSustainedSignalCheck(level, pos);
            // On a rising edge a closed door opens and a settled open door is asked to close. A
            // door mid-transition only records the flags.
            if (isClosed(state)) {
                trigger(level, pos, state, true);
            } else if (isOpen(state)) {
                requestClose(level, pos, state);
            }
            return;
        }

        // On a falling edge the flags are read before they are reset below.
        long pulseDuration = animated.getCurrentPulseDuration();
        // The OR covers both a scheduled check that already marked the signal sustained and a
        // measured pulse that reached 50 ticks.
        boolean sustained = animated.isSustainedSignal() || pulseDuration >= SUSTAINED_SIGNAL_THRESHOLD_TICKS;
        boolean pulseStartedWhileOpen = animated.didPulseStartWhileOpen();
        animated.setPowered(false);
        animated.setSustainedSignal(false);
        animated.setPulseStartedWhileOpen(false);
        // A short pulse that began on a closed door does nothing here, so the door keeps going
        // toward open.
        if (sustained) {
            requestClose(level, pos, state);
        } else if (pulseStartedWhileOpen) {
            // The pulse ended before 2.5s and the door was not closed when it started: close it.
            requestClose(level, pos, state);
        }
        return;
    }

    /**
     * Flips the door toward the opposite settled state regardless of redstone. It first clears
     * every redstone timing flag and the interaction lock, so a lock that is still running cannot
     * block trigger.
     */
    public void triggerControllerToggle(ServerLevel level, BlockPos pos, BlockState state) {
        int animation = state.getValue(ANIMATION);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof SiloDoorBlockEntity animated) {
            // A button/command toggle resets the redstone timing state.
            animated.setPowered(false);
            animated.setSustainedSignal(false);
            animated.setPulseStartedWhileOpen(false);
            animated.setPendingClose(false);
            // This is a provisional value; the branch below or trigger overwrites it with the real
            // target.
            animated.setPersistedStableAnimation(2);
            animated.clearInteractionLock();
        }
        // A door that is mid-opening is snapped to settled open and then closed, because trigger
        // ignores states 1 and 3. The pending settle task then finds the state no longer equal to
        // 1 and stops.
        if (animation == 1) {
            BlockState settledOpen = state.setValue(ANIMATION, 2);
            level.setBlock(pos, settledOpen, Block.UPDATE_ALL);
            MultiblockProxyHelper.refreshControllerProxies(level, pos);
            trigger(level, pos, settledOpen, false);
        } else if (animation == 3) {
            if (blockEntity instanceof SiloDoorBlockEntity animated) {
                animated.setPersistedStableAnimation(0);
            }
            BlockState settledClosed = state.setValue(ANIMATION, 0);
            level.setBlock(pos, settledClosed, Block.UPDATE_ALL);
            MultiblockProxyHelper.refreshControllerProxies(level, pos);
            trigger(level, pos, settledClosed, true);
        } else if (animation == 0) {
            if (blockEntity instanceof SiloDoorBlockEntity animated) {
                animated.setPersistedStableAnimation(2);
            }
            trigger(level, pos, state, true);
        } else if (animation == 2) {
            if (blockEntity instanceof SiloDoorBlockEntity animated) {
                animated.setPersistedStableAnimation(0);
            }
            trigger(level, pos, state, false);
        }
    }

    /**
     * Runs 50 ticks after a rising edge. It marks the signal sustained only if the block entity
     * still reports powered and the position still holds this block.
     */
    private void scheduleSustainedSignalCheck(ServerLevel level, BlockPos pos) {
        ScheduledTaskManager.schedule(level, SUSTAINED_SIGNAL_THRESHOLD_TICKS, () -> {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (!(blockEntity instanceof SiloDoorBlockEntity animated) || !animated.wasPowered()) {
                return;
            }
            BlockState currentState = level.getBlockState(pos);
            if (currentState.getBlock() == this) {
                animated.setSustainedSignal(true);
            }
        });
    }

    /**
     * Closes the door at once if it is settled open and unlocked. A door that is already closed or
     * closing clears any pending close. A door that is opening or locked sets a pending close,
     * which the settle task in trigger consumes once the door reaches open while unpowered.
     */
    private void requestClose(ServerLevel level, BlockPos pos, BlockState state) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof SiloDoorBlockEntity animated)) {
            return;
        }
        int animation = state.getValue(ANIMATION);
        if (animation == 0 || animation == 3) {
            animated.setPendingClose(false);
            return;
        }
        if (animation == 1 || animated.isInteractionLocked()) {
            animated.setPendingClose(true);
            return;
        }
        animated.setPendingClose(false);
        trigger(level, pos, state, false);
    }

    public void requestApiState(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        // Requests for a state belonging to another block are ignored.
        // A request for the settled state the door already has is ignored as well.
        if (state.getBlock() == this && (open ? !isOpen(state) : !isClosed(state))) {
            // Transitioning states pass the check above, but trigger then ignores them.
            trigger(level, pos, state, open);
        }
    }

    /**
     * Starts a transition from a settled state. It writes 1 or 3, refreshes the proxies, plays the
     * sound, updates the block entity and schedules the settle step. Example: opening from 0
     * writes 1 now and 2 thirty ticks later.
     */
    private void trigger(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        int animation = state.getValue(ANIMATION);
        if (animation == 1 || animation == 3) {
            return;
        }
        if (isInteractionLocked(level, pos)) {
            return;
        }
        // The lock is taken before the state changes, so a second request in the same tick that
        // carries a stale settled state is still rejected.
        lockInteraction(level, pos, INTERACTION_LOCK_TICKS);
        int transitionState = open ? 1 : 3;
        int settledState = open ? 2 : 0;
        level.setBlock(pos, state.setValue(ANIMATION, transitionState), Block.UPDATE_ALL);
        MultiblockProxyHelper.refreshControllerProxies(level, pos);
        playTransitionSound(level, pos, open);
        BlockEntity triggerEntity = level.getBlockEntity(pos);
        if (triggerEntity instanceof SiloDoorBlockEntity animated) {
            animated.setPendingClose(false);
            // Record the intended final state so save/reload and chunk reloads resume the
            // correct settled visual.
            animated.setPersistedStableAnimation(settledState);
            animated.onAnimationTriggered(transitionState);
        }
        ScheduledTaskManager.schedule(level, TRANSITION_DURATION_TICKS, () -> {
            BlockState currentState = level.getBlockState(pos);
            // If the block was replaced or another path already moved the state, such as a toggle
            // snapping it, this task is stale and stops.
            if (currentState.getBlock() != this || currentState.getValue(ANIMATION) != transitionState) {
                return;
            }
            level.setBlock(pos, currentState.setValue(ANIMATION, settledState), Block.UPDATE_ALL);
            // Proxies are fully synced only when the door settles; at the start of a transition
            // only refreshControllerProxies runs.
            SiloDoorManager.syncProxyBlocks(level, pos, level.getBlockState(pos).getValue(FACING), settledState);
            MultiblockProxyHelper.refreshControllerProxies(level, pos);

            BlockEntity currentEntity = level.getBlockEntity(pos);
            if (!(currentEntity instanceof SiloDoorBlockEntity currentAnimated)) {
                return;
            }
            currentAnimated.setPersistedStableAnimation(settledState);
            currentAnimated.onAnimationTriggered(settledState);
            // A close deferred during opening runs now, unless redstone still powers the door, in
            // which case the flag stays set.
            if (settledState == 2 && currentAnimated.hasPendingClose() && !currentAnimated.wasPowered()) {
                currentAnimated.setPendingClose(false);
                trigger(level, pos, level.getBlockState(pos), false);
            }
        });
    }

    private boolean isClosed(BlockState state) {
        return state.getValue(ANIMATION) == 0;
    }

    private boolean isOpen(BlockState state) {
        return state.getValue(ANIMATION) == 2;
    }

    private void playTransitionSound(ServerLevel level, BlockPos pos, boolean open) {
        if (open) {
            playMarkerSound(level, pos, ModSounds.SILO_DOOR_OPEN.get(), SILO_SOUND_VOLUME, 1.0F);
            return;
        }
        playMarkerSound(level, pos, ModSounds.SILO_DOOR_CLOSE.get(), SILO_SOUND_VOLUME, 1.0F);
    }

    private void playMarkerSound(ServerLevel level, BlockPos pos, SoundEvent sound, float volume, float pitch) {
        // The sound is skipped if the controller is no longer at this position.
        if (level.getBlockState(pos).getBlock() != this) {
            return;
        }
        // Single-source sounds for the controller are played at its marker pos.
        level.playSound(null, pos, sound, SoundSource.BLOCKS, volume, pitch);
    }

    private boolean isInteractionLocked(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // A missing block entity counts as unlocked.
        return blockEntity instanceof SiloDoorBlockEntity animated && animated.isInteractionLocked();
    }

    private void lockInteraction(Level level, BlockPos pos, int ticks) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof SiloDoorBlockEntity animated) {
            animated.lockInteractionForTicks(ticks);
        }
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.isClientSide()) {
            return;
        }
        Direction facing = state.getValue(FACING);
        if (!SiloDoorManager.hasValidPlacement(level, pos, facing)) {
            if (!level.isClientSide()) {
                level.destroyBlock(pos, true);
            }
            return;
        }
        // Proxies are placed and synced to the placed animation value before the block entity is
        // initialised.
        SiloDoorManager.placeProxyBlocks(level, pos, facing);
        SiloDoorManager.syncProxyBlocks(level, pos, facing, state.getValue(ANIMATION));

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof SiloDoorBlockEntity animated) {
            // Persist the placed state's animation as the stable one.
            animated.setPersistedStableAnimation(state.getValue(ANIMATION));
            animated.finishPlacement();
            animated.onAnimationTriggered(state.getValue(ANIMATION));
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            // Breaking the controller by hand breaks the whole door, with the player passed along.
            SiloDoorManager.breakWholeDoor(level, pos, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        if (!level.isClientSide()) {
            // An explosion that removes the controller removes the rest of the door through
            // SiloDoorManager.
            SiloDoorManager.explodeWholeDoor(level, pos);
        }
        super.wasExploded(level, pos, explosion);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ANIMATION, SiloDoorProxyBlock.LIGHT_BLOCKING);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // State-only changes keep the same block, so ANIMATION and LIGHT_BLOCKING updates through
        // setBlock do not remove the proxies. Only a real replacement removes them.
        if (!level.isClientSide() && !state.is(newState.getBlock())) {
            SiloDoorManager.removeOwnedProxies(level, pos, state.getValue(FACING));
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation and mirroring return the state unchanged, so FACING keeps the value the proxies
        // were built for.
        return state;
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons can neither push nor pull the controller.
        return PushReaction.BLOCK;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The methods above reach this entity through instanceof checks and skip their work when
        // it is absent.
        return ModBlockEntities.SILO_DOOR.get().create(pos, state);
    }
}
