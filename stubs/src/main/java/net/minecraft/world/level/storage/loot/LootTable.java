// Stand-in for Minecraft's LootTable: its pools; rolling it gathers what each pool gives, then NeoForge's global loot modifiers.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike NeoForge's table, which refuses pools once frozen after loading, this stub refuses them
 * only on EMPTY and reads data-pack JSON by hand rather than through the loot table codec.
 */
public class LootTable {
    public static final LootTable EMPTY = new LootTable();
    private final List<LootPool> pools = new ArrayList<>();

    // NeoForge: tables are open to LootTableLoadEvent handlers.
    public void addPool(LootPool pool) {
        if (this == EMPTY) throw new IllegalStateException("The empty loot table takes no pools");
        pools.add(pool);
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootContext context) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (LootPool pool : pools) pool.addRandomItems(out::add, context);
        return net.neoforged.neoforge.common.CommonHooks.modifyLoot(out, context);
    }

    // A table as a data pack writes it: {"pools": [{"rolls": n, "conditions": [...], "entries": [{"type": "minecraft:item",
    // "name": id}]}]}; conditions read: random_chance, survives_explosion, block_state_property. Anything else is refused.
    public static LootTable read(com.google.gson.JsonObject json) {
        LootTable table = new LootTable();
        if (!json.has("pools")) return table;
        for (com.google.gson.JsonElement p : json.getAsJsonArray("pools")) {
            com.google.gson.JsonObject pool = p.getAsJsonObject();
            LootPool.Builder builder = LootPool.lootPool();
            if (pool.has("name")) builder.name(pool.get("name").getAsString());
            // Rolls are read only as a plain number; a data pack may give a number provider object
            // such as a uniform range, which getAsFloat rejects.
            builder.setRolls(net.minecraft.world.level.storage.loot.providers.number.ConstantValue.exactly(pool.has("rolls") ? pool.get("rolls").getAsFloat() : 1.0F));
            if (pool.has("conditions")) {
                for (com.google.gson.JsonElement c : pool.getAsJsonArray("conditions")) {
                    net.minecraft.world.level.storage.loot.predicates.LootItemCondition condition = condition(c.getAsJsonObject());
                    builder.when(() -> condition);
                }
            }
            for (com.google.gson.JsonElement e : pool.getAsJsonArray("entries")) {
                com.google.gson.JsonObject entry = e.getAsJsonObject();
                // Only item entries load, with any weight, functions or conditions of the entry
                // dropped, whereas vanilla also has tag, table, alternatives and empty entries.
                if (!"minecraft:item".equals(entry.get("type").getAsString())) throw new IllegalArgumentException("Unsupported loot entry " + entry.get("type"));
                builder.add(net.minecraft.world.level.storage.loot.entries.LootItem.lootTableItem(
                        net.minecraft.core.registries.BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.parse(entry.get("name").getAsString()))));
            }
            table.addPool(builder.build());
        }
        return table;
    }

    private static net.minecraft.world.level.storage.loot.predicates.LootItemCondition condition(com.google.gson.JsonObject json) {
        String type = json.get("condition").getAsString();
        switch (type) {
            case "minecraft:survives_explosion":
                return new net.minecraft.world.level.storage.loot.predicates.ExplosionCondition();
            case "minecraft:block_state_property": {
                java.util.Map<String, String> properties = new java.util.LinkedHashMap<>();
                if (json.has("properties")) json.getAsJsonObject("properties").entrySet().forEach(p -> properties.put(p.getKey(), p.getValue().getAsString()));
                return new net.minecraft.world.level.storage.loot.predicates.LootItemBlockStatePropertyCondition(
                        net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(net.minecraft.resources.ResourceLocation.parse(json.get("block").getAsString())), properties);
            }
            default:
                return net.minecraft.world.level.storage.loot.predicates.LootItemCondition.DIRECT_CODEC
                        .parse(com.mojang.serialization.JsonOps.INSTANCE, json).getOrThrow(IllegalArgumentException::new);
        }
    }
}
