/*
 * Sends world-utility spell visuals from server to clients as two payloads: a sky record per
 * dimension for day, night and rain casts, and a one-off effect for each applied spell. begin
 * stores a charging sky, transition moves it into the day-time change, and end removes it. Each of
 * these steps broadcasts the new state to every player in that level, and sync replays the stored
 * sky to one player. On the client, register's handlers hand each payload to whichever consumer
 * was installed, running it on the main thread.
 */
package dev.arcana.magic.worldutility;

import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.util.Guard;

import java.util.HashMap;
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
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "arcana")
public final class WorldUtilityVisuals {
  /**
   * Label passed to Guard.run around every client callback.
   */
  public static final String EFFECTS = "World utility (effects)";

  private WorldUtilityVisuals() {}

  /**
   * Client hooks start as no-ops, so payloads that arrive before client code installs its
   * consumers are handled and discarded.
   */
  private static Consumer<Applied> receiver = value -> {};
  private static Consumer<Sky> skyReceiver = value -> {};
  /**
   * Holds at most one sky per dimension: a new begin in the same dimension replaces the previous
   * one, and transition and end look it up by dimension only.
   */
  private static final Map<ResourceLocation, Sky> skies = new HashMap<>();

  /**
   * Maps a spell id to the kind code shared by both payloads: 0 day, 1 night, 2 rain, 3 grow
   * animal, and -1 for anything else.
   */
  public static int kind(String spell) {
    return switch (spell) {
      case "arcana:day" -> 0;
      case "arcana:night" -> 1;
      case "arcana:rain" -> 2;
      case "arcana:grow_animal" -> 3;
      default -> -1;
    };
  }

  /**
   * Rejects null so the payload handler can always call accept.
   */
  public static void clientReceiver(Consumer<Applied> value) {
    receiver = Objects.requireNonNull(value);
  }

  public static void clientSkyReceiver(Consumer<Sky> value) {
    skyReceiver = Objects.requireNonNull(value);
  }

  @SubscribeEvent
  public static void register(RegisterPayloadHandlersEvent event) {
    // Both payloads use protocol version "1"; each handler defers to the main thread with
    // enqueueWork and runs the installed consumer inside Guard.run.
    event
        .registrar("1")
        .playToClient(
            Applied.TYPE,
            Applied.CODEC,
            (value, context) ->
                context.enqueueWork(() -> Guard.run(EFFECTS, () -> receiver.accept(value))));
    event
        .registrar("1")
        .playToClient(
            Sky.TYPE,
            Sky.CODEC,
            (value, context) ->
                context.enqueueWork(() -> Guard.run(EFFECTS, () -> skyReceiver.accept(value))));
  }

  /**
   * Sends to every player currently in the level, with no distance limit, unlike the effect sent
   * by applied.
   */
  private static void broadcast(ServerLevel level, Sky value) {
    for (var viewer : level.players()) PacketDistributor.sendToPlayer(viewer, value);
  }

  public static void begin(AbilityInstance cast, boolean clearRain, int mastery) {
    int kind = kind(cast.ability.definition().id());
    // Only day, night and rain get a sky; grow animal and unknown spells return without storing
    // anything.
    if (kind < 0 || kind > 2) return;
    var level = cast.caster.serverLevel();
    // Starts in phase 0 with the transition start and length at 0, and fromDay and toDay both set
    // to the current day time. chargeTicks is the release tick divided by cast speed, rounded up
    // and clamped to 1..2400 so the Sky constructor accepts it; a release tick of 40 at speed 2
    // gives 20.
    var value =
        new Sky(
            level.dimension().location(),
            cast.id,
            cast.startPosition,
            kind,
            clearRain,
            level.getGameTime(),
            Math.clamp((int) Math.ceil(cast.ability.releaseTick() / cast.speed), 1, 2400),
            0,
            0,
            0,
            level.getDayTime(),
            level.getDayTime());
    skies.put(value.dimension(), value);
    broadcast(level, value);
  }

