/*
 * Closes timed doors automatically once a door group has stayed fully open. Doors with auto-close
 * enabled are kept in a weak set. Each per-level tick groups them: SecurityDoor3 rows, paired lab
 * doors, or a single door. configure writes one setting and a fresh revision to every member.
 * reconcile copies the highest-revision settings onto members that differ, so paired doors agree.
 * The group's timer is read from its leader, the member with the lowest packed position.
 */
package hu.zennerel.util;

import hu.zennerel.block.LabDoor1Block;
import hu.zennerel.block.LabDoor2Block;
import hu.zennerel.block.LabDoor3Block;
import hu.zennerel.block.SecurityDoor3Block;
import hu.zennerel.blockentity.TimedDoorBlockEntity;
import hu.zennerel.internal.api.DoorApiService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

public final class DoorAutoClose {
    /**
     * Server-side doors whose auto-close is enabled; weak keys let unloaded block entities drop
     * out.
     */
    private static final Set<TimedDoorBlockEntity> ACTIVE = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Last seen member positions for each group, keyed by its leader, used to detect layout
     * changes.
     */
    private static final Map<TimedDoorBlockEntity, List<BlockPos>> GROUPS = new WeakHashMap<>();

    private DoorAutoClose() {
    }

    public static void track(TimedDoorBlockEntity door) {
        // Client-side copies are ignored, so only server block entities enter the sets.
        if (!(door.getLevel() instanceof ServerLevel)) return;
        if (door.autoClose().enabled()) ACTIVE.add(door);
        else ACTIVE.remove(door);
    }

    public static void untrack(TimedDoorBlockEntity door) {
        if (!(door.getLevel() instanceof ServerLevel)) return;
        ACTIVE.remove(door);
        GROUPS.remove(door);
    }

    public static boolean enabled(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof TimedDoorBlockEntity door && door.autoClose().enabled();
    }

    public static boolean fullyOpen(BlockState state) {
        // Looks up a property named "animation" so that any door block works; blocks without an
        // integer property of that name never count as fully open.
        Property<?> property = state.getBlock().getStateDefinition().getProperty("animation");
        return property instanceof IntegerProperty animation && state.getValue(animation) == 2;
    }

    public static List<TimedDoorBlockEntity> members(ServerLevel level, TimedDoorBlockEntity seed) {
        // Row members are mapped to the block entities at their origins; non-timed entries are
        // dropped, and the rest are sorted so that index 0 is a stable leader.
        if (seed.getBlockState().getBlock() instanceof SecurityDoor3Block) {
            return SecurityDoor3RowManager.members(level, seed.getBlockPos()).stream()
                    .map(member -> level.getBlockEntity(member.origin()))
                    .filter(TimedDoorBlockEntity.class::isInstance)
                    .map(TimedDoorBlockEntity.class::cast)
                    .sorted(Comparator.comparingLong(door -> door.getBlockPos().asLong()))
                    .toList();
        }

        BlockPos partner = null;
        var block = seed.getBlockState().getBlock();
        if (block instanceof LabDoor1Block) partner = LabDoor1Manager.findPairedController(level, seed.getBlockPos());
        else if (block instanceof LabDoor2Block) partner = LabDoor2Manager.findPairedController(level, seed.getBlockPos());
        else if (block instanceof LabDoor3Block) partner = LabDoor3Manager.findPairedController(level, seed.getBlockPos());
        // A partner counts only if its chunk is loaded and it holds a timed door; otherwise the
        // seed stands alone.
        if (partner != null && level.hasChunkAt(partner)
                && level.getBlockEntity(partner) instanceof TimedDoorBlockEntity other) {
            // Sorting by packed position yields the same order whichever door is the seed, so both
            // members pick the same leader.
            return Stream.of(seed, other)
                    .sorted(Comparator.comparingLong(door -> door.getBlockPos().asLong()))
                    .toList();
        }

        return List.of(seed);
    }

    public static void reconcile(List<TimedDoorBlockEntity> group) {
        TimedDoorBlockEntity newest = group.stream()
                .max(Comparator.comparingLong(door -> door.autoClose().revision()))
                .orElse(null);
        // An empty group has no settings to spread.
        if (newest == null) return;

        DoorTimerState settings = newest.autoClose();
        for (TimedDoorBlockEntity door : group) {
            DoorTimerState other = door.autoClose();
            // Members that already match are skipped, so they are not marked changed.
            if (other.revision() == settings.revision()
                    && other.enabled() == settings.enabled()
                    && other.seconds() == settings.seconds()) {
                continue;
            }
            other.configure(settings.enabled(), settings.seconds(), settings.revision());
            door.setChanged();
            // Re-tracking moves each door into or out of ACTIVE to follow the copied enabled flag.
            track(door);
        }
    }

    public static void configure(ServerLevel level, TimedDoorBlockEntity seed, boolean enabled, int seconds) {
        List<TimedDoorBlockEntity> group = members(level, seed);
        // The new revision exceeds every member's: with game time 500 and top revision 800 it is
        // 801; with game time 1200 and top revision 800 it is 1200.
        long revision = Math.max(level.getGameTime(),
                group.stream().mapToLong(door -> door.autoClose().revision()).max().orElse(0L) + 1L);
        for (TimedDoorBlockEntity door : group) {
            door.autoClose().configure(enabled, seconds, revision);
            door.setChanged();
            track(door);
        }
    }

    public static void tick(ServerLevel level) {
        Set<TimedDoorBlockEntity> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        // Iterates over a copy because the loop removes entries from ACTIVE.
        for (TimedDoorBlockEntity seed : new ArrayList<>(ACTIVE)) {
            // Removed or disabled doors leave the active set here.
            if (seed.isRemoved() || !seed.autoClose().enabled()) {
                ACTIVE.remove(seed);
                continue;
            }
            // The visited set keeps a group from being handled twice in one tick when several of
            // its members are active.
            if (seed.getLevel() != level || !level.hasChunkAt(seed.getBlockPos()) || visited.contains(seed)) {
                continue;
            }

            List<TimedDoorBlockEntity> group = members(level, seed);
            if (group.isEmpty()) continue;
            visited.addAll(group);
            reconcile(group);

            TimedDoorBlockEntity leader = group.get(0);
            List<BlockPos> positions = group.stream().map(BlockEntity::getBlockPos).toList();
            // A changed group layout restarts every member's timer
            if (!positions.equals(GROUPS.put(leader, positions))) {
                group.forEach(door -> door.autoClose().reset());
            }

            // A group counts as open only when every member is fully open, and as held when any
            // member has a powered controller.
            boolean open = group.stream().allMatch(door -> fullyOpen(door.getBlockState()));
            boolean held = group.stream().anyMatch(door ->
                    DoorControllerLinks.hasPoweredController(level, door.getBlockPos()));
            DoorTimerState timer = leader.autoClose();
            // Only the leader's timer decides, and only the leader's position is passed to the
            // close request.
            if (timer.due(level.getGameTime(), open, held)) {
                DoorApiService.requestAutomaticClose(level, leader.getBlockPos());
                timer.retry(level.getGameTime());
            }
        }
    }
}
