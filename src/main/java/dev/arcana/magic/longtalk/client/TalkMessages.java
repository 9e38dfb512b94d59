/*
 * Keeps per-counterpart chat history on the client, built from the JSON of TALK_MESSAGE notices
 * and read by TalkScreen.
 */
package dev.arcana.magic.longtalk.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class TalkMessages {
    /**
     * Insertion order doubles as recency, because receive removes a conversation and puts it back,
     * which moves it to the end.
     */
    private static final Map<UUID, ArrayDeque<Component>> HISTORY = new LinkedHashMap<>();

    private TalkMessages() {}

    public static void receive(String json) {
        JsonObject data = JsonParser.parseString(json).getAsJsonObject();
        UUID other = UUID.fromString(data.get("other").getAsString());
        String name = data.get("name").getAsString();
        String text = data.get("text").getAsString();
        boolean outgoing = data.get("outgoing").getAsBoolean();
        // Removing before re-adding at 187 makes this conversation the newest entry.
        ArrayDeque<Component> messages = HISTORY.remove(other);
        if (messages == null) messages = new ArrayDeque<>();
        MutableComponent said = Component.literal(text).withStyle(ChatFormatting.WHITE);
        messages.add((outgoing ? Component.translatable("arcana.screen.talk.line.own", said)
                : Component.translatable("arcana.screen.talk.line.other", Component.literal(name), said))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        while (messages.size() > 32) messages.removeFirst();
        HISTORY.put(other, messages);
        // Caps history at 64 conversations: a 65th evicts the one that has gone longest without a
        // message. Each conversation also keeps only its last 32 lines.
        while (HISTORY.size() > 64) {
            UUID oldest = HISTORY.keySet().iterator().next();
            HISTORY.remove(oldest);
        }
        // Lets an open screen jump back to the newest lines when this conversation is selected.
        if (Minecraft.getInstance().screen instanceof TalkScreen screen) screen.received(other.toString());
    }

    public static List<Component> history(String id) {
        // A blank id means no player is selected; otherwise the result is an unmodifiable copy.
        if (id.isBlank()) return List.of();
        ArrayDeque<Component> messages = HISTORY.get(UUID.fromString(id));
        return messages == null ? List.of() : List.copyOf(messages);
    }

    public static void clear() {
        HISTORY.clear();
    }
}
