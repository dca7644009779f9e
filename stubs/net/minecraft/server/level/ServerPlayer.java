// Stand-in for Minecraft's ServerPlayer: a player standing in the level.
package net.minecraft.server.level;

import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity {
    public ServerPlayer(double x, double y, double z) {
        super(x, y, z);
    }
}
