/*
 * Defines three server-to-client payloads for fire pillar effects: a seal of one to three points
 * with cast timing, one spawned pillar, and a cast stop. Each payload has a stream codec and a
 * compact constructor that throws IllegalArgumentException on out-of-range fields, so a malformed
 * seal or pillar fails while it is being built or decoded. register routes each payload type to
 * one of three static consumers on the client thread. Those consumers are no-ops until
 * clientReceivers replaces them, so payloads that arrive earlier are dropped. On the server,
 * publish builds a payload and sends it only if construction succeeded.
 */
package dev.arcana.magic.firepillar;

import dev.arcana.magic.fire.FireNet;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Network payloads for fire pillar effects. Client listeners are installed through
 * {@link #clientReceivers}.
 */
@EventBusSubscriber(modid = "arcana")
public final class FirePillarVisuals {

	/**
	 * Bit flags for Seal.flags, so flags range from 0 to 3. RELEASED is only valid together with
	 * LOCKED, which means 2 is rejected and 3 is accepted.
	 */
	public static final int LOCKED = 1, RELEASED = 2;
	/** Maximum distance of any seal point from the seal's first point. */
	static final double SEAL_SPAN = 16D;

	/**
	 * Shared static handlers that do nothing by default; register's lambdas read these fields when
	 * each payload is handled, so a later clientReceivers call takes effect without
	 * re-registering.
	 */
	private static Consumer<Seal> seals = seal -> {};
	private static Consumer<Pillar> pillars = pillar -> {};
	private static Consumer<Stop> stops = stop -> {};

	private FirePillarVisuals() {}

	/**
	 * Writes x, y and z as three doubles, 24 bytes in all; the reader below must consume them in
	 * the same order.
	 */
	private static void vec(RegistryFriendlyByteBuf b, Vec3 v) {
		b.writeDouble(v.x);
		b.writeDouble(v.y);
		b.writeDouble(v.z);
	}

	private static Vec3 vec(RegistryFriendlyByteBuf b) {
		return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
	}

	/** Installs the client effect consumers. */
	public static void clientReceivers(Consumer<Seal> seal, Consumer<Pillar> pillar, Consumer<Stop> stop) {
		// Null is rejected here, at install time, so a missing consumer cannot surface later
		// inside packet handling.
		seals = Objects.requireNonNull(seal);
		pillars = Objects.requireNonNull(pillar);
		stops = Objects.requireNonNull(stop);
	}

	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		// Each type is registered with playToClient, so these payloads travel only from server to
		// client.
		PayloadRegistrar r = event.registrar("1");
		// enqueueWork defers the consumer call to the client's main thread instead of running it
		// on the network thread, and Guard.run wraps it under the given label.
		r.playToClient(Seal.TYPE, Seal.CODEC, (payload, ctx) -> ctx.enqueueWork(
				() -> Guard.run("Fire Pillar (effects)", () -> seals.accept(payload))));
		r.playToClient(Pillar.TYPE, Pillar.CODEC, (payload, ctx) -> ctx.enqueueWork(
				() -> Guard.run("Fire Pillar (effects)", () -> pillars.accept(payload))));
		r.playToClient(Stop.TYPE, Stop.CODEC, (payload, ctx) -> ctx.enqueueWork(
				() -> Guard.run("Fire Pillar (effects)", () -> stops.accept(payload))));
	}

	/** Builds a payload and sends it; a payload that fails validation is reported and dropped. */
	static <T extends CustomPacketPayload> void publish(ServerPlayer owner, Supplier<T> build, Consumer<T> send) {
		// Only IllegalArgumentException, which the record constructors throw, is reported through
		// Guard.caught. In that case send is never called, and any other exception propagates to
		// the caller.
		T payload;
		try {
			payload = build.get();
		} catch (IllegalArgumentException bad) {
			Guard.caught("Fire Pillar", bad, owner);
			return;
		}
		send.accept(payload);
	}

	/** The seal's shape plus its cast timing. */
	public record Seal(ResourceLocation dimension, UUID cast, UUID owner, List<Vec3> points,
			int slots, int skipped, float radius, int tier, int elapsed, int lockAt, int releaseAt,
			int flags, long serverTick) implements CustomPacketPayload {

		public static final CustomPacketPayload.Type<Seal> TYPE = new CustomPacketPayload.Type<>(
				ResourceLocation.fromNamespaceAndPath("arcana", "fire_pillar_seal"));

		/**
		 * The encoder's field order must match the decoder's exactly. The point count is written
		 * as a varint, and slots, skipped, tier and flags are each written as one byte.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Seal> CODEC = StreamCodec.of((b, v) -> {
			b.writeResourceLocation(v.dimension);
			UUIDUtil.STREAM_CODEC.encode(b, v.cast);
			UUIDUtil.STREAM_CODEC.encode(b, v.owner);
			b.writeVarInt(v.points.size());
			for (Vec3 p : v.points) {
				FirePillarVisuals.vec(b, p);
			}
			b.writeByte(v.slots);
			b.writeByte(v.skipped);
			b.writeFloat(v.radius);
			b.writeByte(v.tier);
			b.writeVarInt(v.elapsed);
			b.writeVarInt(v.lockAt);
			b.writeVarInt(v.releaseAt);
			b.writeByte(v.flags);
			b.writeLong(v.serverTick);
		}, b -> {
			ResourceLocation dimension = b.readResourceLocation();
			UUID cast = UUIDUtil.STREAM_CODEC.decode(b);
			UUID owner = UUIDUtil.STREAM_CODEC.decode(b);
			int count = b.readVarInt();
			// The count is checked before the list is allocated, so a large varint cannot size a
			// large ArrayList.
			if (count < 1 || count > 3) {
				throw new IllegalArgumentException("Invalid fire pillar seal");
			}
			ArrayList<Vec3> points = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				points.add(FirePillarVisuals.vec(b));
			}
			// Java evaluates arguments left to right, so these reads follow the encoder's order
			// from slots through serverTick.
			return new Seal(dimension, cast, owner, points, b.readUnsignedByte(), b.readUnsignedByte(),
					b.readFloat(), b.readUnsignedByte(), b.readVarInt(), b.readVarInt(), b.readVarInt(),
					b.readUnsignedByte(), b.readLong());
		});

		public Seal {
			// The list is copied into an immutable one, so later changes to the caller's list
			// cannot alter a validated seal.
			points = points == null ? null : List.copyOf(points);
			// The anchor is null when there are no points, and the empty check in the condition
			// short-circuits before any distanceTo call uses it.
			Vec3 anchor = points == null || points.isEmpty() ? null : points.getFirst();
			// slots is a 3-bit mask of filled positions. It must be odd, so bit 0 is set, and its
			// bit count must equal the number of points. For example, slots 5 (binary 101) fits
			// two points, while slots 6 is rejected. skipped must be a subset of slots and may be
			// nonzero only once RELEASED is set. Timing requires lockAt ≤ releaseAt ≤ 1200 and
			// allows elapsed up to releaseAt + 40.
			if (dimension == null || cast == null || owner == null || points == null || points.isEmpty()
					|| points.size() > 3 || !points.stream().allMatch(FireNet::coordinate)
					|| !points.stream().allMatch(p -> p.distanceTo(anchor) <= SEAL_SPAN)
					|| slots < 1 || slots > 7 || (slots & 1) == 0 || Integer.bitCount(slots) != points.size()
					|| (skipped & ~slots) != 0
					|| skipped != 0 && (flags & RELEASED) == 0
					|| !Float.isFinite(radius) || radius < 0.1F || radius > 8.0F
					|| tier < 0 || tier > 2 || lockAt < 0 || lockAt > releaseAt
					|| releaseAt > 1200 || elapsed < 0 || elapsed > releaseAt + 40
					|| flags < 0 || flags > 3 || (flags & RELEASED) != 0 && (flags & LOCKED) == 0) {
				throw new IllegalArgumentException("Invalid fire pillar seal");
			}
		}

		/** Slot index of the k-th set bit in {@code slots}, or 0 if there is none. */
		public int index(int k) {
			// The post-increment compares seen before raising it. With slots 5, index(0) returns
			// 0, index(1) returns 2, and index(2) finds no bit and falls back to 0.
			int seen = 0;
			for (int i = 0; i < 3; i++) {
				if ((slots & 1 << i) != 0 && seen++ == k) {
					return i;
				}
			}
			return 0;
		}

		@Override
		public CustomPacketPayload.Type<Seal> type() {
			return TYPE;
		}
	}

	/** One pillar spawned by a cast. */
	public record Pillar(ResourceLocation dimension, UUID cast, UUID pillar, int kind, int index,
			Vec3 base, float ax, float ay, float az, float radius, float height, float beam,
			float sink, int tier, boolean capped, int age, long serverTick) implements CustomPacketPayload {

		public static final CustomPacketPayload.Type<Pillar> TYPE = new CustomPacketPayload.Type<>(
				ResourceLocation.fromNamespaceAndPath("arcana", "fire_pillar_pillar"));

		public static final StreamCodec<RegistryFriendlyByteBuf, Pillar> CODEC = StreamCodec.of((b, v) -> {
			b.writeResourceLocation(v.dimension);
			UUIDUtil.STREAM_CODEC.encode(b, v.cast);
			UUIDUtil.STREAM_CODEC.encode(b, v.pillar);
			b.writeByte(v.kind);
			b.writeByte(v.index);
			FirePillarVisuals.vec(b, v.base);
			b.writeFloat(v.ax);
			b.writeFloat(v.ay);
			b.writeFloat(v.az);
			b.writeFloat(v.radius);
			b.writeFloat(v.height);
			b.writeFloat(v.beam);
			b.writeFloat(v.sink);
			b.writeByte(v.tier);
			b.writeBoolean(v.capped);
			b.writeVarInt(v.age);
			b.writeLong(v.serverTick);
		}, b -> new Pillar(b.readResourceLocation(), UUIDUtil.STREAM_CODEC.decode(b),
				UUIDUtil.STREAM_CODEC.decode(b), b.readUnsignedByte(), b.readUnsignedByte(),
				FirePillarVisuals.vec(b), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(),
				b.readFloat(), b.readFloat(), b.readFloat(), b.readUnsignedByte(), b.readBoolean(),
				b.readVarInt(), b.readLong()));

		public Pillar {
			// This is the axis's squared length, computed in double. The check accepts 0.98 to
			// 1.02, which means a near-unit vector. Kind 0 must also point almost straight up (ay
			// ≥ 0.999), and kind 1 requires sink 0 and beam equal to height. For every kind, beam
			// must be at least height.
			double n = (double) ax * ax + (double) ay * ay + (double) az * az;
			if (dimension == null || cast == null || pillar == null || kind < 0
					|| kind > 1 || index < 0 || index > 2 || !FireNet.coordinate(base)
					|| !Float.isFinite(ax) || !Float.isFinite(ay) || !Float.isFinite(az)
					|| n < 0.98D || n > 1.02D || kind == 0 && ay < 0.999F
					|| !Float.isFinite(radius) || radius < 0.1F || radius > 8.0F
					|| !Float.isFinite(height) || height < 0.5F
					|| height > 64.0F || !Float.isFinite(beam) || beam < height
					|| beam > 128.0F || !Float.isFinite(sink) || sink < 0F
					|| sink > 8.0F || kind == 1
					&& (sink != 0F || beam != height) || tier < 0 || tier > 2
					|| age < 0 || age > 200) {
				throw new IllegalArgumentException("Invalid fire pillar");
			}
		}

		/**
		 * A new Vec3 is built from the stored floats on each call.
		 */
		public Vec3 axis() {
			return new Vec3(ax, ay, az);
		}

		@Override
		public CustomPacketPayload.Type<Pillar> type() {
			return TYPE;
		}
	}

	/** A cast ended. */
	public record Stop(ResourceLocation dimension, UUID cast) implements CustomPacketPayload {

		public static final CustomPacketPayload.Type<Stop> TYPE = new CustomPacketPayload.Type<>(
				ResourceLocation.fromNamespaceAndPath("arcana", "fire_pillar_stop"));

		public static final StreamCodec<RegistryFriendlyByteBuf, Stop> CODEC = StreamCodec.of((b, v) -> {
			b.writeResourceLocation(v.dimension);
			UUIDUtil.STREAM_CODEC.encode(b, v.cast);
		}, b -> new Stop(b.readResourceLocation(), UUIDUtil.STREAM_CODEC.decode(b)));

		/**
		 * Only nulls are rejected here; a Stop has no range checks beyond these two fields.
		 */
		public Stop {
			Objects.requireNonNull(dimension);
			Objects.requireNonNull(cast);
		}

		@Override
		public CustomPacketPayload.Type<Stop> type() {
			return TYPE;
		}
	}
}
