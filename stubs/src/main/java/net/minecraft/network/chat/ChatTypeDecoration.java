// Stand-in for Minecraft's ChatTypeDecoration: the translation pattern a chat line is wrapped in.
package net.minecraft.network.chat;

import java.util.List;

public record ChatTypeDecoration(String translationKey, List<Parameter> parameters, Style style) {
    /**
     * Only this factory exists here; the game also has direct-message and team-message factories
     * that use TARGET.
     */
    public static ChatTypeDecoration withSender(String key) {
        return new ChatTypeDecoration(key, List.of(Parameter.SENDER, Parameter.CONTENT), Style.EMPTY);
    }

    public Component decorate(Component content, ChatType.Bound bound) {
        Object[] args = new Object[parameters.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = switch (parameters.get(i)) {
                case SENDER -> bound.name();
                case TARGET -> bound.targetName().orElse(Component.empty());
                case CONTENT -> content;
            };
        }
        return Component.translatable(translationKey, args).withStyle(style);
    }

    public enum Parameter { SENDER, TARGET, CONTENT }
}
