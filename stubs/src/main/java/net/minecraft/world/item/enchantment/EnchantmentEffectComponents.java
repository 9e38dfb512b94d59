// Stand-in for Minecraft's EnchantmentEffectComponents: the kinds of effect an enchantment can carry.
package net.minecraft.world.item.enchantment;

import java.util.List;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.enchantment.effects.EnchantmentAttributeEffect;

public final class EnchantmentEffectComponents {
    public static final DataComponentType<List<EnchantmentAttributeEffect>> ATTRIBUTES = new DataComponentType<>("minecraft:attributes", null, null);

    /** Added to melee damage, by level. */
    public static final DataComponentType<List<LevelBasedValue>> DAMAGE = new DataComponentType<>("minecraft:damage", null, null);
    /** Added to knockback, by level. */
    public static final DataComponentType<List<LevelBasedValue>> KNOCKBACK = new DataComponentType<>("minecraft:knockback", null, null);

    private EnchantmentEffectComponents() {}
}
