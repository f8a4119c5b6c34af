/*
 * Controller block of a plasma door whose full footprint is covered by proxy blocks that
 * PlasmaDoorManager places, shapes and removes. Opening and closing follow a four-value ANIMATION
 * cycle. Player use and redstone edges both go through trigger, which writes a transition state,
 * refreshes the proxies, plays a sound and schedules the settled state two ticks later. The
 * PlasmaDoorBlockEntity at the controller holds the per-door state shared across these calls: the
 * last-powered flag, the interaction lock and the persisted stable animation. Collision and
 * pathfinding follow PHYSICS_PASSABLE, and breaking or exploding the controller removes the whole
 * door through the manager.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.PlasmaDoorBlockEntity;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModSounds;
import hu.zennerel.util.MultiblockProxyHelper;
import hu.zennerel.util.PlasmaDoorManager;
import hu.zennerel.util.ScheduledTaskManager;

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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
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

/**
 * Plasma-ajtó blokk
 * 
 * Proxy blokkokat használ az ajtó méretéhez.
 */
public class PlasmaDoorBlock extends NonReplaceableDoorEntityBlock implements EntityBlock {
    public static final MapCodec<PlasmaDoorBlock> CODEC = simpleCodec(PlasmaDoorBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Door cycle as trigger and the open/closed checks read it: 0 is closed and settled, 1
     * opening, 2 open and settled, 3 closing. Only 0 and 2 accept a new trigger.
     */
    public static final IntegerProperty ANIMATION = IntegerProperty.create("animation", 0, 3);
    /**
     * This class sets it false at construction and placement and otherwise carries it through
     * state changes untouched.
     */
    public static final BooleanProperty ORIGINAL_TEXTURE = BooleanProperty.create("original_texture");
    /**
     * Set to the requested target at the start of a transition. An opening door stops colliding
     * and becomes pathfindable at once, while a closing door turns solid at once rather than after
     * the two-tick transition.
     */
    public static final BooleanProperty PHYSICS_PASSABLE = BooleanProperty.create("physics_passable");
    /**
     * Three ticks against the two-tick transition below, so the lock runs one tick longer than the
     * transition it guards.
     */
    private static final int INTERACTION_LOCK_TICKS = 3;
    private static final int TRANSITION_DURATION_TICKS = 2;
    private static final float PLASMA_SOUND_VOLUME = 0.64f;

    /**
     * The default state is a closed, settled, solid door facing north.
     */
    public PlasmaDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(ANIMATION, 0)
                .setValue(PHYSICS_PASSABLE, false)
                .setValue(ORIGINAL_TEXTURE, false));
    }

    @Override
    protected @org.jspecify.annotations.NonNull MapCodec<? extends NonReplaceableDoorEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public @org.jspecify.annotations.NonNull RenderShape getRenderShape(@org.jspecify.annotations.NonNull BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the placer: a player looking north gets a door whose FACING is south.
        final Direction facing = context.getHorizontalDirection().getOpposite();
        final BlockPos pos = context.getClickedPos();

        // Returning null makes the game cancel the placement, so neither the block nor any proxies
        // are put down when the manager rejects the position.
        if (!PlasmaDoorManager.hasValidPlacement(context.getLevel(), pos)) {
            return null;
        }

        return this.defaultBlockState()
                .setValue(FACING, facing)
                .setValue(ANIMATION, 0)
                .setValue(PHYSICS_PASSABLE, false)
                .setValue(ORIGINAL_TEXTURE, false);
    }

    @Override
    public @org.jspecify.annotations.NonNull VoxelShape getShape(BlockState state, @org.jspecify.annotations.NonNull BlockGetter level, @org.jspecify.annotations.NonNull BlockPos pos, @org.jspecify.annotations.NonNull CollisionContext context) {
        // The outline is whatever the manager computes for the door at this position; the block
        // state is not consulted.
        return PlasmaDoorManager.getDoorShapeAt(level, pos);
    }

    @Override
    public @org.jspecify.annotations.NonNull VoxelShape getCollisionShape(BlockState state, @org.jspecify.annotations.NonNull BlockGetter level, @org.jspecify.annotations.NonNull BlockPos pos, @org.jspecify.annotations.NonNull CollisionContext context) {
        // The passable flag is checked first. Otherwise an open door, as the manager judges it, is
        // empty only for entity collision contexts, and every other context gets the full door
        // shape.
        if (state.getValue(PHYSICS_PASSABLE)) {
            return Shapes.empty();
        }
        return PlasmaDoorManager.isOpenAt(level, pos) && context instanceof EntityCollisionContext
                ? Shapes.empty()
                : PlasmaDoorManager.getDoorShapeAt(level, pos);
    }

    @Override
    public boolean isPathfindable(BlockState state, @org.jspecify.annotations.NonNull PathComputationType type) {
        // Mobs route through the door only once the flag is set, which happens at the start of an
        // opening transition.
        return state.getValue(PHYSICS_PASSABLE);
    }

    @Override
    public boolean canEntityDestroy(BlockState state, @org.jspecify.annotations.NonNull BlockGetter level, @org.jspecify.annotations.NonNull BlockPos pos, @org.jspecify.annotations.NonNull Entity entity) {
        return false;
    }

    @Override
    public float getDestroyProgress(BlockState state, @org.jspecify.annotations.NonNull Player player, @org.jspecify.annotations.NonNull BlockGetter level, @org.jspecify.annotations.NonNull BlockPos pos) {
        // Csákánnyal gyorsabban bányászható.
        return player.getMainHandItem().getItem() instanceof PickaxeItem ? 0.025f : 0.01f;
    }

    @Override
    public @org.jspecify.annotations.NonNull InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, @org.jspecify.annotations.NonNull BlockHitResult hit) {
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // The requested direction is the opposite of the settled open state: 0 asks to open
            // and 2 asks to close. Values 1 and 3 also ask to open, but trigger discards them.
            trigger(serverLevel, pos, state, !isOpen(state));
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, @org.jspecify.annotations.NonNull Block neighborBlock, @org.jspecify.annotations.NonNull BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // Redstone is evaluated on the server only, after the superclass has handled the
            // neighbour change.
            handleRedstoneUpdate(serverLevel, pos, state);
        }
    }

    /**
     * Acts on power edges, not levels. Powering a closed door opens it and removing power from an
     * open door closes it. Steady power, or an edge that meets the wrong settled state, triggers
     * nothing.
     */
    public void handleRedstoneUpdate(ServerLevel level, BlockPos pos, BlockState state) {
        final boolean powered = PlasmaDoorManager.isAnyPartPowered(level, pos);
        // This is read from the block entity. Without one it reads false and the write below is
        // dropped, so every powered update counts as a rising edge.
        final boolean wasPowered = wasLastPowered(level, pos);

        // The stored flag follows every change even when no trigger follows. An edge that arrives
        // while the door is at 1 or 3 is recorded and not replayed after it settles.
        if (powered != wasPowered) {
            setLastPowered(level, pos, powered);
        }

        // Example: the flag is false and the door is at 0. A neighbour update finds power, the
        // flag becomes true and the door opens. Later updates that still find power change
        // nothing.
        if (powered && !wasPowered && isClosed(state)) {
            trigger(level, pos, state, true);
        } else if (!powered && wasPowered && isOpen(state)) {
            trigger(level, pos, state, false);
        }
    }

    /**
     * Returns without effect while the door is mid-transition or locked. Otherwise it writes the
     * transition value at once and the settled value two ticks later, keeping the block, the
     * proxies and the block entity in step at both points.
     */
    public void trigger(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        final int animationState = state.getValue(ANIMATION);
        // Both guards read the block entity; when it is missing, only the animation value can
        // block the call.
        if (animationState == 1 || animationState == 3 || isInteractionLocked(level, pos)) {
            return;
        }

        // The lock is taken before any state write, so calls that arrive during the next three
        // ticks are rejected by the guard above.
        lockInteraction(level, pos, INTERACTION_LOCK_TICKS);
        final int transitionState = open ? 1 : 3;
        final int settledState = open ? 2 : 0;

        level.setBlock(pos, state.setValue(ANIMATION, transitionState).setValue(PHYSICS_PASSABLE, open), Block.UPDATE_ALL);
        // Proxies copy the controller's state, so they are refreshed after each state write.
        MultiblockProxyHelper.refreshControllerProxies(level, pos);
        // The sound is played after the state write; playMarkerSound plays it only while this
        // block is still at pos.
        playTransitionSound(level, pos, open);
        final BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof PlasmaDoorBlockEntity animated) {
            // The block entity receives the value the door will settle on while the transition
            // animation starts.
            animated.setPersistedStableAnimation(settledState);
            animated.onAnimationTriggered(transitionState);
        }

        // Runs two ticks later. The closure captures pos, open and both animation values, not the
        // block entity.
        ScheduledTaskManager.schedule(level, TRANSITION_DURATION_TICKS, () -> {
            final BlockState currentState = level.getBlockState(pos);
            // Does nothing if the block was replaced or its animation moved away from this
            // transition in the meantime, for example when the door is broken within the two
            // ticks.
            if (currentState.getBlock() != this || currentState.getValue(ANIMATION) != transitionState) {
                return;
            }

            // The settled write repeats the passable value set at the start and refreshes the
            // proxies again.
            level.setBlock(pos, currentState.setValue(ANIMATION, settledState).setValue(PHYSICS_PASSABLE, open), Block.UPDATE_ALL);
            MultiblockProxyHelper.refreshControllerProxies(level, pos);

            final BlockEntity currentEntity = level.getBlockEntity(pos);
            if (currentEntity instanceof PlasmaDoorBlockEntity currentAnimated) {
                currentAnimated.setPersistedStableAnimation(settledState);
                currentAnimated.onAnimationTriggered(settledState);
            }
        });
    }

    private void playTransitionSound(ServerLevel level, BlockPos pos, boolean open) {
        playMarkerSound(level, pos, open
                ? ModSounds.PLASMA_DOOR_OPEN.get()
                : ModSounds.PLASMA_DOOR_CLOSE.get(), PLASMA_SOUND_VOLUME, 1.0f);
    }

    private void playMarkerSound(ServerLevel level, BlockPos pos, SoundEvent sound, float volume, float pitch) {
        // A null player makes the server send the sound to every nearby player, including the one
        // who used the door.
        if (level.getBlockState(pos).getBlock() == this) {
            level.playSound(null, pos, sound, SoundSource.BLOCKS, volume, pitch);
        }
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @org.jspecify.annotations.Nullable LivingEntity placer, @org.jspecify.annotations.NonNull ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        
        // Proxy blokkokat helyezünk az ajtó méretét fedő összes pozícióra
        if (!PlasmaDoorManager.hasValidPlacement(level, pos)) {
            if (!level.isClientSide()) {
                level.destroyBlock(pos, true);
            }
            return;
        }

        // This call runs on whichever side reached this point, with no side check.
        PlasmaDoorManager.placeProxyBlocks(level, pos);
        final BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof PlasmaDoorBlockEntity animated) {
            // Brings the block entity in line with the placed animation value, which is 0 from
            // getStateForPlacement.
            animated.setPersistedStableAnimation(state.getValue(ANIMATION));
            animated.onAnimationTriggered(state.getValue(ANIMATION));
        }
    }

    @Override
    public @org.jspecify.annotations.NonNull BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, @org.jspecify.annotations.NonNull Player player) {
        if (!level.isClientSide()) {
            // The manager tears down the whole door on the server before the superclass handles
            // this block.
            PlasmaDoorManager.breakWholeDoor(level, pos, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void wasExploded(@org.jspecify.annotations.NonNull Level level, @org.jspecify.annotations.NonNull BlockPos pos, @org.jspecify.annotations.NonNull Explosion explosion) {
        if (!level.isClientSide()) {
            // Explosions remove the whole door through the manager, as player breaking does.
            PlasmaDoorManager.explodeWholeDoor(level, pos);
        }
        super.wasExploded(level, pos, explosion);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.@org.jspecify.annotations.NonNull Builder<Block, BlockState> builder) {
        builder.add(FACING, ANIMATION, PHYSICS_PASSABLE, ORIGINAL_TEXTURE);
    }

    @Override
    public @org.jspecify.annotations.NonNull BlockState rotate(BlockState state, @org.jspecify.annotations.NonNull Rotation rotation) {
        // Structure rotation and mirroring leave FACING as it was placed.
        return state;
    }

    @Override
    public @org.jspecify.annotations.NonNull BlockState mirror(BlockState state, @org.jspecify.annotations.NonNull Mirror mirror) {
        return state;
    }

    @Override
    public @org.jspecify.annotations.NonNull PushReaction getPistonPushReaction(@org.jspecify.annotations.NonNull BlockState state) {
        // Pistons cannot push the door, so the controller and its proxies cannot be moved apart.
        return PushReaction.BLOCK;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return ModBlockEntities.PLASMA_DOOR.get().create(pos, state);
    }

    /**
     * Only the settled open value counts; 1 and 3 are neither open nor closed.
     */
    private boolean isOpen(BlockState state) {
        return state.getValue(ANIMATION) == 2;
    }

    private boolean isClosed(BlockState state) {
        return state.getValue(ANIMATION) == 0;
    }

    private boolean wasLastPowered(Level level, BlockPos pos) {
        final BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof PlasmaDoorBlockEntity animated && animated.wasLastPowered();
    }

    private void setLastPowered(Level level, BlockPos pos, boolean powered) {
        final BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof PlasmaDoorBlockEntity animated) {
            animated.setLastPowered(powered);
        }
    }

    /**
     * A missing block entity reads as unlocked.
     */
    private boolean isInteractionLocked(Level level, BlockPos pos) {
        final BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof PlasmaDoorBlockEntity animated && animated.isInteractionLocked();
    }

    private void lockInteraction(Level level, BlockPos pos, int ticks) {
        final BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof PlasmaDoorBlockEntity animated) {
            animated.lockInteractionForTicks(ticks);
        }
    }
}
