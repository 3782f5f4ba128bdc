/* Stand-in for the Bukkit API: org.bukkit.event.entity.EntityCombustByEntityEvent. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/**
 * Has no burn duration, unlike Bukkit's getDuration.
 */
public class EntityCombustByEntityEvent extends EntityEvent {
	private final Entity combuster;

	public EntityCombustByEntityEvent(Entity combuster, Entity combustee) {
		super(combustee);
		this.combuster = combuster;
	}

	public Entity getCombuster() {
		return combuster;
	}
}
