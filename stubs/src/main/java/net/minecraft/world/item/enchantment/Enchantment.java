// Stand-in for Minecraft's Enchantment: description, definition (items, weight, levels, costs, slots), exclusions, effects.
package net.minecraft.world.item.enchantment;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import org.apache.commons.lang3.mutable.MutableFloat;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record Enchantment(Component description, EnchantmentDefinition definition, Set<ResourceKey<Enchantment>> exclusiveSet,
                          Map<DataComponentType<?>, Object> effects) {
    public static final int MAX_LEVEL = 255;

    public boolean isSupportedItem(ItemStack stack) { return definition.supportedItems().test(stack.getItem()); }

    public boolean isPrimaryItem(ItemStack stack) { return definition.primaryItems().test(stack.getItem()) && isSupportedItem(stack); }

    public boolean canEnchant(ItemStack stack) { return isSupportedItem(stack); }

    public boolean matchingSlot(EquipmentSlot slot) { return definition.slots().contains(slot); }

    public int getWeight() { return definition.weight(); }

    public int getMaxLevel() { return definition.maxLevel(); }

    public int getMinLevel() { return 1; }

    public int getMinCost(int level) { return definition.minCost().calculate(level); }

    public int getMaxCost(int level) { return definition.maxCost().calculate(level); }

    @SuppressWarnings("unchecked")
    public <T> List<T> getEffects(DataComponentType<List<T>> type) {
        Object list = effects.get(type);
        return list == null ? List.of() : (List<T>) list;
    }

    /**
     * Adds each DAMAGE value for the level and ignores the level, tool, target and source
     * arguments, unlike Minecraft, whose damage effects can carry conditions and can use
     * operations other than adding.
     */
    public void modifyDamage(ServerLevel level, int enchantmentLevel, ItemStack tool, Entity target, DamageSource source, MutableFloat damage) {
        for (LevelBasedValue v : getEffects(EnchantmentEffectComponents.DAMAGE)) damage.add(v.calculate(enchantmentLevel));
    }

    /**
     * Like modifyDamage, it adds each KNOCKBACK value with no condition checked, whereas
     * Minecraft's knockback effects may be conditional.
     */
    public void modifyKnockback(ServerLevel level, int enchantmentLevel, ItemStack tool, Entity target, DamageSource source, MutableFloat knockback) {
        for (LevelBasedValue v : getEffects(EnchantmentEffectComponents.KNOCKBACK)) knockback.add(v.calculate(enchantmentLevel));
    }

    public static boolean areCompatible(Holder<Enchantment> a, Holder<Enchantment> b) {
        if (a.equals(b)) return false;
        return !excludes(a, b) && !excludes(b, a);
    }

    private static boolean excludes(Holder<Enchantment> from, Holder<Enchantment> other) {
        return other.unwrapKey().map(k -> from.value().exclusiveSet().contains(k)).orElse(false);
    }

    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        MutableComponent name = enchantment.value().description().copy();
        name.withStyle(enchantment.is(EnchantmentTags.CURSE) ? ChatFormatting.RED : ChatFormatting.GRAY);
        if (level != 1 || enchantment.value().getMaxLevel() != 1) {
            name.append(" ").append(Component.translatable("enchantment.level." + level));
        }
        return name;
    }

    public record Cost(int base, int perLevelAboveFirst) {
        public int calculate(int level) { return base + perLevelAboveFirst * (level - 1); }
    }

    public record EnchantmentDefinition(Predicate<Item> supportedItems, Predicate<Item> primaryItems, int weight, int maxLevel,
                                        Cost minCost, Cost maxCost, int anvilCost, List<EquipmentSlot> slots) {
    }
}
