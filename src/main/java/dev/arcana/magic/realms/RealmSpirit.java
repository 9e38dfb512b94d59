/*
 * A flying spirit whose server AI, on each step, fades out, keeps away in Heaven, fights a target
 * or wanders around a home point. Kind, fade progress and charging state are synced entity data
 * that clients can read. Home, expiry, anger target and the guardian flag are server fields saved
 * to NBT. configure sets these at spawn; if it was never called, the AI step fills in the current
 * position and a 24_000-tick lifetime. Once a target is within 36 blocks and in sight, the spirit
 * charges for 24 to 32 ticks and then casts a homing light.
 */
package dev.arcana.magic.realms;

import dev.arcana.magic.lucifer.LuciferInvasion;
import dev.arcana.magic.server.ArcanaHomingLight;
import dev.arcana.text.ArcanaText;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Flying realm spirit that wanders near its home and may attack players. */
public class RealmSpirit extends FlyingMob {
    /**
     * Variant clamped to 0..4; only kinds 2 and 4 pick unprovoked targets outside Heaven.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(RealmSpirit.class, EntityDataSerializers.INT);
    /**
     * Fade progress: 0 means active, each fade() call adds one, and the entity is discarded at 20.
     */
    private static final EntityDataAccessor<Integer> FADE =
            SynchedEntityData.defineId(RealmSpirit.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> CHARGING =
            SynchedEntityData.defineId(RealmSpirit.class, EntityDataSerializers.BOOLEAN);
    /**
     * Player this spirit attacks, set by configure for guardians or by taking damage from an
     * eligible player.
     */
    private UUID angerTarget;
    private Vec3 home;
    private Vec3 wander;
    /**
     * Game time at which fading starts; 0 means not yet set.
     */
    private long expires;
    /**
     * AI ticks left before a new charge may start.
     */
    private int nextShot;
    /**
     * Remaining charge ticks; the shot fires on the tick this reaches zero.
     */
    private int chargeTicks;
    private int nextWander;
    /**
     * Guardians spawn angry, live 2_400 ticks instead of 24_000, keep their target when hit, and
     * fade once that target is lost after their first 80 ticks.
     */
    private boolean guardian;

    public RealmSpirit(EntityType<? extends RealmSpirit> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.xpReward = 0;
    }

    public static AttributeSupplier attributes() {
        return createMobAttributes()
                .add(Attributes.MAX_HEALTH, 32)
                .add(Attributes.MOVEMENT_SPEED, 0.2)
                .add(Attributes.FLYING_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 40)
                .build();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(KIND, 0);
        builder.define(FADE, 0);
        builder.define(CHARGING, false);
    }

    public int kind() {
        return entityData.get(KIND);
    }

    public int fading() {
        return entityData.get(FADE);
    }

    public boolean charging() {
        return entityData.get(CHARGING);
    }

    public boolean guardian() {
        return guardian;
    }

    public UUID angerTarget() {
        return angerTarget;
    }

    /**
     * Only a light spirit (kind 0) in Heaven drops its grudge, and only against this player; any
     * charge is cancelled as well.
     */
    public void forgive(UUID player) {
        if (kind() == 0
                && level().dimension().equals(RealmTravel.HEAVEN)
                && player.equals(angerTarget)) {
            angerTarget = null;
            setTarget(null);
            chargeTicks = 0;
            entityData.set(CHARGING, false);
        }
    }

    /**
     * A non-null angryAt makes a guardian aimed at that player at once; the first shot waits 30 to
     * 54 ticks.
     */
    public void configure(int kind, Vec3 origin, ServerPlayer angryAt) {
        entityData.set(KIND, Math.clamp(kind, 0, 4));
        this.home = origin;
        this.guardian = angryAt != null;
        this.angerTarget = angryAt == null ? null : angryAt.getUUID();
        expires = level().getGameTime() + (guardian ? 2_400 : 24_000);
        nextShot = 30 + random.nextInt(25);
        if (guardian) setTarget(angryAt);
    }

    @Override
    public Component getTypeName() {
        // Kinds 1 to 4 have fixed names, and kind 0 is named by the guardian flag.
        String key = switch (kind()) {
            case 1 -> "entity.arcana.realm_spirit.memory";
            case 2 -> "entity.arcana.realm_spirit.wild_ember";
            case 3 -> "entity.arcana.realm_spirit.tide";
            case 4 -> "entity.arcana.realm_spirit.restless_gale";
            default -> guardian ? "entity.arcana.realm_spirit.angry_light"
                    : "entity.arcana.realm_spirit.light";
        };
        return ArcanaText.tr(key);
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        return other instanceof RealmSpirit || super.isAlliedTo(other);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (!(level() instanceof ServerLevel level)) return;
        // Fallbacks for spirits never configured: home becomes the current spot, and the lifetime
        // becomes one in-game day.
        if (home == null) home = position();
        if (expires == 0) expires = level.getGameTime() + 24_000;
        // Once fading starts, it continues every step until discard, whatever the targets.
        if (fading() > 0 || level.getGameTime() >= expires) {
            fade();
            return;
        }
        // An unangered Heaven light spirit yields to LuciferInvasion.keepAway: when it gives a
        // direction, the spirit drops its target and charge and flies that way.
        if (kind() == 0 && angerTarget == null && level.dimension().equals(RealmTravel.HEAVEN)) {
            Vec3 away = LuciferInvasion.keepAway(this);
            if (away != null) {
                setTarget(null);
                chargeTicks = 0;
                entityData.set(CHARGING, false);
                steer(away);
                return;
            }
        }
        LivingEntity target = chooseTarget(level);
        setTarget(target);
        if (target != null) {
            getLookControl().setLookAt(target, 30, 30);
            Vec3 from = target.position().subtract(position());
            double distance = from.length();
            // Avoids dividing by a near-zero distance when the spirit overlaps its target.
            Vec3 direction = distance < 0.01 ? Vec3.ZERO : from.scale(1.0D / distance);
            // Per-entity phase taken from the low 16 bits of the UUID (0 to 655.35), so spirits
            // around one target sway out of step.
            double offset = (getUUID().getLeastSignificantBits() & 0xFFFFL) * 0.01D;
            double sway = Math.sin((tickCount + offset) * 0.043D) * 0.07D;
            // Speed is 0.16 beyond 15 blocks, -0.12 (backing off) under 8, and 0.015 in between.
            // Sway is added at right angles via (-z, x). Vertical speed aims 1.5 above the
            // target's eyes, clamped to ±1, then times 0.04; e.g. eyes at 70 and spirit at 69
            // gives 2.5, clamped to 1, so 0.04 up.
            Vec3 movement = direction.scale(distance > 15.0 ? 0.16D
                            : distance < 8.0 ? -0.12D : 0.015D)
                    .add(-direction.z * sway,
                            Math.clamp((target.getEyeY() + 1.5D) - getY(), -1.0D, 1.0D) * 0.04D,
                            direction.x * sway);
            steer(movement);
            // Sight counts only if the eye-to-eye ray hits no block collider; fluids are ignored.
            boolean visible = level.clip(new ClipContext(getEyePosition(), target.getEyePosition(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
            if (chargeTicks > 0) {
                // Losing sight or passing 40 blocks mid-charge cancels it with a short 35-tick
                // retry; a finished charge fires, then waits 125 to 189 ticks.
                if (!visible || distance > 40.0) {
                    chargeTicks = 0;
                    entityData.set(CHARGING, false);
                    nextShot = 35;
                } else if (--chargeTicks == 0) {
                    ArcanaHomingLight.castMaster(this, target);
                    entityData.set(CHARGING, false);
                    nextShot = 125 + random.nextInt(65);
                }
            } else if (--nextShot <= 0 && visible && distance <= 36.0
                    && level.getDifficulty() != Difficulty.PEACEFUL) {
                chargeTicks = 24 + random.nextInt(9);
                entityData.set(CHARGING, true);
                playSound(SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM,
                        0.6F, 0.6F + random.nextFloat() * 0.3F);
            }
        } else {
            chargeTicks = 0;
            entityData.set(CHARGING, false);
            // A new point is chosen when the timer runs out, when none exists, or within one block
            // of it; steer also zeroes the timer on collision. Points scatter around home with
            // deviation 5 horizontally and 2 vertically, the vertical offset clamped to -3..5.
            if (--nextWander <= 0 || wander == null || distanceToSqr(wander) < 1.0) {
                nextWander = 45 + random.nextInt(80);
                wander = home.add(random.nextGaussian() * 5.0,
                        Math.clamp(random.nextGaussian() * 2.0, -3.0, 5.0),
                        random.nextGaussian() * 5.0);
            }
            steer(wander.subtract(position()).normalize().scale(0.065D));
        }
    }

    /**
     * The anger target is kept only while eligible, in this level and within 72 blocks. A Heaven
     * light spirit returns null for a spared player but keeps the grudge. A lost target makes a
     * guardian fade after 80 ticks, and a normal spirit forget it.
     */
    private LivingEntity chooseTarget(ServerLevel level) {
        boolean heaven = kind() == 0 && level.dimension().equals(RealmTravel.HEAVEN);
        if (angerTarget != null) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(angerTarget);
            if (eligible(player) && player.level() == level && distanceToSqr(player) < 72.0 * 72.0) return heaven
                    && RealmSpirits.spared(player) ? null : player;
            if (guardian) {
                if (tickCount > 80) fade();
                return null;
            }
            angerTarget = null;
        }
        // Heaven light spirits prefer Lucifer invaders, then the nearest eligible, unspared player
        // within 48 blocks whom HeavenLawData has condemned.
        if (kind() == 0 && level.dimension().equals(RealmTravel.HEAVEN)) {
            LivingEntity invader = LuciferInvasion.foe(this);
            if (invader != null) return invader;
            return level.getNearestPlayer(getX(), getY(), getZ(), 48,
                    nearby -> nearby instanceof ServerPlayer player && eligible(player)
                            && !RealmSpirits.spared(player)
                            && HeavenLawData.get(level.getServer()).condemned(player.getUUID()));
        }
        // Kinds 1 and 3, and kind 0 outside Heaven, stay passive unless angered.
        if (kind() != 2 && kind() != 4) return null;
        return level.getNearestPlayer(getX(), getY(), getZ(), 14,
                nearby -> nearby instanceof ServerPlayer player && eligible(player));
    }

    private static boolean eligible(ServerPlayer player) {
        return player != null && player.isAlive() && !player.isCreative()
                && !player.isSpectator() && !player.hasDisconnected();
    }

    /**
     * Moves the velocity 14% toward the desired one; if three ticks of that motion would collide,
     * it reverses at 60% horizontal speed, adds a small lift and forces a new wander point.
     */
    private void steer(Vec3 desired) {
        Vec3 motion = getDeltaMovement().lerp(desired, 0.14D);
        if (!level().noCollision(this, getBoundingBox().move(motion.scale(3.0)))) {
            motion = new Vec3(-motion.x * 0.6D, 0.08D, -motion.z * 0.6D);
            nextWander = 0;
        }
        setDeltaMovement(motion);
    }

    /**
     * Called every step while fading: the spirit becomes intangible and invulnerable, slows by 20%
     * each call, and is removed on the 20th call.
     */
    public void fade() {
        setTarget(null);
        chargeTicks = 0;
        entityData.set(CHARGING, false);
        noPhysics = true;
        setInvulnerable(true);
        setDeltaMovement(getDeltaMovement().scale(0.8D));
        int age = fading() + 1;
        entityData.set(FADE, age);
        if (age >= 20) discard();
    }

    /**
     * Instead of instant removal, fading begins when no player is within 128 blocks after 200
     * ticks; persistent spirits are exempt.
     */
    @Override
    public void checkDespawn() {
        if (level().isClientSide || isPersistenceRequired()) return;
        Player nearest = level().getNearestPlayer(this, 128.0);
        if (nearest == null && tickCount > 200 && fading() == 0) entityData.set(FADE, 1);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (fading() > 0) return false;
        boolean accepted = super.hurt(source, amount);
        // Damage from an eligible player moves a non-guardian's anger to that player; guardians
        // keep their original target.
        if (accepted && !level().isClientSide && !guardian
                && source.getEntity() instanceof ServerPlayer player && eligible(player)) {
            angerTarget = player.getUUID();
        }
        return accepted;
    }

    @Override
    public boolean isPickable() {
        return fading() == 0 && super.isPickable();
    }

    @Override
    public boolean isPushable() {
        return fading() == 0 && super.isPushable();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("realmKind", kind());
        tag.putInt("realmFade", fading());
        tag.putBoolean("orbGuardian", guardian);
        tag.putLong("expires", expires);
        if (angerTarget != null) tag.putUUID("angerTarget", angerTarget);
        if (home != null) {
            tag.putDouble("homeX", home.x);
            tag.putDouble("homeY", home.y);
            tag.putDouble("homeZ", home.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(KIND, Math.clamp(tag.getInt("realmKind"), 0, 4));
        // Fade is capped at 19 so a loaded spirit still finishes fading. Intangibility and
        // invulnerability are restored here because they are not saved.
        entityData.set(FADE, Math.clamp(tag.getInt("realmFade"), 0, 19));
        if (fading() > 0) {
            noPhysics = true;
            setInvulnerable(true);
        }
        guardian = tag.getBoolean("orbGuardian");
        // A missing key reads 0, which the AI step replaces with a fresh day-long lifetime.
        expires = tag.getLong("expires");
        angerTarget = tag.hasUUID("angerTarget") ? tag.getUUID("angerTarget") : null;
        if (tag.contains("homeX")) {
            home = new Vec3(tag.getDouble("homeX"), tag.getDouble("homeY"), tag.getDouble("homeZ"));
        }
        // The shot timer is not saved, so a loaded spirit waits 30 to 59 ticks.
        nextShot = 30 + random.nextInt(30);
    }
}
