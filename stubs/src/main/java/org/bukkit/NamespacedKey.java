/* Stand-in for the Bukkit API: org.bukkit.NamespacedKey; equal keys are equal. */
package org.bukkit;

import org.bukkit.plugin.Plugin;

public record NamespacedKey(String namespace, String key) {
	public NamespacedKey(Plugin plugin, String key) {
		this(plugin.getName().toLowerCase(), key.toLowerCase());
	}
}
