package dev.arcana.magic.eyes;

import com.mojang.authlib.GameProfile;

import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Watches every eye and tells the whole server when a carried one slips away.
 *
 * <p>The world keeps a note of every eye's place and compares the notes once a second.
 * When an eye leaves its owner, or a loose eye returns to the pool, every player sees
 * the same purple line.
 *
 * <p>Coming to carry an eye is not announced.
 */
@EventBusSubscriber(modid = "arcana")
public final class EyeNotices {
    /**
     * Where an eye was seen, by whom, and what it was called.
     *
     * <p>The name is remembered so the notice can still say whose hands the eye left
     * after it has already gone.
     */
    private record Seen(EyeRegistry.Where where, @Nullable UUID owner, Component name) {}

    /** The last place every eye was seen. Empty until the first look, which records and says nothing. */
    private static final Map<String, Seen> LAST = new HashMap<>();

    /** The first look records the truth and says nothing. */
    private static boolean primed;

    private EyeNotices() {}

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once a second, on the tick whose count leaves 7 after dividing by 20, so ticks 7,
        // 27, 47 and so on.
        if (server.getTickCount() % 20 != 7) return;
        // Any exception thrown while looking is handed to Guard under this label, so a failure
        // here does not reach the tick handler.
        Guard.run("Demon Eyes", () -> look(server));
    }

    private static void look(MinecraftServer server) {
        EyeRegistry registry = EyeRegistry.get(server);
        HeavenEyeData heaven = HeavenEyeData.get(server);

        for (Eyes.Kind kind : Eyes.ALL) {
            Seen now = place(server, registry, heaven, kind);
            // The map is keyed by the eye's id, and put hands back the previous note, which
            // becomes the one compared against.
            Seen before = LAST.put(kind.id(), now);

            // Nothing is announced on the first look after a start or a stop, or for an eye with
            // no earlier note.
            if (primed && before != null) notice(server, kind, before, now);
        }
        // This is set only after the loop, so every eye already has a note before any comparison
        // counts.
        primed = true;
    }

    /** Where one eye is right now. */
    private static Seen place(MinecraftServer server, EyeRegistry registry, HeavenEyeData heaven, Eyes.Kind kind) {
        if (kind.heavenly()) {
            // A heavenly eye is either owned, loose, or free in the pool.
            UUID owner = heaven.owner(kind.id());
            // A heavenly eye carries no recorded name, so the name comes from the online player or
            // the profile cache.
            if (owner != null) return new Seen(EyeRegistry.Where.OWNED, owner, name(server, owner, ""));
            return new Seen(heaven.isLoose(kind.id()) ? EyeRegistry.Where.LOOSE : EyeRegistry.Where.FREE,
                    null, Component.empty());
        }

        EyeRegistry.Entry entry = registry.entry(kind.id());
        // The name is worked out now, while the owner is known, because a later notice only has
        // this note to go on.
        return new Seen(entry.where(), entry.owner(),
                entry.owner() == null ? Component.empty() : name(server, entry.owner(), entry.name()));
    }

    /** Whose eye it is: the online name first, then the recorded one, then the profile cache. */
    private static Component name(MinecraftServer server, UUID id, String recorded) {
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        if (online != null) return ArcanaText.user(online.getGameProfile().getName());
        // A blank recorded name counts as none, and the profile cache is tried next.
        if (recorded != null && !recorded.isBlank()) return ArcanaText.user(recorded);

        GameProfileCache cache = server.getProfileCache();
        // When there is no cache, or the cache has no entry, the line says "someone" and names
        // nobody.
        GameProfile profile = cache == null ? null : cache.get(id).orElse(null);
        return profile == null
                ? ArcanaText.tr("arcana.eye.notice.someone")
                : ArcanaText.user(profile.getName());
    }

    private static void notice(MinecraftServer server, Eyes.Kind kind, Seen before, Seen now) {
        boolean wasCarried = before.where() == EyeRegistry.Where.OWNED;
        // The same owner still holding the eye is not a loss.
        boolean stillTheirs = now.where() == EyeRegistry.Where.OWNED
                && before.owner() != null && before.owner().equals(now.owner());
        Component eye = kind.nameText();

        // Passing from one owner to another is never announced, because the new place is still
        // OWNED.
        if (wasCarried && !stillTheirs && now.where() != EyeRegistry.Where.OWNED) {
            // One line for an eye gone back to the pool, another for one that is now loose.
            String line = now.where() == EyeRegistry.Where.FREE
                    ? "arcana.eye.notice.lost_to_pool" : "arcana.eye.notice.lost";
            broadcast(server, ArcanaText.tr(line, before.name(), eye));
        } else if (before.where() == EyeRegistry.Where.LOOSE && now.where() == EyeRegistry.Where.FREE) {
            // Nobody names the one who found it.
            broadcast(server, ArcanaText.tr("arcana.eye.notice.returned", eye));
        }
    }

    private static void broadcast(MinecraftServer server, Component text) {
        server.getPlayerList().broadcastSystemMessage(
                ArcanaText.tr("arcana.eye.notice.line", text).withStyle(ChatFormatting.DARK_PURPLE),
                /* overlay */ false);
    }

    /**
     * The notes are cleared so a server started again in the same process begins unprimed and says
     * nothing on its first look.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        LAST.clear();
        primed = false;
    }
}
