/*
 * Holds the utility spell ids, sprinkler limits and the formulas that scale duration, zoom and
 * repair by mastery and tier.
 */
package dev.arcana.magic.utility;

import java.util.List;

public final class UtilityBalance {
    private UtilityBalance() {}

    public static final String BATTERY = "arcana:human_battery";
    public static final String SIGHT = "arcana:farsight";
    public static final String WATER = "arcana:watering_can";
    public static final String SPRINKLER = "arcana:sprinkler";
    public static final String REPAIR = "arcana:repair";
    public static final List<String> SPELLS =
            List.of(BATTERY, SIGHT, WATER, SPRINKLER, REPAIR);

    public static final int SPRINKLER_RADIUS = 4;
    public static final int MAX_SPRINKLERS = 512;

    public static int duration(int mastery, int tier) {
        // Tier 2 gives 7200 s and tier 1 gives 2400 s. Tier 0 gives 1200 s at mastery 10 or more,
        // else 600 s. At 20 ticks per second, tier 2 is 144000 ticks, the cap Sprinklers enforces.
        int seconds = tier >= 2 ? 7_200 : tier == 1 ? 2_400 : mastery >= 10 ? 1_200 : 600;
        return seconds * 20;
    }

    public static double zoomLimit(int mastery) {
        return mastery >= 10 ? 64.0D : 24.0D;
    }

    public static int repairPerMana(int mastery) {
        // Mastery is clamped to 0–10 and divided as an integer: mastery 5 gives 8 + 40/10 = 12,
        // and mastery 10 gives 16.
        return 8 + Math.clamp(mastery, 0, 10) * 8 / 10;
    }

    /**
     * True for the three spells listed here; the battery and farsight ids return false.
     */
    public static boolean activeSpell(String spell) {
        return WATER.equals(spell) || SPRINKLER.equals(spell) || REPAIR.equals(spell);
    }
}
