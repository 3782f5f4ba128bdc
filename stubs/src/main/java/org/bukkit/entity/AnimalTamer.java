/* Stand-in for the Bukkit API: org.bukkit.entity.AnimalTamer. */
package org.bukkit.entity;

import java.util.UUID;

public interface AnimalTamer {
	UUID getUniqueId();
}
