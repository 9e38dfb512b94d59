/*
 * Runs a timed server-side contest in which a caster tries to take a demon eye from an aimed,
 * hostile player. refusal vets a cast and start then registers an Attempt in ACTIVE under the
 * victim's UUID. After that, tick (called with the current tick) and answer (fed by client
 * packets) drive it, and either one ends it through finish. If the victim enters the whole key
 * sequence within 140 ticks, they resist. Otherwise the timer completes and finish tries
 * EyeService.exchange. Escape, death, leaving, a level change or unequipping the eye interrupts
 * the contest.
 */
package dev.arcana.magic.eyes;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.combat.CombatTag;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

final class EyeChange {
  /**
   * A null stack means the eye is set on the victim; otherwise it names the inventory stack
   * holding it.
   */
  private record Prey(String eye, ItemStack stack) {}

  private static final class Attempt {
    final UUID id = UUID.randomUUID();
    final UUID caster;
    final UUID victim;
    final UUID visual;
    final Prey prey;
    /**
     * Each key is 0 to 3; answer rewrites these entries in place when a guess is wrong.
     */
    final List<Integer> keys;
    final long start;
    final boolean impossible;
    int progress;
    long last;

    Attempt(ServerPlayer p, ServerPlayer target, Prey prey) {
      caster = p.getUUID();
      victim = target.getUUID();
      this.prey = prey;
      start = NewEyePowers.now(p);
      // Allows an answer on the very first tick of the challenge.
      last = start - 2L;
      double a = DemonEyeExpansion.ep(p), b = DemonEyeExpansion.ep(target);
      // When the caster's power overwhelms the victim, answers are still rate-limited but never
      // advance, so only the timer or an interruption can end it.
      impossible = NewEyeRules.overwhelming(a, b);
      keys = new ArrayList<>();
      for (int i = 0; i < NewEyeRules.sequenceLength(a, b); i++) keys.add(p.getRandom().nextInt(4));
      visual = NewEyePowers.visual(p, target, 10, 141, Eyes.get("change").color());
    }
  }

  // Running attempts, keyed by the victim's UUID.
  private static final Map<UUID, Attempt> ACTIVE = new HashMap<>();

  /**
   * Prefers the victim's first non-empty, non-ancient set eye, then the first authentic,
   * non-ancient eye item in the inventory; returns null when neither exists.
   */
  private static Prey prey(ServerPlayer p) {
    EyeState state = EyeService.state(p);
    for (String eye : state.set) if (!eye.isEmpty() && !Eyes.get(eye).ancient()) return new Prey(eye, null);
    for (int slot = 0; slot < p.getInventory().getContainerSize(); slot++) {
      ItemStack stack = p.getInventory().getItem(slot);
      if (stack.getItem() instanceof EyeItem item && !Eyes.get(item.eye()).ancient()
          && NewEyePowers.authentic(p, stack)) return new Prey(item.eye(), stack);
    }
    return null;
  }

  @Nullable
  static Component refusal(ServerPlayer p) {
    if (!(DemonEyeExpansion.aimed(p, 12) instanceof ServerPlayer target)
        || !NewEyePowers.hostile(p, target, 12))
      return ArcanaText.tr("arcana.eye.change.refusal.aim");
    if (ACTIVE.containsKey(target.getUUID())
        || ACTIVE.values().stream().anyMatch(a -> a.caster.equals(p.getUUID())))
      return ArcanaText.tr("arcana.eye.change.refusal.underway");
    Prey prey = prey(target);
    if (prey == null) return ArcanaText.tr("arcana.eye.change.refusal.no_prey");
    if (EyeService.state(p).known.contains(prey.eye))
      return ArcanaText.tr("arcana.eye.change.refusal.known");
    return EyeLimits.refusalText(p, prey.eye, "change");
  }

  static void start(ServerPlayer p) {
    // Relies on refusal having passed on the same tick, so the cast and the prey are re-read
    // without checks.
    ServerPlayer target = (ServerPlayer) DemonEyeExpansion.aimed(p, 12);
    Attempt attempt = new Attempt(p, target, prey(target));
    ACTIVE.put(target.getUUID(), attempt);
    CombatTag.tag(p, target);
    send(target, attempt, attempt.start);
    target.sendSystemMessage(ArcanaText.tr("arcana.eye.change.challenged"));
  }

