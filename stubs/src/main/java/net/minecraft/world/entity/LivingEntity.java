// Stand-in for Minecraft's LivingEntity: an entity with health, attributes, effects and equipment.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    protected boolean dead;
    protected int lastHurtByMobTimestamp;
    private LivingEntity lastHurtByMob;
    private float absorptionAmount;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) { }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) { }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0.0f, Math.min(health, getMaxHealth())); }

    public float getMaxHealth() { return 20.0f; }

    public float getAbsorptionAmount() { return absorptionAmount; }

    public void setAbsorptionAmount(float amount) { this.absorptionAmount = Math.max(0.0f, amount); }

    public boolean isDeadOrDying() { return health <= 0.0f; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0.0f; }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public void setLastHurtByMob(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public void heal(float amount) {
        if (health > 0.0f) setHealth(health + amount);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || isDeadOrDying()) return false;
        actuallyHurt(source, amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        float absorbed = Math.min(absorptionAmount, amount);
        setAbsorptionAmount(absorptionAmount - absorbed);
        setHealth(health - (amount - absorbed));
    }

    public void die(DamageSource source) {
        if (dead) return;
        dead = true;
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }
}
