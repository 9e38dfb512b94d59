package dev.arcana.magic.arts.disguise;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Nameless (style 124) and Void Coat (style 125): toggle arts that mask
 * a player's identity. Each flags the caster's profile while active and
 * broadcasts the state to every client.
 *
 * <p>A nameless player's display name and tab-list name print as an
 * obfuscated scramble. On the client, a viewer that sees through the mask
 * gets the real name with a "seen through" tag instead.
 */
@EventBusSubscriber(modid = "arcana")
public final class Disguise {
    public static final String NAMELESS = "arcana:nameless";
    public static final String COAT = "arcana:void_coat";
    public static final String FEATURE = "Disguise";

    public static final int NAMELESS_STYLE = 124;
    public static final int COAT_STYLE = 125;

    /** The scrambled name as a string, using legacy section-sign
     *  formatting codes for obfuscation. */
    public static final String SCRAMBLED = "§kNameless§r";

    /** The scramble's colour, a pale violet. */
    private static final int SCRAMBLE_COLOR = 0xB7A6E0;

    /** The client's "is this player masked?" answer, installed by client
     *  code so common code never touches client types. Defaults to false. */
    public static volatile java.util.function.Predicate<Player> clientNameless = p -> false;

    /** The client's "does the local viewer see through this player's
     *  mask?" answer, installed by client code. Defaults to false. */
    public static volatile java.util.function.Predicate<Player> clientSeesThrough = p -> false;

    private Disguise() {}

    /** The masked name as an obfuscated, coloured component, built fresh
     *  each time. */
    public static net.minecraft.network.chat.Component scrambled() {
        // A new component is built on every call so one caller restyling it cannot affect another.
        return ArcanaText.tr("arcana.disguise.scrambled")
                .withStyle(s -> s.withObfuscated(true).withColor(SCRAMBLE_COLOR));
    }

    /** Is this player nameless? Client-side the installed predicate
     *  answers; server-side the profile's passive flag. */
    public static boolean nameless(Player p) {
        if (p == null) return false;
        // The client has no profiles, so it uses the predicate installed by client code, which
        // answers false until one is installed.
        if (p.level().isClientSide()) return clientNameless.test(p);
        return p instanceof ServerPlayer sp
                && MagicServer.INSTANCE.profile(sp).passives.contains(NAMELESS);
    }

    /** Is the void coat active on this player? */
    public static boolean coated(ServerPlayer p) {
        return MagicServer.INSTANCE.profile(p).passives.contains(COAT);
    }

    /** The name a surface should print for this player: the scramble when
     *  masked and not seen through, otherwise the real name. */
    public static String shownName(Player p) {
        // Seeing through a mask only works client-side; on the server a masked player always
        // prints as the scramble.
        boolean masked = nameless(p)
                && !(p.level().isClientSide() && clientSeesThrough.test(p));
        return masked ? SCRAMBLED : p.getGameProfile().getName();
    }

    // ---- the masks (formats only; the tab-list is server-side) ---------

    /** Masks the display name. Client-side, a viewer that sees through the
     *  mask keeps the real name with a muted "seen through" tag. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void name(PlayerEvent.NameFormat event) {
        Player p = event.getEntity();
        if (!nameless(p)) return;
        if (p.level().isClientSide() && clientSeesThrough.test(p)) {
            // The viewer who sees through the mask keeps the formatted name as passed in, with a
            // tag added next to it.
            event.setDisplayname(ArcanaText.tr("arcana.disguise.seen_through", event.getDisplayname(),
                    ArcanaText.tr("arcana.disguise.seen_through.tag").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC)));
            return;
        }
        event.setDisplayname(scrambled());
    }

    /** The tab list has its own name event, so it carries its own mask:
     *  the name prints as the scramble. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tab(PlayerEvent.TabListNameFormat event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !nameless(p)) return;
        event.setDisplayName(scrambled());
    }

    // ---- replication ----------------------------------------------------

    /** Refreshes both names and broadcasts the new state; with
     *  {@code shown} the change also plays particles and sounds. */
    private static void changed(ServerPlayer p, boolean shown) {
        // Both names are refreshed so the name events above run again and apply or lift the mask.
        p.refreshDisplayName();
        p.refreshTabListName();
        // The state goes to every client, not only those nearby, because name tags and the tab
        // list are visible from anywhere.
        PacketDistributor.sendToAllPlayers(state(p));
        if (!shown) return;
        var level = p.serverLevel();
        boolean nameless = nameless(p);
        boolean coated = coated(p);
        level.sendParticles(ParticleTypes.ENCHANT, p.getX(), p.getY() + p.getBbHeight() + 0.2, p.getZ(),
                18, 0.35, 0.2, 0.35, 0.6);
        level.playSound(null, p.getX(), p.getY() + 1.0, p.getZ(), SoundEvents.BOOK_PAGE_TURN,
                SoundSource.PLAYERS, 0.8f, nameless ? 0.7f : 1.3f);
        level.playSound(null, p.getX(), p.getY() + 1.0, p.getZ(),
                coated ? SoundEvents.RESPAWN_ANCHOR_CHARGE : SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 0.55f, 1.4f);
    }

