/*
 * Resolves a clicked block from any supported door (mod multiblock doors, their proxy parts,
 * generic multiblock proxy blocks and vanilla-style doors) to one controller position, and can
 * toggle the door found there. findDoorController is the shared entry point. It tests the clicked
 * state against each door family in turn and hands the position to that family's manager, which
 * locates the controller. toggleDoor first resolves the controller the same way, then dispatches
 * on the controller's block to a toggle or forwardUse call. isInRange bounds link distance
 * separately, and every member is static with no shared mutable state.
 */
package hu.zennerel.util;

import hu.zennerel.block.ArchDoorBlock;
import hu.zennerel.block.ArkDoorBlock;
import hu.zennerel.block.BigODoorBlock;
import hu.zennerel.block.ElevatorDoorBlock;
import hu.zennerel.block.FactoryDoor1Block;
import hu.zennerel.block.G3Door3x3Block;
import hu.zennerel.block.G3Door3x3V2Block;
import hu.zennerel.block.IrisDoorBlock;
import hu.zennerel.block.LabDoor1Block;
import hu.zennerel.block.LabDoor2Block;
import hu.zennerel.block.LabDoor3Block;
import hu.zennerel.block.LabDoor4Block;
import hu.zennerel.block.LabDoor5Block;
import hu.zennerel.block.LabDoor6Block;
import hu.zennerel.block.PlasmaDoorBlock;
import hu.zennerel.block.SecurityDoor1Block;
import hu.zennerel.block.SecurityDoor2Block;
import hu.zennerel.block.SecurityDoor3Block;
import hu.zennerel.block.ShipDoorBlock;
import hu.zennerel.block.SiloDoorBlock;
import hu.zennerel.block.SlidingSecurityDoorBlock;
import hu.zennerel.block.TechDoor1Block;
import hu.zennerel.block.TechDoorGlassBlock;
import hu.zennerel.blockentity.MultiblockProxyBlockEntity;
import hu.zennerel.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.jetbrains.annotations.Nullable;

public final class DoorControllerLinkHandler {
    /**
     * Link distance limit in blocks, used only through its square below.
     */
    private static final int MAX_RANGE_BLOCKS = 50;
    /**
     * Squared so isInRange can compare against distSqr without a square root: 50 * 50 = 2500.
     */
    private static final int MAX_RANGE_SQUARED = MAX_RANGE_BLOCKS * MAX_RANGE_BLOCKS;

    /**
     * Private constructor: the class holds only static helpers and is never instantiated.
     */
    private DoorControllerLinkHandler() {
    }

    /**
     * The bound is inclusive and measured as straight-line distance between block coordinates. For
     * example, controller (0,0,0) and door (30,40,0) give 900 + 1600 = 2500, which is in range,
     * while door (30,41,0) gives 2581, which is out.
     */
    public static boolean isInRange(BlockPos controllerPos, BlockPos doorPos) {
        return controllerPos.distSqr(doorPos) <= MAX_RANGE_SQUARED;
    }

