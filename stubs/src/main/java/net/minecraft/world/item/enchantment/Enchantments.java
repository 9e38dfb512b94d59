// Stand-in for Minecraft's Enchantments: the vanilla enchantment keys, and the definitions put into the enchantment registry.
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

public final class Enchantments {
    public static final ResourceKey<Enchantment> PROTECTION = key("protection");
    public static final ResourceKey<Enchantment> FIRE_PROTECTION = key("fire_protection");
    public static final ResourceKey<Enchantment> FEATHER_FALLING = key("feather_falling");
    public static final ResourceKey<Enchantment> BLAST_PROTECTION = key("blast_protection");
    public static final ResourceKey<Enchantment> PROJECTILE_PROTECTION = key("projectile_protection");
    public static final ResourceKey<Enchantment> RESPIRATION = key("respiration");
    public static final ResourceKey<Enchantment> AQUA_AFFINITY = key("aqua_affinity");
    public static final ResourceKey<Enchantment> THORNS = key("thorns");
    public static final ResourceKey<Enchantment> DEPTH_STRIDER = key("depth_strider");
    public static final ResourceKey<Enchantment> FROST_WALKER = key("frost_walker");
    public static final ResourceKey<Enchantment> BINDING_CURSE = key("binding_curse");
    public static final ResourceKey<Enchantment> SOUL_SPEED = key("soul_speed");
    public static final ResourceKey<Enchantment> SWIFT_SNEAK = key("swift_sneak");
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> SMITE = key("smite");
    public static final ResourceKey<Enchantment> BANE_OF_ARTHROPODS = key("bane_of_arthropods");
    public static final ResourceKey<Enchantment> KNOCKBACK = key("knockback");
    public static final ResourceKey<Enchantment> FIRE_ASPECT = key("fire_aspect");
    public static final ResourceKey<Enchantment> LOOTING = key("looting");
    public static final ResourceKey<Enchantment> SWEEPING_EDGE = key("sweeping_edge");
    public static final ResourceKey<Enchantment> EFFICIENCY = key("efficiency");
    public static final ResourceKey<Enchantment> SILK_TOUCH = key("silk_touch");
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");
    public static final ResourceKey<Enchantment> FORTUNE = key("fortune");
    public static final ResourceKey<Enchantment> POWER = key("power");
    public static final ResourceKey<Enchantment> PUNCH = key("punch");
    public static final ResourceKey<Enchantment> FLAME = key("flame");
    public static final ResourceKey<Enchantment> INFINITY = key("infinity");
    public static final ResourceKey<Enchantment> LUCK_OF_THE_SEA = key("luck_of_the_sea");
    public static final ResourceKey<Enchantment> LURE = key("lure");
    public static final ResourceKey<Enchantment> LOYALTY = key("loyalty");
    public static final ResourceKey<Enchantment> IMPALING = key("impaling");
    public static final ResourceKey<Enchantment> RIPTIDE = key("riptide");
    public static final ResourceKey<Enchantment> CHANNELING = key("channeling");
    public static final ResourceKey<Enchantment> MULTISHOT = key("multishot");
    public static final ResourceKey<Enchantment> QUICK_CHARGE = key("quick_charge");
    public static final ResourceKey<Enchantment> PIERCING = key("piercing");
    public static final ResourceKey<Enchantment> DENSITY = key("density");
    public static final ResourceKey<Enchantment> BREACH = key("breach");
    public static final ResourceKey<Enchantment> WIND_BURST = key("wind_burst");
    public static final ResourceKey<Enchantment> MENDING = key("mending");
    public static final ResourceKey<Enchantment> VANISHING_CURSE = key("vanishing_curse");