  /**
   * Moves the stored sky to phase 1 with the given day-time range and timing, keeping its id,
   * origin, kind and charge. Does nothing when no sky is stored; a duration outside 0..2400 makes
   * the Sky constructor throw IllegalArgumentException.
   */
  public static void transition(ServerLevel level, long fromDay, long toDay, long started, int duration) {
    var old = skies.get(level.dimension().location());
    if (old == null) return;
    var value =
        new Sky(
            old.dimension(),
            old.id(),
            old.origin(),
            old.kind(),
            old.clearRain(),
            old.started(),
            old.chargeTicks(),
            1,
            started,
            duration,
            fromDay,
            toDay);
    skies.put(value.dimension(), value);
    broadcast(level, value);
  }

  /**
   * Removes the sky first, so sync no longer sends it, then broadcasts a phase 2 copy that keeps
   * the last transition fields; a second call finds nothing and sends nothing.
   */
  public static void end(ServerLevel level) {
    var old = skies.remove(level.dimension().location());
    if (old == null) return;
    broadcast(
        level,
        new Sky(
            old.dimension(),
            old.id(),
            old.origin(),
            old.kind(),
            old.clearRain(),
            old.started(),
            old.chargeTicks(),
            2,
            old.transitionStart(),
            old.transitionTicks(),
            old.fromDay(),
            old.toDay()));
  }

  /**
   * Sends the sky stored for the player's current dimension to that player only, if there is one.
   */
  public static void sync(ServerPlayer player) {
    var value = skies.get(player.level().dimension().location());
    if (value != null) PacketDistributor.sendToPlayer(player, value);
  }

  /**
   * Drops every stored sky without telling any client.
   */
  public static void clear() {
    skies.clear();
  }

