/*
 * Prepares and carries out the Saint spell family in two stages, keyed by the caster's UUID.
 * validate checks the chosen target or travel path and stores a Plan in a shared per-player map.
 * begin sends a start visual for a matching plan, and the release handler registered at setup
 * takes the plan, rechecks reach and hands off to the spell's own handler, giving back mana and
 * cooldown if that handler throws IllegalStateException. cancel and ended drop a pending plan with
 * an end visual, and the map is emptied when the server stops. validate must run before release,
 * or release refuses with not_prepared.
 */
package dev.arcana.magic.saint;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.beginner.BeginnerTargets;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.Refusal;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "arcana")
public final class SaintSpells {
  /**
   * Holds at most one pending plan per caster: validate replaces it, and release and cancel remove
   * it.
   */
  private static final Map<UUID, Plan> PLANS = new ComboContext.CastMap<>();

  private SaintSpells() {}

  @SubscribeEvent
  public static void setup(FMLCommonSetupEvent event) {
    // Registration is deferred through enqueueWork, and every id in SaintBalance.SPELLS gets
    // release as its action handler.
    event.enqueueWork(() -> SaintBalance.SPELLS.forEach(id -> AbilityManager.INSTANCE.events().register(id, SaintSpells::release)));
  }

  /**
   * Does nothing for ids outside the family. paid goes through abilityMana and activationCost to
   * give the amount stored for a refund.
   */
  public static void validate(ServerPlayer player, String id, int paid) {
    if (!SaintBalance.SPELLS.contains(id)) return;
    // Any earlier unreleased plan is cancelled first, so its end visual is sent before the new
    // plan overwrites it.
    cancel(player);
    int mastery = SpellMastery.level(player, id);
    int tier = SpellEvolution.tier(player, id);
    double range = SaintBalance.range(id, mastery);
    Vec3 at = player.position();
    UUID target = null;
    List<Vec3> path = List.of();

    if (id.equals("arcana:chain_verdict") || id.equals("arcana:tidal_prison") || id.equals("arcana:phoenix_mark")) {
      LivingEntity selected = null;
      // For phoenix_mark, sneaking or the combo self flag skips the ray target, and the caster is
      // then used. With no one hit in range, phoenix_mark also falls back to the caster.
      boolean self = player.isShiftKeyDown() || ComboContext.self(player);
      if (!self || !id.equals("arcana:phoenix_mark")) selected = BeginnerTargets.living(player, range);
      if (selected == null && id.equals("arcana:phoenix_mark")) selected = player;
      // phoenix_mark needs an ally and the other two spells need an enemy, and each has its own
      // refusal key.
      if (selected == null || (id.equals("arcana:phoenix_mark") ? !SaintTargets.ally(player, selected) : !SaintTargets.enemy(player, selected)))
        throw Refusal.of(id.equals("arcana:phoenix_mark") ? "arcana.saint.phoenix_mark.invalid_target" : "arcana.saint.invalid_enemy");
      target = selected.getUUID();
      at = selected.position();
    } else if (id.equals("arcana:thunder_rail") || id.equals("arcana:phase_corridor"))
      path = SaintTravel.prepare(player, id, mastery, tier);
    else if (id.equals("arcana:cavern_illumination")) CavernLight.validate(player);
    // A fresh random id ties together every visual packet of this one cast.
    PLANS.put(player.getUUID(), new Plan(UUID.randomUUID(), id, mastery, tier, at, target, path,
        ManaPool.activationCost(player, SpellEvolution.abilityMana(player, id, paid))));
  }

  public static void begin(AbilityInstance instance) {
    Plan plan = PLANS.get(instance.caster.getUUID());
    // The start visual is sent only when the stored plan belongs to this ability. It is phase 0,
    // lifted 0.06 above the feet, radius 2.6, lasts 32 ticks, and carries the look direction as
    // its only point.
    if (plan != null && plan.spell.equals(instance.ability.definition().id()))
      SaintVisuals.send(instance.caster, plan.id, plan.target, plan.spell, 0,
          instance.caster.position().add(0, .06, 0), 2.6, instance.caster.level().getGameTime(), 32, List.of(instance.caster.getLookAngle()));
  }

  private static void release(AbilityInstance instance, AbilityDefinition.Action action, int tick) {
    ServerPlayer player = instance.caster;
    // The plan is removed before any check, so it is used once even when the cast is refused.
    Plan plan = PLANS.remove(player.getUUID());
    if (plan == null || !plan.spell.equals(action.handler()))
      throw Refusal.of("arcana.saint.not_prepared");
    try {
      // The target is found again by UUID and becomes null if it left the level or is not living.
      LivingEntity target = plan.target == null ? null : player.serverLevel().getEntity(plan.target) instanceof LivingEntity living ? living : null;
      // Reach allows 2 blocks more than the spell range. With range 10 the limit is 12² = 144 in
      // squared distance. Line of sight is skipped when the target is the caster.
      if (plan.target != null && (target == null || !target.isAlive() || target.distanceToSqr(player) > Math.pow(SaintBalance.range(plan.spell, plan.mastery) + 2, 2) || target != player && !player.hasLineOfSight(target)))
        throw Refusal.of("arcana.saint.out_of_reach");
      switch (plan.spell) {
        case "arcana:air_bastion", "arcana:mirror_ward" -> SaintWards.start(player, plan);
        case "arcana:tidal_prison" -> SaintCombat.prison(player, target, plan);
        case "arcana:phoenix_mark" -> SaintWards.mark(player, target, plan);
        case "arcana:thunder_rail", "arcana:phase_corridor" -> SaintTravel.start(player, plan);
        case "arcana:radiant_lances" -> SaintCombat.lances(player, plan);
        case "arcana:chain_verdict" -> SaintCombat.chain(player, target, plan);
        case "arcana:cavern_illumination" -> CavernLight.start(player, plan);
        default -> { }
      }
    } catch (IllegalStateException rejected) {
      // Refund the cast when the spell could not be carried out
      ManaPool.restore(player, plan.paid); ManaPool.clearCooldown(player, plan.spell);
      // The client is synced after the refund, and the exception is thrown again so the caller
      // still sees the refusal.
      MagicServer.INSTANCE.sync(player, false); throw rejected;
    }
  }

  public static void cancel(ServerPlayer player) {
    Plan plan = PLANS.remove(player.getUUID());
    // The end visual is phase 3 and lasts 10 ticks at the caster's current position.
    if (plan != null) SaintVisuals.send(player, plan.id, plan.target, plan.spell, 3, player.position(),
        2.6, player.level().getGameTime(), 10, List.of());
  }

  public static void ended(AbilityInstance instance, AbilityState state) {
    if (SaintBalance.SPELLS.contains(instance.ability.definition().id())) cancel(instance.caster);
  }

  public static void clear() { PLANS.clear(); }
  @SubscribeEvent public static void stopped(ServerStoppedEvent event) { clear(); }
  public static Map<String, Object> debug(ServerPlayer player) { return Map.of(
      "wards", SaintWards.debug(player), "combat", SaintCombat.debug(player),
      "travel", SaintTravel.debug(player), "cave", CavernLight.debug(player)); }
  /**
   * paid is the activation cost put back when release fails.
   */
  public record Plan(UUID id, String spell, int mastery, int tier, Vec3 at, UUID target, List<Vec3> path, double paid) { }
}
