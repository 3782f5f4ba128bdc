/* Stand-in for the Bukkit API: org.bukkit.Location. */
package org.bukkit;

import org.bukkit.util.Vector;

public class Location {
	private final World world;
	private final double x, y, z;

	public Location(World world, double x, double y, double z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public World getWorld() {
		return world;
	}

	public Vector toVector() {
		return new Vector(x, y, z);
	}

	/**
	 * Prints the world name and coordinates only, unlike Bukkit's Location{world=…,x=…} form.
	 */
	@Override
	public String toString() {
		return world.getName() + " " + x + " " + y + " " + z;
	}
}