  static void answer(ServerPlayer target, NewEyePackets.Answer answer) {
    Attempt a = ACTIVE.get(target.getUUID());
    long now = NewEyePowers.now(target);
    // Matching the step rejects stale or duplicated packets. Requiring two ticks since the last
    // accepted answer limits the victim to one answer every other tick.
    if (a == null || !a.id.equals(answer.session()) || a.progress != answer.step()
        || now - a.start >= 140L || now - a.last < 2L) return;
    a.last = now;
    if (a.impossible) return;
    // A wrong key resets progress and reshuffles the whole sequence.
    if (a.keys.get(a.progress) != answer.key()) {
      a.progress = 0;
      for (int i = 0; i < a.keys.size(); i++) a.keys.set(i, target.getRandom().nextInt(4));
    } else a.progress++;
    // For example, with four keys, a correct answer at progress 3 makes progress 4 and ends the
    // contest as resisted, with no swap.
    if (a.progress >= a.keys.size()) finish(target.server, a, false,
        ArcanaText.tr("arcana.eye.change.resisted")); else send(target, a, now);
  }

  static void tick(MinecraftServer server, long now) {
    // Iterates a copy because finish removes entries from ACTIVE.
    for (Attempt a : List.copyOf(ACTIVE.values())) {
      ServerPlayer p = server.getPlayerList().getPlayer(a.caster);
      ServerPlayer target = server.getPlayerList().getPlayer(a.victim);
      if (p == null || target == null || !p.isAlive() || !target.isAlive() || p.level() != target.level()
          || !NewEyePowers.equipped(p, "change")) {
        finish(server, a, false, ArcanaText.tr("arcana.eye.change.interrupted"));
      } else if (NewEyeRules.escape(now - a.start, target.distanceToSqr(p))) {
        finish(server, a, false, ArcanaText.tr("arcana.eye.change.escaped"));
      } else {
        // From 40 ticks on, the combat tag is refreshed every tick.
        if (now - a.start >= 40L) CombatTag.tag(p, target);
        if (now - a.start >= 140L) finish(server, a, true,
            ArcanaText.tr("arcana.eye.change.completed"));
        else if ((now - a.start) % 10L == 0L) send(target, a, now);
      }
    }
  }

  private static void send(ServerPlayer target, Attempt a, long now) {
    // Sends ticks left to the 140 deadline and to the 40 mark, both floored at 0; at elapsed 25
    // these are 115 and 15.
    PacketDistributor.sendToPlayer(target, new NewEyePackets.Challenge(a.id, a.keys, a.progress,
        (int) Math.max(0, 140 - (now - a.start)), (int) Math.max(0, 40 - (now - a.start)),
        a.impossible));
  }

  private static void finish(
      MinecraftServer server, Attempt a, boolean swap, Component message) {
    // The entry is removed first, so a later tick or answer for this attempt finds nothing.
    ACTIVE.remove(a.victim);
    ArtsVisuals.finish(a.visual, 30);
    ServerPlayer p = server.getPlayerList().getPlayer(a.caster);
    ServerPlayer target = server.getPlayerList().getPlayer(a.victim);
    boolean done = swap && p != null && target != null
        && EyeService.exchange(p, target, a.prey.eye, a.prey.stack);
    // A swap that was due but could not happen replaces the message. A caster who succeeded gets
    // no cooldown or message here.
    if (swap && !done) message = ArcanaText.tr("arcana.eye.change.interrupted_swap");
    if (p != null && !done) {
      // The cooldown is 7200 ticks.
      ManaPool.cooldown(p, Eyes.get("change").ability(), 7200);
      p.displayClientMessage(message, true);
    }
    if (target != null) {
      // An empty challenge closes the victim's prompt.
      PacketDistributor.sendToPlayer(target,
          new NewEyePackets.Challenge(a.id, List.of(), 0, 0, 0, false));
      target.displayClientMessage(message, true);
    }
  }

  /**
   * Ends, as interrupted, every contest where the UUID is caster or victim; nothing happens while
   * no server is running.
   */
  static void forget(UUID p) {
    for (Attempt a : List.copyOf(ACTIVE.values())) {
      if (!a.caster.equals(p) && !a.victim.equals(p)) continue;
      MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
      if (server != null) {
        finish(server, a, false, ArcanaText.tr("arcana.eye.change.interrupted"));
      }
    }
  }

  /**
   * Drops every contest with no messages, packets or cooldowns, only ending their visuals.
   */
  static void clear() {
    for (Attempt a : ACTIVE.values()) ArtsVisuals.finish(a.visual, 30);
    ACTIVE.clear();
  }

  /**
   * Looks up the contest by victim UUID, so a caster's own UUID reports it as inactive.
   */
  static java.util.Map<String, Object> debug(ServerPlayer p) {
    Attempt a = ACTIVE.get(p.getUUID());
    return a == null
        ? java.util.Map.of("active", false)
        : java.util.Map.of(
            "active", true,
            "session", a.id.toString(),
            "keys", a.keys,
            "progress", a.progress,
            "impossible", a.impossible);
  }
}
