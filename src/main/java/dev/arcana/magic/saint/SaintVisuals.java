/*
 * Sends Saint spell visuals to clients as a single payload type. send, burst and end build an
 * Effect for each player in the level who is within 256 blocks of the origin or within 128 blocks
 * of any point. The record constructor checks every field range both when the server builds a
 * payload and when a client decodes one, and the codec caps the points at 256. On the client, the
 * registered handler queues the installed receiver to run under Guard. Until client() is called,
 * the receiver ignores every payload.
 */
package dev.arcana.magic.saint;

import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "arcana")
public final class SaintVisuals {
  /**
   * EFFECT is the label given to Guard for failures inside the receiver.
   */
  public static final String EFFECT = "Saint spell effects"; private static Consumer<Effect> receiver = effect -> {};
  private static boolean finite(Vec3 value) {
    // Rejects NaN and infinite values through lengthSqr, x or z values of 30,000,001 or more, and
    // y values of 4,096 or more in absolute value.
    return Double.isFinite(value.lengthSqr()) && Math.abs(value.x) < 30_000_001
        && Math.abs(value.z) < 30_000_001 && Math.abs(value.y) < 4_096;
  }
  private static void vec(RegistryFriendlyByteBuf buffer, Vec3 value) {
    buffer.writeDouble(value.x); buffer.writeDouble(value.y); buffer.writeDouble(value.z);
  }
  private static Vec3 vec(RegistryFriendlyByteBuf buffer) {
    return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
  }
  public static void client(Consumer<Effect> client) { receiver = Objects.requireNonNull(client); }

  @SubscribeEvent
  public static void register(RegisterPayloadHandlersEvent event) {
    // Payloads are registered under protocol version "1" and flow from server to client only.
    event.registrar("1").playToClient(Effect.TYPE, Effect.CODEC,
        (payload, context) -> context.enqueueWork(() -> Guard.run(EFFECT, () -> receiver.accept(payload))));
  }

  public static void send(ServerPlayer player, UUID id, UUID target, String spell, int phase, Vec3 origin,
      double radius, long born, int duration, List<Vec3> points) {
    // Mastery and tier are read again at send time rather than taken from a stored plan.
    int mastery = SpellMastery.level(player, spell); int tier = SpellEvolution.tier(player, spell);
    send(player.serverLevel(), player, id, target, spell, phase, origin, radius, born, duration, mastery, tier, points);
  }

  public static void send(ServerLevel level, ServerPlayer player, UUID id, UUID target, String spell, int phase,
      Vec3 origin, double radius, long born, int duration, int mastery, int tier, List<Vec3> points) {
    for (ServerPlayer viewer : level.players()) {
      // 65,536 is 256² and 16,384 is 128². A viewer 200 blocks from the origin (40,000) is sent
      // the payload.
      boolean near = viewer.distanceToSqr(origin) < 65_536.0
          || points.stream().anyMatch(point -> viewer.distanceToSqr(point) < 16_384.0);
      if (!near) continue;
      PacketDistributor.sendToPlayer(viewer, new Effect(level.dimension().location(), id, player.getUUID(),
          target == null ? NONE : target, SaintBalance.kind(spell), phase, mastery, tier, origin,
          radius, born, duration, points, SaintTargets.ally(player, viewer)));
    }
  }

  public static void burst(ServerPlayer player, String spell, Vec3 origin, double radius, List<Vec3> points) {
    // A burst is phase 2 with a fresh id and no target. It lasts 80 ticks for phoenix_mark, 48 for
    // chain_verdict and 36 otherwise.
    send(player, UUID.randomUUID(), null, spell, 2, origin, radius, player.level().getGameTime(),
        spell.equals("arcana:phoenix_mark") ? 80 : spell.equals("arcana:chain_verdict") ? 48 : 36, points);
  }

