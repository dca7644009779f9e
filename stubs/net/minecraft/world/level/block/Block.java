// Stand-in for Minecraft's Block: a kind of block, known by its name.
package net.minecraft.world.level.block;

public class Block {
    private final String name;

    public Block(String name) {
        this.name = name;
    }

    public String getDescriptionId() {
        return "block.minecraft." + name;
    }

    @Override
    public String toString() {
        return "Block{minecraft:" + name + "}";
    }
}
