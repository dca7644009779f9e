// Stand-in for Minecraft's Entity: something with an id and a position in a level.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final UUID uuid = UUID.randomUUID();
    private Vec3 position;

    /**
     * Minecraft's Entity is built from a type and level, not coordinates.
     */
    protected Entity(double x, double y, double z) {
        teleportTo(x, y, z);
    }

    public UUID getUUID() {
        return uuid;
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(position.x()), (int) Math.floor(position.y()), (int) Math.floor(position.z()));
    }

    public void teleportTo(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }
}
