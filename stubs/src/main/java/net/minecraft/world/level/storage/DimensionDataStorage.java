// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** A level's SavedData by name, kept in memory; its saved form is read on first use. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> saved = new HashMap<>();
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = (T) cache.get(name);
        if (data == null) {
            CompoundTag tag = saved.get(name);
            data = tag != null ? factory.deserializer().apply(tag, registries) : factory.constructor().get();
            cache.put(name, data);
        }
        return data;
    }

    /**
     * Stand-in for a save and the next start: what {@code other} saved before, with its dirty data
     * saved again, is what this storage reads.
     */
    public void load(DimensionDataStorage other) {
        saved.putAll(other.saved);
        other.cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            saved.put(name, data.save(new CompoundTag(), registries));
            data.setDirty(false);
        });
    }
}
