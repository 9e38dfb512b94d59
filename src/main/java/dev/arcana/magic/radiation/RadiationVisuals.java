/*
 * Tracks the visual zones of radiation spells on the server and streams them to clients as Zone
 * payloads, which the client hands to whatever consumer was installed through clientReceiver. A
 * zone enters the insertion-ordered map through begin or charge (phase 0) or active (phase 1).
 * While held it is rebroadcast every 40 ticks to players in range, and renew can lengthen an
 * active zone. It leaves through end, tick expiry, eviction or clear, each of which sends a final
 * phase 2 copy so clients can drop it.
 */
package dev.arcana.magic.radiation;

import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.util.Guard;

import java.util.Iterator;
import java.util.LinkedHashMap;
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
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "arcana")
public final class RadiationVisuals {
  /**
   * Label passed to Guard.run when a received zone is handed to the client receiver.
   */
  public static final String EFFECTS = "Radiation (effects)";
  /**
   * renew acts only once fewer than HELD_RENEW ticks remain, then sets the end to now plus
   * HELD_LEASE; e.g. started 1000, duration 500, now 1350: 150 remain, so the duration becomes 350
   * + 400 = 750, ending at 1750.
   */
  public static final int HELD_LEASE = 400;
  public static final int HELD_RENEW = 200;
  /**
   * Keyed by ability instance id; insertion order matters because remember evicts the oldest entry
   * once 128 are held.
   */
  private static final Map<UUID, Tracked> zones = new LinkedHashMap<>();

  private RadiationVisuals() {
  }

  /**
   * Maps a spell id to the 0..2 range that Zone accepts; -1 marks a spell with no radiation
   * visual, and every caller returns early on it.
   */
  public static int kind(String spell) {
    return switch (spell) {
      case "arcana:radiation_circle" -> 0;
      case "arcana:death_ash" -> 1;
      case "arcana:decay_floor" -> 2;
      default -> -1;
    };
  }

  /**
   * Defaults to a no-op, so payloads arriving before clientReceiver is called are dropped.
   */
  private static Consumer<Zone> receiver = z -> {
  };

  public static void clientReceiver(Consumer<Zone> value) { receiver = Objects.requireNonNull(value); }

  @SubscribeEvent
  public static void register(RegisterPayloadHandlersEvent event) {
    // Under protocol version "1", the handler defers to the main thread through enqueueWork and
    // wraps the consumer in Guard.run under the EFFECTS label.
    event.registrar("1").playToClient(Zone.TYPE, Zone.CODEC, (z, context) -> context.enqueueWork(() -> Guard.run(EFFECTS, () -> receiver.accept(z))));
  }

  /**
   * Compares squared horizontal distance, ignoring Y, against radius + 160 in the same dimension;
   * e.g. radius 10 allows up to 170 blocks, tested as <= 28900.
   */
  private static boolean nearby(ServerPlayer viewer, Zone z) {
    double horizontal = viewer.getX() - z.center.x, zp = viewer.getZ() - z.center.z;
    double distance = z.radius + 160;
    return viewer.level().dimension().location().equals(z.dimension)
        && horizontal * horizontal + zp * zp <= distance * distance;
  }

  private static void broadcast(ServerLevel level, Zone zone) {
    // Phase 2 copies go to every player in the level regardless of distance, so a client that saw
    // the zone and then moved out of range still learns it ended.
    for (ServerPlayer viewer : level.players())
      if (zone.phase == 2 || nearby(viewer, zone)) PacketDistributor.sendToPlayer(viewer, zone);
  }

  private static void remember(ServerLevel level, Zone zone) {
    // When 128 zones are held and the id is new, the oldest entry is ended (broadcasting its phase
    // 2) before insertion; an existing id is simply replaced and keeps its place in the order.
    if (zones.size() >= 128 && !zones.containsKey(zone.id)) {
      Tracked first = zones.values().iterator().next();
      end(first.level, first.value.id);
    }
    zones.put(zone.id, new Tracked(level, zone));
    broadcast(level, zone);
  }

  public static void begin(AbilityInstance instance, Vec3 pos, double radius) {
    int kind = kind(instance.ability.definition().id());
    if (kind < 0) return;
    ServerLevel level = instance.caster.serverLevel();
    // Duration is release tick over cast speed, rounded up and clamped to 1..2400; e.g. release
    // tick 30 at speed 1.5 gives 20.
    int duration = Math.clamp((int) Math.ceil(instance.ability.releaseTick() / instance.speed), 1, 2400);
    remember(level, new Zone(level.dimension().location(), instance.id, instance.caster.getUUID(), pos, kind,
      radius, level.getGameTime(), duration, 0));
    if (kind == 1) sound(level, pos, "death_ash_charge", 0.7F);
  }

  public static void charge(ServerLevel level, UUID instance, UUID caster, String spell, Vec3 pos, double radius, int duration) {
    int kind = kind(spell);
    if (kind < 0) return;
    remember(level, new Zone(level.dimension().location(), instance, caster, pos, kind, radius,
      level.getGameTime(), Math.clamp(duration, 1, 2400), 0));
    if (kind == 1) sound(level, pos, "death_ash_charge", 0.7F);
  }

  /**
   * Unlike charge, duration is not clamped here, so a value outside 1..MAX_DURATION makes the Zone
   * constructor throw.
   */
  public static void active(ServerLevel level, UUID instance, UUID caster, String spell, Vec3 pos, double radius, int duration) {
    int kind = kind(spell);
    if (kind < 0) return;
    remember(level, new Zone(level.dimension().location(), instance, caster, pos, kind, radius,
      level.getGameTime(), duration, 1));
    // kind() only accepts ids with the "arcana:" prefix, so stripping it is valid;
    // "arcana:decay_floor" plays "decay_floor_release".
    sound(level, pos, spell.substring("arcana:".length()) + "_release", kind == 1 ? 1.1F : 0.8F);
  }

