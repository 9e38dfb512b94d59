/*
 * Defines a consumable item that rerolls the user's soul colour. On the server, use changes the
 * colour in the player's profile, takes one prism outside creative mode, starts a cooldown, then
 * saves, syncs and shows the new colour with an action-bar message and a chime. On the client, use
 * only reports success.
 */
package dev.arcana.magic.server;

import dev.arcana.text.ArcanaText;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Using one rerolls the player's soul colour to a different one and consumes the prism. */
public final class SoulPrismItem extends Item
{
	public SoulPrismItem() { super(new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON)); }

	@Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand)
	{
		ItemStack stack = player.getItemInHand(hand);
		// Dead or spectating players, or a prism still on cooldown, fail without using anything
		// up.
		if (!player.isAlive() || player.isSpectator() || player.getCooldowns().isOnCooldown(this)) return InteractionResultHolder.fail(stack);
		if (player instanceof ServerPlayer server)
		{
			MagicServer service = MagicServer.INSTANCE;
			MagicProfile profile = service.profile(server);
			// The current colour goes in so the roll can differ from it; the player's random
			// source supplies the numbers.
			profile.soulColor = MagicProfile.rollDifferentSoulColor(profile.soulColor, player.getRandom()::nextInt);
			// Creative players (instabuild) keep the stack.
			if (!player.getAbilities().instabuild) stack.shrink(1);
			// 40 ticks is two seconds at 20 ticks per second, and it covers every prism because it
			// is keyed on the item.
			player.getCooldowns().addCooldown(this, 40);
			player.awardStat(Stats.ITEM_USED.get(this));
			profile.save(server);
			service.sync(server, false);
			service.presence(server);
			// copy() gives a mutable component that can take the new soul colour.
			MutableComponent name = profile.soulNameText().copy().withStyle(style -> style.withColor(profile.soulColor));
			player.displayClientMessage(ArcanaText.tr("message.arcana.soul_prism", name), true);
			// A null player makes the chime audible to everyone nearby, the user included.
			level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.75F, 1.3F);
		}
		return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
	}

	@Override public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag)
	{
		lines.add(Component.translatable("item.arcana.soul_prism.use").withStyle(ChatFormatting.LIGHT_PURPLE));
		lines.add(Component.translatable("item.arcana.soul_prism.progress").withStyle(ChatFormatting.GRAY));
		lines.add(Component.translatable("item.arcana.soul_prism.consumed").withStyle(ChatFormatting.DARK_GRAY));
	}
}
