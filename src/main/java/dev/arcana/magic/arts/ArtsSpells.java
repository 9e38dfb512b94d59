/*
 * Keeps the catalogue of Arcana Arts spells and carries each cast from aiming to release. validate
 * resolves the target, runs the spell's own check and stores one plan per caster, begin shows the
 * wind-up, and the release handler registered at setup takes the plan back out, re-checks reach
 * and runs the spell. If the release throws an IllegalStateException, the mana and cooldown are
 * refunded. A server tick handler separately shows wind-ups for a fixed set of held spells. The
 * plan and chant maps are static shared state, cleared when the server stops.
 */
package dev.arcana.magic.arts;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.ancient.AncientCity;
import dev.arcana.magic.arts.advanced.AdvancedArts;
import dev.arcana.magic.arts.anchor.SpatialAnchor;
import dev.arcana.magic.arts.bulwark.Bulwark;
import dev.arcana.magic.arts.cosmicflight.CosmicFlight;
import dev.arcana.magic.arts.counter.Counterspell;
import dev.arcana.magic.arts.disguise.Disguise;
import dev.arcana.magic.arts.dispel.Dispel;
import dev.arcana.magic.arts.dragon.DragonRebirth;
import dev.arcana.magic.arts.emperor.EmperorArts;
import dev.arcana.magic.arts.gate.WorldGate;
import dev.arcana.magic.arts.god.GodArts;
import dev.arcana.magic.arts.godtier.GodTierArts;
import dev.arcana.magic.arts.healingcircle.HealingCircle;
import dev.arcana.magic.arts.intermediate.IntermediateArts;
import dev.arcana.magic.arts.judgement.JudgementCircle;
import dev.arcana.magic.arts.lodestar.LodestarSeal;
import dev.arcana.magic.arts.maelstrom.Maelstrom;
import dev.arcana.magic.arts.newspells.NewSpells;
import dev.arcana.magic.arts.oresight.OreSight;
import dev.arcana.magic.arts.planetary.PlanetaryDevastation;
import dev.arcana.magic.arts.quick.QuickArts;
import dev.arcana.magic.arts.radiation.RadiationArts;
import dev.arcana.magic.arts.rapture.HomingRapture;
import dev.arcana.magic.arts.shadowtraining.ShadowTraining;
import dev.arcana.magic.arts.soulchain.SoulChain;
import dev.arcana.magic.arts.sympathy.SympathyStrike;
import dev.arcana.magic.arts.tradewind.TradeWind;
import dev.arcana.magic.arts.transposition.Transposition;
import dev.arcana.magic.arts.unique.PastCasting;
import dev.arcana.magic.arts.unique.UniqueArts;
import dev.arcana.magic.arts.whistle.WhistlingArrow;
import dev.arcana.magic.arts.wrath.Wrath;
import dev.arcana.magic.arts.xprecall.ExperienceRecall;
import dev.arcana.magic.candy.CandyCritters;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.desert.DesertWorms;
import dev.arcana.magic.eyes.EyeIsolation;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.spirit.HollowWraiths;
import dev.arcana.magic.spirit.StormveilSteppe;
import dev.arcana.magic.team.AllianceService;
import dev.arcana.text.ArgRefusal;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Coordinates every Arcana Arts spell: planning, release and visuals. */
@EventBusSubscriber(modid = "arcana")
public final class ArtsSpells {
    /**
     * Label passed to Guard.run around the tick handler.
     */
    public static final String FEATURE = "Arcana Arts";

    /**
     * Stays null until the first arts() call builds it from ArtsCatalog. It is kept in catalogue
     * order.
     */
    private static Map<String, Art> arts;
    /**
     * Holds at most one pending plan per caster UUID; storing a new plan replaces the old one.
     */
    private static final Map<UUID, ArtsCast> PLANS = new ComboContext.CastMap<>();

    /**
     * Built lazily on first use. If two catalogue entries share an id, the second put returns the
     * first entry and the build throws before assigning arts, so every later call rebuilds and
     * throws again.
     */
    private static Map<String, Art> arts() {
        if (arts == null) {
            var catalogued = new LinkedHashMap<String, Art>();
            for (Art art : ArtsCatalog.all()) {
                if (catalogued.put(art.id(), art) != null) {
                    throw new IllegalStateException("Duplicate Arcana Arts spell " + art.id());
                }
            }
            arts = catalogued;
        }
        return arts;
    }

    /**
     * A null id returns null without building the catalogue.
     */
    @Nullable public static Art art(String id) {
        return id == null ? null : arts().get(id);
    }

    public static boolean owns(String id) {
        return art(id) != null;
    }

