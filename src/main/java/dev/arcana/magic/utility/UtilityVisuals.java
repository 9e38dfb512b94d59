/*
 * Tracks utility-spell visual effects on the server and sends them as Wave payloads to players
 * within 128 blocks in the same dimension. publish stores or removes a Live entry under kind:id
 * and sends the wave, and phase 2 means stop. Each server tick drops entries older than their
 * duration plus 8 ticks. Every 40 overworld ticks, and on login or dimension change, each player
 * is sent every nearby live wave with its age advanced. The client installs its handler through
 * client.
 */
package dev.arcana.magic.utility;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.util.Guard;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "arcana")
public final class UtilityVisuals {
	/**
	 * kind, tier and phase are sent as bytes and read back unsigned, and the constructor bounds
	 * keep them in range.
	 */
	public record Wave(ResourceLocation dimension, UUID id, UUID owner, Vec3 center, int kind,
			double radius, int tier, int age, int duration, int phase, long serverTick)
			implements CustomPacketPayload {
		public static final Type<Wave> TYPE =
				new Type<>(ResourceLocation.parse("arcana:utility_wave"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Wave> CODEC =
				StreamCodec.of((b,v) -> {
					b.writeResourceLocation(v.dimension); b.writeUUID(v.id); b.writeUUID(v.owner);
					b.writeDouble(v.center.x); b.writeDouble(v.center.y); b.writeDouble(v.center.z);
					b.writeByte(v.kind); b.writeDouble(v.radius); b.writeByte(v.tier); b.writeVarInt(v.age);
					b.writeVarInt(v.duration); b.writeByte(v.phase); b.writeLong(v.serverTick); },
				b -> new Wave(b.readResourceLocation(), b.readUUID(), b.readUUID(),
						new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
						b.readUnsignedByte(), b.readDouble(), b.readUnsignedByte(),
						b.readVarInt(), b.readVarInt(), b.readUnsignedByte(), b.readLong()));
		// Rejects malformed effects, including ones decoded from the network.
		public Wave {
			// The centre's squared length limit of 3.0e15 allows about 5.48e7 blocks from the
			// origin. age may exceed the longest duration by 20 ticks.
			if (dimension == null || id == null || owner == null || center == null
					|| !Double.isFinite(center.lengthSqr()) || center.lengthSqr() > 3.0e15D
					|| kind < 0 || kind > 4 || !Double.isFinite(radius)
					|| radius < 0.1D || radius > 8.0D || tier < 0 || tier > 2
					|| age < 0 || age > 144020 || duration < 1 || duration > 144000
					|| phase < 0 || phase > 2) {
				throw new IllegalArgumentException("Invalid utility effect");
			}
		}
		@Override public Type<Wave> type() { return TYPE; }
		/**
		 * The key includes the kind, so one id can hold effects of different kinds and stop can
		 * target each kind separately.
		 */
		public String key() { return kind + ":" + id; }
	}

	public static final String EFFECTS = "Utility spells (effects)";
	private static final Map<String, Live> LIVE = new LinkedHashMap<>();
	/**
	 * A no-op until client replaces it, so a server never hands waves anywhere.
	 */
	private static Consumer<Wave> receiver = value -> {};
	/**
	 * Keeps a kind 1 wave keyed to the player's UUID. Its duration is 80 ticks, and republishing
	 * every 40 ticks resets born before the entry can expire at 88.
	 */
	public static final PassiveHooks FARSIGHT = new PassiveHooks() {
		@Override public void enable(ServerPlayer player, MagicCatalog.Spell ignored) {
			UtilityVisuals.passive(player, 1, true);
			UtilityVisuals.sound(player.serverLevel(), player.position(), "farsight_on", 0.60F);
		}
		@Override public boolean tick(ServerPlayer player) {
			if (player.tickCount % 40 == 0) {
				UtilityVisuals.passive(player, 1, true);
			}
			return true;
		}
		@Override public void disable(ServerPlayer player, boolean ignored, boolean quiet) {
			UtilityVisuals.passive(player, 1, false);
			if (!quiet) {
				UtilityVisuals.sound(player.serverLevel(), player.position(), "utility_off", 0.35F);
			}
		}
	};

	private UtilityVisuals() {}
	public static void client(Consumer<Wave> value) { receiver = Objects.requireNonNull(value); }

	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		// The handler runs the receiver on the main thread through enqueueWork, inside Guard.
		event.registrar("1").playToClient(Wave.TYPE, Wave.CODEC,
				(v,c) -> c.enqueueWork(() -> Guard.run(EFFECTS, () -> receiver.accept(v))));
	}
	private static boolean near(ServerPlayer player, Wave wave) {
		// 128 squared is 16384, so waves farther away than 128 blocks are not sent.
		return player.level().dimension().location().equals(wave.dimension)
				&& player.position().distanceToSqr(wave.center) < 128.0D * 128.0D;
	}
	public static void publish(ServerLevel level, Wave wave) {
		Guard.run(EFFECTS, () -> {
			// Stop waves are still sent below so nearby clients can end the effect.
			if (wave.phase == 2) LIVE.remove(wave.key());
			else {
				// Evict the oldest entry once the cap is reached.
				if (LIVE.size() >= 1024 && !LIVE.containsKey(wave.key())) LIVE.remove(LIVE.keySet().iterator().next());
				// Replacing an existing key keeps its original position, so eviction order follows
				// first insertion.
				LIVE.put(wave.key(), new Live(level, wave, level.getGameTime()));
			}
			for (ServerPlayer player : level.players()) {
				if (near(player, wave)) PacketDistributor.sendToPlayer(player, wave);
			}
		});
	}
	public static void stop(ServerLevel level, UUID id, int kind) {
		// The values are copied because publish changes LIVE during the loop.
		for (Live value : List.copyOf(LIVE.values())) {
			if (value.level == level && value.wave.id.equals(id)
					&& (kind < 0 || value.wave.kind == kind)) {
				Wave v = value.wave;
				publish(level, new Wave(v.dimension, v.id, v.owner, v.center, v.kind, v.radius, v.tier,
						v.age, v.duration, 2, level.getGameTime()));
			}
		}
	}
	public static void burst(ServerPlayer player, int kind, Vec3 center, double radius, int tier) {
		// A fresh random id makes each burst its own entry. It lasts 48 ticks and is dropped from
		// LIVE after 56.
		publish(player.serverLevel(), new Wave(player.level().dimension().location(), UUID.randomUUID(),
				player.getUUID(), center, kind, radius, tier, 0, 48, 1, player.level().getGameTime()));
	}
	public static void passive(ServerPlayer player, int kind, boolean active) {
		if (!active) {
			stop(player.serverLevel(), player.getUUID(), kind);
			return;
		}
		publish(player.serverLevel(), new Wave(player.level().dimension().location(), player.getUUID(),
				player.getUUID(), player.position(), kind, 0.65D, 0, 0, 80, 1,
				player.level().getGameTime()));
	}
	private static Wave current(Live live) {
		Wave v = live.wave;
		// Age grows by the ticks elapsed since storage; for example, age 0 born at 100 and resent
		// at 130 goes out as age 30.
		int age = Math.clamp(v.age + (int) (live.level.getGameTime() - live.born), 0, 144020);
		return new Wave(v.dimension, v.id, v.owner, v.center, v.kind, v.radius, v.tier, age,
				v.duration, v.phase, live.level.getGameTime());
	}
	private static void sync(ServerPlayer player) {
		Guard.run(EFFECTS, () -> {
			for (Live value : LIVE.values()) {
				if (near(player, value.wave)) PacketDistributor.sendToPlayer(player, current(value));
			}
		});
	}
	@SubscribeEvent public static void join(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) sync(player);
	}
	@SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) sync(player);
	}
	@SubscribeEvent public static void tick(ServerTickEvent.Post event) {
		// Each entry is compared against its own level's clock. For example, age 0, duration 48
		// and born 100 is removed once the time passes 156.
		LIVE.values().removeIf(value -> value.wave.age
				+ value.level.getGameTime() - value.born > value.wave.duration + 8);
		if (event.getServer().overworld().getGameTime() % 40L == 0L) {
			for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) sync(player);
		}
	}
	public static void sound(ServerLevel level, Vec3 pos, String event, float volume) {
		// Pitch varies randomly between 0.94 and 1.06.
		level.playSound(null, pos.x, pos.y, pos.z, SoundEvent.createVariableRangeEvent(
				ResourceLocation.parse("arcana:" + event)), SoundSource.PLAYERS, volume,
				0.94F + level.random.nextFloat() * 0.12F);
	}
	public static void clear() { LIVE.clear(); }
	@SubscribeEvent public static void stopped(ServerStoppedEvent event) { UtilitySpells.clear(); }
	/**
	 * born is the level game time when the wave was stored, and current and tick measure age from
	 * it.
	 */
	private record Live(ServerLevel level, Wave wave, long born) {}
}
