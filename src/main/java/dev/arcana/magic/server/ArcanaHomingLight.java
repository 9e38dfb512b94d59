/*
 * Runs a volley of homing projectiles that the server steers. A player or mob cast picks a mark: a
 * living foe, a shield target or only the aimed point. emit then spawns up to seven motes,
 * staggered to launch ten ticks apart, and each hovers at a shoulder slot until its launch time.
 * Each server tick, a launched mote finds its goal, steers by timed course changes with gentle
 * drift between them, and sweeps its path for a foe or block, so it strikes, bounces or fizzles.
 * Size, launch time, index and count are synced, so the client can place waiting motes, draw
 * trails and flash on bounce and course-change events.
 */
package dev.arcana.magic.server;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.data.AbilityCatalog;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.AuraCollisionAdapter;
import dev.arcana.magic.deflectingaura.DeflectableProjectile;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.magic.shield.ShieldTargets;
import dev.arcana.util.Guard;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.event.EventHooks;

/** The homing-light projectile: a volley of motes that gather at the caster's shoulder, launch one after another and
 *  chase their target, bouncing off blocks until they hit or run out of flight time. */
public final class ArcanaHomingLight extends Projectile implements DeflectableProjectile, AuraCollisionAdapter {

    /** Spell id. */
    public static final String SPELL = "arcana:homing_light";

    /**
     * Reports the spell id through the deflection interfaces this class implements.
     */
    @Override public String arcanaSpell() { return SPELL; }

    /** Feature name reported to the guard. */
    static final String FEATURE = "Homing Light";

    /** Mote size, synced to the client. */
    private static final EntityDataAccessor<Float> SIZE = SynchedEntityData.defineId(ArcanaHomingLight.class, EntityDataSerializers.FLOAT);
    /** Game time the mote launches; until then it waits at the caster's shoulder. */
    private static final EntityDataAccessor<Long> LAUNCH = SynchedEntityData.defineId(ArcanaHomingLight.class, EntityDataSerializers.LONG);
    /** Position of this mote within its volley. */
    private static final EntityDataAccessor<Integer> INDEX = SynchedEntityData.defineId(ArcanaHomingLight.class, EntityDataSerializers.INT);
    /** Number of motes in the volley. */
    private static final EntityDataAccessor<Integer> COUNT = SynchedEntityData.defineId(ArcanaHomingLight.class, EntityDataSerializers.INT);

