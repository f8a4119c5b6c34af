package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.MultiblockProxyBlockEntity;
import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModBlocks;
import hu.zennerel.util.ArkDoorManager;
import hu.zennerel.util.ElevatorDoorManager;
import hu.zennerel.util.FactoryDoor1Manager;
import hu.zennerel.util.G3Door3x3Manager;
import hu.zennerel.util.G3Door3x3V2Manager;
import hu.zennerel.util.LabDoor1Manager;
import hu.zennerel.util.LabDoor2Manager;
import hu.zennerel.util.LabDoor3Manager;
import hu.zennerel.util.LabDoor4Manager;
import hu.zennerel.util.LabDoor5Manager;
import hu.zennerel.util.LabDoor6Manager;
import hu.zennerel.util.PlasmaDoorManager;
import hu.zennerel.util.ProxyDebugDefaults;
import hu.zennerel.util.SecurityDoor1Manager;
import hu.zennerel.util.ShipDoorManager;
import hu.zennerel.util.SiloDoorManager;
import hu.zennerel.util.SlidingSecurityDoorManager;
import hu.zennerel.util.TechDoor1Manager;
import hu.zennerel.util.TechDoorGlassManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class MultiblockProxyBlock extends NonReplaceableDoorEntityBlock {
    /**
     * simpleCodec rebuilds the block from its Properties alone; codec() returns this instance, so
     * no extra fields need serialising.
     */
    public static final MapCodec<MultiblockProxyBlock> CODEC = simpleCodec(MultiblockProxyBlock::new);
    /**
     * Allowed values are 0 to 3 and the constructor sets 0. Together with the boolean below, this
     * gives the block 4 × 2 = 8 distinct BlockStates.
     */
    public static final IntegerProperty PHYSICS_REVISION = IntegerProperty.create("physics_revision", 0, 3);
    /**
     * Read only through isPhysicsPassable, which decides isPathfindable; the default of false
     * keeps a newly placed cell non-pathable.
     */
    public static final BooleanProperty PHYSICS_PASSABLE = BooleanProperty.create("physics_passable");

    /**
     * setValue throws for a property missing from the state definition; both are added in
     * createBlockStateDefinition, which the Block constructor runs before this body.
     */
    public MultiblockProxyBlock(Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(PHYSICS_REVISION, 0)
                .setValue(PHYSICS_PASSABLE, false));
    }

    /**
     * hasProperty is checked first, so any BlockState can be passed in; a state of another block
     * yields false instead of making getValue throw.
     */
    public static boolean isPhysicsPassable(BlockState state) {
        return state.hasProperty(PHYSICS_PASSABLE) && state.getValue(PHYSICS_PASSABLE);
    }

    @Override
    protected MapCodec<? extends NonReplaceableDoorEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PHYSICS_REVISION, PHYSICS_PASSABLE);
    }

    /**
     * Renders nothing, and the empty occlusion, visual and support shapes below, full skylight and
     * a shade brightness of 1.0 keep the cell from culling, shading or darkening its neighbours.
     */
    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.empty();
    }

    @Override
    public VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    public VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        // An empty support shape means attachments that need a sturdy face, such as torches,
        // cannot rest on a proxy cell.
        return Shapes.empty();
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    public boolean useShapeForLightOcclusion(BlockState state) {
        return false;
    }

    @Override
    public float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }

    /**
     * Resolves a bare-hand click by proxy type. A debug tool in either hand stops the door from
     * reacting, so the tool can be used on the cell.
     */
    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (ProxyDebugToolItem.isDebugTool(player.getMainHandItem()) || ProxyDebugToolItem.isDebugTool(player.getOffhandItem())) {
            return InteractionResult.PASS;
        }

        // On the server, matching proxies forward the click to their door manager and consume it.
        // The client returns SUCCESS only for types in isClickableProxy and the ark open-control
        // cell; every other type passes on the client.
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel && isArkOpenControlProxy(level, pos)) {
            // The ark open-control cell is tested first; on the server, sidedSuccess(false) yields
            // CONSUME.
            ArkDoorManager.forwardUse(serverLevel, pos);
            return InteractionResult.sidedSuccess(false);
        }
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel && isElevatorProxy(level, pos)) {
            ElevatorDoorManager.forwardUse(serverLevel, pos);
            return InteractionResult.sidedSuccess(false);
        }
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel && isSlidingSecurityProxy(level, pos)) {
            SlidingSecurityDoorManager.forwardUse(serverLevel, pos);
            return InteractionResult.sidedSuccess(false);
        }
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel && isPlasmaProxy(level, pos)) {
            PlasmaDoorManager.forwardUse(serverLevel, pos);
            return InteractionResult.sidedSuccess(false);
        }
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel && isTechDoorGlassProxy(level, pos)) {
            // The glass tech door is the only forward here that also receives the clicking player.
            TechDoorGlassManager.forwardUse(serverLevel, pos, player);
            return InteractionResult.sidedSuccess(false);
        }
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel && isFactoryDoor1Proxy(level, pos)) {
            FactoryDoor1Manager.forwardUse(serverLevel, pos);
            return InteractionResult.sidedSuccess(false);
        }
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel && isSecurityDoor1Proxy(level, pos)) {
            SecurityDoor1Manager.forwardUse(serverLevel, pos);
            return InteractionResult.sidedSuccess(false);
        }
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel && isLabProxy(level, pos)) {
            // forwardLabUse picks one of the six lab managers from the same type string isLabProxy
            // matched.
            forwardLabUse(serverLevel, pos);
            return InteractionResult.sidedSuccess(false);
        }
        // The client predicts success only for types the server forwards clicks for, including
        // the ark open-control cell, which is checked separately from that set.
        if (level.isClientSide() && (isClickableProxy(level, pos) || isArkOpenControlProxy(level, pos))) {
            return InteractionResult.SUCCESS;
        }
        // Types with no forward branch above, such as silo_door, tech_door1 or the g3 doors, reach
        // this on both sides. So does a cell without a proxy block entity.
        return InteractionResult.PASS;
    }

    /**
     * super runs first, then at most one manager receives the update: the first type that matches
     * wins.
     */
    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);

        if (!level.isClientSide() && level instanceof ServerLevel serverLevel && isElevatorProxy(level, pos)) {
            ElevatorDoorManager.forwardRedstone(serverLevel, pos);
        } else if (!level.isClientSide() && level instanceof ServerLevel serverLevel && isSlidingSecurityProxy(level, pos)) {
            SlidingSecurityDoorManager.forwardRedstone(serverLevel, pos);
        } else if (!level.isClientSide() && level instanceof ServerLevel serverLevel && isPlasmaProxy(level, pos)) {
            PlasmaDoorManager.forwardRedstone(serverLevel, pos);
        } else if (!level.isClientSide() && level instanceof ServerLevel serverLevel && isG3Door3x3Proxy(level, pos)) {
            G3Door3x3Manager.forwardRedstone(serverLevel, pos);
        } else if (!level.isClientSide() && level instanceof ServerLevel serverLevel && isG3Door3x3V2Proxy(level, pos)) {
            G3Door3x3V2Manager.forwardRedstone(serverLevel, pos);
        } else if (!level.isClientSide() && level instanceof ServerLevel serverLevel && isSiloDoorProxy(level, pos)) {
            SiloDoorManager.forwardRedstone(serverLevel, pos);
        } else if (!level.isClientSide() && level instanceof ServerLevel serverLevel && isTechDoor1Proxy(level, pos)) {
            TechDoor1Manager.forwardRedstone(serverLevel, pos);
        } else if (!level.isClientSide() && level instanceof ServerLevel serverLevel && isTechDoorGlassProxy(level, pos)) {
            TechDoorGlassManager.forwardRedstone(serverLevel, pos);
        } else if (!level.isClientSide() && level instanceof ServerLevel serverLevel && isFactoryDoor1Proxy(level, pos)) {
            FactoryDoor1Manager.forwardRedstone(serverLevel, pos);
        } else if (!level.isClientSide() && level instanceof ServerLevel serverLevel && isSecurityDoor1Proxy(level, pos)) {
            SecurityDoor1Manager.forwardRedstone(serverLevel, pos);
        } else if (!level.isClientSide() && level instanceof ServerLevel serverLevel && isArkProxy(level, pos)) {
            // The ark is routed for redstone here, although useWithoutItem forwards only the
            // open-control cell.
            ArkDoorManager.forwardRedstone(serverLevel, pos);
        } else if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            forwardLabRedstone(serverLevel, pos);
        }
    }

    /**
     * Outline shape. normalShape is the manager-derived shape, and the per-cell overrides then
     * replace it. Players holding the debug tool get the debug precedence; everyone else gets the
     * profile precedence.
     */
    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape normalShape = getNormalShape(state, level, pos, context);
        // Ark frame cells are always a full cube, whatever debug, profile or default shape the
        // cell stores.
        if (isArkProxy(level, pos) && ArkDoorManager.isFrameProxy(level, pos)) {
            return Shapes.block();
        }
        return isDebugToolContext(context)
                ? getDebugOrDefault(level, pos, normalShape)
                : getProfileOrDefault(level, pos, normalShape);
    }

    /**
     * Picks the manager shape by the first matching type, in a fixed order. A disabled profile for
     * the current open state empties the shape, except on ark frame cells, which fall through to
     * the ark branch.
     */
    private VoxelShape getNormalShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (isCurrentProfileDisabled(level, pos) && !ArkDoorManager.isFrameProxy(level, pos)) {
            return Shapes.empty();
        }
        if (isArkOpenControlProxy(level, pos)) {
            // The open-control cell has a full outline so it can be aimed at, while
            // getCollisionShape gives it no collision.
            return Shapes.block();
        }
        if (isElevatorProxy(level, pos)) {
            return ElevatorDoorManager.getDoorShapeAt(level, pos);
        }
        if (isSlidingSecurityProxy(level, pos)) {
            return SlidingSecurityDoorManager.getDoorShapeAt(level, pos);
        }
        if (isPlasmaProxy(level, pos)) {
            return PlasmaDoorManager.getDoorShapeAt(level, pos);
        }
        if (isG3Door3x3Proxy(level, pos)) {
            return G3Door3x3Manager.getDoorShapeAt(level, pos);
        }
        if (isG3Door3x3V2Proxy(level, pos)) {
            return G3Door3x3V2Manager.getDoorShapeAt(level, pos);
        }
        if (isFactoryDoor1Proxy(level, pos)) {
            return FactoryDoor1Manager.getDoorShapeAt(level, pos);
        }
        if (isSecurityDoor1Proxy(level, pos)) {
            return SecurityDoor1Manager.getDoorShapeAt(level, pos);
        }
        if (isSiloDoorProxy(level, pos)) {
            return SiloDoorManager.getDoorShapeAt(level, pos);
        }
        if (isTechDoor1Proxy(level, pos)) {
            return TechDoor1Manager.getDoorShapeAt(level, pos);
        }
        if (isTechDoorGlassProxy(level, pos)) {
            return TechDoorGlassManager.getDoorShapeAt(level, pos);
        }
        if (isShipDoorOpenCollisionProxy(level, pos)) {
            return ShipDoorManager.getDoorShapeAt(level, pos);
        }
        if (isArkProxy(level, pos)) {
            return ArkDoorManager.getDoorShapeAt(level, pos);
        }
        // getLabShape returns null for anything that is not one of the six lab types, which sends
        // the search on.
        VoxelShape labShape = getLabShape(level, pos);
        if (labShape != null) {
            return labShape;
        }
        // Last tries the silo controller lookup, then a full cube, so a proxy always has some
        // outline unless an earlier rule emptied it.
        VoxelShape fallbackShape = getFallbackShape(level, pos);
        return fallbackShape != null ? fallbackShape : Shapes.block();
    }

    /**
     * Collision follows the same type order as getNormalShape. For most types the manager's door
     * shape applies while closed and nothing while open; getEditedCollision can then override that
     * with the cell's profile, passing the door shape as the profile's fallback.
     */
    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (isCurrentProfileDisabled(level, pos) && !ArkDoorManager.isFrameProxy(level, pos)) {
            return Shapes.empty();
        }
        if (isArkOpenControlProxy(level, pos)) {
            // Walk-through but still clickable, because getNormalShape gives this cell a full
            // outline.
            return Shapes.empty();
        }
        if (isElevatorProxy(level, pos)) {
            // Example: with the elevator open, the default collision is empty. If the cell stores
            // a profile shape for the open state, getEditedCollision returns that shape instead,
            // so an edited open cell can be solid again.
            return getEditedCollision(level, pos, ElevatorDoorManager.isOpenAt(level, pos) ? Shapes.empty() : ElevatorDoorManager.getDoorShapeAt(level, pos), ElevatorDoorManager.getDoorShapeAt(level, pos));
        }
        if (isSlidingSecurityProxy(level, pos)) {
            return getEditedCollision(level, pos, SlidingSecurityDoorManager.isOpenAt(level, pos) ? Shapes.empty() : SlidingSecurityDoorManager.getDoorShapeAt(level, pos), SlidingSecurityDoorManager.getDoorShapeAt(level, pos));
        }
        if (isPlasmaProxy(level, pos)) {
            return getEditedCollision(level, pos, PlasmaDoorManager.isOpenAt(level, pos) ? Shapes.empty() : PlasmaDoorManager.getDoorShapeAt(level, pos), PlasmaDoorManager.getDoorShapeAt(level, pos));
        }
        if (isG3Door3x3Proxy(level, pos)) {
            return getEditedCollision(level, pos, G3Door3x3Manager.isOpenAt(level, pos) ? Shapes.empty() : G3Door3x3Manager.getDoorShapeAt(level, pos), G3Door3x3Manager.getDoorShapeAt(level, pos));
        }
        if (isG3Door3x3V2Proxy(level, pos)) {
            return getEditedCollision(level, pos, G3Door3x3V2Manager.isOpenAt(level, pos) ? Shapes.empty() : G3Door3x3V2Manager.getDoorShapeAt(level, pos), G3Door3x3V2Manager.getDoorShapeAt(level, pos));
        }
        if (isFactoryDoor1Proxy(level, pos)) {
            return getEditedCollision(level, pos, FactoryDoor1Manager.isOpenAt(level, pos) ? Shapes.empty() : FactoryDoor1Manager.getDoorShapeAt(level, pos), FactoryDoor1Manager.getDoorShapeAt(level, pos));
        }
        if (isSecurityDoor1Proxy(level, pos)) {
            return getEditedCollision(level, pos, SecurityDoor1Manager.isOpenAt(level, pos) ? Shapes.empty() : SecurityDoor1Manager.getDoorShapeAt(level, pos), SecurityDoor1Manager.getDoorShapeAt(level, pos));
        }
        if (isSiloDoorProxy(level, pos)) {
            // The silo uses isPassableAt and a separate collision shape rather than isOpenAt and
            // the outline shape.
            return getEditedCollision(level, pos, SiloDoorManager.isPassableAt(level, pos) ? Shapes.empty() : SiloDoorManager.getDoorCollisionShapeAt(level, pos), SiloDoorManager.getDoorShapeAt(level, pos));
        }
        if (isTechDoor1Proxy(level, pos)) {
            // tech_door1 also gates on isPassableAt, but keeps the outline shape as its collision
            // when blocked.
            return getEditedCollision(level, pos, TechDoor1Manager.isPassableAt(level, pos) ? Shapes.empty() : TechDoor1Manager.getDoorShapeAt(level, pos), TechDoor1Manager.getDoorShapeAt(level, pos));
        }
        if (isTechDoorGlassProxy(level, pos)) {
            VoxelShape collision = TechDoorGlassManager.getDoorCollisionShapeAt(level, pos);
            // While open, this branch returns before getEditedCollision, so the cell's passable
            // flag and profile shape have no effect on an open glass door.
            if (TechDoorGlassManager.isOpenAt(level, pos)) {
                // An open glass door still blocks players but lets other entities through
                return isNonPlayerEntityContext(context) ? Shapes.empty() : collision;
            }
            // When closed, the glass door's own collision shape is the default, and its outline
            // shape is the fallback for a profile.
            return getEditedCollision(level, pos, collision, TechDoorGlassManager.getDoorShapeAt(level, pos));
        }
        if (isShipDoorOpenCollisionProxy(level, pos)) {
            // The default collision is empty in every door state; only a stored profile shape can
            // give this cell collision.
            return getEditedCollision(level, pos, Shapes.empty(), ShipDoorManager.getDoorShapeAt(level, pos));
        }
        if (isArkProxy(level, pos)) {
            VoxelShape doorShape = ArkDoorManager.getDoorShapeAt(level, pos);
            // Frame cells are solid before any edit is applied, matching the frame exemption in
            // the disabled-profile check above.
            if (ArkDoorManager.isFrameProxy(level, pos)) {
                return Shapes.block();
            }
            VoxelShape collision = ArkDoorManager.isOpenAt(level, pos) ? Shapes.empty() : doorShape;
            return getEditedCollision(level, pos, collision, doorShape);
        }
        VoxelShape labCollisionShape = getLabCollisionShape(level, pos);
        if (labCollisionShape != null) {
            VoxelShape labShape = getLabShape(level, pos);
            // The lab outline serves as the fallback for a profile, with a full cube if the lab
            // manager gives none.
            return getEditedCollision(level, pos, labCollisionShape, labShape == null ? Shapes.block() : labShape);
        }
        VoxelShape fallbackCollisionShape = getFallbackCollisionShape(level, pos);
        if (fallbackCollisionShape != null) {
            VoxelShape fallbackShape = getFallbackShape(level, pos);
            return getEditedCollision(level, pos, fallbackCollisionShape, fallbackShape == null ? Shapes.block() : fallbackShape);
        }
        // A cell matching no type and no silo controller collides as a full cube, though a profile
        // can still replace it.
        return getEditedCollision(level, pos, Shapes.block(), Shapes.block());
    }

    /**
     * This signature has no level or position, so only the PHYSICS_PASSABLE state property can
     * decide pathfinding here.
     */
    @Override
    public boolean isPathfindable(BlockState state, PathComputationType type) {
        return isPhysicsPassable(state);
    }

    /**
     * Derives open-for-paths from the block entity and managers, in the same type order as the
     * collision rules. A disabled non-frame profile, an ark open-control cell and a ship
     * open-collision cell are always open, and an ark frame never is.
     */
    private static boolean isOpenForPathfinding(BlockGetter level, BlockPos pos) {
        if (isCurrentProfileDisabled(level, pos) && !ArkDoorManager.isFrameProxy(level, pos)) {
            return true;
        }
        if (isArkOpenControlProxy(level, pos) || isShipDoorOpenCollisionProxy(level, pos)) {
            return true;
        }
        if (isArkProxy(level, pos)) {
            return !ArkDoorManager.isFrameProxy(level, pos) && ArkDoorManager.isOpenAt(level, pos);
        }
        if (isElevatorProxy(level, pos)) {
            return ElevatorDoorManager.isOpenAt(level, pos);
        }
        if (isSlidingSecurityProxy(level, pos)) {
            return SlidingSecurityDoorManager.isOpenAt(level, pos);
        }
        if (isPlasmaProxy(level, pos)) {
            return PlasmaDoorManager.isOpenAt(level, pos);
        }
        if (isG3Door3x3Proxy(level, pos)) {
            return G3Door3x3Manager.isOpenAt(level, pos);
        }
        if (isG3Door3x3V2Proxy(level, pos)) {
            return G3Door3x3V2Manager.isOpenAt(level, pos);
        }
        if (isFactoryDoor1Proxy(level, pos)) {
            return FactoryDoor1Manager.isOpenAt(level, pos);
        }
        if (isSecurityDoor1Proxy(level, pos)) {
            return SecurityDoor1Manager.isOpenAt(level, pos);
        }
        if (isSiloDoorProxy(level, pos)) {
            return SiloDoorManager.isPassableAt(level, pos);
        }
        if (isTechDoor1Proxy(level, pos)) {
            return TechDoor1Manager.isPassableAt(level, pos);
        }
        if (isTechDoorGlassProxy(level, pos)) {
            return TechDoorGlassManager.isOpenAt(level, pos);
        }
        // A missing block entity gives "", so cells with no proxy data land in the default branch
        // and count as closed.
        String proxyType = getProxyType(level, pos);
        return switch (proxyType) {
            case "lab_door1" -> LabDoor1Manager.isOpenAt(level, pos);
            case "lab_door2" -> LabDoor2Manager.isOpenAt(level, pos);
            // lab_door3 uses isPassableAt where the other lab doors use isOpenAt, matching
            // getLabCollisionShape.
            case "lab_door3" -> LabDoor3Manager.isPassableAt(level, pos);
            case "lab_door4" -> LabDoor4Manager.isOpenAt(level, pos);
            case "lab_door5" -> LabDoor5Manager.isOpenAt(level, pos);
            case "lab_door6" -> LabDoor6Manager.isOpenAt(level, pos);
            default -> false;
        };
    }

    /**
     * Pick-block returns the item of the whole door the cell belongs to. Some types build it from
     * the registered item, while others ask their manager's getCloneStack.
     */
    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        if (isElevatorProxy(level, pos)) {
            return new ItemStack(ModBlocks.ELEVATOR_DOOR_ITEM.get());
        }
        if (isSlidingSecurityProxy(level, pos)) {
            return new ItemStack(ModBlocks.SLIDING_SECURITY_DOOR_ITEM.get());
        }
        if (isPlasmaProxy(level, pos)) {
            return new ItemStack(ModBlocks.PLASMA_DOOR_ITEM.get());
        }
        if (isG3Door3x3Proxy(level, pos)) {
            return new ItemStack(ModBlocks.G3_DOOR_3X3_ITEM.get());
        }
        if (isG3Door3x3V2Proxy(level, pos)) {
            return new ItemStack(ModBlocks.G3_DOOR_3X3_V2_ITEM.get());
        }
        if (isFactoryDoor1Proxy(level, pos)) {
            return FactoryDoor1Manager.getCloneStack();
        }
        if (isSecurityDoor1Proxy(level, pos)) {
            return SecurityDoor1Manager.getCloneStack();
        }
        if (isSiloDoorProxy(level, pos)) {
            return new ItemStack(ModBlocks.SILO_DOOR_ITEM.get());
        }
        if (isTechDoor1Proxy(level, pos)) {
            return new ItemStack(ModBlocks.TECH_DOOR1_ITEM.get());
        }
        if (isTechDoorGlassProxy(level, pos)) {
            return TechDoorGlassManager.getCloneStack();
        }
        if (isArkProxy(level, pos)) {
            return ArkDoorManager.getCloneStack();
        }
        if (isArkOpenControlProxy(level, pos)) {
            // The open-control cell gives the same stack as other ark cells.
            return ArkDoorManager.getCloneStack();
        }
        ItemStack labStack = getLabCloneStack(level, pos);
        if (!labStack.isEmpty()) {
            return labStack;
        }
        // Cells of unmatched types, including ship open-collision cells, give an empty stack.
        return ItemStack.EMPTY;
    }

    /**
     * Refuses destruction by any entity that consults this hook.
     */
    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    /**
     * A fixed progress per tick that ignores hardness and tool tier. A block breaks at 1.0, so a
     * pickaxe in the main hand takes 1 / 0.025 = 40 ticks, and anything else 1 / 0.01 = 100 ticks.
     * The offhand is not considered.
     */
    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        return player.getMainHandItem().getItem() instanceof PickaxeItem ? 0.025F : 0.01F;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // With the debug tool in either hand, only this cell's stored profile is dropped. The
        // whole-door break below is skipped, so the rest of the door stays.
        if (!level.isClientSide()
                && (ProxyDebugToolItem.isDebugTool(player.getMainHandItem()) || ProxyDebugToolItem.isDebugTool(player.getOffhandItem()))
                && level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy) {
            if (level instanceof ServerLevel serverLevel) {
                ProxyDebugDefaults defaults = ProxyDebugDefaults.get(serverLevel);
                // The controller's current open state selects which of the cell's two profiles,
                // open or closed, is removed.
                boolean open = proxy.isControllerOpen();
                defaults.removeProxy(proxy, open);
                // export runs after each single removal.
                defaults.export();
                // Passing true shows the message on the action bar instead of in chat.
                player.displayClientMessage(Component.literal("Proxy " + (open ? "open" : "closed") + " profile removed."), true);
            }
            return super.playerWillDestroy(level, pos, state, player);
        }
        // Otherwise the first matching manager breaks the whole door. The final branch hands every
        // remaining type to breakLabDoor, which does nothing for non-lab types.
        if (!level.isClientSide() && isElevatorProxy(level, pos)) {
            ElevatorDoorManager.breakWholeDoor(level, pos, player);
        } else if (!level.isClientSide() && isSlidingSecurityProxy(level, pos)) {
            SlidingSecurityDoorManager.breakWholeDoor(level, pos, player);
        } else if (!level.isClientSide() && isPlasmaProxy(level, pos)) {
            PlasmaDoorManager.breakWholeDoor(level, pos, player);
        } else if (!level.isClientSide() && isG3Door3x3Proxy(level, pos)) {
            G3Door3x3Manager.breakWholeDoor(level, pos, player);
        } else if (!level.isClientSide() && isG3Door3x3V2Proxy(level, pos)) {
            G3Door3x3V2Manager.breakWholeDoor(level, pos, player);
        } else if (!level.isClientSide() && isFactoryDoor1Proxy(level, pos)) {
            FactoryDoor1Manager.breakWholeDoor(level, pos, player);
        } else if (!level.isClientSide() && isSecurityDoor1Proxy(level, pos)) {
            SecurityDoor1Manager.breakWholeDoor(level, pos, player);
        } else if (!level.isClientSide() && isSiloDoorProxy(level, pos)) {
            SiloDoorManager.breakWholeDoor(level, pos, player);
        } else if (!level.isClientSide() && isTechDoor1Proxy(level, pos)) {
            TechDoor1Manager.breakWholeDoor(level, pos, player);
        } else if (!level.isClientSide() && isTechDoorGlassProxy(level, pos)) {
            TechDoorGlassManager.breakWholeDoor(level, pos, player);
        } else if (!level.isClientSide() && isArkProxy(level, pos)) {
            ArkDoorManager.breakWholeDoor(level, pos, player);
        } else if (!level.isClientSide()) {
            breakLabDoor(level, pos, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        if (!level.isClientSide() && isElevatorProxy(level, pos)) {
            ElevatorDoorManager.explodeWholeDoor(level, pos);
        } else if (!level.isClientSide() && isSlidingSecurityProxy(level, pos)) {
            SlidingSecurityDoorManager.explodeWholeDoor(level, pos);
        } else if (!level.isClientSide() && isPlasmaProxy(level, pos)) {
            PlasmaDoorManager.explodeWholeDoor(level, pos);
        } else if (!level.isClientSide() && isG3Door3x3Proxy(level, pos)) {
            G3Door3x3Manager.explodeWholeDoor(level, pos);
        } else if (!level.isClientSide() && isG3Door3x3V2Proxy(level, pos)) {
            G3Door3x3V2Manager.explodeWholeDoor(level, pos);
        } else if (!level.isClientSide() && isFactoryDoor1Proxy(level, pos)) {
            FactoryDoor1Manager.explodeWholeDoor(level, pos);
        } else if (!level.isClientSide() && isSecurityDoor1Proxy(level, pos)) {
            SecurityDoor1Manager.explodeWholeDoor(level, pos);
        } else if (!level.isClientSide() && isSiloDoorProxy(level, pos)) {
            SiloDoorManager.explodeWholeDoor(level, pos);
        } else if (!level.isClientSide() && isTechDoor1Proxy(level, pos)) {
            TechDoor1Manager.explodeWholeDoor(level, pos);
        } else if (!level.isClientSide() && isTechDoorGlassProxy(level, pos)) {
            TechDoorGlassManager.explodeWholeDoor(level, pos);
        } else if (!level.isClientSide() && isArkProxy(level, pos)) {
            ArkDoorManager.explodeWholeDoor(level, pos);
        } else if (!level.isClientSide()) {
            explodeLabDoor(level, pos);
        }
        super.wasExploded(level, pos, explosion);
    }

    /**
     * Only the listed types are raised to their controller block's resistance, taking the larger
     * of the two. For example, a proxy resistance of 3 against a controller resistance of 1200
     * gives 1200. Elevator, plasma, g3, lab and ship cells keep the proxy's own value.
     */
    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        if (level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy) {
            Block controller = switch (proxy.getProxyType()) {
                case "factory_door1" -> ModBlocks.FACTORY_DOOR1.get();
                case "security_door1" -> ModBlocks.SECURITY_DOOR1.get();
                case "tech_door1" -> ModBlocks.TECH_DOOR1.get();
                case "tech_door_glass" -> ModBlocks.TECH_DOOR_GLASS.get();
                case "silo_door" -> ModBlocks.SILO_DOOR.get();
                // The open-control cell is as blast-resistant as the ark itself.
                case "ark", "ark_open_control" -> ModBlocks.ARK.get();
                case "bigo" -> ModBlocks.BIGO.get();
                default -> null;
            };
            if (controller != null) {
                return Math.max(getExplosionResistance(), controller.getExplosionResistance());
            }
        }
        return getExplosionResistance();
    }

    /**
     * Neither state property depends on direction, so rotating or mirroring returns the state
     * unchanged; per-cell data lives in the block entity.
     */
    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state;
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }

    /**
     * Pistons can neither push nor pull the cell.
     */
    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.BLOCK;
    }

    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return ModBlockEntities.MULTIBLOCK_PROXY.get().create(pos, state);
    }

    /**
     * Each type test fetches the block entity again and returns false when there is none or it is
     * of another class. A single shape query can therefore repeat this lookup many times.
     */
    private static boolean isElevatorProxy(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                && proxy.isType("elevator_door");
    }

    private static boolean isSlidingSecurityProxy(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                && proxy.isType("sliding_security_door");
    }

    private static boolean isPlasmaProxy(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                && proxy.isType("plasma_door");
    }

    private static boolean isG3Door3x3Proxy(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                && proxy.isType("g3_door_3x3");
    }

    private static boolean isG3Door3x3V2Proxy(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                && proxy.isType("g3_door_3x3_v2");
    }

    private static boolean isFactoryDoor1Proxy(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                && proxy.isType("factory_door1");
    }

    private static boolean isSecurityDoor1Proxy(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                && proxy.isType("security_door1");
    }

    private static boolean isSiloDoorProxy(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                && proxy.isType("silo_door");
    }

    private static boolean isTechDoor1Proxy(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                && proxy.isType("tech_door1");
    }

    private static boolean isTechDoorGlassProxy(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                && proxy.isType("tech_door_glass");
    }

    private static boolean isShipDoorOpenCollisionProxy(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                && proxy.isType("ship_door_open_collision");
    }

    private static boolean isArkOpenControlProxy(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                && proxy.isType("ark_open_control");
    }

    private static boolean isArkProxy(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                && proxy.isType("ark");
    }

    /**
     * Goes through getProxyType, so a missing block entity compares "" and gives false.
     */
    private static boolean isLabProxy(BlockGetter level, BlockPos pos) {
        String proxyType = getProxyType(level, pos);
        return proxyType.equals("lab_door1")
                || proxyType.equals("lab_door2")
                || proxyType.equals("lab_door3")
                || proxyType.equals("lab_door4")
                || proxyType.equals("lab_door5")
                || proxyType.equals("lab_door6");
    }

    /**
     * Types the server forwards clicks for, apart from the ark open-control cell. It drives the
     * client's SUCCESS prediction and the full-cube outline of open clickable doors.
     */
    private static boolean isClickableProxy(BlockGetter level, BlockPos pos) {
        return isElevatorProxy(level, pos)
                || isSlidingSecurityProxy(level, pos)
                || isPlasmaProxy(level, pos)
                || isTechDoorGlassProxy(level, pos)
                || isFactoryDoor1Proxy(level, pos)
                || isSecurityDoor1Proxy(level, pos)
                || isLabProxy(level, pos);
    }

    /**
     * Returns "" rather than null for missing or foreign block entities, so callers can switch on
     * the result directly.
     */
    private static String getProxyType(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy ? proxy.getProxyType() : "";
    }

    private static void forwardLabUse(ServerLevel level, BlockPos pos) {
        switch (getProxyType(level, pos)) {
            case "lab_door1" -> LabDoor1Manager.forwardUse(level, pos);
            case "lab_door2" -> LabDoor2Manager.forwardUse(level, pos);
            case "lab_door3" -> LabDoor3Manager.forwardUse(level, pos);
            case "lab_door4" -> LabDoor4Manager.forwardUse(level, pos);
            case "lab_door5" -> LabDoor5Manager.forwardUse(level, pos);
            case "lab_door6" -> LabDoor6Manager.forwardUse(level, pos);
            // Non-lab types are ignored, though useWithoutItem only calls this after isLabProxy
            // has matched.
            default -> {
            }
        }
    }

    private static void forwardLabRedstone(ServerLevel level, BlockPos pos) {
        switch (getProxyType(level, pos)) {
            case "lab_door1" -> LabDoor1Manager.forwardRedstone(level, pos);
            case "lab_door2" -> LabDoor2Manager.forwardRedstone(level, pos);
            case "lab_door3" -> LabDoor3Manager.forwardRedstone(level, pos);
            case "lab_door4" -> LabDoor4Manager.forwardRedstone(level, pos);
            case "lab_door5" -> LabDoor5Manager.forwardRedstone(level, pos);
            case "lab_door6" -> LabDoor6Manager.forwardRedstone(level, pos);
            default -> {
            }
        }
    }

    /**
     * null, not an empty shape, marks "not a lab type", so getNormalShape can tell it apart from a
     * legitimately empty lab shape.
     */
    private static VoxelShape getLabShape(BlockGetter level, BlockPos pos) {
        return switch (getProxyType(level, pos)) {
            case "lab_door1" -> LabDoor1Manager.getDoorShapeAt(level, pos);
            case "lab_door2" -> LabDoor2Manager.getDoorShapeAt(level, pos);
            case "lab_door3" -> LabDoor3Manager.getDoorShapeAt(level, pos);
            case "lab_door4" -> LabDoor4Manager.getDoorShapeAt(level, pos);
            case "lab_door5" -> LabDoor5Manager.getDoorShapeAt(level, pos);
            case "lab_door6" -> LabDoor6Manager.getDoorShapeAt(level, pos);
            default -> null;
        };
    }

    /**
     * Open gives an empty collision and closed gives the door shape. null again means not a lab
     * type, which lets getCollisionShape continue to the silo fallback.
     */
    private static VoxelShape getLabCollisionShape(BlockGetter level, BlockPos pos) {
        return switch (getProxyType(level, pos)) {
            case "lab_door1" -> LabDoor1Manager.isOpenAt(level, pos) ? Shapes.empty() : LabDoor1Manager.getDoorShapeAt(level, pos);
            case "lab_door2" -> LabDoor2Manager.isOpenAt(level, pos) ? Shapes.empty() : LabDoor2Manager.getDoorShapeAt(level, pos);
            case "lab_door3" -> LabDoor3Manager.isPassableAt(level, pos) ? Shapes.empty() : LabDoor3Manager.getDoorShapeAt(level, pos);
            case "lab_door4" -> LabDoor4Manager.isOpenAt(level, pos) ? Shapes.empty() : LabDoor4Manager.getDoorShapeAt(level, pos);
            case "lab_door5" -> LabDoor5Manager.isOpenAt(level, pos) ? Shapes.empty() : LabDoor5Manager.getDoorShapeAt(level, pos);
            case "lab_door6" -> LabDoor6Manager.isOpenAt(level, pos) ? Shapes.empty() : LabDoor6Manager.getDoorShapeAt(level, pos);
            default -> null;
        };
    }

    /**
     * Only for cells that have a proxy block entity: when SiloDoorManager.findController finds a
     * controller for the position, the silo shape is used even though the type string did not
     * match.
     */
    private static VoxelShape getFallbackShape(BlockGetter level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity)) {
            return null;
        }
        return SiloDoorManager.findController(level, pos) != null ? SiloDoorManager.getDoorShapeAt(level, pos) : null;
    }

    /**
     * Same guards as getFallbackShape. A passable silo gives empty collision, otherwise its
     * separate collision shape; null tells the caller no silo applies.
     */
    private static VoxelShape getFallbackCollisionShape(BlockGetter level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity)) {
            return null;
        }
        if (SiloDoorManager.findController(level, pos) == null) {
            return null;
        }
        return SiloDoorManager.isPassableAt(level, pos) ? Shapes.empty() : SiloDoorManager.getDoorCollisionShapeAt(level, pos);
    }

    /**
     * Non-lab types give EMPTY, which getCloneItemStack checks with isEmpty before its own empty
     * return.
     */
    private static ItemStack getLabCloneStack(BlockGetter level, BlockPos pos) {
        return switch (getProxyType(level, pos)) {
            case "lab_door1" -> new ItemStack(ModBlocks.LAB_DOOR1_ITEM.get());
            case "lab_door2" -> new ItemStack(ModBlocks.LAB_DOOR2_ITEM.get());
            case "lab_door3" -> new ItemStack(ModBlocks.LAB_DOOR3_ITEM.get());
            case "lab_door4" -> new ItemStack(ModBlocks.LAB_DOOR4_ITEM.get());
            case "lab_door5" -> new ItemStack(ModBlocks.LAB_DOOR5_ITEM.get());
            case "lab_door6" -> new ItemStack(ModBlocks.LAB_DOOR6_ITEM.get());
            default -> ItemStack.EMPTY;
        };
    }

    /**
     * The profile checked is the one for the controller's current open state. Without a proxy
     * block entity the cell counts as enabled.
     */
    private static boolean isCurrentProfileDisabled(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                && !proxy.isProfileEnabled(proxy.isControllerOpen());
    }

    /**
     * Precedence for debug-tool holders: an open clickable door is a full cube so it stays
     * clickable, then the debug shape, then the profile for the current state, then the stored
     * default shape, then the shape passed in.
     */
    private static VoxelShape getDebugOrDefault(BlockGetter level, BlockPos pos, VoxelShape defaultShape) {
        if (level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy) {
            if (proxy.isControllerOpen() && isClickableProxy(level, pos)) {
                return Shapes.block();
            }
            if (proxy.hasDebugShape()) {
                return proxy.getDebugShape();
            }
            if (proxy.hasProfileShape(proxy.isControllerOpen())) {
                return proxy.getProfileShape(proxy.isControllerOpen(), defaultShape);
            }
            if (proxy.hasDefaultShape()) {
                return proxy.getDefaultShape();
            }
        }
        return defaultShape;
    }

    /**
     * Same as getDebugOrDefault without the debug-shape tier. Ordinary players never see a debug
     * shape.
     */
    private static VoxelShape getProfileOrDefault(BlockGetter level, BlockPos pos, VoxelShape defaultShape) {
        if (level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy) {
            boolean open = proxy.isControllerOpen();
            if (open && isClickableProxy(level, pos)) {
                return Shapes.block();
            }
            if (proxy.hasProfileShape(open)) {
                return proxy.getProfileShape(open, defaultShape);
            }
            if (proxy.hasDefaultShape()) {
                return proxy.getDefaultShape();
            }
        }
        return defaultShape;
    }

    /**
     * The passable flag beats the profile shape. Example: a closed cell marked passable has no
     * collision even with a profile shape stored. Without the flag or a profile, defaultCollision
     * is returned, and also when there is no proxy block entity.
     */
    private static VoxelShape getEditedCollision(BlockGetter level, BlockPos pos, VoxelShape defaultCollision, VoxelShape fallbackShape) {
        if (level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy) {
            boolean open = proxy.isControllerOpen();
            if (proxy.isProfilePassable(open)) {
                return Shapes.empty();
            }
            if (proxy.hasProfileShape(open)) {
                return proxy.getProfileShape(open, fallbackShape);
            }
        }
        return defaultCollision;
    }

    /**
     * An empty default stays empty. Anything else goes through the debug precedence.
     */
    private static VoxelShape getDebugOrEmptyAwareDefault(BlockGetter level, BlockPos pos, VoxelShape defaultShape) {
        return defaultShape.isEmpty() ? Shapes.empty() : getDebugOrDefault(level, pos, defaultShape);
    }

    /**
     * Contexts with no entity, and a null entity, return false, so they collide with an open glass
     * door the way a player does.
     */
    private static boolean isNonPlayerEntityContext(CollisionContext context) {
        return context instanceof EntityCollisionContext entityContext
                && entityContext.getEntity() != null
                && !(entityContext.getEntity() instanceof Player);
    }

    /**
     * Either hand counts, matching the checks in useWithoutItem and playerWillDestroy.
     */
    private static boolean isDebugToolContext(CollisionContext context) {
        return context instanceof EntityCollisionContext entityContext
                && entityContext.getEntity() instanceof Player player
                && (ProxyDebugToolItem.isDebugTool(player.getMainHandItem())
                || ProxyDebugToolItem.isDebugTool(player.getOffhandItem()));
    }

    /**
     * Whole-door break for the six lab types; other types, including "" from a cell without a
     * block entity, do nothing.
     */
    private static void breakLabDoor(Level level, BlockPos pos, Player player) {
        switch (getProxyType(level, pos)) {
            case "lab_door1" -> LabDoor1Manager.breakWholeDoor(level, pos, player);
            case "lab_door2" -> LabDoor2Manager.breakWholeDoor(level, pos, player);
            case "lab_door3" -> LabDoor3Manager.breakWholeDoor(level, pos, player);
            case "lab_door4" -> LabDoor4Manager.breakWholeDoor(level, pos, player);
            case "lab_door5" -> LabDoor5Manager.breakWholeDoor(level, pos, player);
            case "lab_door6" -> LabDoor6Manager.breakWholeDoor(level, pos, player);
            default -> {
            }
        }
    }

    /**
     * Explosion counterpart of breakLabDoor, with the same silent default for types that are not
     * lab doors.
     */
    private static void explodeLabDoor(Level level, BlockPos pos) {
        switch (getProxyType(level, pos)) {
            case "lab_door1" -> LabDoor1Manager.explodeWholeDoor(level, pos);
            case "lab_door2" -> LabDoor2Manager.explodeWholeDoor(level, pos);
            case "lab_door3" -> LabDoor3Manager.explodeWholeDoor(level, pos);
            case "lab_door4" -> LabDoor4Manager.explodeWholeDoor(level, pos);
            case "lab_door5" -> LabDoor5Manager.explodeWholeDoor(level, pos);
            case "lab_door6" -> LabDoor6Manager.explodeWholeDoor(level, pos);
            default -> {
            }
        }
    }
}
