/* Stand-in for the Bukkit API: org.bukkit.entity.Entity, with the metadata calls of Metadatable. */
package org.bukkit.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.util.Vector;

/**
 * Unlike Bukkit's Entity, this stub has no getPersistentDataContainer; only Player does.
 */
public interface Entity extends CommandSender {
	EntityType getType();

	World getWorld();

	Location getLocation();

	boolean teleport(Location location);

	void remove();

	void setVelocity(Vector velocity);

	boolean hasMetadata(String key);

	List<MetadataValue> getMetadata(String key);

	void setMetadata(String key, MetadataValue value);
}
