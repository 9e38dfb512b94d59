/*
 * Resolves one Crossfire Beam volley on the server inside a single release call. The call picks a
 * focus along the caster's aim, places one pillar muzzle per beam, and traces each beam to a
 * block, shield or clash end. It then hands the entity contacts of every lane to
 * CrossfireBeamRules.resolve, whose ward callback tries absorption and then deflection on warded
 * players. Damage, reflected corridors, shield drain, the focus blast, block ignition, visuals,
 * sounds and a final trace follow in that order, each wrapped in its own Guard.run. Reflected hits
 * on the caster wait in the static SELF_HITS queue until the server tick handler delivers them on
 * a later game tick.
 */
package dev.arcana.magic.crossfirebeam;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.absorbingaura.AbsorbingAura;
import dev.arcana.magic.clash.SpellClash;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.fire.FireDamage;
import dev.arcana.magic.fire.FireNet;
import dev.arcana.magic.fire.FireRitual;
import dev.arcana.magic.fire.FireTrace;
import dev.arcana.magic.fire.FireWorld;
import dev.arcana.magic.server.ArcanaExplosions;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.shield.ShieldIndex;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Crossfire Beam: several pillar beams converge on a focus point and are
 * resolved in one server step. Beams damage what they touch, can be absorbed
 * or deflected by warded players, may cause a focus blast and ignite blocks.
 * Hits on the caster by its own reflected beams are delivered a tick later.
 */
@EventBusSubscriber(modid = "arcana")
public final class CrossfireBeams {

    /**
     * The constructor is private because the class holds only static members and handlers.
     */
    private CrossfireBeams() {
    }

    /** Per-volley ceilings. */
    private static final int MAX_SEGMENTS = 24;
    /**
     * This is passed to CrossfireBeamRules.resolve as its entity cap for the primary lanes.
     * MAX_SEGMENTS above bounds the whole telegraph list, primary and reflected, and the visuals
     * cut the list to that size again.
     */
    private static final int MAX_ENTITY_HITS = 32;
    /**
     * Reflected generations count from 1, so a single deflection adds at most four segments. The
     * generation loop also stops once the shared segment list reaches MAX_SEGMENTS, so earlier
     * deflections can use up the budget of later ones.
     */
    private static final int MAX_NET_BOUNCES = 4;
    /**
     * The ignition loop increments its counter only for beams that ended on a solid block, so the
     * fifth and later such beams are skipped.
     */
    private static final int MAX_BLOCK_IGNITES = 4;

    /** One lane's pillar: its ground base and its muzzle. */
    private record PillarPlan(Vec3 base, Vec3 muzzle) {
    }

    /** One telegraph segment, already attributed to its beam. */
    private record SegPlan(
            Vec3 from, Vec3 to, int beam, int generation,
            int end, int face
    ) {
    }

    /** A planned entity hit: where on which corridor, and how far along. */
    private record Hit(LivingEntity entity, Vec3 point, double distance) {
    }

    /**
     * A beam turned by a deflecting player: where it was turned and the
     * direction it continues in.
     */
    private record Deflection(
            ServerPlayer defender, int beam, Vec3 at, Vec3 out
    ) {
    }

    /** One planned beam: its lane, where it ended and what it touched. */
    private record Beam(
            Vec3 muzzle, Vec3 dir, Vec3 end, int kind,
            BlockHitResult block, ShieldIndex.Barrier dome, List<Hit> hits
    ) {
    }

    /**
     * Hooks the spell into the FireRitual lifecycle: validate may refuse a cast, begin writes a
     * trace, and clear empties the deferred self-hit queue.
     */
    public static final FireRitual RITUAL = new FireRitual() {
        @Override
        public String feature() {
            return "Crossfire Beam";
        }

        /** Refuses the cast while the caster's eyes are under water. */
        @Override
        public void validate(ServerPlayer player) {
            // A caster whose eyes are in water is refused by throwing a Refusal keyed to a
            // translation string.
            if (player.isEyeInFluid(FluidTags.WATER)) {
                throw Refusal.of("arcana.crossfire_beam.refusal.underwater");
            }
        }

        /** Traces the start of the cast. */
        @Override
        public void begin(AbilityInstance cast) {
            // Any Throwable from the trace or from the tier and level lookups is passed to
            // Guard.recovered, so none of these failures propagates out of begin.
            try {
                FireTrace.record("crossfire_beam_begin", cast.caster,
                        "instance", cast.id,
                        "tier", SpellEvolution.tier(cast.caster,
                                "arcana:crossfire_beam"),
                        "level", SpellMastery.level(cast.caster,
                                "arcana:crossfire_beam"));
            } catch (Throwable bug) {
                Guard.recovered("Crossfire Beam", bug, cast.caster);
            }
        }

        /** Drops all queued self hits. */
        @Override
        public void clear() {
            // SELF_HITS is static and shared, so this drops pending self hits for every caster,
            // not only the one whose ritual ends.
            SELF_HITS.clear();
        }
    };

