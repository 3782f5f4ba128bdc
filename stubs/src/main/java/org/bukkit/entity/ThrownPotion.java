/* Stand-in for the Bukkit API: org.bukkit.entity.ThrownPotion. */
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.potion.PotionEffect;

public interface ThrownPotion extends Projectile {
	Collection<PotionEffect> getEffects();
}
