/* Stand-in for the Bukkit API: org.bukkit.entity.Tameable. */
package org.bukkit.entity;

public interface Tameable extends Entity {
	boolean isTamed();

	AnimalTamer getOwner();
}
