/*
 * Sorts skills for display with three keys: unlearned before learned, then position in the fixed
 * ORDER list, then id. Skills missing from ORDER sort after all listed ones, alphabetically by id.
 */
package dev.arcana.magic.progression;

import dev.arcana.magic.data.MagicCatalog;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Display order for skills. The order is stable and independent of catalogue registration order.
 */
public final class SkillProgression {
    private static final List<String> ORDER = List.of(
            "arcana:meditation", "arcana:magicule_sense", "arcana:aura_sight",
            "arcana:magicule_control", "arcana:power_suppression", "arcana:spell_restraint",
            "arcana:rune_reading", "arcana:arrow_modifications",
            "arcana:essence_assimilation", "arcana:vessel_training", "arcana:silent_invocation",
            "arcana:deflection_bypass", "arcana:absorption_bypass",
            "arcana:super_magicule_regeneration", "arcana:soul_anchor", "arcana:ultra_magicule_regeneration",
            "arcana:experience_distillation", "arcana:ore_communion", "arcana:spring_consumption");

    private SkillProgression() {
    }

    private static int order(String id) {
        int found = ORDER.indexOf(id);
        // Unlisted ids share the position ORDER.size(), so only the id tie-break separates them.
        return found < 0 ? ORDER.size() : found;
    }

    /** Learned are present but rendered after every available rite; ties are stable by id. */
    public static List<MagicCatalog.Skill> ordered(List<MagicCatalog.Skill> skills, Set<String> learned) {
        // The learned key is 1 and the unlearned key is 0. So a learned meditation sorts after an
        // unlearned aura_sight even though meditation is first in ORDER.
        return skills.stream()
                .sorted(Comparator.comparingInt((MagicCatalog.Skill skill) -> learned.contains(skill.id()) ? 1 : 0)
                        .thenComparingInt(skill -> order(skill.id()))
                        .thenComparing(MagicCatalog.Skill::id))
                .toList();
    }
}
