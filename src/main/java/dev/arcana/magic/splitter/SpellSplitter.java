package dev.arcana.magic.splitter;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.ProgressionContent;
import dev.arcana.magic.progression.SpellBooks;
import dev.arcana.magic.rebirth.RebirthUnique;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * The Spell Splitter's rules: a ranked spell book is split into one book of the next lower rank,
 * sometimes two, for one arcane ink and experience levels equal to the source rank's number.
 */
public final class SpellSplitter {
    /** Chance of the bonus second book. */
    static final float BONUS = 0.5F;

    private SpellSplitter() {
    }

    /**
     * The spell a stack's book carries when it can be split, else null: the stack must be a
     * ranked book holding a catalog spell that is not unique and has a lower rank to fall to.
     */
    public static MagicCatalog.Spell source(MagicCatalog.Data catalog, ItemStack stack) {
        // A null catalog is refused before the stack is looked at.
        if (catalog == null || stack.isEmpty() || !(stack.getItem() instanceof ProgressionContent.RankedBook)) {
            return null;
        }
        MagicCatalog.Spell spell = SpellBooks.spell(catalog, SpellBooks.stored(stack));
        // Beginner books have no rank below, so they cannot be split.
        if (spell == null || RebirthUnique.isUniqueSpell(spell.id()) || spell.rank() == MagicCatalog.Rank.BEGINNER) {
            return null;
        }
        return spell;
    }

    /** The next rank down; Beginner stays Beginner. */
    public static MagicCatalog.Rank lower(MagicCatalog.Rank rank) {
        // Math.max keeps the index off -1 for the first rank.
        return MagicCatalog.Rank.values()[Math.max(0, rank.ordinal() - 1)];
    }

    /** Experience levels a split costs: the rank's number, e.g. 4 for King and 3 for Saint. */
    public static int levelCost(MagicCatalog.Rank rank) {
        // This follows Rank's declaration order, so reordering Rank changes every price.
        return rank.ordinal();
    }

    /** Spells a split may produce: the lower rank's spells that a book can carry. */
    static List<MagicCatalog.Spell> candidates(MagicCatalog.Data catalog, MagicCatalog.Spell source) {
        MagicCatalog.Rank rank = lower(source.rank());
        List<MagicCatalog.Spell> out = new ArrayList<>();
        for (MagicCatalog.Spell spell : catalog.spells()) {
            // Unique spells are left out here as well as at the source.
            if (spell.rank() == rank && !RebirthUnique.isUniqueSpell(spell.id())) {
                out.add(spell);
            }
        }
        return out;
    }

    /** The books a split yields: one always, a second at the bonus chance. Empty when nothing fits. */
    static List<ItemStack> split(MagicCatalog.Data catalog, MagicCatalog.Spell source, RandomSource random) {
        List<MagicCatalog.Spell> pool = candidates(catalog, source);
        List<ItemStack> out = new ArrayList<>();
        // With no candidate at the lower rank, the caller gets an empty list.
        if (pool.isEmpty()) {
            return out;
        }
        out.add(SpellBooks.stack(pool.get(random.nextInt(pool.size()))));
        // Each pick is drawn on its own, so the bonus book may repeat the first.
        if (random.nextFloat() < BONUS) {
            out.add(SpellBooks.stack(pool.get(random.nextInt(pool.size()))));
        }
        return out;
    }
}
