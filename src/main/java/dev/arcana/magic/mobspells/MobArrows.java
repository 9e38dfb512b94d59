/*
 * Gives mob-fired arrows enchant effects from a per-mob charge kept in the mob's persistent data
 * under BOLTS. charge writes a mask and a shot count, and the mob must be charged before it fires
 * for a shot to be enchanted. When a mob-owned arrow first joins a server level, joined spends one
 * shot and marks the arrow through ArrowEnchantments, while a tidecaller drowned's trident is
 * always marked with WATER and spends nothing. When the arrow lands, impact spends the mark once
 * and strike applies the mask at the hit point, with ignite setting fire on block hits.
 */
package dev.arcana.magic.mobspells;

import dev.arcana.magic.arrows.ArrowEnchantmentBalance;
import dev.arcana.magic.arrows.ArrowEnchantments;
import dev.arcana.magic.arrows.ArrowVisuals;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.server.ArcanaExplosions;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.util.Guard;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Enchanted ammo for mob casters. Charged shots mark the arrows a mob fires, and on
 * impact those arrows burn, slow or blast the way their enchant bits say.
 */
@EventBusSubscriber(modid = "arcana")
public final class MobArrows {
    /**
     * Bits are ORed into one mask, so FIRE | EXPLOSION gives 9 and both effects apply on impact.
     */
    public static final int FIRE = 1;
    public static final int WATER = 2;
    public static final int EXPLOSION = 8;
    /** Persistent-data key holding the charged enchant bits and the shots left. */
    public static final String BOLTS = "arcana_mob_bolts";

    private MobArrows() {
    }

    /** A mage's sentence opens: her next shots carry the given enchant bits. */
    public static void charge(final Mob mage, final int mask, final int arrows) {
        // Replaces any earlier charge outright, so shots left from a previous charge are dropped
        // rather than added to.
        final CompoundTag tag = new CompoundTag();
        tag.putInt("mask", mask);
        tag.putInt("shots", arrows);
        mage.getPersistentData().put(BOLTS, tag);
    }

    /** The enchant bits her next shot carries, or none off a cold clip. */
    public static int charged(final Mob mage) {
        final CompoundTag tag = mage.getPersistentData().getCompound(BOLTS);
        // With no BOLTS tag, getCompound yields an empty tag whose "shots" reads as 0, so an
        // uncharged mob gives 0; a charge of zero or fewer shots also gives 0.
        return tag.getInt("shots") > 0 ? tag.getInt("mask") : 0;
    }

    /** Whether the mob is a drowned of the tidecaller school. */
    private static boolean tidecaller(final Mob mob) {
        // Both checks must pass: a tidecaller of another mob type or a plain drowned does not
        // count.
        final MobCasters.Caster caster = MobCasters.caster(mob);
        return mob instanceof Drowned
                && caster != null
                && caster.school() == MobCasters.School.TIDECALLER;
    }

