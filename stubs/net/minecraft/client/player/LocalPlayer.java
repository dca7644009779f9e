// Stand-in for Minecraft's LocalPlayer: the client's player with its permission level.
package net.minecraft.client.player;

public class LocalPlayer {
    private final int permissionLevel;

    public LocalPlayer(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }
}
