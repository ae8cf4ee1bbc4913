// Stand-in for NeoForge: a config spec (values with defaults, ranges and comments) kept in a TOML file through night-config.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * Unlike NeoForge, where the mod loader reads the config file and hands its data to the spec, this
 * spec reads, corrects, backs up and writes its own TOML file through load and save.
 */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedConfig config;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    public boolean isLoaded() { return config != null; }

    /** Host: reads the file (if any), puts every missing or invalid value back to its default, rewrites the file when it changed. */
    public void load(Path file) {
        try {
            String old = Files.exists(file) ? Files.readString(file) : null;
            CommentedConfig read = old == null ? CommentedConfig.inMemory() : new TomlParser().parse(new StringReader(old));
            CommentedConfig fresh = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
            sectionComments.forEach((path, comment) -> {
                fresh.set(path, CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance()));
                fresh.setComment(path, comment);
            });
            boolean corrected = old == null || leaves(read) != values.size();
            for (ConfigValue<?> value : values) {
                Object raw = read.get(value.path), fixed = value.correct(raw);
                corrected |= !fixed.equals(raw);
                fresh.set(value.path, fixed);
                if (value.comment != null) fresh.setComment(value.path, value.comment);
            }
            this.file = file;
            this.config = fresh;
            if (!corrected) return;
            if (old != null) {
                String base = file.getFileName().toString().replaceFirst("\\.toml$", "");
                int n = 1;
                while (Files.exists(file.resolveSibling(base + "-" + n + ".toml.bak"))) n++;
                Files.writeString(file.resolveSibling(base + "-" + n + ".toml.bak"), old);
            }
            save();
        } catch (IOException e) {
            throw new UncheckedIOException("Config file " + file + " could not be read", e);
        }
    }

    private static int leaves(CommentedConfig c) {
        return c.entrySet().stream().mapToInt(e -> e.getValue() instanceof CommentedConfig sub ? leaves(sub) : 1).sum();
    }

    public void save() {
        if (config == null) throw new IllegalStateException("Config not loaded yet");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, render());
        } catch (IOException e) {
            throw new UncheckedIOException("Config file " + file + " could not be written", e);
        }
    }

    private String render() {
        StringWriter out = new StringWriter();
        new TomlWriter().write(config, out);
        return out.toString();
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> current = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String section) {
            current.add(section);
            if (comment != null) sectionComments.put(List.copyOf(current), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            if (current.isEmpty()) throw new IllegalArgumentException("Attempted to pop with no pushed sections");
            current.remove(current.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            if (values.stream().anyMatch(v -> v.path.equals(value.path)))
                throw new IllegalStateException("Config value " + value.path + " defined twice");
            values.add(value);
            return value;
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(current);
            path.add(name);
            return List.copyOf(path);
        }

        private String takeComment(String extra) {
            String c = comment;
            comment = null;
            return extra == null ? c : c == null ? extra : c + "\n" + extra;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            Class<?> kind = defaultValue.getClass();
            return define(name, defaultValue, kind::isInstance);
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(path(name), takeComment(null), () -> defaultValue, validator, UnaryOperator.identity()));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), takeComment(null), defaultValue));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), takeComment("Range: " + min + " ~ " + max), defaultValue, min, max));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), takeComment("Range: " + min + " ~ " + max), defaultValue, min, max));
        }

        /**
         * The newElement supplier is ignored here, while NeoForge keeps it so that its config
         * screen can create a new list entry.
         */
        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue, Supplier<T> newElement,
                                                            Predicate<Object> elementValidator) {
            List<? extends T> copy = List.copyOf(defaultValue);
            return add(new ConfigValue<>(path(name), takeComment(null), () -> copy,
                    o -> o instanceof List<?> list && list.stream().allMatch(elementValidator), UnaryOperator.identity()));
        }

        public ModConfigSpec build() {
            if (!current.isEmpty()) throw new IllegalStateException("Sections left open: " + current);
            ModConfigSpec spec = new ModConfigSpec(List.copyOf(values), Map.copyOf(sectionComments));
            values.forEach(v -> v.spec = spec);
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final String comment;
        private final Supplier<T> defaultValue;
        private final Predicate<Object> validator;
        private final UnaryOperator<Object> fix;
        ModConfigSpec spec;

        ConfigValue(List<String> path, String comment, Supplier<T> defaultValue, Predicate<Object> validator, UnaryOperator<Object> fix) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.fix = fix;
        }

        /** The stored value when valid (after the value's own fix, e.g. clamping to its range), else the default. */
        Object correct(Object raw) {
            Object fixed = raw == null ? null : fix.apply(raw);
            return fixed != null && validator.test(fixed) ? fixed : defaultValue.get();
        }

        Object raw() {
            if (spec == null || spec.config == null) throw new IllegalStateException("Cannot get config value before config is loaded");
            return spec.config.get(path);
        }

        @SuppressWarnings("unchecked")
        @Override
        public T get() { return (T) raw(); }

        public void set(T value) {
            raw();
            spec.config.set(path, value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean defaultValue) {
            super(path, comment, () -> defaultValue, Boolean.class::isInstance, UnaryOperator.identity());
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, String comment, double defaultValue, double min, double max) {
            super(path, comment, () -> defaultValue, Double.class::isInstance,
                    o -> o instanceof Number n ? Math.max(min, Math.min(max, n.doubleValue())) : o);
        }

        @Override
        public Double get() { return ((Number) raw()).doubleValue(); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, String comment, int defaultValue, int min, int max) {
            super(path, comment, () -> defaultValue, Integer.class::isInstance,
                    o -> o instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue())
                            ? (int) Math.max(min, Math.min(max, n.longValue())) : o);
        }

        @Override
        public Integer get() { return ((Number) raw()).intValue(); }
    }
}
