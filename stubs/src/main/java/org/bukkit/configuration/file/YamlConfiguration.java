// Stand-in for the Paper/Bukkit server API (org.bukkit.configuration.file.YamlConfiguration): called members only.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * YAML through SnakeYAML with its default (YAML 1.1) resolver, so an unquoted key such as yes or
 * no is read as a boolean and kept as "true"/"false". Strings that would read back as another type
 * are written quoted.
 */
public class YamlConfiguration extends FileConfiguration {

    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());

    public YamlConfiguration() {
    }

    // Yaml instances are not thread-safe: one per call.
    private static Yaml yaml() {
        LoaderOptions loading = new LoaderOptions();
        loading.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loading.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dumping = new DumperOptions();
        dumping.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumping.setIndent(2);
        dumping.setWidth(Integer.MAX_VALUE);
        dumping.setAllowUnicode(true);
        return new Yaml(new SafeConstructor(loading), new Representer(dumping), dumping, loading);
    }

    @Override
    public String saveToString() {
        Map<String, Object> content = toMap();
        return content.isEmpty() ? "" : yaml().dump(content);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = yaml().load(contents);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException("Invalid YAML: " + exception.getMessage(), exception);
        }
        if (root == null) {
            replaceContent(Map.of());
        } else if (root instanceof Map<?, ?> values) {
            replaceContent(values);
        } else {
            throw new InvalidConfigurationException("Top level is not a map");
        }
    }

    /** A missing file gives an empty configuration; an unreadable or malformed one is logged and empty. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // Nothing saved yet.
        } catch (IOException | InvalidConfigurationException exception) {
            LOGGER.severe("Cannot load " + file + ": " + exception.getMessage());
        }
        return config;
    }

    /** A malformed text is logged and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException exception) {
            LOGGER.severe("Cannot load configuration from stream: " + exception.getMessage());
        }
        return config;
    }
}
