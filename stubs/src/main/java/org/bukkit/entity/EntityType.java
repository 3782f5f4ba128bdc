/* Stand-in for the Bukkit API: org.bukkit.entity.EntityType, the types the stand-in server makes. */
package org.bukkit.entity;

public enum EntityType {
	ARROW, PLAYER, WOLF, SPLASH_POTION, AREA_EFFECT_CLOUD
}
