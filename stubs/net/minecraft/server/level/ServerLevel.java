// Stand-in for Minecraft's ServerLevel: blocks by position (air where none was set), its entities and its game
// time. Every chunk is loaded unless unloaded by hand, which hides its entities from getEntity; nothing in it
// moves by itself.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class ServerLevel extends Level {
    private static final BlockState AIR = new BlockState(new Block("air"));

    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Set<List<Integer>> unloadedChunks = new HashSet<>();
    private long gameTime;

    public ServerLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, AIR);
    }

    public void setBlock(BlockPos pos, BlockState state) {
        blocks.put(pos, state);
    }

    public void addFreshEntity(Entity entity) {
        entities.add(entity);
    }

    public Entity getEntity(UUID id) {
        return entities.stream().filter(entity -> entity.getUUID().equals(id) && isLoaded(entity.blockPosition()))
                .findFirst().orElse(null);
    }

    /**
     * Unlike Minecraft, this still returns entities in chunks unloaded with setChunkLoaded; only
     * getEntity hides them.
     */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return entities.stream().filter(type::isInstance).map(type::cast)
                .filter(entity -> area.contains(entity.position())).toList();
    }

    public List<ServerPlayer> players() {
        return entities.stream().filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast).toList();
    }

    public boolean isLoaded(BlockPos pos) {
        return !unloadedChunks.contains(chunkOf(pos));
    }

    public void setChunkLoaded(BlockPos pos, boolean loaded) {
        if (loaded) unloadedChunks.remove(chunkOf(pos)); else unloadedChunks.add(chunkOf(pos));
    }

    private static List<Integer> chunkOf(BlockPos pos) {
        return List.of(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public long getGameTime() {
        return gameTime;
    }

    /**
     * Only the game time advances here; Minecraft's level tick also ticks entities, blocks and
     * weather.
     */
    public void tick() {
        gameTime++;
    }
}
