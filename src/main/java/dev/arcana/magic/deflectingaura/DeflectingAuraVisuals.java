/*
 * Defines two server-to-client payloads, Presence and Hit, and sends them to a player and to
 * everyone tracking that player. The server builds both payloads from the player's dimension,
 * entity id, UUID, profile soul color and clamped spell tier. A client installs consumers with
 * clientReceiver, and each received payload is handed to them through enqueueWork. When an
 * observer starts tracking a player whose absorbing or deflecting state is active, the observer is
 * sent that state. Both records check their fields in their compact constructors, so a bad value
 * throws when the payload is built on the server and when it is decoded on the client.
 */
package dev.arcana.magic.deflectingaura;

import dev.arcana.magic.absorbingaura.AbsorbingAura;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "arcana")
public final class DeflectingAuraVisuals {
  /**
   * Both receivers start as no-ops, so payloads that arrive before clientReceiver is called are
   * dropped; clientReceiver replaces them, and the handlers read the field at dispatch time.
   */
  private static Consumer<Presence> presenceReceiver = value -> {};
  private static Consumer<Hit> hitReceiver = value -> {};

  private DeflectingAuraVisuals() {}

  /**
   * Shared by both compact constructors: soulColor must fit in 24 bits (0 to 0xffffff), tier must
   * be 0, 1 or 2, and entityId must be non-negative; a null dimension or target also fails.
   */
  private static void validate(
      ResourceLocation dimension, int entityId, UUID target, int soulColor, int tier) {
    if (dimension == null
        || target == null
        || entityId < 0
        || soulColor < 0
        || soulColor > 0xffffff
        || tier < 0
        || tier > 2) {
      throw new IllegalArgumentException("Invalid deflection visual payload");
    }
  }

  /**
   * Rejects null, NaN, infinite values and any component whose magnitude exceeds 30,000,000; for
   * example (0, 64, 3.0E7) passes and (0, 64, 3.1E7) fails.
   */
  private static boolean finite(Vec3 vector) {
    return vector != null && coordinate(vector.x) && coordinate(vector.y) && coordinate(vector.z);
  }

  private static boolean coordinate(double value) {
    return Double.isFinite(value) && Math.abs(value) <= 30_000_000;
  }

  /**
   * Writes x, y, z in that order, which readVector relies on because Java evaluates the
   * constructor arguments left to right.
   */
  private static void writeVector(RegistryFriendlyByteBuf buffer, Vec3 value) {
    buffer.writeDouble(value.x);
    buffer.writeDouble(value.y);
    buffer.writeDouble(value.z);
  }

  private static Vec3 readVector(RegistryFriendlyByteBuf buffer) {
    return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
  }

  /** Installs the client-side handlers for received presence and hit payloads. */
  public static void clientReceiver(Consumer<Presence> presence, Consumer<Hit> hit) {
    presenceReceiver = Objects.requireNonNull(presence);
    hitReceiver = Objects.requireNonNull(hit);
  }

  @SubscribeEvent
  public static void register(RegisterPayloadHandlersEvent event) {
    // Both payloads are registered under version "1" and only for play-to-client; each handler
    // defers to enqueueWork so the receiver runs later on the client's main thread rather than
    // inside the network handler.
    var registrar = event.registrar("1");
    registrar.playToClient(
        Presence.TYPE,
        Presence.CODEC,
        (value, context) -> context.enqueueWork(() -> presenceReceiver.accept(value)));
    registrar.playToClient(
        Hit.TYPE, Hit.CODEC, (value, context) -> context.enqueueWork(() -> hitReceiver.accept(value)));
  }

  public static Presence state(ServerPlayer player, boolean active) {
    return state(player, active, false);
  }

  /**
   * The tier is read for the absorbing or the deflecting spell and clamped to 0..2 (a tier of 5
   * becomes 2, and -1 becomes 0), so tier never fails validate; the soul color is passed through
   * unchanged and throws if it is outside 0..0xffffff.
   */
  public static Presence state(ServerPlayer player, boolean active, boolean absorbing) {
    return new Presence(
        player.level().dimension().location(),
        player.getId(),
        player.getUUID(),
        active,
        MagicServer.INSTANCE.profile(player).soulColor,
        Math.clamp(
            SpellEvolution.tier(player, absorbing ? "arcana:absorbing_aura" : "arcana:deflecting_aura"), 0, 2),
        absorbing);
  }

