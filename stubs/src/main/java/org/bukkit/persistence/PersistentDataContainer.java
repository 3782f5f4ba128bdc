/* Stand-in for the Bukkit API: org.bukkit.persistence.PersistentDataContainer, values kept by key. */
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
	private final Map<NamespacedKey, Object> values = new HashMap<>();

	/**
	 * Ignores type; Bukkit throws if the stored value has another type.
	 */
	@SuppressWarnings("unchecked")
	public <Z> Z get(NamespacedKey key, PersistentDataType<Z> type) {
		return (Z) values.get(key);
	}

	public <Z> void set(NamespacedKey key, PersistentDataType<Z> type, Z value) {
		values.put(key, value);
	}

	public void remove(NamespacedKey key) {
		values.remove(key);
	}
}
