/*
 * Acts as the controller block of a multiblock ship door. It keeps a horizontal facing and a
 * four-value animation state, and turns player clicks and redstone edges into timed open or close
 * transitions. Both the manual and the redstone path end in trigger, which sets the moving value,
 * refreshes the proxies, plays sounds, updates the ShipDoorBlockEntity and schedules the switch to
 * the settled value. Per-door flags (interaction lock, last powered, redstone controlled) live on
 * that block entity and are reached through small helpers that do nothing when it is absent.
 * Placement checks, breaking and explosions go to ShipDoorManager for the whole door.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.ShipDoorBlockEntity;
import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModSounds;
import hu.zennerel.util.DoorControllerLinks;
import hu.zennerel.util.MultiblockProxyHelper;
import hu.zennerel.util.ScheduledTaskManager;
import hu.zennerel.util.ShipDoorManager;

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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class ShipDoorBlock extends NonReplaceableDoorEntityBlock implements EntityBlock {

    public static final MapCodec<ShipDoorBlock> CODEC = simpleCodec(ShipDoorBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    // 0 = closed, 1 = opening, 2 = open, 3 = closing
    public static final IntegerProperty ANIMATION = IntegerProperty.create("animation", 0, 3);

    /**
     * Checked in triggerManual and trigger. It is shorter than either transition, so while the
     * door moves it is the ANIMATION values 1 and 3 that refuse new triggers, and the lock only
     * delays a re-trigger.
     */
    private static final int INTERACTION_LOCK_TICKS = 20;
    private static final int OPEN_TRANSITION_TICKS = 50;
    private static final int CLOSE_TRANSITION_TICKS = 70;
    private static final int OPEN_SOUND_DELAY_TICKS = 10;
    /**
     * The closing lock sound plays 43 ticks into the 70-tick close transition.
     */
    private static final int CLOSE_LOCK_SOUND_DELAY_TICKS = 43;

    public ShipDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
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
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // The door faces back toward the placer. Returning null cancels placement when
        // ShipDoorManager rejects the spot for that facing.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos pos = context.getClickedPos();
        if (!ShipDoorManager.hasValidPlacement(context.getLevel(), pos, facing)) {
            return null;
        }
        return defaultBlockState().setValue(FACING, facing).setValue(ANIMATION, 0);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return ShipDoorManager.getControllerSelectionShape(state);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only the settled open value 2 uses the door collision shape from ShipDoorManager. Closed
        // and both moving values keep the controller selection shape.
        return isOpen(state) ? ShipDoorManager.getDoorCollisionShapeAt(level, pos) : ShipDoorManager.getControllerSelectionShape(state);
    }

    @Override
    public boolean isPathfindable(BlockState state, PathComputationType type) {
        // Only a fully open door counts as walkable for pathfinding, not one mid-transition. The
        // hasProperty guard covers states of other blocks.
        return state.hasProperty(ANIMATION) && state.getValue(ANIMATION) == 2;
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // The value is the break progress per tick, so a pickaxe breaks the block in 40 ticks and
        // anything else takes 100.
        return player.getMainHandItem().getItem() instanceof PickaxeItem ? 0.025f : 0.01f;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // Toggles: any state other than fully open asks to open. The client only reports
            // success and leaves the change to the server.
            triggerManual(serverLevel, pos, state, !isOpen(state));
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // With the debug tool in hand the door is not toggled here, and the click goes to the
        // default block interaction.
        if (ProxyDebugToolItem.isDebugTool(stack)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            triggerManual(serverLevel, pos, state, !isOpen(state));
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            handleRedstoneUpdate(serverLevel, pos, state);
        }
    }

    public void handleRedstoneUpdate(ServerLevel level, BlockPos pos, BlockState state) {
        // A controller link can make this door ignore outside redstone completely.
        if (DoorControllerLinks.shouldBlockExternalRedstone(level, pos)) {
            return;
        }

        boolean powered = ShipDoorManager.isAnyPartPowered(level, pos);
        // Edge detection: the stored last-powered flag is compared with the current power, and it
        // is rewritten only when the two differ.
        boolean wasPowered = wasLastPowered(level, pos);
        if (powered != wasPowered) {
            setLastPowered(level, pos, powered);
        }

        // A rising edge opens only a fully closed door. A falling edge closes only an open door
        // that redstone opened. For example, if a player opens the door, then power comes and
        // goes, nothing happens: on the rise the door is not closed, and on the fall it is not
        // redstone controlled.
        if (powered && !wasPowered && isClosed(state)) {
            triggerRedstone(level, pos, state, true);
        } else if (!powered && wasPowered && isOpen(state) && isRedstoneControlled(level, pos)) {
            triggerRedstone(level, pos, state, false);
        }
    }

    public void triggerManual(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        int animationState = state.getValue(ANIMATION);
        // Returns before clearing the flag, so a refused click leaves the redstone ownership as it
        // was. A successful click hands control to the player, so a later loss of power will not
        // close the door.
        if (animationState == 1 || animationState == 3 || isInteractionLocked(level, pos)) {
            return;
        }
        setRedstoneControlled(level, pos, false);
        trigger(level, pos, state, open);
    }

    public void triggerRedstone(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        // The flags are written before trigger runs, even if trigger then refuses because the door
        // is moving or locked.
        setLastPowered(level, pos, open);
        setRedstoneControlled(level, pos, open);
        trigger(level, pos, state, open);
    }

    private void trigger(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        int animationState = state.getValue(ANIMATION);
        if (animationState == 1 || animationState == 3 || isInteractionLocked(level, pos)) {
            return;
        }

        // Locks the door as soon as a transition is accepted, so a second click or redstone pulse
        // in the same moment is ignored.
        lockInteraction(level, pos, INTERACTION_LOCK_TICKS);

        // Example: opening sets 1, then after 50 ticks sets 2. Closing sets 3, then after 70 ticks
        // sets 0.
        int transitionState = open ? 1 : 3;
        int settledState = open ? 2 : 0;
        int duration = open ? OPEN_TRANSITION_TICKS : CLOSE_TRANSITION_TICKS;

        // The open-state collision proxies are placed only when an opening finishes. Closing
        // removes them before the state changes.
        if (!open) {
            ShipDoorManager.saveAndRemoveOpenCollisionProxies(level, pos);
        }

        // UPDATE_ALL notifies neighbours and clients. Proxies are refreshed after the new value is
        // in place, so they read the moving state.
        level.setBlock(pos, state.setValue(ANIMATION, transitionState), Block.UPDATE_ALL);
        MultiblockProxyHelper.refreshControllerProxies(level, pos);
        playTransitionSound(level, pos, open);

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof ShipDoorBlockEntity animated) {
            // The block entity records the destination value at the start of the move, then is
            // told which value to animate now.
            animated.setPersistedStableAnimation(settledState);
            animated.onAnimationTriggered(transitionState);
        }

        ScheduledTaskManager.schedule(level, duration, () -> {
            BlockState currentState = level.getBlockState(pos);
            // The callback does nothing if the block was replaced or its value changed during the
            // wait, for example when the door was broken mid-move.
            if (currentState.getBlock() != this || currentState.getValue(ANIMATION) != transitionState) {
                return;
            }
            level.setBlock(pos, currentState.setValue(ANIMATION, settledState), Block.UPDATE_ALL);
            MultiblockProxyHelper.refreshControllerProxies(level, pos);

            BlockEntity currentEntity = level.getBlockEntity(pos);
            if (currentEntity instanceof ShipDoorBlockEntity currentAnimated) {
                currentAnimated.setPersistedStableAnimation(settledState);
                currentAnimated.onAnimationTriggered(settledState);
            }

            // Collision proxies go back only after an opening finishes, never after a close.
            if (open) {
                ShipDoorManager.placeOpenCollisionProxies(level, pos);
            }
        });
    }

    private boolean isOpen(BlockState state) {
        return state.getValue(ANIMATION) == 2;
    }

    private boolean isClosed(BlockState state) {
        return state.getValue(ANIMATION) == 0;
    }

    private boolean isRedstoneControlled(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof ShipDoorBlockEntity animated && animated.isRedstoneControlled();
    }

    private boolean isInteractionLocked(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof ShipDoorBlockEntity animated && animated.isInteractionLocked();
    }

    private void lockInteraction(Level level, BlockPos pos, int ticks) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof ShipDoorBlockEntity animated) {
            animated.lockInteractionForTicks(ticks);
        }
    }

    private void setRedstoneControlled(Level level, BlockPos pos, boolean redstoneControlled) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof ShipDoorBlockEntity animated) {
            animated.setRedstoneControlled(redstoneControlled);
        }
    }

    private boolean wasLastPowered(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof ShipDoorBlockEntity animated && animated.wasLastPowered();
    }

    private void setLastPowered(Level level, BlockPos pos, boolean powered) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof ShipDoorBlockEntity animated) {
            animated.setLastPowered(powered);
        }
    }

    private void playTransitionSound(ServerLevel level, BlockPos pos, boolean open) {
        // Opening plays the lock sound at once and the open sound 10 ticks later. Closing plays
        // the close sound at once and the lock sound 43 ticks later.
        if (open) {
            playMarkerSound(level, pos, ModSounds.SHIP_DOOR_LOCK.get(), 1.0F, 1.0F);
            ScheduledTaskManager.schedule(level, OPEN_SOUND_DELAY_TICKS, () -> playMarkerSound(level, pos, ModSounds.SHIP_DOOR_OPEN.get(), 1.0F, 1.0F));
            return;
        }

        playMarkerSound(level, pos, ModSounds.SHIP_DOOR_CLOSE.get(), 1.0F, 1.0F);
        ScheduledTaskManager.schedule(level, CLOSE_LOCK_SOUND_DELAY_TICKS, () -> playMarkerSound(level, pos, ModSounds.SHIP_DOOR_LOCK.get(), 1.0F, 1.0F));
    }

    private void playMarkerSound(ServerLevel level, BlockPos pos, SoundEvent sound, float volume, float pitch) {
        // Delayed sounds are dropped if the door is gone by the time they fire.
        if (level.getBlockState(pos).getBlock() == this) {
            level.playSound(null, pos, sound, SoundSource.BLOCKS, volume, pitch);
        }
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Placement is checked again here. On the server an invalid door is destroyed with drops,
        // and no proxies are placed on either side.
        if (!ShipDoorManager.hasValidPlacement(level, pos, state.getValue(FACING))) {
            if (!level.isClientSide()) {
                level.destroyBlock(pos, true);
            }
            return;
        }

        // Proxy blocks are placed first, then the block entity is synced to the placed ANIMATION
        // value, which is 0 from getStateForPlacement.
        ShipDoorManager.placeProxyBlocks(level, pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof ShipDoorBlockEntity animated) {
            animated.setPersistedStableAnimation(state.getValue(ANIMATION));
            animated.onAnimationTriggered(state.getValue(ANIMATION));
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            // Breaking the controller takes down the whole door through ShipDoorManager before the
            // normal break handling.
            ShipDoorManager.breakWholeDoor(level, pos, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        if (!level.isClientSide()) {
            ShipDoorManager.explodeWholeDoor(level, pos);
        }
        super.wasExploded(level, pos, explosion);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ANIMATION);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation that maps the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons can neither push nor pull the door.
        return PushReaction.BLOCK;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return ModBlockEntities.SHIP_DOOR.get().create(pos, state);
    }
}
