/* Stand-in for the Bukkit API: org.bukkit.configuration.ConfigurationSection, over a parsed YAML map. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConfigurationSection {
	private final Map<?, ?> values;

	public ConfigurationSection(Map<?, ?> values) {
		this.values = values == null ? Map.of() : values;
	}

	public String getString(String path) {
		// The path is one key here; in Bukkit, dots in a path reach into nested sections.
		Object value = values.get(path);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(values.get(path));
	}

	public int getInt(String path) {
		return values.get(path) instanceof Number n ? n.intValue() : 0;
	}

	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<>();
		if (values.get(path) instanceof List<?> items) for (Object item : items) list.add(String.valueOf(item));
		return list;
	}

	public ConfigurationSection getConfigurationSection(String path) {
		return values.get(path) instanceof Map<?, ?> section ? new ConfigurationSection(section) : null;
	}
}
