// Stand-in for Minecraft's ChatType: how a kind of chat line is decorated; Bound ties it to a sender name.
package net.minecraft.network.chat;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record ChatType(ChatTypeDecoration chat, ChatTypeDecoration narration) {
    public static final ResourceKey<ChatType> CHAT = ResourceKey.create(Registries.CHAT_TYPE, ResourceLocation.withDefaultNamespace("chat"));

    /** The vanilla player chat type. */
    public static void bootstrap(net.minecraft.core.Registry<ChatType> registry) {
        // Only the plain chat type is registered here; the game's bootstrap also registers other
        // chat types, such as those for say, emote and team messages.
        registry.registerValue(CHAT, new ChatType(ChatTypeDecoration.withSender("chat.type.text"), ChatTypeDecoration.withSender("chat.type.text.narrate")));
    }

    public static Bound bind(ResourceKey<ChatType> type, RegistryAccess registries, Component name) {
        return new Bound(registries.registryOrThrow(Registries.CHAT_TYPE).getHolderOrThrow(type), name);
    }

    public record Bound(Holder<ChatType> chatType, Component name, Optional<Component> targetName) {
        public Bound(Holder<ChatType> chatType, Component name) { this(chatType, name, Optional.empty()); }

        public Component decorate(Component content) { return chatType.value().chat().decorate(content, this); }
    }
}
