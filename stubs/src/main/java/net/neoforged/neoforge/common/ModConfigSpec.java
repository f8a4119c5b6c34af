// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.common): holds only what this mod calls.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.config.IConfigSpec;

/** Config values by dotted path; each reads its default until set. Nothing is read from or written to disk. */
public class ModConfigSpec implements IConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    public Map<String, ConfigValue<?>> getValues() {
        return values;
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        String[] comment = new String[0];

        public Builder comment(String comment) {
            this.comment = new String[]{comment};
            return this;
        }

        public Builder comment(String... comment) {
            this.comment = comment;
            return this;
        }

        public Builder translation(String key) {
            return this;
        }

        public Builder push(String name) {
            path.addAll(Arrays.asList(name.split("\\.")));
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            for (int i = 0; i < count; i++) path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(String name, V value) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            value.path = full;
            value.comment = comment;
            comment = new String[0];
            values.put(String.join(".", full), value);
            return value;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(name, new BooleanValue(defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(name, new IntValue(defaultValue, min, max));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(name, new LongValue(defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(name, new DoubleValue(defaultValue, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    /** One value: get() gives what set() stored, else the default. */
    public static class ConfigValue<T> {
        private final T defaultValue;
        private T value;
        List<String> path = List.of();
        String[] comment = new String[0];

        ConfigValue(T defaultValue) {
            this.defaultValue = defaultValue;
        }

        public T get() {
            return value != null ? value : defaultValue;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            this.value = value;
        }

        public void save() {
        }

        public List<String> getPath() {
            return path;
        }

        public String[] getComment() {
            return comment;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue);
        }

        public boolean getAsBoolean() {
            return get();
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

        public int getAsInt() {
            return get();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        private final long min;
        private final long max;

        LongValue(long defaultValue, long min, long max) {
            super(defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        public void set(Long value) {
            super.set(Math.max(min, Math.min(max, value)));
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(double defaultValue, double min, double max) {
            super(defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        public void set(Double value) {
            super.set(Math.max(min, Math.min(max, value)));
        }
    }
}
