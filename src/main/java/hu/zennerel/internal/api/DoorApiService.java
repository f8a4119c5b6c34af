/*
 * Exposes a server-thread API for inspecting and commanding the supported door blocks at a
 * position. lookup resolves any clicked block to its controller, gathers the affected members (one
 * door, a lab-door pair or a security-door row), validates each member's block entity and reports
 * a DoorSnapshot with phase, queued target and restrictions. request runs lookup first, then
 * re-reads the level, checks chunk loading, controller links, busy partners and obstructions
 * before handing the change to the block or its manager. It then compares the block afterwards
 * with the block before to classify the outcome. SecurityDoor3 rows take a separate path that
 * commands the whole row at once.
 */
package hu.zennerel.internal.api;

import hu.zennerel.api.DoorCommandResult;
import hu.zennerel.api.DoorGroup;
import hu.zennerel.api.DoorLookup;
import hu.zennerel.api.DoorLookupStatus;
import hu.zennerel.api.DoorPhase;
import hu.zennerel.api.DoorRestriction;
import hu.zennerel.api.DoorSnapshot;
import hu.zennerel.block.ArchDoorBlock;
import hu.zennerel.block.ArkDoorBlock;
import hu.zennerel.block.BigODoorBlock;
import hu.zennerel.block.ElevatorDoorBlock;
import hu.zennerel.block.FactoryDoor1Block;
import hu.zennerel.block.G3Door3x3Block;
import hu.zennerel.block.G3Door3x3V2Block;
import hu.zennerel.block.HandOpenIronDoorBlock;
import hu.zennerel.block.HandOpenIronTrapDoorBlock;
import hu.zennerel.block.HatchDoor1Block;
import hu.zennerel.block.HatchDoor2Block;
import hu.zennerel.block.HatchDoor3Block;
import hu.zennerel.block.HatchDoor4Block;
import hu.zennerel.block.IrisDoorBlock;
import hu.zennerel.block.LabDoor1Block;
import hu.zennerel.block.LabDoor2Block;
import hu.zennerel.block.LabDoor3Block;
import hu.zennerel.block.LabDoor4Block;
import hu.zennerel.block.LabDoor5Block;
import hu.zennerel.block.LabDoor6Block;
import hu.zennerel.block.PlasmaDoorBlock;
import hu.zennerel.block.ProtectedDoorBlock;
import hu.zennerel.block.RampBlock;
import hu.zennerel.block.SecurityDoor1Block;
import hu.zennerel.block.SecurityDoor2Block;
import hu.zennerel.block.SecurityDoor3Block;
import hu.zennerel.block.ShipDoorBlock;
import hu.zennerel.block.SiloDoorBlock;
import hu.zennerel.block.SlidingSecurityDoorBlock;
import hu.zennerel.block.TechDoor1Block;
import hu.zennerel.block.TechDoorGlassBlock;
import hu.zennerel.blockentity.ArchDoorBlockEntity;
import hu.zennerel.blockentity.ArkDoorBlockEntity;
import hu.zennerel.blockentity.BigODoorBlockEntity;
import hu.zennerel.blockentity.ElevatorDoorBlockEntity;
import hu.zennerel.blockentity.FactoryDoor1BlockEntity;
import hu.zennerel.blockentity.G3Door3x3BlockEntity;
import hu.zennerel.blockentity.G3Door3x3V2BlockEntity;
import hu.zennerel.blockentity.HatchDoor1BlockEntity;
import hu.zennerel.blockentity.HatchDoor2BlockEntity;
import hu.zennerel.blockentity.HatchDoor3BlockEntity;
import hu.zennerel.blockentity.HatchDoor4BlockEntity;
import hu.zennerel.blockentity.IrisDoorBlockEntity;
import hu.zennerel.blockentity.LabDoor1BlockEntity;
import hu.zennerel.blockentity.LabDoor2BlockEntity;
import hu.zennerel.blockentity.LabDoor3BlockEntity;
import hu.zennerel.blockentity.LabDoor4BlockEntity;
import hu.zennerel.blockentity.LabDoor5BlockEntity;
import hu.zennerel.blockentity.LabDoor6BlockEntity;
import hu.zennerel.blockentity.PlasmaDoorBlockEntity;
import hu.zennerel.blockentity.RampBlockEntity;
import hu.zennerel.blockentity.SecurityDoor1BlockEntity;
import hu.zennerel.blockentity.SecurityDoor2BlockEntity;
import hu.zennerel.blockentity.SecurityDoor3BlockEntity;
import hu.zennerel.blockentity.ShipDoorBlockEntity;
import hu.zennerel.blockentity.SiloDoorBlockEntity;
import hu.zennerel.blockentity.SlidingSecurityDoorBlockEntity;
import hu.zennerel.blockentity.TechDoor1BlockEntity;
import hu.zennerel.blockentity.TechDoorGlassBlockEntity;
import hu.zennerel.util.ArchDoorManager;
import hu.zennerel.util.BigODoorManager;
import hu.zennerel.util.DoorControllerLinkHandler;
import hu.zennerel.util.DoorControllerLinks;
import hu.zennerel.util.HatchDoor1Manager;
import hu.zennerel.util.HatchDoor2Manager;
import hu.zennerel.util.HatchDoor3Manager;
import hu.zennerel.util.HatchDoor4Manager;
import hu.zennerel.util.IrisDoorManager;
import hu.zennerel.util.LabDoor1Manager;
import hu.zennerel.util.LabDoor2Manager;
import hu.zennerel.util.LabDoor3Manager;
import hu.zennerel.util.RampGeometry;
import hu.zennerel.util.RampManager;
import hu.zennerel.util.SecurityDoor2Manager;
import hu.zennerel.util.SecurityDoor3Manager;
import hu.zennerel.util.SecurityDoor3RowManager;
import hu.zennerel.util.SecurityDoor3Rows;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class DoorApiService {
    /**
     * Block distance around each member of an animated door whose chunks must be loaded before a
     * command runs; non-animated doors only need a radius of 1.
     */
    private static final int COMMAND_LOAD_RADIUS = 17;

    private DoorApiService() {
    }

    /**
     * Returns WRONG_THREAD before touching the level when called off the server thread. A lookup
     * fails as UNSUPPORTED when no controller is found or the block is not on the supported list,
     * and as INVALID_STATE for a non-animated block without an OPEN property, an empty member
     * list, an oversized row, or a member whose block entity does not match its block.
     */
    public static DoorLookup lookup(ServerLevel level, BlockPos pos) {
        Objects.requireNonNull(level);
        Objects.requireNonNull(pos);
        // The thread check comes first so that no block reads happen from another thread.
        if (!level.getServer().isSameThread()) return failure(DoorLookupStatus.WRONG_THREAD);
        try {
            // Reads go through LoadedDoorView; if it throws its Unloaded exception anywhere below,
            // the catch turns that into UNLOADED instead of a partial result.
            var view = new LoadedDoorView(level);
            BlockPos main = resolve(view, pos);
            if (main == null) return failure(DoorLookupStatus.UNSUPPORTED);
            BlockState state = view.getBlockState(main);
            if (!supported(state)) return failure(DoorLookupStatus.UNSUPPORTED);
            // phase falls back to the OPEN property for blocks without an animation property, so
            // such a block must have OPEN or phase would fail later.
            if (!animated(state) && !state.hasProperty(BlockStateProperties.OPEN)) {
                return failure(DoorLookupStatus.INVALID_STATE);
            }
            List<BlockPos> affected = affected(view, main, state);
            // A SecurityDoor3 row is capped at 20 members, the same limit the DoorGroup below is
            // built with; a 21-member row is reported as INVALID_STATE rather than truncated.
            if (affected.isEmpty()
                || state.getBlock() instanceof SecurityDoor3Block && affected.size() > 20) {
                return failure(DoorLookupStatus.INVALID_STATE);
            }
            // Restrictions are the union over all members: if only the partner of a lab-door pair
            // has a controller link, the whole door is still marked CONTROLLER_LINKED.
            var restrictions = EnumSet.noneOf(DoorRestriction.class);
            for (BlockPos member : affected) {
                if (!validEntity(view.getBlockState(member), view.getBlockEntity(member))) {
                    return failure(DoorLookupStatus.INVALID_STATE);
                }
                if (DoorControllerLinks.hasControllerLink(level, member)) {
                    restrictions.add(DoorRestriction.CONTROLLER_LINKED);
                }
                if (locked(view.getBlockEntity(member))) {
                    restrictions.add(DoorRestriction.INTERACTION_LOCKED);
                }
            }
            BlockEntity entity = view.getBlockEntity(main);
            // An animated door is only reported with a block entity, because its target and queue
            // support are read from that entity.
            if (animated(state) && entity == null) return failure(DoorLookupStatus.INVALID_STATE);
            // Only SecurityDoor3 rows report a group; other doors, including lab-door pairs, get
            // an empty group even when affected holds two positions.
            Optional<DoorGroup> group = state.getBlock() instanceof SecurityDoor3Block
                    ? Optional.of(new DoorGroup(affected, 20)) : Optional.empty();
            return new DoorLookup(DoorLookupStatus.FOUND, Optional.of(new DoorSnapshot(
                    BuiltInRegistries.BLOCK.getKey(state.getBlock()), main, phase(state), target(entity),
                    restrictions, group, queues(entity))));
        } catch (LoadedDoorView.Unloaded ignored) {
            return failure(DoorLookupStatus.UNLOADED);
        }
    }

    /**
     * A null requested value means toggle; true or false asks for open or closed. These requests
     * are manual, so a controller link refuses them.
     */
    public static DoorCommandResult request(ServerLevel level, BlockPos pos, Boolean requested) {
        return request(level, pos, requested, false);
    }

    /**
     * Automatic close skips the CONTROLLER_LINKED refusal and is refused only when a linked
     * controller is currently powered.
     */
    public static DoorCommandResult requestAutomaticClose(ServerLevel level, BlockPos pos) {
        return request(level, pos, false, true);
    }

    private static DoorCommandResult request(ServerLevel level, BlockPos pos, Boolean requested,
                                             boolean automatic) {
        // Every lookup failure maps to the matching command result; any status not listed, such as
        // UNSUPPORTED, becomes UNSUPPORTED.
        DoorLookup lookup = lookup(level, pos);
        if (lookup.status() != DoorLookupStatus.FOUND) {
            return switch (lookup.status()) {
                case UNLOADED -> DoorCommandResult.UNLOADED;
                case WRONG_THREAD -> DoorCommandResult.WRONG_THREAD;
                case INVALID_STATE -> DoorCommandResult.INVALID_STATE;
                default -> DoorCommandResult.UNSUPPORTED;
            };
        }
        DoorSnapshot snapshot = lookup.snapshot().orElseThrow();
        BlockPos main = snapshot.mainPos();
        // State is read again directly from the level; the snapshot only carries the controller
        // position and derived values.
        BlockState state = level.getBlockState(main);
        // Toggle rule: a door with a queued target flips that target, falling back to its current
        // open state. Any other door opens unless it is OPEN or OPENING, so a CLOSING door with a
        // null request reverses to open.
        boolean open = requested != null ? requested
                : snapshot.supportsQueuedTarget()
                        ? !snapshot.targetOpen().orElse(snapshot.isOpen())
                        : snapshot.phase() != DoorPhase.OPEN && snapshot.phase() != DoorPhase.OPENING;
        // Manual requests on a controller-linked door stop here, before any loading or obstruction
        // checks.
        if (!automatic && snapshot.restrictions().contains(DoorRestriction.CONTROLLER_LINKED)) {
            return DoorCommandResult.CONTROLLER_LOCKED;
        }
        try {
            // A fresh view is used because the lookup's view was local to lookup; members are
            // recomputed against it.
            var view = new LoadedDoorView(level);
            List<BlockPos> affected = affected(view, main, state);
            // For automatic requests, a powered controller on any member (not just the main one)
            // blocks the close.
            if (automatic && affected.stream()
                    .anyMatch(candidate -> DoorControllerLinks.hasPoweredController(level, candidate))) {
                return DoorCommandResult.CONTROLLER_LOCKED;
            }
            for (BlockPos member : affected) {
                // Every member needs its surrounding chunks loaded, with the wider
                // COMMAND_LOAD_RADIUS for animated doors, and animated members must still have a
                // block entity.
                if (!loadedForCommand(level, member, animated(state))) return DoorCommandResult.UNLOADED;
                if (animated(state) && view.getBlockEntity(member) == null) return DoorCommandResult.INVALID_STATE;
            }
            // SecurityDoor3 rows branch off here, before the single-door preflight, because the
            // row has its own per-member busy, obstruction and target checks.
            if (state.getBlock() instanceof SecurityDoor3Block) {
                return requestMtd(level, main, affected, open, automatic);
            }
            // preflight receives the phase, requested direction, interaction lock, queue support
            // and any pending target; a non-null answer is returned as-is and the door is not
            // touched.
            DoorCommandResult early = DoorRequestPolicy.preflight(snapshot.phase(), open, false,
                    snapshot.restrictions().contains(DoorRestriction.INTERACTION_LOCKED),
                    snapshot.supportsQueuedTarget(), snapshot.targetOpen().orElse(null));
            if (early != null) return early;
            // A lab-door partner that is moving or interaction-locked makes the request BUSY even
            // when the main door is idle.
            for (BlockPos other : affected) {
                if (!other.equals(main) && (phase(view.getBlockState(other)).isMoving()
                        || locked(view.getBlockEntity(other)))) return DoorCommandResult.BUSY;
            }
            // Obstruction is only checked for a door at rest; a moving door is not tested here.
            if (!snapshot.isMoving() && !clear(level, main, state)) return DoorCommandResult.OBSTRUCTED;
            // The block entity and phase are captured before delegating so the effect of the call
            // can be judged afterwards.
            BlockEntity beforeEntity = level.getBlockEntity(main);
            DoorPhase before = phase(state);
            if (!delegate(level, main, state, open)) return DoorCommandResult.REJECTED;
            // If the block type or the block entity object at main changed during the call, the
            // door was replaced and its result cannot be judged, so INVALID_STATE is returned.
            if (level.getBlockState(main).getBlock() != state.getBlock() || level.getBlockEntity(main) != beforeEntity) {
                return DoorCommandResult.INVALID_STATE;
            }
            DoorPhase after = phase(level.getBlockState(main));
            // For a door that was moving, success means its entity's target, read after the call,
            // now equals the request (QUEUED). Otherwise the new phase must be moving toward or
            // resting at the request: opening a CLOSED door that becomes OPENING or OPEN gives
            // ACCEPTED, one still CLOSED gives REJECTED.
            return before.isMoving()
                    ? target(beforeEntity).filter(value -> value == open).isPresent()
                            ? DoorCommandResult.QUEUED : DoorCommandResult.REJECTED
                    : after == (open ? DoorPhase.OPENING : DoorPhase.CLOSING)
                            || after == (open ? DoorPhase.OPEN : DoorPhase.CLOSED)
                                    ? DoorCommandResult.ACCEPTED : DoorCommandResult.REJECTED;
        } catch (LoadedDoorView.Unloaded ignored) {
            return DoorCommandResult.UNLOADED;
        }
    }

    /**
     * Commands a whole SecurityDoor3 row: every member must be a SecurityDoor3 with its entity,
     * idle and unlocked, and any member not yet at the target must be unobstructed.
     * ALREADY_IN_STATE is returned when all members already rest at the target.
     */
    private static DoorCommandResult requestMtd(ServerLevel level, BlockPos main, List<BlockPos> members,
                                                 boolean open, boolean automatic) {
        boolean allTarget = true;
        for (BlockPos member : members) {
            BlockState state = level.getBlockState(member);
            if (!(state.getBlock() instanceof SecurityDoor3Block)
                    || !(level.getBlockEntity(member) instanceof SecurityDoor3BlockEntity entity)) {
                return DoorCommandResult.INVALID_STATE;
            }
            // allTarget stays true only while every member rests in the requested end phase; one
            // OPEN member in a row asked to close makes it false.
            allTarget &= phase(state) == (open ? DoorPhase.OPEN : DoorPhase.CLOSED);
            if (phase(state).isMoving() || entity.isInteractionLocked()) return DoorCommandResult.BUSY;
            // Members already at the target are not checked for obstruction, since they will not
            // move.
            if (phase(state) != (open ? DoorPhase.OPEN : DoorPhase.CLOSED)
                    && !clear(level, member, state)) return DoorCommandResult.OBSTRUCTED;
        }
        if (allTarget) return DoorCommandResult.ALREADY_IN_STATE;
        // Automatic requests reach the row manager as CONTROLLER input and manual ones as MANUAL.
        if (!SecurityDoor3RowManager.setOpen(level, main, open, automatic
                ? SecurityDoor3RowManager.Input.CONTROLLER : SecurityDoor3RowManager.Input.MANUAL)) {
            return DoorCommandResult.REJECTED;
        }
        // After the row manager accepts, each member must be moving toward or resting at the
        // target; a single member left behind turns the result into REJECTED.
        for (BlockPos member : members) {
            DoorPhase phase = phase(level.getBlockState(member));
            if (phase != (open ? DoorPhase.OPENING : DoorPhase.CLOSING)
                    && phase != (open ? DoorPhase.OPEN : DoorPhase.CLOSED)) {
                return DoorCommandResult.REJECTED;
            }
        }
        return DoorCommandResult.ACCEPTED;
    }

    private static DoorLookup failure(DoorLookupStatus status) {
        return new DoorLookup(status, Optional.empty());
    }

    /**
     * Maps a clicked block to its controller position, or null when there is none.
     */
    private static BlockPos resolve(LoadedDoorView view, BlockPos pos) {
        BlockState state = view.getBlockState(pos);
        // Hand-open iron trapdoors are their own controller; immutable() keeps a mutable position
        // argument from changing the returned value.
        if (state.getBlock() instanceof HandOpenIronTrapDoorBlock) return pos.immutable();
        BlockPos main = DoorControllerLinkHandler.findDoorController(view, pos);
        // For door blocks, a controller of a different block type is refused, so a door is never
        // resolved to an unrelated controller.
        if (main != null && state.getBlock() instanceof DoorBlock
                && view.getBlockState(main).getBlock() != state.getBlock()) return null;
        return main;
    }

    /**
     * Returns the positions a command acts on, controller first. SecurityDoor3 uses the origins of
     * the inspected row members; lab doors 1 to 3 add their paired controller when one is found;
     * anything else is just the controller.
     */
    private static List<BlockPos> affected(LoadedDoorView view, BlockPos main, BlockState state) {
        if (state.getBlock() instanceof SecurityDoor3Block) {
            return SecurityDoor3RowManager.inspectMembers(view, main).stream()
                    .map(SecurityDoor3Rows.Member::origin).toList();
        }
        BlockPos partner = state.getBlock() instanceof LabDoor1Block
                ? LabDoor1Manager.findPairedController(view, main)
                : state.getBlock() instanceof LabDoor2Block
                        ? LabDoor2Manager.findPairedController(view, main)
                        : state.getBlock() instanceof LabDoor3Block
                                ? LabDoor3Manager.findPairedController(view, main)
                                : null;
        return partner == null ? List.of(main) : List.of(main, partner.immutable());
    }

    /**
     * Checks each chunk overlapping the square of the given radius around pos. Subtraction binds
     * before the shift, so x=100 with radius 17 covers chunk columns (83>>4)=5 through (117>>4)=7;
     * the arithmetic shift floors negative coordinates, so x=-5 with radius 1 gives -1 to -1.
     */
    private static boolean loadedForCommand(ServerLevel level, BlockPos pos, boolean animated) {
        int radius = animated ? COMMAND_LOAD_RADIUS : 1;
        for (int x = pos.getX() - radius >> 4; x <= pos.getX() + radius >> 4; x++) {
            for (int z = pos.getZ() - radius >> 4; z <= pos.getZ() + radius >> 4; z++) {
                // The chunk's corner block, at pos's height, stands for the whole chunk column.
                if (!level.hasChunkAt(new BlockPos(x << 4, pos.getY(), z << 4))) return false;
            }
        }
        return true;
    }

    /**
     * Looks up a property named animation in the block's state definition; only an IntegerProperty
     * counts, so a property of that name with another type leaves the block non-animated.
     */
    private static IntegerProperty animationProperty(BlockState state) {
        return state.getBlock().getStateDefinition().getProperty("animation") instanceof IntegerProperty property
                ? property : null;
    }

    private static boolean animated(BlockState state) {
        return animationProperty(state) != null;
    }

    /**
     * Animated blocks map animation 0 to 3 onto CLOSED, OPENING, OPEN, CLOSING; other values
     * throw. Non-animated blocks need the OPEN property, which lookup checks before calling this.
     */
    private static DoorPhase phase(BlockState state) {
        IntegerProperty animation = animationProperty(state);
        if (animation == null) {
            return state.getValue(BlockStateProperties.OPEN) ? DoorPhase.OPEN : DoorPhase.CLOSED;
        }
        return switch (state.getValue(animation)) {
            case 0 -> DoorPhase.CLOSED;
            case 1 -> DoorPhase.OPENING;
            case 2 -> DoorPhase.OPEN;
            case 3 -> DoorPhase.CLOSING;
            default -> throw new IllegalStateException("Invalid door phase");
        };
    }

    /**
     * The block's registry namespace must match the mod's own namespace before the class list is
     * checked, so a supported class registered under another namespace is refused.
     */
    private static boolean supported(BlockState state) {
        if (!BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace()
                .equals("g3project_doors_reborn")) return false;
        return state.getBlock() instanceof HandOpenIronDoorBlock
                || state.getBlock() instanceof ProtectedDoorBlock
                || state.getBlock() instanceof HandOpenIronTrapDoorBlock
                || state.getBlock() instanceof ElevatorDoorBlock
                || state.getBlock() instanceof SlidingSecurityDoorBlock
                || state.getBlock() instanceof PlasmaDoorBlock
                || state.getBlock() instanceof ShipDoorBlock
                || state.getBlock() instanceof ArkDoorBlock
                || state.getBlock() instanceof G3Door3x3Block
                || state.getBlock() instanceof G3Door3x3V2Block
                || state.getBlock() instanceof FactoryDoor1Block
                || state.getBlock() instanceof SecurityDoor1Block
                || state.getBlock() instanceof SiloDoorBlock
                || state.getBlock() instanceof TechDoor1Block
                || state.getBlock() instanceof TechDoorGlassBlock
                || state.getBlock() instanceof LabDoor1Block
                || state.getBlock() instanceof LabDoor2Block
                || state.getBlock() instanceof LabDoor3Block
                || state.getBlock() instanceof LabDoor4Block
                || state.getBlock() instanceof LabDoor5Block
                || state.getBlock() instanceof LabDoor6Block
                || state.getBlock() instanceof ArchDoorBlock
                || state.getBlock() instanceof IrisDoorBlock
                || state.getBlock() instanceof BigODoorBlock
                || state.getBlock() instanceof SecurityDoor2Block
                || state.getBlock() instanceof SecurityDoor3Block
                || state.getBlock() instanceof HatchDoor1Block
                || state.getBlock() instanceof HatchDoor2Block
                || state.getBlock() instanceof HatchDoor3Block
                || state.getBlock() instanceof HatchDoor4Block
                || state.getBlock() instanceof RampBlock;
    }

    /**
     * Each animated door type must carry its own block entity class; a block matching none of the
     * listed types is valid only if it has no animation property, whatever its entity.
     */
    private static boolean validEntity(BlockState state, BlockEntity entity) {
        if (state.getBlock() instanceof ElevatorDoorBlock) return entity instanceof ElevatorDoorBlockEntity;
        if (state.getBlock() instanceof SlidingSecurityDoorBlock) return entity instanceof SlidingSecurityDoorBlockEntity;
        if (state.getBlock() instanceof PlasmaDoorBlock) return entity instanceof PlasmaDoorBlockEntity;
        if (state.getBlock() instanceof ShipDoorBlock) return entity instanceof ShipDoorBlockEntity;
        if (state.getBlock() instanceof ArkDoorBlock) return entity instanceof ArkDoorBlockEntity;
        if (state.getBlock() instanceof G3Door3x3Block) return entity instanceof G3Door3x3BlockEntity;
        if (state.getBlock() instanceof G3Door3x3V2Block) return entity instanceof G3Door3x3V2BlockEntity;
        if (state.getBlock() instanceof FactoryDoor1Block) return entity instanceof FactoryDoor1BlockEntity;
        if (state.getBlock() instanceof SecurityDoor1Block) return entity instanceof SecurityDoor1BlockEntity;
        if (state.getBlock() instanceof SiloDoorBlock) return entity instanceof SiloDoorBlockEntity;
        if (state.getBlock() instanceof TechDoor1Block) return entity instanceof TechDoor1BlockEntity;
        if (state.getBlock() instanceof TechDoorGlassBlock) return entity instanceof TechDoorGlassBlockEntity;
        if (state.getBlock() instanceof LabDoor1Block) return entity instanceof LabDoor1BlockEntity;
        if (state.getBlock() instanceof LabDoor2Block) return entity instanceof LabDoor2BlockEntity;
        if (state.getBlock() instanceof LabDoor3Block) return entity instanceof LabDoor3BlockEntity;
        if (state.getBlock() instanceof LabDoor4Block) return entity instanceof LabDoor4BlockEntity;
        if (state.getBlock() instanceof LabDoor5Block) return entity instanceof LabDoor5BlockEntity;
        if (state.getBlock() instanceof LabDoor6Block) return entity instanceof LabDoor6BlockEntity;
        if (state.getBlock() instanceof ArchDoorBlock) return entity instanceof ArchDoorBlockEntity;
        if (state.getBlock() instanceof IrisDoorBlock) return entity instanceof IrisDoorBlockEntity;
        if (state.getBlock() instanceof BigODoorBlock) return entity instanceof BigODoorBlockEntity;
        if (state.getBlock() instanceof SecurityDoor2Block) return entity instanceof SecurityDoor2BlockEntity;
        if (state.getBlock() instanceof SecurityDoor3Block) return entity instanceof SecurityDoor3BlockEntity;
        if (state.getBlock() instanceof HatchDoor1Block) return entity instanceof HatchDoor1BlockEntity;
        if (state.getBlock() instanceof HatchDoor2Block) return entity instanceof HatchDoor2BlockEntity;
        if (state.getBlock() instanceof HatchDoor3Block) return entity instanceof HatchDoor3BlockEntity;
        if (state.getBlock() instanceof HatchDoor4Block) return entity instanceof HatchDoor4BlockEntity;
        if (state.getBlock() instanceof RampBlock) return entity instanceof RampBlockEntity;
        // Hand-open iron doors, protected doors and trapdoors reach this line and are valid only
        // while they have no animation property.
        return !animated(state);
    }

    /**
     * Reports the interaction lock of the listed door entities; any other entity, a null entity,
     * ramp and hatch entities all read as unlocked.
     */
    private static boolean locked(BlockEntity entity) {
        if (entity instanceof ElevatorDoorBlockEntity d) return d.isInteractionLocked();
        if (entity instanceof SlidingSecurityDoorBlockEntity d) return d.isInteractionLocked();
        if (entity instanceof PlasmaDoorBlockEntity d) return d.isInteractionLocked();
        if (entity instanceof ShipDoorBlockEntity d) return d.isInteractionLocked();
        if (entity instanceof ArkDoorBlockEntity d) return d.isInteractionLocked();
        if (entity instanceof G3Door3x3BlockEntity d) return d.isInteractionLocked();
        if (entity instanceof G3Door3x3V2BlockEntity d) return d.isInteractionLocked();
        if (entity instanceof FactoryDoor1BlockEntity d) return d.isInteractionLocked();
        if (entity instanceof SecurityDoor1BlockEntity d) return d.isInteractionLocked();
        if (entity instanceof SiloDoorBlockEntity d) return d.isInteractionLocked();
        if (entity instanceof TechDoor1BlockEntity d) return d.isInteractionLocked();
        if (entity instanceof TechDoorGlassBlockEntity d) return d.isInteractionLocked();
        if (entity instanceof LabDoor1BlockEntity d) return d.isInteractionLocked();
        if (entity instanceof LabDoor2BlockEntity d) return d.isInteractionLocked();
        if (entity instanceof LabDoor3BlockEntity d) return d.isInteractionLocked();
        if (entity instanceof LabDoor4BlockEntity d) return d.isInteractionLocked();
        if (entity instanceof LabDoor5BlockEntity d) return d.isInteractionLocked();
        if (entity instanceof LabDoor6BlockEntity d) return d.isInteractionLocked();
        if (entity instanceof ArchDoorBlockEntity d) return d.isInteractionLocked();
        if (entity instanceof IrisDoorBlockEntity d) return d.isInteractionLocked();
        if (entity instanceof BigODoorBlockEntity d) return d.isInteractionLocked();
        if (entity instanceof SecurityDoor2BlockEntity d) return d.isInteractionLocked();
        if (entity instanceof SecurityDoor3BlockEntity d) return d.isInteractionLocked();
        return false;
    }

    /**
     * Ramp and hatch entities keep a desired open state, so they are the doors reported as
     * supporting a queued target.
     */
    private static boolean queues(BlockEntity entity) {
        return entity instanceof RampBlockEntity || entity instanceof HatchDoor1BlockEntity
                || entity instanceof HatchDoor2BlockEntity || entity instanceof HatchDoor3BlockEntity
                || entity instanceof HatchDoor4BlockEntity;
    }

    /**
     * Queued-target doors always report their desired state. Glass tech doors, tech doors and silo
     * doors only report false while a close is pending; everything else has no known target.
     */
    private static Optional<Boolean> target(BlockEntity entity) {
        if (entity instanceof RampBlockEntity d) return Optional.of(d.desiredOpen());
        if (entity instanceof HatchDoor1BlockEntity d) return Optional.of(d.desiredOpen());
        if (entity instanceof HatchDoor2BlockEntity d) return Optional.of(d.desiredOpen());
        if (entity instanceof HatchDoor3BlockEntity d) return Optional.of(d.desiredOpen());
        if (entity instanceof HatchDoor4BlockEntity d) return Optional.of(d.desiredOpen());
        if (entity instanceof TechDoorGlassBlockEntity d && d.hasPendingClose()) return Optional.of(false);
        if (entity instanceof TechDoor1BlockEntity d && d.hasPendingClose()) return Optional.of(false);
        if (entity instanceof SiloDoorBlockEntity d && d.hasPendingClose()) return Optional.of(false);
        return Optional.empty();
    }

    /**
     * Blocks without a horizontal facing are checked as facing NORTH. Door types without a manager
     * check listed here are always treated as clear.
     */
    private static boolean clear(ServerLevel level, BlockPos pos, BlockState state) {
        Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        if (state.getBlock() instanceof ArchDoorBlock) return ArchDoorManager.canTransition(level, pos, facing);
        if (state.getBlock() instanceof IrisDoorBlock) return IrisDoorManager.canTransition(level, pos, facing);
        if (state.getBlock() instanceof BigODoorBlock) return BigODoorManager.canTransition(level, pos, facing);
        if (state.getBlock() instanceof SecurityDoor2Block) return SecurityDoor2Manager.canTransition(level, pos, facing);
        if (state.getBlock() instanceof SecurityDoor3Block) {
            return SecurityDoor3Manager.canTransition(level, pos, facing, SecurityDoor3Block.getMountDirection(state));
        }
        if (state.getBlock() instanceof RampBlock) {
            // The ramp check uses the sweep derived from its facing.
            return RampManager.clear(level, pos, facing, RampGeometry.sweep(facing));
        }
        return true;
    }

    /**
     * Hands the request to the block's own manager or trigger method. Only the ramp's answer is
     * used; every other recognised type is counted as accepted, and request then judges the real
     * effect from the resulting phase.
     */
    private static boolean delegate(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        // The ramp manager receives null as its last argument.
        if (state.getBlock() instanceof RampBlock) return RampManager.request(level, pos, open, null);
        if (state.getBlock() instanceof HatchDoor1Block) {
            HatchDoor1Manager.request(level, pos, open);
            return true;
        }
        if (state.getBlock() instanceof HatchDoor2Block) {
            HatchDoor2Manager.request(level, pos, open);
            return true;
        }
        if (state.getBlock() instanceof HatchDoor3Block) {
            HatchDoor3Manager.request(level, pos, open);
            return true;
        }
        if (state.getBlock() instanceof HatchDoor4Block) {
            HatchDoor4Manager.request(level, pos, open);
            return true;
        }
        if (state.getBlock() instanceof ElevatorDoorBlock d) {
            d.triggerManual(level, pos, state, open);
            return true;
        }
        if (state.getBlock() instanceof SlidingSecurityDoorBlock d) {
            d.triggerManual(level, pos, state, open);
            return true;
        }
        if (state.getBlock() instanceof PlasmaDoorBlock d) {
            d.trigger(level, pos, state, open);
            return true;
        }
        if (state.getBlock() instanceof ShipDoorBlock d) {
            d.triggerManual(level, pos, state, open);
            return true;
        }
        if (state.getBlock() instanceof ArkDoorBlock d) {
            d.triggerManual(level, pos, state, open);
            return true;
        }
        if (state.getBlock() instanceof G3Door3x3Block d) {
            d.triggerManual(level, pos, state, open);
            return true;
        }
        if (state.getBlock() instanceof G3Door3x3V2Block d) {
            d.triggerManual(level, pos, state, open);
            return true;
        }
        if (state.getBlock() instanceof FactoryDoor1Block d) {
            d.triggerManual(level, pos, state, open);
            return true;
        }
        if (state.getBlock() instanceof SecurityDoor1Block d) {
            d.triggerManual(level, pos, state, open);
            return true;
        }
        if (state.getBlock() instanceof SiloDoorBlock d) {
            d.requestApiState(level, pos, state, open);
            return true;
        }
        if (state.getBlock() instanceof TechDoor1Block d) {
            d.requestApiState(level, pos, state, open);
            return true;
        }
        if (state.getBlock() instanceof TechDoorGlassBlock d) {
            d.triggerManual(level, pos, state, open);
            return true;
        }
        if (state.getBlock() instanceof LabDoor1Block d) {
            d.triggerManual(level, pos, state, open);
            return true;
        }
        if (state.getBlock() instanceof LabDoor2Block d) {
            d.triggerManual(level, pos, state, open);
            return true;
        }
        if (state.getBlock() instanceof LabDoor3Block d) {
            d.triggerManual(level, pos, state, open);
            return true;
        }
        if (state.getBlock() instanceof LabDoor4Block d) {
            d.triggerManual(level, pos, state, open);
            return true;
        }
        if (state.getBlock() instanceof LabDoor5Block d) {
            d.triggerManual(level, pos, state, open);
            return true;
        }
        if (state.getBlock() instanceof LabDoor6Block d) {
            d.triggerManual(level, pos, state, open);
            return true;
        }
        if (state.getBlock() instanceof ArchDoorBlock d) {
            d.triggerManual(level, pos, state, open);
            return true;
        }
        if (state.getBlock() instanceof IrisDoorBlock d) {
            d.triggerManual(level, pos, state, open);
            return true;
        }
        if (state.getBlock() instanceof BigODoorBlock d) {
            d.triggerManual(level, pos, state, open);
            return true;
        }
        if (state.getBlock() instanceof SecurityDoor2Block d) {
            d.triggerManual(level, pos, state, open);
            return true;
        }
        if (state.getBlock() instanceof HandOpenIronTrapDoorBlock d) {
            d.requestApiState(level, pos, open);
            return true;
        }
        // The generic DoorBlock branch comes after all named types, so a named type that is also a
        // DoorBlock takes its own branch; setOpen is called with no acting entity.
        if (state.getBlock() instanceof DoorBlock d) {
            d.setOpen(null, level, state, pos, open);
            return true;
        }
        // Reached only by a block matching none of the branches, which request reports as
        // REJECTED.
        return false;
    }
}