    /**
     * Fires one volley for the cast. It returns without effect for a dead or spectating caster, or
     * when the eye or look vector is not a usable coordinate or the look is near zero. Errors of
     * type IllegalStateException or IllegalArgumentException during planning are rethrown as
     * RuntimeException. After planning, each stage is wrapped separately in Guard.run.
     */
    public static void release(
            AbilityInstance cast, AbilityDefinition.Action action, int eventIndex
    ) {
        ServerPlayer player = cast.caster;
        if (!player.isAlive() || player.isSpectator()) {
            return;
        }
        ServerLevel level = player.serverLevel();
        // level0 feeds only the final trace record; nothing else in the volley reads it.
        int level0 = CrossfireBeamBalance.level(SpellMastery.level(
                player, "arcana:crossfire_beam"));
        int tier = CrossfireBeamBalance.tier(SpellEvolution.tier(
                player, "arcana:crossfire_beam"));

        // Clamp the configured range and damage to finite bounds.
        double range = CrossfireBeamBalance.finite(
                action.range(),
                1.0,
                48.0,
                48.0);
        // The product of the bounded configured damage and the mastery damage factor is clamped to
        // 0..2048. For example, if finite returns 30 and the factor is 1.5, rawDamage is 45; a
        // product of 3000 becomes 2048.
        float rawDamage = (float) Math.clamp(
                CrossfireBeamBalance.finite(
                        action.damage(),
                        0.0,
                        1000.0,
                        20.0)
                        * SpellMastery.damage(
                        player, "arcana:crossfire_beam"),
                0.0,
                2048.0);
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // A degenerate look has no direction to normalize, so the volley ends here before anything
        // is planned or sent.
        if (!FireNet.coordinate(eye)
                || !FireNet.coordinate(look)
                || look.lengthSqr() < 1.0e-6) {
            return;
        }
        look = look.normalize();
        // The width, chosen by tier, pads every entity corridor, is sent to SpellClash as the beam
        // width and appears in the visuals.
        double width = CrossfireBeamBalance.width(tier);

        List<PillarPlan> pillarPlans = new ArrayList<>();
        List<Beam> beams = new ArrayList<>();
        // hitEntities collects every contacted entity across all lanes by UUID. hitPoints keys
        // each contact point as "beamIndex:uuid", so the ward callback can find where a given beam
        // met a given entity.
        Map<UUID, LivingEntity> hitEntities = new HashMap<>();
        Map<String, Vec3> hitPoints = new HashMap<>();
        // The ward callback fills this during resolve. The list is traced as reflected corridors
        // only after the primary damage has landed.
        List<Deflection> deflections = new ArrayList<>();
        List<SegPlan> segmentPlans = new ArrayList<>();
        // This flag is set when any resolved beam reaches the focus, and it feeds the blast check,
        // the cross sound and the trace.
        boolean crossed = false;

        Vec3 focus;
        int focusKind;
        CrossfireBeamRules.Outcome outcome;
        try {
            // Plan the focus: the first entity along the aim, else the
            // block hit, else the end of the range.
            Vec3 capFocus = FireWorld.loadedEnd(level, eye, look, range);
            // The aim trace stops at colliders and at water, so a water surface counts as a block
            // hit and can become focus kind 3.
            BlockHitResult aim = level.clip(new ClipContext(
                    eye, capFocus, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.WATER, player));
            Vec3 mine = aim.getType() == HitResult.Type.BLOCK
                    ? aim.getLocation() : capFocus;
            // Aiming candidates use a fixed 0.3 padding. The nearest candidate, if there is one,
            // anchors the focus ahead of any block hit.
            Hit first = candidates(
                    level, eye, mine, player, width, true
            ).stream().findFirst().orElse(null);
            if (first != null) {
                // The focus is the entity's centre projected onto the look ray, clamped between
                // the entry distance and entry plus bounding width plus 0.6. For example, with an
                // entry at 10 and width 0.6, a centre projected at 10.3 stays at 10.3, while one
                // at 9.8 is raised to 10 and one at 12 is lowered to 11.2.
                double entry = first.point().distanceTo(eye);
                double along = first.entity().getBoundingBox()
                        .getCenter().subtract(eye).dot(look);
                focus = eye.add(look.scale(Math.clamp(
                        along, entry,
                        entry + first.entity().getBbWidth()
                                + 0.6)));
                // Focus kinds used below: 2 for an entity, 1 for a solid block, 3 for open water,
                // 0 for the end of the range.
                focusKind = 2;
            } else if (aim.getType() == HitResult.Type.BLOCK) {
                // The focus is pulled back 0.1 along the look, so it lies in front of the hit face
                // rather than on it.
                focus = aim.getLocation().subtract(
                        look.scale(0.1));
                focusKind = water(level, aim.getBlockPos())
                        ? 3
                        : 1;
            } else {
                focus = capFocus;
                focusKind = 0;
            }
            focus = CrossfireBeamShape.clampFocus(
                    eye, look, focus, focusKind);
            // This distance is measured after the shape clamp, and collapsed lanes use it to place
            // their fallback muzzle.
            double focalDistance = focus.distanceTo(eye);

            // Plan the lanes: place each muzzle and find the ground below it.
            List<CrossfireBeamShape.Site> sites =
                    CrossfireBeamShape.sites(tier);
            // Muzzles are read by beam index up to beams(tier), and sites is read at the same
            // index, so both lists must hold at least that many entries.
            List<Vec3> muzzles = CrossfireBeamShape.muzzles(
                    eye, player.getYRot(), look, tier, focus);
            Vec3 rightWing = CrossfireBeamShape.right(player.getYRot());
            for (int index = 0;
                 index < CrossfireBeamBalance.beams(tier);
                 index++) {
                Vec3 muzzle = muzzles.get(index);
                boolean culled = !FireWorld.loaded(level, muzzle);
                if (!culled) {
                    Vec3 midToTarget = muzzle.subtract(eye);
                    Vec3 shot = midToTarget.lengthSqr() < 1.0e-8
                            ? look : midToTarget.normalize();
                    // A wall between the eye and the muzzle pulls the muzzle back 0.35 along the
                    // shot toward the eye. The shield clip then runs on that possibly shortened
                    // segment and pulls it back again if a shield lies in between.
                    BlockHitResult wall = level.clip(new ClipContext(
                            eye, muzzle, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, player));
                    if (wall.getType() == HitResult.Type.BLOCK) {
                        muzzle = wall.getLocation().subtract(
                                shot.scale(0.35));
                    }
                    ProtectionShields.Contact dome = ProtectionShields.clip(
                            level, eye, muzzle, player);
                    if (dome != null) {
                        muzzle = dome.at().subtract(
                                shot.scale(0.35));
                    }
                    // A loaded lane whose muzzle ends up within 0.6 of the eye is still treated as
                    // culled.
                    culled = muzzle.distanceTo(eye)
                            < 0.6;
                }
                if (culled) {
                    // Unloaded, blocked or too-close lanes collapse
                    // beside the caster; the eye is the last fallback.
                    muzzle = CrossfireBeamShape.collapse(
                            eye, look, rightWing,
                            sites.get(index).side(), focalDistance);
                    // The collapse point itself may be unloaded; in that case the lane fires from
                    // the eye.
                    if (!FireWorld.loaded(level, muzzle)) {
                        muzzle = eye;
                    }
                }
                // The pillar base is found by walking down from the final muzzle, so pulled-back
                // and collapsed lanes get a base under their new position.
                pillarPlans.add(new PillarPlan(ground(level, muzzle), muzzle));
            }

            // Trace each beam to its block, shield or clash end and
            // collect the entities along it.
            List<List<CrossfireBeamRules.Contact>> lanes = new ArrayList<>();
            // This array runs parallel to lanes: entry i is the distance from beam i's muzzle to
            // its final end, after block, shield and clash truncation.
            double[] limits = new double[pillarPlans.size()];
            for (int index = 0; index < pillarPlans.size(); index++) {
                Vec3 muzzle = pillarPlans.get(index).muzzle();
                Vec3 dir = CrossfireBeamShape.direction(
                        muzzle, focus, look);
                Vec3 end = FireWorld.loadedEnd(
                        level, muzzle, dir,
                        CrossfireBeamShape.beamLength(
                                muzzle, focus, tier));
                // End kinds: 0 for an open end or a clash, 1 for a solid block, 4 for water, 5 for
                // a shield. Kinds 2 and 3 are assigned after resolve, for absorbed and deflected
                // beams.
                int endKind = 0;
                BlockHitResult block = null;
                ShieldIndex.Barrier wall = null;
                BlockHitResult env = level.clip(new ClipContext(
                        muzzle, end, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.WATER, player));
                if (env.getType() == HitResult.Type.BLOCK) {
                    end = env.getLocation();
                    block = env;
                    endKind = water(level, env.getBlockPos())
                            ? 4
                            : 1;
                }
                // The shield clip runs only up to the block end, so it can win only when the
                // shield lies before the block. A shield hit then clears block, which keeps the
                // beam out of ignition.
                ProtectionShields.Contact bubble = ProtectionShields.clip(
                        level, muzzle, end, player);
                if (bubble != null) {
                    end = bubble.at();
                    endKind = 5;
                    wall = bubble.barrier();
                    block = null;
                }
                // A clashing spell truncates the beam.
                Vec3 sealed = SpellClash.beam(player,
                        "arcana:crossfire_beam", muzzle, end, width,
                        rawDamage);
                if (sealed != null) {
                    end = sealed;
                    endKind = 0;
                    wall = null;
                    block = null;
                }

                // Entities are gathered along the truncated corridor only, with half-width padding
                // plus 0.12 for warded players.
                List<Hit> hits = candidates(
                        level, muzzle, end, player, width, false);
                List<CrossfireBeamRules.Contact> contacts = new ArrayList<>();
                for (Hit entry : hits) {
                    hitEntities.put(entry.entity().getUUID(), entry.entity());
                    hitPoints.put(index + ":" + entry.entity().getUUID(),
                            entry.point());
                    // Each contact carries the entity id, its distance from the muzzle and whether
                    // the entity can ward, for the rules to order and judge.
                    contacts.add(new CrossfireBeamRules.Contact(
                            entry.entity().getUUID(), entry.distance(),
                            warded(entry.entity(), player)));
                }
                lanes.add(contacts);
                limits[index] = end.distanceTo(muzzle);
                beams.add(new Beam(
                        muzzle, dir, end, endKind, block, wall, hits));
            }

            final Vec3 focusPoint = focus;
            // resolve receives the per-lane contacts, the lane limits and two caps. Its callback
            // gets an entity id, the beam index the contact is judged against and a crossing
            // count, and returns ABSORBED, DEFLECTED or FAILED.
            outcome = CrossfireBeamRules.resolve(
                    lanes, limits,
                    12,
                    MAX_ENTITY_HITS,
                    (entityId, originalBeam, crossing) -> {
                // warded is true only for ServerPlayer entities, so this cast holds as long as the
                // callback is asked only about contacts flagged as warded.
                ServerPlayer defender =
                        (ServerPlayer) hitEntities.get(entityId);
                Vec3 contact = hitPoints.get(originalBeam + ":" + entityId);
                // The threat offered to the auras is rawDamage scaled by the crossing factor, so
                // more converging beams mean a larger amount to absorb or deflect.
                double amount = rawDamage * CrossfireBeamBalance.crossing(
                        crossing);
                Vec3 ray = contact.subtract(
                        beams.get(originalBeam).muzzle());
                // Mana is read before and after the ward attempt, only so the trace shows what the
                // attempt cost the defender.
                double manaBefore = ManaPool.refresh(defender);
                CrossfireBeamRules.Ward result;
                // Absorption is tried first; deflection is tried only when the beam was not
                // absorbed.
                if (AbsorbingAura.absorbRay(defender, player, ray,
                        contact, amount,
                        AuraAttack.beam("arcana:crossfire_beam"))) {
                    result = CrossfireBeamRules.Ward.ABSORBED;
                } else {
                    Vec3 reflected = DeflectingAura.deflectRay(
                            defender, player, ray, contact, amount,
                            AuraAttack.beam("arcana:crossfire_beam"));
                    // A reflected direction counts only if it is finite and non-zero. Otherwise
                    // the ward is FAILED and no deflection is recorded.
                    if (reflected != null
                            && FireNet.coordinate(reflected)
                            && reflected.lengthSqr() > 1.0e-8) {
                        deflections.add(new Deflection(
                                defender,
                                originalBeam,
                                contact,
                                reflected.normalize()));
                        result = CrossfireBeamRules.Ward.DEFLECTED;
                    } else {
                        result = CrossfireBeamRules.Ward.FAILED;
                    }
                }
                FireTrace.record("crossfire_beam_ward", player,
                        "instance", cast.id,
                        "defender", entityId,
                        "result", result.name().toLowerCase(),
                        "threat", amount,
                        "beamsOn", crossing,
                        "beam", originalBeam,
                        "manaBefore", manaBefore,
                        "manaAfter", ManaPool.refresh(defender));
                return result;
            });
            for (int index = 0; index < beams.size(); index++) {
                Beam source = beams.get(index);
                CrossfireBeamRules.Stop stop = outcome.stops().get(index);
                Vec3 end = source.end();
                int endKind = source.kind();
                // A beam stopped at a ward gets the end muzzle plus dir times the stop distance,
                // and kind 2 when absorbed or 3 otherwise. For example, a stop distance of 7 along
                // (1,0,0) from (0,64,0) ends at (7,64,0).
                if (stop.by() != null) {
                    end = source.muzzle().add(
                            source.dir().scale(stop.distance()));
                    endKind = stop.ward()
                            == CrossfireBeamRules.Ward.ABSORBED
                            ? 2
                            : 3;
                    // The stored Beam keeps the traced end but takes the new kind. Shield grouping
                    // (kind 5) and ignition (kind 1) therefore skip stopped beams, while the
                    // reflected range still measures from the traced end.
                    beams.set(index, new Beam(
                            source.muzzle(), source.dir(), source.end(),
                            endKind, source.block(), source.dome(),
                            source.hits()));
                }
                // One beam reaching the focus is enough to mark the volley as crossed.
                if (CrossfireBeamRules.reached(
                        endKind, end.distanceTo(source.muzzle()),
                        focusPoint.distanceTo(source.muzzle()))) {
                    crossed = true;
                }
                // Face holds the hit direction's 0–5 value only for beams ending on a solid block;
                // 6 marks every other end.
                int face = endKind == 1
                        && source.block() != null
                        ? source.block().getDirection().get3DDataValue()
                        : 6;
                segmentPlans.add(new SegPlan(
                        source.muzzle(), end, index, 0, endKind, face));
            }
        } catch (IllegalStateException
                 | IllegalArgumentException bug) {
            throw new RuntimeException("Crossfire Beam planning failed", bug);
        }

        // Entities already hit or warded are not hit again by reflections.
        HashSet<UUID> claimed = new HashSet<>(outcome.hits().keySet());
        claimed.addAll(outcome.wards().keySet());

        // Single-element arrays let the Guard.run lambdas update counters that the later trace
        // reads.
        int[] struck = {0};
        int[] traced = {0};
        List<String> hitIds = new ArrayList<>();
        // Primary hits push along the caster's horizontal look. A look straight up or down
        // flattens to zero, and push then does nothing.
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        Vec3 horizontal = flat.lengthSqr() < 1.0e-6
                ? Vec3.ZERO : flat.normalize();

        // Land the damage, scaled by how many beams crossed each entity.
        for (Map.Entry<UUID, Integer> entry : outcome.hits().entrySet()) {
            LivingEntity entity = hitEntities.get(entry.getKey());
            int crossing = entry.getValue();
            // The damage source is placed at the muzzle of the first beam the rules recorded for
            // this entity, or at beam 0 if none was recorded.
            Vec3 origin = beams.get(outcome.firstBeam().getOrDefault(
                    entry.getKey(), 0)).muzzle();

            Guard.run("Crossfire Beam", player, () -> {
                float damage = (float) (rawDamage
                        * CrossfireBeamBalance.crossing(crossing));
                // When hurt reports that no damage was taken, fire, knockback, the hit count and
                // the trace are all skipped for that entity.
                if (!entity.hurt(FireDamage.sourceAt(level,
                                FireDamage.CROSSFIRE_BEAM,
                                player, origin), damage)) {
                    return;
                }

                entity.igniteForSeconds(
                        CrossfireBeamBalance.burnSeconds(tier));
                push(entity, horizontal,
                        CrossfireBeamBalance.knock(tier));
                struck[0]++;
                // The trace lists at most 16 target ids and writes at most 12 hit records, but
                // struck counts every landed hit.
                if (hitIds.size() < 16) {
                    hitIds.add(entity.getUUID().toString());
                }

                if (traced[0]++ < 12) {
                    FireTrace.record("crossfire_beam_hit", player,
                            "instance", cast.id,
                            "target", entity.getUUID(),
                            "amount", damage,
                            "beams", crossing,
                            "generation", 0,
                            "authority", player.getUUID(),
                            "health", entity.getHealth(),
                            "deferred", false);
                }
            });
        }
        if (struck[0] > 0) {
            // Combat mastery counts only when a hit landed.
            Guard.run("Crossfire Beam", player, () ->
                    SpellMastery.combat(
                            player, "arcana:crossfire_beam"));
        }

        int[] selfQueued = {0};
        List<String> reflectAuthorities = new ArrayList<>();
        Guard.run("Crossfire Beam", player, () -> {
        for (Deflection turn : deflections) {
            // Each deflection traces its own reflected corridor, owned by
            // the deflecting player, for a bounded number of generations.
            ServerPlayer tracer = turn.defender();
            Vec3 at = turn.at();
            Vec3 dir = turn.out();
            Vec3 muzzle = at.add(dir.scale(0.25));
            // The reflected range is what was left of the original beam past the turning point,
            // clamped to 8..24. For example, a traced end 30 from the muzzle and a turn at 10 give
            // 20, while a turn at 27 gives 3, which is raised to 8.
            double remaining = Math.clamp(
                    beams.get(turn.beam()).end().distanceTo(
                            beams.get(turn.beam()).muzzle())
                            - at.distanceTo(
                            beams.get(turn.beam()).muzzle()),
                    8.0,
                    24.0);
            for (int generation = 1;
                 generation <= MAX_NET_BOUNCES
                         && segmentPlans.size() < MAX_SEGMENTS;
                 generation++) {
                Vec3 end = FireWorld.loadedEnd(
                        level, muzzle, dir, remaining);
                int endKind = 0;
                int face = 6;
                // The clip uses the current tracer, not the caster, as its context entity, and it
                // stops at water as the primary beams do.
                BlockHitResult env = level.clip(new ClipContext(
                        muzzle, end, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.WATER, tracer));
                if (env.getType() == HitResult.Type.BLOCK) {
                    end = env.getLocation();
                    endKind = water(level, env.getBlockPos())
                            ? 4
                            : 1;
                    if (endKind == 1) {
                        face = env.getDirection().get3DDataValue();
                    }
                }
                // As with the primary beams, the shield clip runs only up to the block end, and a
                // shield hit resets the face to 6.
                ProtectionShields.Contact bubble = ProtectionShields.clip(
                        level, muzzle, end, tracer);
                if (bubble != null) {
                    end = bubble.at();
                    endKind = 5;
                    face = 6;
                }
                Vec3 finalEnd = end;
                Deflection next = null;
                // This counts only unclaimed candidates (and the caster), so at most twelve are
                // handled; the thirteenth breaks the scan.
                int caught = 0;
                for (Hit c : candidates(
                        level, muzzle, finalEnd, tracer, width, false)) {
                    LivingEntity entity = c.entity();
                    // Claimed entities are skipped, but the caster never is, so the self-hit
                    // branch below decides whether the caster is queued.
                    if (claimed.contains(entity.getUUID())
                            && entity != player) {
                        continue;
                    }
                    if (caught++ >= 12) {
                        break;
                    }
                    // A warded player other than the caster is claimed at once, then tries
                    // absorbing and then deflecting at the unscaled rawDamage. If neither
                    // succeeds, the player falls through and is hurt like anyone else.
                    if (entity instanceof ServerPlayer heretic
                            && warded(heretic, tracer)
                            && entity != player) {
                        claimed.add(entity.getUUID());
                        if (AbsorbingAura.absorbRay(
                                heretic, tracer, dir, c.point(),
                                rawDamage, AuraAttack.beam(
                                        "arcana:crossfire_beam"))) {
                            // An absorbed reflection ends this corridor at the contact point, and
                            // no further generation follows.
                            endKind = 2;
                            finalEnd = c.point();
                            break;
                        }
                        Vec3 returns = DeflectingAura.deflectRay(
                                heretic, tracer, dir, c.point(),
                                rawDamage, AuraAttack.beam(
                                        "arcana:crossfire_beam"));
                        if (returns != null
                                && FireNet.coordinate(returns)
                                && returns.lengthSqr() > 1.0e-8) {
                            // A deflection ends this segment at the contact point with kind 3 and
                            // sets up the next generation from the new defender. The next
                            // generation keeps the original beam index, so its segments stay
                            // attributed to that beam.
                            endKind = 3;
                            finalEnd = c.point();
                            next = new Deflection(
                                    heretic, turn.beam(), c.point(),
                                    returns.normalize());
                            break;
                        }
                    }
                    // A reflected beam hitting the caster is queued and
                    // delivered on a later tick.
                    if (entity == player) {
                        // The queue cap of 8 is shared by all casters. The hit is due on the next
                        // game tick and keeps the corridor's start, direction and the tier's burn
                        // and knock values.
                        if (SELF_HITS.size() < 8
                                && !claimed.contains(player.getUUID())) {
                            SELF_HITS.add(new SelfHit(
                                    player, tracer,
                                    level.dimension(),
                                    muzzle, dir, rawDamage,
                                    CrossfireBeamBalance.burnSeconds(tier),
                                    CrossfireBeamBalance.knock(tier),
                                    level.getGameTime() + 1L,
                                    cast.id, generation));
                            selfQueued[0]++;
                        }
                        // The caster is queued at most once per volley.
                        claimed.add(player.getUUID());
                        continue;
                    }
                    // The entity is claimed before hurt is called, so a later generation will not
                    // try it again even when this hurt reports no damage.
                    claimed.add(entity.getUUID());
                    if (entity.hurt(FireDamage.sourceAt(
                                    level, FireDamage.CROSSFIRE_BEAM,
                                    tracer, muzzle), rawDamage)) {
                        entity.igniteForSeconds(
                                CrossfireBeamBalance.burnSeconds(tier));
                        // A vertical reflected direction flattens to zero. Vec3.normalize then
                        // returns zero, and push leaves the entity alone.
                        push(entity,
                                new Vec3(dir.x, 0.0, dir.z).normalize(),
                                CrossfireBeamBalance.knock(tier));
                        // Reflected hits name the tracer as the authority, and unlike primary hits
                        // their trace records are not capped.
                        FireTrace.record("crossfire_beam_hit", player,
                                "instance", cast.id,
                                "target", entity.getUUID(),
                                "amount", rawDamage,
                                "beams", 1,
                                "generation", generation,
                                "authority", tracer.getUUID(),
                                "health", entity.getHealth(),
                                "deferred", false);
                    }
                }
                // A reflected beam that still meets its shield drains it with the unscaled
                // damage. Shields stopped by the primary beams are charged later, once per
                // shield.
                if (endKind == 5) {
                    // The kind is still 5 only when no ward stopped the corridor before the
                    // shield. bubble is non-null here because only that branch sets kind 5.
                    ProtectionShields.absorb(level, bubble.barrier(),
                            rawDamage, muzzle);
                }
                // A segment is added for every generation traced, including ones that end absorbed
                // or on a shield.
                segmentPlans.add(new SegPlan(
                        muzzle, finalEnd, turn.beam(), generation,
                        endKind, face));
                // One authority per reflected segment, so the trace lists who owned each
                // generation.
                reflectAuthorities.add(tracer.getUUID().toString());
                if (next == null) {
                    break;
                }
                // The new defender becomes the tracer, and the remaining range drops by the
                // distance from this muzzle to the new turning point, clamped to 8..24 again. For
                // example, 20 left and a turn 15 blocks in give 5, which is raised to 8.
                tracer = next.defender();
                remaining = Math.clamp(
                        remaining - next.at().distanceTo(muzzle),
                        8.0,
                        24.0);
                dir = next.out();
                muzzle = next.at().add(dir.scale(0.25));
            }
        }
        });

        Guard.run("Crossfire Beam", player, () -> {
        // Each shield absorbs once, scaled by how many beams it stopped.
        Map<ShieldIndex.Barrier, List<Beam>> shelters = new LinkedHashMap<>();
        for (Beam beam : beams) {
            if (beam.kind() == 5
                    && beam.dome() != null) {
                // Beams are grouped by Barrier key, so one shield met by several beams is charged
                // once for all of them.
                shelters.computeIfAbsent(beam.dome(), ignored -> new ArrayList<>())
                        .add(beam);
            }
        }
        for (Map.Entry<ShieldIndex.Barrier, List<Beam>> entry
                : shelters.entrySet()) {
            // The charge is rawDamage scaled by the number of beams the shield stopped, placed at
            // the first such beam's muzzle.
            ProtectionShields.absorb(level, entry.getKey(),
                    rawDamage * CrossfireBeamBalance.crossing(entry.getValue().size()),
                    entry.getValue().getFirst().muzzle());
        }
        });

        // The focus blast, then a chance to ignite where beams stopped on
        // a solid block.
        Vec3 target = focus;
        // These effectively final copies let the lambdas below read the focus, its kind and the
        // crossed flag.
        int targetKind = focusKind;
        boolean met = crossed;
        boolean[] blasted = {false};
        List<String> livedBlocks = new ArrayList<>();
        double igniteChance = CrossfireBeamBalance.igniteChance(tier);

        Guard.run("Crossfire Beam", player, () -> {
        // Clearance is measured from the caster's bounding box to the focus, not from the eye.
        double clearance = Math.sqrt(
                player.getBoundingBox().distanceToSqr(target));
        double footprint = 9.0;
        // The blast needs a flat 18 by 18 area around the focus, at focus height, to be loaded.
        boolean loadedFootprint = FireWorld.loaded(
                level, new AABB(target.x - footprint,
                        target.y, target.z - footprint,
                        target.x + footprint,
                        target.y, target.z + footprint));
        if (CrossfireBeamRules.blastAllowed(
                tier, met, targetKind, clearance, loadedFootprint)) {
            // The blast strength is 3 times the spell output factor, and the caster is passed as
            // both source and owner.
            ArcanaExplosions.explode(player, player, target,
                    3.0
                            * SpellOutput.factor(
                            player, "arcana:crossfire_beam"),
                    2,
                    256);
            blasted[0] = true;
        }

        int ignite = 0;
        for (Beam beam : beams) {
            if (beam.kind() != 1
                    || beam.block() == null
                    || ignite++ >= MAX_BLOCK_IGNITES) {
                continue;
            }
            // The candidate fire cell is the block in front of the face the beam hit.
            Vec3 misfire = Vec3.atCenterOf(
                    beam.block().getBlockPos().relative(
                            beam.block().getDirection()));
            if (!CrossfireBeamRules.igniteAllowed(
                    blasted[0], misfire.distanceTo(target),
                    Math.sqrt(player.getBoundingBox()
                            .distanceToSqr(misfire)))) {
                // A refused cell is logged as "crater" when a blast happened within 3.5 of the
                // focus, and otherwise as "too_close".
                livedBlocks.add(blasted[0]
                        && misfire.distanceTo(target) < 3.5
                        ? "crater" : "too_close");
                continue;
            }
            // Each allowed cell ignites only if a roll against the tier's chance succeeds; a
            // failed roll is logged as "chance_skipped".
            if (level.random.nextDouble() >= igniteChance) {
                livedBlocks.add("chance_skipped");
                continue;
            }
            livedBlocks.add(FireWorld.ignite(player, beam.block()));
        }
        });

        // The visuals carry every pillar and at most MAX_SEGMENTS segments, with the final focus,
        // its kind and the crossed and blasted flags.
        Guard.run("Crossfire Beam", player, () ->
                CrossfireBeamVisuals.send(level, player,
                        new CrossfireBeamVisuals.Volley(
                                level.dimension().location(),
                                cast.id, player.getUUID(), tier,
                                level.getGameTime(),
                                (float) width, target, targetKind,
                                met, blasted[0],
                                pillarPlans.stream()
                                        .map(plan -> new CrossfireBeamVisuals.Pillar(
                                                plan.base(), plan.muzzle()))
                                        .toList(),
                                segmentPlans.stream()
                                        .limit(MAX_SEGMENTS)
                                        .map(segment -> new CrossfireBeamVisuals.Segment(
                                                segment.from(), segment.to(),
                                                segment.beam(),
                                                segment.generation(),
                                                segment.end(),
                                                segment.face()))
                                        .toList())));
        Guard.run("Crossfire Beam", player, () -> {
        // Pitch drops 0.05 per tier; for example, tier 2 plays at 0.9.
        MagicSounds.at(level, eye, "crossfire_beam_fire",
                2.0F, 1.0F - 0.05F * tier);
        MagicSounds.at(level, eye, "crossfire_beam_roar", 1.6F, 1.0F);
        // The cross sound plays only when the beams met, no blast went off and the focus is not
        // open water.
        if (met && !blasted[0]
                && targetKind != 3) {
            MagicSounds.at(level, target, "crossfire_beam_cross",
                    1.5F, 1.0F + 0.05F * tier);
        }
        // At most two fizzle sounds play, one per water-ended segment, counted over primary and
        // reflected segments together.
        int fizzles = 0;
        for (SegPlan segment : segmentPlans) {
            if (segment.end() == 4
                    && fizzles++ < 2) {
                MagicSounds.at(level, segment.to(),
                        "crossfire_beam_fizzle", 0.8F, 0.9F);
            }
        }
        });

        // Here "ends" lists the end kinds of the primary segments, not their positions, and
        // "reflected" counts segments of generation 1 and above.
        Guard.run("Crossfire Beam", player, () ->
                FireTrace.record("crossfire_beam_fire", player,
                "instance", cast.id,
                "tier", tier,
                "level", level0,
                "beams", beams.size(),
                "width", width,
                "damage", rawDamage,
                "focus", target,
                "focusKind", targetKind,
                "focusDistance", target.distanceTo(eye),
                "clearance", Math.sqrt(
                        player.getBoundingBox().distanceToSqr(target)),
                "muzzles", pillarPlans.stream().map(PillarPlan::muzzle).toList(),
                "bases", pillarPlans.stream().map(PillarPlan::base).toList(),
                "ends", segmentPlans.stream()
                        .filter(segment -> segment.generation() == 0)
                        .map(SegPlan::end)
                        .toList(),
                "crossed", met,
                "detonated", blasted[0],
                "burst", CrossfireBeamRules.burst(
                        met, targetKind, blasted[0]),
                "reflected", segmentPlans.stream()
                        .filter(segment -> segment.generation() > 0)
                        .count(),
                "reflectAuthorities", reflectAuthorities,
                "selfHitsQueued", selfQueued[0],
                "hits", struck[0],
                "targets", hitIds,
                "ignites", livedBlocks,
                "igniteChance", igniteChance));
    }