    /** The replicated state of this player's two masks. */
    static DisguisePackets.State state(ServerPlayer p) {
        return new DisguisePackets.State(p.getUUID(), nameless(p), coated(p),
                p.serverLevel().getGameTime());
    }

    /** Sends a joining player the state of every player already masked,
     *  stamped with {@code Long.MIN_VALUE / 4} instead of the game time. */
    @net.neoforged.bus.api.SubscribeEvent
    public static void login(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer joined)) return;
        // Guard.always rather than Guard.run, as in the disable hooks; the per-player loop only
        // sends states for players who have at least one mask on.
        Guard.always("Disguise", joined, () -> {
            for (var other : joined.server.getPlayerList().getPlayers()) {
                if (other == joined || !(nameless(other) || coated(other))) continue;
                PacketDistributor.sendToPlayer(joined, new DisguisePackets.State(other.getUUID(),
                        nameless(other), coated(other), Long.MIN_VALUE / 4));
            }
        });
    }

    // ---- diagnostics ----------------------------------------------------

    @SubscribeEvent
    public static void commands(net.neoforged.neoforge.event.RegisterCommandsEvent event) {
        var who = Commands.literal("disguise")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("who").executes(c -> who(c.getSource())));
        event.getDispatcher().register(Commands.literal("arcana").then(who));
    }

    /** Every player currently masked by either art: name, spell and
     *  position. */
    private static int who(net.minecraft.commands.CommandSourceStack source) {
        var lines = new java.util.ArrayList<net.minecraft.network.chat.Component>();
        for (var p : source.getServer().getPlayerList().getPlayers()) {
            boolean n = nameless(p), c = coated(p);
            if (!n && !c) continue;
            var spell = n && c
                    ? ArcanaText.tr("arcana.command.disguise.who.both", ArcanaText.spell(NAMELESS), ArcanaText.spell(COAT))
                    : ArcanaText.spell(n ? NAMELESS : COAT);
            var pos = p.blockPosition();
            lines.add(ArcanaText.tr("arcana.command.disguise.who.line", ArcanaText.user(p.getGameProfile().getName()), spell,
                    p.level().dimension().location().toString(), pos.getX(), pos.getY(), pos.getZ()));
        }
        if (lines.isEmpty()) {
            source.sendSuccess(() -> ArcanaText.tr("arcana.command.disguise.who.none"), false);
            // Returning the number of masked players gives the command a result that other
            // commands can read; 0 means none.
            return 0;
        }
        source.sendSuccess(() -> ArcanaText.tr("arcana.command.disguise.who.count", ArcanaText.num(lines.size()))
                .withStyle(ChatFormatting.GOLD), false);
        for (var line : lines) source.sendSuccess(() -> line, false);
        return lines.size();
    }

    /** Both mask flags, the display name and the names of all masked
     *  players, for debugging. */
    public static Map<String, Object> debug(ServerPlayer p) {
        var out = new LinkedHashMap<String, Object>();
        out.put("nameless", nameless(p));
        out.put("coated", coated(p));
        out.put("displayName", ArcanaText.english(p.getDisplayName()));
        var disguised = new ArrayList<String>();
        for (var other : p.server.getPlayerList().getPlayers())
            if (nameless(other) || coated(other)) disguised.add(other.getGameProfile().getName());
        out.put("disguised", disguised);
        return out;
    }

    // ---- catalog hooks ---------------------------------------------------

    /** Nameless toggle hooks: enabling and disabling refresh and broadcast
     *  the state; a quiet disable skips the effects. */
    public static final PassiveHooks NAMELESS_HOOKS = new PassiveHooks() {
        @Override public void enable(ServerPlayer p, MagicCatalog.Spell spell) {
            // Enabling goes through Guard.run while disabling uses Guard.always, the same split
            // used for both arts.
            Guard.run("Disguise", p, () -> changed(p, true));
        }

        @Override public void disable(ServerPlayer p, boolean recoil, boolean quiet) {
            // A quiet disable still refreshes the names and broadcasts the state; it only skips
            // particles and sound.
            Guard.always("Disguise", p, () -> changed(p, !quiet));
        }

        @Override public net.minecraft.network.chat.Component releasedText(MagicCatalog.Spell spell, boolean recoil) {
            return ArcanaText.tr("arcana.disguise.nameless.released");
        }
    };

    public static final PassiveHooks COAT_HOOKS = new PassiveHooks() {
        @Override public void enable(ServerPlayer p, MagicCatalog.Spell spell) {
            Guard.run("Disguise", p, () -> changed(p, true));
        }

        @Override public void disable(ServerPlayer p, boolean recoil, boolean quiet) {
            Guard.always("Disguise", p, () -> changed(p, !quiet));
        }

        @Override public net.minecraft.network.chat.Component releasedText(MagicCatalog.Spell spell, boolean recoil) {
            return ArcanaText.tr("arcana.disguise.void_coat.released");
        }
    };

    public static final Art NAMELESS_ART = Art.toggle(NAMELESS, NAMELESS_STYLE, NAMELESS_HOOKS);
    public static final Art COAT_ART = Art.toggle(COAT, COAT_STYLE, COAT_HOOKS);
}
