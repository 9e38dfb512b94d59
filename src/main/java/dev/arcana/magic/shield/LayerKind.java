package dev.arcana.magic.shield;

import dev.arcana.text.ArcanaText;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The six shield layers with their tier, price, upkeep, radius band and color.
 */
public enum LayerKind {

    /**
     * Constructor order: label, tier, price, upkeep, then min, max and start radius, color and
     * maxTier; start lies inside min..max for every entry.
     */
    WARNING("Warning Line", 1, 3000, 0.2, 100, 200, 150, 0xFFB347, 0),
    MENDING("Mending", 1, 5000, 1.0, 25, 150, 100, 0x9BF07B, 0),
    AFFINITY("Affinity Ward", 1, 6000, 0.5, 100, 200, 110, 0xFFFFFF, 0),
    DEFLECTION("Deflection", 2, 12000, 1.0, 100, 200, 105, 0xD8ECFF, 2),
    SPELL("Spell Layer", 3, 15000, 0.5, 100, 150, 100, 0xB29AE8, 0),
    VEIL("Concealment Veil", 4, 30000, 3.0, 50, 150, 100, 0x4B3A8F, 0);

    public final String label;
    public final int tier;
    public final int price;
    public final double upkeep;
    /** Radius band: minimum, maximum and starting radius. */
    public final int min, max, start;
    public final int color;
    /** 0 = one-time; N = highest level the layer can be upgraded to (Deflection: 2). */
    public final int maxTier;

    LayerKind(String label, int tier, int price, double upkeep, int min, int max, int start, int color, int maxTier) {
        this.label = label;
        this.tier = tier;
        this.price = price;
        this.upkeep = upkeep;
        this.min = min;
        this.max = max;
        this.start = start;
        this.color = color;
        this.maxTier = maxTier;
    }

    /**
     * Lower-cased constant name, e.g. "warning"; of(String) matches against this form, so renaming
     * a constant changes the id it loads by.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Component labelText() {
        return switch (this) {
            case WARNING -> ArcanaText.tr("arcana.shield.layer.warning");
            case MENDING -> ArcanaText.tr("arcana.shield.layer.mending");
            case AFFINITY -> ArcanaText.tr("arcana.shield.layer.affinity");
            case DEFLECTION -> ArcanaText.tr("arcana.shield.layer.deflection");
            case SPELL -> ArcanaText.tr("arcana.shield.layer.spell");
            case VEIL -> ArcanaText.tr("arcana.shield.layer.veil");
        };
    }

    /** Price to upgrade to level {@code next}. Deflection L1 lower; L2 the full price; other layers 0. */
    public int upgradePrice(int next) {
        // Only Deflection has an upgrade cost; every other layer returns 0 whatever the level.
        if (this != DEFLECTION) return 0;
        // Any level other than 1 costs 12,000, including 0 or values above maxTier; callers bound
        // the level.
        return next == 1 ? 8_000 : 12_000;
    }

    /**
     * Exact, case-sensitive match on id(); returns null for an unknown or null id rather than
     * throwing.
     */
    public static LayerKind of(String id) {
        for (LayerKind k : values()) {
            if (k.id().equals(id)) return k;
        }
        return null;
    }

    /** Decode a layer by ordinal, or {@code null} when out of range. */
    public static LayerKind of(int ordinal) {
        // Declaration order defines the ordinals, so reordering the constants changes what a
        // stored ordinal decodes to.
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : null;
    }
}
