/* Stand-in for the Bukkit API: org.bukkit.projectiles.ProjectileSource. */
package org.bukkit.projectiles;

public interface ProjectileSource {
}
