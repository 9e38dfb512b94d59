package dev.arcana.race;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;

/**
 * An item tied to a race evolution. Its tooltip names the evolution and where
 * the item comes from, falling back to the given texts when no translation
 * exists.
 */
public final class RaceEvolutionItem extends Item {

    /**
     * This is the fallback tooltip text for the .tip key, used when no translation exists.
     */
    private final String evolution;
    /**
     * This is the fallback text for the .tip2 key, saying where the item comes from.
     */
    private final String where;

    public RaceEvolutionItem(String evolution, String where, int stack) {
        // Every evolution item is Rare. The stack size comes from the caller, and the Properties
        // builder rejects sizes outside its allowed range.
        super(new Properties().stacksTo(stack).rarity(Rarity.RARE));
        this.evolution = evolution;
        this.where = where;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
            List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatableWithFallback(getDescriptionId() + ".tip", evolution)
                .withStyle(ChatFormatting.DARK_PURPLE));
        tooltip.add(Component.translatableWithFallback(getDescriptionId() + ".tip2", where)
                .withStyle(ChatFormatting.GRAY));
        // This line has no fallback text, so a missing translation shows the raw key.
        tooltip.add(Component.translatable("item.arcana.race_evolution.tip.carry")
                .withStyle(ChatFormatting.GRAY));
    }
}
