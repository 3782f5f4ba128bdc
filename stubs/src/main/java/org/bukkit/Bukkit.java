/* Stand-in for the Bukkit API: org.bukkit.Bukkit, whose static calls go to the stand-in server. */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.Server;

public final class Bukkit {
	public static Player getPlayerExact(String name) {
		return Server.current.online().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	public static Player getPlayer(UUID id) {
		return Server.current.online().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
	}

	public static BukkitScheduler getScheduler() {
		return Server.current;
	}

	public static PluginManager getPluginManager() {
		return Server.current;
	}

	/**
	 * Returns a list taken now, unlike Bukkit, whose collection is a live view of the online
	 * players.
	 */
	public static Collection<Player> getOnlinePlayers() {
		return Server.current.online().toList();
	}

	public static void dispatchCommand(CommandSender sender, String commandLine) {
		Server.current.command(sender, commandLine);
	}

	public static CommandSender getConsoleSender() {
		return Server.current.console;
	}
}
