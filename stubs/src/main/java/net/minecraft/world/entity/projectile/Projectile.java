// Stand-in for Minecraft's Projectile: anything shot or thrown, with its owner, launch, rotation from motion and hits.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity implements TraceableEntity {
    private UUID ownerUUID;
    private Entity cachedOwner;
    private boolean leftOwner;
    private boolean hasBeenShot;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        if (owner != null) {
            ownerUUID = owner.getUUID();
            cachedOwner = owner;
        } else {
            ownerUUID = null;
            cachedOwner = null;
        }
    }

    @Override
    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        if (ownerUUID != null && level() instanceof ServerLevel server) {
            cachedOwner = server.getEntity(ownerUUID);
            return cachedOwner;
        }
        return null;
    }

    public Entity getEffectSource() { return getOwner() != null ? getOwner() : this; }

    @Override
    public void tick() {
        if (!hasBeenShot) {
            gameEvent(net.minecraft.world.level.gameevent.GameEvent.PROJECTILE_SHOOT, getOwner());
            hasBeenShot = true;
        }
        if (!leftOwner) leftOwner = checkLeftOwner();
        super.tick();
    }

    private boolean checkLeftOwner() {
        Entity owner = getOwner();
        if (owner == null) return true;
        for (Entity e : level().getEntities(this, getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0), e -> !e.isSpectator() && e.isPickable())) {
            if (e.getRootVehicle() == owner.getRootVehicle()) return false;
        }
        return true;
    }

    public Vec3 getMovementToShoot(double x, double y, double z, float velocity, float inaccuracy) {
        return new Vec3(x, y, z).normalize().add(random.triangle(0.0, 0.0172275 * inaccuracy), random.triangle(0.0, 0.0172275 * inaccuracy),
                random.triangle(0.0, 0.0172275 * inaccuracy)).scale(velocity);
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 motion = getMovementToShoot(x, y, z, velocity, inaccuracy);
        setDeltaMovement(motion);
        hasImpulse = true;
        double h = motion.horizontalDistance();
        setYRot((float) (Mth.atan2(motion.x, motion.z) * 180.0 / Math.PI));
        setXRot((float) (Mth.atan2(motion.y, h) * 180.0 / Math.PI));
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public void shootFromRotation(Entity shooter, float xRot, float yRot, float zRot, float velocity, float inaccuracy) {
        float r = (float) Math.PI / 180f;
        float x = -Mth.sin(yRot * r) * Mth.cos(xRot * r);
        float y = -Mth.sin((xRot + zRot) * r);
        float z = Mth.cos(yRot * r) * Mth.cos(xRot * r);
        shoot(x, y, z, velocity, inaccuracy);
        Vec3 carried = shooter.getKnownMovement();
        setDeltaMovement(getDeltaMovement().add(carried.x, shooter.onGround() ? 0.0 : carried.y, carried.z));
    }

    // Turns the projectile by the deflection; the new owner (if any) takes it over. True when it was deflected.
    public boolean deflect(ProjectileDeflection deflection, Entity deflector, Entity owner, boolean byAttack) {
        if (level().isClientSide) return false;
        deflection.deflect(this, deflector, random);
        if (owner != null) setOwner(owner);
        leftOwner = true;
        hasImpulse = true;
        return true;
    }

    /**
     * Emits no PROJECTILE_LAND game event, unlike Minecraft's onHit, which sends one after each
     * entity or block hit.
     */
    protected void onHit(HitResult hit) {
        HitResult.Type type = hit.getType();
        if (type == HitResult.Type.ENTITY) onHitEntity((EntityHitResult) hit);
        else if (type == HitResult.Type.BLOCK) onHitBlock((BlockHitResult) hit);
    }

    protected void onHitEntity(EntityHitResult hit) { }

    /**
     * Empty here; Minecraft's onHitBlock tells the struck block, such as a bell or target, that a
     * projectile hit it.
     */
    protected void onHitBlock(BlockHitResult hit) { }

    protected boolean canHitEntity(Entity target) {
        if (!target.canBeHitByProjectile()) return false;
        Entity owner = getOwner();
        return owner == null || leftOwner || !owner.isPassengerOfSameVehicle(target);
    }

    protected void updateRotation() {
        Vec3 v = getDeltaMovement();
        double h = v.horizontalDistance();
        setXRot(lerpRotation(xRotO, (float) (Mth.atan2(v.y, h) * 180.0 / Math.PI)));
        setYRot(lerpRotation(yRotO, (float) (Mth.atan2(v.x, v.z) * 180.0 / Math.PI)));
    }

    protected static float lerpRotation(float from, float to) {
        while (to - from < -180.0f) from -= 360.0f;
        while (to - from >= 180.0f) from += 360.0f;
        return Mth.lerp(0.2f, from, to);
    }

    @Override
    public boolean mayInteract(Level level, net.minecraft.core.BlockPos pos) {
        Entity owner = getOwner();
        return owner instanceof Player p ? p.mayInteract(level, pos) : owner == null || level.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_MOBGRIEFING);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        if (leftOwner) tag.putBoolean("LeftOwner", true);
        tag.putBoolean("HasBeenShot", hasBeenShot);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) {
            ownerUUID = tag.getUUID("Owner");
            cachedOwner = null;
        }
        leftOwner = tag.getBoolean("LeftOwner");
        hasBeenShot = tag.getBoolean("HasBeenShot");
    }
}
