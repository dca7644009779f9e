// Stand-in for NeoForge's ModConfigSpec: defines a mod's config values, which live in the toml file that the
// host loaded through night-config. On load a value that is missing, of the wrong type or out of its range gets
// its default; set changes a value, save writes the file.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values = new ArrayList<>();
    private CommentedFileConfig file;

    /**
     * NeoForge's ModConfigSpec has no such method: there the loader opens, corrects and saves the
     * file of a registered config.
     */
    public void load(Path path) throws IOException {
        Files.createDirectories(path.getParent());
        file = CommentedFileConfig.builder(path).sync().preserveInsertionOrder().build();
        file.load();
        for (ConfigValue<?> value : values) {
            if (!value.valid.test(file.get(value.path))) {
                file.set(value.path, value.defaultValue);
            }
            file.setComment(value.path, " " + value.comment);
        }
        save();
    }

    public void save() {
        file.save();
    }

    public static class Builder {
        private final ModConfigSpec spec = new ModConfigSpec();
        private String comment = "";

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(spec, path, comment, defaultValue,
                    value -> value instanceof Integer i && i >= min && i <= max));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(spec, path, comment, defaultValue, Boolean.class::isInstance));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            spec.values.add(value);
            comment = "";
            return value;
        }

        public ModConfigSpec build() {
            return spec;
        }
    }

    public static class ConfigValue<T> {
        private final ModConfigSpec spec;
        private final String path;
        private final String comment;
        private final T defaultValue;
        private final Predicate<Object> valid;

        ConfigValue(ModConfigSpec spec, String path, String comment, T defaultValue, Predicate<Object> valid) {
            this.spec = spec;
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.valid = valid;
        }

        /**
         * Reads the loaded file on each call, so before load it hits a null file, where NeoForge
         * throws IllegalStateException for a config not yet loaded.
         */
        public T get() {
            return spec.file.get(path);
        }

        public void set(T value) {
            spec.file.set(path, value);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(ModConfigSpec spec, String path, String comment, Integer defaultValue, Predicate<Object> valid) {
            super(spec, path, comment, defaultValue, valid);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(ModConfigSpec spec, String path, String comment, Boolean defaultValue, Predicate<Object> valid) {
            super(spec, path, comment, defaultValue, valid);
        }
    }
}
