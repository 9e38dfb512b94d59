/*
 * Decides whether a ray ability striking a player is absorbed or deflected by that player's aura
 * and, if deflected, carries the ray on as a chain of traced segments. Absorption is tried before
 * deflection at every hop; each deflecting defender becomes the authority for the next segment,
 * which starts at the contact point and draws on a shared remaining range. A hop that meets no
 * aura ends the chain with damage, plus ignition and an explosion for fire rays. Each drawn
 * segment is broadcast as a Ray packet, and reflected ones are logged to CombatTrace.
 */
package dev.arcana.magic.deflectingaura;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.RayAbilityAction;
import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.absorbingaura.AbsorbingAura;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.ArcanaExplosions;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.network.AbilityPackets;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-authoritative bounded ray redirection around players with an active aura. */
public final class DeflectingAuraRays {
    private static final int MAX_REFLECTIONS = 4;
    /**
     * Each reflected segment starts this far past the contact point, and that distance is taken
     * from the remaining range.
     */
    private static final double EXIT_OFFSET = 0.04;

    private DeflectingAuraRays() {
    }

    /** Returns true when the target's aura absorbed or redirected the ray. */
    public static boolean intercept(AbilityInstance cast, int eventIndex, ServerPlayer attacker,
            LivingEntity target, Vec3 from, Vec3 to, double range, float amount, boolean fire) {
        // False leaves the ray to the caller: non-player targets, cross-level shots, non-finite
        // input and negative damage are not handled here.
        if (!(target instanceof ServerPlayer defender) || attacker.level() != defender.level()
                || !finite(from) || !finite(to) || !Double.isFinite(range) || !Float.isFinite(amount)
                || amount < 0.0f) return false;
        Vec3 direction = to.subtract(from);
        if (direction.lengthSqr() < 1.0E-10) return false;
        // Only a segment starting within 0.1 blocks of the attacker's eyes carries the ability's
        // marker.
        String marker = from.distanceToSqr(attacker.getEyePosition()) < 0.01
                ? cast.ability.definition().vfx().marker() : "";
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.forAbility(cast.ability.definition().id());
        // Without a catalog spell, fire rays count as arc bolt and all others get a null id.
        AuraAttack attack = AuraAttack.beam(spell == null ? (fire ? "arcana:arc_bolt" : null) : spell.id());
        // Absorbing wins over deflecting: the incoming segment is drawn up to the shell, and
        // nothing continues past it.
        if (AbsorbingAura.absorbRay(defender, attacker, direction, to, amount, attack)) {
            segment(cast, eventIndex, attacker, from, to, false, marker);
            return true;
        }
        Vec3 reflected = DeflectingAura.deflectRay(defender, attacker, direction, to, amount, attack);
        if (reflected == null) return false;
        segment(cast, eventIndex, attacker, from, to, false, marker);
        double bounded = Math.clamp(range, 0.0, 128.0);
        // Radius comes from the original caster's arc bolt upgrade and stays fixed for the whole
        // chain.
        double explosionRadius = fire
                ? SpellEvolution.upgrade(cast.caster, "arcana:arc_bolt").explosion() : 0.0;
        ServerPlayer authority = defender;
        // bounces counts deflections so far, starting at 1 for the one just made, and moves in
        // step with segmentIndex; the fourth reflected deflection returns with the limit flag.
        for (int segmentIndex = 0, bounces = 1; segmentIndex < MAX_REFLECTIONS && bounded > EXIT_OFFSET;
                segmentIndex++) {
            Vec3 start = to.add(reflected.scale(EXIT_OFFSET));
            bounded -= EXIT_OFFSET;
            // Example: range 20 leaves 19.96 after the offset, and a hit 5 blocks out leaves 14.96
            // for the next hop.
            Trace hit = trace(authority, start, reflected, bounded);
            double heldDistance = start.distanceTo(hit.end());
            bounded = Math.max(0.0, bounded - heldDistance);
            LivingEntity reflectedTarget = hit.target();
            if (reflectedTarget instanceof ServerPlayer nextDefender) {
                if (AbsorbingAura.absorbRay(nextDefender, authority, reflected, hit.end(),
                        amount, attack)) {
                    // Event ids eventIndex + 128 + segmentIndex (131 for the first hop of event 3)
                    // number reflected segments apart from the incoming one.
                    segment(cast, eventIndex + 128 + segmentIndex, authority, start, hit.end(), false, "");
                    record(cast, authority, start, hit.end(), reflectedTarget, false, bounces, false);
                    return true;
                }
                Vec3 continued = DeflectingAura.deflectRay(nextDefender, authority, reflected,
                        hit.end(), amount, attack);
                if (continued != null) {
                    segment(cast, eventIndex + 128 + segmentIndex, authority, start, hit.end(), false, "");
                    record(cast, authority, start, hit.end(), reflectedTarget, false, bounces,
                            bounces >= MAX_REFLECTIONS);
                    if (bounces >= MAX_REFLECTIONS) return true;
                    // Later tracing, damage, sounds and packets are attributed to this defender,
                    // and the next segment starts at this contact point.
                    authority = nextDefender;
                    to = hit.end();
                    reflected = continued;
                    bounces++;
                    continue;
                }
            }
            boolean blocked = reflectedTarget != null || hit.block().getType() == HitResult.Type.BLOCK;
            // Damage is indirect magic from the current authority, not the original caster;
            // ignition below needs hurt to have succeeded.
            boolean damaged = reflectedTarget != null && reflectedTarget.hurt(
                    authority.damageSources().indirectMagic(authority, authority), amount);
            if (fire && damaged) reflectedTarget.igniteForSeconds(3.0f);
            if (fire && blocked) {
                MagicSounds.at(authority.serverLevel(), hit.end(), "bolt_hit", 0.75f, 1.0f);
                // Only an empty entity hit sets the struck block alight; the explosion happens
                // either way.
                if (reflectedTarget == null) RayAbilityAction.ignite(authority, hit.block());
                ArcanaExplosions.explode(authority, authority, hit.end(), explosionRadius,
                        SpellEvolution.tier(cast.caster, "arcana:arc_bolt"));
            }
            segment(cast, eventIndex + 128 + segmentIndex, authority, start, hit.end(), blocked, "");
            record(cast, authority, start, hit.end(), reflectedTarget, damaged, bounces, false);
            return true;
        }
        // Reached only when the remaining range was too short to trace any reflected segment.
        return true;
    }

