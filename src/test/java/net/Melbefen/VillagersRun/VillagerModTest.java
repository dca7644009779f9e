/*
 * Tests the mod end to end by driving StandInHost with slash commands and console lines, then
 * checking the printed output, the config file and the villagers' brain memories. The host is
 * built once with the client dist and a temporary config directory, so the mod, its event handlers
 * and the command dispatcher are shared by every test. Before each test a fresh server, zero wind
 * and a reset of shelter states and config stop one test from leaking state into the next. Several
 * tests call freshWorld again part way through to run a second scenario against clean state.
 */
package net.Melbefen.VillagersRun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import dev.protomanly.pmweather.weather.WindEngine;

import host.StandInHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillagerModTest {
    @TempDir
    static Path configDir;
    static StandInHost host;

    @BeforeAll
    static void loadMod() throws Exception {
        // Built once for the whole class; the client dist matters to configScreenNeedsPermission,
        // which expects the mod's config screen factory to be present.
        host = new StandInHost(Dist.CLIENT, configDir);
    }

    @BeforeEach
    void freshWorld() throws Exception {
        // A new server brings an empty overworld with no blocks, entities or elapsed game time;
        // host.run reads the level from this field on every line.
        host.server = new MinecraftServer();
        WindEngine.wind = new Vec3(0, 0, 0);
        // Resetting the config puts maxWindSpeed back to 50, and configSetGetAndReset shows it
        // also rewrites the file, so values set in one test never reach the next.
        run("/villager reset", "/villager config reset");
    }

    private static List<String> run(String... lines) throws Exception {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            // Lines starting with "/" go through the dispatcher at permission level 4; other lines
            // are host console commands. Exceptions are not caught here, which lets tests assert
            // on refused commands.
            host.run(line, out::add);
        }
        return out;
    }

    private static Path configFile() {
        return configDir.resolve("villagers-take-cover.toml");
    }

    @Test
    void configLoadingReadsTheFile() throws Exception {
        // The file is written before loadConfigs, which reloads every mod config from the
        // directory and posts the loading event the mod reads its values from.
        Files.writeString(configFile(), "maxWindSpeed = 40\n");
        host.loadConfigs(configDir);
        assertEquals(40, Config.getMaxWindSpeed());
    }

    @Test
    void configSetGetAndReset() throws Exception {
        assertEquals(List.of("Max wind speed set to 60"), run("/villager config set maxWindSpeed 60"));
        assertTrue(Files.readString(configFile()).contains("maxWindSpeed = 60"));
        run("/villager config set TakeCover false");
        List<String> shown = run("/villager config get");
        // The config get output has eight lines; the check is on the count plus two of those
        // lines.
        assertEquals(8, shown.size());
        assertTrue(shown.contains("Max Wind Speed: 60"));
        assertTrue(shown.contains("Taking Cover Enabled: false"));

        run("/villager config reset");
        assertEquals(50, Config.getMaxWindSpeed());
        assertTrue(Config.isWindspeedCheckEnabled());
        assertTrue(Files.readString(configFile()).contains("maxWindSpeed = 50"));
    }

    @Test
    void helpListsTheCommands() throws Exception {
        List<String> help = run("/villager help");
        // The help text is expected to be exactly twelve lines.
        assertEquals(12, help.size());
        assertTrue(help.contains("/villager config reset - Reset all values to defaults"));
    }

    @Test
    void outOfRangeValuesAndNonOpsAreRefused() throws Exception {
        // 100 is above the accepted maximum of 80, so argument parsing throws and the message
        // names the bound; the config value must stay at its default of 50.
        CommandSyntaxException refused = assertThrows(CommandSyntaxException.class,
                () -> run("/villager config set maxWindSpeed 100"));
        assertTrue(refused.getMessage().contains("80"));
        assertEquals(50, Config.getMaxWindSpeed());

        List<String> out = new ArrayList<>();
        // Sent straight to the dispatcher at permission level 1 instead of through run, which
        // would use level 4; the command must refuse it and leave the value unchanged.
        assertThrows(CommandSyntaxException.class, () -> host.dispatcher.execute("villager config set maxWindSpeed 60",
                new CommandSourceStack(1, host.server, out::add)));
        assertEquals(50, Config.getMaxWindSpeed());
    }

    @Test
    void villagerTakesCoverInABedAndComesBackWhenTheWindCalms() throws Exception {
        // Bed at 6 64 6, so the walk target is the block above it, 6 65 6. Wind 60 is above the
        // default limit of 50. The villager is still at 2 64 2 because the level never moves
        // entities.
        run("player 0 64 0", "villager 2 64 2", "block 6 64 6 red_bed", "wind 60", "tick 200");
        assertEquals(List.of("villager at 2 64 2: AI on, walk target 6 65 6, panicking true, job site none"), run("villagers"));

        // After 600 ticks in all, the villager is expected on the spot above the bed with its AI
        // off and its job site cleared.
        run("tick 400");
        assertEquals(List.of("villager at 6 65 6: AI off, walk target 6 65 6, panicking true, job site none"), run("villagers"));

        // Once the wind drops, the AI comes back, panicking ends and the job site is set back to 2
        // 64 2, where the host put it at spawn.
        run("wind 0", "tick 600");
        assertEquals(List.of("villager at 6 65 6: AI on, walk target 6 65 6, panicking false, job site 2 64 2"), run("villagers"));

        freshWorld();
        // Same check with the bed along the x axis only, at 7 64 2, giving walk target 7 65 2.
        run("player 0 64 0", "villager 2 64 2", "block 7 64 2 red_bed", "wind 60", "tick 200");
        assertEquals(List.of("villager at 2 64 2: AI on, walk target 7 65 2, panicking true, job site none"), run("villagers"));
    }

    @Test
    void releasedVillagersFreeTheirBedEvenAfterTheirChunkWasUnloaded() throws Exception {
        BlockPos bed = new BlockPos(22, 64, 22);
        // Three villagers share one bed. The wind cycle shelters them, releases them and shelters
        // them again, so a second sheltering after a release is covered too.
        run("player 0 64 0", "villager 22 64 22", "villager 22 64 22", "villager 22 64 22", "block 22 64 22 red_bed",
                "wind 60", "tick 240", "wind 0", "tick 600", "wind 60", "tick 240");
        assertTrue(villagers().stream().allMatch(Villager::isNoAi));

        // 22 >> 4 = 1, so this unloads chunk 1,1 with all three villagers in it; while it is
        // unloaded the level's getEntity cannot find them by UUID.
        host.server.overworld().setChunkLoaded(bed, false);
        run("tick 40");
        host.server.overworld().setChunkLoaded(bed, true);
        // After the chunk comes back and the wind calms, every villager must have its AI back,
        // even though their chunk was unloaded for part of the storm.
        run("wind 0", "tick 600");
        assertTrue(villagers().stream().noneMatch(Villager::isNoAi));
    }

    @Test
    void villagerNextToItsShelterStopsWithoutATeleport() throws Exception {
        // At 6.2, 64, 6.2 the villager's block position is 6 64 6, the bed's own block.
        run("player 0 64 0", "villager 6.2 64 6.2", "block 6 64 6 red_bed", "wind 60", "tick 240");
        Villager villager = villagers().get(0);
        assertTrue(villager.isNoAi());
        // The position keeps its fractional 6.2 and y stays 64 instead of the 65 above the bed, so
        // the villager was not moved.
        assertEquals(6.2, villager.position().x());
        assertEquals(64, villager.position().y());
    }

    @Test
    void noFreeBedSendsNobody() throws Exception {
        // Stone on 6 65 6 fills the spot above the bed, so that bed gives no shelter and the
        // villager keeps its normal state.
        run("player 0 64 0", "villager 2 64 2", "block 6 64 6 red_bed", "block 6 65 6 stone", "wind 60", "tick 200");
        assertEquals(List.of("villager at 2 64 2: AI on, walk target none, panicking false, job site 2 64 2"), run("villagers"));

        freshWorld();
        // With a search radius of 16, a bed at x 22 is 20 blocks from the villager at x 2, so it
        // is out of reach.
        run("/villager config set shelterSearchRadius 16", "player 0 64 0", "villager 2 64 2", "block 22 64 2 red_bed",
                "wind 60", "tick 200");
        assertEquals(List.of("villager at 2 64 2: AI on, walk target none, panicking false, job site 2 64 2"), run("villagers"));

        freshWorld();
        // Four villagers and one bed: three get the bed as their walk target and the fourth gets
        // none.
        run("player 0 64 0", "villager 1 64 1", "villager 1 64 2", "villager 2 64 1", "villager 2 64 2",
                "block 4 64 4 red_bed", "wind 60", "tick 200");
        assertEquals(3, run("villagers").stream().filter(line -> line.contains("walk target 4 65 4")).count());
        assertEquals(1, run("villagers").stream().filter(line -> line.contains("walk target none")).count());
    }

    @Test
    void calmWindTakeCoverOffOrNoPlayerNearbyMovesNobody() throws Exception {
        String untouched = "villager at 2 64 2: AI on, walk target none, panicking false, job site 2 64 2";
        // A wind of 49 is just under the default limit of 50.
        run("player 0 64 0", "villager 2 64 2", "block 6 64 6 red_bed", "wind 49", "tick 200");
        assertEquals(List.of(untouched), run("villagers"));

        // Wind above the limit but TakeCover disabled must also leave the villager untouched.
        run("wind 60", "/villager config set TakeCover false", "tick 200");
        assertEquals(List.of(untouched), run("villagers"));

        freshWorld();
        // With the only player 600 blocks away, strong wind moves nobody.
        run("player 600 64 0", "villager 2 64 2", "block 6 64 6 red_bed", "wind 60", "tick 200");
        assertEquals(List.of(untouched), run("villagers"));
    }

    @Test
    void resetsTurnTheAiBackOn() throws Exception {
        run("player 0 64 0", "villager 6 64 6", "block 6 64 6 red_bed", "wind 60", "tick 240");
        Villager villager = villagers().get(0);
        assertTrue(villager.isNoAi());
        // The reset command alone must turn the AI back on for a villager that is sheltering.
        assertEquals(List.of("Reset all villager shelter states!"), run("/villager reset"));
        assertEquals(false, villager.isNoAi());

        // AI is switched off by hand here; posting ServerStartedEvent must still switch it back
        // on.
        villager.setNoAi(true);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(host.server));
        assertEquals(false, villager.isNoAi());
    }

    @Test
    void configScreenNeedsPermission() {
        IConfigScreenFactory factory = host.container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        Minecraft minecraft = Minecraft.getInstance();
        // With no player in a world, the factory gives the no-permission screen instead of the
        // config screen.
        minecraft.player = null;
        minecraft.setScreen(factory.createScreen(host.container, host.modList));
        assertInstanceOf(ClientConfigHandler.NoPermissionScreen.class, minecraft.screen);
        // 256 is the GLFW key code for Escape; pressing it must bring back the parent screen
        // passed to the factory.
        minecraft.screen.keyPressed(256, 0, 0);
        assertSame(host.modList, minecraft.screen);

        // A player with permission level 2 gets the real configuration screen.
        minecraft.player = new LocalPlayer(2);
        assertInstanceOf(ConfigurationScreen.class, factory.createScreen(host.container, host.modList));
    }

    private static List<Villager> villagers() {
        // A box of ±1000 on every axis covers every position these tests use.
        return host.server.overworld().getEntitiesOfClass(Villager.class, new AABB(-1000, -1000, -1000, 1000, 1000, 1000));
    }
}
