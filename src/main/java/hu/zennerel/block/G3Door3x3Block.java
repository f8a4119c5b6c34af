/*
 * Implements the controller block of a 3x3 door: it places and removes invisible proxy blocks
 * through G3Door3x3Manager and runs a four-stage animation held in the ANIMATION block state
 * property. Opening and closing go through trigger, which sets a transitional value, locks
 * interaction on the block entity and schedules a task to settle on the stable value after
 * INTERACTION_LOCK_TICKS. Redstone control state is kept on the G3Door3x3BlockEntity as two flags,
 * redstone-controlled and sustained signal. Together these let a short pulse open the door and
 * leave it open, while a signal held past a delayed check closes the door once it drops. Use,
 * redstone, breaking and explosions arriving at proxies are routed back here by the manager.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.G3Door3x3BlockEntity;
import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModSounds;
import hu.zennerel.util.G3Door3x3Manager;
import hu.zennerel.util.MultiblockProxyHelper;
import hu.zennerel.util.ScheduledTaskManager;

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
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Helper accessors below treat a missing or foreign block entity as "flag false" and skip setters,
 * so door logic never fails on a bare state.
 */
public class G3Door3x3Block extends NonReplaceableDoorEntityBlock implements EntityBlock {

    public static final MapCodec<G3Door3x3Block> CODEC = simpleCodec(G3Door3x3Block::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    // 0=closed, 1=opening, 2=open, 3=closing
    public static final IntegerProperty ANIMATION = IntegerProperty.create("animation", 0, 3);
    // Ticks a transition lasts; interaction stays locked for this long.
    private static final int INTERACTION_LOCK_TICKS = 38;

    /**
     * The default state is closed and facing north until placement picks a real facing.
     */
    public G3Door3x3Block(BlockBehaviour.Properties properties) {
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

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The door faces the player: a player looking north gets a door whose FACING is south.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos pos = context.getClickedPos();

        // Validate placement of the whole door
        if (!G3Door3x3Manager.hasValidPlacement(context.getLevel(), pos, facing)) {
            // Returning null cancels the placement when any of the nine cells cannot be used.
            return null;
        }

        return this.defaultBlockState()
                .setValue(FACING, facing)
                .setValue(ANIMATION, 0);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline always comes from the manager, even when open, so the door can still be
        // targeted and broken.
        return G3Door3x3Manager.getDoorShapeAt(level, pos);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only the fully open value 2 clears collision; during opening (1) or closing (3) entities
        // still collide.
        if (isOpen(state)) return Shapes.empty();
        return G3Door3x3Manager.getDoorShapeAt(level, pos);
    }

    @Override
    public boolean isPathfindable(BlockState state, PathComputationType type) {
        // Mobs path through only when fully open; the hasProperty check keeps a state of another
        // block from throwing.
        return state.hasProperty(ANIMATION) && state.getValue(ANIMATION) == 2;
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Progress accumulates per tick until it reaches 1, so breaking takes about 40 ticks with
        // a pickaxe and 100 without, whatever the block hardness.
        return player.getMainHandItem().getItem() instanceof PickaxeItem ? 0.025f : 0.01f;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Holding the debug tool in either hand passes so the tool's own use logic runs instead of
        // toggling the door.
        if (ProxyDebugToolItem.isDebugTool(player.getMainHandItem())
                || ProxyDebugToolItem.isDebugTool(player.getOffhandItem())) {
            return InteractionResult.PASS;
        }
        if (level instanceof ServerLevel serverLevel) {
            G3Door3x3Manager.forwardUse(serverLevel, pos);
        }
        // The client reports success too, so the hand swings without waiting for the server.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // Power is checked across all parts of the door, not just this cell, using the facing
            // to locate them.
            boolean powered = G3Door3x3Manager.isAnyPartPowered(level, pos, state.getValue(FACING));
            if (powered) {
                // A rising signal only opens a closed door that is not already under redstone
                // control; an open or moving door is left alone.
                if (!isRedstoneControlled(level, pos) && isClosed(state)) {
                    setRedstoneControlled(level, pos, true);
                    // Sustained is cleared so that the earlier hold cannot leak into this new
                    // signal before the delayed check confirms it.
                    setSustainedSignal(level, pos, false);
                    trigger(serverLevel, pos, state, true);
                    scheduleSustainedSignalCheck(serverLevel, pos);
                } else if (isRedstoneControlled(level, pos) && !isSustainedSignal(level, pos)) {
                    // Repeated updates while powered keep rescheduling checks until one finds the
                    // signal still present.
                    scheduleSustainedSignalCheck(serverLevel, pos);
                }
            } else if (isRedstoneControlled(level, pos)) {
                // Example: a pulse opens the door, power drops before the 45-tick check, sustained
                // is still false, so the door stays open and only control is released.
                setRedstoneControlled(level, pos, false);
                if (isSustainedSignal(level, pos)) {
                    setSustainedSignal(level, pos, false);
                    if (isOpen(state)) {
                        // Only a held signal closes the door, and only if it has fully opened; a
                        // door still opening keeps going.
                        trigger(serverLevel, pos, state, false);
                    }
                }
            }
        }
    }

    /**
     * Manual use drops redstone control so a later loss of power does not close a door the player
     * opened.
     */
    public void triggerManual(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        setRedstoneControlled(level, pos, false);
        trigger(level, pos, state, open);
    }

    /**
     * The control flag follows the requested direction: an open request marks the door
     * redstone-held, a close request releases it.
     */
    public void triggerRedstone(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        setRedstoneControlled(level, pos, open);
        trigger(level, pos, state, open);
    }

    public boolean isRedstoneControlledAt(Level level, BlockPos pos) {
        return isRedstoneControlled(level, pos);
    }

