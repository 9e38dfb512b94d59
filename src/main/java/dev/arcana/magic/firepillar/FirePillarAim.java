/*
 * Turns a player's eye position and look into a pillar plan or a refusal key, reading the level
 * without changing it. plan() casts the look ray up to RANGE and prefers the ground under the
 * nearest non-friendly living body crossed by that ray. Otherwise it grounds the block hit or the
 * ray end, first pushing it out to the minimum distance. For tier 1 and above it then tries up to
 * three spreads per flank. forward() supplies the horizontal direction used for both the push and
 * the flank offsets.
 */
package dev.arcana.magic.firepillar;

import dev.arcana.magic.fire.FireWorld;
import dev.arcana.magic.server.SummonAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/// Plans a cast: where the player points and where each pillar stands, or why
/// the cast is refused (no ground, water). No side effects.
final class FirePillarAim {
    /**
     * Translation keys returned as the refusal; a degenerate look or a ray shorter than half a
     * block also reports NO_GROUND.
     */
    static final String NO_GROUND = "arcana.fire_pillar.refusal.no_ground";
    static final String WATER = "arcana.fire_pillar.refusal.water";

    /// One pillar's footing; index 0 is the center, 1 and 2 are the flanks.
    record Anchor(int index, Vec3 base) {
    }

    /// The planned aim point, horizontal forward, and every pillar's footing.
    record Plan(Vec3 aim, Vec3 forward, List<Anchor> anchors) {
    }

    /**
     * Each return of plan() fills exactly one of plan and refusal and leaves the other null.
     */
    record Result(Plan plan, String refusal) {
    }

    private FirePillarAim() {
    }

    /// Horizontal forward of the look; a near-vertical look, whose horizontal
    /// part is too short, falls back to the yaw.
    static Vec3 forward(Vec3 look, float yawDegrees) {
        // Example: a look of (0.05, -0.99, 0.05) has a horizontal length near 0.07, under 0.15, so
        // at yaw 90 the result is (-1, 0, 0) taken from the yaw instead.
        Vec3 h = new Vec3(look.x, 0.0, look.z);
        if (h.length() < 0.15) {
            double rad = Math.toRadians(yawDegrees);
            return new Vec3(-Math.sin(rad), 0.0, Math.cos(rad));
        }
        return h.normalize();
    }

