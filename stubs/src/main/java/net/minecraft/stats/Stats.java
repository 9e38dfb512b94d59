// Stand-in for Minecraft's Stats: the statistic types and custom statistics the mod awards or resets.
package net.minecraft.stats;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class Stats {
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>(BuiltInRegistries.registry(Registries.CUSTOM_STAT));
    public static final StatType<Item> ITEM_USED = new StatType<>(BuiltInRegistries.ITEM);
    public static final ResourceLocation ENCHANT_ITEM = makeCustomStat("enchant_item");
    public static final ResourceLocation TRADED_WITH_VILLAGER = makeCustomStat("traded_with_villager");
    public static final ResourceLocation TIME_SINCE_REST = makeCustomStat("time_since_rest");

    private Stats() {}

    private static ResourceLocation makeCustomStat(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        Registry.register(CUSTOM.getRegistry(), id, id);
        CUSTOM.get(id);
        return id;
    }
}
