/*
 * Defines and registers the four Soul Concord network payloads and routes them to their handlers.
 * State, Link and Cinematic go from server to client and are handed to consumers the client
 * installs through receivers() and cinematicReceiver(). Request goes from client to server and is
 * forwarded to SoulConcord.request. Every record checks its fields in its canonical constructor,
 * so both freshly built and decoded payloads are validated. Link packets also maintain CLIENT_CO,
 * the client's set of linked partner UUIDs.
 */
package dev.arcana.magic.arts.newspells;

import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Network payloads for Soul Concord. */
@EventBusSubscriber(modid = "arcana")
public final class ConcordPackets {
	public static final UUID NONE = new UUID(0L, 0L);
	/**
	 * No-op defaults let packets arrive before the client installs its handlers without failing.
	 */
	private static Consumer<State> receiver = ignored -> {};
	private static Consumer<Link> links = ignored -> {};
	private static Consumer<Cinematic> movies = ignored -> {};
	/**
	 * Client-side set of partner UUIDs currently linked, filled by the Link handler and queried
	 * through clientCo().
	 */
	private static final Set<UUID> CLIENT_CO = new HashSet<>();

	/**
	 * Returns false on a server-side level even if the UUID is present, so server logic never sees
	 * the client set.
	 */
	public static boolean clientCo(Entity entity) {
		return entity.level().isClientSide && CLIENT_CO.contains(entity.getUUID());
	}
	public static void clearClient() { CLIENT_CO.clear(); }
	public static void forgetClientCo(UUID player) { CLIENT_CO.remove(player); }
	private static void strings(RegistryFriendlyByteBuf buffer, List<String> values, int max, int stringBytes) {
		// Checks the limit before writing the count, so an oversized list fails on the sender
		// rather than producing a packet the reader would reject.
		if (values.size() > max) throw new IllegalArgumentException("Concord list too large");
		buffer.writeVarInt(values.size());
		for (String value : values) buffer.writeUtf(value, stringBytes);
	}
	private static List<String> strings(RegistryFriendlyByteBuf buffer, int max, int stringBytes) {
		int size = buffer.readVarInt();
		// Rejects the count before allocating, so the ArrayList capacity is never larger than max
		// and a negative count does not reach the constructor.
		if (size < 0 || size > max) throw new IllegalArgumentException("Concord list too large");
		List<String> result = new ArrayList<>(size);
		for (int index = 0; index < size; index++) result.add(buffer.readUtf(stringBytes));
		return result;
	}

	/**
	 * Replaces both the State and Link consumers in one call; cinematicReceiver sets the third
	 * separately.
	 */
	public static void receivers(Consumer<State> states, Consumer<Link> bodies) { receiver = states; links = bodies; }
	public static void cinematicReceiver(Consumer<Cinematic> receiver) { movies = receiver; }

	public static void send(ServerPlayer player, State state) {
		PacketDistributor.sendToPlayer(player, state);
	}
	public static void link(ServerPlayer player, Link link) { PacketDistributor.sendToPlayer(player, link); }

	@SubscribeEvent public static void register(RegisterPayloadHandlersEvent event) {
		// The registrar is given the version string "2" for these payloads.
		PayloadRegistrar registrar = event.registrar("2");
		// Handlers run on the main thread through enqueueWork, and each consumer call is wrapped
		// in Guard.run under the "Soul Concord" label.
		registrar.playToClient(State.TYPE, State.CODEC, (state, context) -> context.enqueueWork(() -> Guard.run("Soul Concord", () -> receiver.accept(state))));
		registrar.playToClient(Link.TYPE, Link.CODEC, (link, context) -> context.enqueueWork(() -> Guard.run("Soul Concord", () -> {
			// The pilot is always removed first; the partner is then added or removed by the
			// active flag, e.g. an inactive link removes both.
			CLIENT_CO.remove(link.pilot);
			if (link.active) CLIENT_CO.add(link.partner); else CLIENT_CO.remove(link.partner);
			links.accept(link);
		})));
		registrar.playToClient(Cinematic.TYPE, Cinematic.CODEC, (cinematic, context) -> context.enqueueWork(() -> Guard.run("Soul Concord", () -> movies.accept(cinematic))));
		registrar.playToServer(Request.TYPE, Request.CODEC, (request, context) -> context.enqueueWork(() -> {
			Player player = context.player();
			// Only senders that resolve to a ServerPlayer are forwarded; the Request is passed
			// unchanged to SoulConcord.request.
			if (player instanceof ServerPlayer server) Guard.run("Soul Concord", server, () -> SoulConcord.request(server, request));
		}));
	}
	private ConcordPackets() { }