    private Enchantments() {}

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
    }

    private static Predicate<Item> items(String category) {
        return switch (category) {
            case "ARMOR" -> i -> i instanceof ArmorItem;
            case "HEAD" -> i -> i instanceof ArmorItem a && a.getType() == ArmorItem.Type.HELMET;
            case "LEGS" -> i -> i instanceof ArmorItem a && a.getType() == ArmorItem.Type.LEGGINGS;
            case "FEET" -> i -> i instanceof ArmorItem a && a.getType() == ArmorItem.Type.BOOTS;
            // Only armor passes here, so Curse of Binding fits fewer items than in Minecraft,
            // whose equippable set also takes elytra and carved pumpkins.
            case "EQUIPPABLE" -> i -> i instanceof ArmorItem;
            case "SHARP" -> i -> i instanceof SwordItem || i instanceof AxeItem;
            // Only swords pass, so Fire Aspect fits fewer items than in Minecraft, which also
            // allows the mace.
            case "SWORD", "FIRE_ASPECT" -> i -> i instanceof SwordItem;
            // DiggerItem leaves out shears, which can take Efficiency in Minecraft.
            case "MINING" -> i -> i instanceof DiggerItem;
            // Takes any item that has a durability limit, but Minecraft's Curse of Vanishing also
            // fits items without one, such as compasses and carved pumpkins.
            case "DURABILITY", "VANISHABLE" -> i -> i.components().has(DataComponents.MAX_DAMAGE);
            case "BOW" -> i -> i instanceof BowItem;
            case "CROSSBOW" -> i -> i instanceof CrossbowItem;
            case "TRIDENT" -> i -> i instanceof TridentItem;
            case "MACE" -> i -> i instanceof MaceItem;
            // "NONE" ends up here, so Luck of the Sea and Lure fit no item at all, unlike
            // Minecraft, where fishing rods take them.
            default -> i -> false;
        };
    }

    private static List<EquipmentSlot> slots(String group) {
        return switch (group) {
            case "ARMOR" -> List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET);
            case "HEAD" -> List.of(EquipmentSlot.HEAD);
            case "LEGS" -> List.of(EquipmentSlot.LEGS);
            case "FEET" -> List.of(EquipmentSlot.FEET);
            case "MAINHAND" -> List.of(EquipmentSlot.MAINHAND);
            default -> List.of(EquipmentSlot.values());
        };
    }

    /**
     * Only Sharpness and Knockback get effects here, and every other enchantment gets an empty
     * effect map, unlike Minecraft, where each carries its own effects.
     */
    private static Map<net.minecraft.core.component.DataComponentType<?>, Object> effects(ResourceKey<Enchantment> key) {
        if (key == SHARPNESS) return Map.of(EnchantmentEffectComponents.DAMAGE, List.of(LevelBasedValue.perLevel(1.0F, 0.5F)));
        if (key == KNOCKBACK) return Map.of(EnchantmentEffectComponents.KNOCKBACK, List.of(LevelBasedValue.perLevel(1.0F)));
        return Map.of();
    }

    private record Row(ResourceKey<Enchantment> key, int weight, int max, int minBase, int minPer, int maxBase, int maxPer,
                       String category, String slots, boolean treasure, String group) {
    }

    /** Puts the vanilla enchantments into the (empty) enchantment registry and binds the curse and enchanting-table tags. */
    public static void bootstrap(Registry<Enchantment> registry) {
        List<Row> rows = List.of(
                new Row(PROTECTION, 10, 4, 1, 11, 12, 11, "ARMOR", "ARMOR", false, "prot"),
                new Row(FIRE_PROTECTION, 5, 4, 10, 8, 18, 8, "ARMOR", "ARMOR", false, "prot"),
                new Row(FEATHER_FALLING, 5, 4, 5, 6, 11, 6, "FEET", "FEET", false, null),
                new Row(BLAST_PROTECTION, 2, 4, 5, 8, 13, 8, "ARMOR", "ARMOR", false, "prot"),
                new Row(PROJECTILE_PROTECTION, 5, 4, 3, 6, 9, 6, "ARMOR", "ARMOR", false, "prot"),
                new Row(RESPIRATION, 2, 3, 10, 10, 40, 10, "HEAD", "HEAD", false, null),
                new Row(AQUA_AFFINITY, 2, 1, 1, 0, 41, 0, "HEAD", "HEAD", false, null),
                new Row(THORNS, 1, 3, 10, 20, 60, 20, "ARMOR", "ARMOR", false, null),
                new Row(DEPTH_STRIDER, 2, 3, 10, 10, 25, 10, "FEET", "FEET", false, "boots"),
                new Row(FROST_WALKER, 2, 2, 10, 10, 25, 10, "FEET", "FEET", true, "boots"),
                new Row(BINDING_CURSE, 1, 1, 25, 0, 50, 0, "EQUIPPABLE", "ARMOR", true, null),
                new Row(SOUL_SPEED, 1, 3, 10, 10, 25, 10, "FEET", "FEET", true, null),
                new Row(SWIFT_SNEAK, 1, 3, 25, 25, 75, 25, "LEGS", "LEGS", true, null),
                new Row(SHARPNESS, 10, 5, 1, 11, 21, 11, "SHARP", "MAINHAND", false, "damage"),
                new Row(SMITE, 5, 5, 5, 8, 25, 8, "SHARP", "MAINHAND", false, "damage"),
                new Row(BANE_OF_ARTHROPODS, 5, 5, 5, 8, 25, 8, "SHARP", "MAINHAND", false, "damage"),
                new Row(KNOCKBACK, 5, 2, 5, 20, 55, 20, "SWORD", "MAINHAND", false, null),
                new Row(FIRE_ASPECT, 2, 2, 10, 20, 60, 20, "FIRE_ASPECT", "MAINHAND", false, null),
                new Row(LOOTING, 2, 3, 15, 9, 65, 9, "SWORD", "MAINHAND", false, null),
                new Row(SWEEPING_EDGE, 2, 3, 5, 9, 20, 9, "SWORD", "MAINHAND", false, null),
                new Row(EFFICIENCY, 10, 5, 1, 10, 51, 10, "MINING", "MAINHAND", false, null),
                new Row(SILK_TOUCH, 1, 1, 15, 0, 65, 0, "MINING", "MAINHAND", false, "mining"),
                new Row(UNBREAKING, 5, 3, 5, 8, 55, 8, "DURABILITY", "ANY", false, null),
                new Row(FORTUNE, 2, 3, 15, 9, 65, 9, "MINING", "MAINHAND", false, "mining"),
                new Row(POWER, 10, 5, 1, 10, 16, 10, "BOW", "MAINHAND", false, null),
                new Row(PUNCH, 2, 2, 12, 20, 37, 20, "BOW", "MAINHAND", false, null),
                new Row(FLAME, 2, 1, 20, 0, 50, 0, "BOW", "MAINHAND", false, null),
                new Row(INFINITY, 1, 1, 20, 0, 50, 0, "BOW", "MAINHAND", false, "bow"),
                new Row(LUCK_OF_THE_SEA, 2, 3, 15, 9, 65, 9, "NONE", "MAINHAND", false, null),
                new Row(LURE, 2, 3, 15, 9, 65, 9, "NONE", "MAINHAND", false, null),
                new Row(LOYALTY, 5, 3, 12, 7, 50, 0, "TRIDENT", "MAINHAND", false, null),
                new Row(IMPALING, 2, 5, 1, 8, 21, 8, "TRIDENT", "MAINHAND", false, null),
                new Row(RIPTIDE, 2, 3, 17, 7, 50, 0, "TRIDENT", "MAINHAND", false, "riptide"),
                new Row(CHANNELING, 1, 1, 25, 0, 50, 0, "TRIDENT", "MAINHAND", false, "riptide"),
                new Row(MULTISHOT, 2, 1, 20, 0, 50, 0, "CROSSBOW", "MAINHAND", false, "crossbow"),
                new Row(QUICK_CHARGE, 5, 3, 12, 20, 50, 0, "CROSSBOW", "MAINHAND", false, null),
                new Row(PIERCING, 10, 4, 1, 10, 50, 0, "CROSSBOW", "MAINHAND", false, "crossbow"),
                new Row(DENSITY, 5, 5, 5, 8, 25, 8, "MACE", "MAINHAND", false, "damage"),
                new Row(BREACH, 2, 4, 15, 9, 65, 9, "MACE", "MAINHAND", false, "damage"),
                new Row(WIND_BURST, 2, 3, 15, 9, 65, 9, "MACE", "MAINHAND", true, null),
                new Row(MENDING, 2, 1, 25, 25, 75, 25, "DURABILITY", "ANY", true, "bow"),
                new Row(VANISHING_CURSE, 1, 1, 25, 0, 50, 0, "VANISHABLE", "ANY", true, null));
        Map<String, Set<ResourceKey<Enchantment>>> groups = new HashMap<>();
        // Exclusivity comes only from a shared group, and Loyalty is in none, so Loyalty and
        // Riptide can be combined here, unlike Minecraft, where they exclude each other.
        for (Row r : rows) if (r.group() != null) groups.computeIfAbsent(r.group(), g -> new HashSet<>()).add(r.key());
        List<Holder<Enchantment>> table = new ArrayList<>();
        List<Holder<Enchantment>> curses = new ArrayList<>();
        for (Row r : rows) {
            Set<ResourceKey<Enchantment>> exclusive = new HashSet<>(r.group() == null ? Set.of() : groups.get(r.group()));
            exclusive.remove(r.key());
            // The one predicate serves as both supported and primary items, so axes count as
            // primary for Sharpness, Smite and Bane of Arthropods and can get them at the
            // enchanting table, unlike Minecraft, where only swords are primary for these.
            Enchantment e = new Enchantment(Component.translatable("enchantment.minecraft." + r.key().location().getPath()),
                    new Enchantment.EnchantmentDefinition(items(r.category()), items(r.category()), r.weight(), r.max(),
                            new Enchantment.Cost(r.minBase(), r.minPer()), new Enchantment.Cost(r.maxBase(), r.maxPer()),
                            Math.max(1, 8 / r.weight()), slots(r.slots())),
                    Set.copyOf(exclusive), effects(r.key()));
            Holder.Reference<Enchantment> h = registry.registerValue(r.key(), e);
            if (r.key().location().getPath().endsWith("_curse")) curses.add(h);
            else if (!r.treasure()) table.add(h);
        }
        // Only the curse and enchanting-table tags are bound here, while Minecraft defines further
        // enchantment tags, such as those for trading and treasure.
        if (registry instanceof MappedRegistry<Enchantment> mapped) {
            mapped.bindTag(EnchantmentTags.CURSE, curses);
            mapped.bindTag(EnchantmentTags.IN_ENCHANTING_TABLE, table);
        }
    }
}
