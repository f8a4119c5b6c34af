// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.common): holds only what this mod calls.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.neoforged.fml.config.IConfigSpec;

/** Config values by dotted path; each reads its default until set. Nothing is read from or written to disk. */
public class ModConfigSpec implements IConfigSpec {
    private ModConfigSpec() {
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();

        /** Comments only reach the config file, which the stand-in does not write. */
        public Builder comment(String comment) {
            return this;
        }

        public Builder push(String name) {
            path.addAll(Arrays.asList(name.split("\\.")));
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(String name, V value) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            value.path = full;
            return value;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(name, new BooleanValue(defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(name, new IntValue(defaultValue, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec();
        }
    }

    /** One value: get() gives what set() stored, else the default. */
    public static class ConfigValue<T> {
        private final T defaultValue;
        private T value;
        List<String> path = List.of();

        ConfigValue(T defaultValue) {
            this.defaultValue = defaultValue;
        }

        public T get() {
            return value != null ? value : defaultValue;
        }

        public void set(T value) {
            this.value = value;
        }

        public List<String> getPath() {
            return path;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue);
        }
    }

    /** An int kept within [min, max] (out-of-range sets are clamped). */
    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(int defaultValue, int min, int max) {
            super(defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        public void set(Integer value) {
            super.set(Math.max(min, Math.min(max, value)));
        }
    }
}
