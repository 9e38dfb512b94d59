/*
 * Defines a wide crescent projectile that players launch through execute and mobs through
 * launchMob. Both launchers set the synced width, roll and tier, plus the damage, range, pierce
 * and cut budgets, before spawning the blade. Each tick, tick guards flight. On the server, flight
 * samples parallel rays across the blade edge to gather entity contacts, sorts them by distance,
 * and lets carve or a plain block clip decide how far the blade really gets. Contacts up to that
 * point are damaged until the pierce budget runs out, and the blade is spent where it stops.
 * Deflection hooks reset range, lifetime and the struck set so a turned blade can strike again.
 */
package dev.arcana.magic.airslash;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.deflectingaura.AuraCollisionAdapter;
import dev.arcana.magic.deflectingaura.DeflectableProjectile;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.earthprison.EarthPrisonBlock;
import dev.arcana.magic.fire.FireDamage;
import dev.arcana.magic.fire.FireNet;
import dev.arcana.magic.fire.FireTrace;
import dev.arcana.magic.fire.FireWorld;
import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * The crescent projectile. Hits are sampled along the blade edge so wide
 * slashes do not depend on one center ray; higher tiers cut soft terrain
 * on the way.
 */
public final class AirSlash extends Projectile implements DeflectableProjectile, AuraCollisionAdapter {

    @Override
    public String arcanaSpell() {
        return "arcana:air_slashes";
    }

