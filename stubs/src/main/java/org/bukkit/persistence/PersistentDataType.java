/* Stand-in for the Bukkit API: org.bukkit.persistence.PersistentDataType. */
package org.bukkit.persistence;

public final class PersistentDataType<Z> {
	public static final PersistentDataType<Long> LONG = new PersistentDataType<>();
}