	/** Client-driven Soul Concord decision. */
	public record Request(UUID session, String action, String value) implements CustomPacketPayload {
		public static final Type<Request> TYPE = new Type<>(ResourceLocation.parse("arcana:concord_request"));
		/**
		 * Writes and reads session, action and value in the same order, with 20 and 128 as the
		 * string limits, matching the constructor checks.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
				(buffer, request) -> { buffer.writeUUID(request.session); buffer.writeUtf(request.action, 20); buffer.writeUtf(request.value, 128); },
				buffer -> new Request(buffer.readUUID(), buffer.readUtf(20), buffer.readUtf(128)));
		/**
		 * Runs for decoded packets too, so a null or oversized field fails construction.
		 */
		public Request {
			if (session == null || action == null || action.length() > 20 || value == null || value.length() > 128) {
				throw new IllegalArgumentException("Invalid Concord request");
			}
		}
		@Override public Type<Request> type() { return TYPE; }
	}

	/** Absolute UI snapshot. */
	public record State(
			UUID session, String partner, boolean pending, boolean pilot, int ticks,
			float health, float maximum, double ownMana, double partnerMana, String trait,
			List<String> choices, List<String> spells, Component messageText
	) implements CustomPacketPayload {
		public static final Type<State> TYPE = new Type<>(ResourceLocation.parse("arcana:concord_state"));
		/**
		 * The reader calls read methods inside constructor arguments; Java evaluates them left to
		 * right, which keeps the reads in the same order as the writes above.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
				(buffer, state) -> {
					buffer.writeUUID(state.session); buffer.writeUtf(state.partner, 64); buffer.writeBoolean(state.pending);
					buffer.writeBoolean(state.pilot); buffer.writeVarInt(state.ticks); buffer.writeFloat(state.health);
					buffer.writeFloat(state.maximum); buffer.writeDouble(state.ownMana); buffer.writeDouble(state.partnerMana);
					buffer.writeUtf(state.trait, 24); strings(buffer, state.choices, 32, 24);
					// The message component is encoded last, after both string lists.
					strings(buffer, state.spells, 256, 128); ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buffer, state.messageText);
				},
				buffer -> new State(buffer.readUUID(), buffer.readUtf(64), buffer.readBoolean(),
						buffer.readBoolean(), buffer.readVarInt(), buffer.readFloat(), buffer.readFloat(),
						buffer.readDouble(), buffer.readDouble(), buffer.readUtf(24),
						strings(buffer, 32, 24), strings(buffer, 256, 128),
						ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buffer)));
		public State {
			// List.copyOf makes the lists immutable before the size checks run, and it throws on a
			// null list or null element.
			choices = List.copyOf(choices); spells = List.copyOf(spells);
			// ticks must lie in 0..7200, all numeric stats must be finite, and trait and partner
			// lengths must match the codec limits.
			if (session == null || partner == null || partner.length() > 64 || ticks < 0
					|| ticks > 7200 || !Float.isFinite(health) || !Float.isFinite(maximum) || !Double.isFinite(ownMana)
					|| !Double.isFinite(partnerMana) || trait == null || trait.length() > 24
					|| choices.size() > 32 || spells.size() > 256 || messageText == null) throw new IllegalArgumentException("Invalid Concord state");
		}
		public State(
				UUID session, String partner, boolean pending, boolean pilot, int ticks,
				float health, float maximum, double ownMana, double partnerMana, String trait,
				List<String> choices, List<String> spells, String message
		) {
			// A message longer than 256 characters, or a null one, becomes a null component, which
			// the canonical constructor then rejects.
			this(session, partner, pending, pilot, ticks, health, maximum, ownMana, partnerMana,
					trait, choices, spells, message != null && message.length() <= 256 ? Component.literal(message) : null);
		}
		/**
		 * Converts the stored component to a plain string through ArcanaText.english.
		 */
		public String message() { return ArcanaText.english(messageText); }
		@Override public Type<State> type() { return TYPE; }
	}

