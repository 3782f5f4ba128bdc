/* Stand-in for the Bukkit API: org.bukkit.util.Vector. */
package org.bukkit.util;

import java.util.Locale;

public class Vector {
	private double x, y, z;

	public Vector(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double length() {
		return Math.sqrt(x * x + y * y + z * z);
	}

	public Vector normalize() {
		return multiply(1 / length());
	}

	public Vector setX(double x) {
		this.x = x;
		return this;
	}

	public Vector setY(double y) {
		this.y = y;
		return this;
	}

	public Vector setZ(double z) {
		this.z = z;
		return this;
	}

	public Vector multiply(double m) {
		x *= m;
		y *= m;
		z *= m;
		return this;
	}

	public Vector subtract(Vector v) {
		x -= v.x;
		y -= v.y;
		z -= v.z;
		return this;
	}

	@Override
	public String toString() {
		// Bukkit prints unrounded x,y,z; this stub prints parenthesised two-decimal values.
		return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", x, y, z);
	}
}
