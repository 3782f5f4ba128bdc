/* Stand-in for the Bukkit API: org.bukkit.event.entity.EntityTargetEvent. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/**
 * Unlike Bukkit, the target cannot be changed and has no reason.
 */
public class EntityTargetEvent extends EntityEvent {
	private final Entity target;

	public EntityTargetEvent(Entity entity, Entity target) {
		super(entity);
		this.target = target;
	}

	public Entity getTarget() {
		return target;
	}
}
