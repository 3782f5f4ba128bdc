/* Stand-in for the Bukkit API: org.bukkit.event.entity.AreaEffectCloudApplyEvent. */
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.LivingEntity;

public class AreaEffectCloudApplyEvent extends EntityEvent {
	private final List<LivingEntity> affected;

	public AreaEffectCloudApplyEvent(AreaEffectCloud cloud, List<LivingEntity> affected) {
		super(cloud);
		this.affected = affected;
	}

	@Override
	public AreaEffectCloud getEntity() {
		return (AreaEffectCloud) entity;
	}

	public List<LivingEntity> getAffectedEntities() {
		return affected;
	}
}
