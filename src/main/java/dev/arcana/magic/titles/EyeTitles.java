package dev.arcana.magic.titles;

import dev.arcana.magic.eyes.EyeState;
import dev.arcana.magic.eyes.Eyes;
import dev.arcana.text.ArcanaText;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Title entries granted by soul eyes.
 */
public final class EyeTitles {
    /** One color-coded Eye title. */
    public record Entry(String id, String name, String requirement, int color, boolean bold) {
        /** Resolves the lang key when available. */
        public Component nameText() {
            return TitleStyle.title(name);
        }

        /** Resolves a localized eye requirement. */
        public Component requirementText() {
            return TitleStyle.requirement(id, requirement);
        }
    }

    /**
     * The name and requirement are resolved to English once, when the class loads.
     */
    private static final Entry BEARER = new Entry("eye_bearer",
        english("arcana.title.eye_bearer"),
        english("arcana.title.eye_bearer.requirement"),
        0xC6AEFF, false);

    private EyeTitles() {
    }

    private static String english(String key) {
        return ArcanaText.english(ArcanaText.tr(key));
    }

    /** Every Eye title that exists. */
    static List<Entry> all() {
        return List.of(BEARER);
    }

    /** The bearer title when the state holds a registered Eye that is also known. */
    public static List<Entry> entries(EyeState state) {
        // One registered, known Eye is enough; more Eyes still yield the single bearer title.
        for (String id : state.set) {
            // An id in the set that is unregistered or not yet known grants nothing.
            if (Eyes.get(id) != null && state.known.contains(id)) return List.of(BEARER);
        }
        return List.of();
    }
}
