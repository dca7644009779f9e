// Stand-in for Minecraft's BlockState: the block standing at a position; anything but air occludes.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        return block.getDescriptionId().equals("block.minecraft.air");
    }

    public boolean canOcclude() {
        return !isAir();
    }
}
