// Stand-in for the Paper/Bukkit server API (org.bukkit.configuration.MemorySection): called members only.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.jetbrains.annotations.Nullable;

/** A section kept in memory; values sit in insertion order, nested sections as MemorySection. */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final String path;

    /** The root section. */
    protected MemorySection() {
        this.path = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        Objects.requireNonNull(name, "name");
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection child) {
                for (String key : child.getKeys(true)) {
                    keys.add(entry.getKey() + "." + key);
                }
            }
        }
        return keys;
    }

    /**
     * As with get, only stored values count here, while Bukkit's contains(path) is also true for a
     * path that only has a default.
     */
    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public String getCurrentPath() {
        return path;
    }

    /**
     * No defaults are kept in this stub, so a missing path gives null; in Bukkit, get falls back
     * to the default value that the root holds for that path.
     */
    @Override
    public @Nullable Object get(String path) {
        Objects.requireNonNull(path, "path");
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = this;
        String[] parts = path.split("\\.", -1);
        for (int index = 0; index < parts.length - 1; index++) {
            if (!(section.map.get(parts[index]) instanceof MemorySection child)) {
                return null;
            }
            section = child;
        }
        return section.map.get(parts[parts.length - 1]);
    }

    @Override
    public void set(String path, @Nullable Object value) {
        Objects.requireNonNull(path, "path");
        String[] parts = path.split("\\.", -1);
        MemorySection section = this;
        for (int index = 0; index < parts.length - 1; index++) {
            MemorySection next = section.map.get(parts[index]) instanceof MemorySection child ? child : null;
            if (next == null) {
                if (value == null) {
                    return;
                }
                next = new MemorySection(section, parts[index]);
                section.map.put(parts[index], next);
            }
            section = next;
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof MemorySection other) {
            section.map.put(key, section.sectionOf(key, other.toMap()));
        } else if (value instanceof Map<?, ?> values) {
            // A Map becomes a nested section in this stub; Bukkit's set stores the map as given,
            // so getConfigurationSection on that path gives null there until the configuration is
            // reloaded.
            section.map.put(key, section.sectionOf(key, values));
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        set(path, Map.of());
        return (ConfigurationSection) get(path);
    }

    // Builds a child section from a map; nested maps become nested sections, keys become text.
    private MemorySection sectionOf(String key, Map<?, ?> values) {
        MemorySection child = new MemorySection(this, key);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String childKey = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> nested) {
                child.map.put(childKey, child.sectionOf(childKey, nested));
            } else if (value != null) {
                child.map.put(childKey, value);
            }
        }
        return child;
    }

    /** The content as plain nested maps (sections turned into LinkedHashMaps), for saving. */
    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(key,
            value instanceof MemorySection child ? child.toMap() : value));
        return result;
    }

    /** Replaces the whole content with the map's (used by loaders). */
    protected void replaceContent(Map<?, ?> values) {
        map.clear();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            if (entry.getValue() != null) {
                String key = String.valueOf(entry.getKey());
                Object value = entry.getValue();
                map.put(key, value instanceof Map<?, ?> nested ? sectionOf(key, nested) : value);
            }
        }
    }

    @Override
    public @Nullable ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public @Nullable String getString(String path) {
        return getString(path, null);
    }

    @Override
    public @Nullable String getString(String path, @Nullable String def) {
        Object value = get(path);
        return value == null ? def : String.valueOf(value);
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean
                    || item instanceof Character) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "']";
    }
}