    /**
     * Every living entity this corridor touches, nearest first, excluding
     * the authority, its friends and entities sheltered by a protection
     * shield.
     */
    private static List<Hit> candidates(
            ServerLevel level,
            Vec3 from,
            Vec3 to,
            ServerPlayer player,
            double width,
            boolean forAiming
    ) {
        List<Hit> hits = new ArrayList<>();
        // The query box covers the widest padding used below.
        double queryHull = width * 0.5 + 0.12 + 0.3;
        for (LivingEntity entity : level.getEntitiesOfClass(
                LivingEntity.class,
                new AABB(from, to).inflate(queryHull),
                entity -> entity.isAlive() && !entity.isSpectator()
                        && entity.isPickable()
                        && !entity.isInvulnerable()
                        && entity != player
                        && !SummonAction.friendly(player, entity)
                        && !ProtectionShields.shelters(entity, from, player))) {
            // Aiming uses a fixed 0.3 padding. Beam corridors use half the width, plus 0.12 for
            // players who can ward against this authority.
            double pad = forAiming ? 0.3
                    : width * 0.5
                    + (warded(entity, player) ? 0.12 : 0.0);
            AABB box = entity.getBoundingBox().inflate(pad);
            // An entity whose padded box already contains the start is hit at distance zero.
            // Otherwise AABB.clip gives the entry point on the segment, or nothing when the
            // segment misses.
            Vec3 hit = box.contains(from)
                    ? from : box.clip(from, to).orElse(null);
            if (hit != null) {
                hits.add(new Hit(entity, hit, hit.distanceTo(from)));
            }
        }
        // Sorting by distance from the start gives the nearest-first order that the aiming and
        // reflection loops rely on.
        hits.sort(Comparator.comparingDouble(Hit::distance));
        return hits;
    }

