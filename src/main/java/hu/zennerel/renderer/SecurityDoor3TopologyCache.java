/*
 * Caches the neighbours of one security door in its row, so the row is not scanned again on every
 * call. refresh looks up twelve fixed candidate positions around the seed and stamps each with the
 * returned identity, member and group. When the seed or group changes, or any stamp stops
 * matching, the neighbour list is rebuilt and revision goes up, so callers can tell that data
 * derived from it is stale. Without a group, the list is instead filtered from the legacy
 * supplier, which is retried on a timer.
 */
package hu.zennerel.renderer;

import hu.zennerel.util.SecurityDoor3Rows;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

final class SecurityDoor3TopologyCache {
    record Neighbor(Object identity, SecurityDoor3Rows.Member member, UUID group) {}

    /**
     * The identity is held weakly, so a stamp does not keep that object alive; once it is
     * collected, get() returns null and the stamp no longer matches a neighbour with a non-null
     * identity.
     */
    private record Stamp(WeakReference<Object> identity, SecurityDoor3Rows.Member member, UUID group) {
        boolean matches(Neighbor neighbor) {
            // A null neighbour matches only a stamp whose member is null; identity is compared by
            // reference, member and group by equals.
            return neighbor == null ? member == null
                : identity.get() == neighbor.identity() && Objects.equals(member, neighbor.member()) && Objects.equals(group, neighbor.group());
        }

        static Stamp of(Neighbor neighbor) {
            return neighbor == null ? new Stamp(new WeakReference<>(null), null, null)
                : new Stamp(new WeakReference<>(neighbor.identity()), neighbor.member(), neighbor.group());
        }
    }

    private SecurityDoor3Rows.Member seed;
    private UUID group;
    private BlockPos[] candidates;
    private Stamp[] stamps;
    /**
     * Long.MIN_VALUE marks a refresh or legacy lookup that has not run yet.
     */
    private long tick = Long.MIN_VALUE;
    private long legacyTick = Long.MIN_VALUE;
    private List<SecurityDoor3Rows.Member> neighbors = List.of();
    private long revision;

    long revision() {
        return revision;
    }

    List<SecurityDoor3Rows.Member> neighbors() {
        return neighbors;
    }

    void refresh(
        long now,
        SecurityDoor3Rows.Member current,
        UUID currentGroup,
        Function<BlockPos, Neighbor> lookup,
        Supplier<List<SecurityDoor3Rows.Member>> legacy
    ) {
        boolean moved = !Objects.equals(seed, current);
        boolean changed = moved || !Objects.equals(group, currentGroup);
        // An unchanged seed and group at the same now skip all work, so repeated calls within one
        // tick cost nothing.
        if (!changed && tick == now) return;
        tick = now;
        this.seed = current;
        this.group = currentGroup;

        // Candidates and stamps are rebuilt only when the seed moved; a change of group alone
        // keeps them and only re-checks them.
        if (moved) {
            candidates = new BlockPos[12];
            stamps = new Stamp[12];
            int i = 0;
            Direction width = Direction.fromAxisAndDirection(seed.widthAxis(), Direction.AxisDirection.POSITIVE);
            Direction length = Direction.fromAxisAndDirection(seed.lengthAxis(), Direction.AxisDirection.POSITIVE);
            // Sides -1 and 1 on the width axis and shifts -1, 0 and 1 on the length axis each
            // record a position and the one 6 blocks further along the length axis: 2 × 3 × 2 = 12
            // entries, exactly filling the arrays.
            for (int side : new int[]{-1, 1}) {
                for (int shift = -1; shift <= 1; shift++) {
                    BlockPos next = seed.start().relative(width, side).relative(length, shift);
                    candidates[i++] = next;
                    candidates[i++] = next.relative(length, 6);
                }
            }
        }
        for (int i = 0; i < candidates.length; i++) {
            Neighbor neighbor = lookup.apply(candidates[i]);
            // Fresh arrays after a move start with null slots, so every candidate is stamped and
            // counts as a change.
            if (stamps[i] == null || !stamps[i].matches(neighbor)) {
                stamps[i] = Stamp.of(neighbor);
                changed = true;
            }
        }
        // Without a group, fall back to the legacy lookup at most once every 20 ticks.
        boolean legacyRetry = group == null && (legacyTick == Long.MIN_VALUE || now < legacyTick || now - legacyTick >= 20L);
        if (!changed && !legacyRetry) return;
        List<SecurityDoor3Rows.Member> next = new ArrayList<>();
        // Doors without a group use the legacy list filtered by adjacency, while grouped doors use
        // only stamped members in the same group that are adjacent.
        if (group == null) {
            for (SecurityDoor3Rows.Member member : legacy.get()) {
                if (SecurityDoor3Rows.adjacent(seed, member)) next.add(member);
            }
            legacyTick = now;
        } else {
            for (Stamp stamp : stamps) {
                if (stamp.member() != null && group.equals(stamp.group()) && SecurityDoor3Rows.adjacent(seed, stamp.member())) {
                    next.add(stamp.member());
                }
            }
        }
        // The published list cannot be modified, and revision grows on every rebuild, even if the
        // new contents equal the old ones.
        neighbors = List.copyOf(next);
        revision++;
    }
}