    private record Trace(Vec3 end, BlockHitResult block, LivingEntity target) {
    }

    /**
     * The block clip uses collision shapes and ignores fluids; a nearer living entity can then
     * shorten the segment further.
     */
    private static Trace trace(ServerPlayer authority, Vec3 start, Vec3 direction, double bounded) {
        ServerLevel level = authority.serverLevel();
        Vec3 planned = loadedEnd(level, start, direction, bounded);
        BlockHitResult block = level.clip(new ClipContext(start, planned,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, authority));
        Vec3 firstEnd = block.getType() == HitResult.Type.MISS ? planned : block.getLocation();
        double nearest = start.distanceToSqr(firstEnd);
        LivingEntity victim = null;
        for (Entity entity : level.getEntities(authority,
                new AABB(start, firstEnd).inflate(1.0), value -> value instanceof LivingEntity candidate
                        && candidate.isAlive() && !candidate.isSpectator() && candidate.isPickable()
                        && !SummonAction.friendly(authority, candidate))) {
            AABB shell = entity.getBoundingBox().inflate(entity.getPickRadius());
            // Players whose aura could deflect or absorb against this authority are hit through a
            // shell enlarged by SHELL_PADDING.
            if (entity instanceof ServerPlayer player && (DeflectingAura.canDeflect(player, authority)
                    || AbsorbingAura.canAbsorb(player, authority))) {
                shell = shell.inflate(DeflectingAuraBalance.SHELL_PADDING);
            }
            Optional<Vec3> hit = shell.contains(start) ? Optional.of(start)
                    : shell.clip(start, firstEnd);
            // Only a strictly nearer hit replaces the end, so on equal distance the block end or
            // earlier entity stays.
            if (hit.isPresent() && start.distanceToSqr(hit.get()) < nearest) {
                nearest = start.distanceToSqr(hit.get());
                firstEnd = hit.get();
                victim = (LivingEntity) entity;
            }
        }
        return new Trace(firstEnd, block, victim);
    }

    private static Vec3 loadedEnd(ServerLevel level, Vec3 start, Vec3 direction, double maxRange) {
        // An unloaded start gives a zero-length trace.
        if (!loaded(level, start)) return start;
        Vec3 result = start;
        // Probes every 0.25 along direction and clamps the last probe to maxRange (1.1 probes
        // 0.25, 0.5, 0.75, 1.0, 1.1); the first unloaded probe stops the walk, keeping the
        // previous one.
        for (double distance = 0.25; distance < maxRange + 0.25; distance += 0.25) {
            Vec3 candidate = start.add(direction.scale(Math.min(maxRange, distance)));
            if (!loaded(level, candidate)) break;
            result = candidate;
        }
        return result;
    }

    private static boolean loaded(ServerLevel level, Vec3 position) {
        BlockPos pos = BlockPos.containing(position);
        return level.hasChunkAt(pos) && !level.isOutsideBuildHeight(pos)
                && level.getWorldBorder().isWithinBounds(pos);
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x)
                && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    private static void segment(AbilityInstance cast, int event, ServerPlayer authority, Vec3 from,
            Vec3 to, boolean block, String marker) {
        AbilityDefinition.Presentation p = cast.ability.definition().vfx();
        Vec3 midpoint = from.lerp(to, 0.5);
        // Radius is half the segment length plus 80, capped at 192; a 40-block segment reaches 100
        // blocks around its midpoint.
        PacketDistributor.sendToPlayersNear(authority.serverLevel(), null, midpoint.x, midpoint.y, midpoint.z,
                Math.min(192.0, from.distanceTo(to) * 0.5 + 80.0),
                new AbilityPackets.Ray(authority.getUUID(), cast.id, event, from, to, block,
                        marker, p.beam(), p.impact(), p.releaseSound()));
    }

    private static void record(AbilityInstance cast, ServerPlayer authority, Vec3 from, Vec3 to,
            LivingEntity target, boolean damaged, int reflections, boolean limitReached) {
        // caster is the current authority while originalCaster is the ability's caster; hit is an
        // empty string when nothing living was struck.
        CombatTrace.record(Map.ofEntries(
                Map.entry("kind", "deflecting_aura_ray"),
                Map.entry("caster", authority.getUUID().toString()),
                Map.entry("originalCaster", cast.caster.getUUID().toString()),
                Map.entry("tick", authority.level().getGameTime()),
                Map.entry("from", List.of(from.x, from.y, from.z)),
                Map.entry("end", List.of(to.x, to.y, to.z)),
                Map.entry("hit", target == null ? "" : target.getUUID().toString()),
                Map.entry("damaged", damaged), Map.entry("reflections", reflections),
                Map.entry("reflectionLimit", limitReached)));
    }
}