    /**
     * Looked up in strike; if the registry lacks this key, strike falls back to indirect magic
     * damage.
     */
    private static final ResourceKey<DamageType> DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("arcana", "homing_light"));

    /** Client event: the mote bounced off a block. */
    public static final byte BOUNCE = 70;
    /** Client event: the mote changed course. */
    public static final byte JINK = 73;

    /**
     * Ten ticks, the same gap emit leaves between the launch times of successive motes.
     */
    public static final int STAGGER = 10;

    /** Flight tick budget. */
    private static final int FLIGHT = 110;

    /** The living target, by id. */
    private UUID target;
    /** The shield aimed at when no living target was. */
    @Nullable
    private ShieldTargets.Target wall;
    /** Where the aim struck, kept so the mote can keep hunting after its first mark is gone. */
    private Vec3 aimPoint = Vec3.ZERO;
    /** Flight speed in blocks per tick. */
    private double speed;
    /** Steering strength used while drifting between course changes. */
    private double turn;
    /** Hit damage, per mote. */
    private double damage;
    /**
     * Block bounces so far; once this exceeds maxBounces (6 plus 2 per tier, set in emit), the
     * mote fizzles at the hit point.
     */
    private int bounces;
    private int maxBounces;
    /**
     * Countdown to the next full course change. launch sets it to 4 and each steering tick
     * decrements it. A course change resets it to 2–3 ticks within 6 blocks of the goal, or 3–5
     * farther out.
     */
    private int nextJink;
    /**
     * Ticks flown since launch; past FLIGHT the mote fizzles, and it also raises how straight each
     * course change points at the goal.
     */
    private int flown;
    /**
     * Aura deflections so far; the fourth one fizzles the mote, and nothing lowers the count
     * again.
     */
    private int reflections;
    /** Locked to one target: fizzles when that target is gone. */
    private boolean lockedTarget;
    /** Whether the mote has left the shoulder. */
    private boolean launched;
    /** Reflected by an aura; no longer steers. */
    private boolean auraDeflected;

    /** Client-side trail of recent points, oldest first. */
    public final Deque<Vec3> trail = new ArrayDeque<>();
    /** Client-side flash intensity, decaying. */
    public float flash;

    /**
     * Client interpolation target, stored by lerpTo with a single step so clientTick moves
     * straight there on its next tick.
     */
    private double lerpX;
    private double lerpY;
    private double lerpZ;
    private int lerpSteps;

    /**
     * noPhysics is set because serverTick moves the mote itself with setPos, after doing its own
     * clip, hit sweep and bounce.
     */
    public ArcanaHomingLight(EntityType<? extends ArcanaHomingLight> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * Defaults hold until emit overwrites them: size 0.22, launch time 0 (so waiting is false),
     * index 0, count 1.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SIZE, 0.22F);
        builder.define(LAUNCH, 0L);
        builder.define(INDEX, 0);
        builder.define(COUNT, 1);
    }

    /** The mote size, in blocks. */
    public float size() {
        // Clamped to 0.05, so a zero or negative synced size still gives a positive collision
        // margin and culling box.
        return Math.max(0.05F, this.entityData.get(SIZE));
    }

    /** Position of this mote within its volley. */
    public int index() {
        return this.entityData.get(INDEX);
    }

    /** Number of motes in the volley. */
    public int count() {
        // Clamped to one, so shoulder never divides 2.6 by zero.
        return Math.max(1, this.entityData.get(COUNT));
    }

    /** Whether the mote is still waiting to launch. */
    public boolean waiting(float partial) {
        // Partial ticks count: a mote launching at game time 100 still waits at time 99 with
        // partial 0.5 (99.5 < 100).
        return this.level().getGameTime() + partial < this.entityData.get(LAUNCH);
    }

    /** Ticks until launch. */
    public double untilLaunch(float partial) {
        // Turns negative once launch time has passed; launching at 100, seen at time 98 with
        // partial 0.25, gives 1.75.
        return this.entityData.get(LAUNCH) - (double) this.level().getGameTime() - partial;
    }

    // -- Aura adapter ---------------------------------------------------------------------------------------------

    @Override
    public double arcanaDeflectionThreat() {
        // The threat reported to the aura is the per-mote hit damage.
        return this.damage;
    }

    /**
     * The attacking side is the player who last reflected the mote, if any, else its living owner.
     * An entity qualifies only if it is a foe of that side and the aura is not ignoring it for
     * this mote. serverTick also uses this as its hit filter.
     */
    @Override
    public boolean arcanaAuraCanHit(Entity entity) {
        ServerPlayer reflector = DeflectingAura.reflectedOwner(this);
        LivingEntity foe = reflector != null ? reflector
                : this.getOwner() instanceof LivingEntity o ? o : null;
        return foe != null && foe(foe, entity) && !DeflectingAura.ignores(this, entity);
    }

    @Override
    public float arcanaAuraCollisionMargin() {
        // serverTick uses this margin as both the overlap radius and the widening of its path
        // sweep.
        return (float) Math.max(0.3, this.size());
    }

    /** Turns the light on the given attacker and locks onto it. */
    @Override
    public void arcanaClashTurn(LivingEntity attacker) {
        this.target = attacker.getUUID();
        this.lockedTarget = true;
        this.auraDeflected = false;
        // Caps elapsed flight at 55 ticks, so a mote near the end of its budget still gets at
        // least 55 ticks to reach the attacker. A zero nextJink makes the next steering tick
        // re-aim at once.
        this.flown = Math.min(this.flown, FLIGHT / 2);
        this.nextJink = 0;
    }

    @Override
    public void arcanaDeflect(ServerPlayer defender, Vec3 outgoing) {
        // A deflected mote stops steering: serverTick skips goal and keeps its current velocity.
        // If it ends up inside a block, it fizzles instead of returning to the caster.
        this.auraDeflected = true;
        this.target = null;
        if (++this.reflections >= 4 && this.level() instanceof ServerLevel level) {
            fizzle(level, this.position());
        }
    }

    // -- Launch ---------------------------------------------------------------------------------------------------

    /** Where a mote waits before launch: fanned out behind the caster's shoulders, bobbing. Pulled back toward the eyes
     *  when a block stands in the way. */
    public static Vec3 shoulder(Entity caster, Vec3 at, float yawDeg, int index, int count, double spread) {
        double yaw = Math.toRadians(yawDeg);
        // Fan angle in radians, centred on the middle mote. With 3 motes the step is min(0.62,
        // 2.6/3) = 0.62, giving −0.62, 0 and +0.62. With 7 the step shrinks to about 0.371, so the
        // fan still spans about ±1.11.
        double fan = count == 1 ? 0.0 : (index - (count - 1) / 2.0) * Math.min(0.62, 2.6 / count);
        // Adding π to the yaw points behind the caster, since Minecraft's look vector is (−sin
        // yaw, cos yaw). The sine term uses game time, passed in as spread, to sway each mote by
        // up to 0.06 rad, out of phase with its neighbours.
        double beside = yaw + Math.PI + fan + Math.sin(spread * 0.05 + index) * 0.06;
        // Radius grows with volley size: 0.99 blocks for three motes, 1.31 for seven.
        double reach = 0.75 + 0.08 * count;
        // Height is 92% of the caster's hitbox height plus 0.25, bobbing by up to 0.08 blocks.
        Vec3 held = at.add(-Math.sin(beside) * reach,
                caster.getBbHeight() * 0.92 + 0.25 + Math.sin(spread * 0.12 + index * 1.7) * 0.08,
                Math.cos(beside) * reach);
        Vec3 eyes = at.add(0, caster.getEyeHeight(), 0);
        // A ray from the eyes to the slot finds any block, so motes are not parked inside walls.
        BlockHitResult block = caster.level().clip(new ClipContext(
                eyes, held, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (block.getType() == HitResult.Type.MISS) {
            return held;
        }
        // Rest the mote just short of the blocking surface, on the caster's side.
        Vec3 back = held.subtract(eyes);
        // The zero-length guard avoids normalizing a zero vector when the slot sits exactly at the
        // eyes.
        return block.getLocation().subtract(back.lengthSqr() < 1.0e-6 ? Vec3.ZERO : back.normalize().scale(0.2));
    }

    /** Player cast: picks a living target or a shield along the look and releases the volley. */
    public static void execute(AbilityInstance cast, AbilityDefinition.Action action, int index) {
        ServerPlayer caster = cast.caster;
        ServerLevel level = caster.serverLevel();
        int tier = SpellEvolution.tier(caster, SPELL);
        int mastery = SpellMastery.level(caster, SPELL);
        MagicCatalog.Upgrade up = SpellEvolution.upgrade(caster, SPELL);

        Vec3 eyes = caster.getEyePosition();
        Vec3 far = eyes.add(caster.getLookAngle().scale(action.range()));
        // The look ray stops at the first block, so aim and the nearby-shield fallback both work
        // from where the look actually ends.
        Vec3 end = level.clip(new ClipContext(eyes, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).getLocation();
        LivingEntity body = aim(level, caster, eyes, end);
        ShieldTargets.Target wall = ShieldTargets.aimed(caster, action.range());
        // Whichever the look reaches first wins.
        if (wall != null && body != null
                && body.getBoundingBox().getCenter().distanceTo(eyes) - body.getBbWidth() * 0.5 < wall.point().distanceTo(eyes)) {
            // The body's near surface is taken as its centre distance minus half its width. A
            // centre 10 blocks away with width 0.6 gives 9.7, which beats a shield point at 9.8.
            wall = null;
        }
        if (wall != null) {
            body = null;
        } else if (body == null) {
            // With neither a body nor a shield on the look, a shield within five blocks of the
            // look's end is tried. It may still be null, leaving only the aimed point to chase.
            wall = ShieldTargets.nearest(caster, end, 5.0);
        }
        // Player motes are unlocked, so they can retarget, and their damage is scaled by the
        // caster's mastery.
        emit(caster, body, wall, end, tier, mastery,
                action.damage() * SpellMastery.damage(caster, SPELL), up.scale(), false);
    }

    /** Mob cast: releases a locked volley at the target when it is in range. */
    public static boolean castMaster(Mob master, LivingEntity target) {
        if (!(master.level() instanceof ServerLevel)
                || !foe(master, target)) {
            return false;
        }
        AbilityCatalog.Loaded ability = AbilityCatalog.INSTANCE.get(SPELL);
        if (ability == null) {
            return false;
        }
        // The first action whose handler is this spell supplies range and base damage, so mobs use
        // the same ability data as players.
        AbilityDefinition.Action action = ability.definition().actions().stream()
                .filter(a -> a.handler().equals(SPELL)).findFirst().orElse(null);
        // The squared distance is compared with the squared range, which avoids a square root.
        if (action == null || master.distanceToSqr(target) > action.range() * action.range()) {
            return false;
        }
        MagicCatalog.Upgrade base =
                SpellEvolution.upgrade(MagicCatalog.INSTANCE.spell(SPELL), 1);
        // Mobs cast as tier 1 with mastery 10, giving 1 + 3 + 1 = 5 motes at 1.5× damage. The
        // motes aim at the target's centre and are locked to it.
        emit(master, target, null, target.getBoundingBox().getCenter(), 1, 10,
                action.damage() * 1.5 * base.damage(), base.scale(), true);
        return true;
    }

    /** Spawns the volley at the caster's shoulder with staggered launch times. */
    private static void emit(LivingEntity caster, LivingEntity aimBody, @Nullable ShieldTargets.Target aimWall, Vec3 end,
            int tier, int mastery, double damage, double scale, boolean master) {
        // Both callers are on the server: execute uses the caster's server level, and castMaster
        // checks for one first.
        ServerLevel level = (ServerLevel) caster.level();
        // Volley size is 1 + mastery/3 (integer division) + tier, capped at 7. Mastery 8 at tier 1
        // gives 1 + 2 + 1 = 4.
        int count = Math.min(7, 1 + mastery / 3 + tier);
        long now = level.getGameTime();
        for (int i = 0; i < count; i++) {
            ArcanaHomingLight mote = new ArcanaHomingLight(MagicContent.HOMING_LIGHT, level);
            mote.setOwner(caster);
            // Game time serves as the bob phase, the same value serverTick passes while the mote
            // waits.
            mote.setPos(shoulder(caster, caster.position(), caster.getYRot(), i, count, now));
            // Every mote chases the same mark.
            mote.target = aimBody == null ? null : aimBody.getUUID();
            // A living target wins over a shield, so a mote carries at most one of the two.
            mote.wall = aimBody == null ? aimWall : null;
            mote.aimPoint = end;
            // Speed in blocks per tick is 1.35 at tier 2, 0.85 at tier 1 and 0.72 otherwise, plus
            // 2% per mastery level. Tier 1 with mastery 10 gives 0.85 × 1.2 = 1.02.
            mote.speed = (tier == 2 ? 1.35 : tier == 1 ? 0.85 : 0.72) * (1 + 0.02 * mastery);
            mote.turn = tier == 2 ? 0.30 : tier == 1 ? 0.22 : 0.17;
            mote.damage = damage;
            mote.lockedTarget = master;
            mote.maxBounces = 6 + 2 * tier;
            mote.entityData.set(SIZE, (float) (0.22 * scale));
            // Launches start one tick out and then stagger ten ticks apart: motes 0, 1 and 2 leave
            // at now+1, now+11 and now+21.
            mote.entityData.set(LAUNCH, now + 1L + i * 10L);
            mote.entityData.set(INDEX, i);
            mote.entityData.set(COUNT, count);
            level.addFreshEntity(mote);
        }

        // Played once per volley at head height; the pitch rises 0.1 per tier.
        MagicSounds.at(level, caster.position().add(0, caster.getBbHeight(), 0), "homing_gather", 1.0f, 1.1f + 0.10f * tier);
    }

    /** The foe nearest the aim line, or failing that the visible foe nearest the aimed point; null if none. */
    private static LivingEntity aim(ServerLevel level, ServerPlayer caster, Vec3 eye, Vec3 end) {
        Vec3 axis = end.subtract(eye);
        // The 0.01 floor keeps the division finite when the look ends right at the eyes.
        double length = Math.max(0.01, axis.length());
        Vec3 along = axis.scale(1 / length);

        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        // Candidates come from the ray's bounding box widened by three blocks, filtered to the
        // caster's foes.
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, new AABB(eye, end).inflate(3.0),
                entity -> foe(caster, entity))) {
            Vec3 mark = candidate.getBoundingBox().getCenter();
            // Depth is the projection of the candidate's centre onto the ray. Anything behind the
            // eyes or hidden by blocks is skipped.
            double depth = mark.subtract(eye).dot(along);
            if (depth < 0 || !visible(level, eye, mark)) {
                continue;
            }
            // Clamping to the ray's length measures foes beyond the block hit from the ray's end
            // point.
            depth = Math.min(depth, length);
            // The allowed distance from the line grows slightly with range.
            double offline = mark.distanceTo(eye.add(along.scale(depth))) - candidate.getBbWidth() * 0.5;
            // At 20 blocks deep, a foe may lie up to 2.2 blocks off the line, beyond half its
            // width.
            if (offline > 1.2 + depth * 0.05) {
                continue;
            }
            // Distance off the line weighs forty times as much as depth. A foe 0.5 off at depth 10
            // (score 3.0) beats one on the line at depth 35 (3.5).
            double score = offline * 4.0 + depth * 0.1;
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        if (best != null) {
            return best;
        }

        // Nothing near the line: take the nearest visible foe around the aimed point.
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, new AABB(end, end).inflate(5.0),
                entity -> foe(caster, entity) && visible(level, end.add(0, 0.2, 0), entity.getBoundingBox().getCenter()))) {
            // bestScore is still Double.MAX_VALUE here and now holds squared distance to the aimed
            // point. Visibility is tested from 0.2 above that point, which often lies on a block
            // face.
            double distance = candidate.distanceToSqr(end);
            if (distance < bestScore) {
                bestScore = distance;
                best = candidate;
            }
        }
        return best;
    }

    /** Whether a straight line carries between the points unblocked. */
    private static boolean visible(Level level, Vec3 from, Vec3 to) {
        // Only block collision shapes stop the line; fluids are ignored.
        return level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()))
                .getType() == HitResult.Type.MISS;
    }

    /**
     * Decides who motes may target and hit: any other living entity that is not a spectator,
     * armour stand, invulnerable entity, creative player or friend of the caster. aim, goal,
     * strike and the aura check all rely on it.
     */
    private static boolean foe(LivingEntity caster, Entity entity) {
        return entity instanceof LivingEntity living && entity != caster && living.isAlive()
                && !entity.isSpectator() && !(entity instanceof ArmorStand)
                && !entity.isInvulnerable() && !(entity instanceof Player p && p.isCreative())
                && !MobSpellcasting.friendly(caster, entity);
    }

    // -- Tick -----------------------------------------------------------------------------------------------------

    @Override
    public void tick() {
        // Client and server work are reported to the guard under separate feature names.
        String feature = this.level().isClientSide ? FEATURE + " (effects)" : FEATURE;

        try {
            if (!Guard.enter(feature)) {
                // When the guard turns the feature away, the server removes the mote, while the
                // client just skips the tick.
                if (!this.level().isClientSide) {
                    this.discard();
                }
                return;
            }
            if (this.level().isClientSide) {
                clientTick();
            } else {
                serverTick((ServerLevel) this.level());
            }
        } catch (Throwable t) {
            // Any throwable on either side is reported along with the owning player, if there is
            // one, and the server discards the mote so it does not fail again every tick.
            Guard.caught(feature, t, this.getOwner() instanceof ServerPlayer p ? p : null);
            if (!this.level().isClientSide) {
                this.discard();
            }
        }
    }

    /**
     * One server step: resolve the owner, then wait or launch. A flying mote then checks its
     * flight budget, steers unless deflected, and moves one velocity length along a clipped path,
     * striking a foe, bouncing off a block or advancing.
     */
    private void serverTick(ServerLevel level) {
        ServerPlayer reflector = DeflectingAura.reflectedOwner(this);
        // A reflecting player replaces the owner, so the mote then hunts that player's foes and
        // returns to that player if stuck.
        LivingEntity owner = reflector != null ? reflector
                : this.getOwner() instanceof LivingEntity o ? o : null;
        if (owner == null || !owner.isAlive() || owner.level() != level) {
            fizzle(level, this.position());
            return;
        }

        if (!this.launched) {
            if (this.waiting(0)) {
                // The mote is re-placed on every waiting tick so it follows the caster's position
                // and yaw.
                this.setPos(shoulder(owner, owner.position(), owner.getYRot(), this.index(), this.count(), level.getGameTime()));
                return;
            }
            // Launching uses up the whole tick; steering and collision begin on the next one.
            launch(level, owner);
            return;
        }

        // Because of the pre-increment, ticks 1 to 110 fly and the 111th fizzles.
        if (++this.flown > FLIGHT) {
            fizzle(level, this.position());
            return;
        }

        Vec3 velocity = this.getDeltaMovement();

        if (!this.auraDeflected) {
            Vec3 aim = goal(level, owner);
            if (aim == null) {
                return; // fizzled inside goal()
            }
            Vec3 toward = aim.subtract(this.position());
            double distance = toward.length();

            // Between course changes the mote only drifts toward its goal; close in, it re-aims every tick.
            if (--this.nextJink <= 0 || distance < this.speed * 2.5) {
                // The share of the new heading aimed straight at the goal. It is full within 3
                // blocks; otherwise it is 0.42 plus 1/28 per flown tick, reaching the 0.92 cap at
                // tick 14 (0.67 at tick 7).
                double truth = distance < 3.0 ? 1.0 : Math.min(0.92, 0.42 + this.flown / 28.0);
                // When the mote sits right on the goal, its current heading stands in for the
                // direction to it.
                Vec3 track = distance < 1.0e-6 ? velocity.normalize() : toward.scale(1 / distance);
                // The rest of the weight goes to a random perpendicular, which produces the
                // zig-zag path.
                Vec3 next = track.scale(truth).add(sideways(track).scale(1 - truth));
                if (next.lengthSqr() > 1.0e-6) {
                    velocity = next.normalize().scale(this.speed);
                    // The client flash is sent only for a timed course change at least 3 blocks
                    // out, not for the per-tick re-aims close in.
                    if (this.nextJink <= 0 && distance >= 3.0) {
                        level.broadcastEntityEvent(this, JINK);
                    }
                }
                // Change course more often when close to the goal.
                this.nextJink = distance < 6.0 ? 2 + this.random.nextInt(2) : 3 + this.random.nextInt(3);
            } else if (distance > 1.0e-6) {
                // Drift keeps 1 − 0.3·turn of the current heading and adds 0.3·turn toward the
                // goal; at tier 1 (turn 0.22) that is 0.934 and 0.066.
                Vec3 drift = velocity.normalize().scale(1 - turn * 0.3)
                        .add(toward.scale(turn * 0.3 / distance));
                velocity = drift.normalize().scale(this.speed);
            }
            if (velocity.lengthSqr() < 1.0e-6) {
                velocity = toward.normalize().scale(this.speed);
            }
        }

        Vec3 from = this.position();
        this.setDeltaMovement(velocity);

        // free tests only the single block containing the mote's current position.
        if (!free(level, from)) {
            if (this.auraDeflected) {
                fizzle(level, from);
            } else {
                this.setPos(owner.getEyePosition()); // stuck inside a block: return to the caster
            }
            return;
        }

        Vec3 to = from.add(velocity);
        BlockHitResult block = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // The path ends at the first block face, so the entity sweep below never looks past a
        // wall.
        Vec3 wall = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : to;

        // An entity already overlapping the mote is hit first; otherwise sweep along the path.
        float grace = this.arcanaAuraCollisionMargin();
        LivingEntity under = null;
        EntityHitResult verdict = null;
        // An entity overlapping within the margin counts as a hit even with no movement. The first
        // living match found is taken, not the closest one.
        for (Entity candidate : level.getEntities(this, new AABB(from, from).inflate(grace), this::arcanaAuraCanHit)) {
            if (candidate instanceof LivingEntity living) {
                under = living;
                break;
            }
        }
        if (under != null) {
            verdict = new EntityHitResult(under, from);
        }
        if (under == null) {
            // Otherwise the vanilla sweep takes the closest allowed entity whose box, grown by the
            // margin, the segment from here to the wall point crosses.
            EntityHitResult sighted = ProjectileUtil.getEntityHitResult(level, this, from, wall,
                    new AABB(from, wall).inflate(grace + 0.3), this::arcanaAuraCanHit, grace);
            if (sighted != null && sighted.getEntity() instanceof LivingEntity living) {
                under = living;
                verdict = sighted;
            }
        }
        if (under != null) {
            // The NeoForge impact event can cancel the hit. Either way the tick ends without
            // moving, and strike itself may return early, leaving the mote to try again next tick.
            if (!EventHooks.onProjectileImpact(this, verdict)) {
                strike(level, owner, under);
            }
            return;
        }
        if (block.getType() == HitResult.Type.BLOCK) {
            // Counting before the check lets exactly maxBounces bounces succeed; the next one
            // fizzles.
            if (++this.bounces > this.maxBounces) {
                fizzle(level, block.getLocation());
                return;
            }
            // Reflect off the hit face with random scatter, keeping a minimum speed away from the surface.
            Vec3 normal = Vec3.atLowerCornerOf(block.getDirection().getNormal());
            // Mirror reflection across the face: v − 2(v·n)n.
            Vec3 bounced = velocity.subtract(normal.scale(2 * velocity.dot(normal)));
            bounced = bounced.add(new Vec3(this.random.nextGaussian(), this.random.nextGaussian(), this.random.nextGaussian())
                    .scale(this.speed * 0.7));
            double along = bounced.dot(normal);
            // Gaussian scatter of 0.7×speed per axis can point the bounce back into the face. At
            // speed 1.0, a bounce with only 0.1 along the normal gets 0.25 added, bringing it to
            // 0.35.
            if (along < this.speed * 0.35) {
                bounced = bounced.add(normal.scale(this.speed * 0.35 - along));
            }
            this.setDeltaMovement(bounced.normalize().scale(this.speed));
            // The mote is placed 0.12 blocks off the face, so next tick's free check and clip
            // start outside the block.
            Vec3 rung = block.getLocation().add(normal.scale(0.12));
            this.setPos(rung);
            burst(level, rung, ParticleTypes.ELECTRIC_SPARK, 8, 0.15);
            level.broadcastEntityEvent(this, BOUNCE);
            MagicSounds.at(level, rung, "homing_bounce", 0.7f, 1.2f + this.random.nextFloat() * 0.5f);
        } else {
            // With no block and no foe in the way, the mote advances by its full velocity.
            this.setPos(to);
        }
    }

    /** Sends the mote off along the caster's look, thrown upward with random scatter. */
    private void launch(ServerLevel level, LivingEntity owner) {
        this.launched = true;
        Vec3 lead = owner.getLookAngle();
        // The upward term, 0.6–1.4 before scaling, throws motes up out of the shoulder. Launch
        // speed is 90% of flight speed until steering rescales it.
        Vec3 throwAt = lead.add(new Vec3(this.random.nextGaussian(), 0.6 + this.random.nextDouble() * 0.8, this.random.nextGaussian()).scale(0.9));
        this.setDeltaMovement(throwAt.normalize().scale(this.speed * 0.9));
        this.nextJink = 4; // a short delay before steering starts
        MagicSounds.at(level, this.position(), "homing_launch", 0.8f, 1.3f + this.random.nextFloat() * 0.3f);
    }

    /** Where the pursuit should currently go, or null when the mote has fizzled. */
    private Vec3 goal(ServerLevel level, LivingEntity owner) {
        // Preference order: the tracked living target within 64 blocks; then, unless locked, the
        // shield point; then the visible foe nearest the aimed point within 12 blocks; then the
        // aimed point itself.
        if (this.target != null) {
            Entity caught = level.getEntity(this.target);
            if (caught instanceof LivingEntity quarry && foe(owner, quarry) && quarry.distanceToSqr(this) < 64 * 64) {
                return quarry.getBoundingBox().getCenter();
            }
        }
        if (this.lockedTarget) {
            // The locked target is gone.
            fizzle(level, this.position());
            return null;
        }
        if (this.wall != null) {
            // When ShieldTargets gives no point, the wall is dropped for good.
            Vec3 point = ShieldTargets.point(level, this.wall, 1.5);
            if (point != null) {
                return point;
            }
            this.wall = null;
        }
        // Retarget to the visible foe nearest the aimed point.
        LivingEntity nearby = null;
        // The limit is 12 blocks, squared. The search box is a cube of half-size 12, and this
        // check cuts off its corners.
        double deep = 12 * 12.0;
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(this.aimPoint, this.aimPoint).inflate(12.0), foe -> foe(owner, foe)
                && visible(level, this.position(), foe.getBoundingBox().getCenter()))) {
            double distance = candidate.distanceToSqr(this.aimPoint);
            if (distance < deep) {
                deep = distance;
                nearby = candidate;
            }
        }
        if (nearby != null) {
            // Storing the new foe's id lets later ticks use the first branch.
            this.target = nearby.getUUID();
            return nearby.getBoundingBox().getCenter();
        }
        this.target = null;
        // Reached the aimed point with nothing to hunt.
        if (this.position().distanceToSqr(this.aimPoint) < this.speed * this.speed * 1.5) {
            fizzle(level, this.position());
            return null;
        }
        return this.aimPoint;
    }

    /** A random unit direction perpendicular to the given axis. */
    private Vec3 sideways(Vec3 axis) {
        // The vertical part is scaled to 0.6, so swerves lean horizontal; subtracting the
        // projection removes any part along the axis.
        Vec3 any = new Vec3(this.random.nextGaussian(), this.random.nextGaussian() * 0.6, this.random.nextGaussian());
        Vec3 side = any.subtract(axis.normalize().scale(any.dot(axis.normalize())));
        // Falls back to straight up when the random vector lay almost along the axis.
        return side.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : side.normalize();
    }

    private void strike(ServerLevel level, LivingEntity owner, LivingEntity target) {
        ServerPlayer reflector = DeflectingAura.reflectedOwner(this);
        // Damage and the foe check go to the reflector if there is one, else the owner. An early
        // return here leaves the mote alive.
        LivingEntity foe = reflector != null ? reflector : owner;
        if (!foe(foe, target) || DeflectingAura.ignores(this, target)) {
            return;
        }
        // A locked mote hitting anything but its target goes out.
        if (this.lockedTarget && !this.auraDeflected && !target.getUUID().equals(this.target)) {
            fizzle(level, this.position());
            return;
        }

        Registry<DamageType> types = level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE);
        DamageSource source = types.getHolder(DAMAGE)
                .map(type -> (DamageSource) new DamageSource(type, this, foe))
                .orElseGet(() -> this.damageSources().indirectMagic(this, foe));
        // Undead take extra damage.
        double amount = this.damage * (target.getType().is(EntityTypeTags.UNDEAD) ? 1.5 : 1.0);
        // Mastery is credited only when hurt lands and the attacker is a player. Undead take 1.5×,
        // so 6 damage becomes 9.
        if (target.hurt(source, (float) amount) && foe instanceof ServerPlayer p) {
            SpellMastery.combat(p, SPELL);
        }

        // Effects appear on the side the mote came from, half the target's width back along its
        // velocity.
        Vec3 mark = target.getBoundingBox().getCenter()
                .add(this.getDeltaMovement().normalize().scale(-target.getBbWidth() * 0.5));
        burst(level, mark, ParticleTypes.END_ROD, 14, 0.22);
        burst(level, mark, ParticleTypes.ELECTRIC_SPARK, 6, 0.20);
        level.sendParticles(ParticleTypes.FLASH, mark.x, mark.y, mark.z, 1, 0, 0, 0, 0);
        MagicSounds.at(level, mark, "homing_hit", 1.0f, 1.1f + this.random.nextFloat() * 0.3f);
        this.discard();
    }

    /**
     * Small particle puff, then removal; serverTick, goal and arcanaDeflect end the mote through
     * this when it does not hit.
     */
    private void fizzle(ServerLevel level, Vec3 at) {
        burst(level, at, ParticleTypes.END_ROD, 6, 0.1);
        this.discard();
    }

    private void burst(ServerLevel level, Vec3 at, SimpleParticleType type, int count, double force) {
        // Sends count particles with a 0.05 spread on each axis and force as their speed.
        level.sendParticles(type, at.x, at.y, at.z, count, 0.05, 0.05, 0.05, force);
    }

    private static boolean free(Level level, Vec3 at) {
        BlockPos pos = BlockPos.containing(at);
        // An empty collision shape counts as free, so grass or open air passes while full blocks
        // do not.
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        this.lerpX = x;
        this.lerpY = y;
        this.lerpZ = z;
        this.lerpSteps = 1;
    }

    /**
     * Returns the pending interpolation target, falling back to the current position once
     * clientTick has applied it.
     */
    public double lerpTargetX() { return this.lerpSteps > 0 ? this.lerpX : this.getX(); }
    public double lerpTargetY() { return this.lerpSteps > 0 ? this.lerpY : this.getY(); }
    public double lerpTargetZ() { return this.lerpSteps > 0 ? this.lerpZ : this.getZ(); }

    private void clientTick() {
        if (this.lerpSteps > 0) {
            // Keeps the current rotation; only position is interpolated.
            this.lerpPositionAndRotationStep(this.lerpSteps, this.lerpX, this.lerpY, this.lerpZ, this.getYRot(), this.getXRot());
            --this.lerpSteps;
        }
        // The flash fades by 0.2 per tick, so a bounce flash of 1.0 is gone in five ticks.
        this.flash = Math.max(0, this.flash - 0.2f);

        // Waiting motes keep no trail, so after launch the trail starts fresh from where the mote
        // leaves.
        if (this.waiting(0)) {
            this.trail.clear();
            return;
        }
        this.trail.addLast(this.position());
        // The trail holds at most the last 20 positions, one per client tick.
        while (this.trail.size() > 20) {
            this.trail.removeFirst();
        }
        if (this.random.nextInt(3) == 0) {
            this.level().addParticle(ParticleTypes.END_ROD, this.getX(), this.getY(), this.getZ(),
                    this.random.nextGaussian() * 0.01, this.random.nextGaussian() * 0.01, this.random.nextGaussian() * 0.01);
        }
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == JINK || id == BOUNCE) {
            try {
                if (!Guard.enter(FEATURE + " (effects)")) {
                    return;
                }
                // A bounce flashes at full strength and a course change at 0.45, never dimming a
                // brighter flash that is still fading.
                this.flash = Math.max(this.flash, id == BOUNCE ? 1.0f : 0.45f);
                for (int i = 0; i < 3; i++) {
                    this.level().addParticle(ParticleTypes.END_ROD, this.getX(), this.getY(), this.getZ(),
                            this.random.nextGaussian() * 0.05, this.random.nextGaussian() * 0.05, this.random.nextGaussian() * 0.05);
                }
            } catch (Throwable t) {
                Guard.caught(FEATURE + " (effects)", t);
            }
            return;
        }
        // Other event ids fall through to the vanilla handling.
        super.handleEntityEvent(id);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Renders within 128 blocks times the view scale, compared squared against the squared
        // distance.
        double range = 128 * this.getViewScale();
        return distance < range * range;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The box grows by 3.4× size plus 0.5. On the client it is stretched to cover the trail's
        // oldest point, so the trail is not culled along with the mote.
        AABB box = this.getBoundingBox().inflate(this.size() * 3.4 + 0.5);
        if (this.level().isClientSide && !this.trail.isEmpty()) {
            box = box.minmax(new AABB(this.trail.getFirst(), this.trail.getFirst()).inflate(this.size()));
        }
        return box;
    }

    /**
     * The mote cannot be picked, pushed, attacked or damaged, and vanilla projectile hits are off;
     * its own sweep in serverTick does all the hitting.
     */
    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean isAttackable() { return false; }
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override protected boolean canHitEntity(Entity entity) { return false; }
    @Override public boolean isOnFire() { return false; }
}
