// Stand-in for PMWeather's WindEngine: reports the wind that the host set, the same everywhere.
// No weather simulation.
package dev.protomanly.pmweather.weather;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class WindEngine {
    public static Vec3 wind = new Vec3(0, 0, 0);

    public static Vec3 getWind(Vec3 position, Level level) {
        return wind;
    }
}
