/*
 * A fire projectile that players fire through execute (an ability action) and mobs fire through
 * launchMob. execute builds the aim from a block ray and the nearest hittable living entity along
 * the look. It pulls the muzzle back out of walls and adds spread, then spawns the shot and
 * records burst state per caster. Each tick runs tickFlight under Guard. The step is swept for
 * blocks, water and entities, and the nearest valid contact decides whether the shot strikes or
 * fizzles. strike, impact and mobImpact apply damage, ignition, visuals and traces, and always
 * discard the shot at the end. Deflection hooks restart the range and cap the age. Saved fields
 * are bounded again when loaded.
 */
package dev.arcana.magic.firegun;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.antimagic.AntiMagic;
import dev.arcana.magic.deflectingaura.AuraCollisionAdapter;
import dev.arcana.magic.deflectingaura.DeflectableProjectile;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.fire.FireDamage;
import dev.arcana.magic.fire.FireNet;
import dev.arcana.magic.fire.FireWorld;
import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.util.Guard;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

public final class FireGunShot extends Projectile implements DeflectableProjectile, AuraCollisionAdapter {
    /**
     * Spell id shared by the mastery, evolution, cooldown and stream lookups, and returned by
     * arcanaSpell.
     */
    private static final String FIRE_GUN = "arcana:fire_gun";

    /**
     * SIZE drives the hitbox through getDimensions; onSyncedDataUpdated refreshes the dimensions
     * when it changes.
     */
    private static final EntityDataAccessor<Float> SIZE = SynchedEntityData.defineId(FireGunShot.class, EntityDataSerializers.FLOAT);
    /**
     * Stored raw here, but always read through FireGunBalance.tier in masteryTier.
     */
    private static final EntityDataAccessor<Integer> TIER = SynchedEntityData.defineId(FireGunShot.class, EntityDataSerializers.INT);
    /**
     * Count of deflections, capped at 255 in arcanaDeflect; a change seen on the client resets the
     * client-side flight.
     */
    private static final EntityDataAccessor<Integer> DEFLECTS = SynchedEntityData.defineId(FireGunShot.class, EntityDataSerializers.INT);

    /**
     * Server-side flight state; damage, range and burn are overwritten by execute, launchMob or
     * readAdditionalSaveData.
     */
    private float damage = 2.5f;
    private double range = 32.0;
    /**
     * Distance flown since launch or since the last deflection, compared against range in
     * tickFlight.
     */
    private double traveled;
    private int age;
    /**
     * Seconds of fire applied to a damaged target.
     */
    private int burn = 2;
    /**
     * Null until a launch, a spawn packet or a load sets it; launchPosition then falls back to the
     * current position.
     */
    private Vec3 launch;

