package dev.arcana.magic.combat;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.Util;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The combat tag: once one player hurts another, both are <b>tagged</b> for
 * {@value #SECONDS} seconds. While tagged a player may not travel through a portal,
 * and logging out (other than during a recent transfer) kills them with the
 * {@link #COMBAT_LOG} damage type.
 *
 * <h2>Forgiveness — {@code mb all}</h2>
 * Saying {@code mb all} in chat withdraws the speaker's hits from everyone they struck.
 * Each such player stays tagged only as long as their other fights ({@link #MILLIS}
 * after the last exchange) or a {@link #mark} deadline still hold them; if nothing
 * holds them any more they are freed on the spot.
 */
@EventBusSubscriber(modid = "arcana")
public final class CombatTag {

    public static final String FEATURE = "Combat tag";

    /** Each fight's serve, in whole seconds. */
    public static final int SECONDS = 30;

    /** Each fight's serve, in millis — {@link #SECONDS} whole seconds. */
    public static final long MILLIS = SECONDS * 1000L;

    /** The damage type used to kill a player who logs out while tagged. */
    public static final ResourceKey<DamageType> COMBAT_LOG =
            ResourceKey.create(Registries.DAMAGE_TYPE,
                    ResourceLocation.fromNamespaceAndPath("arcana", "combat_log"));

    private static final Logger LOG = LoggerFactory.getLogger("Arcana");

    /** Least time between two state packets for the same tag. */
    private static final long RESEND_MILLIS = 1000L;

    private CombatTag() {}

    /** One active tag: the serve still owed, and the foe you owe it to. */
    private static final class Tag {
        /** {@link Util#getMillis()} time at which the serve ends. */
        long until;
        /** Last {@link Util#getMillis()} time we sent state to the owner — the keepalive clock. */
        long sent;
        /** The latest foe named; {@code null} when none was. */
        @Nullable UUID foe;

        Tag(long until, @Nullable UUID foe) {
            this.until = until;
            this.foe = foe;
        }
    }

    /** tagged player -> their tag (may have lapsed until the next sweep). */
    private static final Map<UUID, Tag> TAGS = new ConcurrentHashMap<>();

    /**
     * player -> each player they fought, mapped to the time of their last exchange.
     * Both sides of an exchange are recorded. {@link #forgive} removes the speaker
     * from the lists of those they struck and recomputes their serve from what is left.
     */
    private static final Map<UUID, Map<UUID, Long>> PARTNERS = new ConcurrentHashMap<>();

    /** harmed player -> the attackers that struck them. */
    private static final Map<UUID, Set<UUID>> STRUCK_BY = new ConcurrentHashMap<>();

    /** player -> deadline set by {@link #mark}; {@link #forgive} never shortens a tag below it. */
    private static final Map<UUID, Long> MARKED = new ConcurrentHashMap<>();

    /** A whole chat message of {@code mb all}, case-insensitive, with optional trailing dots or bangs. */
    private static final Pattern APOLOGY =
            Pattern.compile("(?i)\\s*mb\\s+all\\s*[.!]*\\s*");

    /** player -> time a transfer was announced for them via {@link #transferring}. */
    private static final Map<UUID, Long> TRANSFERRING = new ConcurrentHashMap<>();

    /** How long after {@link #transferring} a logout still counts as that transfer. */
    private static final long TRANSFER_MILLIS = 30_000L;

    /**
     * Players currently being killed by {@link #execute}. While a player is in this
     * set their combat-log hit may not be cancelled ({@link #overrule}), is made
     * lethal ({@link #lethal}), and their death may not be cancelled ({@link #died}).
     */
    private static final Set<UUID> EXECUTING = ConcurrentHashMap.newKeySet();

    /**
     * Players whose {@link LivingDeathEvent} already fired during the current
     * {@link #execute(ServerPlayer)} call. If a player is missing here after the
     * hit, execute forces the death itself.
     */
    private static final Set<UUID> DIED = ConcurrentHashMap.newKeySet();

    /**
     * The whole seconds left on {@code player}'s tag, rounded up (0 when free).
     * Computed fresh from the serve's deadline — there is no mutable counter to drift.
     */
    public static int seconds(ServerPlayer player) {
        // A missing entry means free; a lapsed one lingers until the ten-tick sweep removes it, so
        // the deadline is checked here as well.
        Tag t = TAGS.get(player.getUUID());
        if (t == null) return 0;
        long ms = t.until - Util.getMillis();
        if (ms <= 0) return 0; // Lapsed but not yet swept.
        // Adding 999 before dividing rounds up, so 1001 ms reads 2 and 1 ms reads 1; a positive
        // remainder never shows as 0, and tagged stays in step with this count.
        return (int) ((ms + 999) / 1000); // Round up: a pending second reads 1, never 0.
    }

    /** Whether {@code player} carries an active tag. */
    public static boolean tagged(ServerPlayer player) {
        return seconds(player) > 0;
    }

    /**
     * The foe of {@code player}'s live tag, or {@code null} when they are free
     * or their tag names no foe.
     */
    @Nullable
    public static UUID foe(ServerPlayer player) {
        Tag t = TAGS.get(player.getUUID());
        // A lapsed tag that has not yet been swept names no foe, the same as having no tag at all.
        return t == null || t.until <= Util.getMillis() ? null : t.foe;
    }

    /**
     * The refusal text for {@code player} attempting to travel, or {@code null} when
     * free to go. Names the seconds left so the gate is never mysterious.
     */
    @Nullable
    public static String refusal(ServerPlayer player) {
        Component r = refusalText(player);
        return r == null ? null : ArcanaText.english(r);
    }

    @Nullable
    public static Component refusalText(ServerPlayer player) {
        int left = seconds(player);
        if (left <= 0) return null;
        return ArcanaText.tr("arcana.combat.refusal.travel", ArcanaText.num(left));
    }

    /**
     * The refusal for sending {@code target} somewhere — "may not be moved". {@code null} when free. Distinct wording from
     * {@link #refusal(ServerPlayer)} (which is the traveller's own "go"); both gate on the same clock.
     */
    @Nullable
    public static String refusalFor(ServerPlayer target) {
        Component r = refusalForText(target);
        return r == null ? null : ArcanaText.english(r);
    }

    @Nullable
    public static Component refusalForText(ServerPlayer target) {
        int left = seconds(target);
        if (left <= 0) return null;
        return ArcanaText.tr("arcana.combat.refusal.moved", target.getName(), ArcanaText.num(left));
    }

    /** One hit: records that {@code attacker} struck {@code victim}, then tags both. */
    public static void blow(ServerPlayer attacker, ServerPlayer victim) {
        // The set records who struck whom, which forgive needs later; tag itself records only that
        // the two fought, not who started it.
        STRUCK_BY.computeIfAbsent(victim.getUUID(), k -> ConcurrentHashMap.newKeySet()).add(attacker.getUUID());
        tag(victim, attacker);
    }

    /**
     * A one-sided tag: only {@code player} is held, for {@code ms}. The deadline is
     * remembered so {@link #forgive} never shortens the tag below it.
     */
    public static void mark(ServerPlayer player, @Nullable UUID foe, long ms) {
        // Merging with max means a shorter later mark never cuts an earlier, longer one: marking
        // for 60 s and then for 10 s keeps the 60 s deadline.
        MARKED.merge(player.getUUID(), Util.getMillis() + ms, Math::max);
        refresh(player, foe, ms);
    }

    /** Tag both players against each other for {@link #MILLIS}, recording the fight on both sides. */
    public static void tag(ServerPlayer a, ServerPlayer b) {
        long now = Util.getMillis();
        // Both sides get the same timestamp, so a later forgive on either side measures the
        // remaining serve from this exchange.
        PARTNERS.computeIfAbsent(a.getUUID(), k -> new ConcurrentHashMap<>()).put(b.getUUID(), now);
        PARTNERS.computeIfAbsent(b.getUUID(), k -> new ConcurrentHashMap<>()).put(a.getUUID(), now);
        refresh(a, b.getUUID(), MILLIS); // a owes b: the latest foe
        refresh(b, a.getUUID(), MILLIS); // b owes a: the latest foe
    }

    /**
     * `mb all`: withdraw {@code speaker}'s hits from everyone they struck. Each such
     * player whose tag is live is freed if neither their remaining fights nor a mark
     * still hold them; otherwise their tag is cut to what still holds them and, if
     * it named {@code speaker}, re-pointed at a remaining partner. Returns how many
     * players were freed.
     */
    public static int forgive(ServerPlayer speaker) {
        UUID who = speaker.getUUID();
        long now = Util.getMillis();
        int freed = 0, eased = 0;
        for (var e : STRUCK_BY.entrySet()) {
            // The remove both tests and withdraws in one step, so saying mb all twice finds
            // nothing the second time for the same players.
            if (!e.getValue().remove(who)) continue; // speaker didn't strike them
            UUID partnerId = e.getKey();
            var theirPartners = PARTNERS.get(partnerId);
            if (theirPartners != null) theirPartners.remove(who); // stop them listing speaker
            var t = TAGS.get(partnerId);
            // A lapsed tag is left for the sweep; it counts as neither freed nor eased.
            if (t == null || t.until <= now) continue; // they'd lapsed — nothing owed
            // The serve still owed is the latest remaining exchange plus MILLIS, or 0 when no
            // partners are left. For example, a last exchange at 100000 gives 130000.
            long remaining = theirPartners == null ? 0L
                    : theirPartners.values().stream().mapToLong(Long::longValue).max().orElse(0L)
                    + MILLIS;
            // A mark deadline acts as a floor here, so forgiveness never cuts a tag below what
            // mark set.
            long until = Math.max(remaining, MARKED.getOrDefault(partnerId, 0L));
            var partner = speaker.server.getPlayerList().getPlayer(partnerId);
            if (until > now) {
                // This can lower the deadline, which refresh never does; forgive is the only path
                // that shortens a live tag.
                t.until = until; // another fight still holds them
                // Re-point if it was speaker
                if (who.equals(t.foe)) {
                    // findFirst on a concurrent map's keys picks an arbitrary remaining partner,
                    // not necessarily the most recent one.
                    t.foe = theirPartners == null ? null
                            : theirPartners.keySet().stream().findFirst().orElse(null);
                }
                eased++;
                if (partner != null) {
                    send(partner, until - now);
                    partner.displayClientMessage(ArcanaText.tr("arcana.combat.mb.still", speaker.getName())
                            .withStyle(net.minecraft.ChatFormatting.YELLOW), false);
                }
            } else if (t.until > now) {
                TAGS.remove(partnerId);
                // Freeing drops the player's whole ledger, including their other strike and
                // partner records.
                forget(partnerId);
                freed++;
                if (partner != null) {
                    send(partner, 0L);
                    partner.displayClientMessage(ArcanaText.tr("arcana.combat.mb.out", speaker.getName())
                            .withStyle(net.minecraft.ChatFormatting.GREEN), false);
                }
            }
        }
        int tagged = freed + eased;
        var line = tagged == 0
                ? ArcanaText.tr("arcana.combat.mb.nobody")
                : eased > 0
                        ? ArcanaText.plural("arcana.combat.mb.freed_eased", freed, ArcanaText.num(eased))
                        : ArcanaText.plural("arcana.combat.mb.freed", freed);
        speaker.displayClientMessage(line.withStyle(net.minecraft.ChatFormatting.GOLD), false);
        return freed;
    }

    /** Chat is the trigger. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void chat(ServerChatEvent event) {
        // matches() requires the whole message to match, so mb all in the middle of a longer line
        // does not count.
        if (!APOLOGY.matcher(event.getRawText()).matches()) return;
        // Guard confines any failure to this feature, so an exception here does not reach the chat
        // event.
        Guard.run(FEATURE + " (mb all)", () -> forgive(event.getPlayer()));
    }

    /** Drop one player's ledger entries (partners, strikes and mark). */
    private static void forget(UUID id) {
        // TAGS and TRANSFERRING are left alone; callers remove the tag themselves when they need
        // to.
        PARTNERS.remove(id); STRUCK_BY.remove(id); MARKED.remove(id);
    }

    /** Extend the deadline, then tell the owner's client when freshly tagged or once the keepalive is due. */
    private static void refresh(ServerPlayer player, @Nullable UUID foe, long serve) {
        long now = Util.getMillis();
        Tag t = TAGS.get(player.getUUID());
        // A lapsed but unswept tag counts as fresh, so the player sees the tagged message again
        // and gets the new foe.
        boolean fresh = t == null || t.until <= now;
        if (fresh) TAGS.put(player.getUUID(), t = new Tag(now + serve, foe));
        else {
            // Never shorten: keep the later of the current deadline and a full serve from now.
            t.until = Math.max(t.until, now + serve);
            // A null foe, as from the tag command, keeps the foe already named.
            if (foe != null) t.foe = foe;
        }
        if (fresh) player.displayClientMessage(
                ArcanaText.tr("arcana.combat.tagged").withStyle(net.minecraft.ChatFormatting.RED), true);
        // sent starts at 0 on a new Tag, but a fresh tag sends anyway; after that, repeated hits
        // send state at most once every RESEND_MILLIS.
        if (fresh || now - t.sent >= RESEND_MILLIS) { // Keepalive at most once a second.
            t.sent = now;
            send(player, t.until - now);
        }
    }

    /**
     * Fully releases `player`'s tag state without counting down and without
     * running {@link #execute}. Idempotent — safe to call when the player was never tagged.
     */
    public static void clear(ServerPlayer player) {
        forget(player.getUUID());
        // The client is notified only if a tag existed, so clearing an untagged player sends no
        // packet.
        if (TAGS.remove(player.getUUID()) != null) {
            send(player, 0L);
        }
    }

    /** This player is on a requested transfer; a logout within {@link #TRANSFER_MILLIS} is not punished. */
    public static void transferring(ServerPlayer player) {
        TRANSFERRING.put(player.getUUID(), Util.getMillis());
    }

    private static void send(ServerPlayer player, long ms) {
        // Clients without the optional channel are skipped; sending them an unregistered payload
        // is avoided.
        if (player.connection != null
                && player.connection.hasChannel(CombatTagPackets.State.TYPE)) {
            PacketDistributor.sendToPlayer(player, new CombatTagPackets.State(
                    (int) Math.clamp(ms, 0, Integer.MAX_VALUE), (int) MILLIS));
        }
    }

    /**
     * The player a hit is chargeable to, else {@code null}: the attacking
     * player directly, or the online owner of the entity that dealt it.
     */
    @Nullable
    static ServerPlayer culprit(MinecraftServer server, DamageSource source) {
        // The causing entity is preferred over the direct one, so a projectile is charged to its
        // shooter.
        Entity e = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        if (e == null) return null;
        if (e instanceof ServerPlayer p) return p;
        UUID owner = dev.arcana.magic.saint.SaintTargets.owner(e);
        // An owner who is offline yields null, so the hit tags nobody.
        return owner == null ? null : server.getPlayerList().getPlayer(owner);
    }

    private static boolean fighting(ServerPlayer p) {
        // Spectators, creative players and the dead neither start fights nor are executed.
        return p.isAlive() && !p.isSpectator() && !p.isCreative();
    }

    /** Whether the spell now landing is the shield turret, whose hits do not tag. */
    static boolean automatic() {
        return "arcana:shield_turret".equals(dev.arcana.race.Vampires.spellLanding());
    }

    /** A positive hit from one fighting player on another tags both. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(LivingIncomingDamageEvent event) {
        // This runs LOWEST, after other handlers may have lowered the amount; zero-damage hits do
        // not tag.
        if (!(event.getEntity() instanceof ServerPlayer victim) || event.getAmount() <= 0
                || event.getSource().is(COMBAT_LOG)) return; // our own synthetic hit does not start fights

        Guard.run(FEATURE, () -> {
            ServerPlayer attacker = culprit(victim.server, event.getSource());
            // Reference equality is enough here, since a player and their own pet or projectile
            // resolve to the same ServerPlayer.
            if (attacker == null || attacker == victim
                    || !fighting(victim) || !fighting(attacker)) return;

            if (automatic()) return; // shield turret hits do not tag

            blow(attacker, victim);
        });
    }

    /**
     * Every ten ticks: lift the lapsed tags, drop the owner's ledger entries
     * and tell them they are free.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // The sweep runs every tenth tick and skips an empty map, so a lapsed tag can linger up to
        // ten ticks; seconds and foe still treat it as over.
        if (TAGS.isEmpty() || event.getServer().getTickCount() % 10 != 0) return;
        Guard.run(FEATURE, () -> {
            long now = Util.getMillis();
            Iterator<Map.Entry<UUID, Tag>> it = TAGS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Tag> entry = it.next();
                if (entry.getValue().until > now) continue;
                UUID id = entry.getKey();
                // Removing through the iterator is allowed on a ConcurrentHashMap while it is
                // being walked.
                it.remove();
                forget(id);
                var player = event.getServer().getPlayerList().getPlayer(id);
                if (player != null) player.displayClientMessage(
                        ArcanaText.tr("arcana.combat.untagged").withStyle(net.minecraft.ChatFormatting.GREEN), true);
            }
        });
    }

    /**
     * The enforcement: a tagged player's portal travel is cancelled and the
     * refusal shown on their action bar.
     */
    @SubscribeEvent
    public static void portal(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only portal travel is gated; other dimension changes with no portal process pass
        // through.
        if (player.portalProcess == null || !tagged(player)) return;
        // If the rule itself fails, the second action still cancels the travel.
        Guard.rule(FEATURE + " (portals)", () -> {
            event.setCanceled(true);
            Component r = refusalText(player);
            if (r != null) player.displayClientMessage(
                    r.copy().withStyle(net.minecraft.ChatFormatting.RED), true);
        }, () -> event.setCanceled(true)); // Fail closed: an unknown state does not get to travel.
    }

    // ---- execution on logout ---------------------------------------------

    /**
     * Tag bookkeeping on logout. An untagged player's ledgers are dropped. A
     * tagged player who left without a recent {@link #transferring} call, while
     * the server is running and they are in play, is killed by {@link #execute};
     * otherwise their tag is simply dropped.
     *
     * <p>Listens HIGHEST so the tag is read before other handlers act.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Guard.always(FEATURE + " (logout)", player, () -> {
            // The transfer marker is removed whether or not the player is tagged, so it is used at
            // most once.
            Long transferAt = TRANSFERRING.remove(player.getUUID());
            boolean autonomous = transferAt == null
                    || Util.getMillis() - transferAt > TRANSFER_MILLIS;
            // This is checked after taking the transfer marker, so a stale marker does not outlive
            // this logout.
            if (!tagged(player)) {
                // Untagged: nobody owes anybody. Clear the ledgers.
                TAGS.remove(player.getUUID());
                forget(player.getUUID());
                return;
            }
            // A server that is shutting down kicks everyone, and those logouts must not kill
            // anyone.
            if (!autonomous || !player.server.isRunning() || !fighting(player)) {
                // Tagged, but a recent transfer, a stopping server or a player
                // not in play: drop the tag without punishment.
                TAGS.remove(player.getUUID());
                forget(player.getUUID());
                return;
            }
            // Tagged + left on their own = forfeit.
            execute(player);
        });
    }

    /** Tag bookkeeping on login: every player starts untagged. */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Any state left from a previous session is discarded, so a player never starts a session
        // already tagged.
        TAGS.remove(player.getUUID());
        forget(player.getUUID());
        TRANSFERRING.remove(player.getUUID());
    }

    /** Drop all state when the server stops. */
    @SubscribeEvent
    public static void stopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        TAGS.clear(); PARTNERS.clear(); STRUCK_BY.clear(); MARKED.clear();
        TRANSFERRING.clear(); EXECUTING.clear(); DIED.clear();
    }

    /**
     * Kill a player who logged out while tagged, with the {@link #COMBAT_LOG}
     * damage type, crediting their foe if online.
     *
     * <p>{@link #EXECUTING} marks the hit so {@link #overrule} undoes any cancel
     * and {@link #lethal} makes it exceed health and absorption. {@link #DIED}
     * records whether the death event fired; if it did not, the death is forced
     * directly.
     */
    static void execute(ServerPlayer player) {
        // The tag is removed before the hit, so died's clear sends no packet to a player who is
        // leaving.
        Tag tag = TAGS.remove(player.getUUID());
        forget(player.getUUID());
        ServerPlayer partner = tag != null && tag.foe != null
                ? player.server.getPlayerList().getPlayer(tag.foe) : null;

        DamageSource src = new DamageSource(player.level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(COMBAT_LOG));
        // Credit the foe with the kill when they are online.
        if (partner != null && partner != player) player.setLastHurtByPlayer(partner);

        UUID id = player.getUUID();
        EXECUTING.add(id);
        // A leftover entry from earlier is cleared, so only this hit's death event counts.
        DIED.remove(id);
        try {
            // Resetting invulnerability frames stops the hit from being ignored as a repeat within
            // the immunity window.
            player.invulnerableTime = 0;
            player.hurt(src, Float.MAX_VALUE);
            if (!DIED.contains(id)) {
                // The hit did not kill them — record it and force the death.
                player.getCombatTracker().recordDamage(src, Math.max(1f, player.getHealth()));
                player.setHealth(0f);
                player.die(src);
            }
            // Health is set to zero again in case a later handler revived the body.
            player.setHealth(0f);
        } finally {
            EXECUTING.remove(id);
            DIED.remove(id);
        }

        LOG.info("[Arcana] {} logged out in combat{} and was killed",
                player.getGameProfile().getName(),
                partner != null ? " with " + partner.getGameProfile().getName() : "");
    }

    /** Is this hit an execution? Only our synthetic combat_log on a player in {@link #EXECUTING} is. */
    private static boolean executing(Entity entity, DamageSource source) {
        // Both conditions must hold, so a combat_log hit from elsewhere, or one on a player not
        // being executed, is treated normally.
        return source.is(COMBAT_LOG) && EXECUTING.contains(entity.getUUID());
    }

    /** Undo any cancel of an execution's incoming hit. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void overrule(LivingIncomingDamageEvent event) {
        // This listens with receiveCanceled at LOWEST, so it runs after any handler that cancelled
        // the hit.
        if (event.isCanceled() && executing(event.getEntity(), event.getSource())) {
            event.setCanceled(false);
        }
    }

    /** Raise an execution's damage past the player's health plus absorption so the hit is lethal. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void lethal(LivingDamageEvent.Pre event) {
        LivingEntity living = event.getEntity();
        if (executing(living, event.getSource())) {
            // The extra 1000 covers absorption and any rounding, and max keeps a value other
            // handlers had already raised.
            event.setNewDamage(Math.max(event.getNewDamage(),
                    living.getHealth() + living.getAbsorptionAmount() + 1000f));
        }
    }

    /**
     * On a player's death: an execution's death may not be cancelled and is
     * recorded in {@link #DIED}; any death that goes through clears the tag.
     * Runs LOWEST and sees cancelled events so it has the last word.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void died(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (executing(player, event.getSource())) {
            if (event.isCanceled()) event.setCanceled(false);
            player.setHealth(0f); // keep the body dead
            DIED.add(player.getUUID());
        }
        // Any death that goes through ends the tag; a cancelled death that is not an execution
        // leaves the tag in place.
        if (!event.isCanceled()) Guard.always(FEATURE, player, () -> clear(player));
    }

    @SubscribeEvent
    public static void commands(net.neoforged.neoforge.event.RegisterCommandsEvent event) {
        var status = Commands.literal("status")
                .executes(c -> status(c, ((net.minecraft.commands.CommandSourceStack) c.getSource()).getPlayerOrException()))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> status(c, EntityArgument.getPlayer(c, "player"))));

        var tag = Commands.literal("tag")
                .then(Commands.argument("players", EntityArgument.players())
                        .executes(c -> tagCommand(c, SECONDS))
                        .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 3600))
                                .executes(c -> tagCommand(c, IntegerArgumentType.getInteger(c, "seconds")))));

        var clear = Commands.literal("clear")
                .then(Commands.argument("players", EntityArgument.players())
                        .executes(CombatTag::clearCommand));

        var combat = Commands.literal("combat")
                .requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(status).then(tag).then(clear);

        event.getDispatcher().register(Commands.literal("arcana").then(combat));
    }

    private static int status(com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> c,
                              ServerPlayer player) {
        int left = seconds(player);
        Tag t = TAGS.get(player.getUUID());
        ServerPlayer foe = t == null || t.foe == null ? null
                : player.server.getPlayerList().getPlayer(t.foe);
        var name = player.getName();
        ((net.minecraft.commands.CommandSourceStack) c.getSource()).sendSuccess(() -> left <= 0
                ? ArcanaText.tr("arcana.command.combat.status.free", name)
                : foe != null
                        ? ArcanaText.tr("arcana.command.combat.status.tagged_foe", name, ArcanaText.num(left), foe.getName())
                        : ArcanaText.tr("arcana.command.combat.status.tagged", name, ArcanaText.num(left)), false);
        // The command result is the seconds left, which is 0 when free.
        return left;
    }

    private static int tagCommand(com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> c,
                                  int seconds) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        Collection<ServerPlayer> players = EntityArgument.getPlayers(c, "players");
        // Tagging here is one-sided: the player is marked with no foe and no partner entries, so
        // forgive cannot lower it.
        for (ServerPlayer player : players) mark(player, null, seconds * 1000L);
        ((net.minecraft.commands.CommandSourceStack) c.getSource()).sendSuccess(() -> players.size() == 1
                ? ArcanaText.tr("arcana.command.combat.tag.one", players.iterator().next().getName(), ArcanaText.num(seconds))
                : ArcanaText.tr("arcana.command.combat.tag.many", ArcanaText.num(players.size()), ArcanaText.num(seconds)), true);
        return players.size();
    }

    private static int clearCommand(com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> c)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        Collection<ServerPlayer> players = EntityArgument.getPlayers(c, "players");
        int cleared = 0;
        // Only players with a tag entry, even a lapsed one, are cleared and counted.
        for (ServerPlayer player : players) if (TAGS.containsKey(player.getUUID())) { clear(player); cleared++; }
        int count = cleared;
        ((net.minecraft.commands.CommandSourceStack) c.getSource()).sendSuccess(() -> count == 0
                ? ArcanaText.tr("arcana.command.combat.clear.none")
                : ArcanaText.plural("arcana.command.combat.clear.done", count), true);
        return count;
    }
}
