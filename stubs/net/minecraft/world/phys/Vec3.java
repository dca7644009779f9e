// Stand-in for Minecraft's Vec3: a vector of three doubles.
package net.minecraft.world.phys;

public record Vec3(double x, double y, double z) {
    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }
}
