/*
 * A gravity-free arrow that syncs a spell mask, packed tiers and a visual power to clients, and
 * ends itself on its own age and distance limits. Each tick it counts age and distance traveled.
 * On the server it also scans the blocks along its next movement, and discards itself before
 * entering unloaded chunks, leaving build height or crossing the world border. The three synced
 * values and both counters are saved, and loading clamps them back into the same ranges.
 */
package dev.arcana.magic.arrows;

import dev.arcana.magic.deflectingaura.DeflectableProjectile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class ArrowLightProjectile extends Arrow implements DeflectableProjectile {
    private static final EntityDataAccessor<Integer> MASK = SynchedEntityData.defineId(ArrowLightProjectile.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TIERS = SynchedEntityData.defineId(ArrowLightProjectile.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> POWER = SynchedEntityData.defineId(ArrowLightProjectile.class,
            EntityDataSerializers.FLOAT);

    private int age;
    private double traveled;

    public ArrowLightProjectile(EntityType<? extends ArrowLightProjectile> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults show a plain light arrow at tier 0 and full power until appearance is called.
        builder.define(MASK, ArrowEnchantmentBalance.LIGHT);
        builder.define(TIERS, 0);
        builder.define(POWER, 1.0F);
    }

    public int mask() {
        return entityData.get(MASK);
    }

    public int packedTiers() {
        return entityData.get(TIERS);
    }

    public float visualPower() {
        return entityData.get(POWER);
    }

    public void appearance(int mask, int tiers, float power) {
        // Keeps only the four spell bits and eight tier bits, and clamps power to 0.1–3.0, so
        // out-of-range caller or saved values never reach the synced data.
        entityData.set(MASK, mask & 15);
        entityData.set(TIERS, tiers & 255);
        entityData.set(POWER, Math.clamp(power, 0.1F, 3.0F));
    }

    @Override
    public void tick() {
        Vec3 motion = getDeltaMovement();
        // Discards after more than 40 ticks or more than 192 blocks traveled, or when the speed is
        // non-finite or above 32 blocks per tick (length squared 1024).
        if (++age > 40 || !Double.isFinite(motion.lengthSqr()) || motion.lengthSqr() > 1024.0
                || traveled > 192.0) {
            discard();
            return;
        }
        if (!level().isClientSide) {
            // Samples whole-block steps along the motion plus the end point. For example, a length
            // of 2.5 checks offsets 0, 1, 2 and 2.5.
            for (double step = 0.0; step <= motion.length() + 1.0; step++) {
                BlockPos pos = BlockPos.containing(position().add(motion.normalize().scale(Math.min(step,
                        motion.length()))));
                if (!level().hasChunkAt(pos) || level().isOutsideBuildHeight(pos) || !level().getWorldBorder()
                        .isWithinBounds(pos)) {
                    discard();
                    return;
                }
            }
        }
        // Adds the requested motion length before the move, whatever distance super.tick then
        // actually covers.
        traveled += motion.length();
        super.tick();
    }

    @Override
    protected float getWaterInertia() {
        return 0.99F;
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        super.onHitBlock(hit);
        if (!level().isClientSide) {
            discard();
        }
    }

    @Override
    public void arcanaDeflect(ServerPlayer player, Vec3 outgoing) {
    }
    @Override
    public double arcanaDeflectionThreat() {
        // Threat is damage times speed, capped at 1000.
        return Math.min(1000.0, getBaseDamage() * getDeltaMovement().length());
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("ArrowLightAge", age);
        tag.putDouble("ArrowLightDistance", traveled);
        tag.putInt("ArrowLightMask", mask());
        tag.putInt("ArrowLightTiers", packedTiers());
        tag.putFloat("ArrowLightPower", visualPower());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Loaded values are clamped to the limits tick enforces. An age of 40 ends the arrow on
        // its next tick, and a non-finite distance is set to the 192 limit, so any further travel
        // ends it.
        age = Math.clamp(tag.getInt("ArrowLightAge"), 0, 40);
        traveled = tag.getDouble("ArrowLightDistance");
        if (!Double.isFinite(traveled))
            traveled = 192.0;
        traveled = Math.clamp(traveled, 0.0, 192.0);
        appearance(tag.getInt("ArrowLightMask"), tag.getInt("ArrowLightTiers"), tag.getFloat("ArrowLightPower"));
        setNoGravity(true);
    }
}
