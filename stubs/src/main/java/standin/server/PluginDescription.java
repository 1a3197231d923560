// Stand-in for the Paper server: the plugin.yml reader of its plug-in loader.
package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.yaml.snakeyaml.Yaml;

/**
 * What the server needs from a plug-in's plugin.yml: its name, main class, commands with their
 * aliases, and the default of each declared permission.
 */
record PluginDescription(String name, String version, String main, Map<String, List<String>> commands,
                         Map<String, Permission> permissions) {

    /** A declared permission: who has it by default ({@code true}, {@code false} or {@code op}). */
    record Permission(String defaultValue) {
    }

    static PluginDescription read(final InputStream in) throws IOException {
        final Object loaded = new Yaml().load(Objects.requireNonNull(in, "plugin.yml"));
        if (!(loaded instanceof Map<?, ?> yaml)) {
            throw new IOException("plugin.yml is not a YAML map");
        }
        final String name = required(yaml, "name");
        final String main = required(yaml, "main");
        final Map<String, List<String>> commands = new LinkedHashMap<>();
        if (yaml.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((command, body) -> commands.put(String.valueOf(command),
                    body instanceof Map<?, ?> details ? strings(details.get("aliases")) : List.of()));
        }
        final Map<String, Permission> permissions = new LinkedHashMap<>();
        if (yaml.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((node, body) -> {
                final Map<?, ?> details = body instanceof Map<?, ?> map ? map : Map.of();
                // Bukkit's default for a permission without "default" is op.
                permissions.put(String.valueOf(node), new Permission(
                        String.valueOf(details.get("default") == null ? "op" : details.get("default"))));
            });
        }
        return new PluginDescription(name, String.valueOf(yaml.get("version")), main, commands, permissions);
    }

    private static String required(final Map<?, ?> yaml, final String key) throws IOException {
        final Object value = yaml.get(key);
        if (value == null) {
            throw new IOException("plugin.yml has no " + key);
        }
        return String.valueOf(value);
    }

    /** A YAML value that may be one string or a list of strings. */
    private static List<String> strings(final Object value) {
        if (value instanceof List<?> list) {
            return list.stream().map(String::valueOf).toList();
        }
        return value == null ? List.of() : List.of(String.valueOf(value));
    }
}
