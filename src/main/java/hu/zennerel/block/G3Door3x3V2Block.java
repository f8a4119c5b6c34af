/*
 * Controller block of a multiblock door. It keeps a facing and a four-value ANIMATION property,
 * and its block entity holds the interaction lock and two redstone flags. Placement, shapes, power
 * checks and removal of the whole door are delegated to G3Door3x3V2Manager, which also receives
 * use clicks from this block and from its proxies. trigger moves the state into a transition
 * value, plays a sound and, 32 ticks later, writes the settled value. The flags decide whether
 * losing power closes the door again.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.G3Door3x3V2BlockEntity;
import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModSounds;
import hu.zennerel.util.G3Door3x3V2Manager;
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

public class G3Door3x3V2Block extends NonReplaceableDoorEntityBlock implements EntityBlock {

    public static final MapCodec<G3Door3x3V2Block> CODEC = simpleCodec(G3Door3x3V2Block::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * The values 0 to 3 mean closed, opening, open and closing, as isClosed, isOpen and trigger's
     * mapping show; only 0 and 2 are settled values.
     */
    public static final IntegerProperty ANIMATION = IntegerProperty.create("animation", 0, 3);

    /**
     * Used both as the length of the block entity's interaction lock and as the delay before the
     * settled state is written, so the lock ends when the animation does; 32 ticks is 1.6 seconds
     * at 20 ticks per second.
     */
    private static final int INTERACTION_LOCK_TICKS = 32;

    public G3Door3x3V2Block(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(
                defaultBlockState()
                        .setValue(FACING, Direction.NORTH)
                        .setValue(ANIMATION, 0)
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
        // The door faces back toward the placer; returning null below cancels placement when the
        // manager rejects the area for that facing.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos pos = context.getClickedPos();

        if (!G3Door3x3V2Manager.hasValidPlacement(context.getLevel(), pos, facing)) {
            return null;
        }

        return defaultBlockState()
                .setValue(FACING, facing)
                .setValue(ANIMATION, 0);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline comes from the manager for every ANIMATION value, so the door can still be
        // targeted while open.
        return G3Door3x3V2Manager.getDoorShapeAt(level, pos);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision is removed only in settled state 2; during the opening (1) and closing (3)
        // transitions entities still collide.
        return isOpen(state)
                ? Shapes.empty()
                : G3Door3x3V2Manager.getDoorShapeAt(level, pos);
    }

    @Override
    public boolean isPathfindable(BlockState state, PathComputationType pathComputationType) {
        // Mobs may path through only when the door is settled open; the hasProperty guard keeps a
        // state without ANIMATION from throwing.
        return state.hasProperty(ANIMATION) && state.getValue(ANIMATION) == 2;
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // A fixed per-tick fraction that ignores hardness: 0.025 takes 40 ticks to break with any
        // pickaxe, 0.01 takes 100 ticks otherwise.
        return player.getMainHandItem().getItem() instanceof PickaxeItem ? 0.025F : 0.01F;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // A debug tool in either hand makes the click pass on instead of toggling the door.
        if (ProxyDebugToolItem.isDebugTool(player.getMainHandItem()) || ProxyDebugToolItem.isDebugTool(player.getOffhandItem())) {
            return InteractionResult.PASS;
        }

        // Only the server asks the manager to act; both sides report success so the client swings
        // the hand.
        if (level instanceof ServerLevel) {
            G3Door3x3V2Manager.forwardUse((ServerLevel) level, pos);
        }

        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);

        if (level.isClientSide() || !(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // Power is checked on any part of the door for this facing, not only on the controller
        // block.
        boolean powered = G3Door3x3V2Manager.isAnyPartPowered(level, pos, state.getValue(FACING));

        if (powered) {
            // Rising edge on a closed door that redstone does not already hold: mark it redstone
            // controlled, reset the sustained flag, open it and check again in 45 ticks.
            if (!isRedstoneControlled(level, pos) && isClosed(state)) {
                setRedstoneControlled(level, pos, true);
                setSustainedSignal(level, pos, false);
                trigger(serverLevel, pos, state, true);
                scheduleSustainedSignalCheck(serverLevel, pos);
                return;
            }

            // Still powered but not yet confirmed as sustained, so another check is queued.
            if (isRedstoneControlled(level, pos) && !isSustainedSignal(level, pos)) {
                scheduleSustainedSignalCheck(serverLevel, pos);
            }

            return;
        }

        // Power is gone: the door closes only if the signal was confirmed as sustained and the
        // door is settled open. With a lever turned on at tick 0, the check at tick 45 sets
        // sustained, and turning it off at tick 100 closes the door. A 20-tick button pulse ends
        // before the check, so the door stays open and only the controlled flag is cleared.
        if (isRedstoneControlled(level, pos)) {
            setRedstoneControlled(level, pos, false);

            if (isSustainedSignal(level, pos)) {
                setSustainedSignal(level, pos, false);

                if (isOpen(state)) {
                    trigger(serverLevel, pos, state, false);
                }
            }
        }
    }

    /**
     * Clearing the redstone flag means a later loss of power will not close a door opened this
     * way.
     */
    public void triggerManual(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        setRedstoneControlled(level, pos, false);
        trigger(level, pos, state, open);
    }

    public void triggerRedstone(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        // The flag follows the requested direction: it is set when opening and cleared when
        // closing.
        setRedstoneControlled(level, pos, open);
        trigger(level, pos, state, open);
    }

    public boolean isRedstoneControlledAt(Level level, BlockPos pos) {
        return isRedstoneControlled(level, pos);
    }

    private void trigger(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        // Calls are dropped while a transition is running or the lock is active, so repeated
        // clicks or pulses within 32 ticks do nothing.
        int animationState = state.getValue(ANIMATION);

        if (animationState == 1 || animationState == 3 || isInteractionLocked(level, pos)) {
            return;
        }

        // Locked before the state change, so a use arriving during this call or the next ticks is
        // refused.
        lockInteraction(level, pos, INTERACTION_LOCK_TICKS);

        // open=true maps to transition 1, then settled 2; open=false maps to 3, then 0.
        int transitionState = open ? 1 : 3;
        int settledState = open ? 2 : 0;

        // Flag 3 notifies neighbors and sends the change to clients; the proxies are refreshed
        // after every state write.
        level.setBlock(pos, state.setValue(ANIMATION, transitionState), 3);
        MultiblockProxyHelper.refreshControllerProxies(level, pos);
        playTransitionSound(level, pos, open);

        BlockEntity blockEntity = level.getBlockEntity(pos);
        // The block entity learns the settled value it should persist first, and then receives the
        // transition value to animate.
        if (blockEntity instanceof G3Door3x3V2BlockEntity animated) {
            animated.setPersistedStableAnimation(settledState);
            animated.onAnimationTriggered(transitionState);
        }

        ScheduledTaskManager.schedule(level, INTERACTION_LOCK_TICKS, () -> {
            BlockState currentState = level.getBlockState(pos);

            // The delayed step does nothing if the block was replaced or its ANIMATION no longer
            // equals this transition, so it never overwrites a removed or changed door.
            if (currentState.getBlock() != this || currentState.getValue(ANIMATION) != transitionState) {
                return;
            }

            level.setBlock(pos, currentState.setValue(ANIMATION, settledState), 3);
            MultiblockProxyHelper.refreshControllerProxies(level, pos);

            BlockEntity currentEntity = level.getBlockEntity(pos);
            if (currentEntity instanceof G3Door3x3V2BlockEntity currentAnimated) {
                currentAnimated.setPersistedStableAnimation(settledState);
                currentAnimated.onAnimationTriggered(settledState);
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
            // A null player makes the sound audible to every nearby client, including the one who
            // triggered it.
            level.playSound(null, pos, ModSounds.G3_DOOR_3X3_V2_OPEN.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
        } else {
            level.playSound(null, pos, ModSounds.G3_DOOR_3X3_V2_CLOSE.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
        }
    }

    /**
     * This and the helpers below read or write the controller's block entity; with no block entity
     * of the expected type, the readers return false and the setters do nothing.
     */
    private boolean isRedstoneControlled(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof G3Door3x3V2BlockEntity animated && animated.isRedstoneControlled();
    }

    private boolean isInteractionLocked(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof G3Door3x3V2BlockEntity animated && animated.isInteractionLocked();
    }

    private void lockInteraction(Level level, BlockPos pos, int durationTicks) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof G3Door3x3V2BlockEntity animated) {
            animated.lockInteractionForTicks(durationTicks);
        }
    }

    private void setRedstoneControlled(Level level, BlockPos pos, boolean redstoneControlled) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof G3Door3x3V2BlockEntity animated) {
            animated.setRedstoneControlled(redstoneControlled);
        }
    }

    private boolean isSustainedSignal(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof G3Door3x3V2BlockEntity animated && animated.isSustainedSignal();
    }

    private void setSustainedSignal(Level level, BlockPos pos, boolean sustainedSignal) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof G3Door3x3V2BlockEntity animated) {
            animated.setSustainedSignal(sustainedSignal);
        }
    }

    private void scheduleSustainedSignalCheck(ServerLevel level, BlockPos pos) {
        // The 45-tick delay falls after the 32-tick opening, so sustained is set only if power and
        // redstone control both last past the whole animation; a replaced block skips the check.
        ScheduledTaskManager.schedule(level, 45, () -> {
            BlockState currentState = level.getBlockState(pos);

            if (currentState.getBlock() != this) {
                return;
            }

            if (G3Door3x3V2Manager.isAnyPartPowered(level, pos, currentState.getValue(FACING)) && isRedstoneControlled(level, pos)) {
                setSustainedSignal(level, pos, true);
            }
        });
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);

        Direction facing = state.getValue(FACING);

        // Placement is checked again here; on failure the server destroys the block with drops,
        // and both sides return before any proxies are placed.
        if (!G3Door3x3V2Manager.hasValidPlacement(level, pos, facing)) {
            if (!level.isClientSide()) {
                level.destroyBlock(pos, true);
            }
            return;
        }

        // The proxies are placed first; the block entity is then synced to the placed ANIMATION
        // value, which is 0 from getStateForPlacement.
        G3Door3x3V2Manager.placeProxyBlocks(level, pos, facing);

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof G3Door3x3V2BlockEntity door) {
            door.setPersistedStableAnimation(state.getValue(ANIMATION));
            door.onAnimationTriggered(state.getValue(ANIMATION));
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            // Whichever part the player breaks, the manager removes the whole door on the server
            // before normal block handling continues.
            G3Door3x3V2Manager.breakWholeDoor(level, pos, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        if (!level.isClientSide()) {
            // An explosion that hits the controller likewise removes the whole door through the
            // manager.
            G3Door3x3V2Manager.explodeWholeDoor(level, pos);
        }
        super.wasExploded(level, pos, explosion);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ANIMATION);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; ANIMATION is kept.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is applied as the rotation that the mirror implies for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The block entity comes from the registered G3_DOOR_3X3_V2 type.
        return ModBlockEntities.G3_DOOR_3X3_V2.get().create(pos, state);
    }
}
