// Stand-in for Minecraft 1.21.1 (net.minecraft.core.particles): holds only what this mod calls.
package net.minecraft.core.particles;

/** What Level.addParticle takes; toString names the particle for the printed line. */
public interface ParticleOptions {
}
