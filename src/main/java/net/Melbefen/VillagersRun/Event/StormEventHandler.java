/*
 * Moves villagers toward beds when the wind sampled above them reaches the configured limit, keeps
 * them frozen there, and lets them go once the wind drops. A server tick handler drives all of it.
 * Wind scans pick overworld villagers near players, a bed search picks a spot above a bed, and
 * brain memories are rewritten so the villager walks there. Periodic passes then freeze villagers
 * that arrive, teleport ones that take too long, and release ones whose wind has calmed. All state
 * lives in static maps keyed by villager UUID, plus an occupancy count per spot. Every removal
 * path must clear the same set of maps and lower occupancy before the shelter target is removed.
 */
package net.Melbefen.VillagersRun.Event;

import dev.protomanly.pmweather.weather.WindEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.Melbefen.VillagersRun.Config;
import net.Melbefen.VillagersRun.VillagerMod;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribed on the mod's event bus, so both handlers run on the server thread; the maps are plain
 * HashMaps with no locking.
 */
@EventBusSubscriber(modid = VillagerMod.MODID)
public class StormEventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(StormEventHandler.class);

    /**
     * Ticks between the arrival and release passes; at 20 ticks per second this is every 2
     * seconds.
     */
    private static final int CHECK_INTERVAL = 40;
    /**
     * Wall-clock budget checked after each overworld scan. Only the overworld is scanned, so the
     * budget can only cut the loop off after that scan.
     */
    private static final int MAX_PROCESSING_TIME_MS = 50;

    /**
     * Counts server ticks since class load; every periodic pass keys off its remainder, e.g. 2400
     * gives the debug summaries once every 2400 ticks.
     */
    private static int tickCounter = 0;
    /**
     * Start index into the villager list for the next round-robin wind scan, so that successive
     * scans reach different villagers when more than 20 are found.
     */
    private static int villagerCheckOffset = 0;

    /**
     * Villagers in the shelter system, with the game time they took cover. An entry here blocks a
     * second takeCover and puts the villager under the release pass.
     */
    private static final Map<UUID, Long> hidingVillagers = new HashMap<>();
    /**
     * Job site, meeting point and home memories captured by walkToShelter and written back by
     * releaseVillager.
     */
    private static final Map<UUID, VillagerData> villagerDataBackup = new HashMap<>();
    /**
     * Game time of each hiding villager's last wind check in the release pass. A missing entry
     * counts as 0, so the first check happens as soon as game time reaches the in-storm interval.
     */
    private static final Map<UUID, Long> lastWindCheck = new HashMap<>();
    /**
     * Spot above the chosen bed for each villager. It is kept after arrival because occupancy
     * cleanup looks the spot up here.
     */
    private static final Map<UUID, BlockPos> villagerShelterTargets = new HashMap<>();
    /**
     * Present only while the villager is still walking. It is removed on arrival or timeout
     * teleport, so its absence marks a villager that sits frozen at its spot.
     */
    private static final Map<UUID, Long> villagerShelterStartTime = new HashMap<>();

    /**
     * Villagers assigned to each shelter spot (the block above a bed). searchForBed refuses spots
     * at 3 or more, and counts are decremented but never removed, stopping at 0.
     */
    private static final Map<BlockPos, Integer> shelterOccupancy = new HashMap<>();

    /**
     * Snapshot of three brain memories that releaseVillager writes back; each field is empty if
     * the villager had no such memory.
     */
    private record VillagerData(
            Optional<GlobalPos> jobSite,
            Optional<GlobalPos> meetingPoint,
            Optional<GlobalPos> home) {
    }

    static {
        LOGGER.info("=== StormEventHandler CLASS LOADED ===");
    }

    /**
     * Queues a task on the server's executor that pauses that thread for 2000 ms and then calls
     * resetAllVillagers. The tracking maps start empty after a restart, so villagers saved with AI
     * switched off would otherwise never be released.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        event.getServer().execute(() -> {
            try {
                Thread.sleep(2000);
                resetAllVillagers(event.getServer());
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the reset is skipped in this case.
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * Clears every tracking map, then switches AI back on and zeroes the unhappy counter for each
     * villager the box query returns, in every level. The method is public, so it can run outside
     * the startup hook.
     */
    public static void resetAllVillagers(MinecraftServer server) {
        if (Config.areDebugMessagesEnabled()) {
            LOGGER.info("Manually resetting all villager shelter states");
        }

        hidingVillagers.clear();
        villagerDataBackup.clear();
        lastWindCheck.clear();
        villagerShelterTargets.clear();
        villagerShelterStartTime.clear();
        shelterOccupancy.clear();

        int resetCount = 0;
        for (ServerLevel level : server.getAllLevels()) {
            // The box spans ±30,000,000 horizontally and y -64 to 320, so the query is not limited
            // to villagers near a player.
            AABB worldBounds = new AABB(-30000000, -64, -30000000, 30000000, 320, 30000000);
            List<Villager> villagers = level.getEntitiesOfClass(Villager.class, worldBounds);

            for (Villager villager : villagers) {
                villager.setNoAi(false);
                villager.setUnhappyCounter(0);
                resetCount++;
            }
        }

        if (Config.areDebugMessagesEnabled()) {
            LOGGER.info("Reset {} villagers", resetCount);
        }
    }

    /**
     * Runs after every server tick, in this order: stale hiding entries are dropped, memories are
     * pushed again every 10 ticks, the arrival and release passes run every 40 ticks, and new wind
     * scans run at the configured interval.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {

        // This runs on every tick, so a vanished villager's map entries and shelter slot are freed
        // quickly.
        lockHidingVillagers(event.getServer());

        tickCounter++;

        if (tickCounter % 10 == 0) {
            clearWalkingVillagerMemories(event.getServer());
        }

        if (tickCounter % CHECK_INTERVAL == 0) {
            // The release pass runs before the arrival check, so a villager released here is
            // already gone from the targets map when the check runs.
            cleanupHidingVillagers(event.getServer());
            checkVillagersAtShelter(event.getServer());

        }

        // The interval is configured in seconds and multiplied by 20 to get ticks; e.g. 5 gives a
        // scan every 100 ticks.
        if (Config.isWindspeedCheckEnabled() && tickCounter % (Config.getWindCheckInterval() * 20) == 0) {

            if (Config.areDebugMessagesEnabled()) {
                LOGGER.info("Checking for dangerous winds! Tick: {}", tickCounter);
            }

            MinecraftServer server = event.getServer();
            if (server == null) return;

            long startTime = System.currentTimeMillis();
            for (ServerLevel level : server.getAllLevels()) {
                // Only the overworld is scanned; the other levels are iterated and skipped.
                if (level.dimension() == ServerLevel.OVERWORLD) {
                    try {
                        checkForDangerousWindsInLevel(level);
                    } catch (Exception e) {
                        System.err.println("Error in wind detection: " + e.getMessage());
                    }
                    if (System.currentTimeMillis() - startTime > MAX_PROCESSING_TIME_MS) break;
                }
            }
        }
    }

    /**
     * For each villager with a shelter target that is found and still has AI, wipes the memories
     * that make villagers watch or follow players and mobs, and keeps panic switched on so vanilla
     * behaviours don't pull it off its path. Villagers already frozen are skipped through isNoAi.
     */
    private static void clearWalkingVillagerMemories(MinecraftServer server) {
        if (server == null) return;

        ServerLevel overworld = server.overworld();

        villagerShelterTargets.forEach((villagerId, targetPos) -> {
            try {
                Villager villager = (Villager) overworld.getEntity(villagerId);
                if (villager == null || villager.isNoAi()) {
                   return;
                }

                Brain<Villager> brain = villager.getBrain();
                // Each erase has its own try, so one failing module does not stop the rest.
                try { brain.eraseMemory(MemoryModuleType.NEAREST_VISIBLE_LIVING_ENTITIES); } catch (Exception e) {}
                try { brain.eraseMemory(MemoryModuleType.NEAREST_VISIBLE_ADULT); } catch (Exception e) {}
                try { brain.eraseMemory(MemoryModuleType.NEAREST_PLAYERS); } catch (Exception e) {}
                try { brain.eraseMemory(MemoryModuleType.NEAREST_VISIBLE_PLAYER); } catch (Exception e) {}
                try { brain.eraseMemory(MemoryModuleType.NEAREST_VISIBLE_ATTACKABLE_PLAYER); } catch (Exception e) {}
                try { brain.eraseMemory(MemoryModuleType.NEAREST_LIVING_ENTITIES); } catch (Exception e) {}
                try { brain.eraseMemory(MemoryModuleType.INTERACTION_TARGET); } catch (Exception e) {}
                try { brain.eraseMemory(MemoryModuleType.LOOK_TARGET); } catch (Exception e) {}
                try { brain.eraseMemory(MemoryModuleType.TEMPTING_PLAYER); } catch (Exception e) {}

                // A walk target is set only when none exists, so a path in progress is not
                // restarted; the replacement uses speed 1.6, against 1.0 in walkToShelter.
                if (!brain.hasMemoryValue(MemoryModuleType.WALK_TARGET)) {
                    brain.setMemory(MemoryModuleType.WALK_TARGET,
                            new WalkTarget(targetPos, 1.6f, 0));
                }
                brain.setMemory(MemoryModuleType.IS_PANICKING, true);

            } catch (Exception e) {
            }
        });
    }

    /**
     * Drops tracking for hiding villagers whose entity is not found in the overworld. removeIf
     * returning true removes the hidingVillagers entry, and the other maps are cleared by hand.
     */
    private static void lockHidingVillagers(MinecraftServer server) {
        if (server == null) return;

        ServerLevel overworld = server.overworld();

        // Summary of how many villagers are tracked, at most once every 2400 ticks.
        if (tickCounter % 2400 == 0 && !hidingVillagers.isEmpty() && Config.areDebugMessagesEnabled()) {
            LOGGER.info("=== TRACKING {} HIDING VILLAGERS ===", hidingVillagers.size());
        }

        hidingVillagers.entrySet().removeIf(entry -> {
            UUID villagerId = entry.getKey();
            try {
                Villager villager = (Villager) overworld.getEntity(villagerId);
                // A null result covers both a removed villager and one in an unloaded chunk. The
                // next check tells these apart only for villagers that have already reached their
                // shelter.
                if (villager == null) {
                    if (!villagerShelterStartTime.containsKey(villagerId) && !overworld.isLoaded(villagerShelterTargets.get(villagerId)))
                        return false; // sheltered with its AI off in an unloaded chunk: released when it is back
                    villagerDataBackup.remove(villagerId);
                    lastWindCheck.remove(villagerId);
                    cleanupShelterOccupancy(villagerId); // needs the shelter target, so before removing it
                    villagerShelterTargets.remove(villagerId);
                    villagerShelterStartTime.remove(villagerId);
                    return true;
                }

                if (tickCounter % 2400 == 0 && Config.areDebugMessagesEnabled()) {
                    LOGGER.info("Villager hiding safely");
                }

                // A villager that is still present is kept; the release pass decides when it
                // leaves.
                return false;
            } catch (Exception e) {
                System.err.println("Error handling hiding villager: " + e.getMessage());
                villagerDataBackup.remove(villagerId);
                lastWindCheck.remove(villagerId);
                cleanupShelterOccupancy(villagerId);
                villagerShelterTargets.remove(villagerId);
                villagerShelterStartTime.remove(villagerId);
                return true;
            }
        });
    }

    /**
     * Wraps the villager scan for one level and logs the level every 2400 ticks. Errors are
     * printed and swallowed so the tick handler carries on.
     */
    private static void checkForDangerousWindsInLevel(ServerLevel level) {
        try {
            if (tickCounter % 2400 == 0 && Config.areDebugMessagesEnabled()) {
                LOGGER.info("Checking for dangerous winds in level: {}", level.dimension().location());
            }

            checkWindsAroundVillagers(level);

        } catch (Exception e) {
            System.err.println("Error checking for dangerous winds: " + e.getMessage());
        }
    }

    /**
     * Samples the wind at the 20 points from 1 to 20 blocks straight above the position and keeps
     * the largest vector length. It reports danger when that peak reaches the configured maximum.
     * E.g. peaks of 8, 14 and 11 with a limit of 12 give 14 ≥ 12, so true. Any exception gives
     * false, which the release pass reads as calm.
     */
    private static boolean hasDangerousWinds(ServerLevel level, BlockPos position) {
        try {
            double maxWindSpeed = 0.0;

            for (int y = 1; y <= 20; y++) {
                Vec3 checkPos = new Vec3(position.getX(), position.getY() + y, position.getZ());
                Vec3 windVector = WindEngine.getWind(checkPos, level);
                double windSpeed = windVector.length();
                if (windSpeed > maxWindSpeed) {
                    maxWindSpeed = windSpeed;
                }
            }

            // This log threshold of 10 is fixed and does not depend on the configured maximum.
            if (Config.areDebugMessagesEnabled() && maxWindSpeed > 10.0) {
                LOGGER.info("Max wind speed above [{}, {}]: {} blocks/tick",
                        position.getX(), position.getZ(), String.format("%.1f", maxWindSpeed));
            }

            return maxWindSpeed >= Config.getMaxWindSpeed();

        } catch (Exception e) {
            System.err.println("Error checking winds: " + e.getMessage());
            return false;
        }
    }

    /**
     * Checks at most 20 villagers per run, starting at villagerCheckOffset and wrapping around the
     * list. Villagers already hiding are skipped but still use up one of the 20 places.
     */
    private static void checkWindsAroundVillagers(ServerLevel level) {
        try {
            List<Villager> villagers = findNearbyVillagers(level);

            if (villagers.isEmpty()) {
                if (Config.areDebugMessagesEnabled()) {
                    LOGGER.info("No villagers found - skipping wind checks");
                }
                return;
            }

            if (Config.areDebugMessagesEnabled()) {
                LOGGER.info("Checking {} villagers for dangerous winds (starting from offset {})",
                        villagers.size(), villagerCheckOffset);
            }

            int maxCheck = Math.min(villagers.size(), 20);
            for (int i = 0; i < maxCheck; i++) {
                // Example: with 45 villagers and offset 40, the run visits indices 40 to 44 and
                // then 0 to 14.
                int villagerIndex = (villagerCheckOffset + i) % villagers.size();
                Villager villager = villagers.get(villagerIndex);

                if (hidingVillagers.containsKey(villager.getUUID())) {
                    if (Config.areDebugMessagesEnabled()) {
                        LOGGER.info("Skipping villager #{} at [{}, {}] - Already in shelter system",
                                villagerIndex, villager.blockPosition().getX(), villager.blockPosition().getZ());
                    }
                    continue;
                }

                if (Config.areDebugMessagesEnabled()) {
                    LOGGER.info("Checking villager #{} at [{}, {}] - Available for shelter",
                            villagerIndex, villager.blockPosition().getX(), villager.blockPosition().getZ());
                }

                if (hasDangerousWinds(level, villager.blockPosition())) {
                    makeVillagerTakeCover(villager, level);
                }
            }

            // Continuing the example, the next offset is (40 + 20) % 45 = 15. With 12 villagers,
            // maxCheck is 12 and the offset comes back to where it started.
            villagerCheckOffset = (villagerCheckOffset + maxCheck) % Math.max(villagers.size(), 1);
            if (Config.areDebugMessagesEnabled()) {
                LOGGER.info("Next cycle will start from villager #{}", villagerCheckOffset);
            }

        } catch (Exception e) {
            System.err.println("Error in checkWindsAroundVillagers: " + e.getMessage());
        }
    }

    /**
     * Gathers villagers inside a box around each player in the level, with each side pushed out
     * 500 blocks from the player's block. A villager near several players is added once, using a
     * linear contains check. A level with no players gives an empty list.
     */
    private static List<Villager> findNearbyVillagers(ServerLevel level) {
        List<Villager> allVillagers = new ArrayList<>();
        int searchRadius = 500;

        for (ServerPlayer player : level.players()) {
            AABB area = new AABB(player.blockPosition()).inflate(searchRadius);
            List<Villager> nearby = level.getEntitiesOfClass(Villager.class, area);
            for (Villager villager : nearby) {
                // The villager's own block must also be loaded for it to count.
                if (level.isLoaded(villager.blockPosition()) && !allVillagers.contains(villager)) {
                    allVillagers.add(villager);
                }
            }
        }
        return allVillagers;
    }

    /**
     * When a bed spot is found, records the villager in the hiding, target and start-time maps at
     * the current game time, takes one occupancy slot and starts the walk. When none is found
     * nothing is recorded, so a later scan tries this villager again.
     */
    private static void makeVillagerTakeCover(Villager villager, ServerLevel level) {
        if (hidingVillagers.containsKey(villager.getUUID())) {
            return;
        }

        try {
            Optional<BlockPos> shelter = searchForBed(villager, level);

            if (shelter.isPresent()) {
                hidingVillagers.put(villager.getUUID(), level.getGameTime());
                villagerShelterTargets.put(villager.getUUID(), shelter.get());
                villagerShelterStartTime.put(villager.getUUID(), level.getGameTime());

                // The slot is counted straight away, so a villager checked later in the same scan
                // sees it as taken.
                shelterOccupancy.put(shelter.get(), shelterOccupancy.getOrDefault(shelter.get(), 0) + 1);

                walkToShelter(villager, shelter.get());
            } else {
                if (Config.areDebugMessagesEnabled()) {
                    LOGGER.info("Villager at [{}, {}, {}] failed to find a bed shelter during storm!",
                            villager.blockPosition().getX(), villager.blockPosition().getY(), villager.blockPosition().getZ());
                }
            }
        } catch (Exception e) {
            System.err.println("Error making villager take cover: " + e.getMessage());
        }
    }

    /**
     * Backs up job site, meeting point and home, then erases the memories that drive work,
     * meeting, paths and social targets. It then sets panic, a walk target at speed 1.0 with
     * closeness 0, and an unhappy counter of 600.
     */
    private static void walkToShelter(Villager villager, BlockPos shelterPos) {
        try {
            Brain<Villager> brain = villager.getBrain();

            VillagerData villagerData = new VillagerData(
                    brain.getMemory(MemoryModuleType.JOB_SITE),
                    brain.getMemory(MemoryModuleType.MEETING_POINT),
                    brain.getMemory(MemoryModuleType.HOME));

            // put replaces any older backup for this UUID.
            villagerDataBackup.put(villager.getUUID(), villagerData);

            brain.eraseMemory(MemoryModuleType.INTERACTION_TARGET);
            brain.eraseMemory(MemoryModuleType.LOOK_TARGET);
            brain.eraseMemory(MemoryModuleType.MEETING_POINT);
            brain.eraseMemory(MemoryModuleType.NEAREST_LIVING_ENTITIES);
            brain.eraseMemory(MemoryModuleType.JOB_SITE);
            brain.eraseMemory(MemoryModuleType.POTENTIAL_JOB_SITE);
            brain.eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
            brain.eraseMemory(MemoryModuleType.PATH);
            brain.eraseMemory(MemoryModuleType.LAST_WOKEN);
            brain.eraseMemory(MemoryModuleType.LAST_WORKED_AT_POI);
            brain.eraseMemory(MemoryModuleType.WALK_TARGET);

            brain.setMemory(MemoryModuleType.IS_PANICKING, true);
            // This is set after WALK_TARGET was erased just above, so the shelter is the only
            // target left.
            brain.setMemory(MemoryModuleType.WALK_TARGET,
                    new WalkTarget(shelterPos, 1.0f, 0));

            try {
                brain.eraseMemory(MemoryModuleType.NEAREST_VISIBLE_LIVING_ENTITIES);
            } catch (Exception e) {
            }
            try {
                brain.eraseMemory(MemoryModuleType.NEAREST_VISIBLE_ADULT);
            } catch (Exception e) {
            }
            try {
                brain.eraseMemory(MemoryModuleType.NEAREST_PLAYERS);
            } catch (Exception e) {
            }
            try {
                brain.eraseMemory(MemoryModuleType.NEAREST_VISIBLE_PLAYER);
            } catch (Exception e) {
            }
            try {
                brain.eraseMemory(MemoryModuleType.NEAREST_VISIBLE_ATTACKABLE_PLAYER);
            } catch (Exception e) {
            }
            try {
                brain.eraseMemory(MemoryModuleType.NEAREST_LIVING_ENTITIES);
            } catch (Exception e) {
            }
            try {
                brain.eraseMemory(MemoryModuleType.TEMPTING_PLAYER);
            } catch (Exception e) {
            }

            villager.setUnhappyCounter(600);

            if (Config.areDebugMessagesEnabled()) {
                LOGGER.info("Villager walking to shelter at [{}, {}, {}] with all distractions cleared!",
                        shelterPos.getX(), shelterPos.getY(), shelterPos.getZ());
            }
        } catch (Exception e) {
            System.err.println("Error making villager walk to shelter: " + e.getMessage());
        }
    }

    /**
     * Searches square rings of growing radius around the villager, from 4 out to the configured
     * radius, for a block whose string or description id contains "bed". It returns the block
     * above the first match that has two passable blocks over it and fewer than 3 villagers
     * assigned. A configured radius below 4 searches nothing and returns empty.
     */
    private static Optional<BlockPos> searchForBed(Villager villager, ServerLevel level) {
        int searchRadius = Config.getShelterSearchRadius();
        BlockPos villagerPos = villager.blockPosition();

        for (int radius = 4; radius <= searchRadius; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // At radius 4 the whole 9 by 9 square is scanned; each larger radius visits
                    // only its outer ring, since smaller radii covered the inside. E.g. radius 5
                    // skips (2, 3) but scans (5, 3) and (-2, -5).
                    if (Math.abs(x) != radius && Math.abs(z) != radius && radius > 4)
                        continue;
                    // The search runs from 20 blocks below to 6 above. The first hit in x, then z,
                    // then y order wins, so the result is the first in ring order and not the
                    // nearest by true distance.
                    for (int y = -20; y <= 6; y++) {
                        BlockPos pos = villagerPos.offset(x, y, z);
                        // Positions in unloaded chunks are skipped.
                        if (level.isLoaded(pos)) {
                            Block block = level.getBlockState(pos).getBlock();
                            String blockStr = block.toString().toLowerCase();
                            String blockName = block.getDescriptionId().toLowerCase();

                            if (Config.areDebugMessagesEnabled() && (blockStr.contains("bed") || blockName.contains("bed"))) {
                                LOGGER.info("Found bed block: {} at [{}, {}, {}]",
                                        blockStr, pos.getX(), pos.getY(), pos.getZ());
                            }

                            if (blockStr.contains("bed") || blockName.contains("bed")) {

                                // Check the villager's whole hitbox (2 blocks tall above the bed top)
                                BlockPos aboveBed = pos.above(); // First free block above bed
                                BlockState aboveState = level.getBlockState(aboveBed);
                                BlockState aboveAboveState = level.getBlockState(aboveBed.above()); // Second block above bed

                                // A block counts as passable when it is air or a state that does
                                // not occlude.
                                boolean firstBlockPassable = aboveState.isAir() || !aboveState.canOcclude();
                                boolean secondBlockPassable = aboveAboveState.isAir() || !aboveAboveState.canOcclude();

                                if (firstBlockPassable && secondBlockPassable) {
                                    // Check if this shelter has room (max 3 villagers)
                                    int currentOccupancy = shelterOccupancy.getOrDefault(aboveBed, 0);
                                    if (currentOccupancy < 3) {
                                        if (Config.areDebugMessagesEnabled()) {
                                            LOGGER.info("Found valid bed shelter at [{}, {}, {}] - Occupancy: {}/3",
                                                    pos.getX(), pos.getY(), pos.getZ(), currentOccupancy);
                                        }
                                        return Optional.of(aboveBed);
                                    } else {
                                        if (Config.areDebugMessagesEnabled()) {
                                            LOGGER.info("Bed at [{}, {}, {}] is occupied (3/3 villagers)",
                                                    pos.getX(), pos.getY(), pos.getZ());
                                        }
                                    }
                                } else {
                                    if (Config.areDebugMessagesEnabled()) {
                                        LOGGER.info("Bed at [{}, {}, {}] has no passable space above it (blocks: {} | {})",
                                                pos.getX(), pos.getY(), pos.getZ(),
                                                aboveState.getBlock(), aboveAboveState.getBlock());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (Config.areDebugMessagesEnabled()) {
            LOGGER.info("No beds found within {} block radius of villager at [{}, {}, {}]",
                    searchRadius, villagerPos.getX(), villagerPos.getY(), villagerPos.getZ());
        }
        return Optional.empty();
    }
    /**
     * For each villager still walking, freezes it once its block is within squared distance 2.25
     * of the target. Once the configured timeout passes, it teleports and freezes the villager
     * instead. Removing the start time marks the villager as sheltered, while its target stays for
     * occupancy cleanup.
     */
    private static void checkVillagersAtShelter(MinecraftServer server) {
        if (server == null) return;

        ServerLevel overworld = server.overworld();
        long currentTime = overworld.getGameTime();

        villagerShelterTargets.entrySet().removeIf(entry -> {
            UUID villagerId = entry.getKey();
            BlockPos targetPos = entry.getValue();
            if (!villagerShelterStartTime.containsKey(villagerId)) return false; // sheltered: its target stays until release
            try {
                Villager villager = (Villager) overworld.getEntity(villagerId);
                // A walking villager that cannot be found loses its target and start time here;
                // its hiding entry is left to lockHidingVillagers.
                if (villager == null) {
                    villagerShelterStartTime.remove(villagerId);
                    return true;
                }

                // distSqr between block positions is a whole number, so the 2.25 test passes at 0,
                // 1 or 2. An offset of (1, 1, 0) counts as arrived, while (1, 1, 1), at 3, does
                // not.
                double distanceSqr = villager.blockPosition().distSqr(targetPos);
                if (Config.areDebugMessagesEnabled()) {
                    LOGGER.info("Checking villager distance to shelter: {} blocks (target: within 1.5 blocks)",
                            String.format("%.2f", Math.sqrt(distanceSqr)));
                }

                if (distanceSqr <= 2.25) {
                    villager.setNoAi(true);
                    // Raised to 1200 while frozen, against the 600 set when the walk started.
                    villager.setUnhappyCounter(1200);

                    if (Config.areDebugMessagesEnabled()) {
                        LOGGER.info("Villager reached shelter at [{}, {}, {}] - AI disabled",
                                targetPos.getX(), targetPos.getY(), targetPos.getZ());
                    }

                    villagerShelterStartTime.remove(villagerId);
                    return false;
                }

                Long startTime = villagerShelterStartTime.get(villagerId);
                // The timeout counts game ticks from makeVillagerTakeCover; e.g. a start at tick
                // 1000 with a 600-tick timeout teleports at the first 40-tick pass after tick
                // 1600.
                if (startTime != null && currentTime - startTime > Config.getVillagerTimeoutTimeTicks()) {
                    // Adding 0.5 to x and z puts the villager at the centre of the target block.
                    villager.teleportTo(targetPos.getX() + 0.5, targetPos.getY(), targetPos.getZ() + 0.5);
                    villager.setNoAi(true);
                    villager.setUnhappyCounter(1200);

                    if (Config.areDebugMessagesEnabled()) {
                        LOGGER.info("Villager teleported to shelter at [{}, {}, {}] after timeout - AI disabled",
                                targetPos.getX(), targetPos.getY(), targetPos.getZ());
                    }

                    villagerShelterStartTime.remove(villagerId);
                    return false;
                }

                return false;
            } catch (Exception e) {
                // On error both the target and the start time are dropped, the same as a missing
                // villager.
                villagerShelterStartTime.remove(villagerId);
                return true;
            }
        });
    }

    /**
     * For each hiding villager that can be found, limits wind checks per villager to the in-storm
     * interval and releases it once the wind above is below the limit. Villagers not found are
     * kept for lockHidingVillagers. With the windspeed check disabled, this pass releases no one.
     */
    private static void cleanupHidingVillagers(MinecraftServer server) {
        try {
            ServerLevel overworld = server.overworld();
            long currentTime = overworld.getGameTime();

            hidingVillagers.entrySet().removeIf(entry -> {
                UUID villagerId = entry.getKey();
                try {
                    Villager villager = (Villager) overworld.getEntity(villagerId);
                    if (villager == null)
                        return false;

                    long lastCheck = lastWindCheck.getOrDefault(villagerId, 0L);
                    // Example: with an interval of 200 and a last check at 1000, nothing is
                    // checked before game time 1200. The pass runs only every 40 ticks, so the
                    // real spacing rounds up to the next pass.
                    if (currentTime - lastCheck < Config.getInStormCheckIntervalTicks())
                        return false;

                    // The time is stored before the wind lookup, so a villager that stays hidden
                    // waits a full interval before the next check.
                    lastWindCheck.put(villagerId, currentTime);

                    if (Config.isWindspeedCheckEnabled() && !hasDangerousWinds(overworld, villager.blockPosition())) {
                        if (Config.areDebugMessagesEnabled()) {
                            LOGGER.info("Villager stood up at [{}, {}] - Winds calmed down",
                                    villager.blockPosition().getX(), villager.blockPosition().getZ());
                        }

                        // releaseVillager leaves hidingVillagers alone; returning true here is
                        // what removes that entry.
                        releaseVillager(overworld, villagerId);
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    // An error drops only the hiding entry, and the other maps keep this
                    // villager's data.
                    return true;
                }
            });
        } catch (Exception e) {
            System.err.println("Error in cleanupHidingVillagers: " + e.getMessage());
        }
    }

    /**
     * Switches AI back on, clears panic and unhappiness, and restores the backed-up memories. It
     * then clears every per-villager map except hidingVillagers, which the caller removes. If the
     * entity is not found, only the maps are cleared.
     */
    private static void releaseVillager(ServerLevel level, UUID villagerId) {
        try {
            Villager villager = (Villager) level.getEntity(villagerId);
            if (villager != null) {
                villager.setNoAi(false);
                villager.setUnhappyCounter(0);

                Brain<Villager> brain = villager.getBrain();
                brain.setMemory(MemoryModuleType.IS_PANICKING, false);

                VillagerData villagerData = villagerDataBackup.get(villagerId);
                if (villagerData != null) {
                    // Only memories present in the backup are written back; any the villager
                    // lacked at backup time are left as they are now.
                    villagerData.jobSite().ifPresent(
                            globalpos -> brain.setMemory(MemoryModuleType.JOB_SITE, globalpos));
                    villagerData.meetingPoint().ifPresent(
                            globalpos -> brain.setMemory(MemoryModuleType.MEETING_POINT, globalpos));
                    villagerData.home().ifPresent(globalpos -> brain.setMemory(MemoryModuleType.HOME, globalpos));
                    villagerDataBackup.remove(villagerId);
                }

                if (Config.areDebugMessagesEnabled()) {
                    LOGGER.info("Villager stood up - storm passed! Normal behavior restored.");
                }
            }

            // Clean up all tracking maps for this villager
            lastWindCheck.remove(villagerId);
            cleanupShelterOccupancy(villagerId); // needs the shelter target, so before removing it
            villagerShelterTargets.remove(villagerId);
            villagerShelterStartTime.remove(villagerId);

        } catch (Exception e) {
            System.err.println("Error releasing villager: " + e.getMessage());
        }
    }

    /**
     * Frees one slot at the villager's shelter spot. It does nothing when the villager has no
     * target or the count is already 0, so the count never goes below zero. It must run before the
     * target entry is removed.
     */
    private static void cleanupShelterOccupancy(UUID villagerId) {
        BlockPos shelterPos = villagerShelterTargets.get(villagerId);
        if (shelterPos != null) {
            int currentOccupancy = shelterOccupancy.getOrDefault(shelterPos, 0);
            if (currentOccupancy > 0) {
                shelterOccupancy.put(shelterPos, currentOccupancy - 1);
                if (Config.areDebugMessagesEnabled()) {
                    LOGGER.info("Shelter occupancy reduced at [{}, {}, {}] - Now: {}/3",
                            shelterPos.getX(), shelterPos.getY(), shelterPos.getZ(), currentOccupancy - 1);
                }
            }
        }
    }
}
