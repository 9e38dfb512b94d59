package dev.arcana.magic.server;

import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.GameEventTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipBlockStateContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "arcana")
public final class WildShapeHearing {

	/** How far a vibration can be heard, in blocks. */
	private static final int RANGE = 16;
	/** The shortest gap, in ticks, between two reports of the same source to one listener. */
	private static final int AGAIN = 10;
	/** Handles echoes on the client; does nothing until the client sets it. */
	private static Consumer<Echo> receiver = echo -> {};
	/** Per listener, the game time each source (entity id or flagged position) was last reported. */
	private static final Map<UUID, Map<Long, Long>> heard = new HashMap<>();

	private WildShapeHearing() {}

	public static void clientReceiver(final Consumer<Echo> value) {
		receiver = value;
	}

	@SubscribeEvent
	public static void register(final RegisterPayloadHandlersEvent event) {
		// The payload is only sent to clients; the handler defers to the main thread and hands
		// each echo to whatever receiver the client last set.
		event.registrar("1").playToClient(Echo.TYPE, Echo.CODEC, (echo, ctx) -> ctx.enqueueWork(() -> Guard.run("Wild Shape (echo)", () -> receiver.accept(echo))));
	}

	/** Passes a game event on to the players in form 6, following the warden's rules for what can be heard. */
	@SubscribeEvent
	public static void heard(final VanillaGameEvent event) {
		if (!(event.getLevel() instanceof final ServerLevel level)) return;
		// Built lazily so the common case of no player in form 6 allocates nothing.
		ArrayList<ServerPlayer> druids = null;
		for (final var player : level.players()) {
			if (WildShape.form(player) != 6) continue;
			if (druids == null) druids = new ArrayList<>(2);
			druids.add(player);
		}
		//nothing to do without a listener
		if (druids == null) return;
		// A copy that is effectively final, since the lambda cannot capture the reassigned local.
		final var druids_ = druids;
		Guard.run("Wild Shape (hearing)", () -> hear(level, event, druids_));
	}

	/**
	 * Checks run from cheapest to dearest: tags and source first, then per-listener range and
	 * repeat, and the ray test last.
	 */
	private static void hear(final ServerLevel level, final VanillaGameEvent event, final ArrayList<ServerPlayer> druids) {
		final var type = event.getVanillaEvent();
		if (!type.is(GameEventTags.WARDEN_CAN_LISTEN)) return;
		final var context = event.getContext();
		final var maker = context.sourceEntity();
		//the warden's own rules for ignoring vibrations
		if (maker != null && maker.isSteppingCarefully() && type.is(GameEventTags.IGNORE_VIBRATIONS_SNEAKING)) return;
		if (maker != null && (maker.dampensVibrations() || maker.isSpectator())) return;
		//a block that dampens vibrations makes no sound
		if (context.affectedState() != null && context.affectedState().is(BlockTags.DAMPENS_VIBRATIONS)) return;
		final Vec3 at = event.getEventPosition();
		if (!level.getWorldBorder().isWithinBounds(BlockPos.containing(at))) return;
		//no living source the warden would ignore
		if (maker instanceof final LivingEntity living && (!EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(living) || (living.getType() == EntityType.ARMOR_STAND || living.getType() == EntityType.WARDEN || living.isInvulnerable() || living.isDeadOrDying()))) return;
		//a projectile's owner counts as the maker
		final Entity made = maker instanceof final Projectile projectile && projectile.getOwner() != null ? projectile.getOwner() : maker;
		for (final var druid : druids) {
			if (made == druid || maker == druid || !WildShape.active(druid)) continue; //the thing that made the sound does not hear itself
			if (maker instanceof LivingEntity && druid.isAlliedTo(maker)) continue; //allies are not reported
			final Vec3 ear = druid.getEyePosition();
			// Squared distances avoid a square root; 16 blocks gives a limit of 256.
			if (at.distanceToSqr(ear) > RANGE * RANGE) continue;
			// Entity ids are ints, so with the top bit set a packed position is negative and
			// cannot equal any id.
			final var who = made != null ? made.getId() : BlockPos.containing(at).asLong() ^ 0x8000_0000_0000_0000L; //the flipped top bit keeps positions apart from entity ids
			final var hearing = heard.computeIfAbsent(druid.getUUID(), k -> new HashMap<>());
			final long now = level.getGameTime();
			final var last = hearing.get(who);
			// Skips a repeat from the same source within ten ticks; reported at tick 100, the
			// source is heard again from tick 110.
			if (last != null && now - last < AGAIN) continue;
			// Occlusion is tested after the repeat check so a recent source costs no ray test.
			if (occluded(level, at, ear)) continue;
			//once the table grows large, entries older than AGAIN are dropped
			if (hearing.size() > 256) hearing.values().removeIf(t -> now - t > AGAIN);
			hearing.put(who, now);
			//a maker within three blocks of the event is placed where it stands
			final var place = made != null && made.level() == level && made.distanceToSqr(at) < 9 ? made.position() : at;
			// The travel distance is rounded down, so 4.9 blocks is reported as 4.
			PacketDistributor.sendToPlayer(druid, new Echo(place.x, place.y, place.z, made instanceof LivingEntity ? made.getId() : -1, kind(made), Mth.floor(Math.sqrt(place.distanceToSqr(ear)))));
		}
	}

