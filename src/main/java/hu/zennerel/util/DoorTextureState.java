/*
 * Holds whether a door shows its alternate texture and the game time from which it may change
 * again, saved to and loaded from the door's NBT.
 */
package hu.zennerel.util;

import net.minecraft.nbt.CompoundTag;

/** Alternate-texture flag and its change cooldown for a door. */
public final class DoorTextureState {
    private final boolean defaultOriginal;
    private boolean original;
    private long readyAt;

    public DoorTextureState() {
        this(false);
    }

    public DoorTextureState(boolean defaultOriginal) {
        this.defaultOriginal = defaultOriginal;
        this.original = defaultOriginal;
    }

    public boolean original() {
        return original;
    }

    public long remaining(long now) {
        return Math.max(0L, readyAt - now);
    }

    public boolean tryToggle(long now, boolean creative) {
        if (!creative && remaining(now) > 0L) return false;
        original = !original;
        // Survival toggles wait 1200 ticks, which is 60 seconds at 20 ticks per second; creative
        // toggles neither wait nor start a cooldown.
        if (!creative) readyAt = now + 20L * 60L;
        return true;
    }

    public void load(CompoundTag tag) {
        original = tag.contains("OriginalTexture")
                ? tag.getBoolean("OriginalTexture")
                : defaultOriginal;
        // A missing key reads as 0, so a freshly loaded door can change at once.
        readyAt = tag.getLong("TextureChangeReadyAt");
    }

    public void save(CompoundTag tag) {
        tag.putBoolean("OriginalTexture", original);
        tag.putLong("TextureChangeReadyAt", readyAt);
    }
}