    static Result plan(ServerPlayer owner, int requestedL, int requestedT) {
        ServerLevel level = owner.serverLevel();
        var eye = owner.getEyePosition();
        var look = owner.getLookAngle();
        // A NaN or infinite eye or look, or a look too short to normalize, ends the plan before
        // any ray is cast.
        if (!Double.isFinite(eye.lengthSqr()) || !Double.isFinite(look.lengthSqr()) || look.lengthSqr() < 1.0e-6) {
            return new Result(null, NO_GROUND);
        }
        var ray = look.normalize();
        var end = FireWorld.loadedEnd(level, eye, ray, FirePillarBalance.RANGE);
        if (end.distanceTo(eye) < .5)
            return new Result(null, NO_GROUND);
        var hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        var impact = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : end;
        // The nearest non-friendly living body crossed by the aim ray snaps the
        // center pillar onto the ground under it.
        FirePillarGround.Ground entitySnap = null;
        LivingEntity target = null;
        double bestDist = Double.MAX_VALUE;
        // The search box spans the whole ray segment plus one block, and each candidate's box is
        // widened by its pick radius plus 0.3 before clipping; the closest entry point wins.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(eye, impact).inflate(1.0), e ->
                e != owner && e.isAlive() && !e.isSpectator() && e.isPickable()
                        && !SummonAction.friendly(owner, e))) {
            Optional<Vec3> clip = e.getBoundingBox().inflate(e.getPickRadius() + 0.3).clip(eye, impact);
            if (clip.isPresent() && eye.distanceToSqr(clip.get()) < bestDist) {
                bestDist = eye.distanceToSqr(clip.get());
                target = e;
            }
        }
        if (target != null) {
            // The search starts just above the target's feet and reaches snapDrop deep, so a
            // target well above the ground can still be grounded; if nothing is found, the aim
            // falls back to the block hit.
            FirePillarGround.Ground g = FirePillarGround.ground(level, target.getX(), target.getZ(), target.getY() + 0.1, 2,
                    (int) FirePillarBalance.snapDrop(requestedL, requestedT));
            if (g.kind() != FirePillarGround.Kind.NONE)
                entitySnap = g;
        }
        Vec3 base;
        double hitZ;
        if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK) {
            var n = block.getDirection().getNormal();
            // Stepping 0.6 out along the face normal moves the point off the struck block toward
            // the open side; only a downward face lowers the search start, to 0.15 below the
            // point.
            base = impact.add(n.getX() * .6, n.getY() * .1, n.getZ() * .6);
            hitZ = block.getDirection() == Direction.DOWN ? base.y - .15 : base.y + .1;
        } else {
            base = end;
            hitZ = base.y;
        }
        var forward = forward(look, owner.getYRot());
        // An aim closer than the minimum distance is pushed out to it along the
        // horizontal forward.
        double min = FirePillarBalance.minDistance(requestedL, requestedT);
        FirePillarGround.Ground ground;
        if (entitySnap != null) {
            ground = entitySnap;
        } else {
            // Example: tier 0 at level 0 gives min 2.5, so a hit 1 block away is moved to 2.5
            // blocks along forward, and the search start is raised to at least the caster's feet
            // plus 0.1. A snapped target skips this push.
            if (Math.hypot(base.x - owner.getX(), base.z - owner.getZ()) < min) {
                base = new Vec3(owner.getX() + forward.x * min, base.y, owner.getZ() + forward.z * min);
                hitZ = Math.max(hitZ, owner.getY() + 0.1);
            }
            ground = FirePillarGround.ground(level, base.x, base.z, hitZ, 2, 14);
        }
        if (ground.kind() == FirePillarGround.Kind.WATER)
            return new Result(null, WATER);
        if (ground.kind() == FirePillarGround.Kind.NONE)
            return new Result(null, NO_GROUND);
        var anchors = new ArrayList<Anchor>();
        anchors.add(new Anchor(0, ground.base()));
        if (FirePillarBalance.tier(requestedT) >= 1) {
            // Perpendicular to forward in the horizontal plane; side 1 uses its negative direction
            // and side 2 its positive one.
            var right = new Vec3(-forward.z, 0.0, forward.x);
            flank:
            for (int side = 1; side <= 2; side++) {
                // Example: tier 1 at level 0 tries sideways offsets of 5.3, 6.36 and 7.42, each
                // 1.5 ahead. The first try that lands on plain ground at least min from the caster
                // is kept, and a flank with no such try is left out, so the list may hold one to
                // three anchors.
                for (double mul : FirePillarBalance.SPREAD_RETRIES) {
                    double sign = side == 1 ? -1.0 : 1.0;
                    double spread = FirePillarBalance.spread(requestedL, requestedT) * mul;
                    var p = ground.base().add(right.scale(sign * spread)).add(forward.scale(FirePillarBalance.ahead(requestedT)));
                    FirePillarGround.Ground anchor = FirePillarGround.ground(level, p.x, p.z, ground.base().y + .01, 5, 12);
                    if (anchor.kind() == FirePillarGround.Kind.GROUND
                            && Math.hypot(anchor.base().x - owner.getX(), anchor.base().z - owner.getZ()) >= min) {
                        anchors.add(new Anchor(side, anchor.base()));
                        continue flank;
                    }
                }
            }
        }
        // The reported aim is the point before grounding, not the center anchor's base.
        return new Result(new Plan(base, forward, List.copyOf(anchors)), null);
    }
}
