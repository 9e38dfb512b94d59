/*
 * Tracks pressure spell effects on the server and sends each one as a Wave packet to players in
 * the same dimension who are within 128 blocks of its center or who are its target. Live effects
 * are kept by id, up to 512, in insertion order. The tracker drops an effect when its phase
 * reaches 2 or its age runs 8 ticks past its duration. Players who log in or change dimension get
 * the effects near them again, and so does every online player each 40 overworld ticks, with the
 * age moved forward to the current tick. On the client, each received wave is passed on the main
 * thread to the consumer set through client().
 */
package dev.arcana.magic.pressure;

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

/** Server-authoritative pressure effects, sent to players near the effect or to its target. */
@EventBusSubscriber(modid = "arcana")
public final class PressureVisuals {
    /**
     * Label given to every Guard.run call here and to GuardClient.draw in the anvil renderer.
     */
    public static final String EFFECTS = "Pressure spells (effects)";
    /** phase 2 ends the effect; age and duration are in ticks. */
    public record Wave(ResourceLocation dimension, UUID id, UUID owner, UUID target, Vec3 center, Vec3 end,
                       int kind, double radius, int tier, int age, int duration, int phase,
                       boolean fear, long serverTick) implements CustomPacketPayload {
        public static final Type<Wave> TYPE = new Type<>(ResourceLocation.parse("arcana:pressure_wave"));
        /**
         * Reads must follow the exact order of the writes. kind, tier and phase each go out as one
         * byte and come back unsigned, and the constructor's bounds keep them well inside 0 to
         * 255.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Wave> CODEC = StreamCodec.of(
            (b, v) -> {
                b.writeResourceLocation(v.dimension); b.writeUUID(v.id); b.writeUUID(v.owner); b.writeUUID(v.target);
                b.writeDouble(v.center.x); b.writeDouble(v.center.y); b.writeDouble(v.center.z);
                b.writeDouble(v.end.x); b.writeDouble(v.end.y); b.writeDouble(v.end.z); b.writeByte(v.kind);
                b.writeDouble(v.radius); b.writeByte(v.tier); b.writeVarInt(v.age); b.writeVarInt(v.duration);
                b.writeByte(v.phase); b.writeBoolean(v.fear); b.writeLong(v.serverTick);
            },
            b -> new Wave(b.readResourceLocation(), b.readUUID(), b.readUUID(), b.readUUID(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readUnsignedByte(), b.readDouble(),
                b.readUnsignedByte(), b.readVarInt(), b.readVarInt(), b.readUnsignedByte(), b.readBoolean(), b.readLong()));
        /**
         * Runs both when the server builds a wave and when the client decodes one, so a malformed
         * packet throws while it is being read. The position cap of 3.0E15 on the squared length
         * is about 5.5e7 blocks from the origin. age may reach 1220, above the duration limit of
         * 1200, because sync clamps to 1220.
         */
        public Wave {
            if (dimension == null || id == null || owner == null || target == null || center == null || end == null
                || !Double.isFinite(center.lengthSqr()) || !Double.isFinite(end.lengthSqr())
                || center.lengthSqr() > 3.0E15 || end.lengthSqr() > 3.0E15
                || kind < 0 || kind > 7 || !Double.isFinite(radius) || radius < 0.1 || radius > 16.0 || tier < 0 || tier > 2
                || age < 0 || age > 1_220 || duration < 1 || duration > 1_200 || phase < 0 || phase > 2)
                throw new IllegalArgumentException("Invalid pressure effect");
        }
        @Override public Type<Wave> type() { return TYPE; }
    }
    /**
     * born is the level's game time at publish, so the current age is wave.age plus the ticks
     * elapsed since born.
     */
    private record Live(ServerLevel level, Wave wave, long born) {}
    /**
     * Insertion order makes the first key the oldest tracked effect. Putting an id that is already
     * present keeps its original position.
     */
    private static final Map<UUID, Live> live = new LinkedHashMap<>();
    /**
     * Starts as a no-op that discards waves until client() installs a consumer.
     */
    private static Consumer<Wave> receiver = ignored -> {};

    private PressureVisuals() {}
    public static void client(Consumer<Wave> consumer) { receiver = consumer; }
    @SubscribeEvent public static void register(RegisterPayloadHandlersEvent event) {
        // Protocol version "1". enqueueWork defers handling to the main thread before the current
        // receiver is called.
        event.registrar("1").playToClient(Wave.TYPE, Wave.CODEC, (Wave v, IPayloadContext c) -> c.enqueueWork(() -> Guard.run(EFFECTS, () -> receiver.accept(v))));
    }

