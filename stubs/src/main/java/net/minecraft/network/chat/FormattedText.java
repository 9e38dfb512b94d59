// Stand-in for Minecraft's FormattedText: styled text that can be walked run by run, or read as a plain string.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    /** Visits each styled run (style merged over parentStyle); a non-empty result stops the walk. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parentStyle);

    default String getString() {
        StringBuilder out = new StringBuilder();
        visit((style, text) -> {
            out.append(text);
            return Optional.empty();
        }, Style.EMPTY);
        return out.toString();
    }

    static FormattedText of(String text) {
        return new FormattedText() {
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parentStyle) { return consumer.accept(parentStyle, text); }
        };
    }

    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
