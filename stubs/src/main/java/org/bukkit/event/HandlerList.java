/* Stand-in for the Bukkit API: org.bukkit.event.HandlerList. */
package org.bukkit.event;

import org.bukkit.plugin.Plugin;

import standin.Server;

public class HandlerList {
	public static void unregisterAll(Plugin plugin) {
		Server.current.unregisterAll(plugin);
	}
}
