// Stand-in for Minecraft's Equipable: an item worn in an equipment slot, swapped in on use.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface Equipable {
    EquipmentSlot getEquipmentSlot();

    default Holder<SoundEvent> getEquipSound() { return SoundEvents.ARMOR_EQUIP_GENERIC; }

    /** Puts the held stack into its slot and hands back what was worn there (a cursed piece stays on, creative keeps the held one). */
    default InteractionResultHolder<ItemStack> swapWithEquipmentSlot(Item item, Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        EquipmentSlot slot = getEquipmentSlot();
        ItemStack worn = player.getItemBySlot(slot);
        boolean cursed = worn.getEnchantments().keySet().stream().anyMatch(h -> h.is(Enchantments.BINDING_CURSE));
        if ((cursed && !player.isCreative()) || ItemStack.matches(held, worn)) return InteractionResultHolder.fail(held);
        if (!level.isClientSide()) player.awardStat(Stats.ITEM_USED.get(item));
        ItemStack back = worn.isEmpty() ? held : worn.copyAndClear();
        ItemStack put = player.isCreative() ? held.copy() : held.copyAndClear();
        player.setItemSlot(slot, put);
        return InteractionResultHolder.sidedSuccess(back, level.isClientSide());
    }
}