    @SubscribeEvent
    public static void joined(final EntityJoinLevelEvent event) {
        // Arrows restored from disk are skipped so a reload does not spend shots again; client
        // levels, non-arrows and arrows without a Mob owner are ignored too.
        if (!(event.getLevel() instanceof ServerLevel) || event.loadedFromDisk()
                || !(event.getEntity() instanceof final AbstractArrow arrow)
                || !(arrow.getOwner() instanceof final Mob mage)) {
            return;
        }
        Guard.run("Mob spells", () -> {
            // A tidecaller's trident always carries water; any other arrow spends one charged shot.
            int mask = 0;
            if (arrow instanceof ThrownTrident && tidecaller(mage)) {
                mask = WATER;
            } else if (!(arrow instanceof ThrownTrident)) {
                final CompoundTag bolts = mage.getPersistentData().getCompound(BOLTS);
                if (bolts.getInt("shots") > 0) {
                    mask = bolts.getInt("mask");
                    // The count drops by one per arrow: a charge of 3 gives masks to three arrows,
                    // and when it reaches 0 the tag is removed so charged reports 0.
                    bolts.putInt("shots", bolts.getInt("shots") - 1);
                    if (bolts.getInt("shots") <= 0) {
                        mage.getPersistentData().remove(BOLTS);
                    } else {
                        mage.getPersistentData().put(BOLTS, bolts);
                    }
                }
            }
            if (mask == 0) {
                return;
            }
            ArrowEnchantments.markMob(arrow, mask);
            if ((mask & FIRE) != 0) {
                // Sets the arrow burning in flight; the burn on a struck target is applied
                // separately in strike.
                arrow.igniteForSeconds(100.0F);
            }
            // A squared speed at or below 1.0E-6 (speed 0.001) is too small to normalize reliably,
            // so the mage's look direction stands in for the visuals.
            final Vec3 fired = arrow.getDeltaMovement().lengthSqr() > 1.0E-6
                    ? arrow.getDeltaMovement().normalize()
                    : mage.getLookAngle();
            ArrowVisuals.shot(mage, arrow.position(), fired, mask, 0, 1.0);
            ArrowVisuals.track(mage, arrow, mask, 0, 1.0);
        });
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void impact(final ProjectileImpactEvent event) {
        // Arrows with a reflected owner from DeflectingAura are left alone so their effects are
        // not applied for the original shooter.
        if (!(event.getProjectile() instanceof final AbstractArrow arrow)
                || !(arrow.level() instanceof final ServerLevel world)
                || DeflectingAura.reflectedOwner(arrow) != null
                || !(arrow.getOwner() instanceof final Mob mage)) {
            return;
        }
        final HitResult hit = event.getRayTraceResult();
        if (hit.getType() == HitResult.Type.MISS) {
            return;
        }
        // Hits on the shooter's own allies leave the enchantment unspent.
        if (hit instanceof final EntityHitResult entityHit
                && entityHit.getEntity() instanceof final LivingEntity struck
                && MobSpellcasting.friendly(mage, struck)) {
            return;
        }
        // The mark is spent once, so 0 here means the arrow was never marked or already used its
        // effects.
        final int mask = ArrowEnchantments.spendMob(arrow);
        if (mask == 0) {
            return;
        }
        Guard.run("Mob spells", () -> strike(world, mage, arrow, hit, mask));
    }

    private static void strike(final ServerLevel world, final Mob mage, final AbstractArrow arrow,
            final HitResult hit, final int mask) {
        final Vec3 at = hit.getLocation();
        final LivingEntity direct = hit instanceof final EntityHitResult entityHit
                && entityHit.getEntity() instanceof final LivingEntity inner ? inner : null;
        if (direct != null) {
            if ((mask & FIRE) != 0) {
                direct.igniteForSeconds(4.0F);
            }
            if ((mask & WATER) != 0) {
                // A direct hit slows for 60 ticks at amplifier 1, stronger and longer than the
                // 40-tick amplifier-0 splash below.
                direct.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1), mage);
            }
        }
        if ((mask & (FIRE | WATER)) != 0) {
            // The box is inflated by 1.6 and the squared-distance test 2.56 = 1.6 × 1.6 trims it
            // to a sphere of radius 1.6 around the hit point. The direct target is excluded so it
            // is not hit twice, and a target counts only if it is an enemy, not sheltered by a
            // shield, and the ray from the hit point to its eyes meets no colliding block.
            for (final LivingEntity near : world.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(1.6D),
                    entity -> entity != direct && MobSpellcasting.enemy(mage, entity)
                            && !ProtectionShields.shelters(entity, at, mage)
                            && entity.getBoundingBox().getCenter().distanceToSqr(at) <= 2.56D
                            && world.clip(new ClipContext(at, entity.getEyePosition(),
                                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, arrow))
                                    .getType() == HitResult.Type.MISS)) {
                if ((mask & FIRE) != 0) {
                    near.igniteForSeconds(3.0F);
                    // Splash damage of 1.5 is credited to the arrow and the mage as a mob
                    // projectile.
                    near.hurt(mage.damageSources().mobProjectile(arrow, mage), 1.5F);
                }
                if ((mask & WATER) != 0) {
                    near.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0), mage);
                }
            }
        }
        // Fire is placed only when the arrow struck a block; entity hits rely on the burns above.
        if ((mask & FIRE) != 0 && hit instanceof final BlockHitResult blockHit) {
            ignite(world, mage, blockHit);
        }
        if ((mask & EXPLOSION) != 0) {
            ArcanaExplosions.explode(mage, arrow, at,
                    ArrowEnchantmentBalance.blastRadius(0, 0), 0);
        }
        // With no usable velocity the impact visuals point straight down.
        final Vec3 fired = arrow.getDeltaMovement().lengthSqr() > 1.0E-6
                ? arrow.getDeltaMovement().normalize()
                : new Vec3(0.0D, -1.0D, 0.0D);
        ArrowVisuals.hit(mage, at, fired, mask, 0, 1.0);
    }

    /**
     * Sets fire in the cell against the hit face, if the mob may grief, the cell is empty
     * and unprotected, and no listener cancels the place event. The posted event reports
     * the fire as its placed block.
     */
    static void ignite(final ServerLevel world, final Mob mage, final BlockHitResult hit) {
        // front is the cell on the struck face's side: hitting the top of a block at (0, 64, 0)
        // gives (0, 65, 0).
        final BlockPos front = hit.getBlockPos().relative(hit.getDirection());
        if (!EventHooks.canEntityGrief(world, mage)
                || !world.hasChunkAt(front)
                || !world.isEmptyBlock(front)
                || ProtectionShields.protects(world, front)) {
            return;
        }
        final BlockState flame = BaseFireBlock.getState(world, front);
        // Fire that could not stay in that cell is not placed at all.
        if (!flame.canSurvive(world, front)) return;
        final BlockSnapshot snapshot = BlockSnapshot.create(world.dimension(), world, front);
        // The anonymous subclass makes getPlacedBlock and getState report the fire, while the
        // placed-against state is the struck block.
        final BlockEvent.EntityPlaceEvent place = new BlockEvent.EntityPlaceEvent(
                snapshot, world.getBlockState(hit.getBlockPos()), mage) {
            @Override
            public BlockState getPlacedBlock() {
                return flame;
            }

            public BlockState getState() {
                return flame;
            }
        };
        // Emptiness is checked again after posting because a listener may have changed the cell
        // during the event.
        if (NeoForge.EVENT_BUS.post(place).isCanceled() || !world.isEmptyBlock(front)) {
            return;
        }
        world.setBlockAndUpdate(front, flame);
    }
}
