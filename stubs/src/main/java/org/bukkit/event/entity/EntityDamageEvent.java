/* Stand-in for the Bukkit API: org.bukkit.event.entity.EntityDamageEvent. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageEvent extends EntityEvent {
	public enum DamageCause {
		/**
		 * Only six causes here; Bukkit's DamageCause has many more.
		 */
		ENTITY_ATTACK, PROJECTILE, BLOCK_EXPLOSION, ENTITY_EXPLOSION, POISON, WITHER
	}

	private final DamageCause cause;

	public EntityDamageEvent(Entity damagee, DamageCause cause) {
		super(damagee);
		this.cause = cause;
	}

	public DamageCause getCause() {
		return cause;
	}
}