    /**
     * Half-width, roll and tier are synced entity data, so the client sees the same blade shape
     * and tier that the server uses for hits; the other fields live only on the server instance.
     */
    private static final EntityDataAccessor<Float> HALF = SynchedEntityData.defineId(AirSlash.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ROLL = SynchedEntityData.defineId(AirSlash.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> TIER = SynchedEntityData.defineId(AirSlash.class,
            EntityDataSerializers.INT);

    /**
     * Defaults used when a blade is built without a launcher; execute and launchMob overwrite both
     * damage and range.
     */
    private float damage = 3.0F;
    private double range = 40.0;
    /**
     * Blocks covered so far, compared against range; deflection resets it to zero.
     */
    private double traveled;
    private int age;
    /**
     * Remaining number of entities the blade may damage; the blade is spent once this reaches
     * zero.
     */
    private int pierceLeft;
    /**
     * Remaining number of blocks carve may destroy; it stays zero for mob blades.
     */
    private int cutLeft;
    /**
     * Entity ids already damaged, skipped in later ticks so one target is hit only once per flight
     * leg.
     */
    private final Set<Integer> struck = new HashSet<>();

    public AirSlash(EntityType<? extends AirSlash> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // Defaults for a blade spawned without a launcher: a 1.2 half-width, no roll and tier 0.
        b.define(HALF, 1.2F);
        b.define(ROLL, 0f);
        b.define(TIER, 0);
    }

    public float halfWidth() {
        return entityData.get(HALF);
    }

    public float roll() {
        return entityData.get(ROLL);
    }

    /** The evolution tier this blade carries. */
    public int masteryTier() {
        // The raw synced value passes through AirSlashBalance.tier before use, the same call
        // execute applies to the caster's evolution tier.
        return AirSlashBalance.tier(entityData.get(TIER));
    }

    public int age() {
        return age;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return EntityDimensions.scalable(0.5F, 0.5F);
    }

    @Override
    public boolean isOnFire() {
        return false;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distanceSqr) {
        // Compares squared distances to avoid a square root: at a view scale of 1.0 the blade
        // renders below 96 blocks, that is distanceSqr under 9216.
        double r = 96.0 * getViewScale();
        return distanceSqr < r * r;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Cover the wide blade, not only the small projectile hitbox, so it
        // does not vanish while its edges are still on screen.
        return getBoundingBox().inflate(halfWidth() + 2.0F);
    }

    @Override
    public double arcanaDeflectionThreat() {
        // Aura deflection weighs the blade's threat by its current damage value.
        return damage;
    }

    @Override
    public void arcanaDeflect(ServerPlayer defender, Vec3 outgoing) {
        // A deflected blade gets fresh range. Capping age at 24 leaves at least 16 more server
        // ticks before the 40-tick limit, and clearing struck lets it hit anyone again, including
        // the caster.
        traveled = 0;
        age = Math.min(age, 24);
        struck.clear();
    }

    @Override
    public void arcanaClashTurn(LivingEntity quarry) {
        // The blade turns back: fresh range and lifetime, and the quarry may
        // be struck again.
        traveled = 0;
        age = Math.min(age, 24);
        // Only the quarry is removed from struck here; every other entity already hit stays immune
        // on the return leg.
        struck.remove(quarry.getId());
    }

    @Override
    public boolean arcanaAuraCanHit(Entity target) {
        // Aura collision uses the same target rules as the blade's own hits.
        return canHitEntity(target);
    }

    @Override
    public float arcanaAuraCollisionMargin() {
        // The aura's collision margin is half the blade's half-width, so 0.6 for the default width
        // of 1.2.
        return halfWidth() * 0.5F;
    }

    /** Releases one blade from the caster's hand toward the aimed point. */
    public static void execute(AbilityInstance cast, AbilityDefinition.Action action, int eventIndex) {
        // Dead or spectating casters produce nothing, and no cooldown extension is applied.
        ServerPlayer owner = cast.caster;
        if (!owner.isAlive() || owner.isSpectator()) {
            return;
        }
        ServerLevel level = owner.serverLevel();

        int masteryLevel = AirSlashBalance.level(SpellMastery.level(owner, "arcana:air_slashes"));
        int tier = AirSlashBalance.tier(SpellEvolution.tier(owner, "arcana:air_slashes"));
        // Level and tier may lengthen the cooldown.
        int extension = AirSlashBalance.cooldownExtension(masteryLevel, tier);
        // The extra cooldown is applied before any aim checks, so it still counts when the cast
        // later returns early on a bad look vector.
        if (extension > 0) {
            ManaPool.cooldown(owner, "arcana:air_slashes", extension);
        }

        double reach = AirSlashBalance.finite(action.range(), 1.0, 40.0, 40.0);
        // Damage is the action's damage, bounded by AirSlashBalance.finite, multiplied by the
        // caster's mastery damage factor for this spell.
        float damage = (float) (AirSlashBalance.finite(action.damage(), 0, 1_000.0, 3.0)
                * SpellMastery.damage(owner, "arcana:air_slashes"));
        Vec3 eye = owner.getEyePosition();
        Vec3 look = owner.getLookAngle();
        // A non-finite or near-zero look vector aborts the cast, because normalize would otherwise
        // give a meaningless direction.
        if (!FireNet.coordinate(look) || look.lengthSqr() < 1.0E-6) {
            return;
        }
        look = look.normalize();
        // Aim = nearest entity hit, else nearest block face, else the far end.
        Vec3 far = eye.add(look.scale(reach));
        // If the whole eye-to-far box is not loaded, FireWorld.loadedAim supplies the endpoint
        // used for the block clip.
        Vec3 end = FireWorld.loaded(level, new AABB(eye, far)) ? far : FireWorld.loadedAim(level, eye, look, reach);
        BlockHitResult block = level.clip(
                new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        Vec3 aim = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : end;
        // Squared distance to the current aim; an entity replaces the aim only when the eye-to-aim
        // segment enters its inflated box closer than this.
        double nearest = eye.distanceToSqr(aim);
        for (Entity e : level.getEntities(owner, new AABB(eye, aim).inflate(1.0), candidate ->
                candidate instanceof LivingEntity && candidate.isAlive() && candidate.isPickable()
                        && !candidate.isSpectator() && !SummonAction.friendly(owner, candidate))) {
            Optional<Vec3> hit = e.getBoundingBox().inflate(e.getPickRadius()).clip(eye, aim);
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < nearest) {
                nearest = eye.distanceToSqr(hit.get());
                aim = hit.get();
            }
        }

        // The muzzle sits by the right hand, pulled back if a wall is in the way.
        double yaw = Math.toRadians(owner.getYRot());
        // Horizontal vector from yaw alone, (-cos yaw, 0, -sin yaw); pitch does not change the
        // sideways muzzle offset.
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        Vec3 muzzle = eye.add(look.scale(0.9)).add(right.scale(0.25)).add(0, -0.25, 0);
        BlockHitResult wall = level.clip(
                new ClipContext(eye, muzzle, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        if (wall.getType() == HitResult.Type.BLOCK) {
            // Backing off 0.05 along the look keeps the spawn point just outside the wall surface
            // the clip hit.
            muzzle = wall.getLocation().subtract(look.scale(0.05));
        }
        Vec3 dir = aim.subtract(muzzle);
        // The muzzle sits off-center, so the blade is aimed from the muzzle at the chosen point.
        // If that direction is degenerate, or its dot with look is under 0.25 (about 75.5 degrees
        // off), it falls back to the plain look direction.
        if (dir.lengthSqr() < 1.0E-6 || dir.normalize().dot(look) < 0.25) {
            dir = look;
        } else {
            dir = dir.normalize();
        }

        AirSlash slash = new AirSlash(AirSlashContent.SLASH, level);
        slash.setOwner(owner);
        slash.entityData.set(HALF, AirSlashBalance.halfWidth(masteryLevel, tier));
        slash.entityData.set(TIER, tier);
        // The roll is derived from the cast id, so the edge tilt comes from the cast rather than
        // from the caster's view.
        slash.entityData.set(ROLL, AirSlashBalance.roll(cast.id));
        slash.damage = damage;
        slash.range = reach;
        // How many targets the blade may strike before it is spent.
        slash.pierceLeft = AirSlashBalance.pierce(tier);
        slash.cutLeft = AirSlashBalance.cutBudget(tier);
        slash.setPos(muzzle);
        slash.shoot(dir.x, dir.y, dir.z,
                (float) AirSlashBalance.speed(masteryLevel, tier), 0f);
        // If the level refuses the entity, no sound or trace is produced.
        if (!level.addFreshEntity(slash)) {
            return;
        }
        MagicSounds.at(level, muzzle, "air_slash_throw", tier == 2 ? 0.9F : 0.7F,
                AirSlashBalance.throwPitch(tier) + (level.random.nextFloat() - 0.5F) * 0.15F);
        if (tier == 2) {
            // The top tier adds a heavier note.
            MagicSounds.at(level, muzzle, "air_slash_heavy", 0.5F,
                    0.95F + level.random.nextFloat() * 0.1F);
        }
        // The trace logs the same balance values the blade was built with, including the interval
        // figure that nothing here uses.
        FireTrace.record("air_slash_throw", owner, "tier", tier, "level", masteryLevel,
                "damage", damage, "halfWidth", slash.halfWidth(),
                "speed", AirSlashBalance.speed(masteryLevel, tier),
                "interval", AirSlashBalance.interval(masteryLevel, tier),
                "roll", slash.roll(), "dir", dir);
    }

    /** Enemy launch (mobspells): the same crescent, fired by a mob. */
    public static AirSlash launchMob(Mob owner, Vec3 muzzle, Vec3 dir, float damage, float roll) {
        // Returns null without spawning anything when not on a server level, when muzzle or
        // direction is non-finite or near zero, or when the level rejects the entity.
        if (!(owner.level() instanceof ServerLevel level)) {
            return null;
        }
        if (!FireNet.coordinate(muzzle) || !FireNet.coordinate(dir) || dir.lengthSqr() < 1.0E-6) {
            return null;
        }
        AirSlash slash = new AirSlash(AirSlashContent.SLASH, level);
        slash.setOwner(owner);
        // Mob blades always use tier 0 balance values with level 0 and a fixed 40-block range,
        // regardless of the mob.
        slash.entityData.set(HALF, AirSlashBalance.halfWidth(0, 0));
        slash.entityData.set(TIER, 0);
        slash.entityData.set(ROLL, roll);
        slash.damage = damage;
        slash.range = 40.0;
        slash.pierceLeft = AirSlashBalance.pierce(0);
        slash.cutLeft = 0; // mob blades never cut terrain
        slash.setPos(muzzle);
        Vec3 d = dir.normalize();
        slash.shoot(d.x, d.y, d.z, (float) AirSlashBalance.speed(0, 0), 0f);
        if (!level.addFreshEntity(slash)) {
            return null;
        }
        MagicSounds.at(level, muzzle, "air_slash_throw", 0.7F,
                AirSlashBalance.throwPitch(0) + (level.random.nextFloat() - 0.5F) * 0.15F);
        return slash;
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        // The mob branch applies only while the blade has not been reflected; once a player
        // reflects it, the player rules below use that player as owner.
        if (DeflectingAura.reflectedOwner(this) == null && getOwner() instanceof Mob mob) {
            // Mob blades hit any living target except the caster and its allies.
            return target instanceof LivingEntity
                    && target.isAlive() && !target.isSpectator() && target.isPickable()
                    && !target.isInvulnerable() && super.canHitEntity(target)
                    && target != mob && !MobSpellcasting.friendly(mob, target);
        }
        ServerPlayer original = getOwner() instanceof ServerPlayer p ? p : null;
        ServerPlayer reflected = DeflectingAura.reflectedOwner(this);
        // A reflecting player overrides the original owner. With neither one present, owner is
        // null and nothing can be hit.
        ServerPlayer owner = reflected != null ? reflected : original;
        return target instanceof LivingEntity && target.isAlive()
                && !target.isSpectator() && target.isPickable() && !target.isInvulnerable()
                && !DeflectingAura.ignores(this, target)
                && super.canHitEntity(target)
                && owner != null && target != owner && !SummonAction.friendly(owner, target);
    }

    @Override
    public void tick() {
        // Client and server report failures under separate feature names, so a failure in effects
        // is kept apart from a gameplay failure.
        boolean client = level().isClientSide;
        String feature = client ? "Air Slashes (effects)" : "Air Slashes";
        try {
            // When Guard.enter refuses on the server, the blade is removed instead of flying
            // unguarded.
            if (!client && !Guard.enter(feature)) {
                discard();
                return;
            }
            flight(client);
        } catch (Throwable failure) {
            if (!client) {
                discard();
            }
            Guard.caught(feature, failure,
                    getOwner() instanceof ServerPlayer o ? o : null);
        }
    }

    /** The blade-edge direction: perpendicular to the flight, carrying the grip roll. */
    public static Vec3 edge(Vec3 dir, float roll) {
        // Crossing with world up gives a horizontal side vector. A straight-up or straight-down
        // flight has no such vector, so it falls back to the x axis.
        Vec3 right = dir.cross(new Vec3(0, 1, 0));
        right = right.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : right.normalize();
        Vec3 up = right.cross(dir).normalize();
        // Rotates the side vector toward up by roll radians: roll 0 gives a level edge and roll
        // pi/2 a vertical one.
        return right.scale(Math.cos(roll)).add(up.scale(Math.sin(roll)));
    }

    private void flight(boolean client) {
        Vec3 start = position();
        Vec3 motion = getDeltaMovement();
        // A speed above 8 blocks per tick (squared length 64), or a non-finite one, removes the
        // blade before it moves.
        if (!Double.isFinite(motion.lengthSqr()) || motion.lengthSqr() > 64.0) {
            discard();
            return;
        }
        // The ternary binds first: clients remove the blade only after 60 ticks, while the server
        // removes it at 40 ticks or once traveled reaches range.
        if (client ? age > 60 : age >= 40 || traveled >= range) {
            discard();
            return;
        }
        double distance = client ? motion.length()
                : Math.min(motion.length(), range - traveled);
        Vec3 dir = motion.lengthSqr() > 1.0E-12 ? motion.normalize() : new Vec3(0, 0, 1);
        Vec3 end = start.add(dir.scale(distance));
        // The owner must still be alive (a player) or not removed (a mob), and in this level; any
        // other owner type counts as absent.
        boolean present = getOwner() instanceof ServerPlayer owner
                ? owner.isAlive() && owner.level() == level()
                : getOwner() instanceof Mob mob && !mob.isRemoved() && mob.level() == level();
        if (!client && (!present || !FireWorld.loaded((ServerLevel) level(),
                new AABB(start, end).inflate(halfWidth() + 1.0F)))) {
            discard();
            return;
        }

        // super.tick runs only after the removal checks, and age is counted after it, so a blade
        // removed above never ages.
        super.tick();
        age++;
        if (!client) {
            ServerLevel level = (ServerLevel) level();
            // Damage and credit go to the combat owner from the aura code, which may differ from
            // getOwner after a reflection.
            LivingEntity authority = DeflectingAura.combatOwner(this)
                    instanceof LivingEntity living ? living : null;
            if (authority == null) {
                discard();
                return;
            }
            ServerPlayer player = authority instanceof ServerPlayer serverPlayer ? serverPlayer : null;
            int tier = masteryTier();
            float half = halfWidth();
            Vec3 edge = edge(dir, roll());
            boolean reflected = DeflectingAura.reflectedOwner(this) != null;
            record Contact(LivingEntity target, Vec3 at, double along) {}
            ArrayList<Contact> contacts = new ArrayList<>();
            // Rays are spaced at most 0.4 apart across the full width. A half-width of 1.0 gives 5
            // intervals, so six rays at offsets -1.0, -0.6, -0.2, 0.2, 0.6 and 1.0.
            int samples = Math.max(2, (int) Math.ceil(half * 2.0 / 0.4));
            // Candidates come from the swept box widened by the half-width, and canHitEntity
            // filters them, so friendly and invalid targets never reach sampling.
            for (Entity e : level.getEntities(this,
                    new AABB(start, end).inflate(half + 1.0F), this::canHitEntity)) {
                if (struck.contains(e.getId()) || !(e instanceof LivingEntity livingTarget)) {
                    continue;
                }
                AABB box = e.getBoundingBox().inflate(e.getPickRadius() + 0.15);
                Contact best = null;
                for (int i = 0; i <= samples; i++) {
                    Vec3 offset = edge.scale(-half + 2.0F * half * i / samples);
                    Vec3 from = start.add(offset);
                    Vec3 to = end.add(offset);
                    // A ray starting inside the padded box counts as touching at its start,
                    // because clip would find no entry face there.
                    Optional<Vec3> hit = box.contains(from) ? Optional.of(from) : box.clip(from, to);
                    if (hit.isEmpty()) {
                        continue;
                    }
                    double along = hit.get().subtract(from).dot(dir);
                    // For each target, keep the ray that reaches it earliest along the flight and
                    // also has a clear line to its body, so blocks between edge and target stop
                    // that ray.
                    if ((best == null || along < best.along()) && visible(level, from, e)) {
                        best = new Contact(livingTarget, hit.get(), along);
                    }
                }
                if (best != null) {
                    contacts.add(best);
                }
            }
            contacts.sort(Comparator.comparingDouble(Contact::along));
            // If the contacts fill the remaining pierce budget, the blade is spent at the last one
            // it may hit. With pierceLeft 2 and contacts at 0.5, 1.3 and 2.0, spentAt is 1.3,
            // clamped to the step.
            double spentAt = contacts.size() >= pierceLeft && pierceLeft > 0
                    ? Math.clamp(contacts.get(pierceLeft - 1).along(), 0.0, distance)
                    : distance;
            double stopAt = spentAt;
            // Only unreflected player blades above tier 0 carve terrain; mob, reflected and tier-0
            // blades stop at the first collider on the center line.
            if (tier != 0 && !reflected && player != null) {
                stopAt = carve(level, player, start, dir, spentAt, half, tier, edge);
            } else {
                BlockHitResult clip = level.clip(new ClipContext(start, start.add(dir.scale(spentAt)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                if (clip.getType() == HitResult.Type.BLOCK) {
                    stopAt = start.distanceTo(clip.getLocation());
                }
            }
            for (Contact contact : contacts) {
                // Contacts are in distance order, so the first one beyond the stopping point ends
                // the loop; those hidden behind terrain are not damaged.
                if (pierceLeft <= 0 || contact.along() > stopAt + 1.0E-6) {
                    break;
                }
                LivingEntity e = contact.target();
                // The target is marked struck and the budget is spent before the impact hook, so a
                // target whose impact the hook claims still counts as hit.
                struck.add(e.getId());
                pierceLeft--;
                if (EventHooks.onProjectileImpact(
                        this, new EntityHitResult(e, contact.at()))) {
                    // When the impact hook returns true, this tick's processing ends; the blade is
                    // removed unless the aura deflected it during this tick.
                    if (!DeflectingAura.wasDeflectedThisTick(this)) {
                        discard();
                    }
                    return;
                }
                boolean hurt = e.hurt(FireDamage.source(level,
                        FireDamage.key("air_slash"), this, authority), damage);
                // Mastery combat credit is given only for a successful hurt by an unreflected
                // blade with a player owner.
                if (hurt && !reflected && player != null) {
                    SpellMastery.combat(player, "arcana:air_slashes");
                }
                Vec3 at = e.getBoundingBox().getCenter();
                level.sendParticles(ParticleTypes.SWEEP_ATTACK, at.x, at.y, at.z, 1, 0, 0, 0, 0);
                MagicSounds.at(level, at, "air_slash_hit", 0.7F,
                        1.0F + (level.random.nextFloat() - 0.5F) * 0.2F);
                FireTrace.record("air_slash_hit", player, "target", e.getUUID(),
                        "damage", damage, "hurt", hurt, "health", e.getHealth(),
                        "tier", tier, "mob", player == null);
            }
            Vec3 stop = start.add(dir.scale(stopAt));
            // The blade ends here when the pierce budget is used up or it stopped short of its
            // full step; otherwise it moves to end and adds the step to traveled.
            if (pierceLeft <= 0 || stopAt < distance - 1.0E-6) {
                spent(level, stop);
                return;
            }
        }
        setPos(end);
        traveled += distance;
        updateRotation();
    }

    /**
     * Steps along this tick's flight, cutting blocks the tier can break
     * across the blade's width. Returns how far the blade gets before solid
     * terrain stops it.
     */
    private double carve(ServerLevel level, ServerPlayer owner, Vec3 start, Vec3 dir,
                         double distance, float half, int tier, Vec3 edge) {
        // The walk runs in 0.25-block steps up to the distance, with a small epsilon so the
        // endpoint itself is checked.
        float hardest = AirSlashBalance.maxHardness(tier);
        int cut = 0;
        for (double t = 0; t <= distance + 1.0E-6; t += 0.25) {
            Vec3 center = start.add(dir.scale(Math.min(t, distance)));
            BlockPos core = BlockPos.containing(center);
            // Insertion order puts the center cell first, and the set removes repeats when several
            // edge samples fall in the same block.
            LinkedHashSet<BlockPos> cells = new LinkedHashSet<>();
            cells.add(core);
            for (double offset = -half; offset <= half + 1.0E-6; offset += 0.45) {
                cells.add(BlockPos.containing(center.add(edge.scale(offset))));
            }
            // The edge is sampled every 0.45 blocks, which may not land on +half, so the far tip
            // is added explicitly.
            cells.add(BlockPos.containing(center.add(edge.scale(half))));
            for (BlockPos pos : cells) {
                BlockState state = level.getBlockState(pos);
                boolean solid = !state.getCollisionShape(level, pos).isEmpty();
                // Air and non-solid fluids are passed over without cutting or stopping; a fluid
                // block with a collision shape is still treated as terrain.
                if (state.isAir() || (!state.getFluidState().isEmpty() && !solid)) {
                    continue;
                }
                // Blocks at the caster's feet are never cut, even when the budget and checks would
                // allow it.
                boolean spared = AirSlash.pedestal(owner, pos);
                if (!spared && cutLeft > 0 && AirSlash.cuttable(level, owner, pos, state, hardest, tier)) {
                    // Blocks are destroyed without drops, and the owner is passed as the breaker.
                    level.destroyBlock(pos, false, owner);
                    cutLeft--;
                    cut++;
                } else if (pos.equals(core) && solid) {
                    if (cut > 0) {
                        MagicSounds.at(level, center, "air_slash_cut", 0.7F, 1.0F);
                        FireTrace.record("air_slash_cut", owner, "blocks", cut, "stopped", true, "tier", tier);
                    }
                    // The blade stops one step short of the blocking cell: a core block met at t =
                    // 1.0 gives a stop distance of 0.75, and one met at t = 0 gives 0.
                    return Math.max(0.0, t - 0.25);
                }
            }
        }
        if (cut > 0) {
            MagicSounds.at(level, start, "air_slash_cut", 0.6F, 1.1F);
            FireTrace.record("air_slash_cut", owner, "blocks", cut, "stopped", false, "tier", tier);
        }
        return distance;
    }

    /**
     * Checks line of sight from a ray start to the closest point of the entity's unpadded box; a
     * start already inside that box always counts as visible.
     */
    private boolean visible(ServerLevel level, Vec3 from, Entity e) {
        AABB box = e.getBoundingBox();
        if (box.contains(from)) {
            return true;
        }
        Vec3 body = new Vec3(
                Math.clamp(from.x, box.minX, box.maxX),
                Math.clamp(from.y, box.minY, box.maxY),
                Math.clamp(from.z, box.minZ, box.maxZ));
        return level.clip(new ClipContext(from, body, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    /** Blocks under and around the caster's feet, which are never cut. */
    private static boolean pedestal(ServerPlayer owner, BlockPos pos) {
        // Covers cells whose y is below the caster's y plus 0.5 and whose centers lie within 1.6
        // blocks on x and z, a column about three blocks wide under the caster.
        return pos.getY() < owner.getY() + 0.5
                && Math.abs(pos.getX() + 0.5 - owner.getX()) <= 1.6
                && Math.abs(pos.getZ() + 0.5 - owner.getZ()) <= 1.6;
    }

    /** Whether a block may be cut: soft enough, buildable, and allowed by protections and break events. */
    private static boolean cuttable(ServerLevel level, ServerPlayer owner, BlockPos pos, BlockState state,
                                    float hardest, int tier) {
        float hardness = state.getDestroySpeed(level, pos);
        // Negative hardness excludes unbreakable blocks. The checks run from cheap to costly, with
        // the break event last among the permission tests.
        return hardness >= 0.0F && hardness <= hardest
                && !(state.getBlock() instanceof GameMasterBlock)
                && !state.hasBlockEntity()
                && FireWorld.loaded(level, pos)
                && owner.getAbilities().mayBuild
                && level.mayInteract(owner, pos)
                && ProtectionShields.permits(level, pos, owner)
                && EarthPrisonBlock.allowsSpellBlast(state, tier)
                && !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, owner)).isCanceled()
                && level.getBlockState(pos) == state; // the block is still the one that was checked
    }

    /**
     * Plays the spend particles where the blade stopped, then removes it; callers must return
     * right after, because the entity is no longer in the world.
     */
    private void spent(ServerLevel level, Vec3 at) {
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.CLOUD, at.x, at.y, at.z, 4, 0.2, 0.2, 0.2, 0.02);
        discard();
    }
}
