/*
 * Holds the mod's seven settings twice: as ModConfigSpec values that NeoForge reads from and
 * writes to the config file, and as plain static fields that the rest of the code reads. onLoad
 * copies the spec values into the fields whenever NeoForge loads or reloads this spec. Each setter
 * writes the spec, saves it and then updates the field, so the two stay in step. Until the first
 * load event, the int fields are 0 and the booleans false.
 */
package net.Melbefen.VillagersRun;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

@EventBusSubscriber(modid = VillagerMod.MODID)
public class Config {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    @SubscribeEvent
    private static void onLoad(final ModConfigEvent event) {
        // Ignores events for other specs and skips Unloading, so the fields keep their last values
        // when the config is unloaded. Loading and reloading events both pass.
        if (event.getConfig().getSpec() == SPEC && !(event instanceof ModConfigEvent.Unloading)) {
            VillagerMod.LOGGER.info("Loading Villagers Take Cover Configs");

            maxWindSpeed = MAX_WIND_SPEED.get();
            windCheckInterval = WIND_CHECK_INTERVAL_SECONDS.get();
            shelterSearchRadius = SHELTER_SEARCH_RADIUS.get();
            inStormCheckIntervalSeconds = IN_STORM_CHECK_INTERVAL_SECONDS.get();
            villagerTimeoutTimeSeconds = VILLAGER_TIMEOUT_TIME_SECONDS.get();
            checkWindspeed = CHECK_WINDSPEED.get();
            enableDebugMessages = ENABLE_DEBUG_MESSAGES.get();
        }
    }

    /**
     * The command argument bounds in ConfigCommand use the same range, 25 to 80, so the two must
     * change together.
     */
    public static final ModConfigSpec.IntValue MAX_WIND_SPEED = BUILDER
            .comment("The max windspeed villagers can experience before taking shelter")
            .defineInRange("maxWindSpeed", 50, 25, 80);

    public static final ModConfigSpec.IntValue WIND_CHECK_INTERVAL_SECONDS = BUILDER
            .comment("How often Villagers check windspeed (in secconds)")
            .defineInRange("windcheckinterval", 10, 1, 60);

    public static final ModConfigSpec.IntValue SHELTER_SEARCH_RADIUS = BUILDER
            .comment("How far villagers will search for shelter during storms (in blocks)")
            .defineInRange("shelterSearchRadius", 75, 16, 180);

    public static final ModConfigSpec.IntValue IN_STORM_CHECK_INTERVAL_SECONDS = BUILDER
            .comment("How often hiding villagers check if the storm has passed (in seconds)")
            .defineInRange("inStormCheckIntervalSeconds", 20, 1, 60);

    public static final ModConfigSpec.IntValue VILLAGER_TIMEOUT_TIME_SECONDS = BUILDER
            .comment("Time a villager has to reach shelter before being teleported (in seconds)")
            .defineInRange("villagerTimeoutTimeSeconds", 15, 5, 60);

    public static final ModConfigSpec.BooleanValue CHECK_WINDSPEED = BUILDER
            .comment("Whether villagers should check windspeed to detect storms")
            .define("checkWindspeed", true);

    public static final ModConfigSpec.BooleanValue ENABLE_DEBUG_MESSAGES = BUILDER
            .comment("Whether to show debug messages in the console")
            .define("enableDebugMessages", false);

    /**
     * Cached copies read by the getters and by ConfigCommand. They are public and non-final, so
     * writing one directly bypasses both the spec and the file.
     */
    public static int maxWindSpeed;
    public static int windCheckInterval;
    public static int shelterSearchRadius;
    public static int inStormCheckIntervalSeconds;
    public static int villagerTimeoutTimeSeconds;
    public static boolean checkWindspeed;
    public static boolean enableDebugMessages;

    /**
     * Must come after every define call, because build includes only the values defined on BUILDER
     * before it. onLoad is a method, not a field, so its position above does not affect this
     * order.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    public static int getMaxWindSpeed() {
        return maxWindSpeed;
    }

    public static int getWindCheckInterval() {
        return windCheckInterval;
    }

    public static int getShelterSearchRadius() {
        return shelterSearchRadius;
    }

    /**
     * Converts seconds to game ticks at 20 per second, so the default of 20 seconds gives 400
     * ticks.
     */
    public static int getInStormCheckIntervalTicks() {
        return inStormCheckIntervalSeconds * 20;
    }

    /**
     * Same conversion, so the default of 15 seconds gives 300 ticks.
     */
    public static int getVillagerTimeoutTimeTicks() {
        return villagerTimeoutTimeSeconds * 20;
    }

    public static boolean isWindspeedCheckEnabled() {
        return checkWindspeed;
    }

    public static boolean areDebugMessagesEnabled() {
        return enableDebugMessages;
    }

    /**
     * Sets the spec value and saves the file first, then updates the cache, so if set or save
     * throws, the cached field keeps its old value. The other setters below follow the same order.
     */
    public static void setMaxWindSpeed(int value) {
        MAX_WIND_SPEED.set(value);
        SPEC.save();
        maxWindSpeed = value;
    }

    public static void setWindCheckInterval(int value) {
        WIND_CHECK_INTERVAL_SECONDS.set(value);
        SPEC.save();
        windCheckInterval = value;
    }

    public static void setShelterSearchRadius(int value) {
        SHELTER_SEARCH_RADIUS.set(value);
        SPEC.save();
        shelterSearchRadius = value;
    }

    public static void setInStormCheckInterval(int value) {
        IN_STORM_CHECK_INTERVAL_SECONDS.set(value);
        SPEC.save();
        inStormCheckIntervalSeconds = value;
    }

    public static void setVillagerTimeoutTime(int value) {
        VILLAGER_TIMEOUT_TIME_SECONDS.set(value);
        SPEC.save();
        villagerTimeoutTimeSeconds = value;
    }

    public static void setWindspeedCheckEnabled(boolean value) {
        CHECK_WINDSPEED.set(value);
        SPEC.save();
        checkWindspeed = value;
    }

    public static void setDebugMessagesEnabled(boolean value) {
        ENABLE_DEBUG_MESSAGES.set(value);
        SPEC.save();
        enableDebugMessages = value;
    }
}
