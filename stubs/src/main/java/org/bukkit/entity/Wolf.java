/* Stand-in for the Bukkit API: org.bukkit.entity.Wolf. */
package org.bukkit.entity;

public interface Wolf extends LivingEntity, Tameable {
	void setSitting(boolean sitting);

	LivingEntity getTarget();

	void setTarget(LivingEntity target);
}
