package dev.arcana.magic.ores;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Ore prices for binding spells: god-rank and summon spells each cost one item of their ore.
 */
public final class OreCosts {
    public static final String GOD = "god";
    public static final String SUMMON = "summon";

    private OreCosts() {}

    /**
     * The what field picks the message key; any value other than "summon" is treated as god.
     */
    public record Cost(Item item, int count, String what) {}

    /** Looks up a mod item, or null when it is not registered. */
    private static Item item(String id) {
        Item value = BuiltInRegistries.ITEM.get(MagicContent.id(id));
        return value == Items.AIR ? null : value;
    }

    /** Cost of binding the given spells, counting god-rank and summon spells separately. */
    public static List<Cost> of(ServerPlayer p, Collection<String> spells) {
        LinkedHashSet<String> known = MagicServer.INSTANCE.profile(p).spells;
        int god = 0, summon = 0;
        // A spell already bound costs nothing again.
        for (String id : spells) {
            // Only spells not yet bound are charged, and ids missing from the catalog are skipped,
            // so duplicates of a known spell cost nothing.
            if (known.contains(id)) continue;
            MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(id);
            if (spell == null) continue;
            if (spell.rank() == MagicCatalog.Rank.GOD) god++;
            if (spell.kind() == MagicCatalog.Kind.SUMMON) summon++;
        }
        // At most two entries: one god cost, then one summon cost.
        ArrayList<Cost> out = new ArrayList<>(2);
        Item starcore = item("starcore_fragment");
        Item wraithsilver = item("wraithsilver_ingot");
        // A spell that is both god-rank and summon is counted in both totals; a cost whose ore
        // item is unregistered is dropped, so that ore is never charged.
        if (god > 0 && starcore != null) out.add(new Cost(starcore, god, "god"));
        if (summon > 0 && wraithsilver != null) out.add(new Cost(wraithsilver, summon, "summon"));
        return out;
    }

    private static int count(ServerPlayer p, Item item) {
        int n = 0;
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    /** The missing-cost message, or null when everything is covered. */
    @Nullable
    public static Component missingText(ServerPlayer p, List<Cost> costs) {
        // Each cost is checked on its own, so the first short ore decides the message; creative
        // players and an empty list never lack anything.
        if (p.isCreative() || costs.isEmpty()) return null;
        for (Cost c : costs) {
            if (count(p, c.item()) < c.count()) {
                return ArcanaText.plural("summon".equals(c.what()) ? "arcana.ore_cost.missing.summon"
                        : "arcana.ore_cost.missing.god", c.count());
            }
        }
        return null;
    }

    /** English text of {@link #missingText}, or null when everything is covered. */
    @Nullable
    public static String missing(ServerPlayer p, List<Cost> costs) {
        Component text = missingText(p, costs);
        return text == null ? null : ArcanaText.english(text);
    }

    /** Spends the costs from the inventory; creative players pay nothing. */
    public static void pay(ServerPlayer p, List<Cost> costs) {
        if (p.isCreative()) return;
        Inventory inv = p.getInventory();
        for (Cost c : costs) {
            int left = c.count();
            // Takes from slots in inventory order until the count is met; if the inventory holds
            // too few, the rest is silently unpaid, so callers check missingText first.
            for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
                ItemStack s = inv.getItem(i);
                if (s.is(c.item())) {
                    int take = Math.min(left, s.getCount());
                    s.shrink(take);
                    left -= take;
                }
            }
            // Marked changed once per cost, even when no slot matched.
            inv.setChanged();
        }
    }

    /** The payment message, or null when nothing was spent. */
    @Nullable
    public static Component paidText(List<Cost> costs, ServerPlayer player) {
        // Mirrors pay: creative players spent nothing, so no message.
        if (player.isCreative() || costs.isEmpty()) return null;
        ArrayList<Component> parts = new ArrayList<>(costs.size());
        for (Cost c : costs) {
            parts.add(ArcanaText.plural("summon".equals(c.what()) ? "arcana.ore_cost.spent.summon"
                    : "arcana.ore_cost.spent.god", c.count()));
        }
        return ArcanaText.tr("arcana.ore_cost.spent", ArcanaText.list(parts));
    }

    /** English payment suffix with a leading space, or an empty string when nothing was spent. */
    public static String paid(List<Cost> costs, ServerPlayer p) {
        Component text = paidText(costs, p);
        // Leading space lets callers append this straight after a sentence; the empty string
        // appends nothing.
        return text == null ? "" : " " + ArcanaText.english(text);
    }
}
