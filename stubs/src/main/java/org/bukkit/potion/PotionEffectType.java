/* Stand-in for the Bukkit API: org.bukkit.potion.PotionEffectType, the effects the stand-in knows. */
package org.bukkit.potion;

public enum PotionEffectType {
	POISON, WITHER, HARM, SLOW, WEAKNESS, BLINDNESS, SPEED, REGENERATION;

	/** The effect of that name in any letter case, or null for an unknown name. */
	public static PotionEffectType getByName(String name) {
		for (PotionEffectType type : values()) if (type.name().equalsIgnoreCase(name)) return type;
		return null;
	}
}