  /**
   * Takes an owner UUID instead of a player, so it runs with only a level. It is phase 3, starts
   * now, sets access to false for everyone, and lasts 60 ticks for phoenix_mark and 24 otherwise.
   */
  public static void end(ServerLevel level, UUID id, UUID owner, UUID target, String spell, Vec3 origin,
      double radius, int mastery, int tier, List<Vec3> points) {
    for (ServerPlayer viewer : level.players()) {
      boolean near = viewer.distanceToSqr(origin) < 65_536.0
          || points.stream().anyMatch(point -> viewer.distanceToSqr(point) < 16_384.0);
      if (!near) continue;
      PacketDistributor.sendToPlayer(viewer, new Effect(level.dimension().location(), id, owner,
          target == null ? NONE : target, SaintBalance.kind(spell), 3, mastery, tier, origin, radius,
          level.getGameTime(), spell.equals("arcana:phoenix_mark") ? 60 : 24, points, false));
    }
  }

  /**
   * Sent in place of a null target, because the codec always writes a UUID.
   */
  public static final UUID NONE = new UUID(0, 0);
  public record Effect(ResourceLocation dimension, UUID id, UUID owner, UUID target, int kind, int phase,
      int mastery, int tier, Vec3 origin, double radius, long born, int duration, List<Vec3> points,
      boolean access) implements CustomPacketPayload {

    public Effect {
      // Copying keeps later changes to the caller's list from altering the payload.
      points = List.copyOf(points);
      // The upper bounds keep kind, phase, mastery and tier small enough for the single signed
      // bytes the codec uses. An out-of-range field throws on either side.
      if (kind < 0 || kind > 8 || phase < 0 || phase > 6 || mastery < 0 || mastery > 10
          || tier < 0 || tier > 2 || duration < 1 || duration > 12_000
          || !Double.isFinite(radius) || radius < .05 || radius > 512
          || !finite(origin) || points.stream().anyMatch(point -> !finite(point)))
        throw new IllegalArgumentException("Invalid Saint effect");
    }

    public static final Type<Effect> TYPE = new Type<>(ResourceLocation.parse("arcana:saint_effect"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Effect> CODEC = StreamCodec.of((buffer, effect) -> {
      buffer.writeResourceLocation(effect.dimension); buffer.writeUUID(effect.id); buffer.writeUUID(effect.owner); buffer.writeUUID(effect.target);
      // Each of these values fits in one byte because of the constructor's ranges.
      buffer.writeByte(effect.kind); buffer.writeByte(effect.phase); buffer.writeByte(effect.mastery); buffer.writeByte(effect.tier);
      vec(buffer, effect.origin); buffer.writeDouble(effect.radius); buffer.writeLong(effect.born); buffer.writeVarInt(effect.duration);
      buffer.writeVarInt(effect.points.size()); effect.points.forEach(point -> vec(buffer, point)); buffer.writeBoolean(effect.access);
    }, buffer -> {
      ResourceLocation dimension = buffer.readResourceLocation(); UUID id = buffer.readUUID(); UUID owner = buffer.readUUID(); UUID target = buffer.readUUID();
      int kind = buffer.readByte(); int phase = buffer.readByte(); int mastery = buffer.readByte(); int tier = buffer.readByte();
      Vec3 origin = vec(buffer); double radius = buffer.readDouble(); long born = buffer.readLong(); int duration = buffer.readVarInt();
      // The point count is checked before any reading, so a bad count fails before 256 or more
      // vectors are read.
      int size = buffer.readVarInt(); if (size < 0 || size > 256) throw new IllegalArgumentException("Oversized Saint effect");
      ArrayList<Vec3> points = new ArrayList<>();
      for (int index = 0; index < size; index++) points.add(vec(buffer));
      return new Effect(dimension, id, owner, target, kind, phase, mastery, tier, origin, radius,
          born, duration, points, buffer.readBoolean());
    });
    public CustomPacketPayload.Type<Effect> type() { return TYPE; }
  }

  private SaintVisuals() {}
}
