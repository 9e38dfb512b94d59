package dev.arcana.magic.airdash;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.magic.fire.FireTrace;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Air Dash's server half: sends the launch to the caster's client, marks the
 * caster as dashing so fall and wall damage from the launch are waived, and
 * opens a dodge window at the top tier.
 */
@EventBusSubscriber(modid = "arcana")
public final class AirDash {

	private AirDash() {}

	/** Consumers installed by the client half; no-ops until then. */
	private static Consumer<Go> go = payload -> {};
	private static Consumer<Burst> burst = payload -> {};

	/** Players inside their dodge window, mapped to the game tick the window ends. */
	private static final Map<UUID, Long> DODGE = new ConcurrentHashMap<>();

	/** Players mid-dash, mapped to the game tick their exemption ends. */
	private static final Map<UUID, Long> DASHING = new ConcurrentHashMap<>();

	/** Rolling serial so each queued launch is distinct on the wire. */
	private static int serial;

	/**
	 * Launch the player at the given speed for the given number of ticks; the
	 * client performs the movement.
	 */
	public static void propel(ServerPlayer player, float speed, int ticks, boolean aims, int tier) {
		mark(player, ticks);
		// The serial increments before use, so the first launch sends 1; it is not synchronized
		// and may repeat across threads.
		PacketDistributor.sendToPlayer(player, new Go(++serial, speed, ticks, aims, tier));
	}

	/** Mark the player as dashing and waive fall damage from this impulse. */
	private static void mark(ServerPlayer player, int ticks) {
		// The mark outlasts the launch by 20 ticks, e.g. a 4-tick launch at game time 1000 stays
		// exempt through tick 1024.
		DASHING.put(player.getUUID(), player.serverLevel().getGameTime() + ticks + 20L);
		// Recording the impulse origin lets fall damage be measured from where the launch began.
		player.currentImpulseImpactPos = player.position();
		player.setIgnoreFallDamageFromCurrentImpulse(true);
	}

	/** Stop a dash: drop the dashing mark and send the client a zero-speed launch. */
	public static void halt(ServerPlayer player) {
		DASHING.remove(player.getUUID());
		if (player.connection != null) {
			// A zero-speed, one-tick launch is used because the Go constructor rejects zero ticks;
			// it is skipped when the player has no connection.
			PacketDistributor.sendToPlayer(player, new Go(++serial, 0, 1, false, 0));
		}
	}

