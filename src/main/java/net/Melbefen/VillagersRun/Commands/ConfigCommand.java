/*
 * Registers the /villager command tree, which lets a source with permission level 2 read and
 * change the mod's settings, restore their defaults, list the commands and reset villager shelter
 * states. Brigadier parses each argument and rejects out-of-range values before a handler runs.
 * Each set handler passes the parsed value to the matching Config setter, which stores and saves
 * it, and then reports back. Every handler returns 1 on success and 0 when an exception is caught,
 * and writes the error only to standard error.
 */
package net.Melbefen.VillagersRun.Commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.Melbefen.VillagersRun.Config;
import net.Melbefen.VillagersRun.Event.StormEventHandler;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public class ConfigCommand {

    /**
     * Builds the whole tree in one register call. A failure here is printed and swallowed, so the
     * server keeps starting without the command.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        try {
            // The requires check sits on the root literal, so it gates every subcommand, including
            // help and config get.
            dispatcher.register(Commands.literal("villager")
                    .requires(source -> source.hasPermission(2))
                    .then(Commands.literal("reset")
                            .executes(ConfigCommand::resetVillagers))
                    .then(Commands.literal("config")
                            .then(Commands.literal("get")
                                    .executes(ConfigCommand::showAllConfig))
                            .then(Commands.literal("set")
                                    .then(Commands.literal("maxWindSpeed")
                                            .then(Commands.argument("value", IntegerArgumentType.integer(25, 80))
                                                    .executes(ConfigCommand::setMaxWindSpeed)))
                                    .then(Commands.literal("windCheckInterval")
                                            .then(Commands.argument("value", IntegerArgumentType.integer(1, 60))
                                                    .executes(ConfigCommand::setWindCheckInterval)))
                                    .then(Commands.literal("shelterSearchRadius")
                                            .then(Commands.argument("value", IntegerArgumentType.integer(16, 180))
                                                    .executes(ConfigCommand::setShelterSearchRadius)))
                                    .then(Commands.literal("inStormCheckInterval")
                                            .then(Commands.argument("value", IntegerArgumentType.integer(1, 60))
                                                    .executes(ConfigCommand::setInStormCheckInterval)))
                                    .then(Commands.literal("villagerTimeoutTime")
                                            .then(Commands.argument("value", IntegerArgumentType.integer(5, 60))
                                                    .executes(ConfigCommand::setVillagerTimeoutTime)))
                                    .then(Commands.literal("TakeCover")
                                            .then(Commands.argument("value", BoolArgumentType.bool())
                                                    .executes(ConfigCommand::setCheckWindspeed)))
                                    .then(Commands.literal("debugMessages")
                                            .then(Commands.argument("value", BoolArgumentType.bool())
                                                    .executes(ConfigCommand::setDebugMessages))))
                            .then(Commands.literal("reload")
                                    .executes(ConfigCommand::reloadConfig))
                            .then(Commands.literal("reset")
                                    .executes(ConfigCommand::resetConfig)))
                    .then(Commands.literal("help")
                            .executes(ConfigCommand::showHelp)));

            // Reached only when the register call above finishes without throwing.
            System.out.println("ConfigCommand registered successfully!");

        } catch (Exception e) {
            System.err.println("Error registering ConfigCommand: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Prints each setting on its own line from Config's cached static fields rather than from the
     * spec values, so it shows what the code currently uses. Every line is sent with false, so
     * only the sender sees it.
     */
    private static int showAllConfig(CommandContext<CommandSourceStack> context) {
        try {
            CommandSourceStack source = context.getSource();

            source.sendSuccess(() -> Component.literal("=== Villagers Take Cover Config ===")
                    .withStyle(ChatFormatting.GOLD), false);

            source.sendSuccess(() -> Component.literal("Max Wind Speed: " + Config.getMaxWindSpeed())
                    .withStyle(ChatFormatting.GREEN), false);

            source.sendSuccess(() -> Component.literal("Wind Check Interval: " + Config.getWindCheckInterval() + " seconds")
                    .withStyle(ChatFormatting.GREEN), false);

            source.sendSuccess(() -> Component.literal("Shelter Search Radius: " + Config.getShelterSearchRadius() + " blocks")
                    .withStyle(ChatFormatting.GREEN), false);

            // These two lines read the seconds fields directly, so they show seconds. The tick
            // getters would show values 20 times larger, for example 400 instead of 20.
            source.sendSuccess(() -> Component.literal("In-Storm Check Interval: " + Config.inStormCheckIntervalSeconds + " seconds")
                    .withStyle(ChatFormatting.GREEN), false);

            source.sendSuccess(() -> Component.literal("Villager Timeout Time: " + Config.villagerTimeoutTimeSeconds + " seconds")
                    .withStyle(ChatFormatting.GREEN), false);

            source.sendSuccess(() -> Component.literal("Taking Cover Enabled: " + Config.isWindspeedCheckEnabled())
                    .withStyle(ChatFormatting.GREEN), false);

            source.sendSuccess(() -> Component.literal("Debug Messages Enabled: " + Config.areDebugMessagesEnabled())
                    .withStyle(ChatFormatting.GREEN), false);

            // Brigadier takes the returned int as the command result, so 1 marks success.
            return 1;

        } catch (Exception e) {
            System.err.println("Error showing config: " + e.getMessage());
            return 0;
        }
    }

    /**
     * The value is already within 25 to 80 here, so no further check is made. Passing true as the
     * second sendSuccess argument lets the change also be broadcast to other operators and logged.
     */
    private static int setMaxWindSpeed(CommandContext<CommandSourceStack> context) {
        try {
            int value = IntegerArgumentType.getInteger(context, "value");
            Config.setMaxWindSpeed(value);

            context.getSource().sendSuccess(() -> Component.literal("Max wind speed set to " + value)
                    .withStyle(ChatFormatting.GREEN), true);

            return 1;

        } catch (Exception e) {
            System.err.println("Error setting max wind speed: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Same pattern as setMaxWindSpeed, with a range of 1 to 60. The value is stored in seconds,
     * not ticks.
     */
    private static int setWindCheckInterval(CommandContext<CommandSourceStack> context) {
        try {
            int value = IntegerArgumentType.getInteger(context, "value");
            Config.setWindCheckInterval(value);

            context.getSource().sendSuccess(() -> Component.literal("Wind check interval set to " + value + " seconds")
                    .withStyle(ChatFormatting.GREEN), true);

            return 1;

        } catch (Exception e) {
            System.err.println("Error setting wind check interval: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Range 16 to 180 blocks. The value goes through Config, so the new radius is saved to the
     * config file and cached in one call.
     */
    private static int setShelterSearchRadius(CommandContext<CommandSourceStack> context) {
        try {
            int value = IntegerArgumentType.getInteger(context, "value");
            Config.setShelterSearchRadius(value);

            context.getSource().sendSuccess(() -> Component.literal("Shelter search radius set to " + value + " blocks")
                    .withStyle(ChatFormatting.GREEN), true);

            return 1;

        } catch (Exception e) {
            System.err.println("Error setting shelter search radius: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Stored in seconds, and Config.getInStormCheckIntervalTicks converts it later, so 30 here
     * becomes 600 ticks.
     */
    private static int setInStormCheckInterval(CommandContext<CommandSourceStack> context) {
        try {
            int value = IntegerArgumentType.getInteger(context, "value");
            Config.setInStormCheckInterval(value);

            context.getSource().sendSuccess(() -> Component.literal("In-storm check interval set to " + value + " seconds")
                    .withStyle(ChatFormatting.GREEN), true);

            return 1;

        } catch (Exception e) {
            System.err.println("Error setting in-storm check interval: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Stored in seconds, and getVillagerTimeoutTimeTicks converts it later, so 5, the lowest value
     * allowed, becomes 100 ticks.
     */
    private static int setVillagerTimeoutTime(CommandContext<CommandSourceStack> context) {
        try {
            int value = IntegerArgumentType.getInteger(context, "value");
            Config.setVillagerTimeoutTime(value);

            context.getSource().sendSuccess(() -> Component.literal("Villager timeout time set to " + value + " seconds")
                    .withStyle(ChatFormatting.GREEN), true);

            return 1;

        } catch (Exception e) {
            System.err.println("Error setting villager timeout time: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Turns taking cover on or off by writing the checkWindspeed setting. The message reads
     * enabled for true and disabled for false.
     */
    private static int setCheckWindspeed(CommandContext<CommandSourceStack> context) {
        try {
            boolean value = BoolArgumentType.getBool(context, "value");
            Config.setWindspeedCheckEnabled(value);

            context.getSource().sendSuccess(() -> Component.literal("Taking Cover " + (value ? "enabled" : "disabled"))
                    .withStyle(ChatFormatting.GREEN), true);

            return 1;

        } catch (Exception e) {
            System.err.println("Error setting taking cover: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Writes enableDebugMessages through Config, whose setter saves the spec to file straight
     * away.
     */
    private static int setDebugMessages(CommandContext<CommandSourceStack> context) {
        try {
            boolean value = BoolArgumentType.getBool(context, "value");
            Config.setDebugMessagesEnabled(value);

            context.getSource().sendSuccess(() -> Component.literal("Debug messages " + (value ? "enabled" : "disabled"))
                    .withStyle(ChatFormatting.GREEN), true);

            return 1;

        } catch (Exception e) {
            System.err.println("Error setting debug messages: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Calls SPEC.save, which writes the current spec values to the config file, and then reports
     * success. The cached fields in Config are not touched here.
     */
    private static int reloadConfig(CommandContext<CommandSourceStack> context) {
        try {
            Config.SPEC.save();

            context.getSource().sendSuccess(() -> Component.literal("Config reloaded successfully!")
                    .withStyle(ChatFormatting.GREEN), true);
            return 1;

        } catch (Exception e) {
            System.err.println("Error reloading config: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Each value matches the default in Config's defineInRange or define call, for example 50 for
     * maxWindSpeed and true for checkWindspeed, so a changed default there must be changed here
     * too. Each setter saves the spec on its own, so the file is written seven times. If one
     * setter throws part way through, the earlier values are already saved.
     */
    private static int resetConfig(CommandContext<CommandSourceStack> context) {
        try {
            Config.setMaxWindSpeed(50);
            Config.setWindCheckInterval(10);
            Config.setShelterSearchRadius(75);
            Config.setInStormCheckInterval(20);
            Config.setVillagerTimeoutTime(15);
            Config.setWindspeedCheckEnabled(true);
            Config.setDebugMessagesEnabled(false);

            context.getSource().sendSuccess(() -> Component.literal("Config reset to default values!")
                    .withStyle(ChatFormatting.GREEN), true);
            return 1;

        } catch (Exception e) {
            System.err.println("Error resetting config: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Passes the running server to StormEventHandler.resetAllVillagers, which does the actual
     * work. This handler only reports the result.
     */
    private static int resetVillagers(CommandContext<CommandSourceStack> context) {
        try {
            StormEventHandler.resetAllVillagers(context.getSource().getServer());

            context.getSource().sendSuccess(() -> Component.literal("Reset all villager shelter states!")
                    .withStyle(ChatFormatting.GREEN), true);
            return 1;

        } catch (Exception e) {
            System.err.println("Error resetting villagers: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Lists every subcommand with its range. The ranges in these strings are plain text, so they
     * must be kept in step with the argument bounds in register by hand.
     */
    private static int showHelp(CommandContext<CommandSourceStack> context) {
        try {
            CommandSourceStack source = context.getSource();

            source.sendSuccess(() -> Component.literal("=== Villagers Take Cover Commands ===")
                    .withStyle(ChatFormatting.GOLD), false);

            source.sendSuccess(() -> Component.literal("/villager reset - Reset all villager shelter states")
                    .withStyle(ChatFormatting.BLUE), false);

            source.sendSuccess(() -> Component.literal("/villager config get - Show all config values")
                    .withStyle(ChatFormatting.YELLOW), false);

            source.sendSuccess(() -> Component.literal("/villager config set maxWindSpeed <25-80> - Set max wind speed ")
                    .withStyle(ChatFormatting.YELLOW), false);

            source.sendSuccess(() -> Component.literal("/villager config set windCheckInterval <1-60> - Set how often villagers check wind (seconds)")
                    .withStyle(ChatFormatting.YELLOW), false);

            source.sendSuccess(() -> Component.literal("/villager config set shelterSearchRadius <16-180> - Set how far villagers search for shelter")
                    .withStyle(ChatFormatting.YELLOW), false);

            source.sendSuccess(() -> Component.literal("/villager config set inStormCheckInterval <1-60> - Set in-storm check interval (seconds)")
                    .withStyle(ChatFormatting.YELLOW), false);

            source.sendSuccess(() -> Component.literal("/villager config set villagerTimeoutTime <5-60> - Set villager timeout time (seconds)")
                    .withStyle(ChatFormatting.YELLOW), false);

            source.sendSuccess(() -> Component.literal("/villager config set TakeCover <true/false> - Enable/disable villagers taking cover")
                    .withStyle(ChatFormatting.YELLOW), false);

            source.sendSuccess(() -> Component.literal("/villager config set debugMessages <true/false> - Enable/disable debug messages")
                    .withStyle(ChatFormatting.YELLOW), false);

            source.sendSuccess(() -> Component.literal("/villager config reload - Reload config from file")
                    .withStyle(ChatFormatting.YELLOW), false);

            source.sendSuccess(() -> Component.literal("/villager config reset - Reset all values to defaults")
                    .withStyle(ChatFormatting.YELLOW), false);

            return 1;

        } catch (Exception e) {
            System.err.println("Error showing help: " + e.getMessage());
            return 0;
        }
    }
}
