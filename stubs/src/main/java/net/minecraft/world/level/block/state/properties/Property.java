// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

/** A named block state property with a fixed, ordered list of values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;
    private final List<T> values;

    protected Property(String name, Class<T> clazz, List<T> values) {
        this.name = name;
        this.clazz = clazz;
        this.values = List.copyOf(values);
    }

    public String getName() { return name; }

    public Collection<T> getPossibleValues() { return values; }

    public abstract String getName(T value);

    @Override
    public boolean equals(Object other) {
        return other instanceof Property<?> p && p.getClass() == getClass() && p.name.equals(name) && p.values.equals(values);
    }

    @Override
    public int hashCode() { return 31 * name.hashCode() + values.hashCode(); }

    @Override
    public String toString() { return name + values; }
}
