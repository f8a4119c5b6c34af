/*
 * Row logic for security doors that works only on values passed in: door geometry, adjacency, a
 * breadth-first row search, assignment and merging of row-group UUIDs, movement planning and a
 * redstone edge state machine. find underlies each grouping step; initializeGroups gives fresh ids
 * to ungrouped clusters of at most MAX_MEMBERS doors, group restricts a search to one id, and join
 * merges groups around a newly placed door. plan and updateRedstone only compute decisions from
 * their arguments.
 */
package hu.zennerel.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class SecurityDoor3Rows {
    /**
     * Upper bound on doors per group: initializeGroups splits at it, join skips merges past it and
     * plan refuses larger rows.
     */
    public static final int MAX_MEMBERS = 20;
    /**
     * How far, in blocks along the length axis, a neighbour's start may be shifted and still count
     * as adjacent.
     */
    private static final int MAX_LENGTH_OFFSET = 1;

    private SecurityDoor3Rows() {
    }

    public record Member(BlockPos origin, Direction facing, Direction mount) {
        public Member { origin = origin.immutable(); }
        public Direction.Axis lengthAxis() { return mount.getAxis(); }
        /**
         * The horizontal axis across the facing, replaced by Y when it coincides with the mount
         * axis; facing north gives X, which becomes Y with an east or west mount.
         */
        public Direction.Axis widthAxis() {
            Direction.Axis width = facing.getAxis() == Direction.Axis.Z ? Direction.Axis.X : Direction.Axis.Z;
            if (mount.getAxis() == Direction.Axis.X && width == Direction.Axis.X)
                return Direction.Axis.Y;
            if (mount.getAxis() == Direction.Axis.Z && width == Direction.Axis.Z)
                return Direction.Axis.Y;
            return width;
        }
        /**
         * Reference point for comparing doors: for a negative mount it lies 6 blocks from origin
         * along the mount, so origin (0,64,0) mounted west gives start (-6,64,0).
         */
        public BlockPos start() {
            return mount.getAxisDirection() == Direction.AxisDirection.NEGATIVE
                    ? origin.relative(mount, 6) : origin;
        }
    }

    public record Status(Member member, int animation, boolean locked, boolean clear) {
    }

    public static boolean allowsInput(List<Member> group, boolean controller, Predicate<BlockPos> linked) {
        return controller || group.stream().noneMatch(member -> linked.test(member.origin()));
    }

    /**
     * Adjacent when both axes match and b's start is one block to either side of a's start across
     * the width, shifted by up to MAX_LENGTH_OFFSET along the length; with width X and length Z,
     * from start (0,64,0) the accepted starts are x = -1 or 1 with z from -1 to 1.
     */
    public static boolean adjacent(Member a, Member b) {
        if (a.lengthAxis() != b.lengthAxis() || a.widthAxis() != b.widthAxis()) return false;
        Direction width = Direction.fromAxisAndDirection(a.widthAxis(), Direction.AxisDirection.POSITIVE);
        Direction length = Direction.fromAxisAndDirection(a.lengthAxis(), Direction.AxisDirection.POSITIVE);
        for (int offset = -MAX_LENGTH_OFFSET; offset <= MAX_LENGTH_OFFSET; offset++) {
            BlockPos aligned = a.start().relative(length, offset);
            if (aligned.relative(width).equals(b.start())
                    || aligned.relative(width.getOpposite()).equals(b.start()))
                return true;
        }
        return false;
    }

    public static List<Member> find(Member seed, Function<BlockPos, Member> lookup) {
        return find(seed, lookup, Integer.MAX_VALUE);
    }

    /**
     * The lookup maps a position to the door whose origin is there, or null.
     */
    private static List<Member> find(Member seed, Function<BlockPos, Member> lookup, int limit) {
        List<Member> result = new ArrayList<>();
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<Member> pending = new ArrayDeque<>();
        pending.add(seed);
        visited.add(seed.origin());
        while (!pending.isEmpty()) {
            Member member = pending.removeFirst();
            result.add(member);
            Direction width = Direction.fromAxisAndDirection(member.widthAxis(), Direction.AxisDirection.POSITIVE);
            Direction length = Direction.fromAxisAndDirection(member.lengthAxis(), Direction.AxisDirection.POSITIVE);
            for (int side : new int[]{-1, 1}) {
                for (int offset = -MAX_LENGTH_OFFSET; offset <= MAX_LENGTH_OFFSET; offset++) {
                    // A neighbour's origin is at its start or 6 further along the positive length
                    // direction when its mount is negative, so both positions are probed.
                    BlockPos next = member.start().relative(width, side).relative(length, offset);
                    for (BlockPos candidate : List.of(next, next.relative(length, 6))) {
                        if (visited.contains(candidate)) continue;
                        Member neighbor = lookup.apply(candidate);
                        // The limit counts visited origins including the seed, so at most limit
                        // members come back; a door that is not adjacent is not marked visited and
                        // may be probed again from another member.
                        if (neighbor != null && adjacent(member, neighbor)
                                && visited.size() < limit && visited.add(neighbor.origin()))
                            pending.add(neighbor);
                    }
                }
            }
        }
        // Sorting by x, y, z makes the order independent of the seed; the returned copy is
        // unmodifiable.
        result.sort(Comparator.comparingInt((Member m) -> m.origin().getX())
                .thenComparingInt(m -> m.origin().getY())
                .thenComparingInt(m -> m.origin().getZ()));
        return List.copyOf(result);
    }

    /**
     * Mutates groups in place; each search skips grouped positions and stops at MAX_MEMBERS, so a
     * run of 45 ungrouped doors becomes several groups of at most 20, seeded in the order of
     * physical.
     */
    public static void initializeGroups(List<Member> physical, Map<BlockPos, UUID> groups) {
        Map<BlockPos, Member> byPos = new HashMap<>();
        physical.forEach(member -> byPos.put(member.origin(), member));
        for (Member seed : physical) {
            if (groups.containsKey(seed.origin())) continue;
            UUID id = UUID.randomUUID();
            for (Member member : find(seed, pos -> groups.containsKey(pos) ? null : byPos.get(pos), MAX_MEMBERS)) {
                groups.put(member.origin(), id);
            }
        }
    }

    /**
     * Objects.equals lets a seed with no id match other doors with no id.
     */
    public static List<Member> group(Member seed, List<Member> physical, Map<BlockPos, UUID> groups) {
        UUID id = groups.get(seed.origin());
        Map<BlockPos, Member> eligible = new HashMap<>();
        physical.forEach(member -> {
            if (Objects.equals(id, groups.get(member.origin()))) eligible.put(member.origin(), member);
        });
        return find(seed, eligible::get);
    }

    /**
     * Drops the placed door's old id, groups the others, gives it a new id, then absorbs whole
     * adjacent groups until a pass changes nothing. Placed between groups of 12 and 10, it takes
     * the first met (1 + 12 = 13), and 13 + 10 = 23 exceeds 20, so the other stays separate.
     */
    public static void join(Member placed, List<Member> physical, Map<BlockPos, UUID> groups) {
        List<Member> existing = physical.stream()
                .filter(member -> !member.origin().equals(placed.origin())).toList();
        groups.remove(placed.origin());
        initializeGroups(existing, groups);
        UUID id = UUID.randomUUID();
        groups.put(placed.origin(), id);
        List<Member> joined = new ArrayList<>();
        joined.add(placed);
        boolean changed;
        do {
            changed = false;
            for (Member neighbor : existing) {
                if (id.equals(groups.get(neighbor.origin()))
                        || joined.stream().noneMatch(member -> adjacent(member, neighbor))) continue;
                List<Member> next = group(neighbor, physical, groups);
                if (joined.size() + next.size() > MAX_MEMBERS) continue; // skip merges that would exceed the row limit
                next.forEach(member -> groups.put(member.origin(), id));
                joined.addAll(next);
                changed = true;
            }
        } while (changed);
    }

    /**
     * Empty means refuse: too many members, a door locked or not at rest (animation other than 0
     * or 2), or a door that must move but is blocked. Otherwise returns the doors not already at
     * the target.
     */
    public static Optional<List<Member>> plan(List<Status> statuses, boolean open) {
        if (statuses.size() > MAX_MEMBERS) return Optional.empty();
        int target = open ? 2 : 0;
        List<Member> moving = new ArrayList<>();
        for (Status status : statuses) {
            if (status.locked() || status.animation() != 0 && status.animation() != 2) return Optional.empty();
            if (status.animation() == target) continue;
            if (!status.clear()) return Optional.empty();
            moving.add(status.member());
        }
        return Optional.of(List.copyOf(moving));
    }

    public record RedstoneState(boolean powered, long poweredSince, boolean closePending) {
        /**
         * Unpowered, with no start tick and no close pending.
         */
        public static final RedstoneState EMPTY = new RedstoneState(false, -1L, false);
    }

    public record RedstoneUpdate(RedstoneState state, Optional<Boolean> target) {
    }

    /**
     * A rising edge records the tick, clears a pending close and, when idle at rest, toggles:
     * animation 0 opens and 2 closes. A falling edge after at least 50 ticks of power with
     * animation 1 or 2 sets a pending close. Powered at 100 opens; released at 160 (60 ticks) with
     * animation 2 closes; released at 130 leaves it open.
     */
    public static RedstoneUpdate updateRedstone(RedstoneState previous, boolean powered, long tick,
                                                boolean busy, int animation) {
        boolean rising = powered && !previous.powered();
        long since = rising ? tick : previous.poweredSince();
        boolean pending = previous.closePending();
        if (rising) pending = false;
        if (!powered && previous.powered()) {
            pending = since >= 0 && tick - since >= 50 && (animation == 1 || animation == 2);
            since = -1;
        }
        Optional<Boolean> target = Optional.empty();
        // While busy or mid-animation the pending close carries to a later call; once idle at rest
        // it is either used or dropped.
        if (!busy && (animation == 0 || animation == 2)) {
            if (rising) target = Optional.of(animation == 0);
            else if (pending && animation == 2) target = Optional.of(false);
            pending = false;
        }
        return new RedstoneUpdate(new RedstoneState(powered, since, pending), target);
    }
}
