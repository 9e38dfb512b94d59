// Stand-in for Minecraft's EnchantedItemInUse: an enchanted stack, the slot it is in and who holds it.
package net.minecraft.world.item.enchantment;

import java.util.function.Consumer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record EnchantedItemInUse(ItemStack itemStack, EquipmentSlot inSlot, LivingEntity owner, Consumer<Item> onBreak) {
    public EnchantedItemInUse(ItemStack itemStack, EquipmentSlot inSlot, LivingEntity owner) {
        // This break callback does nothing; Minecraft's tells the owner.
        this(itemStack, inSlot, owner, item -> {});
    }
}
