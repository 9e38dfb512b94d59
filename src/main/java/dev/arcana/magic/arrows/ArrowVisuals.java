/*
 * Sends arrow spell visuals from server to client as three payloads: Presence for a player's
 * active spell set, Cue for a shot or impact at a point, and Flight for one projectile. The client
 * installs its handlers through clientReceiver, and every handler runs its consumer through
 * enqueueWork. On the server, each player's last non-zero Presence is kept by UUID and replayed
 * when another player starts tracking them; it is dropped on logout, dimension change and server
 * stop. Each payload constructor validates its fields, so bad values throw both when a payload is
 * built and when it is decoded.
 */
package dev.arcana.magic.arrows;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "arcana")
public final class ArrowVisuals {
    /**
     * No-op defaults keep the handlers callable before clientReceiver installs real consumers.
     */
    private static Consumer<Presence> presenceReceiver = value -> {
    };
    private static Consumer<Cue> cueReceiver = value -> {
    };
    private static Consumer<Flight> flightReceiver = value -> {
    };
    /**
     * Last non-zero Presence per player UUID, read only to replay state to new observers.
     */
    private static final Map<UUID, Presence> states = new ConcurrentHashMap<>();

    private ArrowVisuals() {
    }

    private static ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath("arcana", name);
    }

    private static void validate(ResourceLocation dimension, int entityId, UUID uuid, int mask, int tiers) {
        // 0xAA is 10101010 in binary, meaning every 2-bit slot at tier 2, which is the largest
        // valid packed value. The mask is limited to the four spell bits.
        if (dimension == null || uuid == null || entityId < 0 || mask < 0 || mask > 15 || tiers < 0 || tiers > 0xAA) {
            throw new IllegalArgumentException("Invalid arrow visual state");
        }

        // The range check alone still lets a slot hold 3 (0x03 is below 0xAA), so each slot is
        // checked separately.
        for (int i = 0; i < 4; i++) {
            if ((tiers >> i * 2 & 3) > 2) {
                throw new IllegalArgumentException("Invalid arrow mastery tier");
            }
        }
    }

    private static boolean finite(Vec3 v) {
        return v != null && coordinate(v.x) && coordinate(v.y) && coordinate(v.z);
    }
    private static boolean coordinate(double x) {
        // Each coordinate must be finite and no more than 3.0E7 in magnitude.
        return Double.isFinite(x) && Math.abs(x) <= 3.0E7;
    }

    /**
     * Writes three raw doubles; the reader below must consume them in the same x, y, z order.
     */
    private static void vector(RegistryFriendlyByteBuf b, Vec3 v) {
        b.writeDouble(v.x);
        b.writeDouble(v.y);
        b.writeDouble(v.z);
    }

    private static Vec3 vector(RegistryFriendlyByteBuf b) {
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }

    /**
     * Nulls are rejected, so the payload handlers never call a missing consumer.
     */
    public static void clientReceiver(Consumer<Presence> presence, Consumer<Cue> cue, Consumer<Flight> flight) {
        presenceReceiver = Objects.requireNonNull(presence);
        cueReceiver = Objects.requireNonNull(cue);
        flightReceiver = Objects.requireNonNull(flight);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Registers under protocol version "1". All three payloads go only from server to client,
        // and each handler defers its consumer call to the main thread.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(Presence.TYPE, Presence.CODEC,
                (v, c) -> c.enqueueWork(() -> presenceReceiver.accept(v)));
        registrar.playToClient(Cue.TYPE, Cue.CODEC, (v, c) -> c.enqueueWork(() -> cueReceiver.accept(v)));
        registrar.playToClient(Flight.TYPE, Flight.CODEC,
                (v, c) -> c.enqueueWork(() -> flightReceiver.accept(v)));
    }

    public static Presence state(ServerPlayer player, int mask, int packedTiers) {
        return new Presence(player.level().dimension().location(), player.getId(), player.getUUID(),
                mask, packedTiers);
    }

    public static void presence(ServerPlayer player, int mask, int packedTiers) {
        Presence value = state(player, mask, packedTiers);
        // A zero mask clears the remembered state, but the packet is still sent to the player and
        // to everyone tracking them.
        if (mask == 0)
            states.remove(player.getUUID());
        else
            states.put(player.getUUID(), value);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, value);
    }

    public static void shot(LivingEntity player, Vec3 at, Vec3 direction, int mask, int packedTiers, double power) {
        cue(player, at, direction, mask, packedTiers, power, false);
    }
    public static void hit(LivingEntity player, Vec3 at, Vec3 direction, int mask, int packedTiers, double power) {
        cue(player, at, direction, mask, packedTiers, power, true);
    }

    private static void cue(LivingEntity player, Vec3 at, Vec3 direction, int mask, int packedTiers, double power,
            boolean impact) {
        if (mask == 0 || !(player.level() instanceof ServerLevel level))
            return;

        // A near-zero direction (length squared below 1e-8) falls back to the player's look
        // vector, because Cue requires a unit-length direction.
        Vec3 forward = direction.lengthSqr() < 1.0E-8 ? player.getLookAngle() : direction.normalize();

        Cue value = new Cue(level.dimension().location(), player.getId(), player.getUUID(), at,
                forward, mask,
                packedTiers, (float) Math.clamp(power, 0.0, 8.0), impact);

        // Sent to every player within 80 blocks of the point with no one excluded, so a nearby
        // shooter receives it too.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 80.0D, value);
    }

    public static void track(LivingEntity player, Projectile projectile, int mask, int packedTiers, double power) {
        // Power is clamped to 0–8 to pass Flight's check. The packet goes to players tracking the
        // shooter, not the projectile.
        if (mask != 0)
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new Flight(
                            projectile.level().dimension().location(), projectile.getId(), projectile.getUUID(), mask,
                            packedTiers, (float) Math.clamp(power, 0.0, 8.0)));
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // Only player-to-player tracking replays state. A stored Presence is sent only while its
        // dimension and entity id still match the target, so outdated entries are held back.
        if (event.getEntity()instanceof ServerPlayer observer && event.getTarget()instanceof ServerPlayer player) {
            Presence value = states.get(player.getUUID());
            if (value != null && value.dimension.equals(player.level().dimension().location()) && value.entityId == player.getId())
                PacketDistributor.sendToPlayer(observer, value);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        states.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // The stored dimension and entity id would no longer match after a dimension change, so
        // the entry is dropped.
        states.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        states.clear();
    }

    public record Presence(ResourceLocation dimension, int entityId, UUID owner, int mask, int packedTiers)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Presence> TYPE = new CustomPacketPayload.Type<>(
                ArrowVisuals.id("arrow_presence"));
        /**
         * Field order must match the decoder. Mask and tiers each fit in one byte because
         * validation caps them at 15 and 0xAA, and they are read back unsigned.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Presence> CODEC = StreamCodec.of((b, v) -> {
            b.writeResourceLocation(v.dimension);
            b.writeVarInt(v.entityId);
            b.writeUUID(v.owner);
            b.writeByte(v.mask);
            b.writeByte(v.packedTiers);
        }, b -> new Presence(b.readResourceLocation(), b.readVarInt(), b.readUUID(), b.readUnsignedByte(),
                b.readUnsignedByte()));

        /**
         * Runs both when the server builds a payload and when the client decodes one, so a
         * malformed packet throws instead of producing a payload.
         */
        public Presence {
            ArrowVisuals.validate(dimension, entityId, owner, mask, packedTiers);
        }

        @Override
        public CustomPacketPayload.Type<Presence> type() {
            return TYPE;
        }
    }

    public record Cue(ResourceLocation dimension, int entityId, UUID owner, Vec3 position, Vec3 direction, int mask,
            int packedTiers, float power, boolean impact) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Cue> TYPE = new CustomPacketPayload.Type<>(
                ArrowVisuals.id("arrow_cue"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Cue> CODEC = StreamCodec.of((b, v) -> {
            b.writeResourceLocation(v.dimension);
            b.writeVarInt(v.entityId);
            b.writeUUID(v.owner);
            ArrowVisuals.vector(b, v.position);
            ArrowVisuals.vector(b, v.direction);
            b.writeByte(v.mask);
            b.writeByte(v.packedTiers);
            b.writeFloat(v.power);
            b.writeBoolean(v.impact);
        }, b -> new Cue(b.readResourceLocation(), b.readVarInt(), b.readUUID(), ArrowVisuals.vector(b),
                ArrowVisuals.vector(b), b.readUnsignedByte(),
                b.readUnsignedByte(), b.readFloat(), b.readBoolean()));

        public Cue {
            ArrowVisuals.validate(dimension, entityId, owner, mask, packedTiers);
            // Direction must be unit length within ±0.01 in squared length, and power must be
            // finite and within 0–8, which matches what cue produces.
            if (!finite(position)
                    || !finite(direction)
                    || direction.lengthSqr() < 0.99 || direction.lengthSqr() > 1.01
                    || !Float.isFinite(power) || power < 0 || power > 8)
                throw new IllegalArgumentException("Invalid arrow visual geometry");
        }

        @Override
        public CustomPacketPayload.Type<Cue> type() {
            return TYPE;
        }
    }

    public record Flight(ResourceLocation dimension, int entityId, UUID projectile, int mask, int packedTiers,
            float power) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Flight> TYPE = new CustomPacketPayload.Type<>(
                ArrowVisuals.id("arrow_flight"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Flight> CODEC = StreamCodec.of((b, v) -> {
            b.writeResourceLocation(v.dimension);
            b.writeVarInt(v.entityId);
            b.writeUUID(v.projectile);
            b.writeByte(v.mask);
            b.writeByte(v.packedTiers);
            b.writeFloat(v.power);
        }, b -> new Flight(b.readResourceLocation(), b.readVarInt(), b.readUUID(), b.readUnsignedByte(),
                b.readUnsignedByte(), b.readFloat()));

        public Flight {
            ArrowVisuals.validate(dimension, entityId, projectile, mask, packedTiers);
            // Uses the same 0–8 power range that track clamps to.
            if (!Float.isFinite(power) || power < 0 || power > 8)
                throw new IllegalArgumentException("Invalid arrow flight power");
        }

        @Override
        public CustomPacketPayload.Type<Flight> type() {
            return TYPE;
        }
    }
}
