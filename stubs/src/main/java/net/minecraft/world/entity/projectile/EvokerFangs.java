// Stand-in for Minecraft's EvokerFangs: fangs that rise after a delay and bite what stands on them.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;

public class EvokerFangs extends Entity implements TraceableEntity {
    private int warmupDelayTicks;
    private int lifeTicks = 22;
    private boolean clientSideAttackStarted;
    private LivingEntity owner;

    public EvokerFangs(EntityType<? extends EvokerFangs> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    public void setOwner(LivingEntity owner) { this.owner = owner; }

    @Override
    public LivingEntity getOwner() { return owner; }

    @Override
    public void tick() {
        super.tick();
        // The client does nothing here; Minecraft's fangs count down their bite animation on the
        // client.
        if (level().isClientSide) return;
        if (--warmupDelayTicks < 0) {
            if (warmupDelayTicks == -8) {
                for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.2, 0.0, 0.2), e -> true)) {
                    dealDamageTo(e);
                }
            }
            if (!clientSideAttackStarted) {
                clientSideAttackStarted = true;
                level().broadcastEntityEvent(this, (byte) 4);
            }
            if (--lifeTicks < 0) discard();
        }
    }

    private void dealDamageTo(LivingEntity target) {
        if (!target.isAlive() || target.isInvulnerable() || target == owner) return;
        if (owner == null) target.hurt(damageSources().magic(), 6.0f);
        else if (!owner.isAlliedTo(target)) target.hurt(damageSources().indirectMagic(this, owner), 6.0f);
    }

    @Override
    public void handleEntityEvent(byte event) {
        if (event == 4) clientSideAttackStarted = true;
        else super.handleEntityEvent(event);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { warmupDelayTicks = tag.getInt("Warmup"); }

    /**
     * Only Warmup is saved; Minecraft's fangs also store their owner's UUID.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) { tag.putInt("Warmup", warmupDelayTicks); }
}
