// Stand-in for Minecraft's Creeper: a monster that swells near its target and explodes when fully swollen.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.SwellGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int oldSwell;
    private int swell;
    /**
     * In the game, swell direction and powered are synced entity data that clients see; here both
     * are plain fields.
     */
    private int swellDir = -1;
    private final int maxSwell = 30;
    private final int explosionRadius = 3;
    private boolean powered;
    private static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> DATA_IS_IGNITED =
            net.minecraft.network.syncher.SynchedEntityData.defineId(Creeper.class, net.minecraft.network.syncher.EntityDataSerializers.BOOLEAN);

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() { return Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25); }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new FloatGoal(this));
        // The game's creeper also flees cats and ocelots.
        goalSelector.addGoal(2, new SwellGoal(this));
        goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.0, false));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0f));
        goalSelector.addGoal(6, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
        targetSelector.addGoal(2, new HurtByTargetGoal(this));
    }

    public int getSwellDir() { return swellDir; }

    public void setSwellDir(int dir) { this.swellDir = dir; }

    public float getSwelling(float partialTick) { return Mth.lerp(partialTick, (float) oldSwell, (float) swell) / (maxSwell - 2); }

    public boolean isPowered() { return powered; }

    public boolean isIgnited() { return entityData.get(DATA_IS_IGNITED); }

    public void ignite() { entityData.set(DATA_IS_IGNITED, true); }

    @Override
    public void tick() {
        if (isAlive()) {
            oldSwell = swell;
            if (isIgnited()) setSwellDir(1);
            swell = Math.max(0, swell + swellDir);
            if (swell >= maxSwell) {
                swell = maxSwell;
                explodeCreeper();
            }
        }
        super.tick();
    }

    private void explodeCreeper() {
        if (level().isClientSide) return;
        dead = true;
        // After exploding, the game's creeper also leaves a cloud of any effects it carries.
        level().explode(this, getX(), getY(), getZ(), explosionRadius * (powered ? 2.0f : 1.0f), Level.ExplosionInteraction.MOB);
        discard();
    }

    @Override
    public void thunderHit(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.LightningBolt bolt) {
        super.thunderHit(level, bolt);
        powered = true;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (powered) tag.putBoolean("powered", true);
        // Fuse is written but never read back, and explosion radius is not saved, unlike the
        // game's creeper, which restores both.
        tag.putShort("Fuse", (short) maxSwell);
        tag.putBoolean("ignited", isIgnited());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        powered = tag.getBoolean("powered");
        if (tag.getBoolean("ignited")) ignite();
    }

    // Whether it was lit (flint and steel) is synced to the clients.
    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_IS_IGNITED, false);
    }
}
