/*
 * Runs a multiblock door from one controller block whose ANIMATION value moves through closed,
 * opening, open and closing. Redstone edges, controller toggles and API requests all end in
 * trigger, which sets the moving state, refreshes the proxy blocks, plays sounds and schedules a
 * settle to the stable state. The block entity holds the shared state: last power level,
 * sustained-signal flag, whether a pulse began while not closed, a pending close, the stable
 * target and an interaction lock. A close asked for while the door is opening or locked is kept as
 * pending and runs once the door settles open with no power on.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.TechDoor1BlockEntity;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModSounds;
import hu.zennerel.util.DoorControllerLinks;
import hu.zennerel.util.MultiblockProxyHelper;
import hu.zennerel.util.ScheduledTaskManager;
import hu.zennerel.util.TechDoor1Manager;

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
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class TechDoor1Block extends NonReplaceableDoorEntityBlock implements EntityBlock {
    public static final MapCodec<TechDoor1Block> CODEC = simpleCodec(TechDoor1Block::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    // 0 = closed, 1 = opening, 2 = open, 3 = closing
    public static final IntegerProperty ANIMATION = IntegerProperty.create("animation", 0, 3);

    /**
     * A transition and the interaction lock both last 100 ticks, which is 5 seconds at 20 ticks
     * per second.
     */
    private static final int TRANSITION_DURATION_TICKS = 100;
    private static final int INTERACTION_LOCK_TICKS = 100;
    /**
     * A pulse held for at least 50 ticks counts as sustained, so its falling edge closes the door.
     */
    private static final int SUSTAINED_SIGNAL_THRESHOLD_TICKS = 50;
    private static final int OPEN_EFFECT_2_DELAY_TICKS = 1;
    /**
     * Closing plays its second sound 70 ticks in, 30 ticks before the 100-tick settle.
     */
    private static final int CLOSE_EFFECT_1_DELAY_TICKS = 70;
    private static final float HANGAR_SOUND_VOLUME = 1.0F;

    public TechDoor1Block(BlockBehaviour.Properties pProperties) {
        super(pProperties);
        registerDefaultState(defaultBlockState()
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
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The door faces back toward the player who places it.
        Direction facing = ctx.getHorizontalDirection().getOpposite();
        BlockPos controllerPos = ctx.getClickedPos();
        if (!TechDoor1Manager.hasValidPlacement(ctx.getLevel(), controllerPos, facing)) {
            // Returning null cancels placement when TechDoor1Manager finds that the full door does
            // not fit here.
            return null;
        }

        return defaultBlockState()
                .setValue(FACING, facing)
                .setValue(ANIMATION, 0);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return TechDoor1Manager.getControllerSelectionShape(state);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
        // Positions the manager marks as passable have no collision at all; the rest take their
        // shape from the manager.
        return TechDoor1Manager.isPassableAt(pLevel, pPos) ? Shapes.empty() : TechDoor1Manager.getDoorShapeAt(pLevel, pPos);
    }

    @Override
    public boolean isPathfindable(BlockState state, PathComputationType type) {
        // Mobs only path through a fully open door; a door that is opening or closing counts as
        // blocked.
        return state.hasProperty(ANIMATION) && state.getValue(ANIMATION) == 2;
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player,
                                    BlockGetter level, BlockPos pos) {
        // The value is progress per tick, so a pickaxe breaks the door in about 30 ticks and
        // anything else takes about 90, whatever the block's hardness.
        return player.getMainHandItem().getItem() instanceof PickaxeItem ? 0.033333335F : 0.011111111F;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Right-clicking does nothing here; the door is driven by redstone, controller toggles and
        // API requests.
        return InteractionResult.PASS;
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        // Redstone is handled only on the server, where the block entity state and scheduled tasks
        // live.
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            this.handleRedstoneUpdate(serverLevel, pos, state);
        }
    }

    /**
     * Acts on power edges only. On a rising edge a closed door opens and an open door is asked to
     * close. On a falling edge the door is asked to close if the pulse was sustained or began
     * while the door was not closed. Example: a 10-tick pulse on a closed door opens it and leaves
     * it open. A 60-tick pulse also opens it, but the falling edge at tick 60 finds it still
     * opening, so the close is kept pending until the door settles open.
     */
    public void handleRedstoneUpdate(ServerLevel level, BlockPos pos, BlockState state) {
        // When linked controls block external redstone, the update is dropped before the stored
        // power state changes.
        if (DoorControllerLinks.shouldBlockExternalRedstone(level, pos)) {
            return;
        }

        boolean isPowered = TechDoor1Manager.isAnyPartPowered(level, pos, state.getValue(FACING));

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof TechDoor1BlockEntity entity)) {
            return;
        }

        boolean wasPowered = entity.wasPowered();
        // Neighbour updates come without any power change, so without this check they would count
        // as repeated edges.
        if (isPowered == wasPowered) {
            return;
        }

        if (isPowered) {
            entity.setPowered(true);
            // Not closed covers opening and closing as well as open, so a pulse that starts
            // mid-animation later asks for a close.
            entity.setPulseStartedWhileOpen(!isClosed(state));
            this.scheduleSustainedSignalCheck(level, pos);

            if (isClosed(state)) {
                this.trigger(level, pos, state, true);
            } else if (isOpen(state)) {
                this.requestClose(level, pos, state);
            }
            return;
        }

        long pulseDurationTicks = entity.getCurrentPulseDuration();
        // Either the scheduled 50-tick check has already set the flag, or the block entity's
        // measured pulse length reaches the threshold.
        boolean sustainedSignal = entity.isSustainedSignal() || pulseDurationTicks >= SUSTAINED_SIGNAL_THRESHOLD_TICKS;
        boolean pulseStartedWhileOpen = entity.didPulseStartWhileOpen();

        // Redstone tracking is reset before acting, so the next rising edge starts clean.
        entity.setPowered(false);
        entity.setSustainedSignal(false);
        entity.setPulseStartedWhileOpen(false);

        if (sustainedSignal) {
            this.requestClose(level, pos, state);
        } else if (pulseStartedWhileOpen) {
            this.requestClose(level, pos, state);
        }
    }

    /**
     * Clears redstone tracking, any pending close and the lock so that trigger cannot be refused.
     * A door in the middle of moving is snapped to the state it was heading for and then sent back
     * the other way. A settled door is sent to the opposite state.
     */
    public void triggerControllerToggle(ServerLevel level, BlockPos controllerPos, BlockState state) {
        int animation = state.getValue(ANIMATION);
        BlockEntity blockEntity = level.getBlockEntity(controllerPos);

        if (blockEntity instanceof TechDoor1BlockEntity entity) {
            entity.setPowered(false);
            entity.setSustainedSignal(false);
            entity.setPulseStartedWhileOpen(false);
            entity.setPendingClose(false);
            entity.setPersistedStableAnimation(2);
            entity.clearInteractionLock();
        }

        // Opening is cut short: the door is set fully open and then closes. The settle task still
        // queued for the opening sees the state has changed and does nothing.
        if (animation == 1) {
            BlockState stableOpenState = state.setValue(ANIMATION, 2);
            level.setBlock(controllerPos, stableOpenState, 3);
            // Proxies are refreshed after every ANIMATION change so the other parts of the door
            // follow the controller.
            MultiblockProxyHelper.refreshControllerProxies(level, controllerPos);
            this.trigger(level, controllerPos, stableOpenState, false);
            return;
        }

        // Closing is cut short: the door is set fully closed and then opens again.
        if (animation == 3) {
            if (blockEntity instanceof TechDoor1BlockEntity entity) {
                entity.setPersistedStableAnimation(0);
            }
            BlockState stableClosedState = state.setValue(ANIMATION, 0);
            level.setBlock(controllerPos, stableClosedState, 3);
            MultiblockProxyHelper.refreshControllerProxies(level, controllerPos);
            this.trigger(level, controllerPos, stableClosedState, true);
            return;
        }

        if (animation == 0) {
            if (blockEntity instanceof TechDoor1BlockEntity entity) {
                entity.setPersistedStableAnimation(2);
            }
            this.trigger(level, controllerPos, state, true);
            return;
        }

        if (animation == 2) {
            if (blockEntity instanceof TechDoor1BlockEntity entity) {
                entity.setPersistedStableAnimation(0);
            }
            this.trigger(level, controllerPos, state, false);
        }
    }

    /**
     * After 50 ticks, marks the signal as sustained if power is still on and this door is still at
     * the position.
     */
    private void scheduleSustainedSignalCheck(ServerLevel level, BlockPos pos) {
        ScheduledTaskManager.schedule(level, SUSTAINED_SIGNAL_THRESHOLD_TICKS, () -> {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (!(blockEntity instanceof TechDoor1BlockEntity entity) || !entity.wasPowered()) {
                return;
            }

            BlockState currentState = level.getBlockState(pos);
            if (currentState.getBlock() != this) {
                return;
            }

            entity.setSustainedSignal(true);
        });
    }

    /**
     * Closed or closing needs no close, so any pending close is dropped. An opening or locked door
     * stores the request instead of losing it. Otherwise the door closes now.
     */
    private void requestClose(ServerLevel level, BlockPos pos, BlockState state) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof TechDoor1BlockEntity entity)) {
            return;
        }

        int animation = state.getValue(ANIMATION);
        if (animation == 0 || animation == 3) {
            entity.setPendingClose(false);
            return;
        }

        if (animation == 1 || entity.isInteractionLocked()) {
            entity.setPendingClose(true);
            return;
        }

        entity.setPendingClose(false);
        this.trigger(level, pos, state, false);
    }

    /**
     * Ignores states from other blocks, so a stale state cannot drive this door, and requests for
     * the settled state the door already has.
     */
    public void requestApiState(ServerLevel level, BlockPos controllerPos, BlockState controllerState, boolean open) {
        if (controllerState.getBlock() != this || (open ? this.isOpen(controllerState) : this.isClosed(controllerState))) {
            return;
        }

        // Requests made while the door is moving reach trigger, which ignores them.
        this.trigger(level, controllerPos, controllerState, open);
    }

    private void trigger(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        int currentAnimation = state.getValue(ANIMATION);
        // A door already moving or still locked ignores new requests, so a transition cannot be
        // restarted halfway.
        if (currentAnimation == 1 || currentAnimation == 3 || isInteractionLocked(level, pos)) {
            return;
        }

        // The lock is as long as the transition, so the door cannot be triggered again until about
        // when it settles.
        this.lockInteraction(level, pos, INTERACTION_LOCK_TICKS);

        int animatingState = open ? 1 : 3;
        int stableState = open ? 2 : 0;

        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(pos, state.setValue(ANIMATION, animatingState), 3);
        MultiblockProxyHelper.refreshControllerProxies(level, pos);
        this.playTransitionSound(level, pos, open);

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof TechDoor1BlockEntity entity) {
            entity.setPendingClose(false);
            // The stable target is stored as soon as the door starts moving, before the animation
            // ends.
            entity.setPersistedStableAnimation(stableState);
            entity.onAnimationTriggered(animatingState);
        }

        ScheduledTaskManager.schedule(level, TRANSITION_DURATION_TICKS, () -> {
            BlockState currentState = level.getBlockState(pos);
            // Skips the settle if the block was replaced or its state has moved on, for example
            // after a controller toggle.
            if (currentState.getBlock() != this || currentState.getValue(ANIMATION) != animatingState) {
                return;
            }

            level.setBlock(pos, currentState.setValue(ANIMATION, stableState), 3);
            MultiblockProxyHelper.refreshControllerProxies(level, pos);

            BlockEntity currentBlockEntity = level.getBlockEntity(pos);
            if (currentBlockEntity instanceof TechDoor1BlockEntity currentEntity) {
                currentEntity.setPersistedStableAnimation(stableState);
                currentEntity.onAnimationTriggered(stableState);

                // A pending close is carried out only once the door is fully open and power is
                // off. While power stays on, the falling edge handles the close.
                if (stableState == 2 && currentEntity.hasPendingClose() && !currentEntity.wasPowered()) {
                    currentEntity.setPendingClose(false);
                    // The state is read again because setBlock has just replaced it.
                    this.trigger(level, pos, level.getBlockState(pos), false);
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
     * Opening plays sound 1 and then sound 2 one tick later. Closing plays sound 3 and then sound
     * 1 after 70 ticks.
     */
    private void playTransitionSound(ServerLevel level, BlockPos pos, boolean open) {
        if (open) {
            this.playMarkerSound(level, pos, ModSounds.TECH_DOOR1_1.get(), HANGAR_SOUND_VOLUME, 1.0F);
            ScheduledTaskManager.schedule(level, OPEN_EFFECT_2_DELAY_TICKS, () ->
                    this.playMarkerSound(level, pos, ModSounds.TECH_DOOR1_2.get(), HANGAR_SOUND_VOLUME, 1.0F));
            return;
        }

        this.playMarkerSound(level, pos, ModSounds.TECH_DOOR1_3.get(), HANGAR_SOUND_VOLUME, 1.0F);
        ScheduledTaskManager.schedule(level, CLOSE_EFFECT_1_DELAY_TICKS, () ->
                this.playMarkerSound(level, pos, ModSounds.TECH_DOOR1_1.get(), HANGAR_SOUND_VOLUME, 1.0F));
    }

    private void playMarkerSound(ServerLevel level, BlockPos pos, SoundEvent sound, float volume, float pitch) {
        BlockState currentState = level.getBlockState(pos);
        // A delayed sound is skipped if the door has been removed in the meantime.
        if (currentState.getBlock() != this) {
            return;
        }

        // A null player sends the sound to every nearby player, including the one who caused it.
        level.playSound(null, pos, sound, SoundSource.BLOCKS, volume, pitch);
    }

    private boolean isInteractionLocked(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // Without the expected block entity the door counts as unlocked.
        return blockEntity instanceof TechDoor1BlockEntity entity && entity.isInteractionLocked();
    }

    private void lockInteraction(Level level, BlockPos pos, int durationTicks) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof TechDoor1BlockEntity entity) {
            entity.lockInteractionForTicks(durationTicks);
        }
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        Direction facing = state.getValue(FACING);

        // Placement is checked again here because the world may have changed since
        // getStateForPlacement; a failed door is broken on the server with its drop.
        if (!TechDoor1Manager.hasValidPlacement(level, pos, facing)) {
            if (!level.isClientSide()) {
                level.destroyBlock(pos, true);
            }
            return;
        }

        // Adds the rest of the multiblock around the controller.
        TechDoor1Manager.placeProxyBlocks(level, pos, facing);

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof TechDoor1BlockEntity entity) {
            // Brings the block entity into line with the placed state, which is closed from
            // placement.
            entity.setPersistedStableAnimation(state.getValue(ANIMATION));
            entity.onAnimationTriggered(state.getValue(ANIMATION));
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            // Breaking the controller takes down the whole door on the server; the breaking player
            // is passed on to the manager.
            TechDoor1Manager.breakWholeDoor(level, pos, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        if (!level.isClientSide()) {
            // An explosion at the controller removes every part of the door on the server.
            TechDoor1Manager.explodeWholeDoor(level, pos);
        }
        super.wasExploded(level, pos, explosion);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> pBuilder) {
        pBuilder.add(FACING, ANIMATION);
    }

    @Override
    public BlockState rotate(BlockState pState, Rotation pRot) {
        return pState.setValue(FACING, pRot.rotate(pState.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState pState, Mirror pMirror) {
        // Mirroring is expressed as the rotation that the mirror gives for the current facing.
        return pState.rotate(pMirror.getRotation(pState.getValue(FACING)));
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos blockPos, BlockState blockState) {
        return ModBlockEntities.TECH_DOOR1.get().create(blockPos, blockState);
    }
}
