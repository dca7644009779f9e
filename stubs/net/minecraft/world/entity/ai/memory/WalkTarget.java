// Stand-in for Minecraft's WalkTarget: where a mob walks to, how fast, and how close is close enough.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.BlockPos;

/**
 * target is a BlockPos here; Minecraft's is a PositionTracker.
 */
public record WalkTarget(BlockPos target, float speedModifier, int closeEnoughDist) {
}
