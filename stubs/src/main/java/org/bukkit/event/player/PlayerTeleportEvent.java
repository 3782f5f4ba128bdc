/* Stand-in for the Bukkit API: org.bukkit.event.entity.EntityTeleportEvent. */
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public class EntityTeleportEvent extends EntityEvent {
	private final Location to;

	public EntityTeleportEvent(Entity entity, Location to) {
		super(entity);
		this.to = to;
	}

	public Location getTo() {
		return to;
	}
}