    public FireGunShot(EntityType<? extends FireGunShot> type, Level level) {
        super(type, level);
        // Without gravity the shot flies straight; tickFlight moves it along its motion with
        // setPos.
        setNoGravity(true);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SIZE, 0.3f);
        builder.define(TIER, 0);
        builder.define(DEFLECTS, 0);
    }

    public float visualSize() { return entityData.get(SIZE); }
    public int masteryTier() { return FireGunBalance.tier(entityData.get(TIER)); }
    public int deflects() { return entityData.get(DEFLECTS); }
    public int age() { return age; }
    public double traveled() { return traveled; }
    public Vec3 launchPosition() { return launch == null ? position() : launch; }

    @Override public EntityDimensions getDimensions(Pose pose) { return EntityDimensions.scalable(visualSize(), visualSize()); }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (SIZE.equals(key)) refreshDimensions();
        // A deflection restarts the flight on the client too
        if (DEFLECTS.equals(key) && level().isClientSide) {
            traveled = 0;
            // Capping the age at 8 leaves a reflected shot at least 16 more server ticks before
            // the 24-tick limit. For example, age 20 becomes 8.
            age = Math.min(age, 8);
        }
    }

    @Override public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        // The spawn packet carries no launch point, so the client uses the position where the
        // entity appeared.
        launch = position();
    }

    /**
     * Fire visuals, fluid pushing, ray picking and portal travel are all turned off for the shot.
     */
    @Override public boolean isOnFire() { return false; }
    @Override public boolean isPushedByFluid() { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean canUsePortal(boolean allowPassengers) { return false; }

    @Override public boolean shouldRenderAtSqrDistance(double distance) {
        // The squared distance is compared with the squared radius; at view scale 1 the limit is
        // 96² = 9216.
        double scale = 96 * getViewScale();
        return distance < scale * scale;
    }

    @Override public AABB getBoundingBoxForCulling() {
        Vec3 motion = getDeltaMovement();
        // With no motion the box falls back to +Z, so the culling box is still defined.
        Vec3 movement = motion.lengthSqr() > 1.0E-8 ? motion.normalize() : new Vec3(0, 0, 1);
        // The culling box covers 2.6 blocks behind the shot along its travel direction, plus
        // visualSize on every side.
        return getBoundingBox().expandTowards(movement.scale(-2.6)).inflate(visualSize());
    }

    /**
     * Auras weigh the threat of this shot by its current damage.
     */
    @Override public double arcanaDeflectionThreat() { return damage; }
    @Override public void arcanaDeflect(ServerPlayer defender, Vec3 outgoing) {
        // Reflection restarts the range budget and ages the shot the same way as the synced client
        // reset.
        traveled = 0;
        age = Math.min(age, 8);
        entityData.set(DEFLECTS, Math.min(255, deflects() + 1));
    }
    @Override public void arcanaClashTurn(LivingEntity quarry) {
        // A clash turn restarts the flight like a deflection but does not increase DEFLECTS.
        traveled = 0;
        age = Math.min(age, 8);
    }
    @Override public boolean arcanaAuraCanHit(Entity target) { return canHitEntity(target); }
    /**
     * Half the visual size, which is the radius of the cubic hitbox.
     */
    @Override public float arcanaAuraCollisionMargin() { return visualSize() * 0.5f; }

    /**
     * Server handler for one cast. It resolves mastery and tier, charges any cooldown extension,
     * aims, spawns one shot and handles sounds and tracing.
     */
    public static void execute(AbilityInstance cast, AbilityDefinition.Action action, int eventIndex) {
        ServerPlayer owner = cast.caster;
        if (!owner.isAlive() || owner.isSpectator()) return;
        ServerLevel level = owner.serverLevel();
        int mastery = FireGunBalance.level(SpellMastery.level(owner, FIRE_GUN));
        int tier = FireGunBalance.tier(SpellEvolution.tier(owner, FIRE_GUN));
        long now = level.getGameTime();
        int extension = FireGunBalance.cooldownExtension(tier);
        // The extension is charged before the look and spawn checks, so it applies even when no
        // shot is spawned.
        if (extension > 0) ManaPool.cooldown(owner, FIRE_GUN, extension);

        double reach = FireGunBalance.finite(action.range(), 1, 32, 32.0);
        // The action's damage passes through FireGunBalance.finite with bounds 0 to 1000 and
        // fallback 2.5, then is multiplied by the caster's mastery damage factor.
        float damage = (float) (FireGunBalance.finite(action.damage(), 0, 1000, 2.5) * SpellMastery.damage(owner, FIRE_GUN));
        Vec3 eye = owner.getEyePosition();
        Vec3 look = owner.getLookAngle();
        // A NaN or near-zero look vector cannot be normalized, so the cast ends without a shot.
        if (!Double.isFinite(look.lengthSqr()) || look.lengthSqr() < 1.0E-6) return;
        look = look.normalize();
        Vec3 far = eye.add(look.scale(reach));
        // If the whole eye-to-reach box is loaded, the full reach is used; otherwise
        // FireWorld.loadedAim supplies the endpoint.
        Vec3 endpoint = FireWorld.loaded(level, new AABB(eye, far)) ? far : FireWorld.loadedAim(level, eye, look, reach);
        BlockHitResult block = level.clip(new ClipContext(eye, endpoint, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        Vec3 aim = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : endpoint;
        // Aim at the nearest hittable living entity along the look ray
        double nearest = eye.distanceToSqr(aim);
        // Candidates lie in the caster's box swept along the look by reach and grown by 1.
        // Friendly summons, invulnerable, unpickable, dead and spectating entities are excluded.
        for (Entity target : level.getEntities(owner, owner.getBoundingBox().expandTowards(look.scale(reach)).inflate(1),
                e -> e instanceof LivingEntity && e.isAlive() && e.isPickable() && !e.isSpectator()
                        && !e.isInvulnerable() && !SummonAction.friendly(owner, e))) {
            AABB box = target.getBoundingBox().inflate(target.getPickRadius());
            // If the eye is inside a target's box, the contact is the eye itself at distance 0, so
            // that target wins.
            Optional<Vec3> hit = box.contains(eye) ? Optional.of(eye) : box.clip(eye, aim);
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < nearest) {
                aim = hit.get();
                nearest = eye.distanceToSqr(aim);
            }
        }

        double[] offset = FireGunBalance.muzzleOffset(owner.getYRot(), look.x, look.y, look.z, owner.getScale());
        Vec3 muzzle = eye.add(offset[0], offset[1], offset[2]);
        // Pull the muzzle back out of a block between the eye and the hand
        BlockHitResult muzzleBlock = level.clip(new ClipContext(eye, muzzle, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        boolean obstructed = muzzleBlock.getType() == HitResult.Type.BLOCK;
        // The muzzle is moved 0.02 blocks from the block contact back toward the eye, so it starts
        // on the open side. The obstructed flag makes the shot hit that block right after
        // spawning.
        if (obstructed) muzzle = muzzleBlock.getLocation().add(eye.subtract(muzzle).normalize().scale(0.02));

        Vec3 dir = aim.subtract(muzzle);
        // Fall back to the plain look when the aim point is about at the muzzle, or when the
        // muzzle-to-aim direction differs from the look by more than about 75.5° (dot product
        // below 0.25).
        boolean fallback = dir.lengthSqr() < 1.0E-6 || dir.normalize().dot(look) < 0.25;
        dir = fallback ? look : dir.normalize();
        Vec3 horizontal = dir.cross(new Vec3(0, 1, 0));
        // Near straight up or down, the cross product with +Y almost vanishes (horizontal part
        // below 0.01), so a horizontal axis is built from the yaw instead.
        if (horizontal.lengthSqr() < 1.0E-4) {
            double yaw = Math.toRadians(owner.getYRot());
            horizontal = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        }
        horizontal = horizontal.normalize();
        // horizontal and vertical form an orthonormal frame around dir, so the spread offsets tilt
        // the direction sideways and up or down.
        Vec3 vertical = horizontal.cross(dir).normalize();
        double[] spread = FireGunBalance.spreadOffset(level.random.nextDouble(), level.random.nextDouble(), FireGunBalance.spreadDegrees(mastery, tier));
        // The offsets are added along the frame and the result is normalized again, so speed stays
        // as set by shoot.
        dir = dir.add(horizontal.scale(spread[0])).add(vertical.scale(spread[1])).normalize();

        FireGunShot shot = new FireGunShot(FireGunContent.SHOT, level);
        shot.setOwner(owner);
        shot.entityData.set(SIZE, FireGunBalance.size(mastery, tier));
        shot.entityData.set(TIER, tier);
        shot.damage = damage;
        shot.range = reach;
        shot.burn = FireGunBalance.burnSeconds(tier);
        shot.setPos(muzzle);
        shot.launch = muzzle;
        // Inaccuracy is 0 because the spread was already applied above.
        shot.shoot(dir.x, dir.y, dir.z, (float) FireGunBalance.speed(mastery, tier), 0);
        // A refused spawn ends the cast before any burst state or sound changes.
        if (!level.addFreshEntity(shot)) return;

        var stream = FireGunStreams.stream(owner);
        // firstOfBurst compares now with the previous shot time, so lastShot must be updated only
        // after this check.
        boolean first = FireGunBalance.firstOfBurst(now, stream.lastShot);
        stream.lastShot = now;
        stream.shots++;
        // The cock sound plays only on the first shot of a burst; its pitch rises 0.06 per tier.
        // The shot pitch gets ±0.04 of random jitter.
        if (first) MagicSounds.at(level, muzzle, "fire_gun_cock", 0.6f, 1 + tier * 0.06f);
        MagicSounds.at(level, muzzle, "fire_gun_shot", tier == 2 ? 0.9f : 0.75f,
                FireGunBalance.shotPitch(tier) + (level.random.nextFloat() - 0.5f) * 0.08f);
        if (tier == 2) MagicSounds.at(level, muzzle, "fire_gun_heavy", 0.7f, 0.95f + level.random.nextFloat() * 0.1f);
        // Tracing runs only when the JVM system property arcana.dev is true.
        if (Boolean.getBoolean("arcana.dev")) {
            LinkedHashMap<String, Object> trace = new LinkedHashMap<>();
            trace.put("kind", "fire_gun_shot"); trace.put("caster", owner.getUUID().toString());
            trace.put("projectile", shot.getUUID().toString()); trace.put("tick", now);
            trace.put("tier", tier); trace.put("level", mastery); trace.put("damage", damage);
            trace.put("size", shot.visualSize()); trace.put("speed", FireGunBalance.speed(mastery, tier));
            trace.put("interval", FireGunBalance.interval(tier)); trace.put("first", first);
            trace.put("shots", stream.shots); trace.put("obstructed", obstructed);
            trace.put("fallback", fallback); trace.put("origin", List.of(muzzle.x, muzzle.y, muzzle.z));
            trace.put("aim", List.of(aim.x, aim.y, aim.z)); trace.put("dir", List.of(dir.x, dir.y, dir.z));
            CombatTrace.record(trace);
        }
        if (obstructed) {
            // A muzzle inside a wall strikes at once, using the same event rule as strike: an
            // uncancelled event leads to impact; a cancelled one discards the shot unless it was
            // deflected this tick.
            if (!EventHooks.onProjectileImpact(shot, muzzleBlock)) shot.impact(muzzleBlock);
            else if (!DeflectingAura.wasDeflectedThisTick(shot)) shot.discard();
        }
    }

    /**
     * Returns null on a client level, an invalid muzzle coordinate, a NaN or zero direction, or a
     * refused spawn. Mob shots use tier-0 size and speed, a fixed range of 32, burn clamped to
     * 0..4 and no spread.
     */
    public static FireGunShot launchMob(Mob owner, Vec3 muzzle, Vec3 dir, float damage, int burn) {
        if (!(owner.level() instanceof ServerLevel level) || !FireNet.coordinate(muzzle)
                || !Double.isFinite(dir.lengthSqr()) || dir.lengthSqr() < 1.0E-6) return null;
        FireGunShot shot = new FireGunShot(FireGunContent.SHOT, level);
        shot.setOwner(owner);
        shot.entityData.set(SIZE, FireGunBalance.size(0, 0));
        shot.damage = (float) FireGunBalance.finite(damage, 0, 1000, 2.5);
        shot.range = 32.0;
        shot.burn = Math.clamp(burn, 0, 4);
        shot.setPos(muzzle);
        shot.launch = muzzle;
        Vec3 d = dir.normalize();
        shot.shoot(d.x, d.y, d.z, (float) FireGunBalance.speed(0, 0), 0);
        if (!level.addFreshEntity(shot)) return null;
        MagicSounds.at(level, muzzle, "fire_gun_shot", 0.75f,
                FireGunBalance.shotPitch(0) - 0.06f + (level.random.nextFloat() - 0.5f) * 0.1f);
        return shot;
    }

    private boolean ownerPresent() {
        // A player counts only while alive, not spectating, still the exact object held in the
        // player list (a new player object after respawn or reconnect fails), and in this level.
        if (getOwner() instanceof ServerPlayer owner) {
            return owner.isAlive() && !owner.isSpectator()
                    && owner.server.getPlayerList().getPlayer(owner.getUUID()) == owner
                    && owner.level() == level();
        }
        if (getOwner() instanceof Mob mob) {
            return !mob.isRemoved() && mob.level() == level();
        }
        // Any other owner type, or none, makes tickFlight discard the shot.
        return false;
    }

    @Override protected boolean canHitEntity(Entity target) {
        ServerPlayer reflected = DeflectingAura.reflectedOwner(this);
        // Mob-owned shots that nobody has reflected use mob friendship rules and skip the aura
        // ignore list.
        if (reflected == null && getOwner() instanceof Mob mob) {
            return target instanceof LivingEntity && target.isAlive() && !target.isSpectator()
                    && target.isPickable() && !target.isInvulnerable() && super.canHitEntity(target)
                    && target != mob && !MobSpellcasting.friendly(mob, target);
        }
        ServerPlayer original = getOwner() instanceof ServerPlayer p ? p : null;
        // A reflected shot targets on behalf of the reflector; with no player owner at all,
        // nothing can be hit.
        ServerPlayer owner = reflected == null ? original : reflected;
        return target instanceof LivingEntity && target.isAlive() && !target.isSpectator()
                && target.isPickable() && !target.isInvulnerable()
                && !DeflectingAura.ignores(this, target) && super.canHitEntity(target)
                && owner != null && target != owner && !SummonAction.friendly(owner, target);
    }

    @Override public void tick() {
        boolean client = level().isClientSide;
        String feature = client ? "Fire Gun (effects)" : "Fire Gun";
        try {
            // Only the server passes through Guard.enter; a refusal discards the shot before it
            // moves.
            if (!client && !Guard.enter(feature)) { discard(); return; }
            tickFlight();
        } catch (Throwable failure) {
            // A failure removes the shot only on the server; on the client it is reported through
            // Guard.caught but the entity stays.
            if (!client) discard();
            Guard.caught(feature, failure, getOwner() instanceof ServerPlayer owner ? owner : null);
        }
    }

    private void tickFlight() {
        boolean client = level().isClientSide;
        Vec3 start = position(), motion = getDeltaMovement();
        // Motion with a squared length above 64, which is more than 8 blocks per tick, or NaN
        // motion ends the shot.
        if (!Double.isFinite(motion.lengthSqr()) || motion.lengthSqr() > 64) { discard(); return; }
        // The server limit is 24 ticks of age or the range used up; the client keeps effects for
        // up to 60 ticks.
        if ((client ? age > 60 : age >= 24 || traveled >= range)) { discard(); return; }
        // The server step is cut to the remaining range. For example, range 32, traveled 30 and
        // speed 3 give a step of 2.
        double distance = client ? motion.length() : Math.min(motion.length(), range - traveled);
        Vec3 dir = motion.lengthSqr() > 1.0E-12 ? motion.normalize() : new Vec3(0, 0, 1);
        Vec3 end = start.add(dir.scale(distance));
        // The owner and loaded-area checks run before super.tick, so an orphaned shot or one
        // entering unloaded chunks is removed without moving.
        if (!client && (!ownerPresent() || !loadedSweep(start, end))) { discard(); return; }

        super.tick();
        age++;

        if (!client) {
            // Compare the nearest solid block against the nearest water along this step
            BlockHitResult dry = level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            // With no solid block in the step, the block distance is infinite and loses every
            // comparison below.
            double dDry = dry.getType() == HitResult.Type.BLOCK ? start.distanceTo(dry.getLocation()) : Double.POSITIVE_INFINITY;
            double dWet = Double.POSITIVE_INFINITY; Vec3 wetPoint = null;
            if (level().getFluidState(BlockPos.containing(start)).is(FluidTags.WATER)) {
                // Starting inside water puts the water contact at distance 0, so only an entity
                // already touching the start point can beat the fizzle.
                dWet = 0; wetPoint = start;
            } else {
                var wet = level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.WATER, this));
                // A hit in the water-aware clip counts as water only when that block really holds
                // water.
                if (wet.getType() == HitResult.Type.BLOCK
                        && level().getFluidState(wet.getBlockPos()).is(FluidTags.WATER)) {
                    dWet = start.distanceTo(wet.getLocation()); wetPoint = wet.getLocation();
                }
            }
            double limit = Math.min(dDry, dWet);
            // Entities are searched only up to the nearer obstacle, or to the full step end when
            // there is none.
            Vec3 stop = Double.isFinite(limit) ? start.add(dir.scale(limit)) : end;
            EntityHitResult entityHit = null; double nearest = Double.POSITIVE_INFINITY;
            for (Entity target : level().getEntities(this, new AABB(start, stop).inflate(visualSize() * 0.5 + 1),
                    this::canHitEntity)) {
                // Hit boxes grow by the pick radius plus the shot's radius, so contact is measured
                // from the shot's edge.
                AABB box = target.getBoundingBox().inflate(target.getPickRadius() + visualSize() * 0.5);
                Optional<Vec3> hit = box.contains(start) ? Optional.of(start) : box.clip(start, stop);
                if (hit.isEmpty() || start.distanceToSqr(hit.get()) >= nearest) continue;
                if (visibleContact(start, hit.get(), target)) {
                    nearest = start.distanceToSqr(hit.get());
                    entityHit = new EntityHitResult(target, hit.get());
                }
            }
            // An entity contact wins over water and blocks; the shot is moved to the contact point
            // before striking.
            if (entityHit != null) { setPos(entityHit.getLocation()); strike(entityHit); return; }
            // Water wins only if it is nearer by more than 1e-4 or no block was hit. For example,
            // water at 2.0 and a block at 2.00005 give a block strike.
            if (wetPoint != null && (dWet < dDry - 1.0E-4 || dry.getType() == HitResult.Type.MISS)) { fizzle(wetPoint); return; }
            if (dry.getType() == HitResult.Type.BLOCK) { setPos(dry.getLocation()); strike(dry); return; }
        }
        // With no contact, the shot advances; the client advances by the full motion length every
        // tick.
        setPos(end);
        traveled += distance;
        updateRotation();
    }

    private void strike(HitResult hit) {
        // A cancelled impact event removes the shot unless an aura deflected it this tick, which
        // leaves it flying on its new path.
        if (EventHooks.onProjectileImpact(this, hit)) {
            if (!DeflectingAura.wasDeflectedThisTick(this)) discard();
            return;
        }
        impact(hit);
    }

    // The inflated hit box may reach through walls; require a clear line to the real body
    private boolean visibleContact(Vec3 start, Vec3 contact, Entity target) {
        AABB actual = target.getBoundingBox();
        // Clamping the contact point into the real box gives the nearest point on the body, used
        // as the end of the sight line.
        Vec3 body = new Vec3(Mth.clamp(contact.x, actual.minX, actual.maxX),
                Mth.clamp(contact.y, actual.minY, actual.maxY),
                Mth.clamp(contact.z, actual.minZ, actual.maxZ));
        return level().clip(new ClipContext(start, body, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    private boolean loadedSweep(Vec3 start, Vec3 end) {
        // The loaded check uses the same growth (radius + 1) as the entity search in tickFlight.
        return level() instanceof ServerLevel level && FireNet.coordinate(start)
                && FireNet.coordinate(end) && FireWorld.loaded(level, new AABB(start, end)
                        .inflate(visualSize() * 0.5 + 1));
    }

    private void impact(HitResult hit) {
        // On the client or after removal, impact does nothing; after that point the finally block
        // discards the shot on every path.
        if (!(level() instanceof ServerLevel level) || isRemoved()) return;
        try {
        if (DeflectingAura.combatOwner(this) instanceof Mob mob) { mobImpact(level, mob, hit); return; }
        if (!(DeflectingAura.combatOwner(this) instanceof ServerPlayer authority)) return;
        ServerPlayer original = getOwner() instanceof ServerPlayer p ? p : null;
        // combatOwner decides who deals the damage; getOwner remains the original caster for
        // mastery credit and block ignition.
        boolean reflected = DeflectingAura.reflectedOwner(this) != null;
        Vec3 motion = getDeltaMovement(), dir = motion.lengthSqr() > 1.0E-8 ? motion.normalize() : new Vec3(0, 0, 1);
        // The visual seed mixes the low UUID bits with the game time.
        int seed = (int) (getUUID().getLeastSignificantBits() ^ level.getGameTime());
        int tier = masteryTier(); float volume = tier == 2 ? 0.7f : 0.5f;
        if (hit instanceof EntityHitResult entity && entity.getEntity() instanceof LivingEntity target
                && target.isAlive() && target != authority && !SummonAction.friendly(authority, target)) {
            boolean damaged = target.hurt(FireDamage.source(level, FireDamage.FIRE_GUN, this, authority), damage);
            if (damaged) {
                // Ignition is skipped when the original owner is an anti-mage. Mastery credit goes
                // only to an original player whose shot was not reflected.
                if (!AntiMagic.antiMage(getOwner())) target.igniteForSeconds(burn);
                if (!reflected && original != null) SpellMastery.combat(original, FIRE_GUN);
            }
            // The visual mode is 0 for entities, 1 for blocks and 2 for fizzles. For entities the
            // normal points back along the flight.
            FireGunVisuals.impact(level, hit.getLocation(), dir.scale(-1), visualSize(), tier, 0, seed);
            MagicSounds.at(level, hit.getLocation(), "fire_gun_hit", volume, 0.9f + level.random.nextFloat() * 0.2f);
            trace(level, authority, original, "entity", target.getUUID().toString(), damaged, target.getHealth(), reflected, "none", hit.getLocation());
        } else if (hit instanceof BlockHitResult block && block.getType() == HitResult.Type.BLOCK) {
            Vec3 normal = Vec3.atLowerCornerOf(block.getDirection().getNormal());
            FireGunVisuals.impact(level, block.getLocation(), normal, visualSize(), tier, 1, seed);
            MagicSounds.at(level, block.getLocation(), "fire_gun_hit", volume, 0.9f + level.random.nextFloat() * 0.2f);
            // Only the original, unreflected caster can ignite blocks; the trace records
            // tryIgnite's result or "reflected".
            String ignite = !reflected && original != null
                    ? FireGunStreams.tryIgnite(original, block, tier, level.random, level.getGameTime()) : "reflected";
            trace(level, authority, original, "block", "", false, 0, reflected, ignite, block.getLocation());
        }
        } finally { discard(); }
    }

    /**
     * Mob impacts always use tier 0 visuals, a fixed volume of 0.5 and no mastery. Any other hit
     * type returns without sound, and impact's finally still discards the shot.
     */
    private void mobImpact(ServerLevel level, Mob mob, HitResult hit) {
        Vec3 motion = getDeltaMovement();
        Vec3 dir = motion.lengthSqr() > 1.0E-8 ? motion.normalize() : new Vec3(0, 0, 1);
        int seed = (int) (getUUID().getLeastSignificantBits() ^ level.getGameTime());
        boolean damaged = false;
        String result = "block"; String struck = "";
        if (hit instanceof EntityHitResult entity && entity.getEntity() instanceof LivingEntity target
                && target.isAlive() && target != mob && !MobSpellcasting.friendly(mob, target)) {
            damaged = target.hurt(FireDamage.source(level, FireDamage.FIRE_GUN, this, mob), damage);
            if (damaged && !AntiMagic.antiMage(getOwner())) target.igniteForSeconds(burn);
            FireGunVisuals.impact(level, hit.getLocation(), dir.scale(-1), visualSize(), 0, 0, seed);
            result = "entity"; struck = target.getUUID().toString();
        } else if (hit instanceof BlockHitResult block && block.getType() == HitResult.Type.BLOCK) {
            FireGunVisuals.impact(level, block.getLocation(), Vec3.atLowerCornerOf(block.getDirection().getNormal()),
                    visualSize(), 0, 1, seed);
        } else return;
        MagicSounds.at(level, hit.getLocation(), "fire_gun_hit", 0.5f, 0.9f + level.random.nextFloat() * 0.2f);
        if (Boolean.getBoolean("arcana.dev")) {
            LinkedHashMap<String, Object> trace = new LinkedHashMap<>();
            trace.put("kind", "fire_gun_hit"); trace.put("caster", mob.getUUID().toString());
            trace.put("mob", true); trace.put("projectile", getUUID().toString());
            trace.put("tick", level.getGameTime()); trace.put("result", result);
            trace.put("target", struck); trace.put("damaged", damaged); trace.put("damage", damage);
            trace.put("position", List.of(hit.getLocation().x, hit.getLocation().y, hit.getLocation().z));
            CombatTrace.record(trace);
        }
    }

    /**
     * Water contact shows mode 2 visuals facing up. The shot is discarded even if the effects or
     * the trace throw.
     */
    private void fizzle(Vec3 at) {
        if (!(level() instanceof ServerLevel level)) { discard(); return; }
        try {
            int seed = (int) (getUUID().getLeastSignificantBits() ^ level.getGameTime());
            FireGunVisuals.impact(level, at, new Vec3(0, 1, 0), visualSize(), masteryTier(), 2, seed);
            MagicSounds.at(level, at, "fire_gun_fizzle", 0.6f, 1.1f);
            ServerPlayer authority = DeflectingAura.combatOwner(this) instanceof ServerPlayer p ? p : null;
            ServerPlayer original = getOwner() instanceof ServerPlayer p ? p : null;
            trace(level, authority, original, "fizzle", "", false, 0, DeflectingAura.reflectedOwner(this) != null, "none", at);
        } finally { discard(); }
    }

    private void trace(ServerLevel level, ServerPlayer authority, ServerPlayer original,
            String result, String target, boolean damaged, float health, boolean reflected,
            String ignite, Vec3 at) {
        // Trace records appear only under the arcana.dev property. Missing players are written as
        // empty strings.
        if (!Boolean.getBoolean("arcana.dev")) return;
        LinkedHashMap<String, Object> trace = new LinkedHashMap<>();
        trace.put("kind", "fire_gun_hit"); trace.put("caster", authority == null ? "" : authority.getUUID().toString());
        trace.put("original", original == null ? "" : original.getUUID().toString());
        trace.put("projectile", getUUID().toString()); trace.put("tick", level.getGameTime());
        trace.put("result", result); trace.put("target", target); trace.put("damaged", damaged);
        trace.put("damage", damage); trace.put("health", health); trace.put("reflected", reflected);
        trace.put("ignite", ignite); trace.put("position", List.of(at.x, at.y, at.z));
        CombatTrace.record(trace);
    }

    @Override public String arcanaSpell() { return FIRE_GUN; }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("FireGunDamage", damage); tag.putFloat("FireGunSize", visualSize());
        // Tier is saved as the already-bounded masteryTier value.
        tag.putInt("FireGunTier", masteryTier()); tag.putInt("FireGunDeflects", deflects());
        tag.putDouble("FireGunRange", range); tag.putDouble("FireGunTraveled", traveled);
        tag.putInt("FireGunAge", age); tag.putInt("FireGunBurn", burn);
        // Launch is saved only when set; readAdditionalSaveData falls back to the current position
        // without it.
        if (launch != null) {
            tag.putDouble("LaunchX", launch.x); tag.putDouble("LaunchY", launch.y);
            tag.putDouble("LaunchZ", launch.z);
        }
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Every loaded value is bounded again, since save data may be out of range. Age is capped
        // at 24 and traveled and range at 32.
        damage = (float) FireGunBalance.finite(tag.getFloat("FireGunDamage"), 0, 1000, 2.5);
        entityData.set(SIZE, (float) FireGunBalance.finite(tag.getFloat("FireGunSize"), 0.1, 2, 0.3f));
        entityData.set(TIER, FireGunBalance.tier(tag.getInt("FireGunTier")));
        entityData.set(DEFLECTS, Math.clamp(tag.getInt("FireGunDeflects"), 0, 255));
        range = FireGunBalance.finite(tag.getDouble("FireGunRange"), 1, 32.0, 32.0);
        traveled = FireGunBalance.finite(tag.getDouble("FireGunTraveled"), 0, 32.0, 0);
        age = Math.clamp(tag.getInt("FireGunAge"), 0, 24);
        burn = Math.clamp(tag.getInt("FireGunBurn"), 0, 4);
        // Each launch coordinate outside ±3.0E7 or not finite is passed to FireGunBalance.finite
        // with the entity's current coordinate as fallback.
        launch = tag.contains("LaunchX") ? new Vec3(FireGunBalance.finite(tag.getDouble("LaunchX"), -3.0E7, 3.0E7, getX()),
                FireGunBalance.finite(tag.getDouble("LaunchY"), -3.0E7, 3.0E7, getY()),
                FireGunBalance.finite(tag.getDouble("LaunchZ"), -3.0E7, 3.0E7, getZ())) : position();
    }

}
