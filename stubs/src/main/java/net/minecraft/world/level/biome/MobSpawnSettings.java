// Stand-in for Minecraft's MobSpawnSettings: which mobs a biome spawns, by category.
package net.minecraft.world.level.biome;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.util.random.WeightedEntry;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings(Map.of());
    private final Map<MobCategory, WeightedRandomList<SpawnerData>> spawners;

    public MobSpawnSettings(Map<MobCategory, List<SpawnerData>> spawners) {
        Map<MobCategory, WeightedRandomList<SpawnerData>> map = new EnumMap<>(MobCategory.class);
        spawners.forEach((category, list) -> map.put(category, WeightedRandomList.create(list)));
        this.spawners = map;
    }

    public WeightedRandomList<SpawnerData> getMobs(MobCategory category) {
        return spawners.getOrDefault(category, WeightedRandomList.create());
    }

    public static class SpawnerData extends WeightedEntry.IntrusiveBase {
        public final EntityType<?> type;
        public final int minCount;
        public final int maxCount;

        /**
         * Stores the type as given; Minecraft's SpawnerData replaces a MISC-category type with the
         * pig.
         */
        public SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
            super(weight);
            this.type = type;
            this.minCount = minCount;
            this.maxCount = maxCount;
        }
    }
}
