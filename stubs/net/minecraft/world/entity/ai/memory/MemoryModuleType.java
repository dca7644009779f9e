// Stand-in for Minecraft's MemoryModuleType: the memory types that the mod reads, sets or erases.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.GlobalPos;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<GlobalPos> JOB_SITE = new MemoryModuleType<>();
    public static final MemoryModuleType<GlobalPos> POTENTIAL_JOB_SITE = new MemoryModuleType<>();
    public static final MemoryModuleType<GlobalPos> MEETING_POINT = new MemoryModuleType<>();
    public static final MemoryModuleType<GlobalPos> HOME = new MemoryModuleType<>();
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = new MemoryModuleType<>();
    public static final MemoryModuleType<Boolean> IS_PANICKING = new MemoryModuleType<>();
    /**
     * These are typed Object here, where Minecraft gives each its own value type (NEAREST_PLAYERS
     * holds a list of players, LAST_WOKEN a long); these constants are also not registered
     * anywhere.
     */
    public static final MemoryModuleType<Object> NEAREST_VISIBLE_LIVING_ENTITIES = new MemoryModuleType<>();
    public static final MemoryModuleType<Object> NEAREST_VISIBLE_ADULT = new MemoryModuleType<>();
    public static final MemoryModuleType<Object> NEAREST_PLAYERS = new MemoryModuleType<>();
    public static final MemoryModuleType<Object> NEAREST_VISIBLE_PLAYER = new MemoryModuleType<>();
    public static final MemoryModuleType<Object> NEAREST_VISIBLE_ATTACKABLE_PLAYER = new MemoryModuleType<>();
    public static final MemoryModuleType<Object> NEAREST_LIVING_ENTITIES = new MemoryModuleType<>();
    public static final MemoryModuleType<Object> INTERACTION_TARGET = new MemoryModuleType<>();
    public static final MemoryModuleType<Object> LOOK_TARGET = new MemoryModuleType<>();
    public static final MemoryModuleType<Object> TEMPTING_PLAYER = new MemoryModuleType<>();
    public static final MemoryModuleType<Object> CANT_REACH_WALK_TARGET_SINCE = new MemoryModuleType<>();
    public static final MemoryModuleType<Object> PATH = new MemoryModuleType<>();
    public static final MemoryModuleType<Object> LAST_WOKEN = new MemoryModuleType<>();
    public static final MemoryModuleType<Object> LAST_WORKED_AT_POI = new MemoryModuleType<>();
}
