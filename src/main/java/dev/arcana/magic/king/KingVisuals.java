/*
 * Carries King spell effects from server to client as one checked network payload. The server
 * builds an Effect, directly or through pulse, and send picks which players in the level get it.
 * The codec writes and reads fields in one fixed order, and both the decoder and the record
 * constructor bound the geometry. On the client, the registered handler passes each decoded
 * payload to the consumer last installed through client.
 */
package dev.arcana.magic.king;

import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "arcana")
public final class KingVisuals {
    public static final String FEATURE = "King spell effects";
    /**
     * Circular area used both as drawn geometry and as a safe hole; KingWorld.safe tests it by
     * horizontal distance, with a fixed vertical window.
     */
    public record Zone(Vec3 at, double radius) {}

    public record Effect(ResourceLocation dimension, UUID id, UUID owner, int kind, int phase, int mastery, int tier, Vec3 at, Vec3 aim, double radius, long born, int duration, List<Vec3> points, List<Zone> holes) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Effect> TYPE = new Type<>(ResourceLocation.parse("arcana:king_effect"));
        /**
         * Field order here must match the decoder exactly. kind, phase, mastery and tier go out as
         * single bytes, which works because the constructor caps them at 10 or below; each list is
         * prefixed with its size.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Effect> CODEC = StreamCodec.of((b,v) -> {
            b.writeResourceLocation(v.dimension); b.writeUUID(v.id); b.writeUUID(v.owner); b.writeByte(v.kind); b.writeByte(v.phase); b.writeByte(v.mastery); b.writeByte(v.tier);
            vec(b, v.at); vec(b, v.aim); b.writeDouble(v.radius); b.writeLong(v.born); b.writeVarInt(v.duration); b.writeVarInt(v.points.size()); v.points.forEach(p -> vec(b, p));
            b.writeVarInt(v.holes.size()); v.holes.forEach(z -> { vec(b, z.at); b.writeDouble(z.radius); });
        }, b -> {
            ResourceLocation dimension = b.readResourceLocation(); UUID id = b.readUUID(); UUID owner = b.readUUID();
            int kind = b.readByte(); int phase = b.readByte(); int mastery = b.readByte(); int tier = b.readByte(); Vec3 at = vec(b); Vec3 aim = vec(b); double radius = b.readDouble(); long born = b.readLong(); int duration = b.readVarInt();
            int count = b.readVarInt();
            // Counts are checked before the loops, so a bad length cannot drive an unbounded read;
            // the limits equal the constructor's 256 points and 128 holes.
            if (count < 0 || count > 256) { throw new IllegalArgumentException("King geometry exceeds limit"); }
            ArrayList<Vec3> points = new ArrayList<>(); for (int i = 0; i < count; i++) { points.add(vec(b)); }
            count = b.readVarInt();
            if (count < 0 || count > 128) { throw new IllegalArgumentException("King zones exceed limit"); }
            ArrayList<Zone> zones = new ArrayList<>(); for (int i = 0; i < count; i++) { zones.add(new Zone(vec(b), b.readDouble())); }
            return new Effect(dimension, id, owner, kind, phase, mastery, tier, at, aim, radius, born, duration, points, zones);
        });
        public Effect(ResourceLocation dimension, UUID id, UUID owner, int kind, int phase, int mastery, int tier, Vec3 at, Vec3 aim, double radius, long born, int duration, List<Vec3> points, List<Zone> holes) {
            // Both lists are copied first, so the checks below and the stored fields see the same
            // contents.
            points = List.copyOf(points); holes = List.copyOf(holes);
            // A decoded packet that passes the count checks can still fail here, for example with
            // a radius of 300 or a duration of 0.
            if (kind < 0 || kind > 5 || phase < 0 || phase > 5 || mastery < 0 || mastery > 10 || tier < 0 || tier > 2 || duration < 1 || duration > 12_000 || !Double.isFinite(radius) || radius <= 0 || radius > 256 || !finite(at) || !finite(aim) || points.size() > 256 || holes.size() > 128 || points.stream().anyMatch(p -> !finite(p)) || holes.stream().anyMatch(z -> !finite(z.at) || !Double.isFinite(z.radius) || z.radius <= 0 || z.radius > 64)) { throw new IllegalArgumentException("Invalid King effect"); }
            this.dimension = dimension; this.id = id; this.owner = owner; this.kind = kind; this.phase = phase; this.mastery = mastery; this.tier = tier; this.at = at; this.aim = aim; this.radius = radius; this.born = born; this.duration = duration; this.points = points; this.holes = holes;
        }
        public Type<Effect> type() { return TYPE; }
    }
    /**
     * A vector passes only if its length is finite and each coordinate stays inside fixed bounds;
     * |y| must be under 4,096.
     */
    private static boolean finite(Vec3 v) { return Double.isFinite(v.lengthSqr()) && Math.abs(v.x) < 3.0000001E07 && Math.abs(v.z) < 3.0000001E07 && Math.abs(v.y) < 4_096; }
    private static void vec(RegistryFriendlyByteBuf b, Vec3 p) { b.writeDouble(p.x); b.writeDouble(p.y); b.writeDouble(p.z); }
    private static Vec3 vec(RegistryFriendlyByteBuf b) { return new Vec3(b.readDouble(), b.readDouble(), b.readDouble()); }
    /**
     * Until client installs a callback, this no-op drops every payload.
     */
    private static Consumer<Effect> receiver = v -> { };
    public static void client(Consumer<Effect> next) { receiver = next; }
    @SubscribeEvent public static void register(RegisterPayloadHandlersEvent e) {
        // receiver is read when the queued work runs, so a later client call also applies to
        // packets already queued.
        e.registrar("1").playToClient(Effect.TYPE, Effect.CODEC, (Effect payload, IPayloadContext context) -> context.enqueueWork(() -> Guard.run(FEATURE, () -> receiver.accept(payload))));
    }
    public static void send(ServerLevel level, Effect effect) {
        for (ServerPlayer player : level.players()) {
            // Squared distances: 65,536 × 4 = 262,144 means within 512 blocks of the centre, and
            // 25,600 means within 160 blocks of any point.
            if (player.distanceToSqr(effect.at) < 65_536 * 4 || effect.points.stream().anyMatch(p -> player.distanceToSqr(p) < 25_600)) {
                PacketDistributor.sendToPlayer(player, effect);
            }
        }
    }
    public static void pulse(ServerPlayer p, int kind, Vec3 at, double radius) {
        // Fixed burst: phase 2, mastery and tier 0, aim along +z, duration 55 from the current
        // game time, and no points or holes.
        send(p.serverLevel(), new Effect(p.level().dimension().location(), UUID.randomUUID(), p.getUUID(), kind, 2, 0, 0, at, new Vec3(0, 0, 1), radius, p.level().getGameTime(), 55, List.of(), List.of()));
    }
    private KingVisuals() { }
}
