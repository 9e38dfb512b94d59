package dev.arcana.magic.fire;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * The one place that names the five fire-magic spells, with their diagnostic feature names and
 * the per-spell UI and sound choices.
 */
public final class FireSpells {

    public static final String FIRE_GUN = "arcana:fire_gun";

    public static final String FIRE_FIST = "arcana:fire_fist";

    public static final String FIRE_PILLAR = "arcana:fire_pillar";

    public static final String CROSSFIRE_BEAM = "arcana:crossfire_beam";

    public static final String FLAME_EMPEROR = "arcana:flame_emperor";

    /** Every fire spell. */
    public static final List<String> SPELLS = List.of(FIRE_GUN, FIRE_FIST, FIRE_PILLAR, CROSSFIRE_BEAM, FLAME_EMPEROR);

    /** The feature name these spells' diagnostics use, by ability id. */
    private static final Map<String, String> FEATURES = Map.of(
            FIRE_GUN, "Fire Gun",
            FIRE_FIST, "Fire Fist",
            FIRE_PILLAR, "Fire Pillar",
            CROSSFIRE_BEAM, "Crossfire Beam",
            FLAME_EMPEROR, "Flame Emperor");

    private FireSpells() {}

    /** Whether {@code id} is one of the five fire spells. */
    public static boolean owns(@Nullable String id) {
        // The feature map doubles as the set of owned ids.
        return id != null && FEATURES.containsKey(id);
    }

    /** The feature name for {@code id}; throws for an id that is not a fire spell. */
    public static String feature(String id) {
        String feature = id == null ? null : FEATURES.get(id);
        if (feature == null) {
            throw new IllegalArgumentException("Not a fire spell: " + id);
        }
        return feature;
    }

    /** Whether {@code ability} plays the charge loop: every fire spell. */
    public static boolean ownsCharge(@Nullable String ability) {
        return owns(ability);
    }

    /** Whether {@code ability} uses the fast blend: the Fire Gun only. */
    public static boolean fastBlend(@Nullable String ability) {
        return FIRE_GUN.equals(ability);
    }

    /** Whether {@code spell} is cast by pulse: the Fire Fist only. */
    public static boolean ownsPulse(@Nullable String spell) {
        return FIRE_FIST.equals(spell);
    }

    /** The cast-cost line's suffix: " per shot" for the Fire Gun, otherwise empty. */
    public static String costSuffix(@Nullable String spell) {
        return FIRE_GUN.equals(spell) ? " per shot" : "";
    }

    /**
     * The cast-opening sound name for a spell with its own charge sound, or {@code null} when the
     * spell has none or the sound is not registered.
     */
    @Nullable
    public static String openingSound(@Nullable String spell) {
        if (spell == null) {
            return null;
        }
        // The Fire Gun and Fire Fist have no opening sound and fall to the default.
        String name = switch (spell) {
            case FIRE_PILLAR -> "fire_pillar_charge";
            case CROSSFIRE_BEAM -> "crossfire_beam_charge";
            case FLAME_EMPEROR -> "flame_emperor_charge";
            default -> null;
        };
        // Checked against the built-in sound registry on each call, so an unregistered sound
        // yields null instead of a name that would not play.
        return name == null || !BuiltInRegistries.SOUND_EVENT.containsKey(
                ResourceLocation.fromNamespaceAndPath("arcana", name)) ? null : name;
    }
}
