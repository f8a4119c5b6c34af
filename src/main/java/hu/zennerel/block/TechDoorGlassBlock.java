/*
 * Controls the main block of a multi-block glass door. Its block state holds the facing, a
 * four-step ANIMATION value and a PHYSICS_PASSABLE flag, while its TechDoorGlassBlockEntity holds
 * the power, pulse, pending-close and lock bookkeeping. Clicks and redstone edges end in trigger,
 * which switches the state to opening or closing and schedules a task that settles it to open or
 * closed after TRANSITION_DURATION_TICKS. While a transition or the interaction lock is active,
 * trigger ignores requests, so a close asked for too early is stored as a pending close and
 * replayed once the door settles open. Placement, breaking and explosions are handed to
 * TechDoorGlassManager so the proxy parts follow the main block.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.TechDoorGlassBlockEntity;
import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModSounds;
import hu.zennerel.util.DoorControllerLinks;
import hu.zennerel.util.MultiblockProxyHelper;
import hu.zennerel.util.ScheduledTaskManager;
import hu.zennerel.util.TechDoorGlassManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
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
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class TechDoorGlassBlock extends NonReplaceableDoorEntityBlock implements EntityBlock {
    public static final MapCodec<TechDoorGlassBlock> CODEC = simpleCodec(TechDoorGlassBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * This is the same property object TechDoor1Block uses, so its allowed range is defined there.
     */
    public static final IntegerProperty ANIMATION = TechDoor1Block.ANIMATION;
    /**
     * When true, the block has no collision and counts as pathfindable. trigger sets it to the
     * target direction at the start of a transition, so the door is already passable while opening
     * and solid as soon as closing begins.
     */
    public static final BooleanProperty PHYSICS_PASSABLE = BooleanProperty.create("physics_passable");

    /**
     * This is the delay before the scheduled task moves ANIMATION from 1 to 2, or from 3 to 0.
     */
    private static final int TRANSITION_DURATION_TICKS = 20;
    /**
     * The lock lasts as long as one transition, so clicks during an animation are refused.
     */
    private static final int INTERACTION_LOCK_TICKS = TRANSITION_DURATION_TICKS;
    /**
     * A redstone pulse of at least 50 ticks (2.5 seconds at 20 ticks per second) counts as a
     * sustained signal, which closes the door again when the power drops.
     */
    private static final int SUSTAINED_SIGNAL_THRESHOLD_TICKS = 50;
    private static final float HANGAR_SOUND_VOLUME = 0.65F;

    /**
     * New blocks start facing north, closed and solid.
     */
    public TechDoorGlassBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(ANIMATION, 0)
                .setValue(PHYSICS_PASSABLE, false));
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
        // The door faces back toward the player who places it.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos pos = context.getClickedPos();
        // Returning null cancels the placement when the manager finds no room for the whole door.
        if (!TechDoorGlassManager.hasValidPlacement(context.getLevel(), pos, facing)) {
            return null;
        }
        return defaultBlockState()
                .setValue(FACING, facing)
                .setValue(ANIMATION, 0)
                .setValue(PHYSICS_PASSABLE, false);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return TechDoorGlassManager.getControllerSelectionShape(state);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A passable door is empty for every entity. Otherwise the collision shape comes from the
        // manager for this position rather than from the state alone.
        if (state.getValue(PHYSICS_PASSABLE)) {
            return Shapes.empty();
        }
        return TechDoorGlassManager.getDoorCollisionShapeAt(level, pos);
    }

    @Override
    public boolean isPathfindable(BlockState state, PathComputationType type) {
        return state.getValue(PHYSICS_PASSABLE);
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // The value is progress per tick, so a pickaxe breaks the door in about 30 ticks and
        // anything else takes about 90.
        return player.getMainHandItem().getItem() instanceof PickaxeItem ? 1.0F / 30.0F : 1.0F / 90.0F;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // This toggles the door, so a closed door opens and an open door closes. Mid-transition
        // states ask to open, but trigger rejects the request.
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            triggerManual(serverLevel, pos, state, !isOpen(state));
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // The debug tool is not handled here and falls through to the default block interaction.
        if (ProxyDebugToolItem.isDebugTool(stack)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            triggerManual(serverLevel, pos, state, !isOpen(state));
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos,
            boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            handleRedstoneUpdate(serverLevel, pos, state);
        }
    }

    /**
     * Reacts only to power edges. It compares the current power of every door part with the
     * powered flag stored on the block entity and returns when they match, so repeated neighbour
     * updates at the same power do nothing. It returns early while DoorControllerLinks blocks
     * external redstone for this position, and does nothing without a TechDoorGlassBlockEntity.
     */
    public void handleRedstoneUpdate(ServerLevel level, BlockPos pos, BlockState state) {
        if (DoorControllerLinks.shouldBlockExternalRedstone(level, pos)) {
            return;
        }

        boolean powered = TechDoorGlassManager.isAnyPartPowered(level, pos, state.getValue(FACING));
        var blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof TechDoorGlassBlockEntity animated) {
            boolean wasPowered = animated.wasPowered();
            if (powered == wasPowered) {
                return;
            }

            // On a rising edge, it records whether the door was anything but closed, which
            // includes mid-transition states. A closed door opens and a fully open door is asked
            // to close. A door that is mid-transition only has its flags updated.
            if (powered) {
                animated.setPowered(true);
                animated.setPulseStartedWhileOpen(!isClosed(state));
                scheduleSustainedSignalCheck(level, pos);
                if (isClosed(state)) {
                    trigger(level, pos, state, true);
                } else if (isOpen(state)) {
                    requestClose(level, pos, state);
                }
                return;
            }

            // On a falling edge, the pulse counts as sustained if the scheduled check already
            // flagged it or it lasted at least 50 ticks. For example, a 10-tick pulse that opened
            // a closed door leaves it open, but a 60-tick pulse closes it on release.
            long pulseDuration = animated.getCurrentPulseDuration();
            boolean sustained = animated.isSustainedSignal() || pulseDuration >= SUSTAINED_SIGNAL_THRESHOLD_TICKS;
            boolean pulseStartedWhileOpen = animated.didPulseStartWhileOpen();
            // All three flags are cleared before any close request, so the next pulse is judged
            // from a clean slate.
            animated.setPowered(false);
            animated.setSustainedSignal(false);
            animated.setPulseStartedWhileOpen(false);
            if (sustained || pulseStartedWhileOpen) {
                requestClose(level, pos, state);
            }
        }
    }

    /**
     * After SUSTAINED_SIGNAL_THRESHOLD_TICKS, this marks the signal as sustained, but only if the
     * block entity still reports power and this block still occupies the position.
     */
    private void scheduleSustainedSignalCheck(ServerLevel level, BlockPos pos) {
        ScheduledTaskManager.schedule(level, SUSTAINED_SIGNAL_THRESHOLD_TICKS, () -> {
            var blockEntity = level.getBlockEntity(pos);
            if (!(blockEntity instanceof TechDoorGlassBlockEntity animated) || !animated.wasPowered()) {
                return;
            }
            BlockState currentState = level.getBlockState(pos);
            if (currentState.getBlock() == this) {
                animated.setSustainedSignal(true);
            }
        });
    }

    /**
     * A closed (0) or closing (3) door needs no close, so any pending close is dropped. An opening
     * door, or one still locked, stores the request instead, and the settle task in trigger
     * replays it. Only a settled open door that is not locked starts closing at once.
     */
    private void requestClose(ServerLevel level, BlockPos pos, BlockState state) {
        var blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof TechDoorGlassBlockEntity animated)) {
            return;
        }

        int animation = state.getValue(ANIMATION);
        if (animation == 0 || animation == 3) {
            animated.setPendingClose(false);
            return;
        }

        // Still opening or locked: close once the door has settled open.
        if (animation == 1 || animated.isInteractionLocked()) {
            animated.setPendingClose(true);
            return;
        }

        animated.setPendingClose(false);
        trigger(level, pos, state, false);
    }

    /**
     * This is the public entry point used by the click handlers. It applies the same transition
     * and lock checks as redstone.
     */
    public void triggerManual(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        trigger(level, pos, state, open);
    }

    // ANIMATION: 0 closed, 1 opening, 2 open, 3 closing.
    private void trigger(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        int animation = state.getValue(ANIMATION);
        // Transition states and an active lock both reject the request, so a door cannot be
        // reversed in mid-animation.
        if (animation == 1 || animation == 3 || isInteractionLocked(level, pos)) {
            return;
        }
        // The lock is set before the state change, so re-entrant calls during this update see the
        // door as locked.
        lockInteraction(level, pos, INTERACTION_LOCK_TICKS);

        // For example, open=true gives transition 1 and then 2, while open=false gives 3 and then
        // 0.
        int transition = open ? 1 : 3;
        int next = open ? 2 : 0;
        level.setBlock(pos, state.setValue(ANIMATION, transition).setValue(PHYSICS_PASSABLE, open), Block.UPDATE_ALL);
        // The proxies are refreshed right after the state change so they pick up the new
        // passability.
        MultiblockProxyHelper.refreshControllerProxies(level, pos);
        playTransitionSound(level, pos, open);

        var controller = level.getBlockEntity(pos);
        if (controller instanceof TechDoorGlassBlockEntity animated) {
            animated.setPendingClose(false);
            // The settle value is recorded on the block entity as soon as the transition starts.
            animated.setPersistedStableAnimation(next);
            animated.onAnimationTriggered(transition);
        }

        ScheduledTaskManager.schedule(level, TRANSITION_DURATION_TICKS, () -> {
            BlockState currentState = level.getBlockState(pos);
            // The task is skipped if the block was replaced, or its animation no longer equals the
            // transition this task started. That stops a late task from overwriting a newer state.
            if (currentState.getBlock() != this || currentState.getValue(ANIMATION) != transition) {
                return;
            }
            level.setBlock(pos, currentState.setValue(ANIMATION, next).setValue(PHYSICS_PASSABLE, open), Block.UPDATE_ALL);
            MultiblockProxyHelper.refreshControllerProxies(level, pos);
            // Proxy blocks are synced with the current facing between two proxy refreshes.
            TechDoorGlassManager.syncProxyBlocks(level, pos, level.getBlockState(pos).getValue(FACING));
            MultiblockProxyHelper.refreshControllerProxies(level, pos);
            var currentController = level.getBlockEntity(pos);
            if (currentController instanceof TechDoorGlassBlockEntity currentAnimated) {
                currentAnimated.setPersistedStableAnimation(next);
                currentAnimated.onAnimationTriggered(next);
                // A pending close is replayed only once the door is fully open and unpowered.
                // While power is on, the flag stays set and the falling edge in
                // handleRedstoneUpdate deals with it.
                if (next == 2 && currentAnimated.hasPendingClose() && !currentAnimated.wasPowered()) {
                    currentAnimated.setPendingClose(false);
                    trigger(level, pos, level.getBlockState(pos), false);
                }
            }
        });
    }

    private boolean isClosed(BlockState state) {
        return state.getValue(ANIMATION) == 0;
    }

    private boolean isOpen(BlockState state) {
        return state.getValue(ANIMATION) == 2;
    }

    /**
     * Both directions play TECH_DOOR_GLASS at HANGAR_SOUND_VOLUME and normal pitch.
     */
    private void playTransitionSound(ServerLevel level, BlockPos pos, boolean open) {
        if (open) {
            playMarkerSound(level, pos, ModSounds.TECH_DOOR_GLASS.get(), HANGAR_SOUND_VOLUME, 1.0F);
        } else {
            playMarkerSound(level, pos, ModSounds.TECH_DOOR_GLASS.get(), HANGAR_SOUND_VOLUME, 1.0F);
        }
    }

    private void playMarkerSound(ServerLevel level, BlockPos pos, SoundEvent sound, float volume, float pitch) {
        // The sound plays only while this block still stands at the position. A null player sends
        // it to every nearby listener.
        if (level.getBlockState(pos).getBlock() == this) {
            level.playSound(null, pos, sound, SoundSource.BLOCKS, volume, pitch);
        }
    }

    /**
     * A missing or foreign block entity counts as unlocked.
     */
    private boolean isInteractionLocked(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof TechDoorGlassBlockEntity animated && animated.isInteractionLocked();
    }

    /**
     * Without a TechDoorGlassBlockEntity, the lock is silently skipped.
     */
    private void lockInteraction(Level level, BlockPos pos, int ticks) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof TechDoorGlassBlockEntity animated) {
            animated.lockInteractionForTicks(ticks);
        }
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        Direction facing = state.getValue(FACING);
        // Placement is checked again here. When the door no longer fits, the server breaks the
        // block with drops and places no proxies.
        if (!TechDoorGlassManager.hasValidPlacement(level, pos, facing)) {
            if (!level.isClientSide()) {
                level.destroyBlock(pos, true);
            }
            return;
        }

        // Proxies are placed first, then the block entity is seeded with the placed animation
        // value as both its persisted and current animation.
        TechDoorGlassManager.placeProxyBlocks(level, pos, facing);
        var blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof TechDoorGlassBlockEntity animated) {
            animated.setPersistedStableAnimation(state.getValue(ANIMATION));
            animated.onAnimationTriggered(state.getValue(ANIMATION));
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            // The server removes every part of the door before the normal break handling for this
            // block runs.
            TechDoorGlassManager.breakWholeDoor(level, pos, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        if (!level.isClientSide()) {
            TechDoorGlassManager.explodeWholeDoor(level, pos);
        }
        super.wasExploded(level, pos, explosion);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ANIMATION, PHYSICS_PASSABLE);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation and mirroring leave the state unchanged, so structure transforms never turn the
        // door.
        return state;
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons cannot push or pull the door.
        return PushReaction.BLOCK;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return ModBlockEntities.TECH_DOOR_GLASS.get().create(pos, state);
    }
}
