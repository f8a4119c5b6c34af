/*
 * Keeps a saved per-level index from each door position to at most four controller positions, and
 * uses it to answer whether a door is linked or powered. The register, query and removal methods
 * fetch the level's single instance through get, read one door's list into a fresh set, edit it
 * and write it back through putControllers. They call setDirty only after a change. tryRegister
 * and isDoorLinked prune entries whose controller, in a loaded chunk, is gone or points at another
 * door. A thread-local flag set by runAsControllerSignal stops shouldBlockExternalRedstone from
 * blocking the door's own controller toggle.
 */
package hu.zennerel.util;

import hu.zennerel.blockentity.DoorControllerBlockEntity;
import hu.zennerel.registry.ModBlocks;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent index of the {@link DoorControllerBlockEntity} positions linked to each door.
 */
public class DoorControllerLinks extends SavedData {
    private static final String DATA_NAME = "g3project_doors_reborn_door_controller_links";
    private static final int MAX_CONTROLLERS_PER_DOOR = 4;
    /**
     * Starts false and is per thread, so only checks run on the same thread inside
     * runAsControllerSignal see it set.
     */
    private static final ThreadLocal<Boolean> CONTROLLER_SIGNAL =
            ThreadLocal.withInitial(() -> false);

    /**
     * Keyed by key(door); each value is a list of compounds, each holding one packed controller
     * position under "Pos".
     */
    private final CompoundTag doorLinks = new CompoundTag();

