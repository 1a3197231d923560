// Stand-in for the Paper/Bukkit server API (org.bukkit.configuration.ConfigurationSection): called members only.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;
import org.jetbrains.annotations.Nullable;

/** Values by dotted path ("a.b.c"); each dot steps into a nested section. */
public interface ConfigurationSection {

    /** Keys in document/insertion order; deep adds every nested path. */
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    /** The full path from the root ("" for the root). */
    String getCurrentPath();

    @Nullable Object get(String path);

    /** Creates missing sections on the way; null removes the value. A Map or section becomes a section. */
    void set(String path, @Nullable Object value);

    ConfigurationSection createSection(String path);

    /** Null when missing or not a section. */
    @Nullable ConfigurationSection getConfigurationSection(String path);

    @Nullable String getString(String path);

    /** String.valueOf of any value, def when missing. */
    @Nullable String getString(String path, @Nullable String def);

    int getInt(String path);

    /** The value when it is a number, otherwise def. */
    int getInt(String path, int def);

    /** The value when it is a boolean, otherwise def. */
    boolean getBoolean(String path, boolean def);

    /** Strings and other scalars as text; empty when missing or not a list. */
    List<String> getStringList(String path);
}
