/*
 * Lets players give names to nearby mobs and players and keep a bond with them. Mobs accept by a
 * random roll and players accept through a timed offer. `request` is the single entry for panel
 * packets and the `/arcana naming` command: each action changes the persistent `NamingData`, then
 * `changed` re-applies the name to the live entity and sends a look packet to the players tracking
 * it. `sync` sends each player a panel `State`. Event handlers keep the static caches in step with
 * entities as they load, leave, die, convert and move. The server tick enforces "stay", finishes
 * summons that wait on chunk loading, and expires offers and cooldowns.
 */
package dev.arcana.magic.naming;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.beginner.WebSnare;
import dev.arcana.magic.combat.CombatTag;
import dev.arcana.magic.data.MobExistence;
import dev.arcana.magic.eyes.EyeRealm;
import dev.arcana.magic.king.RuptureSummons;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.playersummon.PlayerSummoning;
import dev.arcana.magic.pocket.PocketRifts;
import dev.arcana.magic.pressure.GravityPressure;
import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.rebirth.RebirthHold;
import dev.arcana.magic.server.EpOutput;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.magic.titles.PlayerTitles;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "arcana")
public final class NamingService {
    /**
     * Persistent-data key for the given name; `apply` writes it and the name formatters read it,
     * treating a blank value as no given name.
     */
    public static final String NAME = "arcana_given_name";
    /**
     * A pending player-to-player offer, keyed in `OFFERS` by its random `token`, which also goes
     * into the clickable chat buttons; `expires` is an overworld game time.
     */
    private record Offer(UUID token, UUID from, UUID to, String name, boolean mutual, long expires) {}
    /**
     * The latest message for a player, shown in the panel until `expires`, 160 ticks after
     * `notice` records it.
     */
    private record Notice(Component text, long expires) {}
    /**
     * A summon waiting for an unloaded creature's chunk to load; `chunk` and `target` are the
     * exact arguments needed later to remove the ticket.
     */
    private record Call(UUID actor, UUID target, ServerLevel level, ChunkPos chunk, long expires) {}

    /**
     * Chunk ticket keyed by the target's UUID with a lifetime of 220 ticks, which outlasts the
     * 200-tick window a `Call` waits before giving up.
     */
    private static final TicketType<UUID> TICKET = TicketType.create("arcana_named_summon", Comparator.comparing(UUID::toString), 220);
    /**
     * Insertion-ordered, so the panel's limit of 8 offers shows the oldest pending ones first.
     */
    private static final Map<UUID, Offer> OFFERS = new LinkedHashMap<>();
    /**
     * Cache of entries that are both staying and owned, keyed by entity UUID; `held` reads only
     * this cache, so it must be refreshed whenever the stored entry changes.
     */
    private static final Map<UUID, NamingData.Named> HELD = new HashMap<>();
    /**
     * Named entities known to be in a level; the tick walks them to enforce stay and to record
     * positions.
     */
    private static final Map<UUID, LivingEntity> LOADED = new HashMap<>();
    /**
     * `REQUESTS` and `REFRESHES` hold each player's next allowed request tick. `ATTEMPTS` holds
     * naming cooldowns keyed by both player and creature UUIDs. `WATCHING` is the tick until which
     * a player gets a periodic panel sync.
     */
    private static final Map<UUID, Long> REQUESTS = new HashMap<>(), ATTEMPTS = new HashMap<>(), WATCHING = new HashMap<>(), REFRESHES = new HashMap<>();
    private static final Map<UUID, Integer> PAGES = new HashMap<>();
    private static final Map<UUID, Notice> NOTICES = new HashMap<>();
    /**
     * The last `State` sent to each player, so `sync` skips resending an identical panel.
     */
    private static final Map<UUID, NamingPackets.State> SENT = new HashMap<>();
    /**
     * At most one pending summon per player, keyed by the summoner.
     */
    private static final Map<UUID, Call> CALLS = new HashMap<>();
    /**
     * `MOVING` holds entities this class is moving right now, which makes `held` false so its own
     * teleport listener does not cancel those moves. `REMOVED` holds destroyed named non-players
     * whose death is confirmed on the next tick.
     */
    private static final Set<UUID> MOVING = new HashSet<>(), REMOVED = new HashSet<>();

    private NamingService() {}

    /**
     * Overworld time serves as the single clock, so deadlines stay comparable whichever dimension
     * a player is in.
     */
    private static long now(ServerPlayer p) { return p.server.overworld().getGameTime(); }

    private static Component identity(LivingEntity e) {
        return e instanceof Player p ? ArcanaText.user(p.getGameProfile().getName()) : e.getType().getDescription();
    }

