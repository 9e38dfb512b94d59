/*
 * On each server entity tick, tracks how far a water-walking living entity has moved horizontally
 * while standing on water. Each time that distance reaches a stride length, it flips the foot and
 * emits a step: a Ripple payload goes to players tracking the entity and to the entity itself, and
 * a step sound plays at the ripple position. Stride state lives in a weak map keyed by entity and
 * is dropped when the entity stops water walking, leaves the surface, or the server stops. On the
 * client, incoming ripples go to whatever consumer was installed through clientReceiver.
 */
package dev.arcana.magic.waterutility;

import dev.arcana.magic.server.MagicSounds;
import dev.arcana.util.Guard;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Emits footstep ripples and sounds for entities walking on water, alternating
 * left and right feet as they cover distance.
 */
@EventBusSubscriber(modid = "arcana")
public final class WaterSteps {
    /**
     * Weak keys let state for entities that are no longer referenced be collected without explicit
     * removal.
     */
    private static final Map<LivingEntity, Stride> strides = new WeakHashMap<>();
    /**
     * The default is a no-op, so ripples that arrive before clientReceiver is called are dropped
     * instead of failing.
     */
    private static Consumer<Ripple> receiver = value -> {};

    private WaterSteps() {
    }

    public static void clientReceiver(Consumer<Ripple> value) {
        receiver = value;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Handling is deferred with enqueueWork onto the main thread, and the receiver call runs
        // inside Guard.run under the label "Water Walk (ripples)".
        event.registrar("1").playToClient(Ripple.TYPE, Ripple.CODEC,
                (ripple, context) -> context.enqueueWork(() -> Guard.run("Water Walk (ripples)", () -> receiver.accept(ripple))));
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        // Client-side ticks and non-living entities are ignored, so strides only advance on the
        // server.
        if (!(event.getEntity() instanceof LivingEntity entity) || !(entity.level() instanceof ServerLevel level)) return;
        if (!WaterWalk.active(entity)) {
            // Dropping the state means the next activation starts fresh and steps at once.
            strides.remove(entity);
            return;
        }
        Guard.run("Water Walk (steps)", () -> {
            double surface = WaterWalk.standingSurface(entity);
            // NaN means the entity is not standing on water. Clearing the state makes the next
            // landing emit a step immediately.
            if (!Double.isFinite(surface)) {
                strides.remove(entity);
                return;
            }
            Stride stride = strides.get(entity);
            // On the first tick on water a step is emitted with left still false, which gives the
            // negative sideways offset.
            if (stride == null) {
                stride = new Stride(entity.position());
                strides.put(entity, stride);
                emit(entity, surface, stride.left);
                return;
            }
            // Only horizontal distance counts, so bobbing does not add to the stride. last is
            // updated before any early return, so the next tick measures from here.
            double distance = entity.position().subtract(stride.last).horizontalDistance(); stride.last = entity.position();
            // A move over 3 blocks in one tick, such as a teleport, resets the accumulator instead
            // of producing a step.
            if (distance > 3) { stride.distance = 0; return; }
            stride.distance += distance;
            // Stride length is 1.25 times the box width, clamped to 0.65..1.7. A width of 0.6
            // gives 0.75 blocks; a width of 2.0 gives 2.5, clamped to 1.7.
            if (stride.distance < Math.clamp(entity.getBbWidth() * 1.25, 0.65, 1.7)) return;
            // Distance past the threshold is discarded, not carried into the next stride.
            stride.distance = 0; stride.left = !stride.left; emit(entity, surface, stride.left);
        });
    }

    private static void emit(LivingEntity entity, double surface, boolean left) {
        // Under Minecraft's yaw convention the entity faces (-sin, cos), so the (cos, sin)
        // direction used below is sideways.
        double yaw = Math.toRadians(entity.getYRot());
        // The foot offset is a quarter of the width, clamped to 0.10..0.60. A width of 0.6 gives
        // 0.15, which is positive for the left foot and negative for the right.
        double offset = Math.clamp(entity.getBbWidth() * 0.25, 0.10, 0.60) * (left ? 1 : -1);
        Vec3 position = new Vec3(entity.getX() + Math.cos(yaw) * offset, surface + 0.018, entity.getZ() + Math.sin(yaw) * offset);
        // Size is 0.9 times the width, clamped to 0.45..1.80, which stays inside the 0.10..3.0
        // range that Ripple's constructor accepts.
        float size = (float) Math.clamp(entity.getBbWidth() * 0.9, 0.45, 1.80);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                new Ripple(entity.level().dimension().location(), position, size));
        // The cast holds because tick only reaches emit for entities in a ServerLevel. The left
        // foot is pitched 1.15 and the right foot 1.30.
        MagicSounds.at((ServerLevel) entity.level(), position,
                "water_walk_step", 0.18F, left ? 1.15F : 1.30F);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        strides.clear();
    }

    /** Per-entity stride state. */
    private static final class Stride {
        /**
         * last is the position at the previous tick, distance is the amount accumulated since the
         * last step, and left is the foot of the most recent step.
         */
        Vec3 last; double distance; boolean left;

        Stride(Vec3 last) {
            this.last = last;
        }
    }

    /** Ripple payload sent to clients. */
    public record Ripple(ResourceLocation dimension, Vec3 position, float size)
            implements CustomPacketPayload {
        public static final Type<Ripple> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("arcana", "water_walk_ripple"));
        /**
         * The write order (dimension, x, y, z, size) must match the read order. Decoded values
         * pass through the compact constructor, so out-of-range payloads throw.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Ripple> CODEC = StreamCodec.of(
                (buffer, value) -> {
                    buffer.writeResourceLocation(value.dimension);
                    buffer.writeDouble(value.position.x); buffer.writeDouble(value.position.y); buffer.writeDouble(value.position.z); buffer.writeFloat(value.size);
                },
                buffer -> new Ripple(buffer.readResourceLocation(), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readFloat()));

        public Ripple {
            // A squared length of 3.0e15 is about 5.5e7 blocks from the origin.
            if (dimension == null || position == null || !Double.isFinite(position.lengthSqr()) || position.lengthSqr() > 3.0e15
                    || !Float.isFinite(size) || size < 0.10 || size > 3.0F) throw new IllegalArgumentException("Invalid water ripple");
        }

        @Override
        public Type<Ripple> type() {
            return TYPE;
        }
    }
}
