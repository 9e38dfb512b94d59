package dev.arcana.magic.server;

import dev.arcana.dev.control.CombatTrace;
import dev.arcana.text.Refusal;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Riding and autonomous control of summoned withers: manual shots while
 * mounted and the follower AI.
 */
public final class WitherRiding {

    /** The summoned wither the player is riding, or null if not riding a registered one. */
    public static WitherBoss mounted(ServerPlayer p) {
        // Only withers registered to this player count; any other vehicle gives null.
        return p.getVehicle() instanceof WitherBoss w
            && SummonAction.registered(p, w) ? w : null;
    }

    /** Ticks until the ridden wither can fire again; 0 when not riding. */
    public static long cooldown(ServerPlayer owner) {
        var w = mounted(owner);
        // Clamped at 0 once the stored ready tick has passed.
        return w == null ? 0 : Math.max(0, w.getPersistentData().getLong("arcana_rider_shot") - owner.level().getGameTime());
    }

    /**
     * A manual shot from the ridden wither at where the player looks: the first
     * block within 64 blocks, or a closer hostile entity along that ray.
     */
    public static void request(ServerPlayer owner) {
        var w = mounted(owner);
        if (w == null || owner.isSpectator()) {
            // A refusal is thrown, unlike a cooldown, which is ignored quietly.
            throw Refusal.of("arcana.wither_riding.not_mounted");
        }
        // Still cooling down: ignore the press.
        if (cooldown(owner) > 0) {
            return;
        }
        Vec3 eye = owner.getEyePosition();
        Vec3 look = owner.getLookAngle();
        Vec3 end = eye.add(look.scale(64));
        BlockHitResult ray = owner.level().clip(new ClipContext(
            eye, end, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, owner));
        Vec3 target = ray.getLocation();
        // Squared distance to the block hit; an entity only replaces the target when it is
        // strictly closer.
        double nearest = eye.distanceToSqr(target);
        // The box spans the ray to the block hit, padded so entities whose box only grazes it are
        // still tested.
        for (LivingEntity candidate : owner.level().getEntitiesOfClass(
            LivingEntity.class, new AABB(eye, target).inflate(0.3),
            t -> t != w && t.isAlive() && !t.isSpectator()
                && !SummonAction.friendly(owner, t))) {
            // Each hitbox is enlarged by 0.15 so thin aims still connect.
            Optional<Vec3> hit = candidate.getBoundingBox().inflate(0.15).clip(eye, target);
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < nearest) {
                target = hit.get();
                nearest = eye.distanceToSqr(target);
            }
        }
        // Arm the cooldown: the wither's attack ticks, or 20 by default.
        w.getPersistentData().putLong(
            "arcana_rider_shot", owner.level().getGameTime()
                + (w.getPersistentData().getInt("arcana_attack_ticks") > 0 ? w.getPersistentData().getInt("arcana_attack_ticks") : 20));
        // The cooldown is armed before the shot, so the shot is paced even if later steps throw.
        shoot(w, owner, target, true);
        // A manual shot counts as combat for the summon's spell mastery.
        SpellMastery.combat(owner, w.getPersistentData().getString("arcana_spell"));
    }

    /**
     * Launches a skull from the mob toward the target, carrying the mob's
     * damage, explosion and tier, and records the launch.
     */
    public static void shoot(Mob from, ServerPlayer owner, Vec3 target, boolean ridden) {
        // Fires from 83% of the mob's height, near the head.
        Vec3 origin = from.position().add(0, from.getBbHeight() * 0.83, 0);
        Vec3 dir = target.subtract(origin).normalize();
        var skull = new ArcanaWitherSkull(MagicContent.WITHER_SKULL, from.level());
        skull.setOwner(from);
        skull.setPos(origin);
        skull.setDeltaMovement(dir.scale(0.9));
        // Skulls keep accelerating along their launch direction after this initial 0.9 speed.
        skull.accelerationPower = 0.03;
        skull.getPersistentData().putFloat("arcana_damage",
            (float) from.getPersistentData().getDouble("arcana_damage"));
        skull.getPersistentData().putBoolean("arcana_manual", ridden);
        skull.getPersistentData().putDouble(
            "arcana_explosion", from.getPersistentData().getDouble("arcana_explosion"));
        skull.getPersistentData().putInt("arcana_tier", from.getPersistentData().getInt("arcana_tier"));
        owner.serverLevel().addFreshEntity(skull);
        MagicSounds.at(from, "wither_release");
        CombatTrace.record(Map.of(
            "kind", "wither_skull_launch",
            "caster", owner.getUUID().toString(),
            "summon", from.getUUID().toString(),
            "tick", from.level().getGameTime(),
            "manual", ridden,
            "origin", List.of(origin.x, origin.y, origin.z),
            "aim", List.of(target.x, target.y, target.z)));
    }

    /**
     * Autonomous wither control: fires at the target on its attack cadence and,
     * unless ridden, follows the owner or keeps its distance from the target.
     */
    public static void ai(Mob mob, ServerPlayer owner, LivingEntity attacked, boolean ridden) {
        // Vanilla pathing is stopped every call; movement comes only from setDeltaMovement below.
        mob.getNavigation().stop();
        CompoundTag data = mob.getPersistentData();
        long now = mob.level().getGameTime();
        if (attacked != null) {
            mob.getLookControl().setLookAt(attacked, 30, 30);
            // 1600 is 40 blocks squared.
            if (mob.distanceToSqr(attacked) < 1600 && mob.hasLineOfSight(attacked)
                && now >= data.getLong("arcana_next_attack")) {
                shoot(mob, owner, attacked.getEyePosition(), false);
                // With no set attack ticks the cadence is 35 minus mastery, never below 15 ticks;
                // e.g. mastery 8 fires every 27 ticks.
                data.putLong("arcana_next_attack", now + (data.getInt("arcana_attack_ticks") > 0 ? data.getInt("arcana_attack_ticks") : Math.max(15, 35 - data.getInt("arcana_mastery"))));
            }
        }
        if (ridden) {
            // While ridden, the rider steers and only the shooting above runs.
            return;
        }
        // Follow: hover 4 blocks behind and 2.5 above the owner.
        Vec3 rel = owner.position().add(
            -Math.sin(owner.getYRot() * Math.PI / 180) * -4, 2.5,
            Math.cos(owner.getYRot() * Math.PI / 180) * -4);
        // Engaged: hover 7 blocks from the target and 3 above it.
        if (attacked != null) {
            Vec3 fromT = mob.position().subtract(attacked.position());
            // Directly above or below the target, an arbitrary side is chosen so normalize has a
            // direction.
            if (fromT.horizontalDistanceSqr() < 0.01) fromT = new Vec3(1, 0, 0);
            rel = attacked.position().add(fromT.normalize().scale(7)).add(0, 3, 0);
        }
        Vec3 delta = rel.subtract(mob.position());
        // Teleport when more than 40 blocks away and the destination is clear.
        if (delta.lengthSqr() > 1600) {
            // Tests the mob's box at the destination before teleporting.
            var moved = mob.getBoundingBox().move(rel.subtract(mob.position()));
            if (mob.level().noCollision(mob, moved)) {
                mob.teleportTo(rel.x, rel.y, rel.z);
                delta = Vec3.ZERO;
            }
        }
        // Stops within 1 block of the spot, otherwise moves at a fixed 0.25 blocks a tick.
        mob.setDeltaMovement(delta.lengthSqr() < 1 ? Vec3.ZERO : delta.normalize().scale(0.25));
        mob.getLookControl().tick();
    }
}