    /**
     * Looks up online players first, then scans every level; returns null when the entity is
     * loaded nowhere.
     */
    private static LivingEntity find(MinecraftServer server, UUID id) {
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player != null) return player;
        for (ServerLevel level : server.getAllLevels())
            if (level.getEntity(id) instanceof LivingEntity e) return e;
        return null;
    }

    /**
     * True only on the server for a staying, owned, living entity that is not mid-move by this
     * class and not captured, imprisoned or frozen. Dimension travel, mounting and teleports are
     * cancelled while it holds.
     */
    public static boolean held(Entity e) {
        return !e.level().isClientSide && HELD.containsKey(e.getUUID()) && e.isAlive()
                && !MOVING.contains(e.getUUID()) && !PrisonCapture.restrained(e) && !PrisonRealms.isPrison(e.level())
                && !PrisonRealms.captured(e) && !TimeStop.frozen(e);
    }

    /**
     * Reads the persistent store instead of `HELD`, so it also answers for bonded entities that
     * are free to move; null on the client or when the entity is unnamed or unowned.
     */
    public static UUID owner(Entity e) {
        if (e.level() instanceof ServerLevel level) {
            NamingData.Named n = NamingData.get(level.getServer()).get(e.getUUID());
            return n == null ? null : n.owner;
        }
        return null;
    }

    /**
     * Collects every condition that puts an entity off-limits for naming, summoning or staying;
     * `state` also uses it to grey out nearby rows.
     */
    private static boolean protectedState(LivingEntity e) {
        return !e.isAlive() || e.isRemoved() || e.isSpectator() || e.isSleeping()
                || e.isPassenger() || e.isVehicle()
                || PrisonRealms.isPrison(e.level()) || PrisonRealms.captured(e)
                || e.level().dimension().equals(PocketRifts.DIMENSION)
                || PrisonCapture.restrained(e) || TimeStop.frozen(e)
                || GravityPressure.held(e) || WebSnare.rooted(e)
                || ArtsStatus.has(e, ArtsStatus.Kind.NO_TELEPORT)
                || ArtsStatus.has(e, ArtsStatus.Kind.ROOT)
                || ArtsStatus.has(e, ArtsStatus.Kind.STUN)
                || e instanceof ServerPlayer p && (p.hasDisconnected() || p.isChangingDimension()
                || RebirthHold.held(p) || PlayerSummoning.busy(p));
    }

    private static void ready(LivingEntity e) {
        if (protectedState(e)) throw Refusal.of("arcana.naming.refusal.protected");
    }

    /**
     * Checks shared by offering and accepting. Both sides must be ready, in the same level, within
     * 8 blocks (64 is 8 squared, so a distance of 8.1 gives 65.61 and is refused) and in line of
     * sight. The shield must admit the actor, the target must be a player or a `Mob`, and it must
     * not be a temporary summon. A mob already owned by someone else's party is refused; players
     * are exempt from that last rule.
     */
    private static void near(ServerPlayer p, LivingEntity target) {
        ready(p); ready(target);
        if (p == target || p.level() != target.level() || p.distanceToSqr(target) > 64.0 || !p.hasLineOfSight(target))
            throw Refusal.of("arcana.naming.refusal.too_far");
        if (!ProtectionShields.admits(target.level(), p, target.getBoundingBox()))
            throw Refusal.of("arcana.naming.refusal.shield");
        if (!(target instanceof ServerPlayer) && !(target instanceof Mob))
            throw Refusal.of("arcana.naming.refusal.not_living");
        if (target.getPersistentData().hasUUID("arcana_owner") || RuptureSummons.environmental(target))
            throw Refusal.of("arcana.naming.refusal.temporary");
        UUID nativeOwner = PartyService.ownerId(target);
        if (nativeOwner != null && !(target instanceof Player) && !nativeOwner.equals(p.getUUID()))
            throw Refusal.of("arcana.naming.refusal.belongs_elsewhere");
    }

    /**
     * Dispatches one panel or command action. Refreshes and other actions are throttled
     * separately, at 4 and 6 ticks. For example, an offer at tick 100 sets the next allowed tick
     * to 106, so a second action at tick 105 is dropped silently with no reply. Any request also
     * keeps the player watched for 80 ticks so the tick re-syncs their panel.
     */
    public static void request(ServerPlayer p, NamingPackets.Request request) {
        long now = now(p); String action = request.action();
        Map<UUID, Long> throttles = action.equals("refresh") ? REFRESHES : REQUESTS;
        // The `Long.MIN_VALUE` default lets a player's first request through.
        if (now < throttles.getOrDefault(p.getUUID(), Long.MIN_VALUE)) return;
        throttles.put(p.getUUID(), now + (action.equals("refresh") ? 4 : 6));
        WATCHING.put(p.getUUID(), now + 80L);
        // The page is stored before the action runs, so the panel built afterwards uses it even
        // when the action is refused.
        PAGES.put(p.getUUID(), request.page());
        try {
            NamingData data = NamingData.get(p.server);
            switch (action) {
                // Does nothing on its own; the sync at the end is the whole point of a refresh.
                case "refresh" -> {}
                case "offer" -> offer(p, request.target(), request.name());
                case "accept", "decline" -> respond(p, request.target(), action.equals("accept"));
                // `changed` after release sends the entity's trackers a look for whatever entry
                // now remains stored.
                case "release" -> { data.release(p.getUUID(), request.target()); changed(p.server, request.target());
                    notice(p, ArcanaText.tr("arcana.naming.released")); }
                case "allow" -> { data.allow(p.getUUID(), request.target());
                    // Reads `allowMutual` after `allow` has changed it to pick the message that
                    // matches the new setting.
                    notice(p, ArcanaText.tr(data.get(request.target()).allowMutual ? "arcana.naming.mutual_allowed" : "arcana.naming.mutual_revoked")); }
                case "collar" -> { boolean hidden = data.toggleCollar(p.getUUID(), request.target());
                    changed(p.server, request.target());
                    NamingData.Named n = data.get(request.target());
                    notice(p, ArcanaText.tr(hidden ? "arcana.naming.collar_hidden" : "arcana.naming.collar_shown",
                            ArcanaText.user(n.name))); }
                // Toggles stay. Turning it on needs the creature loaded and ready: its current
                // dimension and position become the anchor, and `constrain` pins it at once
                // instead of waiting for the next tick.
                case "stay" -> {
                    NamingData.Named n = data.requireOwner(p.getUUID(), request.target());
                    if (n.stay) {
                        n.stay = false; data.changed(); changed(p.server, n.id);
                        notice(p, ArcanaText.tr("arcana.naming.movement_allowed"));
                    } else {
                        LivingEntity target = find(p.server, n.id);
                        if (target == null) throw Refusal.of("arcana.naming.refusal.summon_first");
                        ready(target);
                        data.stay(p.getUUID(), n.id, true, target.level().dimension().location(), target.position());
                        changed(p.server, n.id); constrain(target);
                        notice(p, ArcanaText.tr("arcana.naming.movement_restricted"));
                    } }
                case "summon" -> summon(p, request.target());
                // Lets an owned non-player creature name its owner in return: the creature is
                // passed as namer and the owner as the named one, at the owner's position. It is
                // refused if the owner is already bound to someone.
                case "mutual" -> { NamingData.Named n = data.requireOwner(p.getUUID(), request.target());
                    if (n.player) throw Refusal.of("arcana.naming.refusal.players_offer");
                    String name = NamingData.validateName(request.name());
                    NamingData.Named ownerName = data.get(p.getUUID());
                    if (ownerName != null && ownerName.owner != null)
                        throw Refusal.of("arcana.naming.refusal.self_bonded");
                    n.allowMutual = true;
                    data.mutual(n.id, p.getUUID(), identity(p), name,
                            p.level().dimension().location(), p.position());
                    changed(p.server, n.id); changed(p.server, p.getUUID());
                    notice(p, ArcanaText.tr("arcana.naming.mutual_done")); }
                default -> throw Refusal.of("arcana.naming.refusal.unknown_action");
            }
        } catch (IllegalStateException e) { notice(p, ArcanaText.of(e)); }
        // A refresh touches only the caller's panel; other actions can change what other players
        // see, so every online player is synced.
        if (action.equals("refresh")) sync(p); else syncAll(p.server);
    }

    /**
     * The name is validated before any lookup. A reciprocal bond becomes a mutual offer and skips
     * `validateBond`. Players receive an offer they must accept, while mobs either submit or
     * resist on a single roll.
     */
    private static void offer(ServerPlayer p, UUID id, String proposed) {
        String name = NamingData.validateName(proposed);
        LivingEntity target = find(p.server, id);
        if (target == null) throw Refusal.of("arcana.naming.refusal.gone");
        near(p, target);
        NamingData data = NamingData.get(p.server);
        boolean mutual = data.reciprocal(p.getUUID(), id);
        if (!mutual) data.validateBond(p.getUUID(), id);
        if (target instanceof ServerPlayer to) {
            // At most 8 offers may be pending to the same player at once.
            if (OFFERS.values().stream().filter(o -> o.to.equals(id)).count() >= 8)
                throw Refusal.of("arcana.naming.refusal.too_many_requests");
            if (now(p) < ATTEMPTS.getOrDefault(p.getUUID(), 0L))
                throw Refusal.of("arcana.naming.refusal.wait_request");
            // The sender waits 100 ticks between player offers, and their earlier pending offer is
            // replaced by this one; it expires after 1200 ticks.
            ATTEMPTS.put(p.getUUID(), now(p) + 100L);
            OFFERS.values().removeIf(o -> o.from.equals(p.getUUID()));
            Offer offer = new Offer(UUID.randomUUID(), p.getUUID(), id, name, mutual, now(p) + 1200L);
            OFFERS.put(offer.token, offer);
            // The accept and decline chat buttons carry the offer token, so clicking them reaches
            // `respond` with the same key used in `OFFERS`.
            var accept = ArcanaText.tr("arcana.naming.offer.accept").withStyle(s -> s.withColor(0xA5D9BA)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                            "/arcana-name accept " + offer.token)));
            var decline = ArcanaText.tr("arcana.naming.offer.decline").withStyle(s -> s.withColor(0xBBBBBB)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                            "/arcana-name decline " + offer.token)));
            to.sendSystemMessage(ArcanaText.tr("arcana.naming.offer.line",
                    ArcanaText.tr(mutual ? "arcana.naming.offer.mutual" : "arcana.naming.offer.bond",
                            identity(p), ArcanaText.user(name)), accept, decline));
            notice(p, ArcanaText.tr("arcana.naming.request_sent"));
        } else {
            // The creature and the player have separate cooldowns, and both are set before the
            // roll, so a resisted attempt still costs 200 ticks on the creature and 100 on the
            // player.
            if (now(p) < ATTEMPTS.getOrDefault(id, 0L))
                throw Refusal.of("arcana.naming.refusal.wait_creature");
            if (now(p) < ATTEMPTS.getOrDefault(p.getUUID(), 0L))
                throw Refusal.of("arcana.naming.refusal.wait_creature");
            ATTEMPTS.put(id, now(p) + 200L);
            ATTEMPTS.put(p.getUUID(), now(p) + 100L);
            double chance = chance(p, target);
            // `nextDouble` lies in [0, 1), so a chance of 0.3 lets about 70% of rolls resist, and
            // the notice shows 30.
            if (p.getRandom().nextDouble() >= chance) {
                notice(p, ArcanaText.tr("arcana.naming.resisted", ArcanaText.num(Math.round(chance * 100.0))));
                return;
            }
            data.bond(p.getUUID(), id, false, identity(target), name,
                    target.level().dimension().location(), target.position());
            changed(p.server, id); notice(p, ArcanaText.tr("arcana.naming.submitted", ArcanaText.user(name)));
        }
    }

    /**
     * Combines the player's shown EP, the creature's EP and its health fraction, for example 10 of
     * 20 health gives 0.5; the `max(1, ...)` keeps a zero max health from dividing by zero.
     */
    private static double chance(ServerPlayer p, LivingEntity e) {
        return NamingData.submission(EpOutput.shown(p), MobExistence.INSTANCE.ep(e),
                e.getHealth() / Math.max(1F, e.getMaxHealth()));
    }

    /**
     * The offer must exist, be addressed to the responder and be unexpired. It is removed before
     * the remaining checks, so a failed accept cannot be retried with the same token.
     */
    private static void respond(ServerPlayer target, UUID token, boolean accept) {
        Offer offer = OFFERS.get(token);
        if (offer == null || !offer.to.equals(target.getUUID()) || now(target) >= offer.expires)
            throw Refusal.of("arcana.naming.refusal.request_gone");
        OFFERS.remove(token);
        ServerPlayer from = target.server.getPlayerList().getPlayer(offer.from);
        if (!accept) {
            notice(target, ArcanaText.tr("arcana.naming.declined"));
            if (from != null) notice(from, ArcanaText.tr("arcana.naming.declined_by", identity(target)));
            return;
        }
        // Accepting needs the namer online and, checked again with the namer as actor, still close
        // enough and both sides ready.
        if (from == null) throw Refusal.of("arcana.naming.refusal.namer_offline");
        near(from, target);
        NamingData data = NamingData.get(target.server);
        if (offer.mutual) {
            data.mutual(from.getUUID(), target.getUUID(), identity(target), offer.name,
                    target.level().dimension().location(), target.position());
            changed(target.server, from.getUUID());
            notice(from, ArcanaText.tr("arcana.naming.mutual_done"));
        } else {
            data.bond(from.getUUID(), target.getUUID(), true, identity(target), offer.name,
                    target.level().dimension().location(), target.position());
            notice(from, ArcanaText.tr("arcana.naming.accepted_by", ArcanaText.user(offer.name)));
        }
        changed(target.server, target.getUUID());
        notice(target, offer.mutual ? ArcanaText.tr("arcana.naming.mutual_accepted")
                : ArcanaText.tr("arcana.naming.accepted", ArcanaText.user(offer.name)));
        // Once bound, every other offer to or from the accepting player is dropped.
        OFFERS.values().removeIf(o -> o.to.equals(target.getUUID()) || o.from.equals(target.getUUID()));
    }

    /**
     * A loaded target is moved at once. An unloaded mob is located by loading its stored chunk
     * with a radius-2 ticket for up to 200 ticks, and the tick finishes the summon. An offline
     * player cannot be located.
     */
    private static void summon(ServerPlayer p, UUID id) {
        NamingData.Named n = NamingData.get(p.server).requireOwner(p.getUUID(), id);
        ready(p); if (EyeRealm.inside(p)) throw Refusal.of("arcana.naming.refusal.eye_realm");
        if (held(p)) throw Refusal.of("arcana.naming.refusal.held");
        if (CALLS.containsKey(p.getUUID())) throw Refusal.of("arcana.naming.refusal.locating");
        LivingEntity target = find(p.server, id);
        if (target != null) { transport(p, target); return; }
        if (n.player) throw Refusal.of("arcana.naming.refusal.player_offline");
        ServerLevel level = p.server.getLevel(ResourceKey.create(Registries.DIMENSION, n.dimension));
        if (level == null) throw Refusal.of("arcana.naming.refusal.dimension");
        if (PrisonRealms.isPrison(level) || level.dimension().equals(PocketRifts.DIMENSION) || level.dimension().equals(EyeRealm.DIMENSION))
            throw Refusal.of("arcana.naming.refusal.protected_realm");
        ChunkPos chunk = new ChunkPos(BlockPos.containing(n.position));
        level.getChunkSource().addRegionTicket(TICKET, chunk, 2, id);
        CALLS.put(p.getUUID(), new Call(p.getUUID(), id, level, chunk, now(p) + 200L));
        notice(p, ArcanaText.tr("arcana.naming.locating"));
    }

    /**
     * Runs every check again because the tick also calls it after a delay. It posts a teleport
     * event so other listeners can veto the move, then moves the target beside the owner.
     */
    private static void transport(ServerPlayer owner, LivingEntity target) {
        if (EyeRealm.inside(owner) || EyeRealm.inside(target)) throw Refusal.of("arcana.naming.refusal.eye_realm");
        if (target instanceof ServerPlayer summoned) {
            Component combat = CombatTag.refusalForText(summoned);
            if (combat != null) throw Refusal.of(combat);
        }
        NamingData data = NamingData.get(owner.server);
        NamingData.Named n = data.requireOwner(owner.getUUID(), target.getUUID());
        ready(owner); ready(target);
        if (!ProtectionShields.admits(target.level(), owner, target.getBoundingBox()))
            throw Refusal.of("arcana.naming.refusal.shield_summon");
        Vec3 at = site(owner, target);
        if (at == null) throw Refusal.of("arcana.naming.refusal.no_ground");
        // `MOVING` makes `held` false while the event is posted, so this class's own teleport
        // handler does not cancel a staying target; other listeners still can.
        MOVING.add(target.getUUID());
        EntityTeleportEvent event;
        try { event = NeoForge.EVENT_BUS.post(new EntityTeleportEvent(target, at.x, at.y, at.z)); }
        finally { MOVING.remove(target.getUUID()); }
        if (event.isCanceled()) throw Refusal.of("arcana.naming.refusal.world_rule");
        // A listener that rewrites the destination is treated as a refusal rather than followed,
        // since only `site` has checked the ground there.
        if (event.getTargetX() != at.x || event.getTargetY() != at.y || event.getTargetZ() != at.z)
            throw Refusal.of("arcana.naming.refusal.destination_changed");
        if (target instanceof ServerPlayer p) {
            MagicServer.INSTANCE.cancelChannel(p, ArcanaText.tr("arcana.naming.summoned_by_owner"));
            AbilityManager.INSTANCE.cancel(p, ArcanaText.tr("arcana.naming.summoned_by_owner"));
        }
        // `MOVING` is set again because `teleportTo` may fire this class's dimension or teleport
        // handlers for a staying target.
        MOVING.add(target.getUUID());
        boolean moved;
        try { moved = target.teleportTo(owner.serverLevel(), at.x, at.y, at.z, Set.of(), target.getYRot(), target.getXRot()); }
        finally { MOVING.remove(target.getUUID()); }
        // The target is looked up again by UUID instead of reusing the old reference, and it must
        // land within about 0.32 blocks (a squared distance of 0.1) of the chosen spot.
        LivingEntity arrived = find(owner.server, target.getUUID());
        if (!moved || arrived == null || arrived.level() != owner.level()
                || arrived.position().distanceToSqr(at) > 0.1)
            throw Refusal.of("arcana.naming.refusal.blocked");
        // Setting `hurtMarked` makes the cleared velocity reach clients.
        arrived.setDeltaMovement(Vec3.ZERO); arrived.fallDistance = 0F; arrived.hurtMarked = true;
        // The stored location follows the summon, so a staying creature is then held at its new
        // place.
        data.locate(n, owner.level().dimension().location(), at);
        changed(owner.server, n.id);
        owner.level().playSound(null, arrived.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.5F, 1.2F);
        notice(owner, ArcanaText.tr("arcana.naming.summoned", ArcanaText.user(n.name)));
    }

    /**
     * Searches square rings around the owner from radius 2 to 5 and tries height offsets 0, +1,
     * -1, +2, -2 on each ring before widening. Only perimeter cells are tested; at radius 2 that
     * is 16 of 25. The first cell that passes is returned, and null means none did.
     */
    private static Vec3 site(ServerPlayer owner, LivingEntity target) {
        ServerLevel level = owner.serverLevel(); BlockPos base = owner.blockPosition();
        for (int radius = 2; radius <= 5; radius++) for (int dy : new int[]{0,1,-1,2,-2})
            for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                BlockPos pos = base.offset(dx, dy, dz); Vec3 at = Vec3.atBottomCenterOf(pos);
                // The target's own box is moved so its feet sit at the block's bottom centre, then
                // widened by 0.1 on each horizontal side.
                AABB box = target.getBoundingBox().move(at.subtract(target.position())).inflate(0.1, 0, 0.1);
                if (!level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(box)
                        || box.minY <= level.getMinBuildHeight() || box.maxY >= level.getMaxBuildHeight()
                        || !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
                        || BlockPos.betweenClosedStream(box.inflate(0, 0.1, 0).expandTowards(0, -0.9, 0)).anyMatch(b -> {
                            BlockState s = level.getBlockState(b);
                            return s.is(Blocks.LAVA) || s.is(Blocks.FIRE) || s.is(Blocks.SOUL_FIRE)
                                    || s.is(Blocks.CACTUS) || s.is(Blocks.MAGMA_BLOCK) || s.is(Blocks.CAMPFIRE)
                                    || s.is(Blocks.SOUL_CAMPFIRE)
                                    || s.is(Blocks.POWDER_SNOW) || s.is(Blocks.SWEET_BERRY_BUSH)
                                    || s.is(Blocks.WITHER_ROSE);
                        })
                        || !level.noCollision(target, box) || level.containsAnyLiquid(box)
                        || !ProtectionShields.admits(level, target, box)) continue;
                return at;
            }
        return null;
    }

    /**
     * Runs every tick for loaded entities, and right after stay is set. It does nothing unless the
     * entity is held and in its anchor dimension. Otherwise it dismounts it, stops its motion and
     * pathing, clears its target, and moves it back once it has drifted more than 0.01 blocks
     * (1.0E-4 squared).
     */
    public static void constrain(LivingEntity e) {
        NamingData.Named n = HELD.get(e.getUUID());
        if (n == null || !held(e)) return;
        if (!n.dimension.equals(e.level().dimension().location())) return;
        e.stopRiding();
        e.setDeltaMovement(Vec3.ZERO); e.fallDistance = 0F;
        if (e instanceof Mob mob) { mob.getNavigation().stop(); mob.setTarget(null); }
        if (e.position().distanceToSqr(n.position) <= 1.0E-4) return;
        MOVING.add(e.getUUID());
        try { e.teleportTo(n.position.x, n.position.y, n.position.z); }
        finally { MOVING.remove(e.getUUID()); }
    }

    /**
     * Re-reads the stored entry and refreshes `HELD`. If the entity is loaded, it re-applies the
     * name and sends a look to the entity's trackers and itself; with no entry, the look carries
     * an empty name.
     */
    private static void changed(MinecraftServer server, UUID id) {
        NamingData.Named n = NamingData.get(server).get(id);
        LivingEntity entity = find(server, id);
        if (n != null && n.stay && n.owner != null) HELD.put(id, n); else HELD.remove(id);
        if (entity != null) { apply(entity, n);
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, look(entity, n)); }
    }

    /**
     * Registers the entity in `LOADED` and writes its name key. A staying entity found outside its
     * anchor dimension gets its current position as the new anchor; otherwise `constrain` would
     * skip it.
     */
    private static void apply(LivingEntity e, NamingData.Named n) {
        if (n == null) return;
        LOADED.put(e.getUUID(), e);
        e.getPersistentData().putString(NAME, n.name);
        if (n.stay && !n.dimension.equals(e.level().dimension().location()) && e.level() instanceof ServerLevel level)
            NamingData.get(level.getServer()).locate(n, e.level().dimension().location(), e.position());
        if (n.stay && n.owner != null) HELD.put(e.getUUID(), n); else HELD.remove(e.getUUID());
        // Named mobs show the name, are marked persistent so they do not despawn, and drop a
        // target that is their own owner.
        if (e instanceof Mob mob) { mob.setCustomName(ArcanaText.user(n.name)); mob.setCustomNameVisible(true);
            mob.setPersistenceRequired();
            if (mob.getTarget() != null && Objects.equals(n.owner, mob.getTarget().getUUID())) mob.setTarget(null); }
        // Refreshing a player's display and tab names fires the `NameFormat` and
        // `TabListNameFormat` events handled below.
        if (e instanceof ServerPlayer p) { p.refreshDisplayName(); p.refreshTabListName(); }
    }

    private static NamingPackets.Look look(LivingEntity e, NamingData.Named n) {
        return new NamingPackets.Look(e.getId(), e.getUUID(), e.level().dimension().location(),
                n == null ? "" : n.name, n != null && n.collared(), n != null && n.stay);
    }

    /**
     * Sent to chat at once and also kept for 160 ticks, 8 seconds, for the panel.
     */
    private static void notice(ServerPlayer p, Component message) {
        NOTICES.put(p.getUUID(), new Notice(message, now(p) + 160));
        p.sendSystemMessage(ArcanaText.tr("arcana.naming.line", message)
                .withStyle(s -> s.withColor(0xC6BDD9)));
    }

    /**
     * Builds a player's full panel. It holds one page of 8 owned entries, up to 8 nearby
     * candidates, their pending offers, who owns them, and the current notice.
     */
    public static NamingPackets.State state(ServerPlayer p) {
        NamingData data = NamingData.get(p.server);
        List<NamingData.Named> all = data.owned(p.getUUID());
        // Clamps the page to the last one that exists: 17 owned entries give pages 0 to 2, so a
        // request for page 5 shows page 2, and an empty list shows page 0.
        int page = Math.clamp(PAGES.getOrDefault(p.getUUID(), 0), 0, Math.max(0, (all.size() - 1) / 8));
        List<NamingPackets.Row> owned = all.stream().skip(page * 8L).limit(8).map(n -> {
            LivingEntity loaded = find(p.server, n.id);
            var status = ArcanaText.tr(loaded == null
                    ? n.player ? "arcana.naming.status.offline" : "arcana.naming.status.unloaded"
                    : n.stay ? "arcana.naming.status.staying" : "arcana.naming.status.free");
            Component detail = ArcanaText.tr(n.hideCollar ? "arcana.naming.row.owned_hidden"
                    : "arcana.naming.row.owned", n.identityText, status);
            return new NamingPackets.Row(n.id, ArcanaText.user(n.name), detail,
                    n.player, loaded != null || !n.player, n.stay, n.allowMutual, 0, n.collared());
        }).toList();
        // The 8-block box is a cube, so the squared-distance test trims it to a sphere; the 8
        // closest matches are kept.
        List<NamingPackets.Row> nearby = p.serverLevel().getEntitiesOfClass(LivingEntity.class,
                        p.getBoundingBox().inflate(8), candidate -> candidate != p
                && (candidate instanceof Mob || candidate instanceof ServerPlayer) && candidate.isAlive()
                && p.distanceToSqr(candidate) <= 64 && p.hasLineOfSight(candidate))
                .stream().sorted(Comparator.comparingDouble(p::distanceToSqr)).limit(8).map(candidate -> {
                    NamingData.Named n = data.get(candidate.getUUID());
                    boolean mutual = data.reciprocal(p.getUUID(), candidate.getUUID());
                    Component detail = mutual ? ArcanaText.tr("arcana.naming.row.mutual")
                            : candidate instanceof Player ? ArcanaText.tr("arcana.naming.row.consent")
                            : ArcanaText.tr("arcana.naming.row.mob",
                                    ArcanaText.num(MobExistence.INSTANCE.ep(candidate)),
                                    ArcanaText.num(Math.round(100F * candidate.getHealth() / Math.max(1F, candidate.getMaxHealth()))));
                    // A candidate can be picked when it is unnamed, unowned or already reciprocal,
                    // and not protected; players always show 100 because they accept by consent,
                    // not by chance.
                    return new NamingPackets.Row(candidate.getUUID(),
                            n == null ? identity(candidate) : ArcanaText.user(n.name),
                            detail, candidate instanceof Player, (n == null || n.owner == null || mutual)
                            && !protectedState(candidate), false, mutual,
                            candidate instanceof Player ? 100 : (int) Math.round(chance(p, candidate) * 100),
                            n != null && n.collared());
                }).toList();
        List<NamingPackets.Offer> offers = OFFERS.values().stream()
                .filter(o -> o.to.equals(p.getUUID()) && now(p) < o.expires).limit(8).map(o -> {
                    ServerPlayer from = p.server.getPlayerList().getPlayer(o.from);
                    // The remaining time is rounded up to whole seconds: 21 ticks left gives (21 +
                    // 19) / 20 = 2.
                    return new NamingPackets.Offer(o.token, o.from, from == null ? ArcanaText.tr("arcana.naming.status.offline") : identity(from), o.name,
                            o.mutual, (int) ((o.expires - now(p) + 19) / 20));
                }).toList();
        NamingData.Named own = data.get(p.getUUID()); Notice notice = NOTICES.get(p.getUUID());
        Component owner = Component.empty();
        if (own != null && own.owner != null) {
            LivingEntity e = find(p.server, own.owner);
            Optional<GameProfile> profile = p.server.getProfileCache().get(own.owner);
            // The owner label comes from the loaded entity if possible, then from the server's
            // profile cache, then a generic offline label.
            owner = e == null
                    ? (Component) profile.map(found -> ArcanaText.user(found.getName())).orElseGet(() -> ArcanaText.tr("arcana.naming.offline_owner"))
                    : identity(e);
        }
        return new NamingPackets.State(page, all.size(), owned, nearby, offers, own == null ? ""
                : own.name, owner, own != null && own.allowMutual, held(p),
                notice != null && now(p) < notice.expires ? notice.text : Component.empty());
    }

    private static void syncAll(MinecraftServer server) { for (ServerPlayer p : server.getPlayerList().getPlayers()) sync(p); }
    /**
     * `put` returns the previous panel, so a packet goes out only when the new `State` differs
     * from it by `equals`.
     */
    private static void sync(ServerPlayer p) { NamingPackets.State state = state(p); if (!state.equals(SENT.put(p.getUUID(), state))) PacketDistributor.sendToPlayer(p, state); }

    /**
     * Returns the original name when no given name is stored; otherwise it wraps the given name in
     * the player's team formatting.
     */
    public static Component displayName(Player player, Component original) {
        String name = player.getPersistentData().getString(NAME);
        return name.isBlank() ? original : PlayerTeam.formatNameForTeam(player.getTeam(), givenName(player, name));
    }
    private static Component givenName(Player player, String name) {
        return ArcanaText.tr("arcana.naming.display_name", ArcanaText.user(name),
                ArcanaText.user(player.getGameProfile().getName()));
    }
    @SubscribeEvent public static void name(PlayerEvent.NameFormat event) {
        Player player = event.getEntity(); String name = player.getPersistentData().getString(NAME);
        if (!name.isBlank()) event.setDisplayname(givenName(player, name));
    }
    /**
     * Runs at the lowest priority so it sees the name other listeners produced, and it leaves the
     * tab name alone when titles are on for the player.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void tab(PlayerEvent.TabListNameFormat event) {
        if (event.getEntity() instanceof ServerPlayer p && !PlayerTitles.enabled(p))
            event.setDisplayName(displayName(p, event.getDisplayName() == null ? p.getName() : event.getDisplayName()));
    }

    /**
     * Deferred to the server thread's task queue, and skipped if the entity was removed in the
     * meantime.
     */
    @SubscribeEvent public static void join(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof LivingEntity e)
            level.getServer().execute(() -> { if (!e.isRemoved()) {
                NamingData.Named n = NamingData.get(level.getServer()).get(e.getUUID()); if (n != null) apply(e, n);
            } });
    }
    /**
     * A free entity's last position is saved as it leaves. A destroyed non-player is queued for a
     * death check next tick, since it may reappear elsewhere. `remove(key, value)` drops only this
     * exact instance from `LOADED`.
     */
    @SubscribeEvent public static void leave(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof LivingEntity e) {
            NamingData.Named n = NamingData.get(level.getServer()).get(e.getUUID());
            if (n != null && !n.stay) NamingData.get(level.getServer()).locate(n, level.dimension().location(), e.position());
            if (n != null && !n.player && e.getRemovalReason() != null && e.getRemovalReason().shouldDestroy()) REMOVED.add(e.getUUID());
            LOADED.remove(e.getUUID(), e); HELD.remove(e.getUUID());
        }
    }
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer p && event.getTarget() instanceof LivingEntity e) {
            NamingData.Named n = NamingData.get(p.server).get(e.getUUID());
            if (n != null) PacketDistributor.sendToPlayer(p, look(e, n));
        }
    }
    /**
     * Re-applies the name to the player object and sends the panel.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) { changed(p.server, p.getUUID()); sync(p); }
    }
    /**
     * Respawning creates a new player object, so the name and panel are applied again.
     */
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) { changed(p.server, p.getUUID()); sync(p); }
    }
    /**
     * Clears the player's transient state and releases the chunk ticket of any pending summon;
     * creature and player cooldowns in `ATTEMPTS` are left to expire.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            UUID id = p.getUUID(); OFFERS.values().removeIf(o -> o.from.equals(id) || o.to.equals(id));
            REQUESTS.remove(id); REFRESHES.remove(id); WATCHING.remove(id); PAGES.remove(id); NOTICES.remove(id);
            SENT.remove(id);
            Call call = CALLS.remove(id); if (call != null) unticket(call);
            HELD.remove(id); LOADED.remove(id);
        }
    }
    /**
     * At the lowest priority this runs only when no earlier listener cancelled the death; offers
     * involving the dead entity are dropped and its trackers updated.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void death(LivingDeathEvent event) {
        if (event.getEntity().level() instanceof ServerLevel level) {
            UUID id = event.getEntity().getUUID();
            NamingData.get(level.getServer()).died(id);
            OFFERS.values().removeIf(o -> o.from.equals(id) || o.to.equals(id)); changed(level.getServer(), id);
        }
    }
    @SubscribeEvent public static void target(LivingChangeTargetEvent event) {
        if (event.getEntity().level() instanceof ServerLevel level && event.getNewAboutToBeSetTarget() != null) {
            NamingData.Named n = NamingData.get(level.getServer()).get(event.getEntity().getUUID());
            if (n == null) return; UUID target = event.getNewAboutToBeSetTarget().getUUID();
            // A named mob may not target anything while staying, and may never target its owner
            // or, for a mutual bond, the one who named it.
            if (n.stay || target.equals(n.owner) || n.mutual && target.equals(n.namedBy)) event.setNewAboutToBeSetTarget(null);
        }
    }

    /**
     * Moves the bond to the converted entity's new UUID, clears caches for the old one, and
     * cancels any pending summon still aimed at the old UUID, telling the summoner.
     */
    @SubscribeEvent public static void converted(LivingConversionEvent.Post event) {
        if (event.getEntity().level() instanceof ServerLevel level) {
            LivingEntity before = event.getEntity(), after = event.getOutcome();
            NamingData.Named n = NamingData.get(level.getServer()).convert(before.getUUID(),
                    after.getUUID(), identity(after), after.level().dimension().location(), after.position());
            if (n == null) return;
            HELD.remove(before.getUUID());
            LOADED.remove(before.getUUID()); apply(after, n);
            changed(level.getServer(), after.getUUID());
            for (Call call : List.copyOf(CALLS.values())) if (call.target.equals(before.getUUID())) {
                CALLS.remove(call.actor); unticket(call);
                ServerPlayer owner = level.getServer().getPlayerList().getPlayer(call.actor);
                if (owner != null) notice(owner, ArcanaText.tr("arcana.naming.form_changed"));
            }
        }
    }
    /**
     * This handler and the next two block any move of a held entity, except those this class makes
     * while the entity is in `MOVING`.
     */
    @SubscribeEvent public static void dimension(EntityTravelToDimensionEvent event) {
        if (held(event.getEntity())) event.setCanceled(true);
    }
    @SubscribeEvent public static void mount(EntityMountEvent event) {
        if (event.isMounting() && held(event.getEntityMounting())) event.setCanceled(true);
    }
    @SubscribeEvent public static void teleport(EntityTeleportEvent event) {
        if (held(event.getEntity())) event.setCanceled(true);
    }
    /**
     * Removes the ticket with the same type, chunk, radius and key it was added with.
     */
    private static void unticket(Call call) {
        call.level.getChunkSource().removeRegionTicket(TICKET, call.chunk, 2, call.target);
    }
    /**
     * Each tick it confirms queued deaths, enforces stay, and resolves pending summons. Every 20
     * ticks it also expires offers and cooldowns and syncs watched panels.
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer(); long now = server.overworld().getGameTime();
        NamingData data = NamingData.get(server);
        // A destroyed entity that is not found anywhere and not captured in a prison counts as
        // dead.
        for (UUID id : REMOVED) if (find(server, id) == null && !PrisonRealms.captured(server, id)) data.died(id);
        REMOVED.clear();
        for (LivingEntity e : List.copyOf(LOADED.values())) {
            if (e.isRemoved()) { LOADED.remove(e.getUUID(), e); continue; }
            constrain(e);
            if (server.getTickCount() % 20 == 0) { NamingData.Named n = data.get(e.getUUID());
                // Free entities have their location stored once a second, so a later summon can
                // find their chunk.
                if (n != null && !n.stay) data.locate(n, e.level().dimension().location(), e.position()); }
        }
        for (Call call : List.copyOf(CALLS.values())) {
            ServerPlayer owner = server.getPlayerList().getPlayer(call.actor);
            LivingEntity entity = find(server, call.target);
            // A call ends when its owner is gone, its creature has loaded, or it has expired; the
            // ticket is removed in every case before a transport is tried.
            if (owner == null || entity != null || now >= call.expires) {
                CALLS.remove(call.actor); unticket(call);
                if (owner != null) try {
                    if (entity == null) throw Refusal.of("arcana.naming.refusal.not_found");
                    transport(owner, entity);
                } catch (IllegalStateException e) { notice(owner, ArcanaText.of(e)); }
            }
        }
        if (server.getTickCount() % 20 != 0) return;
        OFFERS.values().removeIf(o -> now >= o.expires);
        ATTEMPTS.values().removeIf(t -> t <= now);
        // Panels are synced once a second for players who acted in the last 80 ticks or who have a
        // pending offer, which keeps offer countdowns current.
        for (ServerPlayer p : server.getPlayerList().getPlayers())
            if (now < WATCHING.getOrDefault(p.getUUID(), 0L)
                    || OFFERS.values().stream().anyMatch(o -> o.to.equals(p.getUUID()))) sync(p);
    }

    /**
     * Static state lives longer than one server run in the same process, so it is emptied once the
     * server stops.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        OFFERS.clear(); HELD.clear(); LOADED.clear(); REQUESTS.clear(); REFRESHES.clear();
        ATTEMPTS.clear(); WATCHING.clear(); PAGES.clear(); NOTICES.clear(); SENT.clear(); CALLS.clear();
        MOVING.clear(); REMOVED.clear();
    }
    /**
     * Saves the final positions of free entities and removes chunk tickets while the levels still
     * exist.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) {
        NamingData data = NamingData.get(event.getServer());
        for (LivingEntity e : LOADED.values()) {
            NamingData.Named n = data.get(e.getUUID());
            if (n != null && !n.stay && !e.isRemoved())
                data.locate(n, e.level().dimension().location(), e.position()); }
        CALLS.values().forEach(NamingService::unticket); CALLS.clear();
    }

    /**
     * Registers `/arcana naming` with a help reply, `offer <entity> <name>`, and one UUID-taking
     * subcommand per owner action.
     */
    @SubscribeEvent public static void commands(RegisterCommandsEvent event) {
        var root = Commands.literal("naming").executes(c -> {
            c.getSource().sendSuccess(() -> ArcanaText.tr("arcana.command.naming.help"), false);
            return 1;
        });
        root.then(Commands.literal("offer").then(Commands.argument("target", EntityArgument.entity())
                .then(Commands.argument("name", StringArgumentType.greedyString())
                        .executes(c -> command(c.getSource().getPlayerOrException(), "offer",
                                EntityArgument.getEntity(c, "target").getUUID(), StringArgumentType.getString(c, "name"))))));
        for (String action : List.of("release", "summon", "stay", "allow", "collar")) root.then(Commands.literal(action)
                .then(Commands.argument("id", UuidArgument.uuid())
                        .executes(c -> command(c.getSource().getPlayerOrException(), action, UuidArgument.getUuid(c, "id"), ""))));
        event.getDispatcher().register(Commands.literal("arcana").then(root));
    }
    /**
     * Names longer than 32 characters are refused before any lookup. Commands always request page
     * 0, and they return 1 even when the action itself is refused.
     */
    private static int command(ServerPlayer p, String action, UUID id, String name) {
        if (name.length() > 32) { notice(p, ArcanaText.tr("arcana.naming.refusal.name_length")); return 0; }
        request(p, new NamingPackets.Request(action, id, name, 0)); return 1;
    }
}
