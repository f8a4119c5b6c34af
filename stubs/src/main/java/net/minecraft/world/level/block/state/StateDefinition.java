// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import net.minecraft.world.level.block.state.properties.Property;

/** Every state of an owner: one per combination of its properties' values. */
public class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> propertiesByName;
    private final List<S> states = new ArrayList<>();
    private final Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();

    /** Makes one state of an owner from its property values. */
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values, StateDefinition<O, S> definition);
    }

    protected StateDefinition(O owner, Map<String, Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.propertiesByName = Collections.unmodifiableMap(properties);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> property : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(combo);
                    copy.put(property, value);
                    next.add(copy);
                }
            }
            combos = next;
        }
        for (Map<Property<?>, Comparable<?>> combo : combos) {
            Map<Property<?>, Comparable<?>> values = Collections.unmodifiableMap(combo);
            S state = factory.create(owner, values, this);
            states.add(state);
            byValues.put(values, state);
        }
    }

    public S any() { return states.get(0); }

    public Collection<Property<?>> getProperties() { return propertiesByName.values(); }

    public Property<?> getProperty(String name) { return propertiesByName.get(name); }

    /** The state holding exactly these values (stand-in lookup used by setValue). */
    public S lookup(Map<Property<?>, Comparable<?>> values) { return byValues.get(values); }

    @Override
    public String toString() { return "StateDefinition{" + owner + ", " + propertiesByName.keySet() + "}"; }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new TreeMap<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                // Only duplicate names are rejected here; Minecraft's builder also rejects a
                // property with fewer than two values or a name that is not lowercase letters,
                // digits and underscores.
                if (properties.containsKey(property.getName())) {
                    throw new IllegalArgumentException(owner + " has property " + property.getName() + " twice");
                }
                properties.put(property.getName(), property);
            }
            return this;
        }

        /**
         * The defaultState function is ignored here, unlike Minecraft, which builds the states'
         * codec from it.
         */
        public StateDefinition<O, S> create(Function<O, S> defaultState, Factory<O, S> factory) {
            return new StateDefinition<>(owner, new LinkedHashMap<>(properties), factory);
        }
    }
}
