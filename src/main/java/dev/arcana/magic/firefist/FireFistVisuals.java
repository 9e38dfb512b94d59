/*
 * Sends Fire Fist's visual state from server to clients as two play-to-client payloads. Presence
 * says whether a player's fist is lit, and at which tier and mastery level. Punch describes one
 * hit's position, direction, kind, charge and seed. Presence goes to players tracking the caster
 * through FireNet, Punch goes to players within 48 blocks, and a viewer who starts tracking an
 * active player receives a Presence directly. On the client, each packet is queued onto the main
 * thread and passed to receivers that clientReceivers installs and that default to doing nothing.
 */
package dev.arcana.magic.firefist;

import dev.arcana.magic.fire.FireNet;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.util.Guard;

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
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Fire Fist's bounded client broadcasts for presence and punch effects. */
@EventBusSubscriber(modid = "arcana")
public final class FireFistVisuals {
  /**
   * Punch kinds, sent as one byte; Punch's constructor accepts only 0 through 5, so adding a kind
   * means widening that check too.
   */
  public static final int PUNCH = 0, CRIT = 1, FLARE = 2, IGNITE = 3, SPARK = 4, STEAM = 5;
  /**
   * No-op defaults, so packets that arrive before clientReceivers is called are dropped instead of
   * hitting a null receiver.
   */
  private static Consumer<Presence> presenceReceiver = value -> { };
  private static Consumer<Punch> punchReceiver = value -> { };

  private FireFistVisuals() { }

  public static void clientReceivers(Consumer<Presence> presence, Consumer<Punch> punch) {
    // Both receivers are replaced together, and requireNonNull rejects a null receiver.
    presenceReceiver = Objects.requireNonNull(presence);
    punchReceiver = Objects.requireNonNull(punch);
  }

  @SubscribeEvent
  public static void register(RegisterPayloadHandlersEvent event) {
    // Both payloads register under version "1"; each writer and reader pair below must stay
    // matched field for field.
    PayloadRegistrar registrar = event.registrar("1");
    registrar.playToClient(Presence.TYPE, Presence.CODEC, (value, context) ->
        context.enqueueWork(() -> Guard.run("Fire Fist (effects)", () -> presenceReceiver.accept(value))));
    registrar.playToClient(Punch.TYPE, Punch.CODEC, (value, context) ->
        context.enqueueWork(() -> Guard.run("Fire Fist (effects)", () -> punchReceiver.accept(value))));
  }

  static void presence(ServerPlayer player, boolean active, boolean ignite) {
    // sendPresence performs the same send without the Guard.run wrapper.
    Guard.run("Fire Fist", player, () -> sendPresence(player, active, ignite));
  }

  static void sendPresence(ServerPlayer player, boolean active, boolean ignite) {
    FireNet.tracking(player, value(player, active, ignite));
  }

  private static Presence value(ServerPlayer player, boolean active, boolean ignite) {
    // ignite is sent only while active, matching the Presence constructor's rule. Tier and level
    // pass through FireFistBalance, and the constructor accepts only 0 to 2 and 0 to 10.
    return new Presence(player.level().dimension().location(), player.getId(), player.getUUID(),
        active, ignite && active, FireFistBalance.tier(SpellEvolution.tier(
            player, "arcana:fire_fist")), FireFistBalance.level(SpellMastery.level(player, "arcana:fire_fist")));
  }