    /**
     * Requests during a transition or while the lock is set are ignored rather than queued.
     */
    private void trigger(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        int currentAnimation = state.getValue(ANIMATION);
        if (currentAnimation == 1 || currentAnimation == 3 || isInteractionLocked(level, pos)) return;

        lockInteraction(level, pos, INTERACTION_LOCK_TICKS);
        int transitionalAnimation = open ? 1 : 3;
        int stableAnimation = open ? 2 : 0;

        // Flag 3 updates neighbours and sends the change to clients, which then play the
        // animation.
        level.setBlock(pos, state.setValue(ANIMATION, transitionalAnimation), 3);
        MultiblockProxyHelper.refreshControllerProxies(level, pos);
        playTransitionSound(level, pos, open);

        // Sync the animation state to the block entity
        var be = level.getBlockEntity(pos);
        if (be instanceof G3Door3x3BlockEntity door) {
            // The stable target is persisted now, so the block entity already knows the end state
            // even while the state shows a transitional value.
            door.setPersistedStableAnimation(stableAnimation);
            door.onAnimationTriggered(transitionalAnimation);
        }

        ScheduledTaskManager.schedule(level, INTERACTION_LOCK_TICKS, () -> {
            BlockState current = level.getBlockState(pos);
            // The deferred step applies only if the block is still this door and still in the same
            // transition; a broken or replaced door is left untouched.
            if (current.getBlock() == this && current.getValue(ANIMATION) == transitionalAnimation) {
                level.setBlock(pos, current.setValue(ANIMATION, stableAnimation), 3);
                MultiblockProxyHelper.refreshControllerProxies(level, pos);
                var beNow = level.getBlockEntity(pos);
                if (beNow instanceof G3Door3x3BlockEntity d) {
                    d.setPersistedStableAnimation(stableAnimation);
                    d.onAnimationTriggered(stableAnimation);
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

    private void playTransitionSound(ServerLevel level, BlockPos pos, boolean opening) {
        if (opening) {
            level.playSound(null, pos, ModSounds.G3_DOOR_3X3_OPEN.get(),
                    SoundSource.BLOCKS, 0.8F, 1.0F);
        } else {
            level.playSound(null, pos, ModSounds.G3_DOOR_3X3_CLOSE.get(),
                    SoundSource.BLOCKS, 0.8F, 1.0F);
        }
    }

    private boolean isRedstoneControlled(Level level, BlockPos pos) {
        var be = level.getBlockEntity(pos);
        return be instanceof G3Door3x3BlockEntity door && door.isRedstoneControlled();
    }

    private boolean isInteractionLocked(Level level, BlockPos pos) {
        var be = level.getBlockEntity(pos);
        return be instanceof G3Door3x3BlockEntity door && door.isInteractionLocked();
    }

    private void lockInteraction(Level level, BlockPos pos, int duration) {
        var be = level.getBlockEntity(pos);
        if (be instanceof G3Door3x3BlockEntity door) door.lockInteractionForTicks(duration);
    }

    private void setRedstoneControlled(Level level, BlockPos pos, boolean controlled) {
        var be = level.getBlockEntity(pos);
        if (be instanceof G3Door3x3BlockEntity door) door.setRedstoneControlled(controlled);
    }

    private boolean isSustainedSignal(Level level, BlockPos pos) {
        var be = level.getBlockEntity(pos);
        return be instanceof G3Door3x3BlockEntity door && door.isSustainedSignal();
    }

    private void setSustainedSignal(Level level, BlockPos pos, boolean sustained) {
        var be = level.getBlockEntity(pos);
        if (be instanceof G3Door3x3BlockEntity door) door.setSustainedSignal(sustained);
    }

    private void scheduleSustainedSignalCheck(ServerLevel level, BlockPos pos) {
        // The check runs 7 ticks after the transition ends (45 ticks after triggering), so only a
        // signal held through the whole opening counts as sustained.
        ScheduledTaskManager.schedule(level, INTERACTION_LOCK_TICKS + 7, () -> {
            BlockState current = level.getBlockState(pos);
            // Power, control and block identity are all re-read at run time, since the signal or
            // the door may have changed during the delay.
            if (current.getBlock() == this && G3Door3x3Manager.isAnyPartPowered(level, pos, current.getValue(FACING))
                    && isRedstoneControlled(level, pos)) {
                setSustainedSignal(level, pos, true);
            }
        });
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);

        Direction facing = state.getValue(FACING);
        // Placement is validated again because the world may have changed since
        // getStateForPlacement; on failure the server destroys the controller with drops.
        if (!G3Door3x3Manager.hasValidPlacement(level, pos, facing)) {
            if (!level.isClientSide()) {
                level.destroyBlock(pos, true);
            }
            return;
        }

        // Proxies are placed first, then the block entity is seeded from the placed state so its
        // stored and animated values agree from the start.
        G3Door3x3Manager.placeProxyBlocks(level, pos, facing);
        var masterBe = level.getBlockEntity(pos);
        if (masterBe instanceof G3Door3x3BlockEntity door) {
            door.setPersistedStableAnimation(state.getValue(ANIMATION));
            door.onAnimationTriggered(state.getValue(ANIMATION));
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            // The manager removes the rest of the door before the normal break of this cell
            // continues.
            G3Door3x3Manager.breakWholeDoor(level, pos, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        if (!level.isClientSide()) {
            G3Door3x3Manager.explodeWholeDoor(level, pos);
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
        // Mirroring is expressed as the rotation the mirror implies for the current facing,
        // reusing rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The block entity comes from the registered G3_DOOR_3X3 type.
        return ModBlockEntities.G3_DOOR_3X3.get().create(pos, state);
    }
}
