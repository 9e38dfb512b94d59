/*
 * Lets a player who has cast the long-distance talk spell hold a timed session and send short
 * private messages to one other online player. The registered spell handler calls open, which runs
 * the readiness checks, stores a Session under the caster's UUID and sends the client the
 * session's random token. send requires an address made of that token and a target UUID, checks
 * the caster and recipient again, charges mana, then delivers chat lines and JSON notices to both
 * players. Each server tick drops sessions that have expired or whose caster left, died or became
 * blocked, and server stop empties the shared map.
 */
package dev.arcana.magic.longtalk;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.progression.RankProgression;
import dev.arcana.magic.rebirth.Rebirth;
import dev.arcana.magic.server.ArcanaRules;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.wands.Wands;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.ArgRefusal;
import dev.arcana.text.Refusal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class LongDistanceTalk {
    public static final String SPELL = "arcana:long_distance_talk";
    /**
     * DURATION and the 20-tick send gap are in overworld game ticks; the client screen treats
     * DURATION / 20 as seconds, so 6000 gives a 300-second window.
     */
    public static final int DURATION = 6000, MESSAGE_COST = 2, MAX_LENGTH = 160;

    /**
     * Holds one session per caster UUID, so a new cast replaces the earlier session and its token.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private static final class Session {

        /**
         * The client must echo this random token back, and close and send compare its string form.
         */
        final UUID token = UUID.randomUUID();

        final ServerPlayer caster;

        final long expires;

        /**
         * Long.MIN_VALUE means nothing has been sent yet, which lets the first message skip the
         * cooldown.
         */
        long lastSent = Long.MIN_VALUE;

        Session(ServerPlayer player) {
            caster = player;
            // Holds an absolute tick, so a cast at game time 12000 expires at 18000.
            expires = now(player) + DURATION;
        }
    }

    private LongDistanceTalk() {}

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // The handler ignores action and index and only opens a session for the caster.
        event.enqueueWork(() -> AbilityManager.INSTANCE.events().register(SPELL, (cast, action, index) -> open(cast.caster)));
    }

    private static long now(ServerPlayer player) {
        // Reads overworld time instead of the player's own level, so every session shares one
        // clock even when the caster changes dimension.
        return player.server.overworld().getGameTime();
    }

    /**
     * Signals failure by throwing a Refusal instead of returning a flag, so open and send stop at
     * the first check that fails.
     */
    private static void ready(ServerPlayer player) {
        if (!player.isAlive() || player.isRemoved() || player.isSpectator() || player.hasDisconnected())
            throw Refusal.of("arcana.long_talk.refusal.ended");
        ArcanaRules.validate(player, SPELL);
        PrisonRealms.validateSpell(player, SPELL);
        // Passes if the spell is either learned in the caster's profile or allowed by a wand.
        if (!MagicServer.INSTANCE.profile(player).spells.contains(SPELL) && !Wands.allows(player, SPELL))
            throw Refusal.of("arcana.long_talk.refusal.forgotten");
        RankProgression.require(player, SPELL);
    }

    private static void open(ServerPlayer player) {
        ready(player);
        Session session = new Session(player);
        // put silently replaces any earlier session, which makes its token invalid for later send
        // or close calls.
        SESSIONS.put(player.getUUID(), session);
        MagicServer.notice(player, "TALK_OPEN", session.token.toString());
    }

    public static void close(ServerPlayer player, String token) {
        Session session = SESSIONS.get(player.getUUID());
        // Removes the session only when the token matches, so a close from an older screen cannot
        // end a session opened by a later cast.
        if (session != null && session.token.toString().equals(token)) SESSIONS.remove(player.getUUID());
    }

    /** Server resolves the player id; the caster supplies only token and player identity. */
    public static void send(ServerPlayer player, String address, String text) {
        ready(player);
        // The limit of -1 keeps trailing empty parts, so "token/" gives two parts with an empty
        // target, which fails UUID parsing; extra slashes give more than two parts and are refused
        // as not_cast.
        String[] parts = address.split("/", -1);
        Session session = SESSIONS.get(player.getUUID());
        // caster != player is an identity check, so a session opened by an earlier ServerPlayer
        // object for the same UUID is refused.
        if (session == null || session.caster != player || now(player) >= session.expires
                || parts.length != 2 || !session.token.toString().equals(parts[0]))
            throw Refusal.of("arcana.long_talk.refusal.not_cast");
        UUID target;
        try {
            target = UUID.fromString(parts[1]);
        } catch (IllegalArgumentException error) {
            throw ArgRefusal.of("arcana.long_talk.refusal.choose_player");
        }
        // Returns null when the UUID is not online, which is reported as offline.
        ServerPlayer recipient = player.server.getPlayerList().getPlayer(target);
        if (recipient == null || recipient.hasDisconnected())
            throw Refusal.of("arcana.long_talk.refusal.offline");
        if (recipient == player)
            throw Refusal.of("arcana.long_talk.refusal.self");
        // A recipient in a prison realm can only be reached by the player that
        // PrisonRealms.chatOwner names for them.
        if (PrisonRealms.isPrison(recipient.level()) && !player.getUUID().equals(PrisonRealms.chatOwner(recipient)))
            throw Refusal.of("arcana.long_talk.refusal.prison");
        if (recipient.getChatVisibility() != ChatVisiblity.FULL)
            throw Refusal.of("arcana.long_talk.refusal.chat_off");
        String message = text.strip();
        // Strips the text before measuring it, so surrounding whitespace does not count toward the
        // 160-char limit; text of 161 chars, or text containing a control character or code point
        // 167, is refused.
        if (message.isEmpty() || message.length() > MAX_LENGTH || message.codePoints()
                .anyMatch(c -> Character.isISOControl(c) || c == 167))
            throw ArgRefusal.of("arcana.long_talk.refusal.length", ArcanaText.num(MAX_LENGTH));
        // Enforces the 20-tick gap: after a send at tick 1000, the next one is allowed from tick
        // 1020.
        if (session.lastSent != Long.MIN_VALUE && now(player) - session.lastSent < 20)
            throw Refusal.of("arcana.long_talk.refusal.wait");
        // Mana is spent only after every other check has passed, so refused messages cost nothing,
        // and lastSent moves only once payment succeeds.
        if (!ManaPool.spend(player, MESSAGE_COST)) throw Refusal.of("arcana.long_talk.refusal.magicule",
                ArcanaText.num(MESSAGE_COST));
        session.lastSent = now(player);
        String from = player.getGameProfile().getName();
        String to = recipient.getGameProfile().getName();
        recipient.sendSystemMessage(ArcanaText.tr("arcana.long_talk.received", player.getName(), ArcanaText.user(message)
                .withStyle(ChatFormatting.WHITE)).withStyle(ChatFormatting.LIGHT_PURPLE));
        player.sendSystemMessage(ArcanaText.tr("arcana.long_talk.sent", recipient.getName(),
                ArcanaText.user(message).withStyle(ChatFormatting.WHITE))
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
        // Each side's "other" is the counterpart's UUID, so both clients store the exchange under
        // the other player, and "outgoing" decides which line format is shown.
        MagicServer.notice(recipient, "TALK_MESSAGE", MagicCatalog.JSON.toJson(Map.of(
                "other", player.getUUID(), "name", from, "text", message, "outgoing", false)));
        MagicServer.notice(player, "TALK_MESSAGE", MagicCatalog.JSON.toJson(Map.of(
                "other", recipient.getUUID(), "name", to, "text", message, "outgoing", true)));
        // Tells the caster's screen, which matches on the token, to clear its draft and stop
        // waiting.
        MagicServer.notice(player, "TALK_SENT", session.token.toString());
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // removeIf on the values view deletes entries directly from SESSIONS.
        SESSIONS.values().removeIf(session -> {
            ServerPlayer player = session.caster;
            // The != check also ends sessions whose UUID now belongs to a different player object,
            // such as after a relog.
            boolean ended = event.getServer().getPlayerList().getPlayer(player.getUUID()) != player
                    || !player.isAlive() || player.isRemoved() || player.isSpectator()
                    || player.hasDisconnected() || now(player) >= session.expires
                    || ArcanaRules.disabled(SPELL) || PrisonRealms.captured(player)
                    || PrisonRealms.isPrison(player.level()) || Rebirth.ceremonial(player);
            // TALK_END is sent only to casters who are still connected.
            if (ended && !player.hasDisconnected())
                MagicServer.notice(player, "TALK_END", session.token.toString());
            return ended;
        });
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        SESSIONS.clear();
    }
}
