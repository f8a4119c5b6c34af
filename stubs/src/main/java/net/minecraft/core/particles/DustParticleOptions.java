// Stand-in for Minecraft 1.21.1 (net.minecraft.core.particles): holds only what this mod calls.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        // Scale is stored as given; Minecraft clamps it to between 0.01 and 4.
        this.scale = scale;
    }

    @Override
    public String toString() {
        return "minecraft:dust " + color.x + " " + color.y + " " + color.z + " " + scale;
    }
}
