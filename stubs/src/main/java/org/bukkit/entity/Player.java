/* Stand-in for the Bukkit API: org.bukkit.entity.Player. */
package org.bukkit.entity;

import org.bukkit.persistence.PersistentDataContainer;

public interface Player extends LivingEntity, AnimalTamer {
	PersistentDataContainer getPersistentDataContainer();

	void setPlayerListName(String name);

	boolean isOnline();
}