    /**
     * Returns the map's live values view, in catalogue order.
     */
    public static Collection<Art> all() {
        return arts().values();
    }

    @Nullable public static PassiveHooks hooks(String id) {
        Art art = art(id);
        return art == null ? null : art.hooks();
    }

    /**
     * Only arts with a release handler are registered, so passive arts never reach release(). The
     * loop runs inside enqueueWork, not on the event thread directly.
     */
    @SubscribeEvent public static void setup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            for (Art art : arts().values()) {
                if (art.release() != null) {
                    AbilityManager.INSTANCE.events().register(art.id(), ArtsSpells::release);
                }
            }
        });
    }

    /**
     * Unknown or release-less ids return silently. Otherwise any earlier plan is cancelled first,
     * so its retract visual plays. The stored cost goes through SpellEvolution.abilityMana and
     * then ManaPool.activationCost, and is refunded if the release fails.
     */
    public static void validate(ServerPlayer p, String id, int mana) {
        Art art = art(id);
        if (art == null || art.release() == null) {
            return;
        }
        cancel(p);
        var plan = new ArtsCast(p, art, SpellMastery.level(p, id), SpellEvolution.tier(p, id),
                ManaPool.activationCost(p, SpellEvolution.abilityMana(p, id, mana)));
        // Aiming can throw a refusal. Because cancel already ran, the caster is then left with no
        // plan. Other target kinds leave both target and point unset.
        switch (art.target()) {
            case ENEMY -> plan.target = ArtsTargets.aimedEnemy(p, art.range()).getUUID();
            case ALLY_OR_SELF -> plan.target = ArtsTargets.allyOrSelf(p, art.range()).getUUID();
            case SURFACE -> plan.point = ArtsTargets.aimedSurface(p, art.range());
            case POINT -> plan.point = ArtsTargets.aimedPoint(p, art.range());
            default -> {}
        }
        // Spell-specific checks run before the plan is stored.
        if (art.check() != null) {
            art.check().check(p, plan);
        }
        // Reached only after aiming and the check succeed, so a failed check leaves no plan and
        // release refuses as unprepared.
        PLANS.put(p.getUUID(), plan);
    }

    /**
     * Reads the plan without removing it; release() still needs it. A plan for a different ability
     * id is ignored.
     */
    public static void begin(AbilityInstance cast) {
        ArtsCast plan = PLANS.get(cast.caster.getUUID());
        if (plan == null || !plan.spell.equals(cast.ability.definition().id())) {
            return;
        }
        // Past casting hides the wind-up visual.
        if (PastCasting.hidden(cast.invocation)) {
            return;
        }
        ServerPlayer p = cast.caster;
        // Phase 0 wind-up lasting 120 ticks. The aimed point, if any, is the only entry in points.
        ArtsVisuals.make(p.serverLevel(), plan.art.style()).id(plan.id).owner(p).target(p).phase(0)
                .power(plan.mastery, plan.tier).at(p.position()).vector(p.getLookAngle()).radius(1)
                .duration(120).points(plan.point == null ? List.of() : List.of(plan.point)).send();
    }

    private static void release(AbilityInstance cast, AbilityDefinition.Action action, int cue) {
        ServerPlayer p = cast.caster;
        // The plan is removed before any check, so it can be used at most once even when the
        // release fails.
        ArtsCast plan = PLANS.remove(p.getUUID());
        if (plan == null || !plan.spell.equals(action.handler())) {
            throw Refusal.of("arcana.arts.refusal.unprepared");
        }
        // Plays the 6-tick retract visual before the reach checks, so it is sent even when the
        // cast is then refused.
        charge(p, plan, 6);
        try {
            switch (plan.art.target()) {
                case ENEMY -> {
                    LivingEntity target = plan.target(p);
                    // The reach is four blocks beyond the aiming range and is compared squared.
                    // With range 16 the limit is 20 squared, 400, so a target that drifted to 19
                    // blocks passes and one at 21 is refused. Enemies also need line of sight;
                    // allies do not.
                    double reach = plan.art.range() + 4;
                    if (target == null || !ArtsTargets.enemy(p, target)
                            || target.distanceToSqr(p) > reach * reach || !p.hasLineOfSight(target)) {
                        throw Refusal.of("arcana.arts.refusal.target_out_of_reach");
                    }
                }
                case ALLY_OR_SELF -> {
                    LivingEntity target = plan.target(p);
                    double reach = plan.art.range() + 4;
                    if (target == null || !ArtsTargets.ally(p, target)
                            || target.distanceToSqr(p) > reach * reach) {
                        throw Refusal.of("arcana.arts.refusal.ally_out_of_reach");
                    }
                }
                default -> {}
            }
            plan.art.release().release(p, plan);
        } catch (IllegalStateException failure) {
            // A refused release gives back its mana and cooldown.
            ManaPool.restore(p, plan.paid);
            ManaPool.clearCooldown(p, plan.spell);
            MagicServer.INSTANCE.sync(p, false);
            throw failure;
        }
    }

    /**
     * Phase 3 is the retract visual, sent for a given number of ticks. It is skipped while
     * PastCasting.hidden() is true.
     */
    private static void charge(ServerPlayer p, ArtsCast plan, int ticks) {
        if (PastCasting.hidden()) {
            return;
        }
        ArtsVisuals.make(p.serverLevel(), plan.art.style()).id(plan.id).owner(p).target(p).phase(3)
                .power(plan.mastery, plan.tier).at(p.position()).duration(ticks).send();
    }

    /**
     * Does nothing when no plan is stored. Otherwise it drops the plan and plays a 10-tick
     * retract.
     */
    public static void cancel(ServerPlayer p) {
        ArtsCast plan = PLANS.remove(p.getUUID());
        if (plan != null) {
            charge(p, plan, 10);
        }
    }

    /**
     * Only ids in this catalogue cancel the plan.
     */
    public static void ended(AbilityInstance cast, AbilityState state) {
        if (owns(cast.ability.definition().id())) {
            cancel(cast.caster);
        }
    }

    // Held spells that show a wind-up visual while channelled.
    private static final Set<String> TOGGLE_WIND_UPS = Set.of(
            "arcana:omen_lines",
            "arcana:gale_rebound",
            "arcana:packbond",
            "arcana:glintblood",
            "arcana:heart_unbound");

    // Live wind-ups of held spells; each ends when the channel changes, the
    // caster changes level or the caster is no longer online.
    private record Chant(ArtsCast cast, ServerPlayer caster, ServerLevel level) {}
    /**
     * Keyed by player UUID. Entries are read and replaced only by the tick handler and endChant,
     * and cleared by clear().
     */
    private static final Map<UUID, Chant> CHANTS = new HashMap<>();

    /** Converts held channelled/toggle spells into an early wind-up, then retracts it. */
    @SubscribeEvent public static void chants(ServerTickEvent.Post event) {
        Guard.run(FEATURE, () -> {
        // Collects every online player who still has a chant after this tick's updates.
        var held = new HashSet<UUID>();
        for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
            String id = MagicServer.INSTANCE.channelOf(p);
            Chant chant = CHANTS.get(p.getUUID());
            // The level is compared by reference. Switching to another held spell ends the old
            // chant here, so the new one can start in the same tick.
            if (chant != null && (!chant.cast.spell.equals(id) || chant.level != p.serverLevel())) {
                CHANTS.remove(p.getUUID());
                endChant(chant);
                chant = null;
            }
            // A new wind-up starts only when no chant is running and the channelled id is in
            // TOGGLE_WIND_UPS.
            Art art = chant == null && TOGGLE_WIND_UPS.contains(id) ? art(id) : null;
            if (art != null) {
                // Cost 0 because this plan only drives visuals and is never stored in PLANS.
                ArtsCast cast = new ArtsCast(p, art, SpellMastery.level(p, id),
                        SpellEvolution.tier(p, id), 0);
                ArtsVisuals.make(p.serverLevel(), art.style()).id(cast.id).owner(p).target(p)
                        .phase(0).power(cast.mastery, cast.tier).at(p.position())
                        .vector(p.getLookAngle()).radius(1).duration(120).points(List.of()).send();
                // Stores the level so a later level change is detected and the retract is sent to
                // the level the wind-up began in.
                CHANTS.put(p.getUUID(), new Chant(cast, p, p.serverLevel()));
            }
            if (CHANTS.containsKey(p.getUUID())) {
                held.add(p.getUUID());
            }
        }
        // Each online player with a chant is in held, so this removes only chants of players
        // missing from the player list this tick.
        CHANTS.entrySet().removeIf(entry -> {
            if (held.contains(entry.getKey())) {
                return false;
            }
            endChant(entry.getValue());
            return true;
        });
        });
    }

    /**
     * Uses the stored level and caster rather than the player's current ones, and sends an 8-tick
     * retract.
     */
    private static void endChant(Chant chant) {
        ArtsCast c = chant.cast;
        ArtsVisuals.make(chant.level, c.art.style()).id(c.id).owner(chant.caster)
                .target(chant.caster).phase(3).power(c.mastery, c.tier)
                .at(chant.caster.position()).duration(8).send();
    }

    /** Casts a spell directly for developer testing, without mana or a stored plan. */
    public static void fire(ServerPlayer p, String id, int mastery, int tier) {
        Art art = art(id);
        if (art == null || art.release() == null) {
            throw ArgRefusal.of("arcana.command.artsdev.not_active", id);
        }
        // Mastery is clamped to 0..10 and tier to 0..2. For example, mastery 15 becomes 10 and
        // tier -1 becomes 0. The paid cost is 0.
        var plan = new ArtsCast(p, art, Math.clamp(mastery, 0, 10), Math.clamp(tier, 0, 2), 0);
        switch (art.target()) {
            case ENEMY -> plan.target = ArtsTargets.aimedEnemy(p, art.range()).getUUID();
            case ALLY_OR_SELF -> plan.target = ArtsTargets.allyOrSelf(p, art.range()).getUUID();
            case SURFACE -> plan.point = ArtsTargets.aimedSurface(p, art.range());
            case POINT -> plan.point = ArtsTargets.aimedPoint(p, art.range());
            default -> {}
        }
        // Same spell-specific check as validate().
        if (art.check() != null) {
            art.check().check(p, plan);
        }
        // Releases at once: there is no stored plan, no reach re-check, no visuals and no refund
        // path.
        art.release().release(p, plan);
    }

    /**
     * Drops all plans and chants without sending retract visuals.
     */
    public static void clear() {
        PLANS.clear();
        CHANTS.clear();
    }

    /**
     * Clears state so nothing carries over to the next server start.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        clear();
    }

    /** Read-only debug snapshot for a player. */
    public static Map<String, Object> debug(ServerPlayer p) {
        // A LinkedHashMap keeps the report keys in insertion order.
        var out = new LinkedHashMap<String, Object>();
        ArtsCast plan = PLANS.get(p.getUUID());
        // An empty string means no pending plan.
        out.put("plan", plan == null ? "" : plan.spell);
        // Builds the catalogue if it has not been built yet.
        out.put("spells", arts().size());
        out.put("tasks", ArtsTasks.count());
        out.put("shots", ArtsShots.count());
        out.put("walls", ArtsBarriers.count());
        out.put("visuals", ArtsVisuals.liveCount());
        out.put("statuses", ArtsStatus.debug(p));
        out.put("gate", WorldGate.debug(p));
        out.put("rapture", HomingRapture.debug(p));
        out.put("sympathy", SympathyStrike.debug(p));
        out.put("wrath", Wrath.debug(p));
        out.put("anchor", SpatialAnchor.debug(p));
        out.put("whistle", WhistlingArrow.debug(p));
        out.put("steppe", StormveilSteppe.debug(p));
        out.put("wraiths", HollowWraiths.debug(p));
        out.put("candy", CandyCritters.debug(p));
        out.put("ancient", AncientCity.debug(p));
        out.put("desert", DesertWorms.debug(p));
        out.put("shadowTraining", ShadowTraining.debug(p));
        out.put("emperor", EmperorArts.debug(p));
        out.put("god", GodArts.debug(p));
        out.put("cosmicFlight", CosmicFlight.debug(p));
        out.put("oreSight", OreSight.debug(p));
        out.put("lodestar", LodestarSeal.debug(p));
        out.put("counter", Counterspell.debug(p));
        out.put("dispel", Dispel.debug(p));
        out.put("disguise", Disguise.debug(p));
        out.put("dragon", DragonRebirth.debug(p));
        out.put("tradeWind", TradeWind.debug(p));
        out.put("quick", QuickArts.debug(p));
        out.put("transposition", Transposition.debug(p));
        out.put("healingCircle", HealingCircle.debug(p));
        out.put("planetary", PlanetaryDevastation.debug(p));
        out.put("maelstrom", Maelstrom.debug(p));
        out.put("experienceRecall", ExperienceRecall.debug(p));
        out.put("newSpells", NewSpells.debug(p));
        out.put("radiationSpells", RadiationArts.debug(p));
        out.put("bulwark", Bulwark.debug(p));
        out.put("soulChain", SoulChain.debug(p));
        out.put("judgementCircle", JudgementCircle.debug(p));
        out.put("isolation", EyeIsolation.debug(p));
        out.put("alliances", AllianceService.debug(p));
        // The four tier groups report under one nested section.
        var forty = new LinkedHashMap<String, Object>();
        forty.put("intermediate", IntermediateArts.debug(p));
        forty.put("advanced", AdvancedArts.debug(p));
        forty.put("godtier", GodTierArts.debug(p));
        forty.put("unique", UniqueArts.debug(p));
        // Nested as a single entry under the key forty.
        out.put("forty", forty);
        return out;
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private ArtsSpells() {}
}
