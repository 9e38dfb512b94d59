package dev.arcana.magic.spirit;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.server.SummonBehaviours;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * The hollow wraith as a summon. It hovers beside its owner; with a target in range and sight it
 * holds still for a 30-tick charge, then fires a beam along its look that bursts where it lands,
 * dealing all damage as the owner. Between attacks it keeps its distance from the target.
 */
@EventBusSubscriber(modid = "arcana")
public final class WraithFamiliar implements SummonBehaviours.Behaviour {
    public static final ResourceLocation TYPE = ResourceLocation.fromNamespaceAndPath("arcana", "hollow_wraith");
    public static final String SPELL = "arcana:summon_hollow_wraith";

    /** Default attack cooldown when the summon carries none of its own. */
    static final int ATTACK_TICKS = 90;
    static final double RANGE = 32.0D;
    /** Horizontal distance kept from the target while pursuing. */
    static final double KEEP = 8.0D;
    /** The charging flag + the tick the cero looses. Off-state = "not charging". */
    private static final String FIRE_AT = "arcana_wraith_fire_at";
    /** Entity id of the target being charged at. */
    private static final String AIM = "arcana_wraith_aim";
    /** Handle of the live charge orb. */
    private static final String CHARGE = "arcana_wraith_charge";

    /** Tick at which the engage act settles back to the neutral one. */
    private static final String IDLE_AT = "arcana_wraith_idle_at";

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // Registration is enqueued to run on the main thread after setup, rather than from the
        // parallel setup event.
        event.enqueueWork(() -> SummonBehaviours.register(TYPE, new WraithFamiliar()));
    }

    @Override
    public void prepare(ServerPlayer owner, Mob mob, MagicCatalog.Spell spell) {
        // Start in the neutral act.
        if (mob instanceof HollowWraith wraith) wraith.act(0);
    }

    @Override
    public void ai(ServerPlayer owner, Mob mob, LivingEntity target, boolean ridden) {
        if (!(mob instanceof HollowWraith wraith) || !(wraith.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        net.minecraft.nbt.CompoundTag tag = wraith.getPersistentData();

        // Once the attack beat is over, return from the engage act (2) to the neutral one (0).
        final long idleAt = tag.getLong(IDLE_AT);
        // contains() is needed because getLong returns 0 for a missing key, and that would always
        // pass the time test.
        if (tag.contains(IDLE_AT) && now >= idleAt) {
            tag.remove(IDLE_AT);
            if (wraith.action() == 2) wraith.act(0);
        }

        // While charging: slow down, keep facing the target, and fire when the charge is done.
        if (tag.contains(FIRE_AT)) {
            // The target is looked up again each tick by entity id; once it dies, turns friendly
            // or is gone, the wraith stops turning but still fires.
            LivingEntity aimed = level.getEntity(tag.getInt(AIM)) instanceof LivingEntity l
                    && l.isAlive() && !SummonAction.friendly(owner, l) ? l : null;
            long left = tag.getLong(FIRE_AT) - now;
            // Turning stops for the last 6 ticks, so the final aim is locked in before the shot.
            if (aimed != null && left > 6L) face(wraith, aimed);
            // Velocity is multiplied by 0.6 each tick, so the wraith nearly stops during the
            // charge.
            wraith.setDeltaMovement(wraith.getDeltaMovement().scale(0.6));
            // Keep the charge orb at the jaw.
            if (tag.hasUUID(CHARGE)) {
                var live = dev.arcana.magic.arts.ArtsVisuals.current(tag.getUUID(CHARGE));
                if (live != null) dev.arcana.magic.arts.ArtsVisuals.update(live.with(
                        live.phase(), WraithCero.mouth(wraith), live.vector(), live.born(), live.duration(), live.points()), level);
            }
            // The charge runs 30 ticks, but the orb's duration is 50, so it outlives the charge
            // and is closed in fire().
            if (left > 0L) return;
            fire(owner, wraith, level);
            return;
        }

        // A target in range and sight starts a charge, subject to the attack cooldown.
        if (target != null) {
            face(wraith, target);
            if (wraith.distanceToSqr(target) < RANGE * RANGE && wraith.hasLineOfSight(target)
                    && now >= tag.getLong("arcana_next_attack")) {
                wraith.act(2);
                tag.putLong(FIRE_AT, now + 30L);
                tag.putInt(AIM, target.getId());
                tag.putUUID(CHARGE, dev.arcana.magic.arts.ArtsVisuals.make(level, WraithCero.STYLE)
                        .part(WraithCero.CHARGE).owner(wraith).at(WraithCero.mouth(wraith)).radius(0.9D)
                        .duration(50).seed(wraith.getRandom().nextInt()).live().id());
                HollowWraiths.sound(wraith, net.minecraft.sounds.SoundEvents.WARDEN_SONIC_CHARGE, 1.6F, 0.9F);
                int ticks = tag.getInt("arcana_attack_ticks");
                // The cooldown counts from the start of the charge, e.g. 30 + 90 = 120 ticks
                // between shots by default.
                tag.putLong("arcana_next_attack", now + 30L + (ticks > 0 ? ticks : ATTACK_TICKS));
                return;
            }
        }

        // Otherwise hover beside the owner, or keep distance from the target above it.
        if (ridden) return; // a mount steers; the approach/fire above already ran
        Vec3 follow = owner.position().add(Math.sin(Math.toRadians(owner.getYRot())) * 3.5D, 3.0D,
                -Math.cos(Math.toRadians(owner.getYRot())) * 3.5D);
        Vec3 dest = follow;
        if (target != null) {
            Vec3 off = wraith.position().subtract(target.position());
            // If the wraith stands right above the target, an arbitrary direction is used, since a
            // zero offset cannot be normalized.
            if (off.horizontalDistanceSqr() < 0.01D) off = new Vec3(1.0D, 0.0D, 0.0D);
            dest = target.position().add(off.multiply(1.0D, 0.0D, 1.0D).normalize().scale(KEEP))
                    .add(0.0D, 3.5D, 0.0D);
        } else if (wraith.getDeltaMovement().horizontalDistanceSqr() > 1.0E-4D) {
            // The atan2 result is turned from math angle to yaw by subtracting 90 degrees; turning
            // is limited to 6 degrees per tick.
            float faceYaw = (float) Math.toDegrees(Math.atan2(wraith.getDeltaMovement().z, wraith.getDeltaMovement().x)) - 90.0F;
            wraith.setYRot(net.minecraft.util.Mth.approachDegrees(wraith.getYRot(), faceYaw, 6.0F));
            wraith.yBodyRot = wraith.getYRot();
            wraith.yHeadRot = wraith.getYRot();
        }
        Vec3 delta = dest.subtract(wraith.position());
        // Beyond 48 blocks it teleports instead of flying, and the remaining delta is cleared.
        if (delta.lengthSqr() > 48.0D * 48.0D) { wraith.teleportTo(dest.x, dest.y, dest.z); delta = Vec3.ZERO; }
        double mag = delta.length();
        // Speed is 0.2 of the distance, capped at 0.32 per tick; within 0.3 blocks the desired
        // speed is zero.
        Vec3 want = mag < 0.3D ? Vec3.ZERO : delta.scale(Math.min(0.32D, mag * 0.2D) / mag);
        // Steers 18% of the way toward the desired speed each tick, which smooths the motion.
        wraith.setDeltaMovement(wraith.getDeltaMovement().add(want.subtract(wraith.getDeltaMovement()).scale(0.18D)));
    }

    /** Turn body and head to the target. */
    private static void face(HollowWraith wraith, LivingEntity target) {
        wraith.getLookControl().setLookAt(target, 40.0F, 40.0F);
        // The look control is ticked right away so the head yaw copied below is already updated
        // this tick.
        wraith.getLookControl().tick();
        wraith.setYRot(wraith.getYHeadRot());
        wraith.yBodyRot = wraith.getYHeadRot();
    }

    /** Release the charge and fire the beam from the jaw along the wraith's look, cast as the
     *  owner and passing over the owner's friends. */
    private static void fire(ServerPlayer owner, HollowWraith wraith, ServerLevel level) {
        net.minecraft.nbt.CompoundTag tag = wraith.getPersistentData();
        if (tag.hasUUID(CHARGE)) dev.arcana.magic.arts.ArtsVisuals.finish(tag.getUUID(CHARGE), 3);
        tag.remove(CHARGE);
        tag.remove(FIRE_AT);
        tag.remove(AIM);
        // Settle back to the neutral act shortly after firing.
        tag.putLong(IDLE_AT, level.getGameTime() + 38L - 30L);
        Vec3 from = WraithCero.mouth(wraith);
        Vec3 direction = Vec3.directionFromRotation(wraith.getXRot(), wraith.getYHeadRot());
        // Damage has a floor of 1, including when the tag is missing and reads as 0.
        float damage = (float) Math.max(1.0D, tag.getDouble("arcana_damage"));
        HollowWraiths.sound(wraith, net.minecraft.sounds.SoundEvents.WARDEN_SONIC_BOOM, 3.0F, 1.25F);
        HollowWraiths.sound(wraith, net.minecraft.sounds.SoundEvents.GHAST_SHOOT, 2.0F, 0.5F);
        dev.arcana.magic.deflectingaura.SpellRays.fire(owner, from, from.add(direction.scale(WraithCero.RANGE)),
                WraithCero.WIDTH, damage,
                entity -> entity != wraith && !SummonAction.friendly(owner, entity),
                segment -> dev.arcana.magic.arts.ArtsVisuals.make(level, WraithCero.STYLE).part(WraithCero.BEAM)
                        .owner(segment.owner() == owner ? wraith.getUUID() : segment.owner().getUUID()).at(segment.from())
                        .vector(segment.to().subtract(segment.from())).radius(WraithCero.WIDTH).duration(18)
                        .seed(level.random.nextInt()).send(),
                impact -> strike(level, impact.owner(), wraith, impact.from(), impact.contact(), damage),
                dev.arcana.magic.deflectingaura.AuraAttack.beam("arcana:summon_hollow_wraith"));
    }

    /** Burst where the beam lands; all damage is dealt as the owner. */
    private static void strike(ServerLevel level, ServerPlayer owner, HollowWraith wraith, Vec3 from,
            dev.arcana.magic.deflectingaura.SpellRays.Contact contact, float damage) {
        if (contact.target() == null && !contact.terrain()) return; // nothing was hit
        Vec3 at = contact.at();
        Vec3 direction = at.subtract(from).lengthSqr() < 1.0E-8D ? Vec3.ZERO : at.subtract(from).normalize();
        dev.arcana.magic.arts.ArtsVisuals.make(level, WraithCero.STYLE).part(WraithCero.IMPACT).owner(owner).at(at)
                .vector(direction).radius(WraithCero.BURST_RADIUS).duration(18).seed(level.random.nextInt()).send();
        dev.arcana.magic.arts.ArtsTargets.sound(level, at, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 1.6F, 1.35F);
        if (contact.target() != null && contact.target() != wraith)
            dev.arcana.magic.arts.ArtsTargets.hit(owner, "arcana:summon_hollow_wraith", contact.target(), from, damage,
                    net.minecraft.world.damagesource.DamageTypes.INDIRECT_MAGIC);
        for (LivingEntity e : dev.arcana.magic.arts.ArtsTargets.enemies(owner, at, WraithCero.BURST_RADIUS, 16)) {
            // The burst never hits the directly struck creature twice, nor the wraith itself.
            if (e == contact.target() || e == wraith) continue;
            // A dome between the impact point and a creature's eyes shields it from the burst.
            if (dev.arcana.magic.shield.ProtectionShields.clip(level, at, e.getEyePosition(), owner) != null) continue;
            // The burst does 35% of the beam's damage, e.g. 16 becomes 5.6.
            if (!dev.arcana.magic.arts.ArtsTargets.hit(owner, "arcana:summon_hollow_wraith", e, at, damage * 0.35F,
                    net.minecraft.world.damagesource.DamageTypes.INDIRECT_MAGIC)) continue;
            Vec3 out = e.getBoundingBox().getCenter().subtract(at);
            out = out.lengthSqr() < 1.0E-4D ? Vec3.ZERO : out.normalize().scale(0.45D);
            e.setDeltaMovement(e.getDeltaMovement().add(out.x, 0.22D, out.z));
            e.hurtMarked = true;
        }
    }
}
