/*
 * Holds the namespaced ids of the four arrow spells plus a modifications id. ORDER lists only the
 * four spells, so isArrowSpell returns false for MODIFICATIONS.
 */
package dev.arcana.magic.arrows;

import java.util.List;

public final class ArrowSpells {
    public static final String FIRE = "arcana:fire_arrow", WATER = "arcana:water_arrow",
            LIGHT = "arcana:light_arrow", EXPLOSION = "arcana:explosion_arrow", MODIFICATIONS = "arcana:arrow_modifications";
    public static final List<String> ORDER = List.of(FIRE, WATER, LIGHT, EXPLOSION);

    private ArrowSpells() {
    }

    public static boolean isArrowSpell(String id) {
        return ORDER.contains(id);
    }
}
