// Stand-in for Minecraft's WitherBoss: the three-headed wither, each side head keeping its own target, invulnerable while it forms.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.level.Level;

public class WitherBoss extends Monster implements RangedAttackMob {
    private final int[] alternativeTargets = new int[3];
    private int invulnerableTicks;
    // Its boss bar: the players that see it, and its health as progress.
    private final net.minecraft.server.level.ServerBossEvent bossEvent = (net.minecraft.server.level.ServerBossEvent) new net.minecraft.server.level.ServerBossEvent(
            getDisplayName(), net.minecraft.world.BossEvent.BossBarColor.PURPLE, net.minecraft.world.BossEvent.BossBarOverlay.PROGRESS).setDarkenScreen(true);

    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
    }

    public static boolean canDestroy(net.minecraft.world.level.block.state.BlockState state) {
        return !state.isAir() && !state.is(net.minecraft.tags.BlockTags.WITHER_IMMUNE);
    }

    public int getAlternativeTarget(int head) { return alternativeTargets[head]; }

    public void setAlternativeTarget(int head, int entityId) { alternativeTargets[head] = entityId; }

    public int getInvulnerableTicks() { return invulnerableTicks; }

    // With a target it rises to hover over it and drifts toward it; it faces the way it moves.
    @Override
    public void aiStep() {
        net.minecraft.world.phys.Vec3 v = getDeltaMovement().multiply(1.0, 0.6, 1.0);
        if (!level().isClientSide && alternativeTargets[0] > 0) {
            net.minecraft.world.entity.Entity target = level().getEntity(alternativeTargets[0]);
            if (target != null) {
                double dy = v.y;
                // Always climbs to 5 above the target; the game's wither, once powered at half
                // health or less, climbs only to the target's height.
                if (getY() < target.getY() + 5.0) {
                    dy = Math.max(0.0, dy);
                    dy += 0.3 - dy * 0.6;
                }
                v = new net.minecraft.world.phys.Vec3(v.x, dy, v.z);
                net.minecraft.world.phys.Vec3 to = new net.minecraft.world.phys.Vec3(target.getX() - getX(), 0.0, target.getZ() - getZ());
                if (to.horizontalDistanceSqr() > 9.0) {
                    net.minecraft.world.phys.Vec3 n = to.normalize();
                    v = v.add(n.x * 0.3 - v.x * 0.6, 0.0, n.z * 0.3 - v.z * 0.6);
                }
            }
        }
        setDeltaMovement(v);
        if (v.horizontalDistanceSqr() > 0.05) setYRot((float) net.minecraft.util.Mth.atan2(v.z, v.x) * net.minecraft.util.Mth.RAD_TO_DEG - 90.0f);
        super.aiStep();
    }

    @Override
    protected void customServerAiStep() {
        // Only counts down; while invulnerable the game's wither heals, fills its bar as the ticks
        // run down from 220 and explodes when they end.
        if (invulnerableTicks > 0) invulnerableTicks--;
        LivingEntity target = getTarget();
        alternativeTargets[0] = target == null ? 0 : target.getId();
        bossEvent.setProgress(getHealth() / getMaxHealth());
    }

    @Override
    public void startSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
        super.startSeenByPlayer(player);
        bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossEvent.removePlayer(player);
    }

    @Override
    public void performRangedAttack(LivingEntity target, float power) {
        WitherSkull skull = new WitherSkull(EntityType.WITHER_SKULL, level());
        skull.setOwner(this);
        skull.setPos(getX(), getY() + 3.0, getZ());
        skull.setDeltaMovement(target.getX() - getX(), target.getY(0.5) - skull.getY(), target.getZ() - getZ());
        skull.setDeltaMovement(skull.getDeltaMovement().normalize().scale(skull.accelerationPower));
        // Every skull is plain and silent; the game's wither plays a shoot sound and makes about
        // one centre-head skull in a thousand dangerous.
        level().addFreshEntity(skull);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Invul", invulnerableTicks);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        invulnerableTicks = tag.getInt("Invul");
    }

    // Its synced values are the superclass's (mixins add theirs at the end of this one).
    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
    }
}