	/** Install the client-side handlers for the launch and the burst effect. */
	public static void clientReceivers(Consumer<Go> dash, Consumer<Burst> effect) {
		// Both consumers are replaced together, and a null is rejected before either field changes
		// only for the first; a null second argument leaves go already replaced.
		go = Objects.requireNonNull(dash);
		burst = Objects.requireNonNull(effect);
	}

	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		// Both clients and server must register the same version string for these payloads to be
		// accepted.
		PayloadRegistrar r = event.registrar("1");
		// Handlers run on the main thread and are guarded, so a failing consumer
		// does not escape into the network code.
		r.playToClient(Go.TYPE, Go.CODEC,
			(v, c) -> c.enqueueWork(() -> Guard.run(AirDashBalance.EFFECTS, () -> go.accept(v))));
		r.playToClient(Burst.TYPE, Burst.CODEC,
			(v, c) -> c.enqueueWork(() -> Guard.run(AirDashBalance.EFFECTS, () -> burst.accept(v))));
	}

	/** Refuse the cast while riding or sleeping. */
	public static void validate(ServerPlayer mage, String ability) {
		// Other abilities pass through untouched; only the air dash id is checked.
		if (!AirDashBalance.SPELL.equals(ability)) return;
		if (mage.isPassenger()) throw Refusal.of("arcana.air_dash.refusal.riding");
		if (mage.isSleeping()) throw Refusal.of("arcana.air_dash.refusal.sleeping");
	}

	/** True while the player is still inside their dash's window; expired marks are dropped. */
	public static boolean exempt(ServerPlayer player) {
		Long until = DASHING.get(player.getUUID());
		if (until == null) return false;
		// The window is inclusive of its end tick: at exactly the stored tick the player is still
		// exempt.
		if (player.serverLevel().getGameTime() > until) {
			DASHING.remove(player.getUUID());
			return false;
		}
		return true;
	}

	/**
	 * Launch the caster, scaled by mastery and tier, open the dodge window when the
	 * tier grants it, and play the burst for the caster and everyone tracking them.
	 */
	public static void execute(AbilityInstance cast, AbilityDefinition.Action action, int eventIndex) {
		ServerPlayer player = cast.caster;
		// Re-checked at execution time, the state may have changed since validation.
		if (!player.isAlive() || player.isSpectator()
				|| player.isPassenger() || player.isSleeping()) return;

		// Both values are clamped, so stored mastery above 10 or tiers above 2 cannot push speed
		// past 2.2 × 1.25 = 2.75, inside the Go limit of 4.
		int level = AirDashBalance.level(SpellMastery.level(player, AirDashBalance.SPELL));
		int tier = AirDashBalance.tier(SpellEvolution.tier(player, AirDashBalance.SPELL));
		float speed = (float) AirDashBalance.speed(level, tier);
		int ticks = AirDashBalance.ticks(tier);
		long now = player.serverLevel().getGameTime();

		// The dodge window lasts the launch plus a short grace.
		if (AirDashBalance.dodges(tier)) {
			// At tier 2 the launch lasts 4 ticks, so a cast at tick 500 dodges through tick 506.
			DODGE.put(player.getUUID(), now + ticks + AirDashBalance.DODGE_GRACE);
		}
		// The dodge entry is written before propel so it exists before any damage the launch
		// itself can cause.
		propel(player, speed, ticks, AirDashBalance.aims(tier), tier);

		// Tracking clients and the caster receive the burst; only the caster receives the Go
		// launch.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new Burst(player.getId(), ticks, tier));
		MagicSounds.at(player.serverLevel(), player.position(), "air_dash_burst",
				0.9f, 1.0f + 0.06f * tier);
		MagicSounds.at(player.serverLevel(), player.position(), "air_dash_rush",
				0.6f, 1.0f + 0.08f * tier);
		FireTrace.record("air_dash", player,
				"tier", tier, "level", level, "speed", speed,
				"ticks", ticks, "aims", AirDashBalance.aims(tier),
				"dodges", AirDashBalance.dodges(tier),
				"position", player.position(), "onGround", player.onGround());
	}

	/**
	 * Cancel fly-into-wall damage while dashing, and any damage that does not
	 * bypass invulnerability while inside the dodge window.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void dodge(LivingIncomingDamageEvent event) {
		// Wall impacts are cancelled for any dashing player, regardless of tier or the dodge
		// window.
		if (event.getEntity() instanceof ServerPlayer flier
				&& event.getSource().is(DamageTypes.FLY_INTO_WALL)
				&& exempt(flier)) {
			event.setCanceled(true);
			return;
		}
		// The empty check skips the lookup for nearly all damage events when no one is dodging.
		if (DODGE.isEmpty() || !(event.getEntity() instanceof ServerPlayer player)) return;
		Long until = DODGE.get(player.getUUID());
		if (until == null) return;
		Guard.rule(AirDashBalance.RULES, () -> {
			long now = player.serverLevel().getGameTime();
			// An expired window is removed on the first damage after it ends; with no damage the
			// entry lingers until cleanup.
			if (now > until) { DODGE.remove(player.getUUID()); return; }
			// Damage tagged as bypassing invulnerability, such as the void, is never dodged.
			if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
			event.setCanceled(true);
			FireTrace.record("air_dash_dodge", player,
					"source", event.getSource().getMsgId(),
					"amount", event.getAmount());
		}, () -> DODGE.remove(player.getUUID()));
	}

	private static void forget(UUID id) {
		DODGE.remove(id);
		DASHING.remove(id);
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Both maps are cleared per player on logout, dimension change and respawn, since game
		// time and position differ afterward.
		Guard.always("Air Dash (cleanup)", () -> forget(event.getEntity().getUUID()));
	}

	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		Guard.always("Air Dash (cleanup)", () -> forget(event.getEntity().getUUID()));
	}

	@SubscribeEvent
	public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
		Guard.always("Air Dash (cleanup)", () -> forget(event.getEntity().getUUID()));
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		// Clearing on stop keeps entries from one server session out of the next in the same
		// process.
		Guard.always("Air Dash (cleanup)", () -> { DODGE.clear(); DASHING.clear(); });
	}

	/** A launch sent to the caster's client; the serial makes each one distinct. */
	public record Go(int serial, float speed, int ticks, boolean aims, int tier) implements CustomPacketPayload {
		public static final Type<Go> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("arcana", "air_dash_go"));

		public static final StreamCodec<RegistryFriendlyByteBuf, Go> CODEC = StreamCodec.of(
			(b, v) -> { b.writeVarInt(v.serial); b.writeFloat(v.speed);
				// Ticks and tier are sent as single bytes and read back unsigned, so values above
				// 255 would wrap; the constructor limits them to 20 and 2.
				b.writeByte(v.ticks); b.writeBoolean(v.aims); b.writeByte(v.tier); },
			b -> new Go(b.readVarInt(), b.readFloat(), b.readUnsignedByte(), b.readBoolean(),
				b.readUnsignedByte()));

		/** Rejects out-of-range values, including ones decoded from the wire. */
		public Go {
			// The NaN and infinity check matters because a decoded float comes straight from the
			// wire.
			if (!Float.isFinite(speed) || speed < 0 || speed > 4.0f
					|| ticks < 1 || ticks > 20 || tier < 0 || tier > 2) {
				throw new IllegalArgumentException("Invalid air dash");
			}
		}

		@Override
		public Type<Go> type() { return TYPE; }
	}

	/** Ask tracking clients to render the takeoff burst. */
	public record Burst(int entity, int ticks, int tier) implements CustomPacketPayload {
		public static final Type<Burst> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("arcana", "air_dash_burst"));

		public static final StreamCodec<RegistryFriendlyByteBuf, Burst> CODEC = StreamCodec.of(
			(b, v) -> { b.writeVarInt(v.entity); b.writeByte(v.ticks); b.writeByte(v.tier); },
			b -> new Burst(b.readVarInt(), b.readUnsignedByte(), b.readUnsignedByte()));

		/** Same range checks as {@link Go}. */
		public Burst {
			// The entity id is not range-checked; only ticks and tier are.
			if (ticks < 1 || ticks > 20 || tier < 0 || tier > 2) {
				throw new IllegalArgumentException("Invalid air dash burst");
			}
		}

		@Override
		public Type<Burst> type() { return TYPE; }
	}
}
