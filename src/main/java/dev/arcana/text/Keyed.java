package dev.arcana.text;

import net.minecraft.network.chat.Component;

/**
 * Something that carries player-facing text as a {@link Component}.
 *
 * <p>Implemented by {@link Refusal}.
 */
public interface Keyed {
    /**
     * The text to show players, for rendering in whatever language the client uses.
     */
    Component text();
}
