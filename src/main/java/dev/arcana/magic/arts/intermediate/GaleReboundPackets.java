/*
 * Defines and registers the two Gale Rebound payloads: Kick goes from client to server and is
 * handed to GaleRebound.request on the main thread, while Go goes from server to client and is
 * passed to a replaceable consumer. Each record's compact constructor validates its fields.
 * Decoding runs through that constructor, so malformed data throws instead of producing a packet.
 */
package dev.arcana.magic.arts.intermediate;

import dev.arcana.util.Guard;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Gale Rebound packets: the client's kick request (C2S) and the server-resolved drive (S2C).
 */
@EventBusSubscriber(modid = "arcana")
public final class GaleReboundPackets {
	/** Drive kinds carried by {@link Go#kind}. */
	public static final int KICK = 0;
	/**
	 * The Go constructor accepts only kinds from KICK to STOP, that is 0 to 3.
	 */
	public static final int KNEE = 1;
	public static final int REBOUND = 2;
	public static final int STOP = 3;

	/**
	 * A drive resolved on the server. {@code carry} lies in 0-1; {@code target} is an entity id or -1.
	 */
	public record Go(int serial, int kind, Vec3 dir, float speed, int ticks, float bend, float carry, int target) implements CustomPacketPayload {
		public static final Type<Go> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "gale_rebound_go"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Go> CODEC = StreamCodec.of(
				(buf, p) -> {
					buf.writeVarInt(p.serial);
					// The kind fits in one byte and is read back unsigned; the constructor rejects
					// anything outside 0 to 3.
					buf.writeByte(p.kind);
					// Coordinates are narrowed to float, so the decoded direction can differ
					// slightly from the original; the unit-length check allows for this.
					buf.writeFloat((float) p.dir.x);
					buf.writeFloat((float) p.dir.y);
					buf.writeFloat((float) p.dir.z);
					buf.writeFloat(p.speed);
					// The constructor caps ticks at 40, so the value always fits the unsigned byte
					// it is written as.
					buf.writeByte(p.ticks);
					buf.writeFloat(p.bend);
					buf.writeFloat(p.carry);
					// Shifting by one writes "no target" (-1) as 0, keeping the encoded value
					// non-negative; the decoder subtracts 1 again.
					buf.writeVarInt(p.target + 1);
				},
				buf -> new Go(buf.readVarInt(), buf.readUnsignedByte(),
						new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat()),
						buf.readFloat(), buf.readUnsignedByte(), buf.readFloat(), buf.readFloat(), buf.readVarInt() - 1));

		public Go {
			// Squared length must lie within 0.05 of 1: for example (0.6, 0, 0.8) gives 1.0 and
			// passes, while (1, 1, 0) gives 2.0 and fails.
			if (kind < KICK || kind > STOP || dir == null || !Double.isFinite(dir.lengthSqr())
					|| Math.abs(dir.lengthSqr() - 1.0) > 0.05
					|| !Float.isFinite(speed) || speed < 0.0F || speed > 3.0F || ticks < 0 || ticks > 40
					|| !Float.isFinite(bend) || bend < 0.0F || bend > 8.0F
					|| !Float.isFinite(carry) || carry < 0.0F || carry > 1.0F || target < -1) {
				throw new IllegalArgumentException("Invalid Gale Rebound drive");
			}
		}

		@Override
		public Type<Go> type() {
			return TYPE;
		}
	}

	/** A kick request: serial + the look vector. */
	public record Kick(int serial, Vec3 look) implements CustomPacketPayload {
		public static final Type<Kick> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "gale_rebound_kick"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Kick> CODEC = StreamCodec.of(
				(buf, p) -> {
					buf.writeVarInt(p.serial);
					buf.writeFloat((float) p.look.x);
					buf.writeFloat((float) p.look.y);
					buf.writeFloat((float) p.look.z);
				},
				buf -> new Kick(buf.readVarInt(), new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat())));

		public Kick {
			// A squared length of 0.25 to 2.25 means a look vector length of 0.5 to 1.5.
			if (look == null || !Double.isFinite(look.lengthSqr())
					|| look.lengthSqr() < 0.25 || look.lengthSqr() > 2.25) {
				throw new IllegalArgumentException("Invalid Gale Rebound kick");
			}
		}

		@Override
		public Type<Kick> type() {
			return TYPE;
		}
	}

	private GaleReboundPackets() {
	}

	/**
	 * The default consumer is a no-op, so drives that arrive before clientReceiver is called are
	 * dropped.
	 */
	private static Consumer<Go> go = packet -> {
	};

	/** Sets the client-side handler for incoming drives. */
	public static void clientReceiver(Consumer<Go> drive) {
		go = Objects.requireNonNull(drive);
	}

	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar r = event.registrar("1");
		// The handler runs on the main thread, and only a ServerPlayer sender reaches
		// GaleRebound.request.
		r.playToServer(Kick.TYPE, Kick.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
			Player player = ctx.player();
			if (player instanceof ServerPlayer caster) {
				Guard.run("Arcana Arts: Gale Rebound", caster, () -> GaleRebound.request(caster, p));
			}
		}));
		// The go field is read when the queued work runs, so the most recently set receiver gets
		// the packet.
		r.playToClient(Go.TYPE, Go.CODEC, (p, ctx) -> ctx.enqueueWork(() -> Guard.run("Arcana Arts: Gale Rebound", () -> go.accept(p))));
	}
}
