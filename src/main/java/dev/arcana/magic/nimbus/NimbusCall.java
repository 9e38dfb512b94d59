package dev.arcana.magic.nimbus;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsRiding;
import dev.arcana.magic.combat.CombatTag;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Call the Flying Nimbus: casting summons the cloud; casting again while riding sends it away. The cast is
 * refused while in combat or while a called cloud is still on its way.
 */
@EventBusSubscriber(modid = "arcana")
public final class NimbusCall {
  public static final String SPELL = "arcana:call_nimbus";
  public static final int STYLE = 1602;

  public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0, NimbusCall::check, NimbusCall::release);

  /**
   * Server-side map from player UUID to their latest cloud; it is cleared on logout and server
   * stop.
   */
  private static final Map<UUID, Nimbus> OUT = new HashMap<>();

  static {
    ArtsRiding.register(SPELL, NimbusCall::rides);
  }

  private NimbusCall() {
  }

  /** The cloud the player is riding, or null. */
  public static @Nullable Nimbus riding(ServerPlayer player) {
    return player.getVehicle() instanceof Nimbus nimbus ? nimbus : null;
  }

  public static boolean rides(ServerPlayer player) {
    return riding(player) != null;
  }

  /** The cloud tracked for this player, forgotten once removed, departing or refusing. */
  private static @Nullable Nimbus out(ServerPlayer player) {
    Nimbus nimbus = OUT.get(player.getUUID());
    // Stale entries are pruned lazily on read instead of when the cloud changes state.
    if (nimbus != null && (nimbus.isRemoved() || nimbus.state() == Nimbus.DEPARTING || nimbus.state() == Nimbus.REFUSING)) {
      OUT.remove(player.getUUID()); // dispersing or gone: a new call replaces it
      return null;
    }
    return nimbus;
  }

  private static void check(ServerPlayer player, ArtsCast cast) {
    if (rides(player)) {
      // check returns here for riders, so release's own call to check cannot refuse a send-off.
      return; // casting while riding sends the cloud away in release, with no checks
    }
    int left = CombatTag.seconds(player);
    if (left > 0) {
      throw Refusal.of("arcana.nimbus.refusal.combat", ArcanaText.num(left));
    }
    var nimbus = out(player);
    if (nimbus != null && nimbus.coming()) {
      throw Refusal.of("arcana.nimbus.refusal.coming");
    }
  }

  private static void release(ServerPlayer player, ArtsCast cast) {
    Nimbus ridden = riding(player);
    if (ridden != null) { // casting while riding sends the cloud away
      ridden.leave();
      // Forgets the cloud right away so the next cast can call a new one.
      OUT.remove(player.getUUID());
      return;
    }
    // Run again at release because combat or an incoming cloud may have changed since the first
    // check.
    check(player, cast);
    ServerLevel level = player.serverLevel();
    Nimbus nimbus = Nimbus.called(level, player);
    // If the spawn fails the refusal is thrown before tracking, so OUT never holds an unadded
    // cloud.
    if (!level.addFreshEntity(nimbus)) {
      throw Refusal.of("arcana.nimbus.refusal.no_room");
    }
    OUT.put(player.getUUID(), nimbus);
    player.displayClientMessage(
        ArcanaText.tr("arcana.nimbus.called").withStyle(style -> style.withColor(0xFFD23A).withBold(true)), true);
  }

  /** Tracks the cloud as this player's once they have boarded it. */
  static void onBoard(ServerPlayer player, Nimbus nimbus) {
    // Reboarding replaces whatever was tracked, keeping one entry per player.
    OUT.put(player.getUUID(), nimbus);
  }

  /**
   * Sends the player's ridden cloud away without a leap and shows the reason; returns false when the player is
   * not riding a cloud.
   */
  public static boolean ground(ServerPlayer player, Component why) {
    var nimbus = riding(player);
    if (nimbus == null) {
      return false;
    }
    Guard.run(Nimbus.FEATURE, player, () -> {
      nimbus.leave(false);
      player.displayClientMessage(why, true);
    });
    return true;
  }

  /** Plain-text variant; a null reason shows an empty message. */
  public static boolean ground(ServerPlayer player, String why) {
    return ground(player, Component.literal(why == null ? "" : why));
  }

  @SubscribeEvent
  public static void left(PlayerEvent.PlayerLoggedOutEvent event) {
    // remove first, so a failure in leave still leaves no entry behind.
    Nimbus nimbus = OUT.remove(event.getEntity().getUUID());
    if (nimbus != null && !nimbus.isRemoved()) {
      Guard.run(Nimbus.FEATURE, nimbus::leave); // the cloud leaves when its friend logs out
    }
  }

  @SubscribeEvent
  public static void stopped(ServerStoppedEvent event) {
    OUT.clear();
  }

  /** Diagnostic values for the player and their cloud. */
  public static Map<String, Object> debug(ServerPlayer player) {
    Nimbus nimbus = out(player);
    var read = new LinkedHashMap<String, Object>();
    read.put("pureHeart", PureHeart.of(player));
    read.put("aggressor", PureHeart.aggressor(player));
    read.put("riding", rides(player));
    // -1 and 0 mark that no cloud is tracked.
    read.put("state", nimbus == null ? -1 : nimbus.state());
    read.put("inState", nimbus == null ? 0 : nimbus.inState());
    read.put("distance", nimbus == null ? -1.0 : Math.round(nimbus.distanceTo(player) * 10) / 10.0);
    return read;
  }
}
