/*
 * Runs a large door controller block whose ANIMATION value steps through closed, opening, open and
 * closing. Right-clicks on the open control, redstone edges and controller toggles all pass
 * through trigger. trigger sets the transitional state, plays timed sounds and schedules the
 * settled state after a fixed number of ticks. Flags for redstone control, last power and the
 * interaction lock are kept on ArkDoorBlockEntity, and each helper here does nothing when that
 * entity is missing. Placing, breaking and exploding the block hand off to ArkDoorManager, which
 * handles the proxy blocks that make up the rest of the door.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.ArkDoorBlockEntity;
import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModSounds;
import hu.zennerel.util.ArkDoorManager;
import hu.zennerel.util.DoorControllerLinks;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class ArkDoorBlock extends NonReplaceableDoorEntityBlock implements EntityBlock {
    public static final MapCodec<ArkDoorBlock> CODEC = simpleCodec(ArkDoorBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    // 0 = closed, 1 = opening, 2 = open, 3 = closing
    public static final IntegerProperty ANIMATION = IntegerProperty.create("animation", 0, 3);
    /**
     * Passed to lockInteraction on every accepted trigger: 20 ticks, one second at the standard 20
     * ticks per second. This is far shorter than either transition, so for most of an animation it
     * is the ANIMATION check in trigger that refuses new requests.
     */
    private static final int INTERACTION_LOCK_TICKS = 20;
    /**
     * Ticks from the start of opening until the scheduled task sets ANIMATION to 2; 330 ticks is
     * 16.5 seconds.
     */
    private static final int OPEN_TRANSITION_TICKS = 330;
    /**
     * Ticks from the start of closing until ANIMATION returns to 0; 360 ticks is 18 seconds, just
     * after the last closing sound at 340.
     */
    private static final int CLOSE_TRANSITION_TICKS = 360;

    public ArkDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState().setValue(FACING, Direction.NORTH).setValue(ANIMATION, 0));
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
        // The player's facing is reversed so the door front turns toward whoever places it.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos pos = context.getClickedPos();
        // Returning null cancels the placement when ArkDoorManager finds no room for the whole
        // door.
        if (!ArkDoorManager.hasValidPlacement(context.getLevel(), pos, facing)) {
            return null;
        }
        return this.defaultBlockState().setValue(FACING, facing).setValue(ANIMATION, 0);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline comes from ArkDoorManager, but collision below is a full cube in every
        // state, so even an open controller stays solid.
        return ArkDoorManager.getControllerSelectionShape(state);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    @Override
    public boolean isPathfindable(BlockState state, PathComputationType type) {
        // Only the fully open state (2) counts as passable for mob pathing; the hasProperty guard
        // keeps a state without ANIMATION from throwing.
        return state.hasProperty(ANIMATION) && state.getValue(ANIMATION) == 2;
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Progress is added each tick until it reaches 1, so a pickaxe breaks the block in 40
        // ticks (1 / 0.025) and anything else takes 100 ticks (1 / 0.01).
        return player.getMainHandItem().getItem() instanceof PickaxeItem ? 0.025f : 0.01f;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Holding the debug tool in either hand passes the click on, so the tool's own use handles
        // it instead of the door.
        if (ProxyDebugToolItem.isDebugTool(player.getMainHandItem()) || ProxyDebugToolItem.isDebugTool(player.getOffhandItem())) {
            return InteractionResult.PASS;
        }
        if (!ArkDoorManager.isOpenControlHit(state, pos, hit)) {
            return InteractionResult.PASS;
        }
        // A right-click only opens, and only from the closed state; an open door is not closed
        // this way. Success is still returned on both sides even when nothing was triggered.
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel && isClosed(state)) {
            triggerManual(serverLevel, pos, state, true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
        if (level.isClientSide() || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Redstone is only read on the server, where ArkDoorBlockEntity keeps the last known
        // power.
        handleRedstoneUpdate(serverLevel, pos, state);
    }

    /**
     * Acts on power edges, not levels. A rising edge opens a closed door or closes an open one,
     * and a falling edge closes an open door. Edges during opening or closing only update the
     * stored power and do not move the door.
     */
    public void handleRedstoneUpdate(ServerLevel level, BlockPos pos, BlockState state) {
        // A linked controller can suppress neighbour redstone, in which case even the stored power
        // is left unchanged.
        if (DoorControllerLinks.shouldBlockExternalRedstone(level, pos)) {
            return;
        }
        boolean powered = ArkDoorManager.isAnyPartPowered(level, pos);
        boolean wasPowered = wasLastPowered(level, pos);
        if (powered != wasPowered) {
            setLastPowered(level, pos, powered);
        }

        if (powered && !wasPowered) {
            if (isClosed(state)) {
                triggerRedstone(level, pos, state, true);
            } else if (isOpen(state)) {
                triggerRedstone(level, pos, state, false);
            }
        } else if (!powered && wasPowered && isOpen(state)) {
            triggerRedstone(level, pos, state, false);
        }
    }

    public void triggerManual(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        // A manual open clears the redstone flag, so the entity no longer records the door as held
        // by redstone.
        setRedstoneControlled(level, pos, false);
        trigger(level, pos, state, open);
    }

    public void triggerRedstone(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        // Re-reads power when the trigger fires, so toggles from a controller also keep edge
        // detection in step.
        setLastPowered(level, pos, ArkDoorManager.isAnyPartPowered(level, pos));
        setRedstoneControlled(level, pos, open);
        trigger(level, pos, state, open);
    }

    /**
     * A controller toggle opens or closes by the current settled state and ignores calls made
     * during a transition.
     */
    public void triggerControllerToggle(ServerLevel level, BlockPos pos, BlockState state) {
        if (isClosed(state)) {
            triggerRedstone(level, pos, state, true);
        } else if (isOpen(state)) {
            triggerRedstone(level, pos, state, false);
        }
    }

    private void trigger(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        int animationState = state.getValue(ANIMATION);
        // Rejects requests while ANIMATION is 1 or 3, or while the short interaction lock is set.
        if (animationState == 1 || animationState == 3 || isInteractionLocked(level, pos)) {
            return;
        }
        lockInteraction(level, pos, INTERACTION_LOCK_TICKS);

        final int transitionState = open ? 1 : 3;
        final int settledState = open ? 2 : 0;
        final int duration = open ? OPEN_TRANSITION_TICKS : CLOSE_TRANSITION_TICKS;

        // UPDATE_ALL sends the transitional state to clients so the animated renderer can start.
        level.setBlock(pos, state.setValue(ANIMATION, transitionState), Block.UPDATE_ALL);

        if (!open) {
            // When closing, proxies switch to their closed layout 40 ticks in, but only if the
            // door is still closing. When opening, they switch only when the transition ends.
            ScheduledTaskManager.schedule(level, 40, () -> {
                BlockState currentState = level.getBlockState(pos);
                if (currentState.getBlock() == this && currentState.getValue(ANIMATION) == transitionState) {
                    ArkDoorManager.syncProxiesForState(level, pos, false);
                }
            });
        }
        playTransitionSounds(level, pos, open);

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof ArkDoorBlockEntity animated) {
            // The settled value is stored as soon as the animation starts, before the scheduled
            // task reaches it.
            animated.setPersistedStableAnimation(settledState);
            animated.onAnimationTriggered(transitionState);
        }

        // When the task runs, the block may have been broken or its state changed. The check skips
        // the update unless this block is still in the same transitional state.
        ScheduledTaskManager.schedule(level, duration, () -> {
            BlockState currentState = level.getBlockState(pos);
            if (currentState.getBlock() != this || currentState.getValue(ANIMATION) != transitionState) {
                return;
            }
            level.setBlock(pos, currentState.setValue(ANIMATION, settledState), Block.UPDATE_ALL);
            if (open) {
                ArkDoorManager.syncProxiesForState(level, pos, true);
            }
            BlockEntity currentEntity = level.getBlockEntity(pos);
            if (currentEntity instanceof ArkDoorBlockEntity currentAnimated) {
                currentAnimated.setPersistedStableAnimation(settledState);
                currentAnimated.onAnimationTriggered(settledState);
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
        return blockEntity instanceof ArkDoorBlockEntity animated && animated.isRedstoneControlled();
    }

    private boolean isInteractionLocked(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof ArkDoorBlockEntity animated && animated.isInteractionLocked();
    }

    private void lockInteraction(Level level, BlockPos pos, int ticks) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof ArkDoorBlockEntity animated) {
            animated.lockInteractionForTicks(ticks);
        }
    }

    private void setRedstoneControlled(Level level, BlockPos pos, boolean redstoneControlled) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof ArkDoorBlockEntity animated) {
            animated.setRedstoneControlled(redstoneControlled);
        }
    }

    private boolean wasLastPowered(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof ArkDoorBlockEntity animated && animated.wasLastPowered();
    }

    private void setLastPowered(Level level, BlockPos pos, boolean powered) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof ArkDoorBlockEntity animated) {
            animated.setLastPowered(powered);
        }
    }

    /**
     * The tick offsets set the sound order: open plays open, lock, pillar, pneumatic, wings; close
     * plays roughly the reverse and ends at 340, inside the 360-tick close. Volume 2.8125 widens
     * the hearing range to about 45 blocks (16 × volume).
     */
    private void playTransitionSounds(ServerLevel level, BlockPos pos, boolean open) {
        if (open) {
            playMarkerSound(level, pos, ModSounds.ARK_OPEN.get(), 2.8125f, 1.0f);
            ScheduledTaskManager.schedule(level, 8, () -> playMarkerSound(level, pos, ModSounds.ARK_LOCK.get(), 2.8125f, 1.0f));
            ScheduledTaskManager.schedule(level, 44, () -> playMarkerSound(level, pos, ModSounds.ARK_PILLAR.get(), 2.8125f, 1.0f));
            ScheduledTaskManager.schedule(level, 192, () -> playMarkerSound(level, pos, ModSounds.ARK_PNEUMATIC.get(), 2.8125f, 1.0f));
            ScheduledTaskManager.schedule(level, 194, () -> playMarkerSound(level, pos, ModSounds.ARK_WINGS.get(), 2.8125f, 1.0f));
            return;
        }

        playMarkerSound(level, pos, ModSounds.ARK_LOCK.get(), 2.8125f, 1.0f);
        ScheduledTaskManager.schedule(level, 40, () -> playMarkerSound(level, pos, ModSounds.ARK_WINGS.get(), 2.8125f, 1.0f));
        ScheduledTaskManager.schedule(level, 166, () -> playMarkerSound(level, pos, ModSounds.ARK_PNEUMATIC.get(), 2.8125f, 1.0f));
        ScheduledTaskManager.schedule(level, 178, () -> playMarkerSound(level, pos, ModSounds.ARK_PILLAR.get(), 2.8125f, 1.0f));
        ScheduledTaskManager.schedule(level, 340, () -> playMarkerSound(level, pos, ModSounds.ARK_OPEN.get(), 2.8125f, 1.0f));
    }

    private void playMarkerSound(ServerLevel level, BlockPos pos, SoundEvent sound, float volume, float pitch) {
        // Every delayed sound checks that the block is still this door, so sounds scheduled before
        // it was broken are dropped.
        if (level.getBlockState(pos).getBlock() != this) {
            return;
        }
        // A null player sends the sound to every nearby listener, including the one who triggered
        // it.
        level.playSound(null, pos, sound, SoundSource.BLOCKS, volume, pitch);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The surrounding proxy blocks and open-control proxies are created after the controller
        // is placed, facing the same way.
        ArkDoorManager.placeProxyBlocks(level, pos, state.getValue(FACING));
        ArkDoorManager.placeOpenControlProxies(level, pos, state.getValue(FACING));
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof ArkDoorBlockEntity animated) {
            // The new entity is told the placed state, 0 from getStateForPlacement, so its
            // animation begins closed.
            animated.onAnimationTriggered(state.getValue(ANIMATION));
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            // The whole door, proxies included, is removed on the server, and the player is passed
            // to ArkDoorManager.
            ArkDoorManager.breakWholeDoor(level, pos, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        if (!level.isClientSide()) {
            // An explosion also removes the whole door through ArkDoorManager, on the server only.
            ArkDoorManager.explodeWholeDoor(level, pos);
        }
        super.wasExploded(level, pos, explosion);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ANIMATION);
    }

    public BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; ANIMATION is kept, so a rotated door keeps its open or closed state.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is done as the rotation that Mirror gives for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    public PushReaction getPistonPushReaction(BlockState state) {
        // BLOCK stops pistons from pushing or pulling the controller, which would separate it from
        // its proxies.
        return PushReaction.BLOCK;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each controller gets an entity of the registered ARK type, which holds the flags the
        // helpers above read and write.
        return ModBlockEntities.ARK.get().create(pos, state);
    }
}
