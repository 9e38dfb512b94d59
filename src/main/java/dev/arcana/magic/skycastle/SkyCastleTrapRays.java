/*
 * Fires a trap ray from a point toward a target and traces it in up to five straight segments.
 * Each segment is clipped against terrain, protection shields and living entities, then checked
 * for butterfly interception. A player with a deflecting aura can send the ray onward as its new
 * owner. Each traced segment is sent as a beam visual, and a terrain or entity stop also gets a
 * ground impact visual. Every exit goes through result, which builds the returned record and logs
 * it. A null owner means the ray belongs to the world and uses fixed defaults.
 */
package dev.arcana.magic.skycastle;

import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.absorbingaura.AbsorbingAura;
import dev.arcana.magic.butterfly.ButterflyAegis;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.fire.FireWorld;
import dev.arcana.magic.king.KingVisuals;
import dev.arcana.magic.pressure.PressureSpells;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.shield.ProtectionShields;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class SkyCastleTrapRays {
    public record Result(String outcome, UUID owner, UUID target, int reflections, Vec3 at) {}

    /**
     * Owner id put in results and visuals while no player owns the ray.
     */
    private static final UUID WORLD_OWNER = new UUID(0, 0);
    /**
     * WIDTH is the beam half-width used for entity hitboxes, butterfly checks and visuals;
     * SOURCE_EP is the strength given to ButterflyAegis for a world-owned ray.
     */
    private static final double WIDTH = 0.19, SOURCE_EP = 500;
    private static final float DAMAGE = 6;

    private SkyCastleTrapRays() {}

    public static Result fire(ServerLevel level, Vec3 from, Vec3 target) {
        ServerPlayer owner = null;
        Vec3 direction = target.subtract(from).normalize();
        // Range is the target distance plus 6, capped at 64: a target 10 away gives 16, one 100
        // away gives 64. All segments share it, so reflections shorten what is left.
        double remaining = Math.min(64, from.distanceTo(target) + 6);
        // A start equal to the target normalizes to a zero-length direction, so nothing is traced.
        if (direction.lengthSqr() < 1.0E-8) return result(level, "empty", null, null, 0, from);
        // At most five segments, with i counting the reflections so far; a leftover range of 0.08
        // or less ends the loop.
        for (int i = 0; i <= 4 && remaining > 0.08; i++) {
            Contact c = trace(level, owner, from, from.add(direction.scale(remaining)));
            // Butterflies are checked only up to this segment's contact point, using the player
            // owner's ep or SOURCE_EP when world-owned.
            Vec3 wing = ButterflyAegis.travel(level, owner, owner == null ? SOURCE_EP : PressureSpells.ep(owner), from, c.at, WIDTH);
            if (wing != null) { segment(level, owner, from, wing); return result(level, "butterflies", owner, null, i, wing); }
            segment(level, owner, from, c.at);
            remaining -= from.distanceTo(c.at);
            if (c.shield) return result(level, "shield", owner, null, i, c.at);
            if (c.target instanceof ServerPlayer p) {
                // Absorption is tried before deflection, so an absorbing aura stops the ray even
                // if the player could also deflect it.
                if (AbsorbingAura.absorbRay(p, owner, direction, c.at, DAMAGE, AuraAttack.beam(null)))
                    return result(level, "absorbed", owner, p, i, c.at);
                Vec3 reflected = DeflectingAura.deflectRay(p, owner, direction, c.at, DAMAGE, AuraAttack.beam(null));
                if (reflected != null) {
                    // A fifth reflection is not traced, and the deflecting player is reported as
                    // owner.
                    if (i == 4) return result(level, "reflection_limit", p, null, i, c.at);
                    // The deflected ray continues from the defender, who now owns it.
                    owner = p; direction = reflected; from = c.at.add(direction.scale(0.08)); remaining -= 0.08; continue;
                }
            }
            // A world-owned ray can damage only players, while an owned ray can damage any target
            // the trace allowed; a sheltering protection shield or a hurt call returning false
            // leaves hit false.
            boolean hit = c.target != null && (owner != null || c.target instanceof ServerPlayer)
                    && !ProtectionShields.shelters(c.target, from, owner)
                    && c.target.hurt(owner == null ? level.damageSources().magic() : owner.damageSources().indirectMagic(owner, owner), DAMAGE);
            if (c.terrain || c.target != null) impact(level, owner, c.at, c.target);
            // Outcome priority is damaged, then terrain, then an undamaged entity contact, then
            // miss when the segment ended without contact.
            return result(level, hit ? "damaged" : c.terrain ? "terrain" : c.target != null ? "entity" : "miss", owner, c.target, i, c.at);
        }
        // Reached only after a deflection leaves 0.08 or less of range, since every other path
        // returns inside the loop.
        return result(level, "exhausted", owner, null, 4, from);
    }

    /**
     * Finds the nearest contact: the terrain clip first, then a closer shield hit, then any closer
     * entity hitbox. Each later winner clears the earlier flags, so at most one of terrain, shield
     * and target is set.
     */
    private static Contact trace(ServerLevel level, ServerPlayer owner, Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        Vec3 loaded = FireWorld.loadedAim(level, from, delta.normalize(), delta.length());
        BlockHitResult terrain = level.clip(new ClipContext(from, loaded, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                owner == null ? CollisionContext.empty() : CollisionContext.of(owner)));
        Vec3 finish = terrain.getLocation();
        double best = from.distanceToSqr(finish);
        LivingEntity victim = null; boolean block = terrain.getType() == HitResult.Type.BLOCK, shield = false;
        var shieldHit = ProtectionShields.clip(level, from, finish, owner);
        if (shieldHit != null && from.distanceToSqr(shieldHit.at()) < best) {
            finish = shieldHit.at(); best = from.distanceToSqr(finish); block = false; shield = true;
        }
        // The 1.31 margin exceeds the widest hitbox radius used (0.31), so candidates near the
        // line are not missed; owned rays consider only SaintTargets enemies.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(from, finish).inflate(1.31),
                e -> e.isAlive() && !e.isSpectator() && e.isPickable()
                        && !(e instanceof Player p && p.isCreative())
                        && (owner == null || SaintTargets.enemy(owner, e)))) {
            double radius = WIDTH;
            // Aura holders get a slightly wider hitbox so their aura can react first.
            if (e instanceof ServerPlayer p && (DeflectingAura.canDeflect(p, owner) || AbsorbingAura.canAbsorb(p, owner)))
                radius += 0.12;
            var box = e.getBoundingBox().inflate(radius);
            // A start inside the widened box counts as a hit at distance zero.
            var hit = box.contains(from) ? Optional.of(from) : box.clip(from, finish);
            if (hit.isPresent() && from.distanceToSqr(hit.get()) < best) {
                finish = hit.get(); best = from.distanceToSqr(finish); victim = e; block = shield = false;
            }
        }
        return new Contact(finish, victim, block, shield);
    }

    private static void segment(ServerLevel level, ServerPlayer owner, Vec3 from, Vec3 to) {
        if (from.distanceToSqr(to) < 1.0E-8) return;
        KingVisuals.send(level, new KingVisuals.Effect(level.dimension().location(), UUID.randomUUID(),
                owner == null ? WORLD_OWNER : owner.getUUID(), 4, 4, 0, 0,
                from, new Vec3(12553471, 0, 0), WIDTH, level.getGameTime(), 10, List.of(from, to), List.of()));
    }

    private static void impact(ServerLevel level, ServerPlayer owner, Vec3 at, LivingEntity target) {
        // The mark goes under the hit entity's feet, or at the contact point otherwise. It drops
        // onto a block found from 0.2 above to 3 below and sits 0.04 above that surface.
        Vec3 base = target == null ? at : target.position();
        var down = level.clip(new ClipContext(base.add(0, 0.2, 0), base.add(0, -3, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                owner == null ? CollisionContext.empty() : CollisionContext.of(owner)));
        Vec3 place = down.getType() == HitResult.Type.BLOCK ? down.getLocation().add(0, 0.04, 0) : base;
        KingVisuals.send(level, new KingVisuals.Effect(level.dimension().location(), UUID.randomUUID(),
                owner == null ? WORLD_OWNER : owner.getUUID(), 4, 2, 0, 0, place, new Vec3(0, 1, 0), 1.2,
                level.getGameTime(), 24, List.of(), List.of()));
    }

    private static Result result(ServerLevel level, String outcome, ServerPlayer owner, LivingEntity target, int reflections, Vec3 at) {
        // Map.of rejects null values, so a missing target is logged as an empty string.
        Result r = new Result(outcome, owner == null ? WORLD_OWNER : owner.getUUID(), target == null ? null : target.getUUID(), reflections, at);
        CombatTrace.record(Map.of("kind", "sky_castle_trap", "outcome", outcome, "owner", r.owner.toString(),
                "target", r.target == null ? "" : r.target.toString(), "reflections", reflections,
                "at", List.of(at.x, at.y, at.z), "tick", level.getGameTime()));
        return r;
    }

    private record Contact(Vec3 at, LivingEntity target, boolean terrain, boolean shield) {}
}