  public static void presence(ServerPlayer player, boolean active) {
    // Goes to every player tracking this one and to the player itself.
    PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, state(player, active));
  }

  public static void presence(ServerPlayer player, boolean active, boolean absorbing) {
    PacketDistributor.sendToPlayersTrackingEntityAndSelf(
        player, state(player, active, absorbing));
  }

  public static void hit(ServerPlayer player, Vec3 at, Vec3 outgoing, long seed) {
    hit(player, at, outgoing, seed, false);
  }

  /**
   * Reuses state with active true so the hit carries the same dimension, id, color and tier as a
   * presence payload; the direction is normalized because the Hit constructor requires a squared
   * length between 0.99 and 1.01, which a zero-length direction cannot pass.
   */
  public static void hit(
      ServerPlayer player, Vec3 at, Vec3 direction, long seed, boolean absorbing) {
    Presence state = state(player, true, absorbing);
    PacketDistributor.sendToPlayersTrackingEntityAndSelf(
        player,
        new Hit(
            state.dimension,
            state.entityId,
            state.target,
            at,
            direction.normalize(),
            state.soulColor,
            state.tier,
            seed,
            absorbing));
  }

  @SubscribeEvent
  public static void tracking(PlayerEvent.StartTracking event) {
    if (event.getEntity() instanceof ServerPlayer observer
        && event.getTarget() instanceof ServerPlayer target) {
      // Absorbing takes precedence, so only one active state is sent to the observer.
      if (AbsorbingAura.active(target)) {
        PacketDistributor.sendToPlayer(observer, state(target, true, true));
      } else if (DeflectingAura.active(target)) {
        PacketDistributor.sendToPlayer(observer, state(target, true));
      }
    }
  }

  /**
   * Wire order is dimension, var-int id, UUID, active, int color, one tier byte, absorbing; the
   * decoder reads the byte unsigned, so tiers 0 to 2 round-trip unchanged.
   */
  public record Presence(
      ResourceLocation dimension,
      int entityId,
      UUID target,
      boolean active,
      int soulColor,
      int tier,
      boolean absorbing)
      implements CustomPacketPayload {
    public static final Type<Presence> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "deflecting_aura_presence"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Presence> CODEC =
        StreamCodec.of(
            (buffer, value) -> {
              buffer.writeResourceLocation(value.dimension);
              buffer.writeVarInt(value.entityId);
              buffer.writeUUID(value.target);
              buffer.writeBoolean(value.active);
              buffer.writeInt(value.soulColor);
              buffer.writeByte(value.tier);
              buffer.writeBoolean(value.absorbing);
            },
            buffer ->
                new Presence(
                    buffer.readResourceLocation(),
                    buffer.readVarInt(),
                    buffer.readUUID(),
                    buffer.readBoolean(),
                    buffer.readInt(),
                    buffer.readUnsignedByte(),
                    buffer.readBoolean()));

    /**
     * Leaves absorbing false.
     */
    public Presence(
        ResourceLocation dimension,
        int entityId,
        UUID target,
        boolean active,
        int soulColor,
        int tier) {
      this(dimension, entityId, target, active, soulColor, tier, false);
    }

    public Presence {
      // Also runs when CODEC decodes, so a malformed payload throws during decoding instead of
      // reaching the receiver.
      validate(dimension, entityId, target, soulColor, tier);
    }

    @Override
    public Type<Presence> type() {
      return TYPE;
    }
  }

  /**
   * Same identity, color and tier fields as Presence, plus the contact position, a unit direction
   * and a seed, encoded in declaration order with each vector as three doubles.
   */
  public record Hit(
      ResourceLocation dimension,
      int entityId,
      UUID target,
      Vec3 position,
      Vec3 direction,
      int soulColor,
      int tier,
      long seed,
      boolean absorbing)
      implements CustomPacketPayload {
    public static final Type<Hit> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "deflecting_aura_hit"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Hit> CODEC =
        StreamCodec.of(
            (buffer, value) -> {
              buffer.writeResourceLocation(value.dimension);
              buffer.writeVarInt(value.entityId);
              buffer.writeUUID(value.target);
              writeVector(buffer, value.position);
              writeVector(buffer, value.direction);
              buffer.writeInt(value.soulColor);
              buffer.writeByte(value.tier);
              buffer.writeLong(value.seed);
              buffer.writeBoolean(value.absorbing);
            },
            buffer ->
                new Hit(
                    buffer.readResourceLocation(),
                    buffer.readVarInt(),
                    buffer.readUUID(),
                    readVector(buffer),
                    readVector(buffer),
                    buffer.readInt(),
                    buffer.readUnsignedByte(),
                    buffer.readLong(),
                    buffer.readBoolean()));

    /**
     * Leaves absorbing false.
     */
    public Hit(
        ResourceLocation dimension,
        int entityId,
        UUID target,
        Vec3 position,
        Vec3 direction,
        int soulColor,
        int tier,
        long seed) {
      this(dimension, entityId, target, position, direction, soulColor, tier, seed, false);
    }

    public Hit {
      validate(dimension, entityId, target, soulColor, tier);
      // For example a direction of (0.6, 0.8, 0) has squared length 1.0 and passes, while (1, 1,
      // 0) has squared length 2 and throws.
      if (!finite(position)
          || !finite(direction)
          || direction.lengthSqr() < 0.99
          || direction.lengthSqr() > 1.01) {
        throw new IllegalArgumentException("Invalid deflection hit geometry");
      }
    }

    @Override
    public Type<Hit> type() {
      return TYPE;
    }
  }
}
