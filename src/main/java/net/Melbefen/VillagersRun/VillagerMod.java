/*
 * Entry point that NeoForge builds with the mod's event bus and container. The constructor
 * registers the common config file, adds the client config screen only on a client, hooks
 * commonSetup to the mod bus, and registers this object on the game bus so onRegisterCommands runs
 * when commands are registered.
 */
package net.Melbefen.VillagersRun;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import net.Melbefen.VillagersRun.Commands.ConfigCommand;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;

@Mod(VillagerMod.MODID)
public class VillagerMod {
    public static final String MODID = "villagersrun";
    public static final Logger LOGGER = LogUtils.getLogger();

    public VillagerMod(IEventBus modEventBus, ModContainer modContainer) {
        LOGGER.info("Villagers Run from Storms mod initializing...");

        // Register the common config file
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC, "villagers-take-cover.toml");

        LOGGER.info("Config registered successfully!");

        // On a dedicated server this branch is skipped, so ClientConfigHandler is never loaded
        // there.
        if (FMLEnvironment.dist.isClient()) {
            registerClientConfig(modContainer);
        }

        modEventBus.addListener(this::commonSetup);
        // This instance registration is what lets the non-static onRegisterCommands receive
        // RegisterCommandsEvent.
        NeoForge.EVENT_BUS.register(this);
    }

    // Loaded by name so client-only classes are not touched on a dedicated server
    private void registerClientConfig(ModContainer modContainer) {
        try {
            // Any failure, such as the class or method not being found, is caught below and logged
            // as a warning, and the game goes on without a config screen.
            Class<?> clientConfigClass = Class.forName("net.Melbefen.VillagersRun.ClientConfigHandler");
            Method registerMethod = clientConfigClass.getMethod("registerConfigScreen", ModContainer.class);
            registerMethod.invoke(null, modContainer);
            LOGGER.info("Client config screen registered successfully!");
        } catch (Exception e) {
            LOGGER.warn("Failed to register client config screen: " + e.getMessage());
        }
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        LOGGER.info("Common setup phase - loading event handlers...");
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        try {
            LOGGER.info("Registering config commands...");
            // Runs on each RegisterCommandsEvent and hands that event's dispatcher to
            // ConfigCommand.
            ConfigCommand.register(event.getDispatcher());
            LOGGER.info("Config commands registered successfully!");
        } catch (Exception e) {
            LOGGER.error("Failed to register commands!", e);
        }
    }
}
