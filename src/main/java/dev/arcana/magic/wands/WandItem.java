/*
 * Defines the item for one wand or staff at one rank. The kind and rank, fixed at construction,
 * set its rarity, foil glint, registry path suffix and name colour. The hover text reads the
 * stack's rows through Wands and looks each spell up in the catalogue of the side it runs on, so a
 * tooltip built on a client uses the client's records.
 */
package dev.arcana.magic.wands;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.SpellTypes;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.client.ClientCatalog;

import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * One wand or staff at one rank. A stack's spells are read and written through {@link Wands}.
 */
public final class WandItem extends Item {
    /**
     * Other wand code reads both fields directly, such as the Mend Table's rank check and
     * WandContent.item's lookup by kind and rank.
     */
    public final Wands.Kind kind;
    public final MagicCatalog.Rank rank;

    WandItem(Wands.Kind kind, MagicCatalog.Rank rank) {
        // Rarity steps by rank order: ranks at or above EMPEROR are EPIC, ranks from SAINT up to
        // just below EMPEROR are RARE, and all lower ranks are UNCOMMON.
        super(new Properties()
                .stacksTo(1)
                .rarity(rank.ordinal() >= MagicCatalog.Rank.EMPEROR.ordinal()
                        ? Rarity.EPIC
                        : rank.ordinal() >= MagicCatalog.Rank.SAINT.ordinal() ? Rarity.RARE : Rarity.UNCOMMON)
                .fireResistant());
        this.kind = kind;
        this.rank = rank;
    }

    /**
     * Joins the kind's id and the lower-cased rank name, so a rank named SAINT ends the id in
     * "_saint". WandContent registers each item under this path.
     */
    public String id() {
        return kind.id() + "_" + rank.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Component getName(ItemStack stack) {
        // The rank is shown by the name's colour.
        return Component.translatable(getDescriptionId())
                .withStyle((UnaryOperator<Style>) s -> s.withColor(SpellTypes.color(rank)));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Glints at the same rank threshold that makes the rarity EPIC.
        return rank.ordinal() >= MagicCatalog.Rank.EMPEROR.ordinal();
    }

    /** A spell's display record for the hover line: the client's catalogue on a client, the server's elsewhere. */
    private static MagicCatalog.Spell shownSpell(String id) {
        boolean clientSide = false;
        // FMLEnvironment is read inside a try because it may fail to link outside the game. In
        // that case clientSide stays false and the server catalogue is used.
        try {
            Dist dist = FMLEnvironment.dist;
            clientSide = dist != null && dist.isClient();
        } catch (LinkageError | RuntimeException outsideTheGame) {
            // Outside the game FMLEnvironment may not link; treat that as not a client.
        }
        return clientSide ? ClientCatalog.spell(id) : MagicCatalog.INSTANCE.spell(id);
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            List<Component> tooltip,
            TooltipFlag flag
    ) {
        tooltip.add(ArcanaText.tr(
                        kind == Wands.Kind.STAFF ? "item.arcana.wand.tip.staff" : "item.arcana.wand.tip.wand",
                        ArcanaText.rank(rank))
                .withStyle(net.minecraft.ChatFormatting.GRAY));
        tooltip.add(ArcanaText.tr(
                        "item.arcana.wand.tip.holds",
                        ArcanaText.rank(Wands.capacity(rank)),
                        ArcanaText.num(Wands.slots(kind, rank)))
                .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        tooltip.add(ArcanaText.tr(
                        "item.arcana.wand.tip.wielder", ArcanaText.rank(Wands.wielder(rank)))
                .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        // The cast-time and cost cuts, as percentages.
        tooltip.add(ArcanaText.tr(
                        "item.arcana.wand.tip.bonus",
                        ArcanaText.num(Math.round(Wands.castCut(kind, rank) * 100.0)),
                        ArcanaText.num(Math.round(Wands.costCut(kind, rank) * 100.0)))
                .withStyle(net.minecraft.ChatFormatting.BLUE));
        // Rows come back in order and may be blank. The number shown for a row is its index in the
        // full list plus one, so rows ["", "x"] show x as row 2 and skip row 1.
        List<String> spells = Wands.spells(stack);
        boolean any = false;
        for (int i = 0; i < spells.size(); i++) {
            // Blank rows and rows whose spell the catalogue does not know are left out.
            MagicCatalog.Spell spell = spells.get(i).isBlank() ? null : shownSpell(spells.get(i));
            if (spell == null) continue;
            // The spells heading is added once, just before the first row that is shown. A wand
            // whose rows are all blank or unknown never gets the heading and gets the empty line
            // below instead.
            if (!any) {
                tooltip.add(ArcanaText.tr("item.arcana.wand.tip.spells").withStyle(net.minecraft.ChatFormatting.GRAY));
            }
            any = true;
            tooltip.add(ArcanaText.tr(
                            "item.arcana.wand.tip.slot",
                            ArcanaText.num(i + 1),
                            Component.literal(spell.name())
                                    .withStyle((UnaryOperator<Style>) s ->
                                            s.withColor(SpellTypes.color(spell.rank()))))
                    .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        }
        if (!any) {
            tooltip.add(
                    ArcanaText.tr("item.arcana.wand.tip.empty").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        }
    }
}
