// Stand-in for NeoForge 21.1 / FML (net.neoforged.fml.event): holds only what this mod calls.
package net.neoforged.fml.event;

/** Marks events posted on a mod's own bus. */
public interface IModBusEvent {
}
