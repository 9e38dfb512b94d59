/*
 * Keeps a server-side record of live cosmic effects and broadcasts each one as a Wave packet to
 * players within 192 blocks in the same dimension. Debris packets go out once and are never
 * recorded. send builds and validates a Wave, and publish stores it (or drops it on phase 2) and
 * then broadcasts it; stop rebroadcasts the stored wave with phase 2. Players who log in or change
 * dimension get each nearby live entry again from sync, with its age moved forward by the elapsed
 * game time. The server tick prunes stale entries, and on the client each packet is handed to the
 * consumers installed by client().
 */
package dev.arcana.magic.cosmic;

import dev.arcana.util.Guard;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server-authoritative cosmic effects (Black Lightning, Holy Cow, Black Hole), sent to players near them. */
@EventBusSubscriber(modid = "arcana")
public final class CosmicVisuals {
    /**
     * The label given to every Guard.run call in this class.
     */
    public static final String EFFECTS = "Cosmic spells (effects)";
    /** kind 0 lightning, 1 cow, 2 hole; phase 0 charging, 1 active, 2 stop. Age and duration are in ticks. */
    public record Wave(ResourceLocation dimension, UUID id, UUID owner, Vec3 at, Vec3 direction, int kind,
                       int mastery, int tier, int age, int duration, int phase, long serverTick)
            implements CustomPacketPayload {
        public static final Type<Wave> TYPE = new Type<>(ResourceLocation.parse("arcana:cosmic_wave"));
        /**
         * Write order and read order must match field for field; kind, mastery, tier and phase
         * each travel as one byte and are read unsigned, so a decoded value lies in 0 to 255
         * before the range check below.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Wave> CODEC = StreamCodec.of(
            (b, v) -> {
                b.writeResourceLocation(v.dimension); b.writeUUID(v.id); b.writeUUID(v.owner);
                vec(b, v.at); vec(b, v.direction); b.writeByte(v.kind); b.writeByte(v.mastery); b.writeByte(v.tier);
                b.writeVarInt(v.age); b.writeVarInt(v.duration); b.writeByte(v.phase); b.writeLong(v.serverTick);
            },
            b -> new Wave(b.readResourceLocation(), b.readUUID(), b.readUUID(), vec(b), vec(b), b.readUnsignedByte(),
                b.readUnsignedByte(), b.readUnsignedByte(), b.readVarInt(), b.readVarInt(), b.readUnsignedByte(), b.readLong()));
        /** Checked on both construction and decoding, so a bad packet never reaches the receiver. */
        public Wave {
            // Decoding runs this constructor, so an out-of-range field throws while the packet is
            // read. Age may run 20 ticks past the largest duration, up to 1220 against 1200.
            if (dimension == null || id == null || owner == null || !finite(at) || !finite(direction)
                || kind < 0 || kind > 2 || mastery < 0 || mastery > 10 || tier < 0 || tier > 2
                || age < 0 || age > 1_220 || duration < 1 || duration > 1_200 || phase < 0 || phase > 2)
                throw new IllegalArgumentException("Invalid cosmic effect");
        }
        @Override public Type<Wave> type() { return TYPE; }
    }
    /** A block torn out by a hole: it flies from its spot into the hole on the client. */
    public record Debris(ResourceLocation dimension, UUID hole, Vec3 from, int block, long seed) implements CustomPacketPayload {
        public static final Type<Debris> TYPE = new Type<>(ResourceLocation.parse("arcana:cosmic_debris"));
        /**
         * block travels as a varint and seed as a full long.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Debris> CODEC = StreamCodec.of(
            (b, v) -> { b.writeResourceLocation(v.dimension); b.writeUUID(v.hole); vec(b, v.from); b.writeVarInt(v.block); b.writeLong(v.seed); },
            b -> new Debris(b.readResourceLocation(), b.readUUID(), vec(b), b.readVarInt(), b.readLong()));
        public Debris {
            // Only nulls, non-finite positions and negative block ids are rejected.
            if (dimension == null || hole == null || !finite(from) || block < 0)
                throw new IllegalArgumentException("Invalid cosmic debris");
        }
        @Override public Type<Debris> type() { return TYPE; }
    }
    /**
     * born is the game time when the wave was stored, and sync and tick age the wave from it.
     */
    private record Live(ServerLevel level, Wave wave, long born) {}
    /** Insertion order lets the oldest entry go first once 256 effects are live. */
    private static final Map<UUID, Live> live = new LinkedHashMap<>();
    /** No-ops on the server; only a client that calls client() gets effects. */
    private static Consumer<Wave> receiver = ignored -> {};
    private static Consumer<Debris> fragments = ignored -> {};

    private CosmicVisuals() {}

    /**
     * Rejects null and any vector whose squared length is not finite or reaches 3.0E15, which is a
     * length of about 5.5e7.
     */
    private static boolean finite(Vec3 v) { return v != null && Double.isFinite(v.lengthSqr()) && v.lengthSqr() < 3.0E15; }
    private static void vec(RegistryFriendlyByteBuf b, Vec3 v) { b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z); }
    private static Vec3 vec(RegistryFriendlyByteBuf b) { return new Vec3(b.readDouble(), b.readDouble(), b.readDouble()); }

