// Stand-in for Minecraft's Equipable: an item worn in an equipment slot, swapped in on use.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface Equipable {
    EquipmentSlot getEquipmentSlot();

    default Holder<SoundEvent> getEquipSound() { return SoundEvents.ARMOR_EQUIP_GENERIC; }

    /** Puts the held stack into its slot and the slot's old stack into the hand. */
    default InteractionResultHolder<ItemStack> swapWithEquipmentSlot(Item item, Level level, Player player, InteractionHand hand) {
        // TODO(data): swap via player.getItemInHand/getItemBySlot/setItemSlot once the Player stand-in has them
        return InteractionResultHolder.fail(ItemStack.EMPTY);
    }
}
