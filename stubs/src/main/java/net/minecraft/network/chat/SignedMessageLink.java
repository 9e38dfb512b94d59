// Stand-in for Minecraft's SignedMessageLink: who sent a chat message and where it sits in their chain.
package net.minecraft.network.chat;

import java.util.UUID;

public record SignedMessageLink(int index, UUID sender, UUID sessionId) {
    public static SignedMessageLink unsigned(UUID sender) { return new SignedMessageLink(0, sender, new UUID(0L, 0L)); }
}
