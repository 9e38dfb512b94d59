package dev.arcana.magic.earthprison;

/// The prison's numbers.
public final class EarthPrisonBalance {
    public static final String SPELL = "arcana:earth_prison";

    /// Shell radius: the walls stand this far from the center.
    public static final int RADIUS = 3;
    /// Interior height.
    public static final int HEIGHT = 4;

    /// The highest hardening.
    public static final int MAX_HARDENING = 12;

    /// Spell range.
    public static final double RANGE = 40.0D;

    private EarthPrisonBalance() {
    }

    /// Hardening from practice, raised to 11 at tier 1 and to the maximum at tier 2 and above.
    public static int hardening(int practice, int tier) {
        // Practice counts only at tier 0, capped at 10; 11 and 12 come only from tiers. Practice
        // 15 at tier 0 gives 10.
        return tier >= 2 ? MAX_HARDENING : tier == 1 ? 11 : Math.clamp(practice, 0, 10);
    }

    /// Block hardness for a hardening.
    public static float hardness(int hardening) {
        int h = Math.clamp(hardening, 0, MAX_HARDENING);
        // Below 11 the curve is 2 + 0.2h²: hardening 10 gives 22, then 32 and 50 for the top two.
        return h == MAX_HARDENING ? 50.0F : h == 11 ? 32.0F : 2.0F + h * h * 0.2F;
    }

    public static float resistance(int hardening) {
        // Hardening 10 gives 6 + 300 = 306; the maximum jumps to 1200. Input is not clamped here.
        return hardening == MAX_HARDENING ? 1200.0F : 6 + hardening * hardening * 3;
    }

    /// Minimum pickaxe grade to harvest: 0 any, 1 stone, 2 iron, 3 diamond.
    public static int pickaxeGrade(int hardening) {
        return hardening == MAX_HARDENING ? 3 : hardening >= 8 ? 2 : hardening >= 4 ? 1 : 0;
    }

    /// Whether a spell blast of the given tier may break a wall of this hardening.
    public static boolean allowsSpellBlast(int hardening, int tier) {
        // Tier 0 blasts break walls up to 7, tier 1 up to 11, and only tier 2 breaks the maximum.
        return tier >= (hardening == MAX_HARDENING ? 2 : hardening >= 8 ? 1 : 0);
    }

    /// The wall's texture for a hardening.
    public static String texture(int hardening) {
        return hardening == MAX_HARDENING ? "obsidian"
                : hardening >= 8 ? "deepslate_tiles"
                : hardening >= 4 ? "polished_tuff" : "stone_bricks";
    }
}
