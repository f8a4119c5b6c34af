// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** A level's SavedData by name, kept in memory. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = (T) cache.get(name);
        if (data == null) {
            data = factory.constructor().get();
            cache.put(name, data);
        }
        return data;
    }

    /** Stand-in: saves each entry and loads it back through its factory, as a restart would. */
    public <T extends SavedData> T reload(SavedData.Factory<T> factory, String name, HolderLookup.Provider registries) {
        SavedData data = cache.get(name);
        if (data == null) return null;
        T loaded = factory.deserializer().apply(data.save(new CompoundTag(), registries), registries);
        cache.put(name, loaded);
        return loaded;
    }
}
