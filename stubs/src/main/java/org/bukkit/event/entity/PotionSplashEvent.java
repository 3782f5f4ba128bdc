/* Stand-in for the Bukkit API: org.bukkit.event.entity.PotionSplashEvent. */
package org.bukkit.event.entity;

import java.util.Collection;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;

public class PotionSplashEvent extends EntityEvent {
	private final Collection<LivingEntity> affected;

	public PotionSplashEvent(ThrownPotion potion, Collection<LivingEntity> affected) {
		super(potion);
		this.affected = affected;
	}

	public ThrownPotion getPotion() {
		return (ThrownPotion) entity;
	}

	/**
	 * Returns the collection itself; Bukkit's gives a fresh list on each call.
	 */
	public Collection<LivingEntity> getAffectedEntities() {
		return affected;
	}
}
