/*
 * Runs a two-world gate spell from a client menu through to a timed, walk-through gate between
 * worlds. open() starts a menu session, and request() turns the player's menu choice into a Plan
 * through plan(). The server tick then moves each plan from ATTUNING to READY to CASTING while a
 * chunk ticket keeps the landing area loaded. When the art releases, the plan becomes a Gate, and
 * a task calls keep() on each of its ticks to pull the owner through and let allies follow. shut()
 * removes the gate and its ticket. All state lives in static maps keyed by player UUID, read and
 * changed from server-thread callbacks.
 */
package dev.arcana.magic.arts.gate;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsMath;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.blockmimic.BlockMimicry;
import dev.arcana.magic.combat.CombatTag;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.pocket.PocketRifts;
import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.rebirth.Rebirth;
import dev.arcana.magic.rebirth.RebirthHold;
import dev.arcana.magic.rifttravel.RiftTravel;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.WildShape;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Gate of Worlds: a menu of remembered worlds, then an attuned cast that opens a paired
 * gate between the current world and the chosen one.
 */
@EventBusSubscriber(modid = "arcana")
public final class WorldGate {
    public static final String SPELL = "arcana:gate_of_worlds", FEATURE = "Gate of Worlds",
            MENU = FEATURE + " (menu)";
    /**
     * All durations are in ticks of overworld game time: ATTUNE caps attunement, OPEN or
     * OPEN_MASTER sets how long a gate stands, PULL is the delay before the owner is drawn
     * through, and TICKET_REFRESH is kept well under the ticket's 300-tick lifespan.
     */
    public static final int STYLE = 216, ATTUNE = 120, OPEN = 160, OPEN_MASTER = 300,
            SHIELD = 100, SESSION = 1200, CAST_LIMIT = 200, CANCEL_COOLDOWN = 100,
            TICKET_REFRESH = 100, PULL = 22;
    /**
     * RADIUS sets both the visual size and the vertical half-height of the crossing zone, CENTRE
     * lifts the gate's centre above its base point, and PETS is the search radius for tamed mobs.
     */
    public static final double RADIUS = 1.55, CENTRE = 1.6, PETS = 12.0;
    /**
     * The third argument is the vanilla ticket lifespan in ticks, so a ticket that stops being
     * re-added lapses on its own after 300 ticks.
     */
    public static final TicketType<UUID> TICKET = TicketType.create(
            "arcana_world_gate", UUID::compareTo, 300);

    /**
     * A plan only moves forward through these stages; any failure removes it from PLANS instead of
     * moving it back.
     */
    private enum Stage { ATTUNING, READY, CASTING }

    /**
     * Pending request to open a gate, held in PLANS from the menu choice until release() consumes
     * it or drop() or cancelled() removes it.
     */
    private static final class Plan {
        final UUID owner;
        /**
         * Each plan gets its own ticket id, so removing the ticket for one plan never releases
         * another player's reservation on the same chunk.
         */
        final UUID ticket = UUID.randomUUID();
        final ResourceKey<Level> from;
        final ResourceKey<Level> to;
        final Vec3 stand;
        final Vec3 wanted;
        final Vec3 gate;
        final float yaw;
        final ChunkPos chunk;
        final long started;
        /**
         * Mutable progress: landing is filled once the far chunks load, castStart marks entry into
         * CASTING, and ticketHeld records whether this plan still owns the chunk ticket.
         */
        Stage stage = Stage.ATTUNING;
        Vec3 landing;
        long castStart;
        long lastTicket = Long.MIN_VALUE;
        boolean ticketHeld;

        Plan(ServerPlayer p, WorldGateData.Place place, Vec3 gate, long now) {
            owner = p.getUUID();
            from = p.level().dimension();
            to = place.dimension();
            stand = p.position();
            wanted = place.at();
            yaw = place.yaw();
            this.gate = gate;
            // The chunk coordinates come from an arithmetic shift of the floored block position,
            // so negative positions round toward more negative chunks; for example x = -17.3
            // floors to -18, and -18 >> 4 gives chunk -2.
            chunk = new ChunkPos(Mth.floor(wanted.x) >> 4, Mth.floor(wanted.z) >> 4);
            started = now;
        }
    }

    /**
     * A gate that is currently open, created by openGate() and kept alive by keep() until shut()
     * runs; it takes over the plan's ticket id and chunk.
     */
    private static final class Gate {
        final UUID owner;
        final UUID ticket;
        final UUID near;
        final UUID far;
        final ServerLevel origin;
        final ServerLevel target;
        final Vec3 at;
        final Vec3 normal;
        final Vec3 side;
        final Vec3 stand;
        final float yaw;
        final int tier;
        final double paid;
        final ChunkPos chunk;
        /**
         * Players already sent through; keep() skips them so no one crosses twice, and the set's
         * size picks the next landing offset.
         */
        final Set<UUID> crossed = new HashSet<>();
        /**
         * Game time of the last refusal message for each player, used to limit such messages to
         * one every 40 ticks.
         */
        final Map<UUID, Long> refused = new HashMap<>();
        Vec3 landing;
        long lastTicket;
        /**
         * Becomes true the first time draw() runs, so the owner is only pulled through once even
         * if keep() is called again.
         */
        boolean drawn;

        Gate(UUID owner, ServerLevel origin, Vec3 at, Vec3 normal, Vec3 stand,
                ServerLevel target, Vec3 landing, float yaw, int tier, double paid,
                ChunkPos chunk, UUID ticket, UUID near, UUID far, long now) {
            this.owner = owner;
            this.origin = origin;
            this.at = at;
            this.normal = normal;
            this.stand = stand;
            this.target = target;
            this.landing = landing;
            this.yaw = yaw;
            this.tier = tier;
            this.paid = paid;
            this.chunk = chunk;
            this.ticket = ticket;
            this.near = near;
            this.far = far;
            this.lastTicket = now;
            // The cross product of the normal with straight up gives the horizontal axis across
            // the gate face; a normal of (0, 0, 1) gives side (-1, 0, 0).
            this.side = normal.cross(new Vec3(0, 1, 0)).normalize();
        }
    }