    /**
     * Returns the controller position for the door part at clickedPos, or null if the block
     * belongs to no supported door. Checks run in order and the first match wins. The generic
     * DoorBlock test comes after every mod-specific test, so a mod block matched earlier always
     * goes to its own manager even if its class also extends DoorBlock.
     */
    @Nullable
    public static BlockPos findDoorController(BlockGetter level, BlockPos clickedPos) {
        // For most families, both the main block and its dedicated proxy block route to the same
        // manager, so clicking any part of a structure yields one controller.
        BlockState state = level.getBlockState(clickedPos);
        if (state.is(ModBlocks.RAMP.get()) || state.is(ModBlocks.RAMP_PROXY.get())) {
            return RampManager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.HATCH_DOOR4.get()) || state.is(ModBlocks.HATCH_DOOR4_PROXY.get())) {
            return HatchDoor4Manager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.HATCH_DOOR1.get()) || state.is(ModBlocks.HATCH_DOOR1_PROXY.get())) {
            return HatchDoor1Manager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.HATCH_DOOR3.get()) || state.is(ModBlocks.HATCH_DOOR3_PROXY.get())) {
            return HatchDoor3Manager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.HATCH_DOOR2.get()) || state.is(ModBlocks.HATCH_DOOR2_PROXY.get())) {
            return HatchDoor2Manager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.BIGO.get()) || state.is(ModBlocks.BIGO_PROXY.get())) {
            return BigODoorManager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.SECURITY_DOOR2.get()) || state.is(ModBlocks.SECURITY_DOOR2_PROXY.get())) {
            return SecurityDoor2Manager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.SECURITY_DOOR3.get()) || state.is(ModBlocks.SECURITY_DOOR3_PROXY.get())) {
            return SecurityDoor3Manager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.IRIS.get()) || state.is(ModBlocks.IRIS_PROXY.get())) {
            return IrisDoorManager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.ARCH_DOOR.get()) || state.is(ModBlocks.ARCH_DOOR_PROXY.get())) {
            return ArchDoorManager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.ELEVATOR_DOOR.get()) || state.is(ModBlocks.ELEVATOR_DOOR_PROXY.get())) {
            return ElevatorDoorManager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.SLIDING_SECURITY_DOOR.get()) || state.is(ModBlocks.SLIDING_SECURITY_DOOR_PROXY.get())) {
            return SlidingSecurityDoorManager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.PLASMA_DOOR.get()) || state.is(ModBlocks.PLASMA_DOOR_PROXY.get())) {
            return PlasmaDoorManager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.SHIP_DOOR.get()) || state.is(ModBlocks.SHIP_DOOR_PROXY.get())) {
            return ShipDoorManager.findController(level, clickedPos);
        }
        // ARK, FACTORY_DOOR1 and SECURITY_DOOR1 only match their main block here. Their other
        // parts reach a manager through the generic MULTIBLOCK_PROXY branch, via the "ark",
        // "factory_door1" and "security_door1" type strings.
        if (state.is(ModBlocks.ARK.get())) {
            return ArkDoorManager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.G3_DOOR_3X3.get()) || state.is(ModBlocks.G3_DOOR_3X3_PROXY.get())) {
            return G3Door3x3Manager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.G3_DOOR_3X3_V2.get()) || state.is(ModBlocks.G3_DOOR_3X3_V2_PROXY.get())) {
            return G3Door3x3V2Manager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.FACTORY_DOOR1.get())) {
            return FactoryDoor1Manager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.SECURITY_DOOR1.get())) {
            return SecurityDoor1Manager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.SILO_DOOR.get()) || state.is(ModBlocks.SILO_DOOR_PROXY.get())) {
            return SiloDoorManager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.TECH_DOOR1.get()) || state.is(ModBlocks.TECH_DOOR1_PROXY.get())) {
            return TechDoor1Manager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.TECH_DOOR_GLASS.get()) || state.is(ModBlocks.TECH_DOOR_GLASS_PROXY.get())) {
            return TechDoorGlassManager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.LAB_DOOR1.get()) || state.is(ModBlocks.LAB_DOOR1_PROXY.get())) {
            return LabDoor1Manager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.LAB_DOOR2.get()) || state.is(ModBlocks.LAB_DOOR2_PROXY.get())) {
            return LabDoor2Manager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.LAB_DOOR3.get()) || state.is(ModBlocks.LAB_DOOR3_PROXY.get())) {
            return LabDoor3Manager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.LAB_DOOR4.get()) || state.is(ModBlocks.LAB_DOOR4_PROXY.get())) {
            return LabDoor4Manager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.LAB_DOOR5.get()) || state.is(ModBlocks.LAB_DOOR5_PROXY.get())) {
            return LabDoor5Manager.findController(level, clickedPos);
        }
        if (state.is(ModBlocks.LAB_DOOR6.get()) || state.is(ModBlocks.LAB_DOOR6_PROXY.get())) {
            return LabDoor6Manager.findController(level, clickedPos);
        }
        // All generic proxy parts share this one block, so the state alone cannot tell which door
        // they belong to; the family is read from the block entity instead.
        if (state.is(ModBlocks.MULTIBLOCK_PROXY.get())) {
            return findMultiblockController(level, clickedPos);
        }
        // Any block whose class is a DoorBlock and that no earlier check claimed is treated as a
        // plain two-block door.
        if (state.getBlock() instanceof DoorBlock) {
            return normalizeVanillaDoorPos(level, clickedPos, state);
        }
        // A null result is how both isSupportedDoor and toggleDoor detect an unsupported block.
        return null;
    }

    /**
     * True exactly when a controller can be resolved, so this runs the whole findDoorController
     * chain, including any manager lookup.
     */
    public static boolean isSupportedDoor(BlockGetter level, BlockPos pos) {
        return findDoorController(level, pos) != null;
    }

    /**
     * Returns true when a toggle handler was invoked and false when no controller was found or its
     * block matches no branch. True does not report whether the door's state actually changed.
     */
    public static boolean toggleDoor(ServerLevel level, BlockPos doorPos) {
        BlockPos controllerPos = findDoorController(level, doorPos);
        if (controllerPos == null) return false;

        // The state is re-read at the controller rather than at doorPos, because dispatch depends
        // on the controller block, which can differ from the clicked proxy part.
        BlockState state = level.getBlockState(controllerPos);
        // The first five branches compare against specific registered blocks. The rest test the
        // block's class with instanceof, so subclasses of those classes take the same branch.
        if (state.is(ModBlocks.RAMP.get())) {
            RampManager.toggle(level, controllerPos);
        } else if (state.is(ModBlocks.HATCH_DOOR3.get())) {
            HatchDoor3Manager.toggle(level, controllerPos);
        } else if (state.is(ModBlocks.HATCH_DOOR2.get())) {
            HatchDoor2Manager.toggle(level, controllerPos);
        } else if (state.is(ModBlocks.HATCH_DOOR4.get())) {
            HatchDoor4Manager.toggle(level, controllerPos);
        } else if (state.is(ModBlocks.HATCH_DOOR1.get())) {
            HatchDoor1Manager.toggle(level, controllerPos);
        } else if (state.getBlock() instanceof SecurityDoor2Block door) {
            door.triggerControllerToggle(level, controllerPos, state);
        } else if (state.getBlock() instanceof SecurityDoor3Block door) {
            door.triggerControllerToggle(level, controllerPos, state);
        } else if (state.getBlock() instanceof IrisDoorBlock door) {
            door.triggerControllerToggle(level, controllerPos, state);
        } else if (state.getBlock() instanceof ArchDoorBlock door) {
            door.triggerControllerToggle(level, controllerPos, state);
        } else if (state.getBlock() instanceof BigODoorBlock door) {
            door.triggerControllerToggle(level, controllerPos, state);
        } else if (state.getBlock() instanceof ElevatorDoorBlock) {
            ElevatorDoorManager.forwardUse(level, controllerPos);
        } else if (state.getBlock() instanceof SlidingSecurityDoorBlock) {
            SlidingSecurityDoorManager.forwardUse(level, controllerPos);
        } else if (state.getBlock() instanceof PlasmaDoorBlock) {
            PlasmaDoorManager.forwardUse(level, controllerPos);
        } else if (state.getBlock() instanceof ShipDoorBlock) {
            ShipDoorManager.forwardUse(level, controllerPos);
        } else if (state.getBlock() instanceof ArkDoorBlock) {
            ((ArkDoorBlock) state.getBlock()).triggerControllerToggle(level, controllerPos, state);
        } else if (state.getBlock() instanceof G3Door3x3Block) {
            G3Door3x3Manager.forwardUse(level, controllerPos);
        } else if (state.getBlock() instanceof G3Door3x3V2Block) {
            G3Door3x3V2Manager.forwardUse(level, controllerPos);
        } else if (state.getBlock() instanceof FactoryDoor1Block) {
            FactoryDoor1Manager.forwardUse(level, controllerPos);
        } else if (state.getBlock() instanceof SecurityDoor1Block) {
            SecurityDoor1Manager.forwardUse(level, controllerPos);
        } else if (state.getBlock() instanceof SiloDoorBlock) {
            ((SiloDoorBlock) state.getBlock()).triggerControllerToggle(level, controllerPos, state);
        } else if (state.getBlock() instanceof TechDoor1Block) {
            ((TechDoor1Block) state.getBlock()).triggerControllerToggle(level, controllerPos, state);
        } else if (state.getBlock() instanceof TechDoorGlassBlock) {
            TechDoorGlassManager.forwardUse(level, controllerPos, null);
        } else if (state.getBlock() instanceof LabDoor1Block) {
            LabDoor1Manager.forwardUse(level, controllerPos);
        } else if (state.getBlock() instanceof LabDoor2Block) {
            LabDoor2Manager.forwardUse(level, controllerPos);
        } else if (state.getBlock() instanceof LabDoor3Block) {
            LabDoor3Manager.forwardUse(level, controllerPos);
        } else if (state.getBlock() instanceof LabDoor4Block) {
            LabDoor4Manager.forwardUse(level, controllerPos);
        } else if (state.getBlock() instanceof LabDoor5Block) {
            LabDoor5Manager.forwardUse(level, controllerPos);
        } else if (state.getBlock() instanceof LabDoor6Block) {
            LabDoor6Manager.forwardUse(level, controllerPos);
        } else if (state.getBlock() instanceof DoorBlock doorBlock && state.hasProperty(BlockStateProperties.OPEN)) {
            doorBlock.setOpen(null, level, state, controllerPos, !state.getValue(BlockStateProperties.OPEN));
        } else {
            // This branch is reached when the controller block is none of the handled types, for
            // example a DoorBlock without an OPEN property.
            return false;
        }
        return true;
    }

    /**
     * Maps a generic proxy to its door family by the type string stored in its block entity. The
     * original proxy position is passed to the manager, which does the search for the controller.
     * The result is null when there is no MultiblockProxyBlockEntity at pos or the type string
     * matches none of the cases.
     */
    @Nullable
    private static BlockPos findMultiblockController(BlockGetter level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof MultiblockProxyBlockEntity proxy)) return null;
        if (proxy.isType("elevator_door")) return ElevatorDoorManager.findController(level, pos);
        if (proxy.isType("sliding_security_door")) return SlidingSecurityDoorManager.findController(level, pos);
        if (proxy.isType("plasma_door")) return PlasmaDoorManager.findController(level, pos);
        if (proxy.isType("g3_door_3x3")) return G3Door3x3Manager.findController(level, pos);
        if (proxy.isType("g3_door_3x3_v2")) return G3Door3x3V2Manager.findController(level, pos);
        if (proxy.isType("factory_door1")) return FactoryDoor1Manager.findController(level, pos);
        if (proxy.isType("security_door1")) return SecurityDoor1Manager.findController(level, pos);
        if (proxy.isType("silo_door")) return SiloDoorManager.findController(level, pos);
        if (proxy.isType("tech_door1")) return TechDoor1Manager.findController(level, pos);
        if (proxy.isType("tech_door_glass")) return TechDoorGlassManager.findController(level, pos);
        // Two type strings belong to ship doors, and both resolve through the same manager.
        if (proxy.isType("ship_door_collision") || proxy.isType("ship_door_open_collision")) {
            return ShipDoorManager.findController(level, pos);
        }
        if (proxy.isType("ark")) return ArkDoorManager.findController(level, pos);
        if (proxy.isType("lab_door1")) return LabDoor1Manager.findController(level, pos);
        if (proxy.isType("lab_door2")) return LabDoor2Manager.findController(level, pos);
        if (proxy.isType("lab_door3")) return LabDoor3Manager.findController(level, pos);
        if (proxy.isType("lab_door4")) return LabDoor4Manager.findController(level, pos);
        if (proxy.isType("lab_door5")) return LabDoor5Manager.findController(level, pos);
        if (proxy.isType("lab_door6")) return LabDoor6Manager.findController(level, pos);
        return null;
    }

    /**
     * Vanilla doors span two blocks. Returning the lower half as the canonical position means a
     * click on either half gives the same controller, and toggleDoor reads the half that holds the
     * door state. For example, an upper half at (5,65,5) becomes (5,64,5). States without a
     * DOUBLE_BLOCK_HALF property, or lower halves, come back unchanged.
     */
    private static BlockPos normalizeVanillaDoorPos(BlockGetter level, BlockPos pos, BlockState state) {
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
            return pos.below();
        }
        return pos;
    }
}
