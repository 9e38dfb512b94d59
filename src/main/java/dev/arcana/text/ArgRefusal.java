package dev.arcana.text;

import net.minecraft.network.chat.Component;

/**
 * A typed builder refusal: carries its rendering ([text], a translatable), while [getMessage] still
 * speaks the en_us phrasing for anything that only reads exceptions (logs, tests, tooling). Part of
 * the [Keyed] contract — players see the component, never the English
 * (docs/localization.md).
 */
public final class ArgRefusal extends IllegalArgumentException implements Keyed {
    /**
     * Transient because components are not serializable; a deserialized refusal has a null text.
     */
    private final transient Component text;
    private volatile String english;

    private ArgRefusal(Component text) {
        // No message is stored; getMessage builds the text from the component instead.
        super((String) null);
        this.text = text;
    }

    /** A refusal phrased exactly like en_us[key] with [args] substituted — one source of wording. */
    public static ArgRefusal of(String key, Object... args) {
        return new ArgRefusal(ArcanaText.tr(key, args));
    }

    /** A refusal from a component the refusing code assembled (shared sentences, pass-through errors). */
    public static ArgRefusal of(Component text) {
        return new ArgRefusal(text == null ? Component.empty() : text);
    }

    @Override
    public Component text() {
        return text;
    }

    @Override
    public String getMessage() {
        // The English reading of the component, computed once and cached.
        String m = english;
        if (m == null) {
            english = m = ArcanaText.english(text);
        }
        return m;
    }
}