    /** Whether the entity is a player that can deflect or absorb this authority's beams. */
    private static boolean warded(
            LivingEntity entity, ServerPlayer player
    ) {
        return entity instanceof ServerPlayer heretic
                && (DeflectingAura.canDeflect(heretic, player)
                || AbsorbingAura.canAbsorb(heretic, player));
    }

    /** Open water: water fluid in a block without a collision shape. */
    private static boolean water(ServerLevel level, BlockPos pos) {
        // A waterlogged block with a collision shape counts as solid, not as water.
        FluidState fluid = level.getFluidState(pos);
        return !fluid.isEmpty() && fluid.is(FluidTags.WATER)
                && level.getBlockState(pos)
                        .getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Plant a pillar base: walk down from the muzzle, at most eleven blocks,
     * to the first solid or water surface below it; otherwise place the base
     * three blocks below the muzzle.
     */
    private static Vec3 ground(ServerLevel level, Vec3 muzzle) {
        BlockPos.MutableBlockPos cell =
                BlockPos.containing(muzzle).mutable();
        // At most eleven cells are checked, starting with the muzzle's own cell, and the walk
        // stops early at the first unloaded cell.
        for (int steps = 0; steps <= 10 && FireWorld.loaded(level, cell); steps++) {
            double surface;
            VoxelShape shape = level.getBlockState(cell)
                    .getCollisionShape(level, cell);
            if (!shape.isEmpty()) {
                surface = cell.getY() + shape.max(Direction.Axis.Y);
            } else {
                FluidState fluid = level.getFluidState(cell);
                if (fluid.isEmpty()
                        || !fluid.is(FluidTags.WATER)) {
                    cell.move(Direction.DOWN);
                    continue;
                }
                surface = cell.getY() + fluid.getHeight(level, cell);
            }
            // A surface counts only if it lies at least 0.3 below the muzzle. For example, with
            // the muzzle at y 70.5, a full block at 70 gives 71 and is passed over, while a full
            // block at 69 gives 70, so the base sits at y 70.
            if (surface <= muzzle.y - 0.3) {
                return new Vec3(muzzle.x, surface, muzzle.z);
            }
            cell.move(Direction.DOWN);
        }
        // With no usable surface within the walk, the base is placed three blocks below the
        // muzzle.
        return new Vec3(muzzle.x, muzzle.y - 3.0, muzzle.z);
    }

    /** Knocks the entity along a horizontal direction and never lets it move downward. */
    private static void push(
            LivingEntity entity, Vec3 horizontal, double knock
    ) {
        if (horizontal.lengthSqr() < 1.0e-8
                || !FireNet.coordinate(horizontal)) {
            return;
        }
        // LivingEntity.knockback pushes opposite to the x and z it is given, so the components are
        // negated to push along the direction.
        entity.knockback(knock, -horizontal.x, -horizontal.z);
        Vec3 motion = entity.getDeltaMovement();
        // The vertical speed is raised to at least 0.12, so the push lifts slightly and never
        // drives the entity down.
        entity.setDeltaMovement(
                motion.x, Math.max(motion.y, 0.12), motion.z);
        // Marking the entity makes the server send its new velocity to clients.
        entity.hurtMarked = true;
    }

    // ---- self hits from reflected beams, delivered on a later tick ---------

    private record SelfHit(
            ServerPlayer target,
            ServerPlayer authority,
            ResourceKey<Level> dimension,
            Vec3 from,
            Vec3 dir,
            float amount,
            int burn,
            double knock,
            long due,
            UUID instance,
            int generation
    ) {
    }

    /**
     * This queue is shared by every caster and level. Entries leave when they are delivered, when
     * the ritual clears, or when the server stops.
     */
    private static final List<SelfHit> SELF_HITS = new ArrayList<>();

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (SELF_HITS.isEmpty()) {
            return;
        }
        // The loop walks a copy because entries are removed while it runs.
        for (SelfHit queued : List.copyOf(SELF_HITS)) {
            ServerPlayer target = queued.target();
            // Each entry's due time is compared with the game time of the target's own level.
            if (target.serverLevel().getGameTime() < queued.due()) {
                continue;
            }
            // The entry is removed before delivery, so a delivery that throws is not retried on
            // later ticks.
            SELF_HITS.remove(queued);
            Guard.run("Crossfire Beam", target, () -> deliver(queued));
        }
    }