	/** Appearance link between a pilot and a partner. */
	public record Link(
			UUID session, UUID pilot, UUID partner, ResourceLocation dimension, int pilotId, int partnerId,
			UUID first, UUID second, String name, boolean active
	) implements CustomPacketPayload {
		public static final Type<Link> TYPE = new Type<>(ResourceLocation.parse("arcana:concord_link"));
		/**
		 * Ten fields are written in declaration order, with the name capped at 32, matching the
		 * check in the constructor.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Link> CODEC = StreamCodec.of(
				(buffer, link) -> {
					buffer.writeUUID(link.session); buffer.writeUUID(link.pilot); buffer.writeUUID(link.partner);
					buffer.writeResourceLocation(link.dimension); buffer.writeVarInt(link.pilotId); buffer.writeVarInt(link.partnerId);
					buffer.writeUUID(link.first); buffer.writeUUID(link.second); buffer.writeUtf(link.name, 32);
					buffer.writeBoolean(link.active);
				},
				buffer -> new Link(buffer.readUUID(), buffer.readUUID(), buffer.readUUID(), buffer.readResourceLocation(),
						buffer.readVarInt(), buffer.readVarInt(), buffer.readUUID(), buffer.readUUID(), buffer.readUtf(32), buffer.readBoolean()));
		public Link {
			if (session == null || pilot == null || partner == null || dimension == null
					|| first == null || second == null || name == null || name.length() > 32) {
				throw new IllegalArgumentException("Invalid Concord appearance");
			}
		}
		@Override public Type<Link> type() { return TYPE; }
	}

	/**
	 * Opening or closing frame of the formation cinematic, carrying entity ids, start time,
	 * midpoint, both soul colours and the cast seed.
	 */
	public record Cinematic(
			UUID session, ResourceLocation dimension, int first, int second, long started, Vec3 at,
			int color1, int color2, int seed, boolean ending, boolean joined
	) implements CustomPacketPayload {
		public static final Type<Cinematic> TYPE = new Type<>(ResourceLocation.parse("arcana:concord_cinematic"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Cinematic> CODEC = StreamCodec.of(
				(buffer, value) -> {
					buffer.writeUUID(value.session); buffer.writeResourceLocation(value.dimension);
					buffer.writeVarInt(value.first); buffer.writeVarInt(value.second); buffer.writeLong(value.started);
					// The position is sent as three raw doubles, and the reader builds a new Vec3
					// from them in x, y, z order.
					buffer.writeDouble(value.at.x); buffer.writeDouble(value.at.y); buffer.writeDouble(value.at.z);
					buffer.writeInt(value.color1); buffer.writeInt(value.color2); buffer.writeInt(value.seed);
					buffer.writeBoolean(value.ending); buffer.writeBoolean(value.joined);
				},
				buffer -> new Cinematic(buffer.readUUID(), buffer.readResourceLocation(), buffer.readVarInt(),
						buffer.readVarInt(), buffer.readLong(), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
						buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readBoolean(), buffer.readBoolean()));
		public Cinematic {
			// Rejects non-finite positions and any with squared length over 3E15, which is about
			// 5.5e7 blocks from the origin.
			if (session == null || dimension == null || at == null || !Double.isFinite(at.lengthSqr())
					|| at.lengthSqr() > 3E15) throw new IllegalArgumentException("Invalid Concord cinematic");
		}
		@Override public Type<Cinematic> type() { return TYPE; }
	}
}
