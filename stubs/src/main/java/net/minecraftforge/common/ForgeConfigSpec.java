// Stand-in for Forge's ForgeConfigSpec; not the real class. Values live in memory: load() takes
// the last saved values (defaults the first time, out-of-range ones reset), set() changes the
// live value, save() keeps the live values for the next load.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Keeps every value in memory with no file behind it, unlike Forge's spec, which reads and writes
 * a TOML file; comments given to the builder are stored but never written anywhere.
 */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> v : this.values) v.spec = this;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void load() {
        for (ConfigValue<?> v : values) v.load();
        loaded = true;
    }

    public void unload() {
        loaded = false;
    }

    /**
     * Only copies the live values into memory for the next load, so nothing outlasts the process,
     * whereas Forge's save writes the file.
     */
    public void save() {
        for (ConfigValue<?> v : values) v.keep();
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment = "";

        public Builder push(String section) {
            path.add(section);
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) throw new IllegalStateException("pop without push");
            path.remove(path.size() - 1);
            return this;
        }

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        private List<String> key(String name) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            for (ConfigValue<?> v : values) {
                if (v.path.equals(full)) throw new IllegalArgumentException("Duplicate config key " + full);
            }
            return List.copyOf(full);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = "";
            return value;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), comment, defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(key(name), comment, defaultValue, v -> v >= min && v <= max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(key(name), comment, defaultValue, v -> v >= min && v <= max));
        }

        public ForgeConfigSpec build() {
            if (!path.isEmpty()) throw new IllegalStateException("Unbalanced push: " + path);
            return new ForgeConfigSpec(values);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final String comment;
        private final T defaultValue;
        private final Predicate<T> valid;
        private ForgeConfigSpec spec;
        private T value;
        private T saved;

        ConfigValue(List<String> path, String comment, T defaultValue, Predicate<T> valid) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.valid = valid;
        }

        @Override
        public T get() {
            if (spec == null || !spec.loaded) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            }
            return value;
        }

        public void set(T newValue) {
            value = newValue;
        }

        public T getDefault() {
            return defaultValue;
        }

        void load() {
            value = saved != null && valid.test(saved) ? saved : defaultValue;
        }

        void keep() {
            if (value != null) saved = value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue, v -> true);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, String comment, int defaultValue, Predicate<Integer> valid) {
            super(path, comment, defaultValue, valid);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, String comment, double defaultValue, Predicate<Double> valid) {
            super(path, comment, defaultValue, valid);
        }
    }
}
