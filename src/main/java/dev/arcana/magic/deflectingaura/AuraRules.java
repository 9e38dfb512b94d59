package dev.arcana.magic.deflectingaura;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.text.ArcanaText;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/**
 * Rules for the two auras: verdicts against attacks, attunement
 * levels, pool sizes and activations.
 */
public final class AuraRules {
    private AuraRules() {}

    public static boolean isAura(@Nullable String spell) {
        return "arcana:deflecting_aura".equals(spell) || "arcana:absorbing_aura".equals(spell);
    }

    /** Highest rank the aura stops at each evolution form. */
    public static MagicCatalog.Rank cap(int form) {
        // Forms outside 0 to 2 are clamped to the nearest end.
        return switch (Math.clamp(form, 0, 2)) {
            case 1 -> MagicCatalog.Rank.SAINT;
            case 2 -> MagicCatalog.Rank.KING;
            default -> MagicCatalog.Rank.ADVANCED;
        };
    }

    /** Outcome of an attack against an aura. */
    public enum Verdict { STOP, PASS, BREAK }

    public static Verdict verdict(boolean deflecting, int form, AuraAttack attack) {
        return verdict(deflecting, form, attack.rank(), attack.kind());
    }

    /**
     * Emperor-rank attacks and, for the deflecting aura, beams pass
     * through; attacks above the form's cap break the aura; the rest
     * are stopped.
     */
    public static Verdict verdict(boolean deflecting, int form,
                                  @Nullable MagicCatalog.Rank rank, AuraAttack.Kind kind) {
        // Depends on rank order: EMPEROR and every rank after it pass through, whatever the form.
        if (rank != null && rank.ordinal() >= MagicCatalog.Rank.EMPEROR.ordinal()) return Verdict.PASS;
        if (deflecting && kind == AuraAttack.Kind.BEAM) return Verdict.PASS;
        // An attack with no rank is always stopped, never a break.
        return rank != null && rank.ordinal() > cap(form).ordinal()
                ? Verdict.BREAK : Verdict.STOP;
    }

    public static int xp(@Nullable MagicCatalog.Rank rank) {
        if (rank == null) return 1;
        return switch (rank) {
            case BEGINNER -> 1;
            case INTERMEDIATE -> 2;
            case ADVANCED -> 4;
            case SAINT -> 8;
            case KING -> 16;
            // Ranks from EMPEROR upward give no XP; an attack with no rank gives 1.
            default -> 0;
        };
    }

    /**
     * XP thresholds: the value at index i is the least XP for level i + 1. Example: 150 XP is
     * level 4.
     */
    private static final int[] LEVELS = {0, 25, 75, 150, 300, 500, 800, 1200, 1700, 2300};
    /**
     * 10, the top level, since level 1 starts at 0 XP.
     */
    public static final int MAX_LEVEL = LEVELS.length;

    public static int level(int xp) {
        int level = 1;
        for (int i = 0; i < LEVELS.length; i++) {
            // The loop does not stop early, so the thresholds must rise for the highest one
            // reached to win.
            if (xp >= LEVELS[i]) level = i + 1;
        }
        return level;
    }

    /** The XP the next level needs, or -1 at the top. */
    public static int nextLevelXp(int xp) {
        int level = level(xp);
        // LEVELS[level] is the threshold for level + 1. Example: 30 XP is level 2, so the next
        // level needs 75.
        return level >= MAX_LEVEL ? -1 : LEVELS[level];
    }

    /* Pool maxima by evolution form, raised by 10% per attunement
     * level above 1. */
    private static final double[] POOL = {100, 140, 180};

    public static double poolMax(int form, int level) {
        return POOL[Math.clamp(form, 0, 2)]
                * (1.0 + 0.1 * (Math.clamp(level, 1, MAX_LEVEL) - 1));
    }

    /** Share of the maximum pool refilled per second while the aura is down. */
    public static final double REFILL = 0.08;

    /** Share of maximum mana paid to stop an attack with a dry aura. */
    public static final double WEAK_SHARE = 0.2;

    /** Cooldown after a shatter, in ticks. */
    public static final int SHATTER_TICKS = 200;

    /* Three activations per aura, unlocked by attunement level. */
    public record Activation(String id, String name, String aura, int level, String description) {
        public Component nameText() {
            String key = switch (id) {
                case "return" -> "arcana.aura.activation.return.name";
                case "steal" -> "arcana.aura.activation.steal.name";
                case "siphon" -> "arcana.aura.activation.siphon.name";
                case "amplify" -> "arcana.aura.activation.amplify.name";
                case "shatterback" -> "arcana.aura.activation.shatterback.name";
                case "overflow" -> "arcana.aura.activation.overflow.name";
                // Ids without a translation key fall back to the plain name.
                default -> null;
            };
            return key == null ? Component.literal(name)
                    : ArcanaText.hooked(name, ArcanaText.tr(key));
        }
    }

    public static final List<Activation> ACTIVATIONS = List.of(
            new Activation("return", "Return to Sender", "arcana:deflecting_aura", 3,
                    "Deflected shots home back at whoever cast them."),
            new Activation("amplify", "Amplify", "arcana:deflecting_aura", 6,
                    "Reflected spells return 25% stronger."),
            new Activation("shatterback", "Shatterback", "arcana:deflecting_aura", 10,
                    "A deflected spell bursts into shards that hit every enemy within 6 blocks."),
            new Activation("siphon", "Siphon", "arcana:absorbing_aura", 3,
                    "Each absorbed spell gives back 30% of its magicule cost."),
            new Activation("steal", "Spell Steal", "arcana:absorbing_aura", 6,
                    "The last absorbed spell is held: press Absorbing Aura again within 10 seconds to fire it back."),
            new Activation("overflow", "Overflow", "arcana:absorbing_aura", 10,
                    "Absorbed power charges your next spell: +30% damage a charge, up to 3."));

    @Nullable
    public static Activation activation(@Nullable String id) {
        if (id == null) return null;
        for (Activation activation : ACTIVATIONS) if (activation.id().equals(id)) return activation;
        return null;
    }

    /** True if the activation belongs to the aura and its level is reached. */
    public static boolean unlocked(String aura, String id, int level) {
        Activation activation = activation(id);
        // Also checks the aura, so a level reached on one aura cannot unlock the other aura's
        // activations.
        return activation != null && activation.aura().equals(aura) && level >= activation.level();
    }
}
