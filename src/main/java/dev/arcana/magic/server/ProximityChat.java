package dev.arcana.magic.server;

import dev.arcana.magic.prison.PrisonRealms;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;

/**
 * World chat is heard within a radius (a game rule, 300 blocks by default), except in Prison realms,
 * where a message is heard only along the chain the sender is bound to.
 */
public final class ProximityChat {
    /** The broadcast radius, in blocks. */
    public static final GameRules.Key<GameRules.IntegerValue> RADIUS = GameRules.register(
            "arcanaChatRadius", GameRules.Category.CHAT, GameRules.IntegerValue.create(300));

    /** The Prison chat type, decorated with the sender's name. */
    private static final ResourceKey<ChatType> PRISON = ResourceKey.create(Registries.CHAT_TYPE,
            ResourceLocation.fromNamespaceAndPath("arcana", "prison"));

    private ProximityChat() {
    }

    /** World chat's broadcast radius, in blocks, clamped to 0..4096. */
    public static int radius(ServerPlayer player) {
        // Clamped so a negative or huge game rule cannot disable or flood chat; squaring 4096
        // stays within int range.
        return Math.clamp(player.server.getGameRules().getInt(RADIUS), 0, 4096);
    }

    /** Does this recipient hear this sender? */
    public static boolean canHear(ServerPlayer sender, ServerPlayer recipient) {
        if (sender == recipient) return true;
        // Inside a Prison distance is ignored entirely; a sender without a chat owner is heard by
        // no one but themselves.
        if (PrisonRealms.isPrison(sender.level())) {
            // Only the chat owner and those bound to the same owner hear each other.
            UUID bondee = PrisonRealms.chatOwner(sender);
            return bondee != null && (recipient.getUUID().equals(bondee)
                    || bondee.equals(PrisonRealms.chatOwner(recipient)));
        }
        // Different dimensions never hear each other; a radius of 0 reaches only players at the
        // exact same spot.
        return sender.serverLevel() == recipient.serverLevel()
                && sender.distanceToSqr(recipient) <= radius(sender) * radius(sender);
    }

    /** The bound chat type for a Prison, carrying this sender's name. */
    public static ChatType.Bound prisonType(ServerPlayer sender) {
        return ChatType.bind(PRISON, sender.registryAccess(),
                Component.literal(sender.getGameProfile().getName()));
    }

    /** Sends a line to everyone who can hear the sender. */
    public static void speak(ServerPlayer sender, Component line) {
        // Each recipient is tested separately, so hearing need not be symmetric across a Prison
        // bond.
        for (ServerPlayer recipient : sender.server.getPlayerList().getPlayers()) {
            if (canHear(sender, recipient)) recipient.sendSystemMessage(line);
        }
    }
}
