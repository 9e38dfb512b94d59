package dev.arcana.text;

import net.minecraft.network.chat.Component;

/**
 * A refusal to do something, carrying its reason as a translatable component; the exception message is that
 * component rendered in English.
 */
public final class Refusal extends IllegalStateException implements Keyed {

    /** Not serialised. */
    private final transient Component text;

    /** The English rendering, cached by {@code getMessage}. */
    private volatile String english;

    private Refusal(Component text) {
        // No fixed message is stored; getMessage renders it on demand.
        super((String) null);
        this.text = text;
    }

    public static Refusal of(String key, Object... args) {
        return new Refusal(ArcanaText.tr(key, args));
    }

    public static Refusal of(Component text) {
        // A null component becomes empty so text() never returns null.
        return new Refusal(text == null ? Component.empty() : text);
    }

    @Override
    public Component text() { return text; }

    @Override
    public String getMessage() {
        String s = english;
        if (s == null) {
            // Two threads may both render; the results are assigned whole, so either wins.
            english = s = ArcanaText.english(text);
        }
        return s;
    }
}
