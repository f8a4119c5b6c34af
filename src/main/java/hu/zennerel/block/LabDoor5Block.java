/*
 * Runs a multiblock lab door through a four-value ANIMATION cycle: closed, opening, open, closing.
 * Clicks, redstone and a delayed auto-close all end in the private trigger method. trigger sets a
 * transition value, locks the door for INTERACTION_LOCK_TICKS and schedules a task that settles it
 * TRANSITION_TICKS later, updating the LabDoor5BlockEntity and the proxy blocks at each step. The
 * block entity keeps the redstone-controlled flag that decides whether power loss may close the
 * door. Placement checks, shapes, breaking and explosions rely on LabDoor5Manager for the
 * multiblock layout.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.LabDoor5BlockEntity;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModSounds;
import hu.zennerel.util.LabDoor5Manager;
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

public class LabDoor5Block extends NonReplaceableDoorEntityBlock implements EntityBlock {
    public static final MapCodec<LabDoor5Block> CODEC = simpleCodec(LabDoor5Block::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    // 0 = closed, 1 = opening, 2 = open, 3 = closing
    public static final IntegerProperty ANIMATION = IntegerProperty.create("animation", 0, 3);

    /**
     * Delay from opening (1) or closing (3) to open (2) or closed (0); a door closed at tick 0
     * reads closed at tick 20.
     */
    private static final int TRANSITION_TICKS = 20;
    /**
     * Same length as TRANSITION_TICKS, so the lock set by each accepted trigger runs alongside the
     * movement.
     */
    private static final int INTERACTION_LOCK_TICKS = 20;

    // Identifies the latest manual open per door, so only its auto-close task acts.
    private final Map<GlobalPos, Object> autoCloseTokens = new HashMap<>();

    public LabDoor5Block(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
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
        // Facing is the reverse of the player's horizontal look, so the door faces its placer.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos pos = context.getClickedPos();

        // A null state cancels the placement when the multiblock site is invalid.
        if (!LabDoor5Manager.hasValidPlacement(context.getLevel(), pos)) {
            return null;
        }

        return this.defaultBlockState()
                .setValue(FACING, facing)
                .setValue(ANIMATION, 0);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return LabDoor5Manager.getDoorShapeAt(level, pos);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision disappears only at value 2; the door still blocks while it is opening or
        // closing.
        return isOpen(state) ? Shapes.empty() : LabDoor5Manager.getDoorShapeAt(level, pos);
    }

    @Override
    public boolean isPathfindable(BlockState state, PathComputationType type) {
        // Guards against states without ANIMATION by returning false.
        return state.hasProperty(ANIMATION) && state.getValue(ANIMATION) == 2;
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // Entities cannot destroy this door.
        return false;
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Constant per-tick progress, completing at 1: about 40 ticks with a pickaxe, 100 ticks
        // otherwise.
        return player.getMainHandItem().getItem() instanceof PickaxeItem ? 0.025F : 0.01F;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // Server-only toggle; a click during a transition asks to open, and triggerManual
            // discards it.
            triggerManual(serverLevel, pos, state, !isOpen(state));
        }

        // Client gets success and server gets consume, so the swing shows while only the server
        // acts.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);

        if (level.isClientSide() || !(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // Any powered part of the multiblock counts as power for the whole door.
        boolean powered = LabDoor5Manager.isAnyPartPowered(level, pos);
        // Power opens only a fully closed door; a moving door ignores this update.
        if (powered && isClosed(state)) {
            triggerRedstone(serverLevel, pos, state, true);
        } else if (!powered && isOpen(state) && isRedstoneControlled(level, pos)) {
            triggerRedstone(serverLevel, pos, state, false);
        }
    }

    /**
     * Accepted manual use clears redstone control first, so a later loss of power will not close a
     * door the player opened.
     */
    public void triggerManual(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        int animationState = state.getValue(ANIMATION);
        // Mirrors trigger's guard, so a request trigger would drop changes neither the redstone
        // flag nor the auto-close tokens.
        if (animationState == 1 || animationState == 3 || isInteractionLocked(level, pos)) {
            return;
        }
        setRedstoneControlled(level, pos, false);
        trigger(level, pos, state, open);

        // A manually opened door closes itself again unless redstone has taken over
        if (open) {
            // A fresh token replaces any older one for this door. Example: open at 0, close at 25,
            // reopen at 50; the task due at 100 sees the newer token and returns, and only the
            // task due at 150 can close.
            GlobalPos key = GlobalPos.of(level.dimension(), pos.immutable());
            Object token = new Object();
            autoCloseTokens.put(key, token);
            // Runs 100 ticks after the open.
            ScheduledTaskManager.schedule(level, 100, () -> {
                if (!autoCloseTokens.remove(key, token)) {
                    return;
                }
                // Uses the current state since the door may have changed or been removed during
                // the delay; trigger may still drop this close if the door is mid-move or locked.
                BlockState currentState = level.getBlockState(pos);
                if (currentState.getBlock() == this
                        && isOpen(currentState)
                        && !isRedstoneControlled(level, pos)) {
                    // Goes straight to trigger, so the redstone flag is left untouched.
                    trigger(level, pos, currentState, false);
                }
            });
        }
    }

    public void triggerRedstone(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        // Writing the flag before trigger's guard means it tracks power even when the move itself
        // is dropped.
        setRedstoneControlled(level, pos, open);
        trigger(level, pos, state, open);
    }

    /**
     * Public accessor for the block entity's redstone flag.
     */
    public boolean isRedstoneControlledAt(Level level, BlockPos pos) {
        return isRedstoneControlled(level, pos);
    }

    private void trigger(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        int animationState = state.getValue(ANIMATION);
        // No trigger is accepted during opening or closing or while the block entity is locked.
        if (animationState == 1 || animationState == 3 || isInteractionLocked(level, pos)) {
            return;
        }

        lockInteraction(level, pos, INTERACTION_LOCK_TICKS);
        int transitionState = open ? 1 : 3;
        int settledState = open ? 2 : 0;

        // Flag 3 updates neighbors and clients; proxies are refreshed after each ANIMATION write.
        level.setBlock(pos, state.setValue(ANIMATION, transitionState), 3);
        MultiblockProxyHelper.refreshControllerProxies(level, pos);
        level.playSound(null, pos, open ? ModSounds.LAB_DOOR5_OPEN.get() : ModSounds.LAB_DOOR5_CLOSE.get(),
                SoundSource.BLOCKS, 1.0F, 1.0F);

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LabDoor5BlockEntity animated) {
            // Stores the end value (2 or 0), then starts the animation with the transition value.
            animated.setPersistedStableAnimation(settledState);
            animated.onAnimationTriggered(transitionState);
        }

        ScheduledTaskManager.schedule(level, TRANSITION_TICKS, () -> {
            BlockState currentState = level.getBlockState(pos);
            // Acts only if the same door still sits in the same transition. Example: open at tick
            // 0 writes 1; at tick 20 the task finds 1 and writes 2.
            if (currentState.getBlock() == this && currentState.getValue(ANIMATION) == transitionState) {
                level.setBlock(pos, currentState.setValue(ANIMATION, settledState), 3);
                MultiblockProxyHelper.refreshControllerProxies(level, pos);
                BlockEntity currentEntity = level.getBlockEntity(pos);
                if (currentEntity instanceof LabDoor5BlockEntity currentAnimated) {
                    currentAnimated.setPersistedStableAnimation(settledState);
                    currentAnimated.onAnimationTriggered(settledState);
                }
            }
        });
    }

    private boolean isOpen(BlockState state) {
        return state.getValue(ANIMATION) == 2;
    }

    private boolean isClosed(BlockState state) {
        return state.getValue(ANIMATION) == 0;
    }

    /**
     * Returns false without a LabDoor5BlockEntity at pos; the following helpers also treat a
     * missing entity as unlocked and write nothing.
     */
    private boolean isRedstoneControlled(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof LabDoor5BlockEntity animated && animated.isRedstoneControlled();
    }

    private boolean isInteractionLocked(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof LabDoor5BlockEntity animated && animated.isInteractionLocked();
    }

    private void lockInteraction(Level level, BlockPos pos, int ticks) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LabDoor5BlockEntity animated) {
            animated.lockInteractionForTicks(ticks);
        }
    }

    private void setRedstoneControlled(Level level, BlockPos pos, boolean redstoneControlled) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LabDoor5BlockEntity animated) {
            animated.setRedstoneControlled(redstoneControlled);
        }
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Placement is validated again; on the server a bad site breaks the block with drops and
        // builds no proxies.
        if (!LabDoor5Manager.hasValidPlacement(level, pos)) {
            if (!level.isClientSide()) {
                level.destroyBlock(pos, true);
            }
            return;
        }
        LabDoor5Manager.placeProxyBlocks(level, pos);

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LabDoor5BlockEntity animated) {
            // Aligns the block entity with the placed ANIMATION, 0 from getStateForPlacement.
            animated.setPersistedStableAnimation(state.getValue(ANIMATION));
            animated.onAnimationTriggered(state.getValue(ANIMATION));
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            // The whole multiblock is broken on the server before the base handling.
            LabDoor5Manager.breakWholeDoor(level, pos, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        if (!level.isClientSide()) {
            // Explosion clears the whole multiblock on the server, then the base handling runs.
            LabDoor5Manager.explodeWholeDoor(level, pos);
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
        // Mirror is turned into the rotation it implies for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Created from the registered LAB_DOOR5 block entity type.
        return ModBlockEntities.LAB_DOOR5.get().create(pos, state);
    }
}
