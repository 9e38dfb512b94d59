package dev.arcana.magic.rifttravel;

import dev.arcana.magic.party.PartyService;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Tracks the live rift gates and the owner-led pairs that link an origin gate to an
 * exit gate, ageing both and holding the pair's chunk while a crossing needs it.
 */
@EventBusSubscriber(modid = "arcana")
public final class RiftGates {

    // ----- entity type ------------------------------------------------------------

    public static EntityType<RiftGate> TYPE;

    // ----- forced loading ---------------------------------------------------------
    //
    // Region ticket that keeps a pair's chunk loaded while a crossing needs it,
    // keyed by the pair's ticket id.

    static final TicketType<UUID> TICKET = TicketType.create("arcana_rift_travel", UUID::compareTo, 200);

    // ----- live gate registry -----------------------------------------------------

    private record Live(UUID owner, ResourceKey<Level> dimension, AABB box, RiftGate gate) {}

    private static final Map<UUID, Live> LIVE = new LinkedHashMap<>();
    private static final List<Pair> PAIRS = new ArrayList<>();
    /** Tick of the last refusal message per follower, so a refused follower does
     * not spam the HUD while crossing. */
    private static final Map<UUID, Long> REFUSED = new LinkedHashMap<>();
    /** Gates someone asked to be shown, with the tick until which each is kept. */
    private static final Map<UUID, Long> SHOWN = new LinkedHashMap<>();

    private RiftGates() {
    }