	private static int kind(final Entity maker) {
		if (maker instanceof Player) return PLAYER;
		if (maker instanceof Enemy) return HOSTILE;
		if (maker instanceof LivingEntity) return CREATURE;
		return THING;
	}

	/** Whether every line from just off the faces of the sound's block centre to the ear's block centre is stopped by a block that occludes vibrations. */
	private static boolean occluded(final Level level, final Vec3 at, final Vec3 ear) {
		// Both ends are snapped to block centres, so two points in the same pair of blocks give
		// the same result.
		final var worldPos = new Vec3(Mth.floor(at.x) + .5, Mth.floor(at.y) + .5, Mth.floor(at.z) + .5);
		final var eye = new Vec3(Mth.floor(ear.x) + .5, Mth.floor(ear.y) + .5, Mth.floor(ear.z) + .5);
		for (final var dir : Direction.values()) {
			// Each of the six rays starts just off the centre, and one ray that gets through is
			// enough to hear the sound.
			final var from = worldPos.relative(dir, 1.0E-5F);
			final var hit = level.isBlockInLine(new ClipBlockStateContext(from, eye, state -> state.is(BlockTags.OCCLUDES_VIBRATION_SIGNALS)));
			if (hit.getType() != HitResult.Type.BLOCK) return false;
		}
		return true;
	}

	/** Drops what has been reported to a player. */
	public static void forget(final UUID druid) {
		// Nothing here calls this, so entries for a listener stay until it is called.
		heard.remove(druid);
	}

	public static final int THING = 0, CREATURE = 1, HOSTILE = 2, PLAYER = 3;

	/**
	 * A reported sound.
	 *
	 * @param entity the id of the maker if it is living, else {@code -1}
	 * @param kind   one of {@link #THING}, {@link #CREATURE}, {@link #HOSTILE} and {@link #PLAYER}
	 * @param travel the straight distance from the reported place to the listener's eyes, in whole blocks
	 */
	public record Echo(double x, double y, double z, int entity, int kind, int travel) implements CustomPacketPayload {

		public static final Type<Echo> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "wild_shape_echo"));

		public static final StreamCodec<RegistryFriendlyByteBuf, Echo> CODEC = StreamCodec.of((buffer, value) -> {
			buffer.writeDouble(value.x);
			buffer.writeDouble(value.y);
			buffer.writeDouble(value.z);
			buffer.writeVarInt(value.entity);
			// The kind is written as one byte and read back unsigned, so it must stay within 0 to
			// 255.
			buffer.writeByte(value.kind);
			buffer.writeVarInt(value.travel);
		}, buffer -> new Echo(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readVarInt(), buffer.readUnsignedByte(), buffer.readVarInt()));

		@Override
		public Type<Echo> type() {
			return TYPE;
		}

	}

}
