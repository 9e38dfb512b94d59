/*
 * Carries a rupture-summoned mob's visual state from server to client as a custom play payload.
 * State packs the mob's identity, dimension, timing marks from its persistent data, position,
 * entrance and direction vectors and bounding-box size. The server builds it with state(mob) and
 * pushes it with send(mob). On the client, register installs a handler that passes each decoded
 * payload to whatever consumer client() last installed.
 */
package dev.arcana.magic.king;

import dev.arcana.util.Guard;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "arcana")
public final class RuptureVisuals {
    /**
     * Tick fields come straight from the mob's persistent data, and width and height are its
     * bounding box at send time.
     */
    public record State(
            UUID entity,
            ResourceLocation dimension,
            long born,
            long until,
            long ash,
            Vec3 at,
            Vec3 entrance,
            Vec3 direction,
            double width,
            double height) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(
                ResourceLocation.parse("arcana:rupture_mob"));
        /**
         * The reader must consume fields in exactly the writer's order, so adding, removing or
         * reordering a field means changing both lambdas together.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec
                .of((buffer, state) -> {
                    buffer.writeUUID(state.entity);
                    buffer.writeResourceLocation(state.dimension);
                    buffer.writeLong(state.born);
                    buffer.writeLong(state.until);
                    buffer.writeLong(state.ash);
                    // Each vector takes three doubles in x, y, z order, matching the vec reader
                    // below.
                    vec(buffer, state.at);
                    vec(buffer, state.entrance);
                    vec(buffer, state.direction);
                    buffer.writeDouble(state.width);
                    buffer.writeDouble(state.height);
                }, buffer -> new State(
                        buffer.readUUID(), buffer.readResourceLocation(),
                        buffer.readLong(), buffer.readLong(), buffer.readLong(),
                        vec(buffer), vec(buffer), vec(buffer),
                        buffer.readDouble(), buffer.readDouble()));

        @Override
        public Type<State> type() {
            return TYPE;
        }
    }

    /**
     * Starts as a no-op so payloads that arrive before the client installs a consumer are dropped
     * rather than failing.
     */
    private static Consumer<State> receiver = state -> { };

    /**
     * Replaces the consumer outright, so only the most recent caller receives payloads.
     */
    public static void client(Consumer<State> consumer) {
        receiver = consumer;
    }

    /**
     * Writes 24 bytes: x, y, z as doubles.
     */
    private static void vec(RegistryFriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.x);
        buffer.writeDouble(vec.y);
        buffer.writeDouble(vec.z);
    }

    private static Vec3 vec(RegistryFriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public static State state(Mob mob) {
        CompoundTag data = mob.getPersistentData();
        // A missing ash key becomes -1 so the client can tell it apart from a stored value, while
        // missing born or until keys read as 0 through CompoundTag.getLong.
        return new State(mob.getUUID(),
                mob.level().dimension().location(),
                data.getLong("arcana_rupture_born"),
                data.getLong("arcana_rupture_until"),
                data.contains("arcana_rupture_ash") ? data.getLong("arcana_rupture_ash") : -1,
                mob.position(), RuptureSummons.vector(data, "arcana_rupture_from"),
                RuptureSummons.vector(data, "arcana_rupture_direction"),
                mob.getBbWidth(), mob.getBbHeight());
    }

    /**
     * Recipients are the players tracking this mob, so the state is rebuilt from the mob's current
     * data on every send.
     */
    public static void send(Mob mob) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(mob, state(mob));
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // enqueueWork moves the consumer onto the client main thread, and Guard.run wraps it under
        // the same label KingClient uses for its spell-effect work.
        event.registrar("2").playToClient(State.TYPE, State.CODEC,
                (State payload, IPayloadContext context) -> context.enqueueWork(() -> Guard.run(
                        "King spell effects", () -> receiver.accept(payload))));
    }

    private RuptureVisuals() { }
}
