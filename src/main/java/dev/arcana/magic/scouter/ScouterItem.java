/*
 * Defines the scouter as a single, epic-rarity item that is equipped in the head slot. Using it
 * swaps it with whatever is worn there through Equipable's swap helper, and equipping plays the
 * scouter equip sound. Its tooltip adds one gray line and two green lines. The green lines embed
 * keybind components, so they show the key each player has actually bound when the tooltip is
 * displayed.
 */
package dev.arcana.magic.scouter;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** The lenses themselves. Worn in the head slot; right-click swaps them into place. The tooltip shows the player's own key bindings. */
public final class ScouterItem extends Item implements Equipable
{
	/**
	 * Limited to one per stack.
	 */
	public ScouterItem()
	{
		super(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));
	}

	@Override
	public EquipmentSlot getEquipmentSlot()
	{
		return EquipmentSlot.HEAD;
	}

	@Override
	public Holder<SoundEvent> getEquipSound()
	{
		return ScouterContent.EQUIP;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand)
	{
		return swapWithEquipmentSlot(this, level, player, hand);
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tips, TooltipFlag flag)
	{
		tips.add(Component.translatable("item.arcana.scouter.tip.read")
				.withStyle(ChatFormatting.GRAY));
		tips.add(Component.translatable("item.arcana.scouter.tip.power",
				Component.keybind("key.arcana.scouter")).withStyle(ChatFormatting.DARK_GREEN));
		tips.add(Component.translatable("item.arcana.scouter.tip.map",
				Component.keybind("key.arcana.scouter_map")).withStyle(ChatFormatting.DARK_GREEN));
	}
}
