/*
 * Links the extra blocks of multiblock doors to their controller through a proxy block entity that
 * stores a type string, the controller position and the offset from it. Door managers use place,
 * isProxy and findStoredController to create proxies and trace them back. refreshControllerProxies
 * then rewrites nearby linked proxy states so that their physics and navigation passability follow
 * the controller. The type strings must match those the managers pass, because both the lookups
 * and the passability switches branch on them.
 */
package hu.zennerel.util;

import hu.zennerel.block.FramedDoorProxyBlock;
import hu.zennerel.block.MultiblockProxyBlock;
import hu.zennerel.blockentity.MultiblockProxyBlockEntity;
import hu.zennerel.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class MultiblockProxyHelper {

    private MultiblockProxyHelper() {
    }

    /**
     * The block entity exists only after setBlock, so it is configured afterwards. Flag 3 updates
     * neighbors and sends the change to clients. If the placed block has no
     * MultiblockProxyBlockEntity, the proxy stays unconfigured.
     */
    public static void place(Level level, BlockPos proxyPos, BlockPos controllerPos, String proxyType) {
        level.setBlock(proxyPos, ModBlocks.MULTIBLOCK_PROXY.get().defaultBlockState(), 3);
        BlockEntity blockEntity = level.getBlockEntity(proxyPos);
        if (blockEntity instanceof MultiblockProxyBlockEntity proxy) {
            // The offset is proxy minus controller. For example, a proxy at (10, 65, 4) with a
            // controller at (10, 64, 4) gives (0, 1, 0).
            proxy.configure(proxyType, controllerPos, new BlockPos(proxyPos.getX() - controllerPos.getX(), proxyPos.getY() - controllerPos.getY(), proxyPos.getZ() - controllerPos.getZ()));
            Block stateBlock = level.getBlockState(proxyPos).getBlock();
            // Sends another update to clients (flag 2) now that the entity holds its data, with
            // the block's default state as the old state.
            level.sendBlockUpdated(proxyPos, stateBlock.defaultBlockState(), level.getBlockState(proxyPos), 2);
        }
    }

    /**
     * Matches either the dedicated proxy block passed in or any proxy entity of the given type.
     */
    public static boolean isProxy(BlockGetter level, BlockPos pos, String proxyType, Block legacyProxyBlock) {
        if (isBlock(level, pos, legacyProxyBlock)) {
            return true;
        }
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                && proxy.isType(proxyType);
    }

    /**
     * A stored link counts only while the controller position still holds controllerBlock. A stale
     * link returns null, as does a missing proxy or a proxy of another type.
     */
    public static BlockPos findStoredController(BlockGetter level, BlockPos proxyPos, String proxyType, Block controllerBlock) {
        if (level.getBlockEntity(proxyPos) instanceof MultiblockProxyBlockEntity proxy
                && proxy.isType(proxyType)) {
            BlockPos controllerPos = proxy.getControllerPos();
            return isBlock(level, controllerPos, controllerBlock) ? controllerPos : null;
        }
        return null;
    }

    public static boolean isBlock(BlockGetter level, BlockPos pos, Block block) {
        BlockState state = level.getBlockState(pos);
        return state != null && state.is(block);
    }

    public static void refreshControllerProxies(Level level, BlockPos controllerPos) {
        // Does nothing on a client level.
        if (level instanceof ServerLevel serverLevel) {
            refreshControllerProxies(serverLevel, controllerPos);
        }
    }

    public static void refreshControllerProxies(ServerLevel level, BlockPos controllerPos) {
        // Scans 16 blocks out horizontally and 8 vertically around the controller, which is 33 ×
        // 17 × 33 = 18513 positions per call. Linked proxies outside this box are not refreshed.
        for (BlockPos pos : BlockPos.betweenClosed(controllerPos.offset(-16, -8, -16), controllerPos.offset(16, 8, 16))) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof MultiblockProxyBlockEntity proxy
                    && controllerPos.equals(proxy.getControllerPos())) {
                BlockState state = level.getBlockState(pos);
                // Proxy states without PHYSICS_REVISION are skipped entirely, including their
                // navigation flag.
                if (!state.hasProperty(MultiblockProxyBlock.PHYSICS_REVISION)) {
                    continue;
                }
                boolean passable = isControllerPassable(level, pos, proxy);
                BlockState newState = state
                        .setValue(MultiblockProxyBlock.PHYSICS_PASSABLE, passable)
                        .cycle(MultiblockProxyBlock.PHYSICS_REVISION);
                // Only states with NAVIGATION_PASSABLE get this flag. Types not listed fall back
                // to ShipDoorManager, which combines its open flag with the collision shape.
                if (state.hasProperty(FramedDoorProxyBlock.NAVIGATION_PASSABLE)) {
                    boolean navigable = switch (proxy.getProxyType()) {
                        case "security_door2" -> SecurityDoor2Manager.isOpenAt(level, pos);
                        case "securitydoor3" -> SecurityDoor3Manager.isOpenAt(level, pos);
                        case "arch_door" -> ArchDoorManager.isOpenAt(level, pos);
                        case "iris" -> IrisDoorManager.isOpenAt(level, pos);
                        case "bigo" -> BigODoorManager.isOpenAt(level, pos);
                        default -> DoorNavigation.isPassable(ShipDoorManager.isOpenAt(level, pos), ShipDoorManager.getDoorCollisionShapeAt(level, pos));
                    };
                    newState = newState.setValue(FramedDoorProxyBlock.NAVIGATION_PASSABLE, navigable);
                }
                level.setBlock(pos, newState, 3);
            }
        }
    }

    /**
     * Asks the proxy's own profile first, using the controller-open flag it holds. The per-type
     * check runs only if the profile says no. Types missing from the switch give false and rely on
     * the profile alone.
     */
    private static boolean isControllerPassable(ServerLevel level, BlockPos pos, MultiblockProxyBlockEntity proxy) {
        return proxy.isProfilePassable(proxy.isControllerOpen()) || switch (proxy.getProxyType()) {
        case "elevator_door" -> ElevatorDoorManager.isOpenAt(level, pos);
        case "sliding_security_door" -> SlidingSecurityDoorManager.isOpenAt(level, pos);
        case "plasma_door" -> PlasmaDoorManager.isOpenAt(level, pos);
        case "g3_door_3x3" -> G3Door3x3Manager.isOpenAt(level, pos);
        case "g3_door_3x3_v2" -> G3Door3x3V2Manager.isOpenAt(level, pos);
        case "lab_door1" -> LabDoor1Manager.isOpenAt(level, pos);
        case "lab_door2" -> LabDoor2Manager.isOpenAt(level, pos);
        case "lab_door3" -> LabDoor3Manager.isPassableAt(level, pos);
        case "lab_door4" -> LabDoor4Manager.isOpenAt(level, pos);
        case "lab_door5" -> LabDoor5Manager.isOpenAt(level, pos);
        case "lab_door6" -> LabDoor6Manager.isOpenAt(level, pos);
        case "silo_door" -> SiloDoorManager.isPassableAt(level, pos);
        case "tech_door1" -> TechDoor1Manager.isPassableAt(level, pos);
        case "tech_door_glass" -> TechDoorGlassManager.isPassableAt(level, pos);
        // Ship door collision proxies are passable when the collision shape at this position is
        // empty.
        case "ship_door_collision", "ship_door_open_collision" -> ShipDoorManager.getDoorCollisionShapeAt(level, pos).isEmpty();
        case "factory_door1" -> FactoryDoor1Manager.isOpenAt(level, pos);
        case "security_door1" -> SecurityDoor1Manager.isOpenAt(level, pos);
        case "ark", "ark_open_control" -> ArkDoorManager.isOpenAt(level, pos);
        default -> false;
    };
    }
}
