// Stand-in for NeoForge 21.1: holds only what this mod calls.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    protected ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() {
        return level;
    }

    public Explosion getExplosion() {
        return explosion;
    }

    /**
     * The explosion has worked out what it hits and is about to destroy it; handlers may change
     * the lists (the blocks list is the explosion's own).
     */
    public static class Detonate extends ExplosionEvent {
        public Detonate(Level level, Explosion explosion, List<Entity> entityList) {
            super(level, explosion);
        }

        public List<BlockPos> getAffectedBlocks() {
            return getExplosion().getToBlow();
        }
    }
}
