/*
 * Keeps, for each door block entity, the contacts last computed for it, and rebuilds them only
 * when an input changes. find refreshes the row topology at most once per game tick, or sooner
 * when the door's facing, mount or row group changes. It marks the cache dirty on a new topology
 * revision, a new root bone or changed bone Y offsets, a changed pose or animation, or a changed
 * neighbour block state. Only then does it rebuild the list through
 * SecurityDoor3EdgeAlignment.contact. The returned list is immutable and is handed back unchanged
 * while nothing is dirty.
 */
package hu.zennerel.renderer;

import hu.zennerel.block.SecurityDoor3Block;
import hu.zennerel.blockentity.SecurityDoor3BlockEntity;
import hu.zennerel.util.SecurityDoor3RowManager;
import hu.zennerel.util.SecurityDoor3Rows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.cache.object.GeoBone;

/** Per-block-entity cache of the contacts a rendered MTD has with its neighbours. */
final class SecurityDoor3EdgeConnections {
    /**
     * Weak keys let an entry be dropped once its block entity is no longer strongly reachable.
     */
    private static final Map<SecurityDoor3BlockEntity, Entry> CACHE = new WeakHashMap<>();

    private static final class Entry {
        final SecurityDoor3TopologyCache topology = new SecurityDoor3TopologyCache();
        final Map<String, Float> offsets = new HashMap<>();
        SecurityDoor3Rows.Member self;
        GeoBone root;
        SecurityDoor3JointProfile.Span own;
        /**
         * The MIN_VALUE sentinels force the first call to refresh the topology and build contacts.
         */
        long checkedTick = Long.MIN_VALUE;
        long appliedRevision = Long.MIN_VALUE;
        UUID checkedGroup;
        int pose = -1;
        int animation = -1;
        BlockState[] states = new BlockState[0];
        List<SecurityDoor3EdgeAlignment.Contact> contacts = List.of();
    }

    /**
     * Walks the bone tree depth first, recording each bone's Y position by name, and returns
     * whether any value was new or different. The recursive call sits before || so every child is
     * still visited after a change has been found.
     */
    private static boolean offsets(GeoBone bone, Map<String, Float> result) {
        float value = bone.getPosY();
        Float old = result.get(bone.getName());
        boolean changed = old == null || Float.compare(old, value) != 0;
        if (changed) result.put(bone.getName(), value);
        for (GeoBone child : bone.getChildBones()) changed = offsets(child, result) || changed;
        return changed;
    }

    static List<SecurityDoor3EdgeAlignment.Contact> find(SecurityDoor3BlockEntity entity, GeoBone root) {
        Level level = entity.getLevel();
        if (level == null) return List.of();
        BlockState state = entity.getBlockState();
        BlockPos pos = entity.getBlockPos();
        Entry entry = CACHE.computeIfAbsent(entity, e -> new Entry());
        Direction facing = state.getValue(SecurityDoor3Block.FACING);
        Direction mount = SecurityDoor3Block.getMountDirection(state);
        boolean moved = entry.self == null || entry.self.facing() != facing
                || entry.self.mount() != mount;
        if (moved) entry.self = new SecurityDoor3Rows.Member(pos, facing, mount);

        long tick = level.getGameTime();
        UUID group = entity.getRowGroup();
        // The lookup returns null for unloaded chunks and for non-MTD blocks. A neighbour's row
        // group is null when its block entity is not an MTD entity.
        if (moved || tick != entry.checkedTick || !Objects.equals(group, entry.checkedGroup)) {
            entry.topology.refresh(tick, entry.self, group, candidatePos -> {
                if (!level.hasChunkAt(candidatePos)) return null;
                BlockState candidate = level.getBlockState(candidatePos);
                if (!(candidate.getBlock() instanceof SecurityDoor3Block)) return null;
                var member = new SecurityDoor3Rows.Member(candidatePos,
                        candidate.getValue(SecurityDoor3Block.FACING),
                        SecurityDoor3Block.getMountDirection(candidate));
                BlockEntity blockEntity = level.getBlockEntity(candidatePos);
                return new SecurityDoor3TopologyCache.Neighbor(blockEntity, member,
                        blockEntity instanceof SecurityDoor3BlockEntity other ? other.getRowGroup() : null);
            }, () -> SecurityDoor3RowManager.inspectMembers(level, pos));
            entry.checkedTick = tick;
            entry.checkedGroup = group;
        }

        List<SecurityDoor3Rows.Member> neighbors = entry.topology.neighbors();
        if (neighbors.isEmpty()) {
            entry.contacts = List.of();
            // Resetting appliedRevision makes the next non-empty topology rebuild contacts, even
            // if its revision equals the one last applied.
            entry.appliedRevision = Long.MIN_VALUE;
            return entry.contacts;
        }

        boolean dirty = entry.appliedRevision != entry.topology.revision();
        // A different root bone invalidates the recorded offsets and the own span, because both
        // were read from the previous bone tree.
        if (entry.root != root) {
            entry.root = root;
            entry.offsets.clear();
            entry.own = null;
        }
        boolean changed = offsets(root, entry.offsets);
        SecurityDoor3JointProfile profile = SecurityDoor3JointProfile.MODEL;
        // own is the surface span at the current animated bone offsets, and it is recomputed only
        // when an offset changed.
        if (changed || entry.own == null) {
            entry.own = profile.surfaceBounds(entry.offsets);
            dirty = true;
        }
        int pose = state.getValue(SecurityDoor3Block.POSE);
        int animation = state.getValue(SecurityDoor3Block.ANIMATION);
        dirty |= entry.pose != pose || entry.animation != animation;
        entry.pose = pose;
        entry.animation = animation;

        // Holds one cached state per neighbour, by index. A size change resets every slot to null,
        // so each one is compared afresh below.
        if (entry.states.length != neighbors.size()) {
            entry.states = new BlockState[neighbors.size()];
            dirty = true;
        }
        for (int i = 0; i < neighbors.size(); i++) {
            BlockPos p = neighbors.get(i).origin();
            // Unloaded neighbours are stored as null. States are compared by reference, and any
            // difference marks the cache dirty.
            BlockState current = level.hasChunkAt(p) ? level.getBlockState(p) : null;
            if (entry.states[i] != current) {
                entry.states[i] = current;
                dirty = true;
            }
        }
        if (!dirty) return entry.contacts;

        List<SecurityDoor3EdgeAlignment.Contact> result = new ArrayList<>();
        for (int i = 0; i < neighbors.size(); i++) {
            BlockState otherState = entry.states[i];
            if (otherState == null || !(otherState.getBlock() instanceof SecurityDoor3Block)) continue;
            int otherPose = otherState.getValue(SecurityDoor3Block.POSE);
            // A neighbour in the same pose and animation reuses own instead of sampling the pose
            // table. Otherwise its span comes from surfaceBounds at its pose, which clamps the
            // pose and caches the result.
            boolean synchronizedPose = animation
                    == otherState.getValue(SecurityDoor3Block.ANIMATION)
                    && pose == otherPose;
            SecurityDoor3JointProfile.Span adjacent = synchronizedPose ? entry.own
                    : profile.surfaceBounds(otherPose);
            SecurityDoor3EdgeAlignment.contact(entry.self, entry.own, neighbors.get(i), adjacent)
                    .ifPresent(result::add);
        }
        // The list is stored as an immutable copy and stamped with the topology revision it was
        // built from.
        entry.contacts = List.copyOf(result);
        entry.appliedRevision = entry.topology.revision();
        return entry.contacts;
    }
}
