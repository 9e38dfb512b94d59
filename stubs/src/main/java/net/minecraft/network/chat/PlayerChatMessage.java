// Stand-in for Minecraft's PlayerChatMessage: a player's chat line with its sender link (no signatures here).
package net.minecraft.network.chat;

import java.util.UUID;

public record PlayerChatMessage(SignedMessageLink link, String signedContent, Component unsignedContent) {
    public Component decoratedContent() { return unsignedContent != null ? unsignedContent : Component.literal(signedContent); }

    public UUID sender() { return link.sender(); }
}
