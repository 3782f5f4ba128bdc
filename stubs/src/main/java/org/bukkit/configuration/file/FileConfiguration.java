/* Stand-in for the Bukkit API: org.bukkit.configuration.file.FileConfiguration, read with SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {
	public FileConfiguration(File file) {
		super(load(file));
	}

	private static Map<?, ?> load(File file) {
		try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
			return new Yaml().load(reader);
		} catch (IOException e) {
			// A missing file throws here; Bukkit's YAML loading logs it and gives an empty
			// configuration.
			throw new UncheckedIOException(e);
		}
	}
}
