// Stand-in for Minecraft's DimensionType: a dimension's fixed traits (height range, sky, ceiling, time, scale).
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm,
        double coordinateScale, boolean bedWorks, boolean respawnAnchorWorks, int minY, int height, int logicalHeight) {
    public static final DimensionType OVERWORLD = new DimensionType(OptionalLong.empty(), true, false, false, 1.0, true, false, -64, 384, 384);
    public static final DimensionType NETHER = new DimensionType(OptionalLong.of(18000L), false, true, true, 8.0, false, true, 0, 256, 128);
    public static final DimensionType END = new DimensionType(OptionalLong.of(6000L), false, false, false, 1.0, false, false, 0, 256, 256);

    public boolean hasFixedTime() {
        return fixedTime.isPresent();
    }

    // The sun's angle for a day time, as a fraction of a day (fixed in dimensions with fixed time).
    public float timeOfDay(long dayTime) {
        double d = ((fixedTime.orElse(dayTime) % 24000L) / 24000.0) - 0.25;
        if (d < 0) d += 1;
        double smooth = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) ((d * 2.0 + smooth) / 3.0);
    }
}