    /**
     * Menu session: id must match every client request, expires bounds its life, and status
     * carries the last message shown in the menu.
     */
    private record Session(UUID id, long expires, Component status) { }

    /**
     * PLANS and SESSIONS hold at most one entry per player; LAST_REQUEST holds the game time of
     * each player's latest menu request so that a second request in the same tick can be dropped.
     */
    private static final Map<UUID, Plan> PLANS = new HashMap<>();
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static final Map<UUID, Long> LAST_REQUEST = new HashMap<>();
    private static final List<Gate> GATES = new ArrayList<>();
    /**
     * The art's check callback refuses unless a READY plan exists, and its release callback builds
     * the gate from that plan.
     */
    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0.0, WorldGate::check,
            WorldGate::release);

    private WorldGate() { }

    /** Attunement and openings advance in overworld time. */
    static long now(ServerPlayer p) { return p.server.overworld().getGameTime(); }

    /**
     * Worlds inside the pocket rift dimension or a prison realm can be neither the source nor the
     * destination of a gate.
     */
    public static boolean reachable(ServerLevel level) {
        return !PocketRifts.DIMENSION.equals(level.dimension()) && !PrisonRealms.isPrison(level);
    }

    /**
     * The three vanilla worlds get dedicated translation keys; every other dimension falls back to
     * ArcanaText's generic dimension name.
     */
    public static net.minecraft.network.chat.Component nameText(ResourceKey<Level> key) {
        return switch (key.location().toString()) {
            case "minecraft:overworld" -> ArcanaText.tr("arcana.world_gate.world.overworld");
            case "minecraft:the_nether" -> ArcanaText.tr("arcana.world_gate.world.the_nether");
            case "minecraft:the_end" -> ArcanaText.tr("arcana.world_gate.world.the_end");
            default -> ArcanaText.dimension(key);
        };
    }

    /**
     * Plain-English name: the vanilla worlds reuse their translated text, and other worlds have
     * their id path turned into capitalised words.
     */
    public static String name(ResourceKey<Level> key) {
        return switch (key.location().toString()) {
            case "minecraft:overworld", "minecraft:the_nether", "minecraft:the_end" ->
                    ArcanaText.english(nameText(key));
            default -> words(key.location().getPath());
        };
    }

    /**
     * Splits on slash, underscore and hyphen and capitalises each word, so
     * "deep_caves/lower-halls" becomes "Deep Caves Lower Halls".
     */
    public static String words(String path) {
        StringBuilder out = new StringBuilder();
        for (String word : path.replace('/', ' ').replace('_', ' ').replace('-', ' ')
                .trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        // A path made only of separators, such as "__", leaves no words, so the raw path is
        // returned rather than an empty name.
        return out.isEmpty() ? path : out.toString();
    }

    /** Known worlds have fixed tints; other worlds get a stable hue derived from their id. */
    public static int color(String id) {
        return switch (id) {
            case "minecraft:overworld" -> 0x6FD8FF;
            case "minecraft:the_nether" -> 0xFF6A2A;
            case "minecraft:the_end" -> 0xB47CFF;
            case "arcana:heaven" -> 0xFFE6A0;
            case "arcana:spirit" -> 0x8CFFD8;
            case "arcana:candy" -> 0xFF9AD6;
            // Masking the hash to 16 bits and dividing by 65536 yields a hue in [0, 1), so the
            // same id always maps to the same colour.
            default -> hue((id.hashCode() & 0xFFFF) / 65536.0, 0.55);
        };
    }

    /**
     * Converts a hue h in [0, 1) and saturation s at full brightness to packed RGB. For example h
     * = 0.5 and s = 0.55 give f = 0, p = 0.45 and q = 1; sector 3 then yields r = 0.45, g = 1, b =
     * 1, which packs to 0x73FFFF.
     */
    private static int hue(double h, double s) {
        double f = h * 6 - Math.floor(h * 6);
        double p = 1 - s, q = 1 - s * f, t = 1 - s * (1 - f);
        double r, g, b;
        // The sector is floor(h * 6); the modulo keeps it within 0 to 5 even when h reaches
        // exactly 1.
        switch ((int) Math.floor(h * 6) % 6) {
            case 0 -> { r = 1; g = t; b = p; }
            case 1 -> { r = q; g = 1; b = p; }
            case 2 -> { r = p; g = 1; b = t; }
            case 3 -> { r = p; g = q; b = 1; }
            case 4 -> { r = t; g = p; b = 1; }
            default -> { r = 1; g = p; b = q; }
        }
        return ((int) Math.round(r * 255) << 16) | ((int) Math.round(g * 255) << 8)
                | (int) Math.round(b * 255);
    }

    /**
     * Mana shown in the menu and in the unpaid refusal: the evolved ability mana passed through
     * ManaPool.cost and rounded up, or 0 when the catalog has no entry for the spell.
     */
    static int cost(ServerPlayer p) {
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(SPELL);
        return spell == null ? 0 : (int) Math.ceil(ManaPool.cost(p, SpellEvolution
                .abilityMana(p, SPELL, spell.manaCost())));
    }

    /**
     * Returns the first reason the player cannot use the gate, or null when none applies; the
     * checks run in a fixed order, so the player sees only the earliest failing reason.
     */
    static @Nullable Component problemText(ServerPlayer p, boolean casting) {
        if (!p.isAlive() || p.isRemoved() || p.isSpectator()) {
            return ArcanaText.tr("arcana.world_gate.refusal.unable");
        }
        Component combat = CombatTag.refusalText(p);
        if (combat != null) return combat;
        if (p.isPassenger()) return ArcanaText.tr("arcana.world_gate.refusal.mounted");
        if (p.isSleeping()) return ArcanaText.tr("arcana.world_gate.refusal.sleeping");
        if (!reachable(p.serverLevel()) || PocketRifts.isInside(p)) {
            return ArcanaText.tr("arcana.world_gate.refusal.no_gates_here");
        }
        if (PrisonRealms.captured(p) || PrisonCapture.restrained(p)) {
            return ArcanaText.tr("arcana.world_gate.refusal.bound");
        }
        if (TimeStop.frozen(p)) return ArcanaText.tr("arcana.world_gate.refusal.time_stopped");
        if (RiftTravel.inPassage(p)) return ArcanaText.tr("arcana.world_gate.refusal.between");
        if (RebirthHold.held(p) || Rebirth.ceremonial(p)) {
            return ArcanaText.tr("arcana.world_gate.refusal.held");
        }
        if (WildShape.shaped(p)) return ArcanaText.tr("arcana.world_gate.refusal.wild_shape");
        if (BlockMimicry.active(p)) return ArcanaText.tr("arcana.world_gate.refusal.block_mimicry");
        // With casting set to true this check is skipped, because by release time the player's own
        // gate ability is active and would otherwise refuse itself.
        if (!casting && (MagicServer.INSTANCE.channelling(p)
                || AbilityManager.INSTANCE.isActive(p.getUUID()))) {
            return ArcanaText.tr("arcana.world_gate.refusal.casting");
        }
        if (p.isInLava()) return ArcanaText.tr("arcana.world_gate.refusal.lava");
        // Standing in water counts as grounded, so a swimming player may still attune.
        if (!p.onGround() && !p.isInWater()) {
            return ArcanaText.tr("arcana.world_gate.refusal.not_grounded");
        }
        if (!RealmTravel.canTravel(p)) return ArcanaText.tr("arcana.world_gate.refusal.held_in_world");
        return null;
    }

    static @Nullable String problem(ServerPlayer p, boolean casting) {
        Component why = problemText(p, casting);
        return why == null ? null : ArcanaText.english(why);
    }

    /**
     * True once the far side is found, which includes the cast in progress.
     */
    public static boolean prepared(ServerPlayer p) {
        Plan plan = PLANS.get(p.getUUID());
        return plan != null && (plan.stage == Stage.READY || plan.stage == Stage.CASTING);
    }

    /** Opens only the menu; nothing is spent until a world is chosen and the cast completes. */
    public static void open(ServerPlayer p) {
        if (Guard.off(FEATURE)) throw Refusal.of("arcana.world_gate.refusal.switched_off");
        if (!MagicServer.INSTANCE.profile(p).spells.contains(SPELL)) {
            throw Refusal.of("arcana.world_gate.refusal.not_learned");
        }
        Plan plan = PLANS.get(p.getUUID());
        // A player can have only one plan, so the menu stays closed while an earlier world is
        // still being reached.
        if (plan != null) throw Refusal.of("arcana.world_gate.refusal.still_reaching", nameText(plan.to));
        // Each opening gets a fresh random session id, so requests from an older menu no longer
        // match and are turned away.
        Session session = new Session(UUID.randomUUID(), now(p) + SESSION, Component.empty());
        SESSIONS.put(p.getUUID(), session);
        menu(p, session, true);
    }

    /**
     * Handles a client menu action. It needs a live matching session, ignores a second request in
     * the same tick, and either plans a gate or re-sends the menu with an updated status.
     */
    public static void request(ServerPlayer p, WorldGatePackets.Request r) {
        long now = now(p);
        Session session = SESSIONS.get(p.getUUID());
        // A stale or mismatched session is answered with an expiry notice, except for "close",
        // which is ignored silently.
        if (session == null || !session.id().equals(r.session()) || now > session.expires()) {
            if (!r.action().equals("close")) {
                MagicServer.notice(p, "ERROR", ArcanaText.tr("arcana.world_gate.menu.expired"));
            }
            return;
        }
        if (r.action().equals("close")) {
            SESSIONS.remove(p.getUUID());
            return;
        }
        // If two requests arrive in the same overworld tick, only the first is processed; any
        // later one in that tick returns before doing anything.
        Long last = LAST_REQUEST.put(p.getUUID(), now);
        if (last != null && last == now) return;
        Component status = Component.empty();
        if (r.action().equals("open")) {
            try { status = plan(p, r.dimension()); }
            catch (IllegalStateException | IllegalArgumentException refused) {
                status = refused.getMessage() == null
                        ? ArcanaText.tr("arcana.world_gate.menu.failed")
                        : ArcanaText.of(refused);
            }
            // When planning succeeded, the session is dropped and a last menu is sent with open
            // set to false and the reaching status.
            if (PLANS.containsKey(p.getUUID())) {
                SESSIONS.remove(p.getUUID());
                menu(p, new Session(session.id(), now, status), false);
                return;
            }
        }
        // Any other outcome, including a refused plan, keeps the menu open and pushes expiry
        // another SESSION ticks ahead.
        Session next = new Session(session.id(), now + SESSION, status);
        SESSIONS.put(p.getUUID(), next);
        menu(p, next, true);
    }

    private static void menu(ServerPlayer p, Session session, boolean open) {
        ResourceKey<Level> here = p.level().dimension();
        ArrayList<WorldGateData.Place> places = new ArrayList<>(WorldGateData.places(p));
        // Orders the worlds overworld, nether, end, then all others by id text, so the list order
        // does not change between requests.
        places.sort(Comparator.comparingInt((WorldGateData.Place place) -> order(place.dimension()))
                .thenComparing(place -> place.dimension().location().toString()));
        ArrayList<WorldGatePackets.Row> rows = new ArrayList<>();
        for (WorldGateData.Place place : places) {
            // The menu packet is capped at 64 rows, and ids longer than 128 characters are skipped
            // rather than sent.
            if (rows.size() >= 64) break;
            ServerLevel level = p.server.getLevel(place.dimension());
            boolean isHere = place.dimension().equals(here);
            Component problem = level == null ? ArcanaText.tr("arcana.world_gate.refusal.world_gone")
                    : !reachable(level) ? ArcanaText.tr("arcana.world_gate.refusal.world_unreachable")
                    : isHere ? ArcanaText.tr("arcana.world_gate.menu.here") : Component.empty();
            String id = place.dimension().location().toString();
            if (id.length() > 128) continue;
            rows.add(new WorldGatePackets.Row(id, Mth.floor(place.at().x),
                    Mth.floor(place.at().y), Mth.floor(place.at().z), isHere,
                    problem));
        }
        Component status = session.status() == null ? Component.empty() : session.status();
        // Mana refresh is floored and clamped at zero, remaining cooldown is clamped to the int
        // range, and the evolution tier is clamped to 0 to 2 before sending.
        PacketDistributor.sendToPlayer(p, new WorldGatePackets.Menu(session.id(), open,
                here.location().toString(), (int) Math.max(0, Math.floor(ManaPool.refresh(p))),
                cost(p), (int) Math.min(Integer.MAX_VALUE, ManaPool.remaining(p, SPELL)),
                Math.clamp(SpellEvolution.tier(p, SPELL), 0, 2), status, rows),
                new CustomPacketPayload[0]);
    }

    private static int order(ResourceKey<Level> key) {
        return key.equals(Level.OVERWORLD) ? 0 : key.equals(Level.NETHER) ? 1
                : key.equals(Level.END) ? 2 : 3;
    }

    /**
     * Validates a chosen world and records a Plan starting in ATTUNING, then places the first
     * chunk ticket at the target; each failure throws a Refusal that request() turns into the menu
     * status.
     */
    private static Component plan(ServerPlayer p, String dimension) {
        if (!MagicServer.INSTANCE.profile(p).spells.contains(SPELL)) {
            throw Refusal.of("arcana.world_gate.refusal.not_learned");
        }
        if (Guard.off(FEATURE)) throw Refusal.of("arcana.world_gate.refusal.switched_off");
        if (PLANS.containsKey(p.getUUID())) throw Refusal.of("arcana.world_gate.refusal.already_reaching");
        Component problem = problemText(p, false);
        if (problem != null) throw Refusal.of(problem);
        ResourceLocation id = ResourceLocation.tryParse(dimension);
        if (id == null) throw Refusal.of("arcana.world_gate.refusal.choose_world");
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
        // The dimension string comes from the client, so it is parsed leniently and checked
        // against the player's current world and the worlds they have remembered.
        if (key.equals(p.level().dimension())) {
            throw Refusal.of("arcana.world_gate.refusal.already_there", nameText(key));
        }
        WorldGateData.Place place = WorldGateData.place(p, key);
        if (place == null) throw Refusal.of("arcana.world_gate.refusal.never_stood");
        ServerLevel target = p.server.getLevel(key);
        if (target == null) throw Refusal.of("arcana.world_gate.refusal.world_gone");
        if (!reachable(target)) throw Refusal.of("arcana.world_gate.refusal.world_unreachable");
        long cooldown = ManaPool.remaining(p, SPELL);
        // Cooldown ticks are rounded up to whole seconds: 21 ticks gives (21 + 19) / 20 = 2, and
        // exactly 20 gives 1.
        if (cooldown > 0) throw Refusal.of("arcana.world_gate.refusal.cooldown",
                ArcanaText.num((cooldown + 19) / 20));
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(SPELL);
        if (spell != null && !ManaPool.canAfford(p, SpellEvolution.abilityMana(p, SPELL,
                spell.manaCost()))) {
            throw Refusal.of("arcana.world_gate.refusal.unpaid", ArcanaText.num(cost(p)));
        }
        long now = now(p);
        // WorldGateSites.gate picks where the near gate stands; it is fixed here, at the moment
        // the plan is made.
        Plan plan = new Plan(p, place, WorldGateSites.gate(p), now);
        PLANS.put(p.getUUID(), plan);
        ticket(target, plan, now);
        p.displayClientMessage(ArcanaText.tr("arcana.world_gate.reaching", nameText(key)), true);
        return ArcanaText.tr("arcana.world_gate.reaching", nameText(key));
    }

    /**
     * Re-adds the region ticket at most once every TICKET_REFRESH ticks; since the lifespan is
     * 300, a plan that keeps ticking keeps the 3-by-3 area around plan.chunk loaded.
     */
    private static void ticket(ServerLevel level, Plan plan, long now) {
        if (plan.ticketHeld && now - plan.lastTicket < TICKET_REFRESH) return;
        level.getChunkSource().addRegionTicket(TICKET, plan.chunk, 2, plan.ticket);
        plan.ticketHeld = true;
        plan.lastTicket = now;
    }

    /**
     * Removal looks the level up again by key, so it silently does nothing when that world is no
     * longer loaded.
     */
    private static void untick(MinecraftServer server, ResourceKey<Level> dimension, ChunkPos chunk,
            UUID ticket) {
        ServerLevel level = server.getLevel(dimension);
        if (level != null) level.getChunkSource().removeRegionTicket(TICKET, chunk, 2, ticket);
    }

    /**
     * True only when the centre chunk and all eight neighbours are already loaded, so landing
     * searches near chunk edges never read unloaded terrain.
     */
    private static boolean loaded(ServerLevel level, ChunkPos centre) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (level.getChunkSource().getChunkNow(centre.x + dx, centre.z + dz) == null) return false;
            }
        }
        return true;
    }

    /**
     * Advances every pending plan once per server tick and expires idle menu sessions and old
     * request stamps; the early return skips the work when nothing is pending.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (PLANS.isEmpty() && SESSIONS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        long now = server.overworld().getGameTime();
        // Iterates a copy because step() and failed() remove entries from PLANS; the identity
        // check skips a plan that was replaced or removed earlier in the same pass.
        for (Plan plan : List.copyOf(PLANS.values())) {
            if (PLANS.get(plan.owner) != plan) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(plan.owner);
            // If step throws, Guard.run returns false, and failed() then tears the plan down so it
            // cannot throw again on the next tick.
            if (!Guard.run(FEATURE, p, () -> step(server, p, plan, now))) failed(server, p, plan);
        }
        SESSIONS.values().removeIf(session -> now > session.expires());
        // Request stamps older than 20 ticks are pruned, since the same-tick check only needs the
        // most recent one.
        LAST_REQUEST.values().removeIf(at -> now - at > 20);
    }

    /**
     * One tick of a plan's state machine; an offline owner drops the plan at once and releases its
     * ticket.
     */
    private static void step(MinecraftServer server, @Nullable ServerPlayer p, Plan plan, long now) {
        if (p == null) { drop(server, plan, null, null, false); return; }
        ServerLevel target = server.getLevel(plan.to);
        switch (plan.stage) {
            case ATTUNING -> {
                Component problem = target == null ? ArcanaText.tr("arcana.world_gate.refusal.world_gone")
                        : p.level().dimension() != plan.from
                                ? ArcanaText.tr("arcana.world_gate.refusal.left_world")
                                : problemText(p, false);
                if (problem != null) { drop(server, plan, p, problem, false); return; }
                // A squared distance of 0.25 allows half a block of drift while attuning; any
                // larger move cancels.
                if (p.position().distanceToSqr(plan.stand) > 0.25) {
                    drop(server, plan, p, ArcanaText.tr("arcana.world_gate.refusal.moved_attuning"),
                            false);
                    return;
                }
                // After ATTUNE ticks without the far side loading, the plan is dropped with
                // keepTicket true, so the ticket is not removed and lapses on its own lifespan.
                if (now - plan.started >= ATTUNE) {
                    drop(server, plan, p, ArcanaText.tr("arcana.world_gate.refusal.still_forming"),
                            true);
                    return;
                }
                ticket(target, plan, now);
                // Reminds the player about once a second, at attuning ages 19, 39, 59 and so on.
                if ((now - plan.started) % 20 == 19) {
                    p.displayClientMessage(ArcanaText.tr("arcana.world_gate.reaching",
                            nameText(plan.to)), true);
                }
                // The landing search waits until the area around the chunk is loaded; until then
                // the plan stays in ATTUNING and is checked again next tick.
                if (!loaded(target, plan.chunk)) return;
                Vec3 landing = WorldGateSites.landing(target, p, plan.wanted);
                if (landing == null) {
                    drop(server, plan, p, ArcanaText.tr("arcana.world_gate.refusal.no_landing",
                            nameText(plan.to)), false);
                    return;
                }
                plan.landing = landing;
                // READY is set before starting the spell because the check callback refuses any
                // plan that is not READY.
                plan.stage = Stage.READY;
                try { MagicServer.INSTANCE.beginArtsSpell(p, SPELL); }
                catch (IllegalStateException | IllegalArgumentException refused) {
                    drop(server, plan, p, ArcanaText.of(refused), false);
                    return;
                }
                // Starting the spell may already have dropped this plan.
                if (PLANS.get(plan.owner) != plan) return;
                // Beginning the spell without the ability becoming active means the cast was
                // turned down somewhere, so the plan is dropped instead of waiting.
                if (!AbilityManager.INSTANCE.isActive(p.getUUID())) {
                    drop(server, plan, p, ArcanaText.tr("arcana.world_gate.refusal.could_not_open"),
                            false);
                    return;
                }
                plan.stage = Stage.CASTING;
                plan.castStart = now;
            }
            case READY -> {
                // Still READY on a later tick means the cast never started.
                drop(server, plan, p, ArcanaText.tr("arcana.world_gate.refusal.could_not_open"), false);
            }
            // While casting, the ticket keeps being refreshed; if the ability ends without a
            // release, or runs past CAST_LIMIT ticks, the plan is cancelled.
            case CASTING -> {
                if (target != null) ticket(target, plan, now);
                if (!AbilityManager.INSTANCE.isActive(p.getUUID()) || now - plan.castStart > CAST_LIMIT) {
                    cancelled(server, plan, p);
                }
            }
        }
    }

    /**
     * Removes the plan only if it is still the one stored for that owner, releases its ticket
     * unless keepTicket is set, and shows an error only when a non-blank message is given.
     */
    private static void drop(MinecraftServer server, Plan plan, @Nullable ServerPlayer p,
            @Nullable Component message, boolean keepTicket) {
        PLANS.remove(plan.owner, plan);
        if (!keepTicket && plan.ticketHeld) {
            plan.ticketHeld = false;
            untick(server, plan.to, plan.chunk, plan.ticket);
        }
        if (p != null && !ArcanaText.blank(message)) MagicServer.notice(p, "ERROR", message);
    }

    /**
     * Cancelling after casting began replaces whatever cooldown was set with the short
     * CANCEL_COOLDOWN and syncs the player so the client shows it.
     */
    private static void cancelled(MinecraftServer server, Plan plan, @Nullable ServerPlayer p) {
        PLANS.remove(plan.owner, plan);
        if (plan.ticketHeld) {
            plan.ticketHeld = false;
            untick(server, plan.to, plan.chunk, plan.ticket);
        }
        if (p != null) {
            ManaPool.clearCooldown(p, SPELL);
            ManaPool.cooldown(p, SPELL, CANCEL_COOLDOWN);
            MagicServer.INSTANCE.sync(p, false);
        }
    }

    /**
     * Cleans up after step() threw. A casting plan is cancelled and its ability stopped with a
     * notice; an earlier stage is dropped without a message; if cleanup itself throws, the plan is
     * at least removed and the error reported.
     */
    private static void failed(MinecraftServer server, @Nullable ServerPlayer p, Plan plan) {
        try {
            boolean casting = plan.stage == Stage.CASTING;
            if (casting) cancelled(server, plan, p);
            else drop(server, plan, p, null, false);
            if (casting && p != null) {
                AbilityManager.INSTANCE.cancel(p, ArcanaText.tr("arcana.world_gate.broke_off"));
            }
        } catch (Throwable again) {
            PLANS.remove(plan.owner, plan);
            Guard.recovered(FEATURE + " (cleanup)", again, p);
        }
    }

    /**
     * Gate for the art's check callback: only a plan that reached READY may proceed.
     */
    private static void check(ServerPlayer p, ArtsCast cast) {
        Plan plan = PLANS.get(p.getUUID());
        if (plan == null || plan.stage != Stage.READY) {
            throw Refusal.of("arcana.world_gate.refusal.no_plan");
        }
    }

    /**
     * Release callback: consumes the plan and opens the gate. READY and CASTING are both accepted,
     * since the stage may already have moved to CASTING when this runs.
     */
    private static void release(ServerPlayer p, ArtsCast cast) {
        Plan plan = PLANS.get(p.getUUID());
        if (plan == null || plan.stage == Stage.ATTUNING) {
            throw Refusal.of("arcana.world_gate.refusal.lost_far_side");
        }
        // The plan is removed before the checks below, so the next tick cannot also cancel it,
        // whether or not the gate opens.
        PLANS.remove(p.getUUID(), plan);
        MinecraftServer server = p.server;
        ServerLevel target = server.getLevel(plan.to);
        try {
            if (target == null || !reachable(target)) {
                throw Refusal.of("arcana.world_gate.refusal.out_of_reach_refund");
            }
            // Release allows a full block of movement, looser than the half block allowed while
            // attuning.
            if (p.level().dimension() != plan.from || p.position().distanceToSqr(plan.stand) > 1.0) {
                throw Refusal.of("arcana.world_gate.refusal.moved_refund");
            }
            Component problem = problemText(p, true);
            if (problem != null) throw Refusal.of(problem);
            // The stored landing is reused if still safe; otherwise a new spot is searched near
            // it, and null means the far side has nothing usable.
            Vec3 landing = WorldGateSites.safe(target, p, plan.landing)
                    ? plan.landing
                    : WorldGateSites.landing(target, p, plan.landing);
            if (landing == null) {
                throw Refusal.of("arcana.world_gate.refusal.far_side_closed_refund");
            }
            openGate(p, plan, target, landing, cast);
        } catch (IllegalStateException refused) {
            // No gate exists, so the reservation must not outlive the refusal.
            if (plan.ticketHeld) {
                plan.ticketHeld = false;
                untick(server, plan.to, plan.chunk, plan.ticket);
            }
            throw refused;
        }
    }

    /**
     * Turns a yaw in degrees into a horizontal unit vector: yaw 0 gives (0, 0, 1) and yaw 90 gives
     * (-1, 0, 0).
     */
    private static Vec3 flatYaw(float yaw) {
        double r = Math.toRadians(yaw);
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /**
     * Builds the paired visuals, the Gate record and the task that keeps it open; the gate lasts
     * PULL + OPEN ticks, or PULL + OPEN_MASTER at tier 1 and above.
     */
    private static void openGate(ServerPlayer p, Plan plan, ServerLevel target, Vec3 landing,
            ArtsCast cast) {
        ServerLevel origin = p.serverLevel();
        long now = now(p);
        int ticks = cast.tier >= 1 ? OPEN_MASTER : OPEN;
        Vec3 toward = p.position().subtract(plan.gate);
        // The gate faces the caster. When they stand within 0.2 blocks of its base (0.04 squared),
        // there is no usable direction, so the reversed look vector is used instead.
        Vec3 normal = toward.horizontalDistanceSqr() < 0.04
                ? ArtsMath.flat(p.getLookAngle()).scale(-1)
                : ArtsMath.flat(toward);
        Vec3 out = flatYaw(plan.yaw);
        String toId = plan.to.location().toString();
        String fromId = plan.from.location().toString();
        ArtsVisuals.Effect near = ArtsVisuals.make(origin, STYLE).owner(p).part(0)
                .power(cast.mastery, cast.tier).at(plan.gate).vector(normal).radius(RADIUS)
                .points(List.of(new Vec3(color(toId), 0, 0)))
                .duration(PULL + ticks + 40).live();
        // The far visual is placed 1.4 blocks behind the landing spot along the remembered facing,
        // so arrivals step out in front of it; both visuals run 40 ticks longer than the gate
        // task.
        ArtsVisuals.Effect far = ArtsVisuals.make(target, STYLE).owner(p).part(1)
                .power(cast.mastery, cast.tier).at(landing.subtract(out.scale(1.4))).vector(out)
                .radius(RADIUS).points(List.of(new Vec3(color(fromId), 0, 0)))
                .duration(PULL + ticks + 40).live();
        ArtsTargets.sound(origin, plan.gate.add(0, CENTRE, 0), SoundEvents.PORTAL_TRIGGER, 0.5F, 1.6F);
        ArtsTargets.sound(origin, plan.gate.add(0, CENTRE, 0), SoundEvents.BEACON_ACTIVATE, 1.0F, 0.8F);
        Gate gate = new Gate(p.getUUID(), origin, plan.gate, normal, p.position(), target,
                landing, plan.yaw, cast.tier, cast.paid, plan.chunk, plan.ticket, near.id(), far.id(), now);
        // From here the gate owns the ticket, so the plan's flag is cleared and no plan cleanup
        // path will remove it.
        plan.ticketHeld = false; // the gate holds the chunk ticket from here on.
        GATES.add(gate);
        // The 24-tick root outlasts the 22-tick PULL, holding the caster in place until draw()
        // moves them.
        ArtsStatus.apply(p, ArtsStatus.Kind.ROOT, SPELL, p.getUUID(), 24, 1.0);
        // The task runs keep() with its age each tick and calls shut() when it ends, which is the
        // only path that removes the gate and its ticket.
        ArtsTasks.Task task = ArtsTasks.start(p, SPELL, PULL + ticks,
                (t, c, age) -> keep(server(gate), gate, age), (t, c, reason) -> shut(gate));
        task.detached = true;
    }

    /**
     * Sends the owner through once. If they cannot go, the spell is refunded in full and false is
     * returned; otherwise they are marked as crossed, pets follow at tier 1 and above, and mastery
     * is awarded.
     */
    private static boolean draw(ServerPlayer owner, Gate gate) {
        gate.drawn = true;
        Component problem = owner.level() != gate.origin
                ? ArcanaText.tr("arcana.world_gate.refusal.left_world")
                : problemText(owner, true);
        // A landing that became unsafe since release is searched again, and the gate keeps the new
        // spot for anyone who follows.
        if (problem == null && !WorldGateSites.safe(gate.target, owner, gate.landing)) {
            Vec3 again = WorldGateSites.landing(gate.target, owner, gate.landing);
            if (again == null) problem = ArcanaText.tr("arcana.world_gate.refusal.far_side_closed");
            else gate.landing = again;
        }
        if (problem == null && !cross(owner, gate.target, gate.landing, gate.yaw, gate.tier >= 2,
                color(gate.target.dimension().location().toString()))) {
            problem = ArcanaText.tr("arcana.world_gate.refusal.world_refused");
        }
        if (problem != null) {
            // The owner could not cross, so the spell is refunded.
            ManaPool.restore(owner, gate.paid);
            ManaPool.clearCooldown(owner, SPELL);
            MagicServer.INSTANCE.sync(owner, false);
            MagicServer.notice(owner, "ERROR", ArcanaText.tr("arcana.world_gate.refunded", problem));
            return false;
        }
        gate.crossed.add(owner.getUUID());
        if (gate.tier >= 1) {
            pets(owner, gate.origin, gate.stand, gate.target, gate.landing, gate.yaw);
        }
        SpellMastery.award(owner, SPELL, 3);
        return true;
    }

    /**
     * Every Gate keeps its origin level, so the server is always reachable from it even after the
     * owner logs out.
     */
    private static MinecraftServer server(Gate gate) { return gate.origin.getServer(); }

    /**
     * Moves the traveller to the target world; returns false when they did not end up
     * in that world near the requested spot.
     */
    static boolean cross(ServerPlayer traveller, ServerLevel target, Vec3 at, float yaw,
            boolean shield, int rgb) {
        // Teleports a player and checks the result: it counts as success only if they end in the
        // target world within 2 blocks (squared 4.0) of the spot. Only then are motion, fall
        // distance, effects and the optional shield applied.
        Vec3 from = traveller.position();
        ServerLevel origin = traveller.serverLevel();
        // Dismounting and closing any open container come before the teleport, so no vehicle or
        // menu is carried across.
        traveller.stopRiding();
        traveller.closeContainer();
        traveller.teleportTo(target, at.x, at.y, at.z, Set.of(), yaw, traveller.getXRot());
        if (traveller.serverLevel() != target || traveller.position().distanceToSqr(at) > 4.0) {
            return false;
        }
        traveller.setDeltaMovement(Vec3.ZERO);
        traveller.fallDistance = 0;
        traveller.hurtMarked = true;
        ArtsVisuals.make(origin, STYLE).part(2).at(from).radius(1.0)
                .points(List.of(new Vec3(rgb, 0, 0))).duration(18).send();
        ArtsVisuals.make(target, STYLE).target(traveller).part(3).at(at).radius(1.0)
                .points(List.of(new Vec3(rgb, 0, 0))).duration(24).send();
        ArtsTargets.sound(origin, from, SoundEvents.ENDERMAN_TELEPORT, 0.8F, 0.6F);
        ArtsTargets.sound(target, at, SoundEvents.ENDERMAN_TELEPORT, 0.8F, 0.8F);
        ArtsTargets.sound(target, at, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0F, 0.6F);
        // The shield is an immunity status lasting SHIELD ticks, granted only when the caller
        // passes true, which the gate does at tier 2 and above.
        if (shield) ArtsStatus.apply(traveller, ArtsStatus.Kind.IMMUNE, SPELL,
                traveller.getUUID(), SHIELD, 1.0);
        return true;
    }

    /**
     * Moves the owner's tamed mobs near the gate's standing point into the target world, each at
     * its own spread-out spot.
     */
    private static void pets(ServerPlayer owner, ServerLevel origin, Vec3 stand, ServerLevel target,
            Vec3 landing, float yaw) {
        int placed = 0;
        // Only living mobs owned by this player qualify; sitting pets, leashed or riding mobs, and
        // mobs carrying the arcana_owner tag stay behind.
        for (Mob pet : origin.getEntitiesOfClass(Mob.class, new AABB(stand, stand).inflate(PETS),
                m -> m.isAlive() && m instanceof OwnableEntity own
                        && owner.getUUID().equals(own.getOwnerUUID())
                        && !(m instanceof TamableAnimal tame
                                && tame.isOrderedToSit())
                        && !m.isLeashed() && !m.isPassenger()
                        && !m.getPersistentData().contains("arcana_owner"))) {
            placed++;
            // The first pet is offset by offset(1), the next by offset(2), and so on; if no safe
            // spot is found, it goes to the main landing.
            Vec3 spot = WorldGateSites.landing(target, pet, landing.add(offset(placed)));
            pet.changeDimension(new DimensionTransition(target, spot == null ? landing : spot,
                    Vec3.ZERO, yaw, 0, DimensionTransition.DO_NOTHING));
        }
    }

    /**
     * Places the n-th arrival on an outward spiral: each step turns 2.39996 radians and the radius
     * is 1 + 0.35 * sqrt(n). For n = 1 that is radius 1.35 at about (-0.99, 0, 0.91), and for n =
     * 4 the radius is 1.7.
     */
    private static Vec3 offset(int n) {
        if (n <= 0) return Vec3.ZERO;
        double a = n * 2.39996;
        double r = 1.0 + 0.35 * Math.sqrt(n);
        return new Vec3(Math.cos(a) * r, 0, Math.sin(a) * r);
    }

    /**
     * Runs each gate tick: refreshes the chunk ticket, draws the owner once age reaches PULL, then
     * sends or turns away other players standing in the gate. It returns false when the owner is
     * offline or could not cross.
     */
    private static boolean keep(MinecraftServer server, Gate gate, int age) {
        ServerPlayer owner = server.getPlayerList().getPlayer(gate.owner);
        if (owner == null) return false;
        long now = server.overworld().getGameTime();
        // The gate refreshes its own ticket on the same interval as plans, starting from the game
        // time when the gate was made.
        if (now - gate.lastTicket >= TICKET_REFRESH) {
            gate.target.getChunkSource().addRegionTicket(TICKET, gate.chunk, 2, gate.ticket);
            gate.lastTicket = now;
        }
        // Before PULL ticks nothing crosses, and if the owner's draw fails the gate returns false
        // before anyone else can pass.
        if (!gate.drawn) {
            if (age < PULL) return true;
            if (!draw(owner, gate)) return false;
        }
        Vec3 centre = gate.at.add(0, CENTRE, 0);
        for (ServerPlayer other : gate.origin.getEntitiesOfClass(ServerPlayer.class,
                new AABB(centre, centre).inflate(RADIUS + 1.0))) {
            // The search box is the gate centre grown by RADIUS + 1, and inside() then narrows it
            // to the gate's thin slab.
            if (gate.crossed.contains(other.getUUID()) || !inside(gate, other)) continue;
            // Only the owner and allies may pass; anyone else is pushed back.
            if (!other.getUUID().equals(gate.owner) && !SaintTargets.ally(owner, other)) {
                turnBack(gate, other, now);
                continue;
            }
            Component problem = problemText(other, false);
            if (problem != null) {
                // Refusal messages are sent at most once every 40 ticks per player; the -100
                // default lets the first one through at once.
                if (now - gate.refused.getOrDefault(other.getUUID(), -100L) > 40) {
                    gate.refused.put(other.getUUID(), now);
                    other.displayClientMessage(problem, true);
                }
                continue;
            }
            // Followers land at offset(crossed.size()); the owner is already counted, so the first
            // follower uses offset(1), and a failed search falls back to the main landing.
            Vec3 spot = WorldGateSites.landing(gate.target, other,
                    gate.landing.add(offset(gate.crossed.size())));
            if (cross(other, gate.target, spot == null ? gate.landing : spot, gate.yaw,
                    gate.tier >= 2, color(gate.target.dimension().location().toString()))) {
                gate.crossed.add(other.getUUID());
            }
        }
        return true;
    }

    /**
     * A player is inside when the centre of their bounding box lies within 0.45 of the gate plane,
     * 1.3175 to either side of its middle, and RADIUS above or below its centre.
     */
    private static boolean inside(Gate gate, ServerPlayer other) {
        Vec3 d = other.getBoundingBox().getCenter().subtract(gate.at.add(0, CENTRE, 0));
        return Math.abs(d.dot(gate.normal)) < 0.45 && Math.abs(d.dot(gate.side)) < 1.3175
                && Math.abs(d.y) < RADIUS;
    }

    /**
     * Pushes a refused player 0.6 away from the gate on whichever side they stand, plus 0.2
     * upward, with the message and sound limited to once every 40 ticks.
     */
    private static void turnBack(Gate gate, ServerPlayer other, long now) {
        Vec3 d = other.position().subtract(gate.at);
        Vec3 away = d.dot(gate.normal) >= 0 ? gate.normal : gate.normal.scale(-1);
        other.setDeltaMovement(away.scale(0.6).add(0, 0.2, 0));
        other.hurtMarked = true;
        if (now - gate.refused.getOrDefault(other.getUUID(), -100L) > 40) {
            gate.refused.put(other.getUUID(), now);
            other.displayClientMessage(ArcanaText.tr("arcana.world_gate.turned_back"), true);
            ArtsTargets.sound(gate.origin, other.position(), SoundEvents.SHIELD_BLOCK, 0.6F, 0.7F);
        }
    }

    /**
     * Ends the gate: drops it from GATES, fades both visuals over 24 ticks, releases the chunk
     * ticket and plays the closing sound.
     */
    private static void shut(Gate gate) {
        GATES.remove(gate);
        ArtsVisuals.finish(gate.near, 24);
        ArtsVisuals.finish(gate.far, 24);
        gate.target.getChunkSource().removeRegionTicket(TICKET, gate.chunk, 2, gate.ticket);
        ArtsTargets.sound(gate.origin, gate.at.add(0, CENTRE, 0), SoundEvents.BEACON_DEACTIVATE, 0.8F, 0.9F);
    }

    /**
     * On logout any plan is dropped silently along with its ticket, and the player's session and
     * request stamp are removed.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Guard.always(FEATURE, () -> {
            Plan plan = PLANS.get(p.getUUID());
            if (plan != null) drop(p.server, plan, null, null, false);
            SESSIONS.remove(p.getUUID());
            LAST_REQUEST.remove(p.getUUID());
        });
    }

    /**
     * After the server stops, every static collection is emptied so nothing carries over to a
     * later server in the same process.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        PLANS.clear();
        SESSIONS.clear();
        LAST_REQUEST.clear();
        GATES.clear();
    }

    /**
     * Snapshot of the player's plan, landing, session, global gate count and remembered places;
     * the places are listed as id followed by floored block coordinates.
     */
    public static Map<String, Object> debug(ServerPlayer p) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        Plan plan = PLANS.get(p.getUUID());
        out.put("plan", plan == null ? "" : plan.stage.name() + " " + plan.to.location());
        out.put("landing", plan == null || plan.landing == null ? List.of()
                : List.of(plan.landing.x, plan.landing.y, plan.landing.z));
        out.put("session", SESSIONS.containsKey(p.getUUID()));
        out.put("gates", GATES.size());
        ArrayList<String> places = new ArrayList<>();
        for (WorldGateData.Place place : WorldGateData.places(p)) {
            places.add(place.dimension().location() + " " + (int) Math.floor(place.at().x)
                    + " " + (int) Math.floor(place.at().y) + " " + (int) Math.floor(place.at().z));
        }
        out.put("places", places);
        return out;
    }
}
