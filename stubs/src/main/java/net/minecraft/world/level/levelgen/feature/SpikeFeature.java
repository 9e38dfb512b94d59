// Stand-in for Minecraft's SpikeFeature: the ten obsidian pillars around the end's centre, laid out from the level's seed.
package net.minecraft.world.level.levelgen.feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

public final class SpikeFeature {
    private SpikeFeature() {
    }

    // The pillars stand on a ring of radius 42; their sizes (radius 2..4, height 76..103) are shuffled by the seed.
    public static List<EndSpike> getSpikesForLevel(ServerLevel level) {
        List<Integer> sizes = new ArrayList<>();
        for (int i = 0; i < 10; i++) sizes.add(i);
        Collections.shuffle(sizes, new java.util.Random(RandomSource.create(level.getSeed()).nextLong() & 65535L));
        List<EndSpike> spikes = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            int x = (int) Math.floor(42.0 * Math.cos(2.0 * (-Math.PI + Math.PI / 10 * i)));
            int z = (int) Math.floor(42.0 * Math.sin(2.0 * (-Math.PI + Math.PI / 10 * i)));
            int size = sizes.get(i);
            spikes.add(new EndSpike(x, z, 2 + size / 3, 76 + size * 3));
        }
        return spikes;
    }

    public record EndSpike(int centerX, int centerZ, int radius, int height) {
        public int getCenterX() { return centerX; }
        public int getCenterZ() { return centerZ; }
        public int getRadius() { return radius; }
        public int getHeight() { return height; }
    }
}
