/* Stand-in for the Bukkit API: org.bukkit.event.entity.LingeringPotionSplashEvent. */
package org.bukkit.event.entity;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.ThrownPotion;

/**
 * Bukkit's version extends ProjectileHitEvent; this one has no hit block or entity.
 */
public class LingeringPotionSplashEvent extends EntityEvent {
	private final AreaEffectCloud cloud;

	public LingeringPotionSplashEvent(ThrownPotion potion, AreaEffectCloud cloud) {
		super(potion);
		this.cloud = cloud;
	}

	@Override
	public ThrownPotion getEntity() {
		return (ThrownPotion) entity;
	}

	public AreaEffectCloud getAreaEffectCloud() {
		return cloud;
	}
}
