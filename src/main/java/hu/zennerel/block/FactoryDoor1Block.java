/*
 * Runs the controller block of a multi-block animated door, keeping its state in FACING and a
 * four-step ANIMATION value: 0 closed, 1 opening, 2 open, 3 closing. Player clicks and rising
 * redstone edges both reach trigger. trigger refuses while a transition runs or while the block
 * entity's interaction lock holds; otherwise it sets the transition value, plays a sound and
 * schedules the settled value 45 ticks later. The block entity stores the powered flag and the
 * settled value, and is told of each animation change. FactoryDoor1Manager supplies the placement
 * check, the shapes, the proxy blocks and whole-door breaking.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.FactoryDoor1BlockEntity;
import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModSounds;
import hu.zennerel.util.DoorControllerLinks;
import hu.zennerel.util.FactoryDoor1Manager;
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

public class FactoryDoor1Block extends NonReplaceableDoorEntityBlock implements EntityBlock {
    public static final MapCodec<FactoryDoor1Block> CODEC = simpleCodec(FactoryDoor1Block::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final IntegerProperty ANIMATION = IntegerProperty.create("animation", 0, 3);

    /**
     * Delay between entering a transition value (1 or 3) and the scheduled switch to its settled
     * value (2 or 0).
     */
    private static final int TRANSITION_TICKS = 45;
    /**
     * This lock is shorter than TRANSITION_TICKS, so during a transition it is the ANIMATION check
     * in trigger that refuses new calls.
     */
    private static final int INTERACTION_LOCK_TICKS = 20;
    /**
     * Volumes above 1 widen the range at which the sound is heard instead of raising its loudness.
     */
    private static final float SOUND_VOLUME = 2.8125F;

    public FactoryDoor1Block(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(
            this.defaultBlockState()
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
        // The block model is not drawn, so the block entity's renderer has to draw the door.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The door faces back toward the placing player; returning null cancels the placement when
        // the manager rejects the spot.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos pos = context.getClickedPos();
        return FactoryDoor1Manager.hasValidPlacement(context.getLevel(), pos, facing)
            ? this.defaultBlockState().setValue(FACING, facing).setValue(ANIMATION, 0)
            : null;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return FactoryDoor1Manager.getControllerSelectionShape(state);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only the fully open value 2 removes collision, so the door stays solid while opening (1)
        // and closing (3).
        return this.isOpen(state) ? Shapes.empty() : FactoryDoor1Manager.getDoorShapeAt(level, pos);
    }

    @Override
    public boolean isPathfindable(BlockState state, PathComputationType pathComputationType) {
        // Mobs path through only when the door is fully open, whatever the computation type.
        return state.hasProperty(ANIMATION) && state.getValue(ANIMATION) == 2;
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // Prevents mobs from destroying the door.
        return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Progress is added each tick and the block breaks at 1, so mining takes 40 ticks with a
        // pickaxe (1 / 0.025) and 100 ticks without (1 / 0.01).
        return player.getMainHandItem().getItem() instanceof PickaxeItem ? 0.025F : 0.01F;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // A debug tool in either hand passes, so the tool's own use handling runs and the door is
        // not toggled.
        if (ProxyDebugToolItem.isDebugTool(player.getMainHandItem())
            || ProxyDebugToolItem.isDebugTool(player.getOffhandItem())) {
            return InteractionResult.PASS;
        }

        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // The target is the opposite of fully open. Mid-transition, isOpen is false and this
            // asks to open, but trigger rejects it because ANIMATION is 1 or 3.
            this.triggerManual(serverLevel, pos, state, !this.isOpen(state));
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            this.handleRedstoneUpdate(serverLevel, pos, state);
        }
    }

    public void handleRedstoneUpdate(ServerLevel level, BlockPos pos, BlockState state) {
        // When the controller links say so, neighbour redstone is ignored entirely, and the stored
        // powered flag is not updated either.
        if (DoorControllerLinks.shouldBlockExternalRedstone(level, pos)) {
            return;
        }

        // Power on any part of the door counts, not only at the controller position.
        boolean powered = FactoryDoor1Manager.isAnyPartPowered(level, pos, state.getValue(FACING));
        // Only react to edges of the redstone signal
        if (!(level.getBlockEntity(pos) instanceof FactoryDoor1BlockEntity blockEntity) || powered == blockEntity.wasPowered()) {
            return;
        }

        // The new level is stored on both edges, but only the off-to-on edge toggles. The door
        // changes once per pulse, not once per update.
        blockEntity.setPowered(powered);
        if (powered) {
            // If trigger refuses because of a lock or a running transition, the edge is still
            // recorded, so that pulse is lost.
            this.trigger(level, pos, state, !this.isOpen(state));
        }
    }

    public void triggerManual(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        this.trigger(level, pos, state, open);
    }

    private void trigger(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        int currentAnimation = state.getValue(ANIMATION);
        // Refuses while ANIMATION is 1 or 3, and while the block entity's lock is active; a
        // missing block entity counts as unlocked.
        if (currentAnimation == 1 || currentAnimation == 3 || this.isInteractionLocked(level, pos)) {
            return;
        }

        // The lock is taken before the state changes, so a second call in the same tick is
        // refused.
        this.lockInteraction(level, pos, INTERACTION_LOCK_TICKS);

        int transitionAnimation = open ? 1 : 3;
        int settledAnimation = open ? 2 : 0;

        // Flag 3 notifies neighbours and sends the new state to clients.
        level.setBlock(pos, state.setValue(ANIMATION, transitionAnimation), 3);
        this.playTransitionSound(level, pos, open);

        if (level.getBlockEntity(pos) instanceof FactoryDoor1BlockEntity blockEntity) {
            // The settled value is stored as soon as the transition starts, so saved data already
            // holds the end state.
            blockEntity.setPersistedStableAnimation(settledAnimation);
            blockEntity.onAnimationTriggered(transitionAnimation);
        }

        // For example, opening at tick T sets ANIMATION to 1, and at T+45 this task sets it to 2.
        // The task re-reads the world and does nothing if the block was replaced or its animation
        // no longer equals the transition value.
        ScheduledTaskManager.schedule(level, TRANSITION_TICKS, () -> {
            BlockState currentState = level.getBlockState(pos);
            if (currentState.getBlock() != this || currentState.getValue(ANIMATION) != transitionAnimation) {
                return;
            }

            level.setBlock(pos, currentState.setValue(ANIMATION, settledAnimation), 3);
            if (level.getBlockEntity(pos) instanceof FactoryDoor1BlockEntity currentBlockEntity) {
                currentBlockEntity.onAnimationTriggered(settledAnimation);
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
        return level.getBlockEntity(pos) instanceof FactoryDoor1BlockEntity blockEntity && blockEntity.isInteractionLocked();
    }

    private void lockInteraction(Level level, BlockPos pos, int ticks) {
        if (level.getBlockEntity(pos) instanceof FactoryDoor1BlockEntity blockEntity) {
            blockEntity.lockInteractionForTicks(ticks);
        }
    }

    private void playTransitionSound(ServerLevel level, BlockPos pos, boolean open) {
        this.playMarkerSound(
            level,
            pos,
            open ? ModSounds.FACTORY_DOOR1_OPEN.get() : ModSounds.FACTORY_DOOR1_CLOSE.get(),
            SOUND_VOLUME,
            1.0F
        );
    }

    private void playMarkerSound(ServerLevel level, BlockPos pos, SoundEvent sound, float volume, float pitch) {
        // The sound is skipped if the position no longer holds this block.
        if (level.getBlockState(pos).getBlock() != this) {
            return;
        }

        // A null player makes the sound reach every nearby player, including whoever triggered it.
        level.playSound(null, pos, sound, SoundSource.BLOCKS, volume, pitch);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        Direction facing = state.getValue(FACING);
        // The proxy blocks that make up the rest of the door are placed only once the controller
        // exists.
        FactoryDoor1Manager.placeProxyBlocks(level, pos, facing);
        if (level.getBlockEntity(pos) instanceof FactoryDoor1BlockEntity blockEntity) {
            // Passes the initial value (normally 0 from placement) to the block entity so its
            // animation starts in step with the state.
            blockEntity.onAnimationTriggered(state.getValue(ANIMATION));
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            // The manager tears down the whole door on the server; the player is passed along with
            // the position.
            FactoryDoor1Manager.breakWholeDoor(level, pos, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        if (!level.isClientSide()) {
            // Explosions of any part remove the whole door through the manager, on the server
            // only.
            FactoryDoor1Manager.explodeWholeDoor(level, pos);
        }
        super.wasExploded(level, pos, explosion);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ANIMATION);
    }

    @SuppressWarnings("deprecation")
    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; ANIMATION is kept as it is.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @SuppressWarnings("deprecation")
    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation that the mirror implies for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @SuppressWarnings("deprecation")
    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons can neither push nor pull the controller.
        return PushReaction.BLOCK;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return ModBlockEntities.FACTORY_DOOR1.get().create(pos, state);
    }
}
