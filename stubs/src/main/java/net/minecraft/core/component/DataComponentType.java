// Stand-in for Minecraft 1.21.1 (net.minecraft.core.component): holds only what this mod calls.
package net.minecraft.core.component;

/** A kind of item data; used as a map key by ItemStack (identity equality). */
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