    /**
     * Replaces both consumers; packets handled after this call go to the new ones.
     */
    public static void client(Consumer<Wave> waves, Consumer<Debris> debris) { receiver = waves; fragments = debris; }

    @SubscribeEvent public static void register(RegisterPayloadHandlersEvent event) {
        // enqueueWork defers the work to the main thread, and receiver is read only when that work
        // runs.
        event.registrar("1").playToClient(Wave.TYPE, Wave.CODEC, (Wave v, IPayloadContext c) -> c.enqueueWork(() -> Guard.run(EFFECTS, () -> receiver.accept(v))));
        event.registrar("1").playToClient(Debris.TYPE, Debris.CODEC, (Debris v, IPayloadContext c) -> c.enqueueWork(() -> Guard.run(EFFECTS, () -> fragments.accept(v))));
    }

    public static void send(ServerLevel level, UUID id, UUID owner, Vec3 at, Vec3 direction, int kind,
                            int mastery, int tier, int age, int duration, int phase) {
        // mastery, tier, age and duration are clamped to the range the constructor accepts; kind
        // and phase are passed through as given.
        Guard.run(EFFECTS, () -> publish(level, new Wave(level.dimension().location(), id, owner, at, direction,
            kind, Math.clamp(mastery, 0, 10), Math.clamp(tier, 0, 2), Math.clamp(age, 0, 1_220), Math.clamp(duration, 1, 1_200),
            phase, level.getGameTime())));
    }

    /** Within 192 blocks (36,864 is 192 squared) in the same dimension. */
    private static boolean near(ServerPlayer p, ResourceLocation dimension, Vec3 at) {
        // A player 150 blocks away (22,500) receives the packet; one 200 blocks away (40,000) does
        // not.
        return p.level().dimension().location().equals(dimension) && p.position().distanceToSqr(at) < 36_864.0;
    }

    private static void publish(ServerLevel level, Wave w) {
        // A stop drops the record but is still broadcast, so clients end the effect.
        if (w.phase == 2) live.remove(w.id);
        else {
            // Only a new id evicts the oldest entry; re-putting a known id keeps its place in
            // insertion order but resets born.
            if (live.size() >= 256 && !live.containsKey(w.id)) live.remove(live.keySet().iterator().next());
            live.put(w.id, new Live(level, w, level.getGameTime()));
        }
        // Only players in this level are candidates; near also checks the dimension.
        for (ServerPlayer p : level.players()) if (near(p, w.dimension, w.at)) PacketDistributor.sendToPlayer(p, w);
    }

    /** Ends an effect for the players who were sent it; an unknown id does nothing. */
    public static void stop(ServerLevel level, UUID id) {
        Guard.run(EFFECTS, () -> {
            Live l = live.get(id);
            if (l != null) {
                Wave w = l.wave;
                // Age is sent as stored, not advanced; only phase and serverTick change.
                publish(level, new Wave(w.dimension, w.id, w.owner, w.at, w.direction, w.kind, w.mastery, w.tier,
                    w.age, w.duration, 2, level.getGameTime()));
            }
        });
    }

    public static void debris(ServerLevel level, UUID hole, Vec3 from, int block, long seed) {
        Guard.run(EFFECTS, () -> {
            // Debris is not stored, so a player who arrives later never sees it.
            Debris d = new Debris(level.dimension().location(), hole, from, block, seed);
            for (ServerPlayer p : level.players()) if (near(p, d.dimension, from)) PacketDistributor.sendToPlayer(p, d);
        });
    }

    private static void sync(ServerPlayer p) {
        Guard.run(EFFECTS, () -> {
            for (Live l : live.values()) if (near(p, l.wave.dimension, l.wave.at)) {
                Wave w = l.wave;
                // Stored age plus the ticks since born: age 30, born 100, now 150 gives 80.
                int age = Math.clamp(w.age + (int) (l.level.getGameTime() - l.born), 0, 1_220);
                // Entries past their duration are not resent, and the stored phase is kept.
                if (age < w.duration) PacketDistributor.sendToPlayer(p, new Wave(w.dimension, w.id, w.owner, w.at,
                    w.direction, w.kind, w.mastery, w.tier, age, w.duration, w.phase, l.level.getGameTime()));
            }
        });
    }
    @SubscribeEvent public static void join(PlayerEvent.PlayerLoggedInEvent e) { if (e.getEntity() instanceof ServerPlayer p) sync(p); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) sync(p); }
    @SubscribeEvent public static void tick(ServerTickEvent.Post e) {
        // Eight ticks of grace past the duration, then the entry is dropped.
        live.values().removeIf(l -> l.wave.age + l.level.getGameTime() - l.born > l.wave.duration + 8);
    }

    public static void sound(ServerLevel level, Vec3 at, String name, float volume, float pitch) {
        // A null player means no one is left out; the pitch is scaled by a random factor in [0.95,
        // 1.05).
        Guard.run(EFFECTS, () -> level.playSound(null, at.x, at.y, at.z,
            SoundEvent.createVariableRangeEvent(ResourceLocation.parse("arcana:" + name)),
            SoundSource.PLAYERS, volume, pitch * (0.95f + level.random.nextFloat() * 0.1f)));
    }

    /**
     * Empties the record without sending any stop packets.
     */
    public static void clear() { live.clear(); }
}