    public static void send(ServerLevel level, UUID id, UUID owner, UUID target, Vec3 center, Vec3 end,
                            int kind, double radius, int tier, int age, int duration, int phase, boolean fear) {
        // The dimension and serverTick come from the level. If a field is out of range, the
        // constructor throws inside Guard.run, and nothing is tracked or sent.
        Guard.run(EFFECTS, () -> publish(level, new Wave(level.dimension().location(), id, owner, target, center, end,
            kind, radius, tier, age, duration, phase, fear, level.getGameTime())));
    }

    /**
     * 16384 is 128 squared. A target gets the effect at any distance, but only in the same
     * dimension.
     */
    private static boolean near(ServerPlayer p, Wave w) {
        return p.level().dimension().location().equals(w.dimension)
            && ((p.position().distanceToSqr(w.center) < 16_384.0) || p.getUUID().equals(w.target));
    }

    private static void publish(ServerLevel level, Wave w) {
        // An ending wave stops tracking but is still sent below, so clients see the effect end.
        if (w.phase == 2) live.remove(w.id);
        else {
            // At the 512 cap, a new id evicts the oldest entry. An update to a tracked id never
            // evicts.
            if (live.size() >= 512 && !live.containsKey(w.id)) live.remove(live.keySet().iterator().next());
            live.put(w.id, new Live(level, w, level.getGameTime()));
        }
        // Only players of the given level are checked.
        for (ServerPlayer p : level.players()) if (near(p, w)) PacketDistributor.sendToPlayer(p, w);
    }

    /**
     * Does nothing if the id is no longer tracked because it ended, was evicted or expired.
     * Otherwise it re-sends the last wave with phase 2 and the age unchanged.
     */
    public static void stop(ServerLevel level, UUID id) {
        Guard.run(EFFECTS, () -> {
            Live l = live.get(id);
            if (l != null) {
                Wave w = l.wave;
                publish(level, new Wave(w.dimension, w.id, w.owner, w.target, w.center, w.end, w.kind, w.radius,
                    w.tier, w.age, w.duration, 2, w.fear, level.getGameTime()));
            }
        });
    }

    private static void sync(ServerPlayer p) {
        Guard.run(EFFECTS, () -> {
            for (var l : live.values()) if (near(p, l.wave)) {
                // For example, a wave with age 10 and born 100 gives 10 + 50 = 60 at tick 150. The
                // clamp keeps the age inside the constructor's limit, and waves already at their
                // duration are not sent.
                Wave w = l.wave; int age = Math.clamp(w.age + (int) (l.level.getGameTime() - l.born), 0, 1_220);
                if (age < w.duration) PacketDistributor.sendToPlayer(p, new Wave(w.dimension, w.id, w.owner, w.target,
                    w.center, w.end, w.kind, w.radius, w.tier, age, w.duration, w.phase, w.fear, l.level.getGameTime()));
            }
        });
    }
    /**
     * Lets a player who joins late see effects that are already running.
     */
    @SubscribeEvent public static void join(PlayerEvent.PlayerLoggedInEvent e) { if (e.getEntity() instanceof ServerPlayer p) sync(p); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) sync(p); }
    @SubscribeEvent public static void tick(ServerTickEvent.Post e) {
        // Each entry is aged by its own level's clock and kept for 8 ticks past its duration. A
        // wave with age 0, duration 40 and born 1000 is removed once that level's time is above
        // 1048.
        live.values().removeIf(l -> l.wave.age + l.level.getGameTime() - l.born > l.wave.duration + 8);
        // Resends go to every player on the server. sync then filters each player by dimension and
        // distance.
        if (e.getServer().overworld().getGameTime() % 40L == 0L)
            for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) sync(p);
    }

    public static void sound(ServerLevel level, Vec3 at, String name, float volume, float pitch) {
        // A null player means every nearby listener hears it. The pitch is scaled by a random
        // factor in [0.95, 1.05) so repeated sounds vary.
        Guard.run(EFFECTS, () -> level.playSound(null, at.x, at.y, at.z,
            SoundEvent.createVariableRangeEvent(ResourceLocation.parse("arcana:" + name)),
            SoundSource.PLAYERS, volume, pitch * (0.95f + level.random.nextFloat() * 0.1f)));
    }
    /**
     * Empties the tracker without sending any ending packets.
     */
    public static void clear() { live.clear(); }
}
