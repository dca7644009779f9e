// Stand-in for Minecraft's CommandSourceStack: who runs a command, with its permission level, the server and
// where its answers go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private final int permissionLevel;
    private final MinecraftServer server;
    private final Consumer<String> output;

    public CommandSourceStack(int permissionLevel, MinecraftServer server, Consumer<String> output) {
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.output = output;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        output.accept(message.get().getString());
    }

    public MinecraftServer getServer() {
        return server;
    }
}
