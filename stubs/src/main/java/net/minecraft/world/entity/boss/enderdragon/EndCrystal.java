// Stand-in for Minecraft's EndCrystal: the end crystal, exploding when hit, optionally showing its bedrock base.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EndCrystal extends Entity {
    public int time;
    private boolean showBottom = true;

    public EndCrystal(EntityType<? extends EndCrystal> type, Level level) {
        super(type, level);
        blocksBuilding = true;
        time = random.nextInt(100000);
    }

    public EndCrystal(Level level, double x, double y, double z) {
        this(EntityType.END_CRYSTAL, level);
        setPos(x, y, z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    public void setShowBottom(boolean show) { this.showBottom = show; }

    @Override
    public void tick() {
        super.tick();
        time++;
    }

    @Override
    public boolean isPickable() { return true; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || source.getEntity() instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon) return false;
        if (!isRemoved() && !level().isClientSide) {
            remove(RemovalReason.KILLED);
            if (!source.is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION)) {
                // Explodes with no source or attacker and reports nothing; the game's crystal
                // credits the attacker and tells the dragon fight it was destroyed.
                level().explode(null, getX(), getY(), getZ(), 6.0f, Level.ExplosionInteraction.BLOCK);
            }
        }
        return true;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) { tag.putBoolean("ShowBottom", showBottom); }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("ShowBottom", 1)) showBottom = tag.getBoolean("ShowBottom");
    }
}
