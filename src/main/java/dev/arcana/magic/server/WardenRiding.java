package dev.arcana.magic.server;

import dev.arcana.dev.control.CombatTrace;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Riding an owned, summoned Warden and firing its sonic boom along the rider's aim.
 */
public final class WardenRiding {

    /**
     * The aim ray reaches this many blocks from the rider's eye.
     */
    private static final int RANGE = 32;
    /**
     * The cooldown in ticks for a tier 0 Warden. Tier 1 uses 40 and tier 2 uses 20.
     */
    private static final int COOLDOWN = 60;
    /** Ticks between the request and the boom for a tier 0 Warden. */
    private static final int WINDUP = 10;

    /** The mount, if this player is seated upon their own summoned Warden and it still lives. */
    public static Warden mounted(ServerPlayer p) {
        // All of these must hold: the player sits on this Warden, it is alive, it is owned by this
        // player, it is not still emerging, and SummonAction still lists it for the player. Any
        // failure gives null.
        return p.getVehicle() instanceof Warden w && w.isAlive()
                && w instanceof WardenMount mount && mount.arcana$owner().filter(p.getUUID()::equals).isPresent()
                && !w.getPersistentData().getBoolean("arcana_emerging") && SummonAction.registered(p, w)
                ? w : null;
    }

    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof Mob w) || !(w instanceof WardenMount mount) || mount.arcana$owner().isEmpty()) {
            return;
        }
        // Sneaking falls through to the normal interaction.
        if (event.getEntity().isSecondaryUseActive()) {
            return;
        }
        // The event is cancelled on both sides for every owned Warden, not only when the rider is
        // its owner. Other players get the notice below instead of the normal interaction.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // The owner is known to be present here, because of the isEmpty check above.
        if (!mount.arcana$owner().get().equals(p.getUUID())) {
            MagicServer.notice(p, "ERROR", ArcanaText.tr("arcana.warden_riding.not_owner"));
            return;
        }
        if (p.isSpectator() || p.isPassenger() || !p.isAlive()
                || w.getPersistentData().getBoolean("arcana_emerging") || !w.isAlive()) {
            return;
        }
        if (!SummonAction.registered(p, w)) {
            return;
        }
        if (p.startRiding(w)) {
            // Stops the Warden's own pathing so it does not walk off under the new rider.
            w.getNavigation().stop();
            MagicSounds.at(w, "mount");
            MagicServer.INSTANCE.sync(p, false);
        }
    }

    /** The R key while mounted: starts the sonic charge unless it is still cooling down. */
    public static void request(ServerPlayer p) {
        Warden w = mounted(p);
        if (w == null || p.isSpectator()) {
            throw Refusal.of("arcana.warden_riding.not_mounted");
        }
        CompoundTag data = w.getPersistentData();
        long now = p.serverLevel().getGameTime();
        // While cooling down, the request is ignored quietly, without a Refusal.
        if (now < data.getLong("arcana_sonic_cooldown")) {
            return;
        }
        // Higher tiers recharge and wind up faster.
        data.putLong("arcana_sonic_cooldown", now + (data.getInt("arcana_tier") == 2
                ? 20 : (data.getInt("arcana_tier") == 1 ? 40 : COOLDOWN)));
        // The boom fires 10 ticks later at tier 0 and 5 ticks later at tier 1 or above. tick()
        // fires it.
        data.putLong("arcana_sonic_at", now + (data.getInt("arcana_tier") > 0 ? 5 : WINDUP));
        // Entity event 62 plays the Warden's sonic boom animation on clients.
        p.serverLevel().broadcastEntityEvent(w, (byte) 62);
        w.playSound(SoundEvents.WARDEN_SONIC_CHARGE, 0.85f, 1.6f);
    }

    /** For the cooldown panel: 0 means ready. */
    public static long cooldown(ServerPlayer p) {
        Warden w = mounted(p);
        // The cooldown is never negative; when a cooldown has passed or there is no mount it reads
        // 0.
        return w == null ? 0L : Math.max(0L, w.getPersistentData().getLong("arcana_sonic_cooldown")
                - p.serverLevel().getGameTime());
    }

    /** Fires a pending sonic boom once its windup has passed. */
    public static void tick(Mob mob, ServerPlayer owner) {
        if (!(mob instanceof Warden w)) {
            return;
        }
        CompoundTag data = w.getPersistentData();
        if (!data.contains("arcana_sonic_at")) {
            return;
        }
        // A pending boom is dropped once the owner is no longer riding this Warden.
        if (mounted(owner) != w) {
            data.remove("arcana_sonic_at");
            return;
        }
        if (owner.serverLevel().getGameTime() < data.getLong("arcana_sonic_at")) {
            return;
        }
        data.remove("arcana_sonic_at");
        fire(owner, w);
    }

    /** The nearest non-friendly living entity whose box the segment [from,to] passes through. */
    private static LivingEntity ray(ServerPlayer p, Entity self, Vec3 from, Vec3 to) {
        LivingEntity best = null;
        // Entities are compared by squared distance to their entry point. The 1e-6 slack lets a
        // tie go to the entity found later.
        double bestD = from.distanceToSqr(to);
        for (LivingEntity e : p.serverLevel().getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(0.3),
                e -> e != self && e.isAlive() && !e.isSpectator() && !SummonAction.friendly(p, e))) {
            var box = e.getBoundingBox().inflate(0.15);
            // If the segment starts inside a box, the hit is the start point itself, at distance
            // 0.
            var hit = box.contains(from) ? Optional.of(from) : box.clip(from, to);
            if (hit.isPresent() && from.distanceToSqr(hit.get()) <= bestD + 1.0e-6) {
                best = e;
                bestD = from.distanceToSqr(hit.get());
            }
        }
        return best;
    }

    private static Vec3 clip(ServerPlayer p, Vec3 from, Vec3 to) {
        return p.serverLevel().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p)).getLocation();
    }

    private static void fire(ServerPlayer p, Warden w) {
        ServerLevel level = p.serverLevel();
        Vec3 eye = p.getEyePosition();
        // The aim point comes from the rider's view; the beam itself starts at the Warden's chest.
        Vec3 aim = clip(p, eye, eye.add(p.getLookAngle().normalize().scale(RANGE)));
        // Push an aimed-at entity's hit point slightly past its surface so the chest beam reaches it.
        if (ray(p, w, eye, aim) instanceof LivingEntity aimed) {
            // The point is pushed 0.25 blocks past the surface so that the beam from the chest,
            // which comes in at another angle, still crosses the target's box.
            aim = aimed.getBoundingBox().inflate(0.15).clip(eye, aim).orElse(aim)
                    .add(p.getLookAngle().normalize().scale(0.25));
        }
        Vec3 from = w.position().add(w.getAttachments()
                .get(EntityAttachment.WARDEN_CHEST, 0, w.getYRot()));
        // The beam is clipped again from the chest, so blocks between the Warden and the aim point
        // stop it short.
        Vec3 to = clip(p, from, aim);
        LivingEntity hit = ray(p, w, from, to);
        if (hit != null) {
            to = hit.getBoundingBox().inflate(0.15).clip(from, to).orElse(to);
        }
        Vec3 dir = to.subtract(from).normalize();
        // Particles are placed every 0.65 blocks. A beam shorter than 0.65 blocks shows no
        // particles.
        for (double d = 0.65; d <= from.distanceTo(to); d += 0.65) {
            Vec3 at = from.add(dir.scale(d));
            level.sendParticles(ParticleTypes.SONIC_BOOM, at.x, at.y, at.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
        w.playSound(SoundEvents.WARDEN_SONIC_BOOM, 1.5f, 1.15f);
        CombatTrace.record(Map.of(
                "kind", "sonic_boom", "caster", p.getUUID().toString(),
                "tick", level.getGameTime(), "origin", List.of(from.x, from.y, from.z),
                "end", List.of(to.x, to.y, to.z),
                "hit", hit == null ? "" : hit.getUUID().toString()));
        if (hit == null || hit.isInvulnerable()) {
            return;
        }
        SummonAction.command(p, w, hit);
        // Damage is 10 times the stored "arcana_power". A missing key reads 0, which gives 0
        // damage. Knockback and mastery apply only when hurt() succeeds.
        if (hit.hurt(level.damageSources().sonicBoom(w),
                (float) (10.0 * w.getPersistentData().getDouble("arcana_power")))) {
            double knockback = 1.0 - hit.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
            // Knockback is scaled by (1 - resistance), so a fully resistant target is not moved.
            // The vertical lift is at least 0.15 before that scaling.
            hit.push(dir.x * knockback * 0.9, Math.max(0.15, dir.y * 0.45) * knockback,
                    dir.z * knockback * 0.9);
            SpellMastery.award(p, w.getPersistentData().getString("arcana_spell"), 1);
        }
    }
}