  public static void renew(UUID instance) {
    Tracked tracked = zones.get(instance);
    // Only phase 1 zones are renewed.
    if (tracked == null || tracked.value.phase != 1) return;
    Zone zone = tracked.value;
    long now = tracked.level.getGameTime();
    if (zone.started + zone.duration - now >= HELD_RENEW) return;
    Zone held = new Zone(zone.dimension, zone.id, zone.caster, zone.center, zone.kind,
      zone.radius, zone.started, (int) Math.min(630_720_000L, now - zone.started + HELD_LEASE), 1);
    zones.put(instance, new Tracked(tracked.level, held));
    broadcast(tracked.level, held);
  }

  /**
   * Broadcasting uses the level stored with the zone, not the level argument.
   */
  public static void end(ServerLevel level, UUID instance) {
    Tracked tracked = zones.remove(instance);
    if (tracked == null) return;
    Zone zone = tracked.value;
    broadcast(tracked.level, new Zone(zone.dimension, zone.id, zone.caster, zone.center, zone.kind, zone.radius,
      zone.started, zone.duration, 2));
  }

  /**
   * Sends one player every tracked zone currently in range, without waiting for the 40-tick
   * rebroadcast.
   */
  public static void sync(ServerPlayer player) {
    for (Tracked tracked : zones.values()) if (nearby(player, tracked.value)) PacketDistributor.sendToPlayer(player, tracked.value);
  }

  @SubscribeEvent
  public static void tick(ServerTickEvent.Post event) {
    Iterator<Tracked> iterator = zones.values().iterator();
    while (iterator.hasNext()) {
      Tracked tracked = iterator.next();
      Zone zone = tracked.value;
      long time = tracked.level.getGameTime();
      // Zones linger 20 ticks past their end; e.g. started 1000 with duration 60 is removed at
      // time 1081.
      if (time > zone.started + zone.duration + 20L) {
        broadcast(tracked.level, new Zone(zone.dimension, zone.id, zone.caster, zone.center, zone.kind, zone.radius,
          zone.started, zone.duration, 2));
        // Removal goes through the iterator because changing the map directly mid-iteration would
        // throw ConcurrentModificationException.
        iterator.remove();
      } else if (time % 40L == 0L) broadcast(tracked.level, zone);
    }
  }

  /**
   * Every zone gets a phase 2 broadcast before the map is emptied.
   */
  public static void clear() {
    for (Tracked tracked : zones.values()) {
      Zone zone = tracked.value;
      broadcast(tracked.level, new Zone(zone.dimension, zone.id, zone.caster, zone.center, zone.kind, zone.radius,
        zone.started, zone.duration, 2));
    }
    zones.clear();
  }

  /**
   * A null player means no listener is excluded; the event is built from the "arcana" namespace at
   * pitch 1.
   */
  private static void sound(ServerLevel level, Vec3 pos, String sound, float volume) {
    level.playSound(null, pos.x, pos.y, pos.z,
      SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("arcana", sound)),
      SoundSource.PLAYERS, volume, 1);
  }

  private record Tracked(ServerLevel level, Zone value) {
  }

  /**
   * Doubles as the network payload; begin and charge send phase 0, active and renew phase 1, and
   * removals phase 2.
   */
  public record Zone(ResourceLocation dimension, UUID id, UUID caster, Vec3 center, int kind, double radius,
    long started, int duration, int phase) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<Zone> TYPE =
      new CustomPacketPayload.Type<>(ResourceLocation.parse("arcana:radiation_zone"));
    public static final int MAX_DURATION = 630_720_000;
    /**
     * Writer and reader must list fields in the same order; kind and phase travel as bytes read
     * back unsigned, duration as a varint.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Zone> CODEC = StreamCodec.of(
      (buffer, value) -> {
        buffer.writeResourceLocation(value.dimension); buffer.writeUUID(value.id);
        buffer.writeUUID(value.caster); buffer.writeDouble(value.center.x);
        buffer.writeDouble(value.center.y); buffer.writeDouble(value.center.z);
        buffer.writeByte(value.kind); buffer.writeDouble(value.radius);
        buffer.writeLong(value.started); buffer.writeVarInt(value.duration);
        buffer.writeByte(value.phase);
      },
      buffer -> new Zone(buffer.readResourceLocation(), buffer.readUUID(), buffer.readUUID(),
        new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
        buffer.readUnsignedByte(), buffer.readDouble(), buffer.readLong(),
        buffer.readVarInt(), buffer.readUnsignedByte()));

    /**
     * Runs on every construction, including decoding, so out-of-range kind, phase, radius
     * (1..256), duration or non-finite values are rejected with IllegalArgumentException.
     */
    public Zone {
      Objects.requireNonNull(dimension); Objects.requireNonNull(id); Objects.requireNonNull(caster); Objects.requireNonNull(center);
      if (!Double.isFinite(center.lengthSqr()) || center.lengthSqr() > 3.0E15D || kind < 0 || kind > 2
        || !Double.isFinite(radius) || radius < 1D || radius > 256D || duration < 1
        || duration > MAX_DURATION || phase < 0 || phase > 2)
        throw new IllegalArgumentException("Invalid radiation visual zone");
    }

    public CustomPacketPayload.Type<Zone> type() { return TYPE; }
  }
}
