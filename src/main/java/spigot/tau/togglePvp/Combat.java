/*
 * Enforces a per-player PvP opt-in: a hit, fire, potion or wolf attack between two players is
 * blocked unless both are keys of Main.toggle, and worlds named in Main.world_pvp are left alone.
 * The damage, combust and target listeners first work out the real attacker (projectile shooter,
 * potion thrower, cloud thrower stored as metadata, or a tamed wolf's owner) and, for pets, the
 * victim's owner. They then pass the pair to runLogic, which decides, sends messages, applies
 * knockback and stamps both players' times on an allowed hit. Blocked potion effects are recorded
 * in ent_pots by remPotion, so onAnyDamage cancels the poison or wither ticks that follow until
 * the record expires.
 */
package spigot.tau.togglePvp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Wolf;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.LingeringPotionSplashEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

public class Combat implements Listener {

	/**
	 * Effects recently blocked on each entity. remPotion adds an entry and clears it five ticks
	 * later, and onAnyDamage cancels POISON or WITHER damage while the entity's list holds that
	 * effect.
	 */
	protected Map<LivingEntity, List<PotionEffectType>> ent_pots = new HashMap<>();
	/**
	 * Projectile types deleted after a blocked hit. Only arrows are listed, so other projectiles
	 * stay in the world.
	 */
	private final List<EntityType> rem_ents = Arrays.asList(EntityType.ARROW);
	private final Random rand = new Random();
	String noEffect = "Couldn't Pull config MSG for 'noEffect'";
	String hitCancelMsgBase = "Couldn't Pull config MSG for 'hitCancelMsgBase'";
	String hitCancelMsgBoth = "Couldn't Pull config MSG for 'hitCancelMsgBoth'";
	String hitCancelMsgYou = "Couldn't Pull config MSG for 'hitCancelMsgYou'";
	String hitCancelMsgThem = "Couldn't Pull config MSG for 'hitCancelMsgThem'";
	String tOwnerOfflineMsg = "Couldn't Pull config MSG for 'TameOwnerOfflineMsg'";
	/**
	 * ptame extends protection to owned pets through their owners, pexplo cancels explosion damage
	 * to players not in Main.toggle, nonMeleeMessages enables messages for indirect hits, and kb
	 * enables knockback.
	 */
	public boolean ptame = false, pexplo, crexplo, nonMeleeMessages, kb;
	/**
	 * The attacker's push speed: the unit direction toward the victim is multiplied by -kbForce,
	 * so 0.5 gives a velocity of length 0.5 away from the victim.
	 */
	public float kbForce = 0.5f;

