/*
 * Picks one first spell for a profile from catalog spells that are neither rebirth-unique nor
 * already known. It draws from Beginner 80% of the time and from Intermediate otherwise when both
 * groups exist, or else from whichever one exists. It then adds the spell to the profile and
 * places it in the first blank of the first six slots.
 */
package dev.arcana.magic.server;

import dev.arcana.magic.data.MagicCatalog;

import net.minecraft.util.RandomSource;

/** Grants one random starter spell, usually of beginner rank, otherwise intermediate. */
public final class StarterSpells {
    private StarterSpells() {}

    public static final int BEGINNER_CHANCE = 80;

    public static MagicCatalog.Spell grant(MagicProfile profile, MagicCatalog.Data catalog, RandomSource random) {
        if (profile.starterGranted) { return null; }
        var eligible = catalog.spells().stream()
                .filter(spell -> !dev.arcana.magic.rebirth.RebirthUnique.isUniqueSpell(spell.id()) && !profile.spells.contains(spell.id()))
                .toList();
        var beginners = eligible.stream().filter(spell -> spell.rank() == MagicCatalog.Rank.BEGINNER).toList();
        var intermediates = eligible.stream().filter(spell -> spell.rank() == MagicCatalog.Rank.INTERMEDIATE).toList();
        // With nothing eligible, null is returned and starterGranted stays false, so a later call
        // can try again.
        if (beginners.isEmpty() && intermediates.isEmpty()) { return null; }
        var pool = beginners.isEmpty() ? intermediates
                : intermediates.isEmpty() ? beginners
                : random.nextInt(100) < BEGINNER_CHANCE ? beginners : intermediates;
        var spell = pool.get(random.nextInt(pool.size()));
        profile.spells.add(spell.id());
        for (int i = 0; i < 6; i++) {
            if (profile.slots[i].isBlank()) {
                // The new slot is selected only when the currently selected slot is empty; with no
                // blank slot the spell is learned but not placed in any slot.
                boolean selectIt = profile.slots[profile.selected].isBlank();
                profile.slots[i] = spell.id();
                if (selectIt) { profile.selected = i; }
                break;
            }
        }
        // Mark before returning so recipients cannot accidentally reroll their first gift.
        profile.starterGranted = true;
        return spell;
    }
}
