/*
 * Tracks visual waves for the four greenwork spells on the server and sends them to clients as a
 * custom payload. begin records a charging wave (phase 0) when a cast starts. applied closes that
 * caster's matching charging waves and records a release wave (phase 1) that carries up to 96
 * sampled block positions and reuses the charging wave's seed. end, the tick timeout and clear
 * send a phase 2 snapshot and drop the entry, while tick and sync resend current snapshots. All of
 * this shares one static, insertion-ordered map, and clients receive waves on their main thread
 * through the consumer set by clientReceiver.
 */
package dev.arcana.magic.greenwork;

import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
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
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.RegisterEvent;

// Tracks greenwork spell waves on the server and sends them to nearby clients, binding the
// applied block positions to a single expanding wavefront.
@EventBusSubscriber(modid = "arcana")
public final class GreenworkVisuals {
    public static final String EFFECTS = "Greenwork (effects)";
    /**
     * The index of a spell in this list is the wave kind (0 to 3) sent to clients and used to
     * build sound names, so reordering it changes both; mossification is kind 3, which gets a
     * 56-tick release instead of 64.
     */
    public static final List<String> SPELLS = List.of("growth", "sapling_growth", "flower_growth", "mossification");
    /**
     * Bounds the point list in both the constructor and the decoder.
     */
    private static final int MAX_POINTS = 96;
    /**
     * Insertion order lets remember evict the oldest wave first once 128 are held.
     */
    private static final Map<UUID, Tracked> waves = new LinkedHashMap<>();
    /**
     * A no-op default, so waves that arrive before clientReceiver is called are simply dropped.
     */
    private static Consumer<Wave> receiver = value -> {};

    private GreenworkVisuals() {}

    public static void clientReceiver(Consumer<Wave> value) { receiver = Objects.requireNonNull(value); }

