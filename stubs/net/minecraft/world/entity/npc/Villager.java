// Stand-in for Minecraft's Villager: its brain, whether its AI runs, and its unhappy counter.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.Brain;

public class Villager extends Entity {
    private final Brain<Villager> brain = new Brain<>();
    private boolean noAi;
    private int unhappyCounter;

    public Villager(double x, double y, double z) {
        super(x, y, z);
    }

    public Brain<Villager> getBrain() {
        return brain;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public void setUnhappyCounter(int unhappyCounter) {
        this.unhappyCounter = unhappyCounter;
    }
}
