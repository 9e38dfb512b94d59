/*
 * Defines the three client-bound payloads of the planetary art (the well, a batch of block
 * flights, and a sealed entity), each with its own wire codec and, for the first two, a validating
 * constructor. `register` binds every payload type to a handler that moves the work onto the
 * client's main thread and forwards the decoded value to a consumer. Those consumers start as
 * no-ops and are replaced only when `clientReceivers` is called, so common code never refers to
 * client classes.
 */
package dev.arcana.magic.arts.planetary;

import dev.arcana.util.Guard;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Client-bound packets for Planetary Devastation: the well itself, the flights of torn blocks, and entities sealed into a well.
 */
@EventBusSubscriber(modid = "arcana")
public final class PlanetaryPackets {

	public enum Phase { RISE, TEAR, END }

	public record Well(int id, int owner, Vec3 center, Vec3 core, float radius, float surface, int tier, Phase phase, int age, int seed)
			implements CustomPacketPayload {

		public static final Type<Well> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "planetary_well"));

		public static final StreamCodec<RegistryFriendlyByteBuf, Well> CODEC = StreamCodec.of((b, v) -> {
			b.writeVarInt(v.id);
			// The owner is shifted up by one so an owner of -1 goes out as the one-byte varint 0
			// rather than a five-byte negative varint; the reader subtracts the one back.
			b.writeVarInt(v.owner + 1);
			b.writeDouble(v.center.x);
			b.writeDouble(v.center.y);
			b.writeDouble(v.center.z);
			b.writeDouble(v.core.x);
			b.writeDouble(v.core.y);
			b.writeDouble(v.core.z);
			b.writeFloat(v.radius);
			b.writeFloat(v.surface);
			// The tier fits a single byte and is read back unsigned; the constructor then
			// restricts it to 0..2.
			b.writeByte(v.tier);
			// The phase travels as its ordinal. The reader clamps it, so an out-of-range ordinal
			// such as 7 becomes 2, which is `END`, instead of throwing.
			b.writeByte(v.phase.ordinal());
			b.writeVarInt(v.age);
			b.writeInt(v.seed);
		}, b -> new Well(b.readVarInt(), b.readVarInt() - 1, new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readFloat(), b.readFloat(), b.readUnsignedByte(),
				Phase.values()[Math.clamp(b.readUnsignedByte(), 0, Phase.values().length - 1)], b.readVarInt(), b.readInt()));

		public Well {
			// Runs on both the sending and the decoding side, so a malformed packet fails to
			// decode. Writing `!(radius > 0)` rejects NaN along with zero and negative values, and
			// the same holds for `surface`.
			if (!finite(center) || !finite(core) || !(radius > 0) || radius > 128 || !(surface >= 0) || surface > 64 || tier < 0 || tier > 2 || age < 0) throw new IllegalArgumentException("Invalid Planetary Devastation well");
		}

		@Override
		public Type<Well> type() {
			return TYPE;
		}
	}

	public record Flights(int id, long[] from, int[] states, long[] to, int flight) implements CustomPacketPayload {

		public static final Type<Flights> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "planetary_flights"));

		public static final StreamCodec<RegistryFriendlyByteBuf, Flights> CODEC =
				StreamCodec.of((b, v) -> {
					b.writeVarInt(v.id);
					// Writes one count followed by one (from, state, to) triple per index. The
					// constructor has already checked that the three arrays have the same length.
					b.writeVarInt(v.from.length);
					for (var i = 0; i < v.from.length; i++) {
						b.writeLong(v.from[i]);
						b.writeVarInt(v.states[i]);
						b.writeLong(v.to[i]);
					}
					b.writeVarInt(v.flight);
				}, b -> {
					var id = b.readVarInt();
					var n = b.readVarInt();
					// The count is checked before any array is allocated, so a corrupt count
					// cannot force a huge allocation. The limit of 64 matches the constructor's
					// limit.
					if (n < 0 || n > 64) throw new IllegalArgumentException("Too many flights");
					var from = new long[n];
					var to = new long[n];
					var states = new int[n];
					for (var i = 0; i < n; i++) {
						from[i] = b.readLong();
						states[i] = b.readVarInt();
						to[i] = b.readLong();
					}
					return new Flights(id, from, states, to, b.readVarInt());
				});

		public Flights {
			if (from.length != states.length || from.length != to.length || from.length > 64 || flight < 1 || flight > 100) throw new IllegalArgumentException("Invalid Planetary Devastation flights");
		}

		@Override
		public Type<Flights> type() {
			return TYPE;
		}
	}

	/** Marks an entity as sealed into the given well. */
	public record Sealed(int id, int entity) implements CustomPacketPayload {

		public static final Type<Sealed> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "planetary_sealed"));

		public static final StreamCodec<RegistryFriendlyByteBuf, Sealed> CODEC =
				StreamCodec.of((b, v) -> {
					b.writeVarInt(v.id);
					b.writeVarInt(v.entity);
				}, b -> new Sealed(b.readVarInt(), b.readVarInt()));

		@Override
		public Type<Sealed> type() {
			return TYPE;
		}
	}

	private static boolean finite(Vec3 v) {
		return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
	}

	/**
	 * These no-op defaults mean a payload that arrives before `clientReceivers` has run is simply
	 * dropped.
	 */
	private static Consumer<Well> well = v -> {};
	private static Consumer<Flights> flights = v -> {};
	private static Consumer<Sealed> sealed = v -> {};

	private PlanetaryPackets() {
	}

	/** Called on the client so common code never touches render code. */
	public static void clientReceivers(Consumer<Well> onWell, Consumer<Flights> onFlights, Consumer<Sealed> onSealed) {
		well = Objects.requireNonNull(onWell);
		flights = Objects.requireNonNull(onFlights);
		sealed = Objects.requireNonNull(onSealed);
	}

	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar r = event.registrar("1");
		final var fx = "Planetary Devastation (effects)";

		// `enqueueWork` runs the handler on the main thread rather than the network thread, and
		// `Guard.run` wraps each consumer call under the shared effects label.
		r.playToClient(Well.TYPE, Well.CODEC, (Well v, IPayloadContext c) -> c.enqueueWork(() -> Guard.run(fx, () -> well.accept(v))));
		r.playToClient(Flights.TYPE, Flights.CODEC, (Flights v, IPayloadContext c) -> c.enqueueWork(() -> Guard.run(fx, () -> flights.accept(v))));
		r.playToClient(Sealed.TYPE, Sealed.CODEC, (Sealed v, IPayloadContext c) -> c.enqueueWork(() -> Guard.run(fx, () -> sealed.accept(v))));
	}
}
