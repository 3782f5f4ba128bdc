/* Stand-in for the Bukkit API: org.bukkit.scheduler.BukkitScheduler. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
	void runTaskLater(Plugin plugin, Runnable task, long delay);
}
