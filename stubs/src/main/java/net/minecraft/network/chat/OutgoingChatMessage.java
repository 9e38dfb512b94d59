// Stand-in for Minecraft's OutgoingChatMessage: a chat line on its way to players (a player's, or a system one).
package net.minecraft.network.chat;

public interface OutgoingChatMessage {
    Component content();

    static OutgoingChatMessage create(PlayerChatMessage message) {
        return message.link().sender().getMostSignificantBits() == 0L && message.link().sender().getLeastSignificantBits() == 0L
                ? new Disguised(message.decoratedContent()) : new Player(message);
    }

    record Player(PlayerChatMessage message) implements OutgoingChatMessage {
        public Component content() { return message.decoratedContent(); }
    }

    record Disguised(Component content) implements OutgoingChatMessage {
    }
}
