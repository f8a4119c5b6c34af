// Stand-in for Minecraft 1.21.1 (net.minecraft.network.protocol): holds only what this mod calls.
package net.minecraft.network.protocol;

/** A network message (nothing is sent in this stand-in). */
public interface Packet<T> {
}
