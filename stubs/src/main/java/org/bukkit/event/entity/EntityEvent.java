/* Stand-in for the Bukkit API: org.bukkit.event.entity.EntityEvent; every entity event here can be cancelled. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityEvent implements Cancellable {
	protected final Entity entity;
	private boolean cancelled;

	public EntityEvent(Entity entity) {
		this.entity = entity;
	}

	public Entity getEntity() {
		return entity;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}
}