    private static void deliver(SelfHit hit) {
        // Drop the hit if the target or the authority is no longer valid.
        ServerPlayer target = hit.target();
        ServerPlayer authority = hit.authority();
        // The drop reasons are checked in order: target gone, then changed dimension, then a
        // missing or relocated authority, then friendship. Only the first reason that applies is
        // recorded.
        String dropped = !target.isAlive() || target.isRemoved()
                || target.hasDisconnected() || target.isSpectator()
                ? "target_gone"
                : target.level().dimension() != hit.dimension()
                ? "dimension"
                : authority.isRemoved()
                || authority.level() != target.level()
                ? "authority_gone"
                : SummonAction.friendly(authority, target)
                ? "friendly"
                : null;
        if (dropped != null) {
            FireTrace.record("crossfire_beam_hit", target,
                    "instance", hit.instance(),
                    "target", target.getUUID(),
                    "dropped", dropped);
            return;
        }
        ServerLevel level = target.serverLevel();
        // As with direct hits, fire and knockback follow only when hurt reports that damage was
        // taken.
        if (!target.hurt(FireDamage.sourceAt(level,
                        FireDamage.CROSSFIRE_BEAM,
                        authority, hit.from()),
                hit.amount())) {
            return;
        }
        target.igniteForSeconds(hit.burn());
        // The knockback follows the flattened direction of the reflected corridor that reached the
        // caster.
        push(target, new Vec3(hit.dir().x, 0.0, hit.dir().z).normalize(),
                hit.knock());
        FireTrace.record("crossfire_beam_hit", target,
                "instance", hit.instance(),
                "target", target.getUUID(),
                "amount", hit.amount(),
                "beams", 1,
                "generation", hit.generation(),
                "authority", authority.getUUID(),
                "health", target.getHealth(),
                "deferred", true);
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Pending self hits are discarded at server stop, so none remains queued into a later
        // server run.
        Guard.always("Crossfire Beam (cleanup)", SELF_HITS::clear);
    }
}
