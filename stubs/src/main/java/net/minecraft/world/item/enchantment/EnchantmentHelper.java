// Stand-in for Minecraft's EnchantmentHelper: enchantment levels on stacks, table costs and weighted enchantment picks.
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getEnchantments().getLevel(enchantment);
    }

    // The highest level of the enchantment over what the entity wears and holds.
    public static int getEnchantmentLevel(Holder<Enchantment> enchantment, LivingEntity entity) {
        int best = 0;
        // Checks every equipment slot whatever the enchantment's own slots are, unlike Minecraft,
        // which only looks at the slots the enchantment applies to.
        for (EquipmentSlot slot : EquipmentSlot.values()) best = Math.max(best, getItemEnchantmentLevel(enchantment, entity.getItemBySlot(slot)));
        return best;
    }

    // The weapon's enchantments' damage effects added onto the hit's damage.
    public static float modifyDamage(net.minecraft.server.level.ServerLevel level, ItemStack tool, net.minecraft.world.entity.Entity target,
            net.minecraft.world.damagesource.DamageSource source, float damage) {
        org.apache.commons.lang3.mutable.MutableFloat out = new org.apache.commons.lang3.mutable.MutableFloat(damage);
        runIterationOnItem(tool, (enchantment, lvl) -> enchantment.value().modifyDamage(level, lvl, tool, target, source, out));
        return out.floatValue();
    }

    // The weapon's enchantments' knockback effects added onto the hit's knockback.
    public static float modifyKnockback(net.minecraft.server.level.ServerLevel level, ItemStack tool, net.minecraft.world.entity.Entity target,
            net.minecraft.world.damagesource.DamageSource source, float knockback) {
        org.apache.commons.lang3.mutable.MutableFloat out = new org.apache.commons.lang3.mutable.MutableFloat(knockback);
        runIterationOnItem(tool, (enchantment, lvl) -> enchantment.value().modifyKnockback(level, lvl, tool, target, source, out));
        return out.floatValue();
    }

    /** Stored enchantments for books, the stack's own otherwise. */
    public static ItemEnchantments getEnchantmentsForCrafting(ItemStack stack) {
        return stack.getOrDefault(stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS,
                ItemEnchantments.EMPTY);
    }

    public static void runIterationOnItem(ItemStack stack, EnchantmentVisitor visitor) {
        for (var e : stack.getEnchantments().entrySet()) visitor.accept(e.getKey(), e.getIntValue());
    }

    public static void runIterationOnItem(ItemStack stack, EquipmentSlot slot, LivingEntity entity, EnchantmentInSlotVisitor visitor) {
        if (stack.isEmpty()) return;
        // The three-argument EnchantedItemInUse gets an onBreak that does nothing, unlike
        // Minecraft, where breaking the item notifies the owner for that slot.
        EnchantedItemInUse use = new EnchantedItemInUse(stack, slot, entity);
        for (var e : stack.getEnchantments().entrySet()) {
            if (e.getKey().value().matchingSlot(slot)) visitor.accept(e.getKey(), e.getIntValue(), use);
        }
    }

    /** The enchanting table's level cost for one of its three rows, from the bookshelves around it. */
    public static int getEnchantmentCost(RandomSource random, int row, int bookshelves, ItemStack stack) {
        if (stack.getItem().getEnchantmentValue() <= 0) return 0;
        int shelves = Math.min(bookshelves, 15);
        int base = random.nextInt(8) + 1 + (shelves >> 1) + random.nextInt(shelves + 1);
        if (row == 0) return Math.max(base / 3, 1);
        return row == 1 ? base * 2 / 3 + 1 : Math.max(base, shelves * 2);
    }

    /** Rolls the enchantments an enchanting-table pick at this level gives: one weighted pick, then more while luck holds. */
    public static List<EnchantmentInstance> selectEnchantment(RandomSource random, ItemStack stack, int level, Stream<Holder<Enchantment>> pool) {
        List<EnchantmentInstance> out = new ArrayList<>();
        int value = stack.getItem().getEnchantmentValue();
        if (value <= 0) return out;
        level += 1 + random.nextInt(value / 4 + 1) + random.nextInt(value / 4 + 1);
        float spread = (random.nextFloat() + random.nextFloat() - 1.0F) * 0.15F;
        level = Mth.clamp(Math.round(level + level * spread), 1, Integer.MAX_VALUE);
        List<EnchantmentInstance> available = getAvailableEnchantmentResults(level, stack, pool);
        if (available.isEmpty()) return out;
        EnchantmentInstance first = pick(random, available);
        if (first == null) return out;
        out.add(first);
        while (random.nextInt(50) <= level) {
            EnchantmentInstance last = out.get(out.size() - 1);
            available.removeIf(candidate -> !Enchantment.areCompatible(last.enchantment, candidate.enchantment));
            if (available.isEmpty()) break;
            EnchantmentInstance next = pick(random, available);
            if (next != null) out.add(next);
            level /= 2;
        }
        return out;
    }

    public static List<EnchantmentInstance> getAvailableEnchantmentResults(int level, ItemStack stack, Stream<Holder<Enchantment>> pool) {
        List<EnchantmentInstance> out = new ArrayList<>();
        boolean book = stack.is(Items.BOOK);
        pool.filter(h -> book || h.value().isPrimaryItem(stack)).forEach(h -> {
            Enchantment e = h.value();
            for (int l = e.getMaxLevel(); l >= e.getMinLevel(); l--) {
                if (level >= e.getMinCost(l) && level <= e.getMaxCost(l)) {
                    out.add(new EnchantmentInstance(h, l));
                    break;
                }
            }
        });
        return out;
    }

    private static EnchantmentInstance pick(RandomSource random, List<EnchantmentInstance> from) {
        int total = 0;
        for (EnchantmentInstance i : from) total += i.getWeight();
        if (total <= 0) return null;
        int roll = random.nextInt(total);
        for (EnchantmentInstance i : from) {
            roll -= i.getWeight();
            if (roll < 0) return i;
        }
        return null;
    }

    @FunctionalInterface
    public interface EnchantmentVisitor {
        void accept(Holder<Enchantment> enchantment, int level);
    }

    @FunctionalInterface
    public interface EnchantmentInSlotVisitor {
        void accept(Holder<Enchantment> enchantment, int level, EnchantedItemInUse item);
    }
}
