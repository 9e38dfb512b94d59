/*
 * Turns a server-side hit into a Burst and delivers it to a consumer on each nearby client. impact
 * packs the level's dimension id, the hit point, size, tier and powered flag, and sends them to
 * players within 80 blocks. register binds the payload under protocol version "1" and forwards
 * each decoded Burst to receiver on the client thread. receiver ignores everything until
 * clientReceiver installs a real consumer, so bursts that arrive before then are lost.
 */
package dev.arcana.magic.watershot;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server-to-client payloads for fire-and-forget impact flourishes. */
@EventBusSubscriber(modid = "arcana")
public final class WaterShotVisuals {
	/**
	 * Shared by the network handler and clientReceiver; the empty lambda lets early packets arrive
	 * without a null check.
	 */
	private static Consumer<Burst> receiver = value -> {
	};

	private WaterShotVisuals() {
	}

	public static void clientReceiver(Consumer<Burst> value) {
		receiver = value;
	}

	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		// enqueueWork runs the consumer on the main client thread instead of the network thread,
		// so the consumer may touch client state.
		event.registrar("1").playToClient(Burst.TYPE, Burst.CODEC,
			(Burst value, IPayloadContext context) -> context.enqueueWork(() -> receiver.accept(value)));
	}

	public static void impact(ServerLevel level, Vec3 at, float diameter, int tier, boolean powered) {
		// A null excluded player means every player within 80 blocks of the point in this level
		// receives the burst.
		PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 80.0,
			new Burst(level.dimension().location(), at, diameter, tier, powered));
	}

	public record Burst(ResourceLocation dimension, Vec3 position, float diameter, int tier, boolean powered)
		implements CustomPacketPayload {
		public static final Type<Burst> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("arcana", "water_shot_burst"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Burst> CODEC = StreamCodec.of(
			(buffer, value) -> {
				// The write order here must match the read order in the decoder below, field by
				// field.
				buffer.writeResourceLocation(value.dimension);
				buffer.writeDouble(value.position.x);
				buffer.writeDouble(value.position.y);
				buffer.writeDouble(value.position.z);
				buffer.writeFloat(value.diameter);
				// writeByte keeps only the low 8 bits; this is lossless because the constructor
				// limits tier to 0..2 and the reader uses readUnsignedByte.
				buffer.writeByte(value.tier);
				buffer.writeBoolean(value.powered);
			},
			buffer -> new Burst(buffer.readResourceLocation(), new Vec3(buffer.readDouble(),
				buffer.readDouble(), buffer.readDouble()), buffer.readFloat(),
				buffer.readUnsignedByte(), buffer.readBoolean()));

		public Burst {
			// The compact constructor also runs when decoding, so a malformed packet throws before
			// it reaches the client consumer; for example, a diameter of 2.5 or a tier of 3 is
			// rejected.
			if (dimension == null || position == null || !Double.isFinite(position.x) || !Double.isFinite(position.y)
				|| !Double.isFinite(position.z) || !Float.isFinite(diameter) || diameter < 0.1F
				|| diameter > 2.0F || tier < 0 || tier > 2) {
				throw new IllegalArgumentException("Invalid water shot visual payload");
			}
		}

		@Override
		public Type<Burst> type() {
			return TYPE;
		}
	}
}
