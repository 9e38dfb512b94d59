// Stand-in for Minecraft's AbstractArrow: an arrow-like projectile that falls, deals damage by speed, and sticks in blocks.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    protected boolean inGround;
    protected int inGroundTime;
    public int shakeTime;
    private int life;
    private double baseDamage = 2.0;
    private boolean critArrow;
    private boolean noPhysics;
    private ItemStack pickupItemStack;
    private ItemStack firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        this.pickupItemStack = getDefaultPickupItem();
        this.firedFromWeapon = null;
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level, ItemStack pickupItem, ItemStack weapon) {
        this(type, level);
        this.pickupItemStack = pickupItem.copy();
        this.firedFromWeapon = weapon == null ? null : weapon.copy();
        setPos(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem, ItemStack weapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), level, pickupItem, weapon);
        setOwner(owner);
    }

    protected abstract ItemStack getDefaultPickupItem();

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    public double getBaseDamage() { return baseDamage; }

    public void setBaseDamage(double damage) { this.baseDamage = damage; }

    public void setCritArrow(boolean crit) { this.critArrow = crit; }

    public boolean isNoPhysics() { return noPhysics; }

    @Override
    public void tick() {
        super.tick();
        // Once in the ground, the arrow stays there until it despawns. In Minecraft it falls again
        // when the block it is stuck in goes away.
        if (inGround) {
            inGroundTime++;
            if (!level().isClientSide && ++life >= 1200) discard();
            return;
        }
        inGroundTime = 0;
        HitResult hit = isNoPhysics() ? null : ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit != null && hit.getType() != HitResult.Type.MISS) onHit(hit);
        if (isRemoved() || inGround) return;
        Vec3 v = getDeltaMovement();
        setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
        updateRotation();
        setDeltaMovement(v.scale(isInWater() ? getWaterInertia() : 0.99f));
        if (!isNoPhysics()) applyGravity();
    }

    @Override
    protected double getDefaultGravity() { return 0.05; }

    protected float getWaterInertia() { return 0.6f; }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        Entity target = hit.getEntity();
        double speed = getDeltaMovement().length();
        int damage = Mth.ceil(Mth.clamp(speed * baseDamage, 0.0, Integer.MAX_VALUE));
        if (critArrow) damage = (int) Math.min((long) random.nextInt(damage / 2 + 2) + damage, Integer.MAX_VALUE);
        Entity owner = getOwner();
        if (owner instanceof LivingEntity living) living.setLastHurtMob(target);
        if (target.hurt(damageSources().arrow(this, owner != null ? owner : this), damage)) {
            if (target instanceof LivingEntity living) doPostHurtEffects(living);
            discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
            setYRot(getYRot() + 180.0f);
        }
    }

    protected void doPostHurtEffects(LivingEntity target) { }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        super.onHitBlock(hit);
        Vec3 at = hit.getLocation();
        setPos(at.x, at.y, at.z);
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
        shakeTime = 7;
        setCritArrow(false);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putShort("life", (short) life);
        tag.putBoolean("inGround", inGround);
        tag.putByte("pickup", (byte) pickup.ordinal());
        tag.putDouble("damage", baseDamage);
        tag.putBoolean("crit", critArrow);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        life = tag.getShort("life");
        inGround = tag.getBoolean("inGround");
        if (tag.contains("damage", 99)) baseDamage = tag.getDouble("damage");
        pickup = Pickup.values()[Math.min(tag.getByte("pickup"), 2)];
        critArrow = tag.getBoolean("crit");
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
