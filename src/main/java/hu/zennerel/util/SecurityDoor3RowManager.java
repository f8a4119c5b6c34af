/*
 * Coordinates rows of adjacent security doors on the server, so that a door opened, closed,
 * aborted or driven by redstone moves together with its group. Row membership is found by
 * searching outward through SecurityDoor3Rows and reading each door's stored row-group UUID from
 * its block entity; ungrouped doors are given UUIDs, which are written back. setOpen checks that
 * every member can accept the input, asks SecurityDoor3Rows.plan which members must move, and then
 * starts them. Redstone changes are coalesced per door, delayed by one scheduled step and folded
 * into one row-wide signal state. Two static sets carry state between these calls: doors being
 * started, and doors with a redstone update waiting.
 */
package hu.zennerel.util;

import hu.zennerel.block.SecurityDoor3Block;
import hu.zennerel.blockentity.SecurityDoor3BlockEntity;
import hu.zennerel.util.SecurityDoor3Rows.Member;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class SecurityDoor3RowManager {
    /**
     * Source of a request: CONTROLLER may drive rows that contain linked doors, and any input
     * other than MANUAL marks an opening as redstone controlled.
     */
    public enum Input { MANUAL, REDSTONE, CONTROLLER }
    // Doors currently being started by this manager; their own state changes must not re-trigger row logic.
    private static final Set<BlockEntity> STARTING = Collections.newSetFromMap(new IdentityHashMap<>());
    // Doors with a redstone update already scheduled for the next tick.
    private static final Set<BlockEntity> PENDING_REDSTONE = Collections.newSetFromMap(new WeakHashMap<>());

    private SecurityDoor3RowManager() {
    }

    /**
     * Returns null for positions in unloaded chunks or holding another block, which tells the row
     * searches where to stop; the chunk check applies only when the getter is a full Level.
     */
    private static Member member(BlockGetter level, BlockPos pos) {
        if (level instanceof Level world && !world.hasChunkAt(pos)) return null;
        BlockState state = level.getBlockState(pos);
        if (state == null || !(state.getBlock() instanceof SecurityDoor3Block)) return null;
        return new Member(pos, state.getValue(SecurityDoor3Block.FACING), SecurityDoor3Block.getMountDirection(state));
    }

    /**
     * Resolves the row containing pos, or an empty list when pos holds no door. A door that
     * already has a group id is matched only with neighbours carrying the same id; otherwise the
     * physical row is found, ids are assigned to ungrouped doors and saved, and the seed's group
     * is returned.
     */
    public static List<Member> members(BlockGetter level, BlockPos pos) {
        Member seed = member(level, pos);
        if (seed == null) return List.of();
        if (level.getBlockEntity(pos) instanceof SecurityDoor3BlockEntity be && be.getRowGroup() != null) {
            UUID id = be.getRowGroup();
            return SecurityDoor3Rows.find(seed, p -> {
                Member candidate = member(level, p);
                if (candidate == null) return null;
                return level.getBlockEntity(p) instanceof SecurityDoor3BlockEntity neighbor && id.equals(neighbor.getRowGroup()) ? candidate : null;
            });
        }
        var physical = SecurityDoor3Rows.find(seed, p -> member(level, p));
        var groups = readGroups(level, physical);
        SecurityDoor3Rows.initializeGroups(physical, groups);
        // Persisting here lets the next call take the id fast path; saveGroups does nothing off
        // the server.
        saveGroups(level, physical, groups);
        return SecurityDoor3Rows.group(seed, physical, groups);
    }

    /**
     * Same lookup as members but never writes ids back, so ids assigned to an ungrouped row are
     * discarded and may differ between calls.
     */
    public static List<Member> inspectMembers(BlockGetter level, BlockPos pos) {
        Member seed = member(level, pos);
        if (seed == null) return List.of();
        if (level.getBlockEntity(pos) instanceof SecurityDoor3BlockEntity be && be.getRowGroup() != null) {
            UUID id = be.getRowGroup();
            return SecurityDoor3Rows.find(seed, p -> {
                Member candidate = member(level, p);
                return candidate != null && level.getBlockEntity(p) instanceof SecurityDoor3BlockEntity neighbor
                        && id.equals(neighbor.getRowGroup()) ? candidate : null;
            });
        }
        var physical = SecurityDoor3Rows.find(seed, p -> member(level, p));
        var groups = readGroups(level, physical);
        SecurityDoor3Rows.initializeGroups(physical, groups);
        return SecurityDoor3Rows.group(seed, physical, groups);
    }

    /**
     * Doors without an id are left out of the map, which is what initializeGroups treats as
     * ungrouped.
     */
    private static Map<BlockPos, UUID> readGroups(BlockGetter level, List<Member> row) {
        Map<BlockPos, UUID> result = new HashMap<>();
        for (Member door : row) {
            if (level.getBlockEntity(door.origin()) instanceof SecurityDoor3BlockEntity be && be.getRowGroup() != null)
                result.put(door.origin(), be.getRowGroup());
        }
        return result;
    }

    /**
     * Writes each door's id from the map, including null for positions missing from it.
     */
    private static void saveGroups(BlockGetter level, List<Member> row, Map<BlockPos, UUID> groups) {
        if (!(level instanceof ServerLevel)) return;
        for (Member door : row) {
            if (level.getBlockEntity(door.origin()) instanceof SecurityDoor3BlockEntity be)
                be.setRowGroup(groups.get(door.origin()));
        }
    }

    /**
     * For a newly placed door: recomputes the groups around it with SecurityDoor3Rows.join and
     * stores the result on every door of the physical row.
     */
    public static void joinPlaced(ServerLevel level, BlockPos pos) {
        Member seed = member(level, pos);
        if (seed == null) return;
        var physical = SecurityDoor3Rows.find(seed, p -> member(level, p));
        var groups = readGroups(level, physical);
        SecurityDoor3Rows.join(seed, physical, groups);
        saveGroups(level, physical, groups);
    }

    public static boolean setOpen(ServerLevel level, BlockPos pos, boolean open, Input input) {
        List<Member> row = members(level, pos);
        // Controller input is always allowed; other inputs are refused if any row member is linked
        // to a controller.
        if (row.isEmpty() || !SecurityDoor3Rows.allowsInput(row, input == Input.CONTROLLER,
                member -> DoorControllerLinks.isDoorLinked(level, member))) return false;
        List<SecurityDoor3Rows.Status> statuses = new ArrayList<>();
        for (Member member : row) {
            BlockState state = level.getBlockState(member.origin());
            // A missing entity or a door already being started fails the whole row rather than
            // moving part of it.
            if (!(level.getBlockEntity(member.origin()) instanceof SecurityDoor3BlockEntity be) || STARTING.contains(be)) return false;
            int animation = state.getValue(SecurityDoor3Block.ANIMATION);
            // Animation 2 is the open target and 0 the closed one; only doors not yet at the
            // target need a clear path.
            boolean needsMotion = animation != (open ? 2 : 0);
            boolean clear = !needsMotion || SecurityDoor3Manager.canTransition(level, member.origin(),
                    member.facing(), member.mount());
            statuses.add(new SecurityDoor3Rows.Status(member, animation, be.isInteractionLocked(), clear));
            // The first blocked door raises a warning and aborts before anything is changed.
            if (!clear) {
                SecurityDoor3ObstructionWarnings.blockedTransition(level, member.origin(), state, open);
                return false;
            }
        }
        Optional<List<Member>> plan = SecurityDoor3Rows.plan(statuses, open);
        // An empty Optional means plan refused the row; an empty list means every door is already
        // at the target, which counts as success.
        if (plan.isEmpty()) return false;
        if (plan.get().isEmpty()) return true;
        // Computed once for the whole row so every member records the same powered value.
        boolean powered = row.stream().anyMatch(member -> SecurityDoor3Manager.isAnyPartPowered(level, member.origin()));
        List<SecurityDoor3BlockEntity> entities = new ArrayList<>();
        // All members, moving or not, enter STARTING and are locked for 60 ticks before any
        // transition starts, so block updates from the first door cannot re-enter row logic for
        // the rest; finally clears STARTING even if a start throws.
        try {
            for (Member member : row) {
                // The cast holds because the status loop already returned false for any member
                // without this block entity.
                SecurityDoor3BlockEntity entity = (SecurityDoor3BlockEntity) level.getBlockEntity(member.origin());
                entities.add(entity);
                STARTING.add(entity);
                entity.lockInteractionForTicks(60);
                entity.setLastPowered(powered);
                // Only redstone or controller openings set the flag; manual input and every
                // closing clear it.
                entity.setRedstoneControlled(input != Input.MANUAL && open);
            }
            for (Member member : plan.get()) {
                BlockState state = level.getBlockState(member.origin());
                ((SecurityDoor3Block) state.getBlock()).startRowTransition(level, member.origin(), state, open);
            }
            // Sound is started once for the row, from the requesting position, with only the doors
            // that actually move.
            SecurityDoor3Sounds.start(level, pos, plan.get(), open);
        } finally {
            entities.forEach(STARTING::remove);
        }
        return true;
    }

    /**
     * Decides by the animation at pos alone: 0 asks to open, any other value asks to close.
     */
    public static void toggleController(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof SecurityDoor3Block)
            setOpen(level, pos, state.getValue(SecurityDoor3Block.ANIMATION) == 0, Input.CONTROLLER);
    }

    /**
     * Forces every row door to animation 2 with pose 60 and syncs its proxies, then warns about
     * the blocking entity at pos.
     */
    public static void abortClosing(ServerLevel level, BlockPos pos) {
        List<Member> row = members(level, pos);
        boolean powered = row.stream().anyMatch(member -> SecurityDoor3Manager.isAnyPartPowered(level, member.origin()));
        List<SecurityDoor3BlockEntity> entities = new ArrayList<>();
        // Every entity is registered in STARTING before the first setBlock, because flag 3 also
        // notifies neighbours and those updates must not reach redstoneChanged for doors not yet
        // rewritten.
        try {
            for (Member member : row) {
                if (level.getBlockEntity(member.origin()) instanceof SecurityDoor3BlockEntity entity) {
                    entities.add(entity);
                    STARTING.add(entity);
                }
            }
            for (Member member : row) {
                BlockState state = level.getBlockState(member.origin());
                if (!(level.getBlockEntity(member.origin()) instanceof SecurityDoor3BlockEntity entity)) continue;
                level.setBlock(member.origin(), state.setValue(SecurityDoor3Block.ANIMATION, 2)
                        .setValue(SecurityDoor3Block.POSE, 60), 3);
                // Stored and triggered animation are set to 2 alongside the block state.
                entity.setPersistedStableAnimation(2);
                entity.onAnimationTriggered(2);
                entity.setLastPowered(powered);
                entity.setRedstoneControlled(false);
                entity.lockInteractionForTicks(1);
                SecurityDoor3Manager.syncProxiesForState(level, member.origin(), true);
            }
        } finally {
            entities.forEach(STARTING::remove);
        }
        SecurityDoor3ObstructionWarnings.blockedEntity(level, pos, level.getBlockState(pos));
    }

    /**
     * A door being started is ignored, and a door whose update is already pending is not scheduled
     * again, so several changes before the task runs collapse into one update.
     */
    public static void redstoneChanged(ServerLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos)
                || !(level.getBlockEntity(pos) instanceof SecurityDoor3BlockEntity expected)
                || STARTING.contains(expected) || !PENDING_REDSTONE.add(expected)) return;
        ScheduledTaskManager.schedule(level, 1, () -> {
            PENDING_REDSTONE.remove(expected);
            // Runs only if the chunk is still loaded and the same block entity instance is still
            // at pos, so a door broken or replaced in the meantime is not updated.
            if (level.hasChunkAt(pos) && level.getBlockEntity(pos) == expected) updateRedstone(level, pos);
        });
    }

    /**
     * Merges every member's stored signal state into one: previously powered if any member was,
     * close pending if any member has one, and powered-since as the earliest tick among powered
     * members, so members reporting 120 and 95 give 95.
     */
    private static void updateRedstone(ServerLevel level, BlockPos pos) {
        List<Member> row = members(level, pos);
        if (row.isEmpty()) return;
        boolean wasPowered = false;
        boolean powered = false;
        boolean linked = false;
        boolean busy = false;
        boolean closePending = false;
        long poweredSince = -1;
        for (Member member : row) {
            BlockState state = level.getBlockState(member.origin());
            // A missing entity or a door being started skips the update for this call.
            if (!(level.getBlockEntity(member.origin()) instanceof SecurityDoor3BlockEntity be) || STARTING.contains(be)) return;
            // The row is busy if any door is interaction locked or has animation 1 or 3.
            busy |= be.isInteractionLocked() || state.getValue(SecurityDoor3Block.ANIMATION) == 1
                    || state.getValue(SecurityDoor3Block.ANIMATION) == 3;
            wasPowered |= be.wasLastPowered();
            SecurityDoor3Rows.RedstoneState signal = be.getRedstoneState();
            closePending |= signal.closePending();
            if (signal.powered() && signal.poweredSince() >= 0)
                poweredSince = poweredSince < 0 ? signal.poweredSince() : Math.min(poweredSince, signal.poweredSince());
            powered |= SecurityDoor3Manager.isAnyPartPowered(level, member.origin());
            linked |= DoorControllerLinks.isDoorLinked(level, member.origin());
        }
        // Rows containing a controller-linked door ignore redstone.
        if (linked) return;
        // Only the door at pos supplies the animation used for the decision.
        int animation = level.getBlockState(pos).getValue(SecurityDoor3Block.ANIMATION);
        var update = SecurityDoor3Rows.updateRedstone(new SecurityDoor3Rows.RedstoneState(wasPowered, poweredSince, closePending),
                powered, level.getGameTime(), busy, animation);
        // Writing the result to every member keeps one shared signal state for the row's next
        // update.
        for (Member member : row) ((SecurityDoor3BlockEntity) level.getBlockEntity(member.origin())).setRedstoneState(update.state());
        update.target().ifPresent(open -> setOpen(level, pos, open, Input.REDSTONE));
    }
}
