/* Stand-in for the Bukkit API: org.bukkit.potion.PotionType, the potions the stand-in knows. */
package org.bukkit.potion;

public enum PotionType {
	POISON(PotionEffectType.POISON), WEAKNESS(PotionEffectType.WEAKNESS), REGEN(PotionEffectType.REGENERATION);

	private final PotionEffectType effectType;

	PotionType(PotionEffectType effectType) {
		this.effectType = effectType;
	}

	public PotionEffectType getEffectType() {
		return effectType;
	}
}