  /**
   * Sends a one-off effect and plays the release sound; unlike begin, it stores nothing.
   */
  public static void applied(ServerPlayer caster, String spell, AgeableMob target, boolean clearRain) {
    int kind = kind(spell);
    // && binds tighter than ||, so this returns for unknown spells and for grow animal without a
    // target, while day, night and rain proceed with a null target.
    if (kind < 0 || kind == 3 && target == null) return;
    var level = caster.serverLevel();
    // With no target the effect is placed at the caster with a 0.6 by 1.8 box, targetId -1 and a
    // zero UUID. A target's box is clamped to 0.1..32, so the Applied constructor's 0..32 check
    // holds.
    var position = target == null ? caster.position() : target.position();
    var effect = new Applied(level.dimension().location(), UUID.randomUUID(), position, kind, target == null ? -1 : target.getId(), target == null ? new UUID(0, 0) : target.getUUID(), target == null ? 0.6F : Math.clamp(target.getBbWidth(), 0.1F, 32), target == null ? 1.8F : Math.clamp(target.getBbHeight(), 0.1F, 32), clearRain, level.getGameTime());
    // The caster always receives the effect; other players receive it only within 80 blocks, since
    // 6400 is 80 squared.
    for (var viewer : level.players()) if (viewer == caster || viewer.distanceToSqr(position) <= 6400) PacketDistributor.sendToPlayer(viewer, effect);
    // Clearing rain plays rain_clear; otherwise the "arcana:" prefix is cut off, so arcana:night
    // becomes night_release. Every id that passes the kind check starts with that prefix.
    String sound = kind == 2 && clearRain ? "rain_clear" : spell.substring("arcana:".length()) + "_release";
    // A null player excludes nobody, so the caster hears it too, at volume 0.8 and pitch 1.
    level.playSound(null, position.x, position.y, position.z, SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("arcana", sound)), SoundSource.PLAYERS, 0.8F, 1F);
  }

  // phase: 0 while charging, 1 during the day-time transition, 2 once finished
  public record Sky(ResourceLocation dimension, UUID id, Vec3 origin, int kind, boolean clearRain, long started, int chargeTicks, int phase, long transitionStart, int transitionTicks, long fromDay, long toDay) implements CustomPacketPayload {
    public static final Type<Sky> TYPE = new Type<>(ResourceLocation.parse("arcana:world_utility_sky"));
    /**
     * Writer and reader must keep the same field order. kind and phase each travel as one byte and
     * are read back unsigned, and the tick counts are sent as VarInts.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Sky> CODEC = StreamCodec.of((buffer, value) -> { buffer.writeResourceLocation(value.dimension); buffer.writeUUID(value.id); buffer.writeDouble(value.origin.x); buffer.writeDouble(value.origin.y); buffer.writeDouble(value.origin.z); buffer.writeByte(value.kind); buffer.writeBoolean(value.clearRain); buffer.writeLong(value.started); buffer.writeVarInt(value.chargeTicks); buffer.writeByte(value.phase); buffer.writeLong(value.transitionStart); buffer.writeVarInt(value.transitionTicks); buffer.writeLong(value.fromDay); buffer.writeLong(value.toDay); }, buffer -> new Sky(buffer.readResourceLocation(), buffer.readUUID(), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readUnsignedByte(), buffer.readBoolean(), buffer.readLong(), buffer.readVarInt(), buffer.readUnsignedByte(), buffer.readLong(), buffer.readVarInt(), buffer.readLong(), buffer.readLong()));

    /**
     * Every Sky, including one decoded from the network, needs a finite origin with squared length
     * at most 3.0E15, kind 0..2, chargeTicks 1..2400, phase 0..2 and transitionTicks 0..2400;
     * otherwise it throws IllegalArgumentException. started, transitionStart, fromDay and toDay
     * are not checked.
     */
    public Sky { Objects.requireNonNull(dimension); Objects.requireNonNull(id); Objects.requireNonNull(origin); if (!Double.isFinite(origin.lengthSqr()) || origin.lengthSqr() > 3.0E15D || kind < 0 || kind > 2 || chargeTicks < 1 || chargeTicks > 2400 || phase < 0 || phase > 2 || transitionTicks < 0 || transitionTicks > 2400) throw new IllegalArgumentException("Invalid world sky invocation"); }

    @Override public Type<Sky> type() { return TYPE; }
  }

  public record Applied(
      ResourceLocation dimension,
      UUID event,
      Vec3 position,
      int kind,
      int targetId,
      UUID target,
      float width,
      float height,
      boolean clearRain,
      long started)
      implements CustomPacketPayload {
    public static final Type<Applied> TYPE =
        new Type<>(ResourceLocation.parse("arcana:world_utility_applied"));
    /**
     * Field order must match the reader below; targetId is written as a VarInt, so -1 survives the
     * round trip.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Applied> CODEC =
        StreamCodec.of(
            (buffer, value) -> {
              buffer.writeResourceLocation(value.dimension);
              buffer.writeUUID(value.event);
              buffer.writeDouble(value.position.x);
              buffer.writeDouble(value.position.y);
              buffer.writeDouble(value.position.z);
              buffer.writeByte(value.kind);
              buffer.writeVarInt(value.targetId);
              buffer.writeUUID(value.target);
              buffer.writeFloat(value.width);
              buffer.writeFloat(value.height);
              buffer.writeBoolean(value.clearRain);
              buffer.writeLong(value.started);
            },
            buffer ->
                new Applied(
                    buffer.readResourceLocation(),
                    buffer.readUUID(),
                    new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                    buffer.readUnsignedByte(),
                    buffer.readVarInt(),
                    buffer.readUUID(),
                    buffer.readFloat(),
                    buffer.readFloat(),
                    buffer.readBoolean(),
                    buffer.readLong()));

    /**
     * Decoded effects face the same checks: a finite position with squared length at most 3.0E15,
     * kind 0..3, targetId at least -1, and finite width and height within 0..32.
     */
    public Applied {
      Objects.requireNonNull(dimension);
      Objects.requireNonNull(event);
      Objects.requireNonNull(position);
      Objects.requireNonNull(target);
      if (!Double.isFinite(position.lengthSqr())
          || position.lengthSqr() > 3.0E15D
          || kind < 0
          || kind > 3
          || targetId < -1
          || !Float.isFinite(width)
          || width < 0.0F
          || width > 32.0F
          || !Float.isFinite(height)
          || height < 0.0F
          || height > 32.0F)
        throw new IllegalArgumentException("Invalid world utility effect");
    }

    @Override
    public Type<Applied> type() {
      return TYPE;
    }
  }
}
