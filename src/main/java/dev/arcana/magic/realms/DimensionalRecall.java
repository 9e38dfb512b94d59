/*
 * Runs the dimensional recall spell across three ability stages. begin spawns a gate at the caster
 * and records the cast id, dimension, position, gate and mana paid, keyed by caster. release,
 * registered at common setup as the spell's event handler, consumes that record, closes the gate,
 * repeats validate, refuses if the caster moved, sends them home and spawns an arrival gate.
 * Failures in release refund the recorded mana and clear the cooldown. ended closes and refunds
 * any record release left behind.
 */
package dev.arcana.magic.realms;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.combat.CombatTag;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.progression.ExplorationAchievements;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "arcana")
public final class DimensionalRecall {
  public static final String SPELL = "arcana:dimensional_recall";

  /**
   * paid holds the activation cost as computed in begin, so refunds return exactly that amount.
   */
  private record Invocation(UUID cast, ResourceKey<Level> dimension, Vec3 from, UUID gate, double paid) {
  }

  /**
   * Keyed by caster UUID, so each caster has at most one pending invocation and a later begin
   * replaces the earlier record.
   */
  private static final Map<UUID, Invocation> INVOCATIONS = new ComboContext.CastMap<>();

  private DimensionalRecall() {
  }

  /**
   * The tier is clamped first, so tier 5 costs 100 and any tier at or below 0 costs 200.
   */
  public static int cost(int tier) {
    return switch (Math.clamp(tier, 0, 2)) {
      case 1 -> 150;
      case 2 -> 100;
      default -> 200;
    };
  }

  @SubscribeEvent
  public static void setup(FMLCommonSetupEvent event) {
    // Registration is queued with enqueueWork instead of running directly in the setup event.
    event.enqueueWork(() -> AbilityManager.INSTANCE.events().register(SPELL, DimensionalRecall::release));
  }

  /**
   * Other spell ids pass untouched; checks run in order: spell learned, travel allowed and not in
   * a prison realm, no combat tag, not in the overworld, then no active transit lock.
   */
  public static void validate(ServerPlayer player, String id) {
    if (!SPELL.equals(id)) return;
    if (!MagicServer.INSTANCE.profile(player).spells.contains(SPELL))
      throw Refusal.of("arcana.dimensional_recall.refusal.unlearned", ArcanaText.spell(SPELL));
    if (!RealmTravel.canTravel(player) || PrisonRealms.isPrison(player.level()))
      throw Refusal.of("arcana.dimensional_recall.refusal.state");
    Component combat = CombatTag.refusalText(player);
    if (combat != null) throw Refusal.of(combat);
    if (player.level().dimension().equals(Level.OVERWORLD))
      throw Refusal.of("arcana.dimensional_recall.refusal.overworld");
    // The transit lock is compared against overworld game time; a missing key reads as 0 and never
    // blocks.
    if (player.getPersistentData().getLong("arcana_realm_transit_until") > player.server.overworld().getGameTime())
      throw Refusal.of("arcana.dimensional_recall.refusal.settling");
  }

  public static void begin(AbilityInstance instance) {
    if (!SPELL.equals(instance.ability.definition().id())) return;
    ServerPlayer player = instance.caster;
    RealmGate gate = new RealmGate(RealmContent.GATE, player.level());
    // Gate lifetime is the timeline duration over cast speed, rounded up, plus 60 ticks; e.g.
    // duration 40 at speed 2 gives 80.
    gate.configure(3, player.getUUID(),
      (int) Math.ceil(instance.ability.timeline().duration() / instance.speed) + 60);
    gate.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0);
    // If the gate cannot spawn, no record exists for ended to refund, so mana and cooldown are
    // restored here before refusing.
    if (!player.serverLevel().addFreshEntity(gate)) {
      ManaPool.restore(player, ManaPool.activationCost(player, SpellEvolution.abilityMana(player, SPELL,
        instance.ability.definition().manaCost())));
      ManaPool.clearCooldown(player, SPELL);
      throw Refusal.of("arcana.dimensional_recall.refusal.no_path");
    }
    // Recorded only after the gate spawns, with the same cost formula used for the refund above.
    INVOCATIONS.put(player.getUUID(), new Invocation(instance.id, player.level().dimension(), player.position(),
      gate.getUUID(), ManaPool.activationCost(player,
      SpellEvolution.abilityMana(player, SPELL, instance.ability.definition().manaCost()))));
  }

  private static void release(AbilityInstance instance, AbilityDefinition.Action action, int tick) {
    ServerPlayer player = instance.caster;
    // Removing before checking consumes the record even when release refuses.
    var pending = INVOCATIONS.remove(player.getUUID());
    if (pending == null || !pending.cast().equals(instance.id))
      throw Refusal.of("arcana.dimensional_recall.refusal.unprepared");
    // The origin gate closes before any check, whether recall succeeds or fails.
    close(player, pending);
    try {
      validate(player, SPELL);
      // Any drift beyond half a block (0.25 squared) from the begin position, or a dimension
      // change, counts as moving.
      if (!player.level().dimension().equals(pending.dimension())
          || player.position().distanceToSqr(pending.from()) > 0.25D)
        throw Refusal.of("arcana.dimensional_recall.refusal.moved");
      if (!RealmTravel.recallHome(player))
        throw Refusal.of("arcana.dimensional_recall.refusal.no_landing");
      SpellMastery.award(player, SPELL, 3);
      ExplorationAchievements.award(player, "dimensional_recall");
      RealmGate arrival = new RealmGate(RealmContent.GATE, player.level());
      // The arrival gate uses 2 with a 48-tick lifetime and sits at the caster's position after
      // recall.
      arrival.configure(2, player.getUUID(), 48);
      arrival.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0);
      player.serverLevel().addFreshEntity(arrival);
    } catch (IllegalStateException failure) {
      refund(player, pending);
      throw failure;
    }
  }

  /**
   * A record still present here means release never consumed it, so the gate is closed and the
   * cast refunded.
   */
  public static void ended(AbilityInstance instance, AbilityState state) {
    if (!SPELL.equals(instance.ability.definition().id())) return;
    var pending = INVOCATIONS.remove(instance.caster.getUUID());
    if (pending == null) return;
    close(instance.caster, pending);
    refund(instance.caster, pending);
  }

  /**
   * The gate is looked up in the dimension where it was cast; a missing level or entity is
   * skipped.
   */
  private static void close(ServerPlayer player, Invocation pending) {
    ServerLevel level = player.server.getLevel(pending.dimension());
    if (level != null && level.getEntity(pending.gate()) instanceof RealmGate gate) gate.close();
  }

  private static void refund(ServerPlayer player, Invocation pending) {
    ManaPool.restore(player, pending.paid());
    ManaPool.clearCooldown(player, SPELL);
    MagicServer.INSTANCE.sync(player, false);
  }

  @SubscribeEvent
  public static void stop(ServerStoppedEvent event) { INVOCATIONS.clear(); }
}
