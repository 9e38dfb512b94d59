package dev.arcana.magic.mending;

import dev.arcana.util.Guard;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/// Client-bound effect packets for Healing casts and Self Regeneration mends. Handlers enqueue
/// onto the client thread and shield effect faults.
@EventBusSubscriber(modid = "arcana")
public final class MendingVisuals {
    /// The wire ceiling for healed allies in one cast.
    public static final int MAX_TARGETS = 32;

    /**
     * The defaults drop packets, so a dedicated server or an early packet never reaches
     * client-only code.
     */
    private static Consumer<Cast> casts = ignored -> {};
    private static Consumer<Mend> mends = ignored -> {};

    private MendingVisuals() {}

    /// The client installs the real effect receivers; until then packets are ignored.
    public static void clientReceivers(Consumer<Cast> cast, Consumer<Mend> mend) { casts = cast; mends = mend; }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Protocol version "1". Changing either wire format below means changing this on both
        // sides.
        PayloadRegistrar registrar = event.registrar("1");
        // Handlers run on the network thread, so the work is moved to the client thread before
        // touching the world.
        registrar.playToClient(Cast.TYPE, Cast.CODEC, (payload, context) -> context.enqueueWork(() -> Guard.run("Healing (effects)", () -> casts.accept(payload))));
        registrar.playToClient(Mend.TYPE, Mend.CODEC, (payload, context) -> context.enqueueWork(() -> Guard.run("Self Regeneration (effects)", () -> mends.accept(payload))));
    }

    /// One healed entity and how much health it gained.
    public record Target(int entity, float amount) {}

    /// A Healing cast: the caster, the tier, whether it was a full mend, the radius, and every
    /// entity the spell healed.
    public record Cast(int caster, int tier, boolean full, float radius, List<Target> targets) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Cast> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("arcana", "healing_cast"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Cast> CODEC = StreamCodec.of((buf, v) -> {
            buf.writeVarInt(v.caster);
            // The tier is written as one byte and read back unsigned, so only 0..255 survives the
            // round trip, and the constructor narrows it to 0..2.
            buf.writeByte(v.tier);
            buf.writeBoolean(v.full);
            buf.writeFloat(v.radius);
            buf.writeVarInt(v.targets.size());
            for (Target t : v.targets) { buf.writeVarInt(t.entity); buf.writeFloat(t.amount); }
        }, buf -> {
            int caster = buf.readVarInt(), tier = buf.readUnsignedByte();
            boolean full = buf.readBoolean();
            float radius = buf.readFloat();
            int count = buf.readVarInt();
            // The count is bounded before allocating, so a bad packet cannot request a huge list.
            if (count < 0 || count > MAX_TARGETS) throw new DecoderException("Too many healed allies: " + count);
            List<Target> targets = new ArrayList<>(count);
            for (int i = 0; i < count; i++) targets.add(new Target(buf.readVarInt(), buf.readFloat()));
            return new Cast(caster, tier, full, radius, List.copyOf(targets));
        });
        public Cast {
            // Both the encoder and the decoder construct through here, so an out-of-range tier, a
            // radius outside 0..64, or too many targets fails on either side.
            if (tier < 0 || tier > 2 || !Float.isFinite(radius) || radius < 0 || radius > 64 || targets.size() > MAX_TARGETS)
                throw new IllegalArgumentException("Invalid healing cast");
        }
        @Override
        public CustomPacketPayload.Type<Cast> type() { return TYPE; }
    }

    /// One Self Regeneration mend on an entity, sent to trackers and self.
    public record Mend(int entity, int tier, float amount) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Mend> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("arcana", "regen_mend"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Mend> CODEC = StreamCodec.of((buf, v) -> {
            buf.writeVarInt(v.entity); buf.writeByte(v.tier); buf.writeFloat(v.amount);
        }, buf -> new Mend(buf.readVarInt(), Math.clamp(buf.readUnsignedByte(), 0, 1), buf.readFloat()));
        @Override
        public CustomPacketPayload.Type<Mend> type() { return TYPE; }
    }
}