  static void punch(ServerLevel level, ServerPlayer player, Vec3 at, Vec3 dir, int kind, int tier,
      double charge, long seed) {
    // Bad coordinates or a direction too short to normalize end the call quietly, instead of
    // letting the Punch constructor throw.
    if (!FireNet.coordinate(at) || dir == null || !FireNet.coordinate(dir)
        || dir.lengthSqr() < 1.0E-8) return;
    // With no excluded player, the caster also receives the packet when within range. The
    // direction is normalized so it fits the constructor's squared-length band of 0.98 to 1.02.
    PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 48.0,
        new Punch(level.dimension().location(), player.getId(), player.getUUID(), at,
            dir.normalize(), kind, FireFistBalance.tier(tier), (float) FireFistBalance.charge(charge), seed));
  }

  @SubscribeEvent
  public static void tracking(PlayerEvent.StartTracking event) {
    // Handles only one player starting to track another player; other entity pairs return early.
    if (!(event.getEntity() instanceof ServerPlayer viewer)
        || !(event.getTarget() instanceof ServerPlayer target)) return;
    Guard.run("Fire Fist", viewer, () -> {
      // Lets a player who comes into range see an already lit fist; ignite is sent as false.
      if (FireFist.active(target)) PacketDistributor.sendToPlayer(viewer, value(target, true, false));
    });
  }

  public record Presence(ResourceLocation dimension, int entityId, UUID player, boolean active,
      boolean ignite, int tier, int level) implements CustomPacketPayload {
    public static final Type<Presence> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
        "arcana", "fire_fist_presence"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Presence> CODEC = StreamCodec.of(
        (b, v) -> {
          // Fields are written in declaration order. Tier and level go out as single bytes and are
          // read back unsigned, so any value from 0 to 255 decodes and the constructor then
          // rejects values above its limits.
          b.writeResourceLocation(v.dimension); b.writeVarInt(v.entityId); b.writeUUID(v.player);
          b.writeBoolean(v.active); b.writeBoolean(v.ignite); b.writeByte(v.tier); b.writeByte(v.level);
        },
        b -> new Presence(b.readResourceLocation(), b.readVarInt(), b.readUUID(), b.readBoolean(),
            b.readBoolean(), b.readUnsignedByte(), b.readUnsignedByte()));

    public Presence {
      // Runs both when the server builds a record and when the codec decodes one, so an
      // out-of-range packet throws during decoding instead of producing a record.
      if (dimension == null || player == null || entityId < 0 || tier < 0 || tier > 2
          || level < 0 || level > 10 || ignite && !active)
        throw new IllegalArgumentException("Invalid fire fist presence");
    }

    @Override
    public Type<Presence> type() {
      return TYPE;
    }
  }

  public record Punch(ResourceLocation dimension, int entityId, UUID player, Vec3 at, Vec3 direction,
      int kind, int tier, float charge, long seed) implements CustomPacketPayload {
    public static final Type<Punch> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
        "arcana", "fire_fist_punch"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Punch> CODEC = StreamCodec.of(
        (b, v) -> {
          b.writeResourceLocation(v.dimension); b.writeVarInt(v.entityId); b.writeUUID(v.player);
          // Position keeps double precision while direction is narrowed to floats, so the decoded
          // direction may be slightly off unit length; the constructor's 0.98 to 1.02 band absorbs
          // that.
          b.writeDouble(v.at.x); b.writeDouble(v.at.y); b.writeDouble(v.at.z);
          b.writeFloat((float) v.direction.x); b.writeFloat((float) v.direction.y);
          b.writeFloat((float) v.direction.z); b.writeByte(v.kind); b.writeByte(v.tier);
          b.writeFloat(v.charge); b.writeLong(v.seed);
        },
        b -> new Punch(b.readResourceLocation(), b.readVarInt(), b.readUUID(),
            new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
            new Vec3(b.readFloat(), b.readFloat(), b.readFloat()), b.readUnsignedByte(),
            b.readUnsignedByte(), b.readFloat(), b.readLong()));

    public Punch {
      // The charge must be finite and from 0 to 1. On the server, punch passes it through
      // FireFistBalance.charge before building the record.
      if (dimension == null || player == null || entityId < 0 || !FireNet.coordinate(at)
          || direction == null || !FireNet.coordinate(direction)
          || direction.lengthSqr() < 0.98 || direction.lengthSqr() > 1.02
          || kind < 0 || kind > 5 || tier < 0 || tier > 2
          || !Float.isFinite(charge) || charge < 0 || charge > 1)
        throw new IllegalArgumentException("Invalid fire fist punch");
    }

    @Override
    public Type<Punch> type() {
      return TYPE;
    }
  }
}
