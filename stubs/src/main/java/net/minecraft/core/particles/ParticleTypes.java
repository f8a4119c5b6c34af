// Stand-in for Minecraft 1.21.1 (net.minecraft.core.particles): holds only what this mod calls.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType SMOKE = new SimpleParticleType("smoke");

    private ParticleTypes() {
    }
}
