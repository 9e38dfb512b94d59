/*
 * Armor items that behave as stock armor and add three tooltip lines built from
 * WizardArmor.PER_PIECE.
 */
package dev.arcana.magic.wizard;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Stock armor behaviour plus a tooltip, so the whole set's bonus is known from any piece. */
final class WizardArmorItem extends ArmorItem {

    WizardArmorItem(Holder<ArmorMaterial> material, ArmorItem.Type type, Properties properties) {
        super(material, type, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines,
                                TooltipFlag flag) {
        // Converts the fraction to a whole percentage, rounding so 0.05 gives 5 even if the
        // product lands just below 5.
        int piece = (int) Math.round(WizardArmor.PER_PIECE * 100.0);
        lines.add(Component.translatable("item.arcana.wizard.tip.efficiency", piece)
            .withStyle(ChatFormatting.BLUE));
        lines.add(Component.translatable("item.arcana.wizard.tip.arcane", piece)
            .withStyle(ChatFormatting.BLUE));
        // Four pieces give the full-set total, 20 when PER_PIECE is 0.05.
        lines.add(Component.translatable("item.arcana.wizard.tip.set", piece * 4)
            .withStyle(ChatFormatting.GRAY));
    }
}
