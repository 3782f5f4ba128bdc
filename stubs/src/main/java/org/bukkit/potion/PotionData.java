/* Stand-in for the Bukkit API: org.bukkit.potion.PotionData. */
package org.bukkit.potion;

public class PotionData {
	private final PotionType type;

	public PotionData(PotionType type) {
		this.type = type;
	}

	public PotionType getType() {
		return type;
	}
}
