/*
 * Drives the prison core entity. create centers it on a point with given max and current health;
 * tick pulls it back to the ward's center once a second or removes it when the keeper's prison is
 * gone. actuallyHurt drops all damage while the keeper's cell has a standing ward layer, and
 * otherwise scales it by the striker's shown EP against the cell's and reports it to
 * PrisonWard.wounded. Death calls PrisonWard.shattered.
 */
package dev.arcana.magic.prison;

import dev.arcana.magic.server.EpOutput;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The prison's core, held at the ward's center. While any ward layer stands it
 * takes no damage; when it dies, the ward is shattered.
 */
public final class PrisonCore extends LivingEntity implements Enemy {
    /**
     * Tint, masked to 24 bits by create.
     */
    private static final EntityDataAccessor<Integer> COLOR = SynchedEntityData.defineId(PrisonCore.class, EntityDataSerializers.INT);

    /**
     * Set by create; while null, tick and actuallyHurt skip all prison lookups and the core takes
     * plain damage.
     */
    private UUID keeper;

    public PrisonCore(EntityType<? extends PrisonCore> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public static AttributeSupplier.Builder attributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /**
     * Builds but does not spawn. Max health is set before setHealth so hp is not clamped to the
     * default 40.
     */
    static PrisonCore create(ServerLevel level, UUID keeper, Vec3 center, float maxHp, float hp, int color) {
        PrisonCore core = new PrisonCore(PrisonEntities.CORE, level);
        core.keeper = keeper;
        AttributeInstance max = core.getAttribute(Attributes.MAX_HEALTH);
        if (max != null) {
            max.setBaseValue(maxHp);
        }
        core.setHealth(hp);
        core.entityData.set(COLOR, color & 0xFFFFFF);
        // Position is the bottom of the box, so half its height is subtracted to center the core
        // on the point.
        core.setPos(center.x, center.y - core.getBbHeight() * 0.5, center.z);
        return core;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(COLOR, 0x8F5BD7);
    }

    public int color() {
        return entityData.get(COLOR);
    }

    UUID keeper() {
        return keeper;
    }

    /** Every second, snaps back to the ward's center, or goes away once the prison is gone. */
    @Override
    public void tick() {
        super.tick();
        setDeltaMovement(Vec3.ZERO);
        // Runs on the server when tickCount is a multiple of 20, once per second.
        if (!level().isClientSide && keeper != null && tickCount % 20 == 0 && getServer() != null) {
            PrisonRealms.Prison prison = PrisonRealms.prisonKeptBy(getServer(), keeper);
            if (prison == null) {
                discard();
                return;
            }
            Vec3 center = PrisonWard.center(prison.layout());
            // Moves only when more than 0.1 blocks off, since 0.01 is a squared distance.
            if (position().distanceToSqr(center.x, center.y - getBbHeight() * 0.5, center.z) > 0.01) {
                setPos(center.x, center.y - getBbHeight() * 0.5, center.z);
            }
        }
    }

    /** While the ward still stands, hits do nothing. */
    @Override
    protected void actuallyHurt(DamageSource source, float amount) {
        if (!level().isClientSide && keeper != null && getServer() != null) {
            // A null cell skips both scaling and the ward check, so the hit lands in full.
            PrisonRealms.Cell cell = PrisonRealms.cell(getServer(), keeper);
            // The striker is the player, or the player who shot the projectile.
            ServerPlayer striker = source.getEntity() instanceof ServerPlayer sp ? sp
                    : (source.getEntity() instanceof Projectile shot && shot.getOwner() instanceof ServerPlayer shooter ? shooter : null);
            // With no player behind the hit, the cell's EP is passed as both arguments to
            // PrisonWard.strength.
            if (cell != null) {
                // Damage scales with the striker's shown EP against the cell's.
                amount *= (float) PrisonWard.strength(
                        striker == null ? cell.ep : EpOutput.shown(striker), cell.ep);
            }
            // Scaling runs first but matters only past this check: any standing layer discards the
            // hit, and wounded is not called either.
            if (cell != null && PrisonWard.standing(cell) > 0) {
                return;
            }
        }
        super.actuallyHurt(source, amount);
        // Called after super.actuallyHurt has applied the damage, so PrisonWard.wounded sees the
        // lowered health.
        if (!level().isClientSide && keeper != null) {
            PrisonWard.wounded(this);
        }
    }

    @Override
    public void die(DamageSource damageSource) {
        super.die(damageSource);
        // Server only, once the core is dead.
        if (!level().isClientSide) {
            PrisonWard.shattered(this);
        }
    }

    @Override
    protected void tickDeath() {
        deathTime++;
        // The corpse is removed on the 20th death tick.
        if (deathTime >= 20 && !level().isClientSide() && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.AMETHYST_BLOCK_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        SoundEvent s = PrisonChains.sound("prison_core_break");
        // Falls back to the stock amethyst break sound when the custom one is missing.
        return s != null ? s : SoundEvents.AMETHYST_BLOCK_BREAK;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, so keeper needs no saving.
        return false;
    }

    /**
     * Not pushable, with pushes and knockback ignored, so only create and tick move the core.
     */
    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void pushEntities() {
    }

    @Override
    public void push(Entity entity) {
    }

    @Override
    public void knockback(double strength, double x, double z) {
    }

    @Override
    public boolean isInWall() {
        return false;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        return false;
    }

    @Override
    public boolean canFreeze() {
        return false;
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Renders within 128 blocks, compared squared.
        return distance < 128.0 * 128.0;
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return List.of();
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
    }

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }
}