    // ----- registration -----------------------------------------------------------

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, helper -> {
            TYPE = EntityType.Builder.of(RiftGate::new, MobCategory.MISC)
                    .sized(1.0f, 2.0f)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .fireImmune()
                    .noSave()
                    .noSummon()
                    .build("arcana:rift_travel_gate");
            helper.register(ResourceLocation.parse("arcana:rift_travel_gate"), TYPE);
        });
    }

    // ----- spawning ---------------------------------------------------------------

    /** Spawns one gate at {@code base} with the given facing, size and starting
     * state, and records it in the live registry. */
    static RiftGate spawn(ServerLevel level, Vec3 base, UUID owner,
                          boolean exit, float yaw, float width, float height,
                          int tier, int color, RiftGate.State state, long now) {
        // Before registration has run there is no type to spawn, so callers get null just as when
        // the world refuses the entity.
        if (TYPE == null) {
            return null;
        }
        RiftGate gate = new RiftGate(TYPE, level);
        gate.setup(owner, exit, yaw, width, height, tier, color, level.random.nextInt());
        gate.moveTo(base.x, base.y, base.z, yaw, 0);
        gate.state(state, now);
        if (!level.addFreshEntity(gate)) {
            return null;
        }
        // Only gates the world accepted are registered, so every entry in LIVE was once in the
        // world; removed ones are pruned by overlapsLive and tick.
        LIVE.put(gate.getUUID(),
                new Live(owner, level.dimension(),
                        RiftSites.gateBox(base, yaw, width, height), gate));
        return gate;
    }

    /** Spawns a gate someone asked to see, torn at tick {@code tearAt} and held
     * visible until tick {@code until}. */
    public static RiftGate show(ServerLevel level, Vec3 base, UUID owner, boolean exit,
                                float yaw, int tier, int mastery, int color,
                                RiftGate.State state, long now, long tearAt, long until) {
        RiftGate gate = spawn(level, base, owner, exit, yaw,
                RiftTravelBalance.width(mastery, tier), RiftTravelBalance.height(mastery, tier),
                tier, color, state, now);
        if (gate == null) {
            return null;
        }
        gate.tearAt(tearAt);
        SHOWN.put(gate.getUUID(), until);
        return gate;
    }

    /** Keeps a shown gate visible until tick {@code until}. */
    public static void keep(RiftGate gate, long until) {
        if (alive(gate)) {
            SHOWN.put(gate.getUUID(), until);
        }
    }

    /** Opens a gate and tears it now. */
    public static void tear(RiftGate gate, long now) {
        if (!alive(gate)) {
            return;
        }
        setState(gate, RiftGate.State.OPEN, now);
        gate.tearAt(now);
    }

    /** Stops showing a gate and lets it heal. */
    public static void release(RiftGate gate, long now) {
        if (gate == null) {
            return;
        }
        SHOWN.remove(gate.getUUID());
        heal(gate, now);
    }

    // ----- helpers ----------------------------------------------------------------

    static boolean alive(RiftGate gate) {
        return gate != null && !gate.isRemoved();
    }

    /** The point a gate's sounds play at, a little below its middle. */
    static Vec3 centre(RiftGate gate) {
        // 0.4 of the height above the base: a 2-block gate plays at 0.8 blocks up.
        return gate.position().add(0, gate.gateHeight() * 0.4, 0);
    }

    static void setState(RiftGate gate, RiftGate.State state, long now) {
        // Setting the same state again is ignored, so the sound plays once and since() keeps its
        // tick.
        if (!alive(gate) || gate.state() == state) {
            return;
        }
        gate.state(state, now);
        // Closing and healing each play their own sound.
        if (gate.level() instanceof ServerLevel level) {
            if (state == RiftGate.State.CLOSING) {
                RiftTravel.sound(level, centre(gate), "rift_travel_close", 0.9f, 0.95f + level.random.nextFloat() * 0.1f);
            } else if (state == RiftGate.State.HEALING) {
                RiftTravel.sound(level, centre(gate), "rift_travel_heal", 0.7f, 0.95f + level.random.nextFloat() * 0.1f);
            }
        }
    }

    static void close(RiftGate gate, long now) {
        // Gates already closing or healing are left alone so their timing is not restarted.
        if (!alive(gate) || gate.state() == RiftGate.State.CLOSING || gate.state() == RiftGate.State.HEALING) {
            return;
        }
        // Seam and dormant gates heal instead of closing.
        RiftGate.State s = gate.state();
        // SEAM and DORMANT gates never opened, so they heal; every other state closes.
        setState(gate, (s == RiftGate.State.SEAM || s == RiftGate.State.DORMANT)
                ? RiftGate.State.HEALING : RiftGate.State.CLOSING, now);
    }

    static void heal(RiftGate gate, long now) {
        if (!alive(gate) || gate.state() == RiftGate.State.CLOSING || gate.state() == RiftGate.State.HEALING) {
            return;
        }
        RiftGate.State s = gate.state();
        setState(gate, (s == RiftGate.State.SEAM || s == RiftGate.State.DORMANT)
                ? RiftGate.State.HEALING : RiftGate.State.CLOSING, now);
    }

    /** Removes a gate from the registries and the world. */
    private static void discard(RiftGate gate) {
        LIVE.remove(gate.getUUID());
        SHOWN.remove(gate.getUUID());
        gate.discard();
    }

    // ----- registry ---------------------------------------------------------------

    /** Whether {@code box} overlaps another owner's live gate in this dimension,
     * dropping removed gates as it goes so the registry cleans itself. */
    static boolean overlapsLive(ServerLevel level, AABB box, UUID exceptOwner) {
        for (Iterator<Live> it = LIVE.values().iterator(); it.hasNext();) {
            Live live = it.next();
            if (live.gate().isRemoved()) {
                it.remove();
                continue;
            }
            // Comparing dimensions with == relies on ResourceKey instances being interned.
            if (live.dimension() == level.dimension() && !live.owner().equals(exceptOwner)
                    && live.box().intersects(box)) {
                return true;
            }
        }
        return false;
    }

    // ----- age --------------------------------------------------------------------

    /** Per-gate tick: a gate missing from the live registry winds itself down. */
    static void tickGuarded(RiftGate gate) {
        if (!Guard.run("Rift Travel (gates)", () -> {
            // Gates in the live registry are aged by the server tick; any other
            // gate winds itself down here.
            if (!LIVE.containsKey(gate.getUUID())) {
                wind(gate);
            }
        })) {
            failSafe(gate);
        }
    }

    private static void wind(RiftGate gate) {
        if (gate.isRemoved()) {
            return;
        }
        long now = gate.level().getGameTime();
        RiftGate.State s = gate.state();
        if (s == RiftGate.State.CLOSING || s == RiftGate.State.HEALING) {
            // Same timing as the server tick: 16 + 2 = 18 ticks for CLOSING, 12 + 2 = 14 for
            // HEALING, counted from the tick the state was entered.
            if (now - gate.since() >= (s == RiftGate.State.CLOSING ? 16 : 12) + 2) {
                discard(gate);
            }
            return;
        }
        // A gate not yet winding down is put straight into HEALING or CLOSING with no sound; the
        // next tick's check above then discards it once its time is up.
        gate.state(s == RiftGate.State.SEAM || s == RiftGate.State.DORMANT
                ? RiftGate.State.HEALING : RiftGate.State.CLOSING, now);
    }

    /** Winds a gate down, and discards it if that fails too. */
    private static void failSafe(RiftGate gate) {
        // If winding down throws, the gate is discarded outright so a faulting gate cannot stay in
        // the world; a second failure is swallowed so the caller's loop goes on.
        try {
            wind(gate);
        } catch (Throwable ignored) {
            try {
                discard(gate);
            } catch (Throwable ignored2) {
            }
        }
    }

    // ----- pairs ------------------------------------------------------------------

    /** One open pair: its two gates, its follower count, and the chunk ticket it holds.
     *
     * <p>The follower limit counts accepted followers, not arrivals, so a party
     * stepping through together cannot exceed it. */
    static final class Pair {
        final UUID owner;
        final UUID ticket;
        final String ownerName;
        final ResourceKey<Level> dimension;
        final int tier;
        final int level;
        final int color;
        final long tore;
        final RiftSites.Origin origin;
        final ChunkPos ticketChunk;

        RiftSites.Landing landing; // mutable so a relocation can move the exit
        RiftGate originGate;
        RiftGate exitGate;
        boolean ticketHeld;
        boolean lingering;
        boolean released;
        boolean faulted;
        boolean ownerTransited;
        long lastTicket;
        long lingerUntil;
        /**
         * Starting a quarter of Long.MIN_VALUE down keeps "now - lastCapture" and "lastArrival +
         * 40" from overflowing while still reading as long ago, so the first capture is not
         * rate-limited and the chunk is not held for a fresh pair.
         */
        long lastCapture = Long.MIN_VALUE / 4;
        long lastArrival = Long.MIN_VALUE / 4;
        int captured;
        int arrived;
        final Set<UUID> inFlight = new LinkedHashSet<>();

        Pair(ServerPlayer owner, int tier, int level, int color, long now,
             RiftSites.Origin origin, RiftSites.Landing landing, ChunkPos ticketChunk, UUID ticket,
             boolean ticketHeld, long lastTicket) {
            this.owner = owner.getUUID();
            this.ownerName = owner.getGameProfile().getName();
            this.dimension = owner.level().dimension();
            this.tier = tier;
            this.level = level;
            this.color = color;
            tore = now;
            this.origin = origin;
            this.landing = landing;
            this.ticketChunk = ticketChunk;
            this.ticket = ticket;
            this.ticketHeld = ticketHeld;
            this.lastTicket = lastTicket;
        }
    }

    /** Creates a fresh pair, releasing the owner's earlier ones. */
    static Pair open(ServerPlayer owner, RiftGate originGate, RiftGate exitGate,
                     RiftSites.Origin origin, RiftSites.Landing landing,
                     int tier, int level, int color, ChunkPos ticketChunk, UUID ticket,
                     boolean ticketHeld, long lastTicket, long now) {
        // One controlled pair at a time, so a new open puts an old one down.
        closeOwnedBy(owner.getUUID());
        Pair pair = new Pair(owner, tier, level, color, now, origin, landing,
                ticketChunk, ticket, ticketHeld, lastTicket);
        pair.originGate = originGate;
        pair.exitGate = exitGate;
        PAIRS.add(pair);
        // With more than 64 unreleased pairs, release the oldest lingering one.
        int open = 0;
        for (Pair candidate : PAIRS) {
            if (!candidate.released) {
                open++;
            }
        }
        // Releasing only marks the pair; its gates and ticket are wound down by later ticks, and
        // the pair is kept in PAIRS until its gates are gone.
        if (open > 64) {
            for (Iterator<Pair> it = PAIRS.iterator(); it.hasNext();) {
                Pair candidate = it.next();
                if (candidate.lingering && !candidate.released) {
                    candidate.released = true;
                    break;
                }
            }
        }
        return pair;
    }

    /** Releases every pair the owner has. */
    static void closeOwnedBy(UUID owner) {
        for (Pair pair : PAIRS) {
            if (pair.owner.equals(owner)) {
                pair.released = true;
            }
        }
    }

    /** The owner's newest unreleased pair, or null. */
    static Pair active(UUID owner) {
        // Searching from the end finds the newest pair, since pairs are only ever appended.
        for (int i = PAIRS.size() - 1; i >= 0; i--) {
            Pair pair = PAIRS.get(i);
            if (pair.owner.equals(owner) && !pair.released) {
                return pair;
            }
        }
        return null;
    }

    /** The owner's newest pair, released or not, or null. */
    static Pair latest(UUID owner) {
        for (int i = PAIRS.size() - 1; i >= 0; i--) {
            Pair pair = PAIRS.get(i);
            if (pair.owner.equals(owner)) {
                return pair;
            }
        }
        return null;
    }

    static int count() {
        return PAIRS.size();
    }

    /** Records a traveller's crossing: wakes the exit gate, and for the owner either
     * lets the origin gate linger for followers or closes it. */
    static void transited(Pair pair, ServerPlayer traveller, boolean owner, long now) {
        if (pair.faulted) {
            return;
        }

        // Wake the exit gate.
        RiftGate exit = pair.exitGate;
        if (alive(exit) && (exit.state() == RiftGate.State.DORMANT || exit.state() == RiftGate.State.SEAM)) {
            setState(exit, RiftGate.State.OPEN, now);
        }

        if (!owner) {
            return;
        }
        pair.ownerTransited = true;

        // The origin gate lingers only if the level allows it, the pair is still
        // held, and the owner lets others follow.
        RiftGate origin = pair.originGate;
        if (!alive(origin)) {
            return;
        }
        // The follow policy is read from the owner at the moment of crossing; capture reads it
        // again each tick, so a later change still refuses followers.
        boolean lingers = RiftTravelBalance.lingers(pair.level) && !pair.released
                && RiftTravelData.of(traveller).follow() != RiftTravelData.Follow.NONE;
        if (lingers) {
            pair.lingering = true;
            // lingerUntil is kept on both the pair and the origin gate; tickPair decides on the
            // pair's copy.
            pair.lingerUntil = now + RiftTravelBalance.lingerTicks(pair.tier);
            origin.lingerUntil(pair.lingerUntil);
            setState(origin, RiftGate.State.LINGER, now);
        } else {
            close(origin, now);
        }
    }

    /** Moves the exit gate to a new landing: the old one heals and a dormant one
     * is spawned there. */
    static void moveExit(ServerLevel level, Pair pair, RiftSites.Landing landing, long now) {
        // The old exit heals and a new dormant one is spawned. If the spawn fails, exitGate
        // becomes null and tickPair treats the pair as having no exit.
        heal(pair.exitGate, now);
        pair.exitGate = spawn(level, landing.gate(), pair.owner, true, landing.yaw(),
                landing.width(), landing.height(), pair.tier, pair.color,
                RiftGate.State.DORMANT, now);
        pair.landing = landing;
    }

    /** An owner's aborted crossing releases the pair and heals its exit gate. */
    static void aborted(Pair pair, boolean owner, long now) {
        if (owner) {
            pair.released = true;
            heal(pair.exitGate, now);
        }
    }

    // ----- transit tracking, fed by the passages -----------------------------------

    /** Counts an arrival and takes the traveller out of flight. */
    static void arrived(Pair pair, UUID traveller, long now) {
        pair.inFlight.remove(traveller);
        pair.lastArrival = now;
        pair.arrived++;
    }

    /** Takes a traveller out of flight without counting an arrival. */
    static void left(Pair pair, UUID traveller) {
        pair.inFlight.remove(traveller);
    }

    // ----- the tick ---------------------------------------------------------------

    /** Whether a gate is still wanted: shown and not yet expired, part of a pair,
     * or claimed by the rift travel itself. */
    private static boolean claimed(RiftGate gate) {
        // An expired show entry is removed as soon as it is checked, so SHOWN does not grow with
        // gates that are no longer shown.
        Long until = SHOWN.get(gate.getUUID());
        if (until != null) {
            if (gate.level().getGameTime() < until) {
                return true;
            }
            SHOWN.remove(gate.getUUID());
        }
        for (Pair pair : PAIRS) {
            if (pair.originGate == gate || pair.exitGate == gate) {
                return true;
            }
        }
        return RiftTravel.claims(gate);
    }

    /** Runs the pairs, their gates, and their tickets. */
    static void tick(MinecraftServer server, long now) {
        // Each pair runs under its own guard, so one faulting pair cannot skip the
        // rest or leave its gates and ticket held.
        for (Pair pair : List.copyOf(PAIRS)) {
            if (!Guard.run("Rift Travel (gates)", () -> tickPair(server, pair, now))) {
                fallback(server, pair, now);
            }
        }
        // Every live gate runs under its own guard, so a faulting gate cannot stop
        // the one beside it winding down.
        for (Live live : List.copyOf(LIVE.values())) {
            RiftGate gate = live.gate();
            if (!Guard.run("Rift Travel (gates)", () -> {
                if (gate.isRemoved()) {
                    LIVE.remove(gate.getUUID());
                    return;
                }
                RiftGate.State s = gate.state();
                if (s == RiftGate.State.CLOSING || s == RiftGate.State.HEALING) {
                    // A closing gate is discarded 18 ticks after it entered CLOSING and a healing
                    // one after 14, the animation length plus two ticks of slack, so the client
                    // sees the last frame before removal. This must match the same test in wind.
                    if (now - gate.since() >= (s == RiftGate.State.CLOSING ? 16 : 12) + 2) {
                        discard(gate);
                    }
                    return;
                }
                // A gate nothing wants any more closes.
                if (!claimed(gate)) {
                    close(gate, now);
                }
            })) {
                failSafe(gate);
            }
        }
        // Refusal ticks older than 60 ticks are dropped; refuse only looks back 20 ticks, so
        // nothing it needs is lost.
        REFUSED.values().removeIf(tick -> now - tick > 60);
    }

    /** Ages one pair's gates, keeps or releases its chunk, and forgets it once its
     * gates are gone and nobody is in flight. */
    private static void tickPair(MinecraftServer server, Pair pair, long now) {
        ServerLevel level = server.getLevel(pair.dimension);

        // Drop travellers whose passage no longer belongs to this pair.
        pair.inFlight.removeIf(id -> !RiftPassages.travelling(id, pair));

        ServerPlayer owner = server.getPlayerList().getPlayer(pair.owner);
        // Released pairs keep ticking; releasing only stops the linger and lets the gates close
        // through their states.
        if (owner == null || !owner.isAlive() || owner.level().dimension() != pair.dimension) {
            // The owner is gone, dead, or in another dimension: release the pair and
            // let its gates wind down through their own states.
            pair.released = true;
        }
        // While the owner is in flight, an open origin and a dormant exit are kept
        // for up to 400 ticks.
        boolean ownerFlying = pair.inFlight.contains(pair.owner);
        RiftGate origin = alive(pair.originGate) ? pair.originGate : null;
        RiftGate exit = alive(pair.exitGate) ? pair.exitGate : null;

        if (origin != null) {
            switch (origin.state()) {
                case OPEN -> {
                    // An open origin stays only while the owner is in flight, and never longer
                    // than 400 ticks after it opened, even if the passage hangs.
                    if (!ownerFlying || now - origin.since() > 400) {
                        close(origin, now);
                    }
                }
                case LINGER -> {
                    boolean occupied = RiftPassages.atOrigin(pair);
                    // A due linger still waits for anyone standing at the origin, so the gate does
                    // not close on a traveller mid-step.
                    boolean due = pair.released
                            || now >= pair.lingerUntil
                            || exit == null || exit.state() != RiftGate.State.OPEN;
                    if (due) {
                        if (!occupied) {
                            close(origin, now);
                        }
                    } else if (level != null) {
                        // Take followers while the linger lasts.
                        capture(server, level, pair, origin, owner, now);
                    }
                }
                // An origin that never opened has nothing to carry, so it heals rather than
                // closes.
                case SEAM, DORMANT -> heal(origin, now);
                default -> {
                }
            }
        }

        if (exit != null) {
            switch (exit.state()) {
                case OPEN -> {
                    // The exit closes once nobody is in flight and the origin is not
                    // lingering, or 80 ticks after a linger ends.
                    boolean originBusy = origin != null && origin.state() == RiftGate.State.LINGER;
                    // The extra 80 ticks after a linger ends give followers caught at its end time
                    // to arrive before the exit shuts.
                    if ((pair.inFlight.isEmpty() && !originBusy)
                            || (pair.lingering && now >= pair.lingerUntil + 80)) {
                        close(exit, now);
                    }
                }
                // An exit is never meant to linger or stay a seam, so either state closes it at
                // once.
                case LINGER, SEAM -> close(exit, now);
                case DORMANT -> {
                    if (!ownerFlying || now - exit.since() > 400) {
                        heal(exit, now);
                    }
                }
                default -> {
                }
            }
        }

        // The chunk is held while someone is in flight, while the origin lingers,
        // and for 40 ticks after the last arrival.
        boolean needed = level != null && (!pair.inFlight.isEmpty()
                || (origin != null && origin.state() == RiftGate.State.LINGER)
                || now < pair.lastArrival + 40);
        if (needed) {
            // Refresh the ticket every 100 ticks.
            if (!pair.ticketHeld || now - pair.lastTicket >= 100) {
                addTicket(level, pair, now);
            }
        } else if (pair.ticketHeld) {
            removeTicket(server, pair);
        }

        // The pair is forgotten only when both gates are gone and nobody is in flight, so a
        // passage never loses the pair it points at.
        if (origin == null && exit == null && pair.inFlight.isEmpty()) {
            removeTicket(server, pair);
            PAIRS.remove(pair);
        }
    }

    /** Marks a faulted pair released and winds down what it can, dropping the pair
     * once its gates are gone and nobody is in flight, or at once if that fails. */
    private static void fallback(MinecraftServer server, Pair pair, long now) {
        // A faulted pair is released and marked so transited ignores it; its registered gates are
        // wound down by the live-gate loop in tick.
        pair.faulted = true;
        pair.released = true;
        try {
            // Gates outside the live registry are wound down here.
            for (RiftGate gate : new RiftGate[] { pair.originGate, pair.exitGate }) {
                if (alive(gate) && !LIVE.containsKey(gate.getUUID())) {
                    failSafe(gate);
                }
            }
            pair.inFlight.removeIf(id -> !RiftPassages.travelling(id, pair));
            if (!alive(pair.originGate) && !alive(pair.exitGate) && pair.inFlight.isEmpty()) {
                removeTicket(server, pair);
                PAIRS.remove(pair);
            }
        } catch (Throwable ignored) {
            PAIRS.remove(pair);
            try {
                removeTicket(server, pair);
            } catch (Throwable ignored2) {
            }
        }
    }

    private static void addTicket(ServerLevel level, Pair pair, long now) {
        // The ticket id must match the one passed to removeRegionTicket, or the chunk stays held.
        level.getChunkSource().addRegionTicket(TICKET, pair.ticketChunk, 1, pair.ticket);
        pair.ticketHeld = true;
        pair.lastTicket = now;
    }

    private static void removeTicket(MinecraftServer server, Pair pair) {
        // ticketHeld guards against removing a ticket twice, and it is cleared even when the level
        // is gone, since that ticket went with the level.
        if (!pair.ticketHeld) {
            return;
        }
        pair.ticketHeld = false;
        ServerLevel level = server.getLevel(pair.dimension);
        if (level != null) {
            level.getChunkSource().removeRegionTicket(TICKET, pair.ticketChunk, 1, pair.ticket);
        }
    }

    /** Pulls willing loose followers across a lingering gate, bounded by the tier's
     * carry limit and rate-limited so a crowd does not flood it in one tick. */
    private static void capture(MinecraftServer server, ServerLevel level, Pair pair,
                                RiftGate gate, ServerPlayer owner, long now) {
        Vec3 base = gate.position();
        float yaw = gate.facing();
        float width = gate.gateWidth();
        // The search box reaches one block past each side of the mouth; the mouth test below then
        // narrows it to the gate's actual opening.
        AABB search = new AABB(base, base).inflate(width * 0.5 + 1.0, 1.5, width * 0.5 + 1.0);
        for (ServerPlayer candidate : level.getEntitiesOfClass(ServerPlayer.class, search)) {
            if (candidate.getUUID().equals(pair.owner)
                    || !RiftGeometry.mouth(base, yaw, width, candidate.position())
                    || !RiftPassages.mayFollow(candidate, now)) {
                continue;
            }

            Component refusal = null;
            // Refused loose followers are shoved clear of the mouth rather than left to
            // walk in, and the denial names what blocked them instead of a silent stop.
            RiftTravelData.Follow policy = owner == null ? RiftTravelData.Follow.NONE
                    : RiftTravelData.of(owner).follow();
            if (policy == RiftTravelData.Follow.NONE) {
                refusal = ArcanaText.tr("arcana.rift_travel.follower.closed");
            } else if (policy == RiftTravelData.Follow.ALLIES
                    && !PartyService.areAllied(server, pair.owner, candidate.getUUID())) {
                refusal = ArcanaText.tr("arcana.rift_travel.follower.allies_only", ArcanaText.user(pair.ownerName));
            } else if (pair.captured >= RiftTravelBalance.followers(pair.tier)) {
                refusal = ArcanaText.tr("arcana.rift_travel.follower.crowded");
            }

            // Acceptance is rate-limited and path-checked before anything is captured,
            // so a crowd stepping up to a lingering mouth is taken across over several
            // ticks rather than in one, and only with a path to it.
            RiftSites.Landing seat = null;
            if (refusal == null) {
                // At most one follower is accepted every 20 ticks. A follower held back by the
                // rate limit or a missing path is skipped silently and tried again on a later
                // tick.
                if (now - pair.lastCapture < 20
                        || !RiftSites.followerPath(level, candidate, candidate.position(), pair.origin.crawlInEnd())) {
                    continue; // Wait rather than yank this person, and refuse no one for it.
                }
                // A follower with no free landing spot is refused.
                seat = RiftSites.follower(level, candidate, pair.landing,
                        RiftPassages.occupied(level, pair.landing.arrival(), candidate.getUUID()));
                if (seat == null) {
                    refusal = ArcanaText.tr("arcana.rift_travel.follower.crowded");
                }
            }
            if (refusal != null) {
                refuse(candidate, gate, refusal, now);
                continue;
            }
            // Counters are updated before the passage starts, so a later candidate in this same
            // loop is held back by the rate limit.
            pair.captured++;
            pair.lastCapture = now;
            pair.inFlight.add(candidate.getUUID());
            RiftPassages.startFollower(candidate, pair, seat, now);
            RiftTravel.sound(level, centre(gate), "rift_travel_follow", 0.9f, 0.95f + level.random.nextFloat() * 0.1f);
        }
    }

    /** Shoves a refused follower clear of the mouth and tells them why, at most once
     * every 20 ticks. */
    private static void refuse(ServerPlayer candidate, RiftGate gate, Component message, long now) {
        // Shove them clear of the mouth so they are not scraped along it every
        // tick, and say what blocked them rather than spamming the HUD.
        Vec3 clear = RiftGeometry.facing(gate.facing()).scale(-0.35);
        // The shove happens on every refusal, even when the message is held back, so the player is
        // kept out of the mouth on each tick.
        candidate.setDeltaMovement(clear.x, 0.1, clear.z);
        // hurtMarked makes the server send the new velocity to the client, which would otherwise
        // not see the shove.
        candidate.hurtMarked = true;
        Long last = REFUSED.get(candidate.getUUID());
        // The message and sound are limited to once every 20 ticks per player.
        if (last != null && now - last < 20) {
            return;
        }
        REFUSED.put(candidate.getUUID(), now);
        candidate.displayClientMessage(message, true);
        if (candidate.level() instanceof ServerLevel level) {
            RiftTravel.sound(level, centre(gate), "rift_travel_refuse", 0.7f, 1.0f);
        }
    }

    // ----- maintenance -------------------------------------------------------------

    /** Forgets every gate, pair, refusal and shown gate. */
    static void clear() {
        LIVE.clear();
        PAIRS.clear();
        REFUSED.clear();
        SHOWN.clear();
    }

    // ----- diagnostics -------------------------------------------------------------

    /** A snapshot of the owner's latest pair for debugging, or null if there is none. */
    static Map<String, Object> debug(ServerPlayer owner, long now) {
        Pair pair = latest(owner.getUUID());
        if (pair == null) {
            return null;
        }
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("origin", gate(pair.originGate, now));
        out.put("exit", gate(pair.exitGate, now));
        out.put("lingerLeft", pair.lingering ? Math.max(0, pair.lingerUntil - now) : 0L);
        out.put("followers", pair.captured);
        out.put("cap", RiftTravelBalance.followers(pair.tier));
        out.put("policy", RiftTravelData.of(owner).follow().id());
        out.put("inFlight", pair.inFlight.size());
        out.put("released", pair.released);
        out.put("ticket", pair.ticketHeld);
        return out;
    }

    private static Map<String, Object> gate(RiftGate gate, long now) {
        if (!alive(gate)) {
            return null;
        }
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("state", gate.state().name());
        out.put("age", now - gate.since());
        out.put("id", gate.getId());
        out.put("width", gate.gateWidth());
        out.put("height", gate.gateHeight());
        return out;
    }
}