    public static DoorControllerLinks get(ServerLevel level) {
        // Loads the stored index on first use in a level or creates an empty one; later calls get
        // the same instance.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        DoorControllerLinks::new,
                        DoorControllerLinks::load,
                        null
                ),
                DATA_NAME
        );
    }

    public static boolean tryRegister(ServerLevel level, BlockPos doorPos, BlockPos controllerPos) {
        DoorControllerLinks links = get(level);
        // Pruning before the size check keeps stale links from using up slots: four entries with
        // one broken controller drop to three, so the new controller fits.
        links.cleanupDoor(level, doorPos);

        String key = key(doorPos);
        Set<Long> controllers = links.getControllers(key);
        // A controller already listed succeeds without a write, even when the door is at the
        // limit.
        if (controllers.contains(controllerPos.asLong())) return true;
        if (controllers.size() >= MAX_CONTROLLERS_PER_DOOR) return false;

        controllers.add(controllerPos.asLong());
        links.putControllers(key, controllers);
        links.setDirty();
        return true;
    }

    public static void unregister(ServerLevel level, BlockPos doorPos, BlockPos controllerPos) {
        DoorControllerLinks links = get(level);
        String key = key(doorPos);
        Set<Long> controllers = links.getControllers(key);
        // Nothing is written or marked dirty when the controller was not listed.
        if (controllers.remove(controllerPos.asLong())) {
            links.putControllers(key, controllers);
            links.setDirty();
        }
    }

    public static void removeDoor(ServerLevel level, BlockPos doorPos) {
        DoorControllerLinks links = get(level);
        String key = key(doorPos);
        if (!links.doorLinks.contains(key)) return;

        // Each listed position that holds a DoorControllerBlockEntity is told to clear its door
        // before the index entry is removed.
        for (long packedController : links.getControllers(key)) {
            BlockPos controllerPos = BlockPos.of(packedController);
            if (level.getBlockEntity(controllerPos) instanceof DoorControllerBlockEntity controller) {
                controller.clearLinkedDoor();
            }
        }
        links.doorLinks.remove(key);
        links.setDirty();
    }

    public static boolean hasControllerLink(ServerLevel level, BlockPos doorPos) {
        DoorControllerLinks links = get(level);
        // Unlike isDoorLinked, this neither prunes nor marks dirty, and a controller in an
        // unloaded chunk counts as linked.
        return links.getControllers(key(doorPos)).stream()
                .anyMatch(packed -> links.isValidController(level, BlockPos.of(packed), doorPos));
    }

    /** Returns whether at least one valid controller link remains after dropping stale ones. */
    public static boolean isDoorLinked(ServerLevel level, BlockPos doorPos) {
        DoorControllerLinks links = get(level);
        links.cleanupDoor(level, doorPos);
        return !links.getControllers(key(doorPos)).isEmpty();
    }

    /**
     * Returns whether any linked controller receives a redstone signal.
     */
    public static boolean hasPoweredController(ServerLevel level, BlockPos doorPos) {
        DoorControllerLinks links = get(level);
        for (long packed : links.getControllers(key(doorPos))) {
            BlockPos controllerPos = BlockPos.of(packed);
            if (!level.hasChunkAt(controllerPos)) {
                // A controller in an unloaded chunk counts as powered.
                return true;
            }
            // Any of the three signal checks counts, but only for a controller that still points
            // at this door.
            if (links.isValidController(level, controllerPos, doorPos)
                    && (level.hasNeighborSignal(controllerPos)
                    || level.getBestNeighborSignal(controllerPos) > 0
                    || level.getSignal(controllerPos.above(), Direction.DOWN) > 0)) {
                return true;
            }
        }
        return false;
    }

    public static boolean shouldBlockExternalRedstone(ServerLevel level, BlockPos anyDoorPos) {
        // A toggle started by runAsControllerSignal on this thread must pass.
        if (isControllerSignal()) return false;
        BlockPos doorPos = DoorControllerLinkHandler.findDoorController(level, anyDoorPos);
        // A null lookup result means no door was found, so nothing is blocked.
        return doorPos != null && isDoorLinked(level, doorPos);
    }

    public static boolean isControllerSignal() {
        return CONTROLLER_SIGNAL.get();
    }

    /** Runs only the open/close state toggle under a temporary redstone bypass. */
    public static boolean runAsControllerSignal(ServerLevel level, BlockPos doorPos) {
        // Restoring the previous value in finally keeps the flag correct after nested calls or an
        // exception from toggleDoor.
        boolean previous = CONTROLLER_SIGNAL.get();
        CONTROLLER_SIGNAL.set(true);
        try {
            return DoorControllerLinkHandler.toggleDoor(level, doorPos);
        } finally {
            CONTROLLER_SIGNAL.set(previous);
        }
    }

    private DoorControllerLinks() {}

    private static DoorControllerLinks load(CompoundTag tag, HolderLookup.Provider registries) {
        DoorControllerLinks links = new DoorControllerLinks();
        if (tag.contains("DoorLinks", Tag.TAG_COMPOUND)) {
            links.doorLinks.merge(tag.getCompound("DoorLinks"));
        }
        return links;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // A copy is written so the saved tag shares no lists with the live index.
        tag.put("DoorLinks", doorLinks.copy());
        return tag;
    }

    private void cleanupDoor(ServerLevel level, BlockPos doorPos) {
        String key = key(doorPos);
        Set<Long> controllers = getControllers(key);
        if (controllers.removeIf(packed -> !isValidController(level, BlockPos.of(packed), doorPos))) {
            putControllers(key, controllers);
            setDirty();
        }
    }

    private boolean isValidController(ServerLevel level, BlockPos controllerPos, BlockPos doorPos) {
        // A controller in an unloaded chunk cannot be checked, so it is kept rather than pruned.
        if (!level.hasChunkAt(controllerPos)) return true;
        if (!level.getBlockState(controllerPos).is(ModBlocks.DOOR_CONTROLLER.get())) return false;
        // A controller now linked to a different door is stale for this one.
        return level.getBlockEntity(controllerPos) instanceof DoorControllerBlockEntity controller
                && doorPos.equals(controller.getLinkedDoorPos());
    }

    /**
     * Returns a new set each time; edits only persist once passed to putControllers.
     */
    private Set<Long> getControllers(String key) {
        Set<Long> controllers = new HashSet<>();
        if (!doorLinks.contains(key, Tag.TAG_LIST)) return controllers;

        ListTag list = doorLinks.getList(key, Tag.TAG_COMPOUND);
        for (Tag tag : list) {
            controllers.add(((CompoundTag) tag).getLong("Pos"));
        }
        return controllers;
    }

    private void putControllers(String key, Set<Long> controllers) {
        if (controllers.isEmpty()) {
            // An empty set removes the door's key rather than storing an empty list.
            doorLinks.remove(key);
            return;
        }

        ListTag list = new ListTag();
        for (long controller : controllers) {
            CompoundTag tag = new CompoundTag();
            tag.putLong("Pos", controller);
            list.add(tag);
        }
        doorLinks.put(key, list);
    }

    private static String key(BlockPos pos) {
        // For example (10, 64, -3) becomes "10,64,-3".
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }
}
