package dev.arcana.magic.arts;

import dev.arcana.magic.arts.unique.PastCasting;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Server-to-client transport for Arts effects: a validated effect packet the server broadcasts to
 * the players near it, and the single client {@link #client receiver} it is handed to.
 *
 * <p>A server authors an effect with {@link #make} (a fluent {@link Spec}), pushes it once with
 * {@link Spec#send}, or keeps it {@link Spec#live}; a live effect is stored against its id and
 * re-broadcast once a second (following its target, if any) until {@link #finish} ends it or it
 * outlives its duration.
 */
@EventBusSubscriber(modid = "arcana")
public final class ArtsVisuals {
    public static final String FEATURE = "Arcana Arts effects";

    /** The "no entity" sentinel for a null owner/target (avoids null-hostile serializers). */
    public static final UUID NONE = new UUID(0L, 0L);

    /** Effect lifecycle phases. */
    public static final int CHARGE = 0;
    public static final int LIVE = 1;
    public static final int BURST = 2;
    public static final int END = 3;

    /** Base distance a viewer can be and still receive — grown by the effect's own radius. */
    private static final double VIEW = 160;

    /**
     * The default receiver ignores effects, so a side that never calls client() drops them
     * quietly.
     */
    private static Consumer<Effect> receiver = e -> {};
    /**
     * Insertion order is kept so re-broadcasts go out in the order effects were started.
     */
    private static final Map<UUID, Kept> LIVE_EFFECTS = new LinkedHashMap<>();

    /** All coordinates must be finite, with |x|,|z| below 30,000,001 and |y| below 4096. */
    private static boolean finite(final Vec3 v) {
        // The squared length is checked first so NaN and infinite components are rejected before
        // the per-axis bounds.
        return Double.isFinite(v.lengthSqr()) && Math.abs(v.x) < 30_000_001 && Math.abs(v.z) < 30_000_001
            && Math.abs(v.y) < 4096;
    }

    private ArtsVisuals() {}

    private static void vec(final RegistryFriendlyByteBuf b, final Vec3 v) {
        b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z);
    }

    private static Vec3 vec(final RegistryFriendlyByteBuf b) {
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }

    /**
     * The client-bound effect packet: one complete, immutable effect description. Every field is
     * range-checked on construction, so a malformed effect is rejected.
     */
    public record Effect(ResourceLocation dimension, UUID id,
            UUID owner, UUID target, int style, int part, int phase, int mastery, int tier,
            Vec3 origin, Vec3 vector, double radius,
            long born, int duration,
            int seed, List<Vec3> points) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<Effect> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.parse("arcana:arts_effect"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Effect> CODEC =
            StreamCodec.of(
                (b, e) -> {
                    b.writeResourceLocation(e.dimension);
                    b.writeUUID(e.id); b.writeUUID(e.owner); b.writeUUID(e.target);
                    b.writeVarInt(e.style); b.writeByte(e.part); b.writeByte(e.phase);
                    b.writeByte(e.mastery); b.writeByte(e.tier);
                    vec(b, e.origin); vec(b, e.vector);
                    b.writeDouble(e.radius);
                    b.writeLong(e.born);
                    b.writeVarInt(e.duration);
                    b.writeInt(e.seed);
                    b.writeVarInt(e.points.size());
                    e.points.forEach(p -> vec(b, p));
                },
                b -> {
                    final ResourceLocation dimension = b.readResourceLocation();
                    final UUID id = b.readUUID();
                    final UUID owner = b.readUUID();
                    final UUID target = b.readUUID();
                    final int style = b.readVarInt();
                    final int part = b.readByte();
                    final int phase = b.readByte();
                    final int mastery = b.readByte();
                    final int tier = b.readByte();
                    final Vec3 origin = vec(b);
                    final Vec3 vector = vec(b);
                    final double radius = b.readDouble();
                    final long born = b.readLong();
                    final int duration = b.readVarInt();
                    final int seed = b.readInt();
                    final int count = b.readVarInt();
                    // The count is checked before any allocation or reads, so a hostile length
                    // cannot size the list; 64 matches the limit the constructor and Spec.points
                    // enforce.
                    if (count < 0 || count > 64) throw new IllegalArgumentException("Too many Arts effect points");
                    final List<Vec3> points = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) points.add(vec(b));
                    return new Effect(dimension, id, owner, target, style, part, phase, mastery, tier, origin, vector,
                        radius, born, duration, seed, points);
                });

        /** Validate at ingress: a malformed effect throws instead of being shown. */
        public Effect {
            // Copied before validation so later changes to the caller's list cannot alter a
            // checked effect; a null list or null point throws here.
            points = List.copyOf(points);
            if (style < 0 || style > 0xFFF || part < 0 || part > 63
                || phase < CHARGE || phase > END || mastery < 0 || mastery > 10 || tier < 0 || tier > 2
                || duration < 1 || duration > 72_000 || !Double.isFinite(radius)
                || radius < 0 || radius > 512
                || !finite(origin) || !Double.isFinite(vector.lengthSqr())
                || vector.lengthSqr() > 1_000_000 || points.size() > 64
                || points.stream().anyMatch(p -> !finite(p)))
                throw new IllegalArgumentException("Invalid Arts effect");
        }

        @Override public CustomPacketPayload.Type<Effect> type() { return TYPE; }

        /** A copy at a new phase/time and position (used when an entity moves or the effect morphs). */
        public Effect with(final int newPhase, final Vec3 newOrigin, final Vec3 newVector,
                final long newBorn, final int newDuration, final List<Vec3> newPoints) {
            return new Effect(dimension, id, owner, target, style, part, newPhase, mastery, tier,
                newOrigin, newVector, radius, newBorn, newDuration, seed, newPoints);
        }
    }

    /** Install the client-side effect receiver. */
    public static void client(final Consumer<Effect> r) { receiver = Objects.requireNonNull(r); }

    @SubscribeEvent
    public static void register(final RegisterPayloadHandlersEvent e) {
        // The handler forwards to the static receiver, which is only installed client-side.
        e.registrar("1").playToClient(Effect.TYPE, Effect.CODEC,
            (p, ctx) -> ctx.enqueueWork(() -> Guard.run(FEATURE, () -> receiver.accept(p))));
    }

    /** Start building an effect at {@code level} of the given style. */
    public static Spec make(final ServerLevel level, final int style) {
        return new Spec(level, style);
    }

    /**
     * A mutable authoring builder — defaults are safe and neutral (a short burst at the world
     * origin, no owner, no points) so a caller sets only what it means to.
     */
    public static final class Spec {
        final ServerLevel level;
        UUID id = UUID.randomUUID();
        UUID owner = NONE; UUID target = NONE;
        final int style; int part; int phase = BURST; int mastery; int tier;
        Vec3 origin = Vec3.ZERO; Vec3 vector = Vec3.ZERO; double radius = 1.0;
        long born; int duration = 20; int seed; List<Vec3> points = List.of();

        Spec(final ServerLevel level, final int style) {
            this.level = level; this.style = style; this.born = level.getGameTime();
            // The seed is derived from the id by XOR of its halves and truncated to int, so the
            // same id always gives the same seed unless seed() overrides it.
            this.seed = (int) (id.getLeastSignificantBits() ^ id.getMostSignificantBits());
        }

        /**
         * Setting the id also resets the seed, so seed() must come after id() for an explicit seed
         * to stick.
         */
        public Spec id(final UUID v) { id = v; seed = (int) (v.getLeastSignificantBits() ^ v.getMostSignificantBits()); return this; }
        /** Attribute a body-riding player or a proxy to its body's id; anything else uses its own id. */
        public Spec owner(final Entity v) {
            // A player's body id takes precedence over a proxy body; either one replaces the
            // entity's own id.
            UUID body = v instanceof ServerPlayer sp ? PastCasting.bodyOf(sp) : null;
            if (body == null && ArtsProxies.body(v) != null) body = ArtsProxies.body(v).getUUID();
            // The null check runs after both lookups above, so a null entity still reaches those
            // calls before falling back to NONE.
            owner = v == null ? NONE : body != null ? body : v.getUUID();
            return this;
        }
        /** An explicit owner id. */
        public Spec owner(final UUID v) { owner = v == null ? NONE : v; return this; }
        public Spec target(final Entity v) { target = v == null ? NONE : v.getUUID(); return this; }
        public Spec target(final UUID v) { target = v == null ? NONE : v; return this; }
        public Spec part(final int v) { part = v; return this; }
        public Spec phase(final int v) { phase = v; return this; }
        /**
         * Mastery and tier are clamped to the same ranges the constructor checks, so power() can
         * never make build() throw.
         */
        public Spec power(final int m, final int t) { mastery = Math.clamp(m, 0, 10); tier = Math.clamp(t, 0, 2); return this; }
        public Spec at(final Vec3 v) { origin = v; return this; }
        public Spec vector(final Vec3 v) { vector = v; return this; }
        public Spec radius(final double v) { radius = Math.clamp(v, 0, 512); return this; }
        public Spec born(final long v) { born = v; return this; }
        public Spec duration(final int v) { duration = Math.clamp(v, 1, 72_000); return this; }
        public Spec seed(final int v) { seed = v; return this; }
        /**
         * Lists over 64 points are cut to the first 64 so the constructor never rejects an effect
         * for its point count.
         */
        public Spec points(final List<Vec3> v) { points = v.size() > 64 ? List.copyOf(v.subList(0, 64)) : List.copyOf(v); return this; }

        /** Mint the immutable effect (does not send it). */
        public Effect build() {
            return new Effect(level.dimension().location(), id, owner, target, style, part, phase, mastery, tier,
                origin, vector, radius, born, duration, seed, points);
        }

        /** Build and broadcast a one-shot effect; returns it (which carries its fresh id). */
        public Effect send() {
            final Effect e = build();
            broadcast(level, e);
            return e;
        }

        /**
         * Build a LIVE effect — stored against its id, broadcast now and re-broadcast periodically
         * until it is finished or has played out. Returns it with its assigned id.
         */
        public Effect live() {
            // live() always overrides any phase set earlier on this Spec.
            phase = LIVE;
            final Effect e = build();
            LIVE_EFFECTS.put(e.id(), new Kept(level, e));
            broadcast(level, e);
            return e;
        }
    }

    // -- Live effects: kept against their id and re-broadcast once a second. --

    /** Mint-or-replace a live effect at {@code level}: store it, broadcast once. Its identity is {@code effect.id()}. */
    public static void update(final Effect effect, final ServerLevel level) {
        LIVE_EFFECTS.put(effect.id(), new Kept(level, effect));
        broadcast(level, effect);
    }

    /** The live effect stored under this id, or null if there is none. */
    public static Effect current(final UUID id) {
        final Kept k = LIVE_EFFECTS.get(id);
        return k == null ? null : k.effect;
    }

    /** Is there a live effect under this id (an Art still held)? */
    public static boolean alive(final UUID id) { return LIVE_EFFECTS.containsKey(id); }

    /**
     * Move a live effect to another level: end it where it was and, unless it has already outlived
     * its duration, re-create it at {@code at} in the destination with its age carried over. Does
     * nothing if the effect is unknown or already in that level.
     */
    public static void rehome(final UUID id, final ServerLevel destination, final Vec3 at) {
        final Kept kept = LIVE_EFFECTS.get(id);
        if (kept == null || kept.level == destination) return;
        final Effect e = kept.effect;
        // The effect's age in ticks, measured on the level it was born in.
        final long age = kept.level.getGameTime() - e.born();
        // End it in the old level.
        finish(id, 12);
        if (age >= e.duration()) return; // it already ran its course — never resurrect it
        final Effect moved = new Effect(destination.dimension().location(), e.id(), e.owner(), e.target(),
            e.style(), e.part(), e.phase(), e.mastery(), e.tier(), at, e.vector(), e.radius(),
            destination.getGameTime() - age, e.duration(), e.seed(), e.points());
        update(moved, destination);
    }

    /** End a live effect: broadcast its END phase for {@code ticks}, then stop tracking it. */
    public static void finish(final UUID id, final int ticks) {
        final Kept k = LIVE_EFFECTS.remove(id);
        if (k == null) return;
        final Effect e = k.effect;
        // The END packet gets fresh born and a duration of 1 to 200 ticks, which keeps it within
        // the constructor's range.
        broadcast(k.level, e.with(END, e.origin(), e.vector(), k.level.getGameTime(), Math.clamp(ticks, 1, 200), e.points()));
    }

    /** End a live effect with its END phase played at {@code at}, then stop tracking it. */
    public static void finish(final UUID id, final Vec3 at, final int ticks) {
        final Kept k = LIVE_EFFECTS.remove(id);
        if (k == null) return;
        final Effect e = k.effect;
        broadcast(k.level, e.with(END, at, e.vector(), k.level.getGameTime(), Math.clamp(ticks, 1, 200), e.points()));
    }

    /** Send the effect to every player in the level that is near it. */
    static void broadcast(final ServerLevel level, final Effect effect) {
        for (final ServerPlayer viewer : level.players()) {
            if (!near(viewer, effect)) continue;
            PacketDistributor.sendToPlayer(viewer, effect);
        }
    }

    private static boolean near(final ServerPlayer viewer, final Effect e) {
        // The range is squared before comparing, so with radius 40 a viewer must be under 200
        // blocks (40,000 squared) from the origin.
        final double range = VIEW + e.radius();
        // Within reach of the origin, the target itself, or near any of the effect's points.
        return viewer.distanceToSqr(e.origin()) < range * range
            || ((!e.target().equals(NONE)) && viewer.getUUID().equals(e.target()))
            || e.points().stream().anyMatch(p -> viewer.distanceToSqr(p) < 160 * 160);
    }

    /** Re-broadcast live effects once a SECOND (not every tick), moved to their target's position if
     *  it is loaded. An entry more than 40 ticks past its duration is removed instead of re-sent. */
    @SubscribeEvent
    public static void tick(final ServerTickEvent.Post event) {
        final MinecraftServer server = event.getServer();
        // Runs only on every 20th server tick, so re-broadcasts reach clients about once a second
        // and never every tick.
        if (server.getTickCount() % 20 != 0 || LIVE_EFFECTS.isEmpty()) return;
        // The values iterator allows removal during the walk; removing through the map directly
        // would throw ConcurrentModificationException.
        final var dead = LIVE_EFFECTS.values().iterator();
        while (dead.hasNext()) {
            final Kept k = dead.next();
            final long now = k.level.getGameTime();
            // Entries get 40 ticks of grace past their duration before being dropped; e.g. born at
            // 1000 with duration 100, the entry survives until game time 1140 and is removed at
            // the first check after that.
            if (now - k.effect.born() > k.effect.duration() + 40) { dead.remove(); continue; }
            Effect e = k.effect;
            if (!e.target().equals(NONE)) {
                final Entity t = k.level.getEntity(e.target());
                // Only the packet sent this round is moved; the stored Kept keeps its original
                // origin, so an unloaded target falls back to where the effect was authored.
                if (t != null) e = e.with(e.phase(), t.position(), e.vector(), e.born(), e.duration(), e.points());
            }
            broadcast(k.level, e);
        }
    }

    /** Drop live-effect state if the server stops — it holds server-level references that must not leak across a stop. */
    @SubscribeEvent
    public static void stopped(final ServerStoppedEvent e) { LIVE_EFFECTS.clear(); }

    /** Number of live effects currently tracked. */
    public static int liveCount() { return LIVE_EFFECTS.size(); }

    /** A live effect and the level it belongs to. */
    private record Kept(ServerLevel level, Effect effect) {}
}
