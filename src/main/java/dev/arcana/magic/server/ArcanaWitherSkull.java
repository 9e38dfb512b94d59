/*
 * A wither skull whose hits depend on a player found at run time: the deflecting aura's reflected
 * owner if there is one, otherwise the online player stored on the summoned mob that fired it.
 * canHitEntity and onHit find that owner the same way and skip anything SummonAction.friendly
 * treats as a friend. Damage, explosion radius, tier and the manual flag are read from the skull's
 * persistent data. On the server, tick discards the skull after 100 ticks, or once the summoner is
 * offline or the mob is no longer registered to them.
 */
package dev.arcana.magic.server;

import dev.arcana.magic.deflectingaura.DeflectableProjectile;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Wither skull fired by a summoned mob; it only hits when its summoner is
 * online and spares the summoner's friends.
 */
public final class ArcanaWitherSkull extends WitherSkull implements DeflectableProjectile {
    // Deflection needs no extra handling for this skull.
    @Override public void arcanaDeflect(ServerPlayer defender, Vec3 outgoing) {
    }

    /**
     * Reports the same stored "arcana_damage" value that onHit deals.
     */
    @Override public double arcanaDeflectionThreat() {
        return getPersistentData().getFloat("arcana_damage");
    }

    public ArcanaWitherSkull(EntityType<? extends WitherSkull> type, Level level) {
        super(type, level);
    }

    /**
     * Yields a player only when the owner is a Mob, the level is a server level and
     * SummonAction.owned accepts the mob. It then looks up the "arcana_owner" UUID among online
     * players, which gives null if that player is offline.
     */
    private net.minecraft.server.level.ServerPlayer summoner() {
        return getOwner() instanceof net.minecraft.world.entity.Mob m
                && level() instanceof net.minecraft.server.level.ServerLevel sl
                && SummonAction.owned(m)
                ? sl.getServer().getPlayerList().getPlayer(m.getPersistentData().getUUID("arcana_owner")) : null;
    }

    /**
     * A reflected owner takes priority over the summoner. With no owner at all, the skull can hit
     * nothing.
     */
    @Override protected boolean canHitEntity(net.minecraft.world.entity.Entity e) {
        net.minecraft.server.level.ServerPlayer reflected =
                dev.arcana.magic.deflectingaura.DeflectingAura.reflectedOwner(this);
        var owner = reflected == null ? summoner() : reflected;
        return !dev.arcana.magic.deflectingaura.DeflectingAura.ignores(this, e)
                && super.canHitEntity(e)
                && owner != null
                && !SummonAction.friendly(owner, e);
    }

    /**
     * Returns at once on the client, so only the server deals damage, explodes and discards.
     */
    @Override protected void onHit(net.minecraft.world.phys.HitResult hit) {
        if (!(level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
        var reflected = dev.arcana.magic.deflectingaura.DeflectingAura.reflectedOwner(this);
        var owner = reflected == null ? summoner() : reflected;
        if (owner != null && hit instanceof net.minecraft.world.phys.EntityHitResult eh
                && eh.getEntity() instanceof net.minecraft.world.entity.LivingEntity e
                && !SummonAction.friendly(owner, e)) {
            // Apply the wither effect and credit the owner only when the hit lands.
            boolean applied = e.hurt(damageSources().witherSkull(this, owner),
                    getPersistentData().getFloat("arcana_damage"));
            // Wither lasts 80 ticks at amplifier 0 and is credited to the owner, together with
            // ownerHit, only when hurt returned true.
            if (applied) {
                e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.WITHER, 80, 0), owner);
                SummonAction.ownerHit(owner, e);
            }
            // Recorded for every hit on a non-friendly living entity, including hits where hurt
            // returned false.
            dev.arcana.dev.control.CombatTrace.record(java.util.Map.of("kind", "wither_skull_hit",
                    "caster", owner.getUUID().toString(), "hit", e.getUUID().toString(),
                    "tick", sl.getGameTime(), "damaged", applied,
                    "manual", getPersistentData().getBoolean("arcana_manual")));
        }
        Vec3 at = hit.getLocation();
        // The explosion runs only when an owner exists, with the tier clamped to 0 to 2. Particles
        // show anyway: 32 at tier 2, 10 otherwise.
        double radius = getPersistentData().getDouble("arcana_explosion");
        if (owner != null)
            dev.arcana.magic.server.ArcanaExplosions.explode(owner, this, at, radius,
                    Math.clamp(getPersistentData().getInt("arcana_tier"), 0, 2));
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL, at.x, at.y, at.z,
                getPersistentData().getInt("arcana_tier") == 2 ? 32 : 10, 0.4, 0.4, 0.4, 0.065);
        // The hit sound plays only when the stored radius is zero or negative.
        if (radius <= 0) dev.arcana.magic.server.MagicSounds.at(sl, at, "wither_hit", 0.65f, 1f);
        discard();
    }

    @Override
    public void tick() {
        try {
            // When Guard.enter refuses, the skull is removed before it moves.
            if (!dev.arcana.util.Guard.enter("Wither Sovereign")) { discard(); return; }
            var owner = summoner();
            // These checks run only on the server.
            if (!level().isClientSide && (tickCount > 100 || owner == null
                    || !(getOwner() instanceof net.minecraft.world.entity.Mob m)
                    || !SummonAction.registered(owner, m))) {
                discard(); return;
            }
            super.tick();
        } catch (Throwable t) {
            // The skull is discarded before the error is reported.
            discard();
            // Contain the failure instead of crashing the server.
            dev.arcana.util.Guard.caught("Wither Sovereign", t);
        }
    }

}
