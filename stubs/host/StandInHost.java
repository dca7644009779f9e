// The stand-in host: does what NeoForge and the Minecraft server do to start the mod, then runs console lines
// from standard input (see README). The tests load the mod through it too.
package host;

import com.mojang.brigadier.CommandDispatcher;
import dev.protomanly.pmweather.weather.WindEngine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.Melbefen.VillagersRun.Config;
import net.Melbefen.VillagersRun.Event.StormEventHandler;
import net.Melbefen.VillagersRun.VillagerMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class StandInHost {
    public final ModContainer container = new ModContainer();
    public final IEventBus modBus = BusBuilder.builder().build();
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    public final Screen modList = new Screen(Component.literal("Mods")) {};
    public MinecraftServer server;

    public StandInHost(Dist dist, Path configDir) throws IOException {
        FMLEnvironment.dist = dist;
        new VillagerMod(modBus, container);
        modBus.register(Config.class);
        NeoForge.EVENT_BUS.register(StormEventHandler.class);
        loadConfigs(configDir);
        modBus.post(new FMLCommonSetupEvent());
        server = new MinecraftServer();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    public void loadConfigs(Path configDir) throws IOException {
        for (ModConfig config : container.getConfigs()) {
            config.getSpec().load(configDir.resolve(config.getFileName()));
            modBus.post(new ModConfigEvent.Loading(config));
        }
    }

    /** Runs one console line; what it prints goes to out. */
    public void run(String line, Consumer<String> out) throws Exception {
        String[] word = line.trim().split("\\s+");
        ServerLevel level = server.overworld();
        Minecraft minecraft = Minecraft.getInstance();
        if (line.startsWith("/")) {
            dispatcher.execute(line.substring(1), new CommandSourceStack(4, server, out));
            return;
        }
        switch (word[0]) {
            case "player" -> level.addFreshEntity(new ServerPlayer(number(word[1]), number(word[2]), number(word[3])));
            case "villager" -> {
                Villager villager = new Villager(number(word[1]), number(word[2]), number(word[3]));
                // Every villager spawned here gets a job site at its own block, which a freshly
                // spawned Minecraft villager does not have.
                villager.getBrain().setMemory(MemoryModuleType.JOB_SITE, new GlobalPos(Level.OVERWORLD, villager.blockPosition()));
                level.addFreshEntity(villager);
            }
            case "block" -> level.setBlock(new BlockPos((int) number(word[1]), (int) number(word[2]), (int) number(word[3])),
                    new BlockState(new Block(word[4])));
            case "wind" -> WindEngine.wind = new Vec3(number(word[1]), 0, 0);
            case "tick" -> {
                // Each tick advances every level, then posts only ServerTickEvent.Post. NeoForge
                // also posts ServerTickEvent.Pre before the levels tick, which never happens here.
                for (int i = Integer.parseInt(word[1]); i > 0; i--) {
                    server.getAllLevels().forEach(ServerLevel::tick);
                    NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
                }
            }
            case "villagers" -> {
                AABB everywhere = new AABB(new BlockPos(0, 0, 0)).inflate(Double.MAX_VALUE);
                for (Villager villager : level.getEntitiesOfClass(Villager.class, everywhere)) {
                    Brain<Villager> brain = villager.getBrain();
                    out.accept("villager at " + villager.blockPosition() + ": AI " + (villager.isNoAi() ? "off" : "on")
                            + ", walk target " + brain.getMemory(MemoryModuleType.WALK_TARGET).map(t -> t.target().toString()).orElse("none")
                            + ", panicking " + brain.getMemory(MemoryModuleType.IS_PANICKING).orElse(false)
                            + ", job site " + brain.getMemory(MemoryModuleType.JOB_SITE).map(p -> p.pos().toString()).orElse("none"));
                }
            }
            case "config" -> container.getCustomExtension(IConfigScreenFactory.class).ifPresentOrElse(factory -> {
                minecraft.setScreen(factory.createScreen(container, modList));
                minecraft.screen.render(new GuiGraphics(), 0, 0, 0);
            }, () -> out.accept("The mod registered no config screen"));
            case "join" -> minecraft.player = new LocalPlayer(Integer.parseInt(word[1]));
            case "key" -> {
                minecraft.screen.keyPressed(Integer.parseInt(word[1]), 0, 0);
                out.accept("Open screen: " + (minecraft.screen == null ? "none" : minecraft.screen.getTitle().getString()));
            }
            default -> out.accept("Unknown line: " + line);
        }
    }

    private static double number(String text) {
        return Double.parseDouble(text);
    }

    public static void main(String[] args) throws Exception {
        Dist dist = args.length > 0 && args[0].equals("client") ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        StandInHost host = new StandInHost(dist, Path.of("run", "config"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                host.run(line, System.out::println);
            } catch (Exception e) {
                System.out.println("Error: " + e.getMessage());
            }
        }
    }
}
