/*
 * Keeps a door's auto-close settings and a pending close deadline in ticks. due arms and checks
 * the deadline, configure and load clear it, and save persists only the settings.
 */
package hu.zennerel.util;

import net.minecraft.nbt.CompoundTag;

public final class DoorTimerState {
    public static final int MAX_SECONDS = 3600;
    private boolean enabled;
    private int seconds = 5;
    private long revision;
    private long closeAt = -1;

    public boolean enabled() { return enabled; }
    public int seconds() { return seconds; }
    public long revision() { return revision; }

    public void configure(boolean enabled, int seconds, long revision) {
        if (seconds < 1 || seconds > MAX_SECONDS) throw new IllegalArgumentException("Invalid auto-close delay");
        this.enabled = enabled;
        this.seconds = seconds;
        this.revision = revision;
        reset();
    }

    public void reset() {
        closeAt = -1;
    }

    public boolean due(long now, boolean open, boolean heldOpen) {
        if (!enabled || !open || heldOpen) {
            reset();
            return false;
        }
        // The deadline is armed once per open period at 20 ticks per second: now 100 with seconds
        // 5 gives closeAt 200, so this returns true from tick 200 on.
        if (closeAt < 0) closeAt = now + seconds * 20L;
        return now >= closeAt;
    }

    public void retry(long now) {
        // A closed, disabled or held-open state in due clears this one-second retry.
        closeAt = now + 20L;
    }

    public void load(CompoundTag tag) {
        enabled = tag.getBoolean("AutoCloseEnabled");
        // Clamped to 1..3600, and a missing key falls back to 5.
        seconds = Math.max(1, Math.min(MAX_SECONDS, tag.contains("AutoCloseSeconds") ? tag.getInt("AutoCloseSeconds") : 5));
        revision = tag.getLong("AutoCloseRevision");
        reset();
    }

    public void save(CompoundTag tag) {
        tag.putBoolean("AutoCloseEnabled", enabled);
        tag.putInt("AutoCloseSeconds", seconds);
        tag.putLong("AutoCloseRevision", revision);
    }
}
