// Stand-in for Bukkit's Vector: a mutable 3-D vector.
package org.bukkit.util;

/**
 * equals and hashCode are not overridden, so two vectors with the same coordinates are unequal
 * here, unlike Bukkit, which compares coordinates.
 */
public class Vector implements Cloneable {
    private double x, y, z;

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setX(double x) { this.x = x; return this; }
    public Vector setY(double y) { this.y = y; return this; }
    public Vector setZ(double z) { this.z = z; return this; }

    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }
    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public Vector normalize() { return multiply(1 / length()); }

    public Vector rotateAroundY(double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        double nx = c * x + s * z;
        z = -s * x + c * z;
        x = nx;
        return this;
    }

    @Override public Vector clone() {
        try { return (Vector) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
}
