/* Stand-in for the Bukkit API: org.bukkit.event.player.PlayerTeleportEvent. */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Unlike Bukkit, has no getFrom, cause or setTo; the destination is fixed.
 */
public class PlayerTeleportEvent implements Cancellable {
	private final Player player;
	private final Location to;
	private boolean cancelled;

	public PlayerTeleportEvent(Player player, Location to) {
		this.player = player;
		this.to = to;
	}

	public Player getPlayer() {
		return player;
	}

	public Location getTo() {
		return to;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}
}
