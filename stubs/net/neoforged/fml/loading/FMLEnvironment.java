// Stand-in for NeoForge's FMLEnvironment: the side the game runs on, set by the host before it builds the mod.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
}
