/*
 * A multi-block security door controller that moves between closed and open through timed opening
 * and closing animation states, triggered by player use or by redstone power turning on. trigger()
 * sets the moving state, plays a sound and records the target resting state on the
 * SecurityDoor1BlockEntity. It then asks ScheduledTaskManager to switch to that resting state
 * after 30 or 45 ticks, provided the block is still this door and still moving that way. The block
 * entity holds the shared state: the last seen redstone power, a 20-tick interaction lock and the
 * persisted resting animation. SecurityDoor1Manager handles placement checks, proxy parts, shapes,
 * power detection and breaking the whole door.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.SecurityDoor1BlockEntity;
import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModSounds;
import hu.zennerel.util.DoorControllerLinks;
import hu.zennerel.util.ScheduledTaskManager;
import hu.zennerel.util.SecurityDoor1Manager;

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

public class SecurityDoor1Block extends NonReplaceableDoorEntityBlock implements EntityBlock {
    public static final MapCodec<SecurityDoor1Block> CODEC = simpleCodec(SecurityDoor1Block::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    // 0 = closed, 1 = opening, 2 = open, 3 = closing
    public static final IntegerProperty ANIMATION = IntegerProperty.create("animation", 0, 3);
    /**
     * An opening door (1) becomes open (2) after 30 ticks; closing (3) takes 45 ticks to become
     * closed (0).
     */
    private static final int OPEN_TRANSITION_TICKS = 30;
    private static final int CLOSE_TRANSITION_TICKS = 45;
    /**
     * After each accepted trigger, further triggers are ignored for 20 ticks, on top of being
     * ignored while the door is moving.
     */
    private static final int INTERACTION_LOCK_TICKS = 20;
    /**
     * In Minecraft, a volume above 1 widens the range at which a sound is heard, here to about 16
     * × 2.8125 = 45 blocks.
     */
    private static final float SOUND_VOLUME = 2.8125F;

    public SecurityDoor1Block(BlockBehaviour.Properties props) {
        super(props);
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

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The door faces back toward the placing player.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos pos = context.getClickedPos();
        // Returning null cancels the placement when the manager rejects the space for the full
        // door.
        if (!SecurityDoor1Manager.hasValidPlacement(context.getLevel(), pos, facing)) {
            return null;
        }
        return this.defaultBlockState()
                .setValue(FACING, facing)
                .setValue(ANIMATION, 0);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The selection outline depends only on the state, while collision below depends on the
        // position within the door.
        return SecurityDoor1Manager.getControllerSelectionShape(state);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Entities pass through only when the door is fully open (2); while closed, opening or
        // closing, the manager's door shape applies.
        return this.isOpen(state) ? Shapes.empty() : SecurityDoor1Manager.getDoorShapeAt(level, pos);
    }

    @Override
    public boolean isPathfindable(BlockState state, PathComputationType type) {
        // Mobs path through only a fully open door; the hasProperty check covers states without
        // ANIMATION.
        return state.hasProperty(ANIMATION) && state.getValue(ANIMATION) == 2;
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Progress is a per-tick fraction of 1.0, so a pickaxe breaks the door in 40 ticks and
        // anything else in 100.
        return player.getMainHandItem().getItem() instanceof PickaxeItem ? 0.025F : 0.01F;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A debug tool in either hand passes, so the item handles the click rather than the door
        // toggling.
        if (ProxyDebugToolItem.isDebugTool(player.getMainHandItem())
                || ProxyDebugToolItem.isDebugTool(player.getOffhandItem())) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide() && level instanceof ServerLevel sl) {
            // Any state other than fully open asks to open; for example closed (0) gives open =
            // true, and trigger() rejects the moving states 1 and 3.
            this.triggerManual(sl, pos, state, !this.isOpen(state));
        }
        // Clients get SUCCESS, so the hand swings, and the server gets CONSUME, even when
        // trigger() ignored the request.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, neighbor, fromPos, moving);
        if (!level.isClientSide() && level instanceof ServerLevel sl) {
            this.handleRedstoneUpdate(sl, pos, state);
        }
    }

    public void handleRedstoneUpdate(ServerLevel level, BlockPos pos, BlockState state) {
        // Redstone at a door that DoorControllerLinks marks as blocked is ignored completely, and
        // its stored power is not updated.
        if (DoorControllerLinks.shouldBlockExternalRedstone(level, pos)) {
            return;
        }

        boolean powered = SecurityDoor1Manager.isAnyPartPowered(level, pos, state.getValue(FACING));
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof SecurityDoor1BlockEntity animated)) {
            return;
        }

        // Only a change of power matters. Power turning on toggles the door, while power turning
        // off only records false, so the next power-on toggles again.
        if (powered == animated.wasPowered()) {
            return;
        }

        animated.setPowered(powered);
        if (powered) {
            this.trigger(level, pos, state, !this.isOpen(state));
        }
    }

    public void triggerManual(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        this.trigger(level, pos, state, open);
    }

    private void trigger(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        int currentAnimation = state.getValue(ANIMATION);
        // A trigger during opening or closing, or while locked, is dropped without scheduling
        // anything.
        if (currentAnimation == 1 || currentAnimation == 3 || isInteractionLocked(level, pos)) {
            return;
        }

        // The lock is set before the state changes, so redstone updates caused by this setBlock
        // cannot start another trigger.
        lockInteraction(level, pos, INTERACTION_LOCK_TICKS);

        int moveAnimation = open ? 1 : 3;
        int settledAnimation = open ? 2 : 0;

        // Flag 3 both notifies neighbors and sends the new state to clients.
        level.setBlock(pos, state.setValue(ANIMATION, moveAnimation), 3);
        playTransitionSound(level, pos, open);

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof SecurityDoor1BlockEntity animated) {
            animated.setPersistedStableAnimation(settledAnimation);
            animated.onAnimationTriggered(moveAnimation);
        }

        int durationTicks = open ? OPEN_TRANSITION_TICKS : CLOSE_TRANSITION_TICKS;
        // The delayed task checks the block again because it may have been broken, replaced or
        // moved to another animation during the delay.
        ScheduledTaskManager.schedule(level, durationTicks, () -> {
            BlockState current = level.getBlockState(pos);
            if (current.getBlock() != this) {
                return;
            }

            if (current.getValue(ANIMATION) != moveAnimation) {
                return;
            }

            level.setBlock(pos, current.setValue(ANIMATION, settledAnimation), 3);
            BlockEntity currentBlockEntity = level.getBlockEntity(pos);
            if (currentBlockEntity instanceof SecurityDoor1BlockEntity currentAnimated) {
                currentAnimated.onAnimationTriggered(settledAnimation);
            }
        });
    }

    private boolean isClosed(BlockState state) {
        return state.getValue(ANIMATION) == 0;
    }

    private boolean isOpen(BlockState state) {
        return state.getValue(ANIMATION) == 2;
    }

    private boolean isInteractionLocked(Level level, BlockPos pos) {
        // A missing or foreign block entity counts as unlocked.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof SecurityDoor1BlockEntity animated && animated.isInteractionLocked();
    }

    private void lockInteraction(Level level, BlockPos pos, int ticks) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof SecurityDoor1BlockEntity animated) {
            animated.lockInteractionForTicks(ticks);
        }
    }

    private void playTransitionSound(ServerLevel level, BlockPos pos, boolean open) {
        SoundEvent sound = open ? ModSounds.SECURITY_DOOR1_OPEN.get() : ModSounds.SECURITY_DOOR1_CLOSE.get();
        playMarkerSound(level, pos, sound, SOUND_VOLUME, 1.0F);
    }

    private void playMarkerSound(ServerLevel level, BlockPos pos, SoundEvent event, float volume, float pitch) {
        // Sound plays only while this door still occupies the position; the null player makes
        // every nearby player hear it.
        if (level.getBlockState(pos).getBlock() != this) {
            return;
        }
        level.playSound(null, pos, event, SoundSource.BLOCKS, volume, pitch);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        Direction facing = state.getValue(FACING);
        // Proxy parts are placed after the controller exists, and the block entity is then synced
        // to the initial animation, which is 0 from placement.
        SecurityDoor1Manager.placeProxyBlocks(level, pos, facing);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof SecurityDoor1BlockEntity animated) {
            animated.onAnimationTriggered(state.getValue(ANIMATION));
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            // On the server the whole door, proxies included, is broken with the player as breaker
            // before the usual handling runs.
            SecurityDoor1Manager.breakWholeDoor(level, pos, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        if (!level.isClientSide()) {
            // An explosion that hits the controller takes down the whole door through the manager.
            SecurityDoor1Manager.explodeWholeDoor(level, pos);
        }
        super.wasExploded(level, pos, explosion);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ANIMATION);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rot) {
        return state.setValue(FACING, rot.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is turned into the rotation that maps the current facing to its mirror image.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons cannot move the controller away from its proxy parts.
        return PushReaction.BLOCK;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The block entity is created from the registered SECURITY_DOOR1 type rather than by
        // calling a constructor directly.
        return ModBlockEntities.SECURITY_DOOR1.get().create(pos, state);
    }
}
