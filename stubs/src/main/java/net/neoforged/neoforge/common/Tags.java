// Stand-in for NeoForge's Tags: the shared "c:" tag keys mods use for kinds of blocks, items, entities and biomes, and NeoForge's data for them.
package net.neoforged.neoforge.common;

import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

public class Tags {
    public static class Blocks {
        public static final TagKey<Block> GLASS_BLOCKS = tag("glass_blocks");
        public static final TagKey<Block> GLASS_PANES = tag("glass_panes");
        public static final TagKey<Block> GRAVELS = tag("gravels");
        public static final TagKey<Block> NETHERRACKS = tag("netherracks");
        public static final TagKey<Block> ORES = tag("ores");
        public static final TagKey<Block> RELOCATION_NOT_SUPPORTED = tag("relocation_not_supported");
        public static final TagKey<Block> SANDS = tag("sands");
        public static final TagKey<Block> STONES = tag("stones");

        private static TagKey<Block> tag(String name) {
            return TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("c", name));
        }
    }

    public static class Items {
        public static final TagKey<Item> GEMS = tag("gems");
        public static final TagKey<Item> INGOTS = tag("ingots");
        public static final TagKey<Item> ORES = tag("ores");
        public static final TagKey<Item> RAW_MATERIALS = tag("raw_materials");

        private static TagKey<Item> tag(String name) {
            return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", name));
        }
    }

    public static class EntityTypes {
        public static final TagKey<EntityType<?>> BOSSES = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("c", "bosses"));
    }

    public static class Biomes {
        public static final TagKey<Biome> IS_DESERT = TagKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath("c", "is_desert"));
    }

    // NeoForge's own data pack (its data/c/tags files): registry -> tag -> entries ("ns:id" or "#ns:tag"), read by the tag load
    // before the classpath's files. Vanilla ids the stand-ins lack are skipped there.
    public static Map<String, Map<String, List<String>>> dataPack() {
        // These tags hold fewer entries than NeoForge's own. The glass tags list only some stained
        // colours, not all sixteen. Item c:ores lacks the copper, lapis, redstone and deepslate
        // ores, and it lacks the per-ore subtags that block c:ores uses.
        return Map.of(
                "block", Map.ofEntries(
                        Map.entry("c:ores", List.of("#c:ores/coal", "#c:ores/copper", "#c:ores/diamond", "#c:ores/emerald", "#c:ores/gold",
                                "#c:ores/iron", "#c:ores/lapis", "#c:ores/netherite_scrap", "#c:ores/quartz", "#c:ores/redstone")),
                        Map.entry("c:ores/coal", List.of("minecraft:coal_ore", "minecraft:deepslate_coal_ore")),
                        Map.entry("c:ores/copper", List.of("minecraft:copper_ore", "minecraft:deepslate_copper_ore")),
                        Map.entry("c:ores/diamond", List.of("minecraft:diamond_ore", "minecraft:deepslate_diamond_ore")),
                        Map.entry("c:ores/emerald", List.of("minecraft:emerald_ore", "minecraft:deepslate_emerald_ore")),
                        Map.entry("c:ores/gold", List.of("minecraft:gold_ore", "minecraft:deepslate_gold_ore", "minecraft:nether_gold_ore")),
                        Map.entry("c:ores/iron", List.of("minecraft:iron_ore", "minecraft:deepslate_iron_ore")),
                        Map.entry("c:ores/lapis", List.of("minecraft:lapis_ore", "minecraft:deepslate_lapis_ore")),
                        Map.entry("c:ores/netherite_scrap", List.of("minecraft:ancient_debris")),
                        Map.entry("c:ores/quartz", List.of("minecraft:nether_quartz_ore")),
                        Map.entry("c:ores/redstone", List.of("minecraft:redstone_ore", "minecraft:deepslate_redstone_ore")),
                        Map.entry("c:glass_blocks", List.of("minecraft:glass", "minecraft:tinted_glass", "minecraft:white_stained_glass",
                                "minecraft:light_blue_stained_glass", "minecraft:cyan_stained_glass", "minecraft:black_stained_glass")),
                        Map.entry("c:glass_panes", List.of("minecraft:glass_pane", "minecraft:white_stained_glass_pane",
                                "minecraft:lime_stained_glass_pane", "minecraft:cyan_stained_glass_pane")),
                        Map.entry("c:gravels", List.of("minecraft:gravel")),
                        Map.entry("c:netherracks", List.of("minecraft:netherrack")),
                        Map.entry("c:sands", List.of("minecraft:sand", "minecraft:red_sand")),
                        Map.entry("c:stones", List.of("minecraft:stone", "minecraft:andesite", "minecraft:diorite", "minecraft:granite",
                                "minecraft:tuff", "minecraft:deepslate")),
                        Map.entry("c:relocation_not_supported", List.of())),
                "item", Map.of(
                        "c:gems", List.of("minecraft:diamond", "minecraft:emerald", "minecraft:lapis_lazuli", "minecraft:amethyst_shard",
                                "minecraft:quartz", "minecraft:prismarine_crystals"),
                        "c:ingots", List.of("minecraft:iron_ingot", "minecraft:gold_ingot", "minecraft:copper_ingot", "minecraft:netherite_ingot"),
                        "c:ores", List.of("minecraft:iron_ore", "minecraft:gold_ore", "minecraft:nether_gold_ore", "minecraft:nether_quartz_ore",
                                "minecraft:ancient_debris", "minecraft:diamond_ore", "minecraft:emerald_ore", "minecraft:coal_ore"),
                        "c:raw_materials", List.of("minecraft:raw_iron", "minecraft:raw_gold", "minecraft:raw_copper")),
                "entity_type", Map.of("c:bosses", List.of("minecraft:ender_dragon", "minecraft:wither")),
                "worldgen/biome", Map.of("c:is_desert", List.of("minecraft:desert")));
    }
}
