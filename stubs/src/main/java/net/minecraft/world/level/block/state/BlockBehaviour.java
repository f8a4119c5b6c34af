// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level.block.state;

import java.util.function.Function;
import java.util.function.ToIntFunction;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The overridable block hooks with vanilla-like defaults, and the block Properties. */
public abstract class BlockBehaviour {
    protected final BlockBehaviour.Properties properties;

    protected BlockBehaviour(BlockBehaviour.Properties properties) {
        this.properties = properties;
    }

    public BlockBehaviour.Properties properties() { return properties; }

    protected static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory) {
        return MapCodec.unit(() -> factory.apply(BlockBehaviour.Properties.of()));
    }

    // ---- shapes ----

    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision ? state.getShape(level, pos) : Shapes.empty();
    }

    public VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(state, level, pos, context);
    }

    public VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getShape(level, pos);
    }

    public VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        return getCollisionShape(state, level, pos, CollisionContext.empty());
    }

    public RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    // ---- light ----

    public boolean useShapeForLightOcclusion(BlockState state) { return false; }

    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return !Block.isShapeFullBlock(state.getShape(level, pos)) && state.getFluidState().isEmpty();
    }

    public int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        if (properties.canOcclude && Block.isShapeFullBlock(state.getShape(level, pos))) return 15;
        return propagatesSkylightDown(state, level, pos) ? 0 : 1;
    }

    public float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return state.isCollisionShapeFullBlock(level, pos) ? 0.2F : 1.0F;
    }

    // ---- world events ----

    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}

    /** Removes the block entity when the block itself changes. */
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) {
            level.removeBlockEntity(pos);
        }
    }

    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {}

    public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}

    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }

    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    // ---- redstone ----

    public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }

    public boolean hasAnalogOutputSignal(BlockState state) { return false; }

    public int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) { return 0; }

    // ---- placement, replacing, fluids ----

    public boolean canBeReplaced(BlockState state, BlockPlaceContext context) { return properties.replaceable; }

    public boolean canBeReplaced(BlockState state, Fluid fluid) { return properties.replaceable || !state.blocksMotion(); }

    public FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }

    public BlockState rotate(BlockState state, Rotation rotation) { return state; }

    public BlockState mirror(BlockState state, Mirror mirror) { return state; }

    public boolean isPathfindable(BlockState state, PathComputationType type) {
        return switch (type) {
            case LAND, AIR -> !state.isCollisionShapeFullBlock(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            case WATER -> state.getFluidState().is(Fluids.WATER);
        };
    }

    public PushReaction getPistonPushReaction(BlockState state) { return properties.pushReaction; }

    /** Break time: hardness / (30 with the right tool, 100 without). */
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness == -1.0F) return 0.0F;
        if (hardness == 0.0F) return 1.0F;
        int divisor = player.hasCorrectToolForDrops(state) ? 30 : 100;
        // The numerator is fixed at 1 here, where Minecraft uses the player's mining speed, so
        // tools, enchantments and effects do not speed breaking: hardness 1.5 with the right tool
        // gives 1 / 1.5 / 30, about 0.022 per tick, whatever the tool.
        return 1.0F / hardness / divisor;
    }

    public static class Properties {
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean dynamicShape;
        boolean replaceable;
        boolean noLootTable;
        boolean isAir;
        PushReaction pushReaction = PushReaction.NORMAL;
        ToIntFunction<BlockState> lightEmission = state -> 0;

        protected Properties() {}

        public static Properties of() { return new Properties(); }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties strength(float strength) { return strength(strength, strength); }

        public Properties noCollission() { this.hasCollision = false; this.canOcclude = false; return this; }

        public Properties noOcclusion() { this.canOcclude = false; return this; }

        public Properties dynamicShape() { this.dynamicShape = true; return this; }

        public Properties replaceable() { this.replaceable = true; return this; }

        public Properties noLootTable() { this.noLootTable = true; return this; }

        public Properties air() { this.isAir = true; return this; }

        public Properties pushReaction(PushReaction reaction) { this.pushReaction = reaction; return this; }

        public Properties lightLevel(ToIntFunction<BlockState> emission) { this.lightEmission = emission; return this; }

        // stand-in readers used by BlockState and Level
        public float getDestroyTime() { return destroyTime; }

        public float getExplosionResistance() { return explosionResistance; }

        public boolean hasCollision() { return hasCollision; }

        public boolean isReplaceable() { return replaceable; }

        public boolean isNoLootTable() { return noLootTable; }

        public boolean isAir() { return isAir; }

        public int getLightEmission(BlockState state) { return lightEmission.applyAsInt(state); }
    }
}
