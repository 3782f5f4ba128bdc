/*
 * Stand-in for a Minecraft server's entities: players, tamed wolves, arrows, thrown potions and area effect
 * clouds, holding only the state the plugin reads or sets and printing what a person would notice.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Wolf;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionData;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

public class StandInEntity implements Entity {
	private final String name;
	private final EntityType type;
	Location location;
	private boolean valid = true;
	private final Set<PotionEffectType> effects = new HashSet<>();
	private final Map<String, List<MetadataValue>> metadata = new HashMap<>();

	StandInEntity(String name, EntityType type, Location location) {
		this.name = name;
		this.type = type;
		this.location = location;
	}

	public String getName() {
		return name;
	}

	public EntityType getType() {
		return type;
	}

	public World getWorld() {
		return location.getWorld();
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * No event fires here, whereas Bukkit fires a cancellable PlayerTeleportEvent when a plugin
	 * teleports a player.
	 */
	public boolean teleport(Location to) {
		location = to;
		Server.print(name + " is now at " + to);
		return true;
	}

	public void remove() {
		valid = false;
		Server.print(name + " removed");
	}

	/**
	 * Velocity is only printed, so the entity never moves, unlike Bukkit.
	 */
	public void setVelocity(Vector velocity) {
		Server.print(name + " velocity set to " + velocity);
	}

	public boolean hasMetadata(String key) {
		return metadata.containsKey(key);
	}

	public List<MetadataValue> getMetadata(String key) {
		return metadata.getOrDefault(key, List.of());
	}

	public void setMetadata(String key, MetadataValue value) {
		List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new ArrayList<>());
		values.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
		values.add(value);
	}

	public void sendMessage(String message) {
		Server.print("[" + name + "] " + message);
	}

	public boolean hasPermission(String permission) {
		return Server.current.permits(isOp(), permission);
	}

	public boolean isOp() {
		return false;
	}

	public void removePotionEffect(PotionEffectType type) {
		if (effects.remove(type)) Server.print(name + " loses " + type);
	}

	public boolean isValid() {
		return valid;
	}

	void addEffect(PotionEffectType type) {
		effects.add(type);
		Server.print(name + " gains " + type);
	}

	static class PlayerEntity extends StandInEntity implements Player {
		private final UUID id;
		private final PersistentDataContainer data = new PersistentDataContainer();
		boolean online, op;

		PlayerEntity(String name, Location location) {
			super(name, EntityType.PLAYER, location);
			// Every player gets the offline-mode id derived from the name, whereas an online-mode
			// Bukkit server uses the account's id.
			id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		}

		public UUID getUniqueId() {
			return id;
		}

		public boolean isOnline() {
			return online;
		}

		@Override
		public boolean isOp() {
			return op;
		}

		@Override
		public boolean isValid() {
			return online;
		}

		public PersistentDataContainer getPersistentDataContainer() {
			return data;
		}

		public void setPlayerListName(String listName) {
			Server.print(getName() + "'s list name is now " + listName);
		}
	}

	static class WolfEntity extends StandInEntity implements Wolf {
		private final Player owner;
		private LivingEntity target;

		WolfEntity(String name, Player owner) {
			super(name, EntityType.WOLF, owner.getLocation());
			this.owner = owner;
		}

		public boolean isTamed() {
			return true;
		}

		public AnimalTamer getOwner() {
			return owner;
		}

		/**
		 * Sitting is not stored here, so standing a wolf up has no visible effect, unlike Bukkit.
		 */
		public void setSitting(boolean sitting) {
			if (sitting) Server.print(getName() + " sits down");
		}

		public LivingEntity getTarget() {
			return target;
		}

		public void setTarget(LivingEntity target) {
			this.target = target;
		}
	}

	static class Arrow extends StandInEntity implements Projectile {
		private final ProjectileSource shooter;

		Arrow(String name, EntityType type, StandInEntity shooter) {
			super(name, type, shooter.getLocation());
			this.shooter = (ProjectileSource) shooter;
		}

		public ProjectileSource getShooter() {
			return shooter;
		}
	}

	static class Potion extends Arrow implements ThrownPotion {
		private final List<PotionEffect> potionEffects;

		Potion(StandInEntity thrower, List<PotionEffect> potionEffects) {
			super("Potion", EntityType.SPLASH_POTION, thrower);
			this.potionEffects = potionEffects;
		}

		public Collection<PotionEffect> getEffects() {
			return potionEffects;
		}
	}

	static class Cloud extends StandInEntity implements AreaEffectCloud {
		private final PotionData data;

		Cloud(Location location, PotionType type) {
			super("Cloud", EntityType.AREA_EFFECT_CLOUD, location);
			data = new PotionData(type);
		}

		public PotionData getBasePotionData() {
			return data;
		}

		public List<PotionEffect> getCustomEffects() {
			return List.of();
		}
	}
}
