// Stand-in for the Paper/Bukkit server API (org.bukkit.configuration.file.FileConfiguration): called members only.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A root section that can be read from and written to text. */
public abstract class FileConfiguration extends MemorySection {

    protected FileConfiguration() {
    }

    public abstract String saveToString();

    /** Replaces the whole content; on failure the content is left as it was. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    /** Writes the file as UTF-8, creating its parent folders. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** @throws java.io.FileNotFoundException (an IOException) when the file is missing */
    public void load(File file) throws IOException, InvalidConfigurationException {
        if (!file.isFile()) {
            throw new java.io.FileNotFoundException(file.getPath());
        }
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter text = new StringWriter();
        try (reader) {
            reader.transferTo(text);
        }
        loadFromString(text.toString());
    }
}