    public record Wave(ResourceLocation dimension, UUID id, UUID caster, Vec3 center,
            List<BlockPos> positions, int kind, double radius, int tier, long seed,
            int age, int duration, int phase, long serverTick) implements CustomPacketPayload {
        public static final Type<Wave> TYPE =
                new Type<>(ResourceLocation.parse("arcana:greenwork_wave"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Wave> CODEC =
                StreamCodec.of((b, v) -> {
                    b.writeResourceLocation(v.dimension);
                    b.writeUUID(v.id);
                    b.writeUUID(v.caster);
                    b.writeDouble(v.center.x);
                    b.writeDouble(v.center.y);
                    b.writeDouble(v.center.z);
                    b.writeVarInt(v.positions.size());
                    for (BlockPos position : v.positions) b.writeBlockPos(position);
                    b.writeByte(v.kind);
                    b.writeDouble(v.radius);
                    b.writeByte(v.tier);
                    b.writeLong(v.seed);
                    b.writeVarInt(v.age);
                    b.writeVarInt(v.duration);
                    b.writeByte(v.phase);
                    b.writeLong(v.serverTick);
                }, b -> {
                    ResourceLocation dimension = b.readResourceLocation();
                    UUID id = b.readUUID();
                    UUID caster = b.readUUID();
                    Vec3 center = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
                    int count = b.readVarInt();
                    // The count is checked before the list is allocated, so a bad varint cannot
                    // size a huge list.
                    if (count < 0 || count > MAX_POINTS) {
                        throw new IllegalArgumentException("Invalid growth point count");
                    }
                    ArrayList<BlockPos> positions = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) positions.add(b.readBlockPos());
                    return new Wave(dimension, id, caster, center, positions, b.readUnsignedByte(), b.readDouble(),
                            b.readUnsignedByte(), b.readLong(), b.readVarInt(), b.readVarInt(), b.readUnsignedByte(),
                            b.readLong());
                });

        /**
         * Both server-built and decoded waves pass through this check; every position must lie
         * within 128 blocks of center (compared squared), and any failure throws
         * IllegalArgumentException.
         */
        public Wave {
            if (dimension == null || id == null || caster == null || center == null
                    || !Double.isFinite(center.lengthSqr()) || center.lengthSqr() > 3.0E15
                    || positions == null || positions.size() > MAX_POINTS
                    || positions.stream().anyMatch(position -> position == null
                            || Vec3.atCenterOf(position).distanceToSqr(center) > 128.0 * 128.0)
                    || kind < 0 || kind > 3 || !Double.isFinite(radius) || radius < 0.3 || radius > 24
                    || tier < 0 || tier > 1 || age < 0 || age > 2600
                    || duration < 1 || duration > 2400 || phase < 0 || phase > 2) {
                throw new IllegalArgumentException("Invalid greenwork visual");
            }
            // Each position is stored as an immutable copy in an unmodifiable list, so later
            // changes to a caller's mutable positions cannot alter the wave.
            positions = positions.stream().map(BlockPos::immutable).toList();
        }

        @Override
        public Type<Wave> type() { return TYPE; }
    }

    @SubscribeEvent
    public static void packets(RegisterPayloadHandlersEvent event) {
        // Handling is deferred to the main thread with enqueueWork, and Guard.run wraps the
        // receiver call.
        event.registrar("1").playToClient(Wave.TYPE, Wave.CODEC, (Wave value, IPayloadContext context) ->
                context.enqueueWork(() -> Guard.run(EFFECTS, () -> receiver.accept(value))));
    }

    @SubscribeEvent
    public static void sounds(RegisterEvent event) {
        event.register(Registries.SOUND_EVENT, helper -> {
            // One charge sound serves all spells, and each spell adds _release and _bloom variants
            // (for example growth_release), giving nine registrations in total.
            ResourceLocation charge = ResourceLocation.parse("arcana:greenwork_charge");
            helper.register(charge, SoundEvent.createVariableRangeEvent(charge));
            for (String spell : SPELLS) for (String event2 : List.of("_release", "_bloom")) {
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath("arcana", spell + event2);
                helper.register(id, SoundEvent.createVariableRangeEvent(id));
            }
        });
    }

    private static int kind(String spell) {
        // Maps "arcana:growth" to 0 and "arcana:mossification" to 3, and returns -1 for any other
        // namespace or an unknown name.
        return spell.startsWith("arcana:") ? SPELLS.indexOf(spell.substring("arcana:".length())) : -1;
    }

    private static boolean nearby(ServerPlayer player, Wave value) {
        // The range grows with the wave, so radius 24 reaches 136 blocks; the comparison is done
        // on squared values.
        double range = value.radius + 112;
        return player.level().dimension().location().equals(value.dimension)
                && player.position().distanceToSqr(value.center) < range * range;
    }

    private static void broadcast(ServerLevel level, Wave value) {
        for (ServerPlayer player : level.players()) {
            // End packets go to every player in the level, so a client that has moved out of range
            // still learns the wave is over.
            if (value.phase == 2 || nearby(player, value)) {
                PacketDistributor.sendToPlayer(player, value);
            }
        }
    }

    private static void publish(ServerPlayer caster, Supplier<Wave> build, Consumer<Wave> send) {
        Wave value;
        // A wave that fails validation is reported through Guard.caught with the caster and is
        // never sent or stored.
        try {
            value = build.get();
        } catch (IllegalArgumentException bad) {
            Guard.caught(EFFECTS, bad, caster);
            return;
        }
        send.accept(value);
    }

    private static void remember(ServerLevel level, Wave value) {
        // Re-putting an id that is already tracked evicts nothing; otherwise the oldest wave is
        // ended (broadcasting phase 2) before the new one goes in.
        if (waves.size() >= 128 && !waves.containsKey(value.id)) {
            Tracked first = waves.values().iterator().next();
            end(first.level, first.wave.id);
        }
        // started is the level's game time, and snapshot and tick measure the wave's age from it.
        waves.put(value.id, new Tracked(level, value, level.getGameTime()));
        broadcast(level, value);
    }

    public static void begin(AbilityInstance cast, Vec3 center, double radius) {
        int kind = kind(cast.ability.definition().id());
        if (kind < 0) return;
        ServerLevel level = cast.caster.serverLevel();
        // The duration is the release tick divided by the cast speed, rounded up; for example 20
        // at speed 1.5 gives ceil(13.33) = 14.
        int duration = Math.clamp((int) Math.ceil(cast.ability.releaseTick() / cast.speed), 1, 2400);
        int tier = Math.clamp(SpellEvolution.tier(cast.caster, cast.ability.definition().id()), 0, 1);
        // The wave id is the cast id, so end(level, cast.id) can close it, and its low bits become
        // the seed that applied reuses.
        publish(cast.caster, () -> new Wave(level.dimension().location(), cast.id, cast.caster.getUUID(),
                center, List.of(), kind, Math.clamp(radius, 0.65, 24), tier,
                cast.id.getLeastSignificantBits(), 0, duration, 0, level.getGameTime()), value -> remember(level, value));
        sound(level, center, "greenwork_charge", 0.55F, tier, cast.id.getLeastSignificantBits());
    }

    public static void applied(ServerLevel level, ServerPlayer caster, String spell, Vec3 center, List<BlockPos> positions) {
        int kind = kind(spell);
        if (kind < 0 || positions == null || positions.isEmpty()) return;
        // Ids are collected into a list first, because end removes entries from waves, and doing
        // that while streaming over the map would fail.
        List<UUID> matching = waves.values().stream()
                .filter(t -> t.level == level && t.wave.phase == 0 && t.wave.caster.equals(caster.getUUID()) && t.wave.kind == kind)
                .map(t -> t.wave.id).toList();
        // Reusing the charging wave's seed keeps pitch and client variation consistent from charge
        // to release; with no match, a random seed is used.
        long seed = matching.isEmpty() ? UUID.randomUUID().getLeastSignificantBits()
                : matching.getFirst().getLeastSignificantBits();
        for (UUID id : matching) end(level, id);
        ArrayList<BlockPos> selected = new ArrayList<>();
        List<BlockPos> unique = positions.stream().distinct().toList();
        int count = Math.min(MAX_POINTS, unique.size());
        // Sampling is spread evenly as index i*n/count: with 200 unique positions and count 96,
        // i=1 picks 2 and i=95 picks 197. The long math avoids int overflow, and with n <= 96
        // every position is kept.
        for (int i = 0; i < count; i++) selected.add(unique.get((int) ((long) i * unique.size() / count)).immutable());
        double radius = 0.7;
        // The radius uses horizontal distance from block centers over all unique positions, not
        // just the sampled ones, plus 0.5 to reach the block edge, starting from a floor of 0.7.
        for (BlockPos position : unique) radius = Math.max(radius,
                Math.sqrt(Math.pow(position.getX() + 0.5 - center.x, 2) + Math.pow(position.getZ() + 0.5 - center.z, 2)) + 0.5);
        // The clamp keeps the radius within the constructor's 24 limit; a position more than 128
        // blocks from center still fails validation and is reported in publish.
        double span = Math.clamp(radius, 0.7, 24);
        int tier = Math.clamp(SpellEvolution.tier(caster, spell), 0, 1);
        publish(caster, () -> new Wave(level.dimension().location(), UUID.randomUUID(), caster.getUUID(),
                center, selected, kind, span, tier, seed, 0, kind == 3 ? 56 : 64, 1, level.getGameTime()),
                value -> remember(level, value));
        sound(level, center, SPELLS.get(kind) + "_release", 0.8F, tier, seed);
        // XOR with a constant shifts the seed, so the bloom sound gets a different pitch offset
        // from the release.
        sound(level, center, SPELLS.get(kind) + "_bloom", 0.65F, tier, seed ^ 0x16649L);
    }

    private static Wave snapshot(Tracked tracked, int phase) {
        Wave v = tracked.wave;
        long now = tracked.level.getGameTime();
        // Age is clamped to the constructor's 0 to 2600 range, and serverTick carries the current
        // game time.
        return new Wave(v.dimension, v.id, v.caster, v.center, v.positions, v.kind, v.radius, v.tier,
                v.seed, Math.clamp((int) (now - tracked.started), 0, 2600), v.duration,
                phase, now);
    }

    public static void end(ServerLevel level, UUID castId) {
        Tracked old = waves.remove(castId);
        // An unknown id does nothing; the end is broadcast on the level stored with the wave.
        if (old != null) broadcast(old.level, snapshot(old, 2));
    }

    public static void sync(ServerPlayer player) {
        // The current phase is resent with a freshly computed age, only to a player within range.
        for (Tracked tracked : waves.values()) if (nearby(player, tracked.wave))
            PacketDistributor.sendToPlayer(player, snapshot(tracked, tracked.wave.phase));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        Guard.run(EFFECTS, () -> {
            // An explicit iterator lets expired entries be removed during the loop.
            var iterator = waves.values().iterator();
            while (iterator.hasNext()) {
                Tracked tracked = iterator.next();
                long now = tracked.level.getGameTime();
                // An 8-tick grace period after the duration passes before the wave is closed.
                if (now - tracked.started > tracked.wave.duration + 8) {
                    broadcast(tracked.level, snapshot(tracked, 2));
                    iterator.remove();
                } else if (now % 40 == 0) {
                    broadcast(tracked.level, snapshot(tracked, tracked.wave.phase));
                }
            }
        });
    }

    public static void clear() {
        // Each wave's phase 2 snapshot is broadcast before the map is emptied.
        for (Tracked tracked : waves.values()) broadcast(tracked.level, snapshot(tracked, 2));
        waves.clear();
    }

    private static void sound(ServerLevel level, Vec3 center, String name, float volume, int tier, long seed) {
        // Pitch is 1 minus 0.1 per tier, plus jitter within ±0.08 taken from the low 10 bits of
        // the seed; for tier 1 and low bits 1023 this gives 1 - 0.1 + 0.08 = 0.98.
        float pitch = (float) (1 - tier * 0.10 + (((seed & 1023L) / 1023D) - 0.5) * 0.16);
        // Passing a null player means no one is excluded, so the caster also hears the sound.
        level.playSound(null, center.x, center.y, center.z,
                SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("arcana", name)),
                SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * started is the game time at which remember stored the wave.
     */
    private record Tracked(ServerLevel level, Wave wave, long started) {}
}
