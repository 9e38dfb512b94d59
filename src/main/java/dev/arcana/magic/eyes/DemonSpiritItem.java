/*
 * Defines an epic, fire-resistant item that stacks to 16 and always shows the enchantment glint.
 * Using it only sends the player an action-bar message from the server and returns pass, leaving
 * the stack as is. Its tooltip adds four translated lines in gray, dark purple, dark purple and
 * dark gray.
 */
package dev.arcana.magic.eyes;

import dev.arcana.text.ArcanaText;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class DemonSpiritItem extends Item {
    public DemonSpiritItem() {
        super(new Properties().stacksTo(16).rarity(Rarity.EPIC).fireResistant());
    }

    @Override public boolean isFoil(ItemStack stack) { return true; }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Only the logical server sends the message; on the client the use does nothing.
        if (!level.isClientSide) {
            player.displayClientMessage(ArcanaText.tr("arcana.eye.demon_spirit.use"), true);
        }
        // Pass hands back the held stack untouched, so the item is never used up.
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines,
                                TooltipFlag flag) {
        lines.add(Component.translatable("item.arcana.demon_spirit.tip.1")
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("item.arcana.demon_spirit.tip.2")
                .withStyle(ChatFormatting.DARK_PURPLE));
        lines.add(Component.translatable("item.arcana.demon_spirit.tip.3")
                .withStyle(ChatFormatting.DARK_PURPLE));
        lines.add(Component.translatable("item.arcana.demon_spirit.tip.4")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