	/**
	 * Runs on every damage event, including ones already cancelled, because a blocked effect's
	 * damage ticks must be stopped whatever other listeners did.
	 */
	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = false)
	void onAnyDamage(EntityDamageEvent e) {
		DamageCause cause = e.getCause();
		Entity ent = e.getEntity();
		if (ent instanceof Player) {
			Player p = (Player) ent;
			switch (cause) {
			case BLOCK_EXPLOSION:
				// Explosion damage to a player is cancelled only when pexplo is on and the player
				// is not opted in.
				if (pexplo && !Main.toggle.containsKey(p)) e.setCancelled(true);
				break;
				
			case ENTITY_EXPLOSION:
				if (pexplo && !Main.toggle.containsKey(p)) e.setCancelled(true);
				break;
			case POISON:
				// The effect is also removed here at once rather than waiting for remPotion's
				// delayed task, so no further tick lands.
				if (ent_pots.containsKey(p) && ent_pots.get(p).contains(PotionEffectType.POISON)) {
					p.removePotionEffect(PotionEffectType.POISON);
					e.setCancelled(true);
				}
				break;
			case WITHER:
				if (ent_pots.containsKey(p) && ent_pots.get(p).contains(PotionEffectType.WITHER)) {
					p.removePotionEffect(PotionEffectType.WITHER);
					e.setCancelled(true);
				}
				break;
			
			default:
				break;
			}
		} else if (ent instanceof Tameable && ent instanceof LivingEntity) {
			LivingEntity lent = (LivingEntity) ent;
			switch (cause) {
			case POISON:
				if (ent_pots.containsKey(lent) && ent_pots.get(lent).contains(PotionEffectType.POISON)) {
					lent.removePotionEffect(PotionEffectType.POISON);
					e.setCancelled(true);
				}
				break;
			case WITHER:
				if (ent_pots.containsKey(lent) && ent_pots.get(lent).contains(PotionEffectType.WITHER)) {
					lent.removePotionEffect(PotionEffectType.WITHER);
					e.setCancelled(true);
				}
				break;
			
			default:
				break;
			}
		}
	}

	/**
	 * Resolves who really caused the hit into dmgr, checks a pet victim through its owner, then
	 * checks the victim itself. msg starts as nonMeleeMessages and is forced true for direct
	 * player hits, so melee hits always report.
	 */
	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	void onEntDamageByEnt(EntityDamageByEntityEvent e) {
		Entity dmgr = null;

		Boolean proj = false;
		Projectile p = null;
		ThrownPotion po = null;
		Entity edmgr = e.getDamager();
		DamageCause cause = e.getCause();
		boolean msg = nonMeleeMessages;
		
		if (e.isCancelled()) return;

		if (!(edmgr instanceof Player)) {
			// A PROJECTILE hit from a non-player shooter, such as a mob, ends the handler and the
			// damage goes through.
			if (cause == DamageCause.PROJECTILE) {
				// check for player
				p = (Projectile) edmgr;
				if (!(p.getShooter() instanceof Player)) return;
				dmgr = (Entity) p.getShooter();
				proj = true;
			} else if (edmgr instanceof ThrownPotion) {
				po = (ThrownPotion) edmgr;
				if (!(po.getShooter() instanceof Player)) return;
				dmgr = (Entity) po.getShooter();
				
			} else if (edmgr instanceof AreaEffectCloud) {
				// lingering potion cloud: find the thrower and set as damager
				AreaEffectCloud cloud = (AreaEffectCloud) edmgr;
				// The thrower's name was attached by onLingeringSplash, and only values owned by
				// Main.plugin count. If that player is offline, dmgr stays null, runLogic returns
				// false and the hit goes through.
				if (cloud.hasMetadata("Player")) {
					List<MetadataValue> meta = cloud.getMetadata("Player");
					Player pl = null;
					for (MetadataValue m : meta) {
						if (m.getOwningPlugin() == Main.plugin) {
							pl = Bukkit.getPlayerExact(m.asString());
						}
					}
					if (pl != null) dmgr = pl;
				}
			} else if (edmgr instanceof Wolf) {
				// pet dog
				Wolf dog = (Wolf) edmgr;
				if (dog.isTamed() && dog.getOwner() != null) {
					if (dog.getTarget() instanceof Player) {
						Player downer = Bukkit.getPlayer(dog.getOwner().getUniqueId());
						if (downer == null) {
							dog.setSitting(true);
							e.setCancelled(true);
							return;
						}
						// downer is online
						if (runLogic(downer, dog.getTarget(), false, false)) {
							e.setCancelled(true);
							if (downer.getLocation().getWorld() == dog.getLocation().getWorld()) {
								dog.teleport(downer.getLocation());
							} else {
								dog.setSitting(true);
							}
							return;
						}
					} else if (dog.getTarget() instanceof Tameable) {
						Tameable vic = (Tameable) dog.getTarget();
						// Wolf against another owned pet: both owners must be online and allowed
						// to fight, otherwise the hit is cancelled.
						if (ptame && vic.isTamed() && vic.getOwner() != null) {
							Player downer = Bukkit.getPlayer(dog.getOwner().getUniqueId());
							Player vdowner = Bukkit.getPlayer(vic.getOwner().getUniqueId());
							if (downer == null || vdowner == null) {
								e.setCancelled(true);
								return;
							}
							if (runLogic(downer, vdowner, false, false)) {
								e.setCancelled(true);
								if (downer.getLocation().getWorld() == dog.getLocation().getWorld()) {
									dog.teleport(downer.getLocation());
								} else {
									dog.setSitting(true);
								}
								return;
							}
						}
					}
				}
			} else {
				// Any other damager, such as a plain mob, is kept as is, and runLogic later
				// rejects it as a non-player.
				dmgr = edmgr;
			}
		} else {
			dmgr = edmgr;
			if (!nonMeleeMessages) msg = true;
		}

		Entity vic = e.getEntity();
		// Co-owned pets// Find pet owner, set as target if online
		if (!(vic instanceof Player) && vic instanceof Tameable) {
			// With ptame off, hits on Tameable victims are not checked at all, whether or not they
			// are tamed.
			if (!ptame) return;
			Tameable tame = (Tameable) vic;
			if (!(dmgr instanceof Player) || dmgr.hasMetadata("NPC")
					|| !tame.isTamed() || tame.getOwner() == null) {
				// not a real player hitting an owned pet
			} else {
				Player towner = Bukkit.getPlayer(tame.getOwner().getUniqueId());
				if (towner == null) {
					e.setCancelled(true);
					dmgr.sendMessage(tOwnerOfflineMsg);
					return;
				}
				// An owned pet is protected exactly as its owner would be, but with knockback
				// false. The arrow is removed only when proj is true, which guarantees p was set.
				if (runLogic(dmgr, towner, msg, false)) {
					e.setCancelled(true);
					if (proj && rem_ents.contains(p.getType())) p.remove();
					return;
				}
			}
		}
		// Final check on the victim itself. For a non-player victim, including a pet that passed
		// the owner check, runLogic returns false and the damage proceeds.
		if (runLogic(dmgr, vic, msg, true)) {
			e.setCancelled(true);
			if (proj && rem_ents.contains(p.getType())) p.remove();
		}
	}

	/**
	 * With ptame on, stops a tamed wolf choosing a target its owner could not hit, and makes a
	 * wolf with an offline owner sit. A null target makes runLogic return false, so that targeting
	 * is allowed.
	 */
	@EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
	void onAiTarget(EntityTargetEvent e) {
		if (e.getEntity() instanceof Wolf && ptame) {
			Wolf dog = (Wolf) e.getEntity();
			if (dog.isTamed() && dog.getOwner() != null) {
				Entity downer = Bukkit.getPlayer(dog.getOwner().getUniqueId());
				if (downer == null) {
					dog.setSitting(true);
					e.setCancelled(true);
					return;
				}
				// downer is online
				if (runLogic(downer, e.getTarget(), false, false)) {
					dog.setTarget(null);
					e.setCancelled(true);
				}
			}
		}
	}

	/**
	 * For each effect that Main.offencive lists, checks every affected entity and queues removal
	 * through remPotion when the thrower could not harm it, so other effects always land. Example:
	 * a poison splash hits an opted-out player and a zombie; the player's poison is queued for
	 * removal, while runLogic rejects the zombie and it keeps the effect.
	 */
	void runPotionLogic(Entity dmgr, Collection<LivingEntity> ents, Collection<PotionEffectType> eff) {
		if (!(dmgr instanceof Player) || dmgr.hasMetadata("NPC")) return;
		
		for (PotionEffectType effect : eff) {
			for (LivingEntity v : ents) {

				if (Main.offencive.contains(effect)) {
					// Co-owned pets// Find pet owner, set as target if online
					if (v instanceof Tameable && ptame) {
						Tameable tame = (Tameable) v;
						if (!tame.isTamed() || tame.getOwner() == null) {
							// mob has no owner
						} else {
							Player towner = Bukkit.getPlayer(tame.getOwner().getUniqueId());
							if (towner == null) {
								dmgr.sendMessage(tOwnerOfflineMsg);
								remPotion(v, effect);
								continue;
							}
							// A pet is judged through its owner, then skipped by the continue, so
							// it never reaches the direct check below.
							if (runLogic(dmgr, towner, nonMeleeMessages, false)) remPotion(v, effect);
						}
						continue;
					}
					if (runLogic(dmgr, v, nonMeleeMessages, true)) remPotion(v, effect);
				}
			}
		}

	}

	/**
	 * Records the effect for vic without duplicates, removes it after 3 ticks and drops the record
	 * after 5 ticks. Because removal comes before clearing, damage ticks in that window are
	 * cancelled by onAnyDamage.
	 */
	void remPotion(LivingEntity vic, PotionEffectType effect) {
		if (ent_pots.containsKey(vic)) {
			if (!ent_pots.get(vic).contains(effect)) ent_pots.get(vic).add(effect);
		} else {
			List<PotionEffectType> effl = new ArrayList<>(); // temorarily store potion effect type to
											// monitor for some
											// lingering effect
			effl.add(effect);
			ent_pots.put(vic, effl);
		}

		Bukkit.getScheduler().runTaskLater(Main.plugin, new Runnable() {
			@Override
			public void run() {
				// The isValid check skips entities that died or unloaded after the task was
				// scheduled.
				if (vic.isValid()) vic.removePotionEffect(effect);
			}
		}, 3); // 0.15s
		Bukkit.getScheduler().runTaskLater(Main.plugin, new Runnable() {
			@Override
			public void run() {
				if (ent_pots.containsKey(vic) && ent_pots.get(vic).contains(effect)) ent_pots.get(vic).remove(effect);
			}
		}, 5); // 0.25 sec
	}
	
	/**
	 * Drops a leaving player's record; any pending clear task then finds no entry and does
	 * nothing.
	 */
	@EventHandler
	public void onQuit(PlayerQuitEvent e) {
		if (ent_pots.containsKey(e.getPlayer())) {
			ent_pots.remove(e.getPlayer());
		}
	}

	/**
	 * Tags the lingering cloud with the thrower's name, owned by Main.plugin, so onAreaCloudEffect
	 * and the damage handler can find the thrower later.
	 */
	@EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
	void onLingeringSplash(LingeringPotionSplashEvent e) {
		ProjectileSource s = e.getEntity().getShooter();
		if (s instanceof Player) {
			e.getAreaEffectCloud().setMetadata("Player", new FixedMetadataValue(Main.plugin, ((Player) s).getName()));
		}

	}

	/**
	 * Each time a tagged cloud applies, gathers its base effect plus its custom effects and checks
	 * them for the thrower through runPotionLogic. Clouds without the tag are not checked.
	 */
	@EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
	void onAreaCloudEffect(AreaEffectCloudApplyEvent e) {
		AreaEffectCloud cloud = e.getEntity();
		if (e.getAffectedEntities() == null) return;
		if (cloud.hasMetadata("Player")) {
			List<MetadataValue> meta = cloud.getMetadata("Player");
			String pname = "";
			for (MetadataValue m : meta) {
				if (m.getOwningPlugin() == Main.plugin) {
					pname = m.asString();
				}
			}
			Player p = Bukkit.getPlayerExact(pname);
			Collection<PotionEffectType> effectType = new ArrayList<>();
			effectType.add(cloud.getBasePotionData().getType().getEffectType());
			for (PotionEffect customEff : cloud.getCustomEffects()) {
				effectType.add(customEff.getType());
			}

			if (p != null && p.isOnline()) {
				runPotionLogic(p, e.getAffectedEntities(), effectType);
			} else {
				// thrower is gone: remove the cloud and strip its effects from players and pets
				cloud.remove();
				for (Entity ent : e.getAffectedEntities()) {
					if (ent instanceof Player || ent instanceof Tameable) {
						for (PotionEffectType pot : effectType) {
							LivingEntity lent = (LivingEntity) ent;
							remPotion(lent, pot);
						}
					}
				}
			}
		}
	}

	/**
	 * Passes a splash potion's effects and affected entities to runPotionLogic only when a player
	 * threw it.
	 */
	@EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
	void onPotionSplash(PotionSplashEvent e) {
		Collection<PotionEffectType> effectType = new ArrayList<>();
		for (PotionEffect eff : e.getPotion().getEffects()) {
			effectType.add(eff.getType());
		}
		ProjectileSource ps = e.getPotion().getShooter();
		if (ps instanceof Player) {
			runPotionLogic((Entity) ps, e.getAffectedEntities(), effectType);
		}
	}

	/**
	 * Cancels fire set by a player's projectile on a player, or on an owned pet when ptame is on,
	 * unless both sides are opted in. This is runLogic's test without messages, knockback or
	 * timestamps.
	 */
	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	void onCombust(EntityCombustByEntityEvent e) {
		Entity pt = e.getCombuster();
		if (e.getEntity().hasMetadata("NPC")) return;
		if (!(pt instanceof Projectile)) return;

		Entity vic = e.getEntity();
		Projectile p = (Projectile) pt;
		Entity dmgr = p.getShooter() instanceof Entity ? (Entity) p.getShooter() : null;

		// co owned tamed animal
		if (vic instanceof Tameable && ptame && dmgr instanceof Player) {
			Tameable tame = (Tameable) vic;
			if (tame.isTamed() && tame.getOwner() != null) {
				Player towner = Bukkit.getPlayer(tame.getOwner().getUniqueId());
				if (towner == null) {
					e.setCancelled(true);
					return;
				}
				// The pet is replaced by its online owner, so the checks below compare two
				// players.
				vic = towner;
			}
		}

		if (!(vic instanceof Player) || !(dmgr instanceof Player) || dmgr.hasMetadata("NPC")) return;

		if (Main.world_pvp.contains(dmgr.getWorld().getName()) || Main.world_pvp.contains(vic.getWorld().getName())
				|| dmgr == vic) return;

		// cancel if vic or dmgr not in toggled list
		if (!Main.toggle.containsKey(vic) || !Main.toggle.containsKey(dmgr)) e.setCancelled(true);
	}

	/**
	 * Sends noEffect to a player arriving in a world listed in Main.world_pvp, including a
	 * teleport within that world.
	 */
	@EventHandler(ignoreCancelled = true)
	void onEntTeleport(PlayerTeleportEvent e) {
		if (!e.isCancelled()
				&& Main.world_pvp.contains(e.getTo().getWorld().getName())) {
			e.getPlayer().sendMessage(noEffect);
		}
	}

	/**
	 * Returns true when the hit should be blocked: both are real players without NPC metadata,
	 * neither is in a world_pvp world, they differ, and at least one is not in Main.toggle.
	 * Example: if dmgr is opted in and vic is not, dmgr gets the base and Them messages with
	 * %player% set to the victim's name.
	 */
	protected boolean runLogic(Entity dmgr, Entity vic, boolean msg, boolean knockback) {
		if (!(dmgr instanceof Player) || !(vic instanceof Player) || vic.hasMetadata("NPC") || dmgr.hasMetadata("NPC"))
			return false;

		if (Main.world_pvp.contains(dmgr.getWorld().getName()) || Main.world_pvp.contains(vic.getWorld().getName()) || dmgr == vic) return false;

		if (!Main.toggle.containsKey(vic) || !Main.toggle.containsKey(dmgr)) { // cancel if vic or dmgr not in
															// toggledlist
			if(kb && knockback && dmgr instanceof Player) knockback((Player) dmgr,vic);
			
			if (msg) {
				dmgr.sendMessage(hitCancelMsgBase.replace("%player%", vic.getName()));
				if (!Main.toggle.containsKey(dmgr) && !Main.toggle.containsKey(vic)) {
					dmgr.sendMessage(hitCancelMsgBoth.replace("%player%", vic.getName()));// both
				} else if (!Main.toggle.containsKey(dmgr)) {
					dmgr.sendMessage(hitCancelMsgYou);// only you
				} else {
					dmgr.sendMessage(hitCancelMsgThem.replace("%player%", vic.getName()));// only vic
				}
			}
			return true;
		} else {
			// unprotected hit, record the time for both players
			Main.toggle.put((Player) vic, System.currentTimeMillis());
			Main.toggle.put((Player) dmgr, System.currentTimeMillis());
		}
		return false;
	}
	
	/**
	 * Replaces the attacker's velocity with a push away from the victim. Example: attacker at x=0
	 * and victim at x=3 gives (3,0,0), normalised to (1,0,0), times -0.5 gives (-0.5,0,0).
	 */
	void knockback(Player dmgr , Entity vic) {
		dmgr.setVelocity(normalizeUnlessZeroRandom(vic.getLocation().toVector().subtract(dmgr.getLocation().toVector())).multiply(-kbForce));	
	}
	
	/**
	 * Normalises the vector to length 1 in place. When both stand on the same spot it instead
	 * picks random components, each in (-1, 1), to avoid a zero direction, and that vector is not
	 * of unit length.
	 */
	Vector normalizeUnlessZeroRandom(Vector vec) {
		if (vec.length() > 0.0)
			return vec.normalize();
		else {
			return vec.setX(rand.nextBoolean() ? rand.nextDouble() : -rand.nextDouble())
					.setY(rand.nextBoolean() ? rand.nextDouble() : -rand.nextDouble())
					.setZ(rand.nextBoolean() ? rand.nextDouble() : -rand.nextDouble());
		}
	}

}
