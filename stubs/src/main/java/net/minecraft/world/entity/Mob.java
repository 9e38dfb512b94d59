// Stand-in for Minecraft's Mob: a living entity run by goal and target selectors, with navigation, move/look/jump controls and a target.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity implements Leashable {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    protected int xpReward;
    public int ambientSoundTime;
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    private boolean spawnCancelled;
    private boolean canPickUpLoot;
    private boolean aggressive;
    private boolean leftHanded;
    private Entity leashHolder;
    private BlockPos restrictCenter = BlockPos.ZERO;
    private float restrictRadius = -1.0f;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        if (level != null && !level.isClientSide) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    protected void registerGoals() { }

    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }

    public PathNavigation getNavigation() { return navigation; }

    public MoveControl getMoveControl() { return moveControl; }

    public LookControl getLookControl() { return lookControl; }

    public JumpControl getJumpControl() { return jumpControl; }

    public Sensing getSensing() { return sensing; }

    // ---- target

    public LivingEntity getTarget() { return target; }

    public void setTarget(LivingEntity target) {
        LivingChangeTargetEvent event = NeoForge.EVENT_BUS.post(
                new LivingChangeTargetEvent(this, target, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET));
        if (!event.isCanceled()) this.target = event.getNewAboutToBeSetTarget();
    }

    public boolean isAggressive() { return aggressive; }

    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }

    @Override
    public boolean doHurtTarget(Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hit = target.hurt(damageSources().mobAttack(this), damage);
        if (hit) {
            float kb = (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK);
            if (kb > 0.0f && target instanceof LivingEntity living) {
                float yaw = getYRot() * ((float) Math.PI / 180f);
                living.knockback(kb * 0.5f, Math.sin(yaw), -Math.cos(yaw));
                setDeltaMovement(getDeltaMovement().multiply(0.6, 1.0, 0.6));
            }
            setLastHurtMob(target);
        }
        return hit;
    }

    protected AABB getAttackBoundingBox() {
        Entity vehicle = getVehicle();
        AABB box = vehicle != null ? vehicle.getBoundingBox().setMinY(Math.max(vehicle.getBoundingBox().minY, getBoundingBox().minY))
                .setMaxY(Math.min(vehicle.getBoundingBox().maxY, getBoundingBox().maxY)) : getBoundingBox();
        return box.inflate(Math.sqrt(2.04) - 0.6, 0.0, Math.sqrt(2.04) - 0.6);
    }

    public boolean isWithinMeleeAttackRange(LivingEntity target) { return getAttackBoundingBox().intersects(target.getHitbox()); }

    // ---- restriction

    public boolean isWithinRestriction(BlockPos pos) {
        return restrictRadius == -1.0f || restrictCenter.distSqr(pos) < restrictRadius * restrictRadius;
    }

    // ---- flags

    public boolean isNoAi() { return noAi; }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    public boolean isPersistenceRequired() { return persistenceRequired; }

    public void setPersistenceRequired() { persistenceRequired = true; }

    public boolean requiresCustomPersistence() { return isPassenger(); }

    public boolean removeWhenFarAway(double distanceSqr) { return true; }

    protected boolean shouldDespawnInPeaceful() { return false; }

    // NeoForge: set from FinalizeSpawnEvent; whoever spawns the mob leaves it out when set.
    public boolean isSpawnCancelled() { return spawnCancelled; }

    public void setSpawnCancelled(boolean cancelled) { spawnCancelled = cancelled; }

    public void checkDespawn() {
        if (level().getDifficulty() == Difficulty.PEACEFUL && shouldDespawnInPeaceful()) {
            discard();
        } else if (!isPersistenceRequired() && !requiresCustomPersistence()) {
            Player nearest = level().getNearestPlayer(this, -1.0);
            if (nearest != null) {
                double d = nearest.distanceToSqr(this);
                // Only the far case is kept in this stub. The game also despawns an idle mob past
                // 32 blocks at random and resets its idle time when a player is near; neither
                // happens here.
                if (d > 128.0 * 128.0 && removeWhenFarAway(d)) discard();
            }
        }
    }

    public boolean canPickUpLoot() { return canPickUpLoot; }

    public void setCanPickUpLoot(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; }

    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }

    protected float getEquipmentDropChance(EquipmentSlot slot) { return dropChances.getOrDefault(slot, 0.085f); }

    @Override
    protected void dropEquipment() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            // Only items whose drop chance is above 1 are dropped here. In the game, items with a
            // lower chance also drop at random, weighed by that chance, when a player hit the mob
            // recently.
            if (!stack.isEmpty() && getEquipmentDropChance(slot) > 1.0f) {
                spawnAtLocation(stack);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    public void setLeftHanded(boolean leftHanded) { this.leftHanded = leftHanded; }

    @Override
    public HumanoidArm getMainArm() { return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }

    public boolean canBeLeashed() { return !isLeashed(); }

    @Override
    public Entity getLeashHolder() { return leashHolder; }

    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData groupData) {
        // The game also gives the mob a random follow range bonus here. This stub only picks the
        // main hand.
        setLeftHanded(random.nextFloat() < 0.05f);
        return groupData;
    }

    // ---- speed and heading

    public void setZza(float zza) { this.zza = zza; }

    public void setXxa(float xxa) { this.xxa = xxa; }

    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        setZza(speed);
    }

    // Turns toward the entity, at most the given degrees this call on each axis.
    public void lookAt(Entity target, float maxYaw, float maxPitch) {
        double dx = target.getX() - getX(), dz = target.getZ() - getZ();
        double dy = (target instanceof LivingEntity living ? living.getEyeY() : (target.getBoundingBox().minY + target.getBoundingBox().maxY) / 2.0) - getEyeY();
        double h = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (net.minecraft.util.Mth.atan2(dz, dx) * 180.0 / Math.PI) - 90.0f;
        float pitch = (float) (-(net.minecraft.util.Mth.atan2(dy, h) * 180.0 / Math.PI));
        setXRot(rotlerp(getXRot(), pitch, maxPitch));
        setYRot(rotlerp(getYRot(), yaw, maxYaw));
    }

    private static float rotlerp(float from, float to, float max) {
        float d = net.minecraft.util.Mth.wrapDegrees(to - from);
        return from + net.minecraft.util.Mth.clamp(d, -max, max);
    }

    public int getMaxHeadXRot() { return 40; }

    public int getMaxHeadYRot() { return 75; }

    public int getHeadRotSpeed() { return 10; }

    // ---- sounds

    public int getAmbientSoundInterval() { return 80; }

    protected SoundEvent getAmbientSound() { return null; }

    public void playAmbientSound() {
        SoundEvent sound = getAmbientSound();
        if (sound != null) playSound(sound, getSoundVolume(), getVoicePitch());
    }

    // ---- interaction

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (!isAlive()) return InteractionResult.PASS;
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    // ---- ticking

    @Override
    public void baseTick() {
        super.baseTick();
        if (isAlive() && random.nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -getAmbientSoundInterval();
            playAmbientSound();
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && tickCount % 5 == 0) updateControlFlags();
    }

    protected void updateControlFlags() {
        boolean notControlled = !(getControllingPassenger() instanceof Mob);
        boolean notInBoat = !(getVehicle() instanceof net.minecraft.world.entity.vehicle.Boat);
        goalSelector.setControlFlag(Goal.Flag.MOVE, notControlled);
        goalSelector.setControlFlag(Goal.Flag.JUMP, notControlled && notInBoat);
        goalSelector.setControlFlag(Goal.Flag.LOOK, notControlled);
    }

    @Override
    protected final void serverAiStep() {
        noActionTime++;
        if (isNoAi()) return;
        sensing.tick();
        if ((tickCount + getId()) % 2 == 0 || tickCount <= 1) {
            targetSelector.tick();
            goalSelector.tick();
        } else {
            targetSelector.tickRunningGoals(false);
            goalSelector.tickRunningGoals(false);
        }
        navigation.tick();
        customServerAiStep();
        // The brain is ticked for every mob in this stub. In the game, only subclasses that use a
        // brain tick it, from their own server AI step.
        if (level() instanceof ServerLevel server) tickBrain(server);
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBrain(ServerLevel server) { ((net.minecraft.world.entity.ai.Brain) getBrain()).tick(server, this); }

    protected void customServerAiStep() { }

    @Override
    public boolean isEffectiveAi() { return super.isEffectiveAi() && !isNoAi(); }

    @Override
    protected boolean isImmobile() { return super.isImmobile() || isNoAi(); }

    // ---- saving

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Equipment, drop chances and the leash are neither saved nor read by this stub. The game
        // stores them with the mob.
        super.addAdditionalSaveData(tag);
        tag.putBoolean("CanPickUpLoot", canPickUpLoot);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("LeftHanded", leftHanded);
        if (noAi) tag.putBoolean("NoAI", true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        canPickUpLoot = tag.getBoolean("CanPickUpLoot");
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        leftHanded = tag.getBoolean("LeftHanded");
        noAi = tag.getBoolean("NoAI");
    }

    // Its synced values are the superclass's (mixins add theirs at the end of this one).
    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
    }

    // In daylight, under the open sky, not wet, in bright light: a sun-sensitive mob catches fire now and then.
    protected boolean isSunBurnTick() {
        if (!level().isDay() || level().isClientSide) return false;
        BlockPos eyes = BlockPos.containing(getX(), getEyeY(), getZ());
        float light = level().getMaxLocalRawBrightness(eyes) / 15.0f;
        return light > 0.5f && random.nextFloat() * 30.0f < (light - 0.4f) * 2.0f && !isInWaterRainOrBubble() && level().canSeeSky(eyes);
    }
}
