/*
 * Runs a charged fire spell for each player, from validation through cleanup. RITUAL's validate
 * and begin register a Cast in ACTIVE, and the server tick then advances its charge until release
 * launches an orb. The tick flies or hovers that orb, and after detonation it runs queued
 * satellite and supernova stages and rim fires until none remain and stop removes the cast. A
 * thread-local mark lets the explosion rule spare chosen blocks of this spell's own blasts, and a
 * per-tick counter shared by all casts caps how many stage blasts fire in one tick. Spell clashes
 * reach the orb through SunTraveler, and predict simulates the flight at release to place a seal
 * at the expected impact.
 */
package dev.arcana.magic.flameemperor;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.magic.absorbingaura.AbsorbingAura;
import dev.arcana.magic.clash.SpellClash;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.explosionshot.ExplosionPresentation;
import dev.arcana.magic.explosionshot.ExplosionShotBlast;
import dev.arcana.magic.fire.FireDamage;
import dev.arcana.magic.fire.FireNet;
import dev.arcana.magic.fire.FireRitual;
import dev.arcana.magic.fire.FireTrace;
import dev.arcana.magic.fire.FireWorld;
import dev.arcana.magic.meteor.MeteorGeometry;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Flame Emperor: a long charge raises a sun above the caster, which is then
 * released along the crosshair as an orb that detonates on contact, leaving
 * rim fires and, at higher tiers, satellite blasts and a supernova. */
@EventBusSubscriber(modid = "arcana")
public final class FlameEmperor {

    /**
     * Holds one cast per player UUID. validate refuses a second begin while an entry exists, and
     * stop removes an entry only while it still maps to that same Cast. The linked map keeps tick
     * and clash iteration in insertion order.
     */
    private static final Map<UUID, Cast> ACTIVE = new LinkedHashMap<>();

    /** The blast currently detonating on this thread, so the explosion rule
     * can recognise it and count the blocks it spares. */
    private static final class Blast {
        /**
         * The rule handler matches this against the Detonate event's explosion centre with exact
         * equality.
         */
        final Vec3 at;
        final ServerPlayer caster;
        /**
         * The rule handler increments this for each block it removes from the affected list, and
         * blast returns it as its second result.
         */
        int spared;
        Blast(Vec3 at, ServerPlayer caster) { this.at = at; this.caster = caster; }
    }

    /**
     * Set only around the ExplosionShotBlast call in blast, so the rule handler ignores explosions
     * raised outside that window.
     */
    private static final ThreadLocal<Blast> BLAST = new ThreadLocal<>();
    /** Detonations claimed in the current game tick, shared by every cast. */
    private static long detonationTick = Long.MIN_VALUE;
    /**
     * Number of claims made during detonationTick. claim resets it to zero when the game time
     * moves on, and runStages stops firing stages once it reaches two.
     */
    private static int detonations;


    /**
     * Queued post-impact events, each due at an absolute game time; runStages fires those whose
     * due time has passed.
     */
    private sealed interface Stage permits Satellite, Collapse, Supernova {
        long due();
    }

    /**
     * index is the satellite's place in the ring and only reaches the trace; damage is 0.3 of the
     * cast's blast.
     */
    private record Satellite(int index, Vec3 at, double r, double damage, long due) implements Stage { }
    /**
     * A sound-only stage, queued ten ticks after impact; it never claims a detonation slot.
     */
    private record Collapse(Vec3 at, long due) implements Stage { }
    /**
     * The final blast at the impact centre, queued forty ticks after impact with 0.4 of the cast's
     * blast.
     */
    private record Supernova(Vec3 at, double r, double damage, long due) implements Stage { }

    /** A scheduled rim fire placement. */
    private record Fire(BlockPos pos, long due) { }
    /**
     * kind is "block", "entity", "overflow", "airburst" or "dome". center is where the orb's
     * centre sits at contact, point is the touched point on the obstacle, and entity is set only
     * for entity hits.
     */
    private record Contact(String kind, Vec3 center, Vec3 point, Vec3 normal,
        @Nullable LivingEntity entity) {}
    /**
     * ticks is the simulated flight time to impact; the seal visual caps it at 200.
     */
    private record Prediction(String kind, Vec3 point, Vec3 normal, int ticks) {}

    /** The launched orb. {@code motion} is only used while a clash holds it. */
    private static final class Orb {
        /**
         * Current centre, updated on each flight step, on contact, and by the clash callbacks.
         */
        Vec3 pos;
        /**
         * Unit flight direction; after launch, only turn changes it.
         */
        Vec3 heading;
        Vec3 motion = Vec3.ZERO;
        /**
         * Ticks flown. fly increments it before reading the speed, so the first step uses age 1.
         */
        int age;
        /**
         * Distance covered since launch or since the last turn; fly caps it at 112 blocks.
         */
        double traveled;
        /**
         * Random per orb. It orients the rim-fire ring and the satellites and feeds the visuals,
         * so none of these follow the caster's facing.
         */
        final int seed;
        /**
         * Set by hold and cleared by release, lose and turn; while it is true the tick calls hover
         * instead of fly.
         */
        boolean held;

        Orb(Vec3 pos, Vec3 heading, int seed) {
            this.pos = pos;
            this.heading = heading;
            this.seed = seed;
        }
    }

    /**
     * Per-player state from begin until stop. L and T are the balanced mastery level and evolution
     * tier, fixed at construction together with the sizes and timings.
     */
    private static final class Cast {
        final AbilityInstance ability;
        final ServerPlayer owner;
        final ServerLevel level;
        final int L, T, chargeTicks, cueTicks;
        final double diameter, radius;
        final long born;

        /**
         * Game time of release, or -1 while still charging; many handlers test released < 0 to
         * tell a charge from a flight.
         */
        long released = -1;
        /**
         * Last game time processed, so the tick handles a cast at most once per game time value.
         */
        long lastTick = Long.MIN_VALUE;
        /**
         * Set when charge progress first reaches 0.88, so the peak sound plays once.
         */
        boolean peaked;
        /**
         * Set the first time the headroom check fails during the charge, so the cramped notice is
         * sent once per cast.
         */
        boolean crampedNotice;
        /**
         * Ensures the aura notice goes to the warded player at most once per cast.
         */
        boolean wardNoticed;
        /**
         * Crown sounds already played during this charge.
         */
        int crowns;
        int firesPlaced;
        Orb orb;
        /**
         * Damage fixed at release; it is also the base for satellite damage (0.3×) and supernova
         * damage (0.4×).
         */
        float blast;
        final ArrayDeque<Stage> stages = new ArrayDeque<>();
        final ArrayDeque<Fire> fires = new ArrayDeque<>();
        /**
         * Ticks spent held by a clash. They are subtracted from the post-release lifetime, so
         * holding does not use up the 240-tick limit.
         */
        int heldTicks;
        /** Where the orb detonated, for clash hit checks. */
        @Nullable Vec3 burst;


        Cast(AbilityInstance ability) {
            this.ability = ability;
            this.owner = ability.caster;
            this.level = (ServerLevel) owner.level();
            this.L = FlameEmperorBalance.level(SpellMastery.level(owner, "arcana:flame_emperor"));
            this.T = FlameEmperorBalance.tier(SpellEvolution.tier(owner, "arcana:flame_emperor"));
            // The spell output factor scales both diameter and radius after the balance tables.
            double output = SpellOutput.factor(owner, "arcana:flame_emperor");
            this.diameter = FlameEmperorBalance.diameter(L, T) * output;
            this.radius = FlameEmperorBalance.radius(L, T) * output;
            // Base charge is ceil(140 / speed) with speed clamped to 0.1..4 and a floor of 1,
            // before ComboContext.castTicks adjusts it. Speed 1 gives 140 ticks and speed 2 gives
            // 70.
            this.chargeTicks = ComboContext.castTicks(owner, Math.max(1,
                (int) Math.ceil(140.0F
                    / Mth.clamp(ability.speed, 0.1F, 4.0F))));
            // Ticks of opening cue before charge progress starts to count. Speed 1 gives
            // round(4.0) = 4, and speed 4 gives 1.
            this.cueTicks = Math.round(4F / Mth.clamp(ability.speed, 0.1F, 4.0F));
            this.born = level.getGameTime();
        }
    }

    private FlameEmperor() {}


    // ================================================================== entry
    public static final FireRitual RITUAL = new FireRitual() {
        @Override
        public String feature() {
            return "Flame Emperor";
        }

        @Override
        public void validate(ServerPlayer p) {
            // Refusals are checked in order: an active cast, eyes in water, unloaded headroom,
            // then blocked headroom.
            if (ACTIVE.containsKey(p.getUUID())) {
                throw Refusal.of("arcana.flame_emperor.refusal.still_burns");
            }
            if (p.isEyeInFluid(FluidTags.WATER)) {
                throw Refusal.of("arcana.flame_emperor.refusal.underwater");
            }
            // Uses the same balance tables as Cast but without the output factor, so the headroom
            // box is sized from the unscaled diameter.
            int L = FlameEmperorBalance.level(SpellMastery.level(p, "arcana:flame_emperor"));
            int T = FlameEmperorBalance.tier(SpellEvolution.tier(p, "arcana:flame_emperor"));
            AABB box = FlameEmperorShape.headroomBox(p.getEyePosition(), p.getYRot(),
                FlameEmperorBalance.diameter(L, T));
            // The headroom box plus a two-block margin must be loaded before the collision checks
            // run.
            if (!FireWorld.loaded((ServerLevel) p.level(), box.inflate(2))) {
                throw Refusal.of("arcana.flame_emperor.refusal.unloaded");
            }
            if (!open(p, box)) {
                throw Refusal.of("arcana.flame_emperor.refusal.no_sky");
            }
        }

        @Override
        public void begin(AbilityInstance ability) {
            // The cast is registered before any effects are sent, so a failure in the effects
            // block still leaves a live charge for the tick to manage.
            Cast c = new Cast(ability);
            ACTIVE.put(c.owner.getUUID(), c);
            slow(c.owner);
            try {
                publishCharge(c, c.born);
                MagicSounds.at(c.level, c.owner.getEyePosition().add(0, 0.5, 0),
                    "flame_emperor_ignite", 1.5F, 1F);
            } catch (Throwable bug) {
                // A failing effect must not abort the registered charge.
                Guard.caught("Flame Emperor (effects)", bug, c.owner);
            }
            trace(c, "flame_emperor_charge", "diameter", c.diameter, "radius", c.radius,
                "chargeTicks", c.chargeTicks);
        }

        @Override
        public void cancel(ServerPlayer p, @Nullable AbilityInstance active) {
            // When an active instance is given, only an unreleased charge of that same instance is
            // cancelled, and a released orb keeps flying. A null instance cancels whatever cast
            // the player has, released or not.
            Cast c = ACTIVE.get(p.getUUID());
            if (c == null) return;
            if (active != null && (c.ability != active || c.released >= 0)) return;
            stop(c, "cancelled");
        }

        @Override
        public void clear() {
            FlameEmperor.clear();
        }

        @Override
        public void ended(AbilityInstance ability, AbilityState state) {
            // Only an unreleased charge belonging to this exact instance is stopped; a released
            // orb outlives its ability.
            Cast c = ACTIVE.get(ability.caster.getUUID());
            if (c != null && c.ability == ability && c.released < 0) stop(c, "cancelled");
        }
    };

    /**
     * Headroom counts as open when the box top is within build height, a collider ray from the eye
     * to the box centre hits nothing, and the box overlaps no block collision shape.
     */
    private static boolean open(ServerPlayer p, AABB box) {
        ServerLevel level = (ServerLevel) p.level();
        Vec3 eye = p.getEyePosition();
        Vec3 center = box.getCenter();
        return box.maxY <= level.getMaxBuildHeight()
            && level.clip(new ClipContext(eye, center, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p)).getType() == HitResult.Type.MISS
            && !level.getBlockCollisions(null, box).iterator().hasNext();
    }

    /**
     * Applies Slowness at amplifier 1 for 10 ticks without particles but with its icon. charging
     * reapplies it every 5 ticks, so it stays on for the whole charge.
     */
    private static void slow(ServerPlayer owner) {
        owner.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
            10, 1,
            false, false, true));
    }

    /**
     * Iterates a copy because stop removes entries from ACTIVE.
     */
    public static void clear() {
        for (Cast c : List.copyOf(ACTIVE.values())) stop(c, "cleared");
    }


    // ============================================================== release
    public static void release(AbilityInstance ability, AbilityDefinition.Action action,
                               int eventIndex) {
        // The call is refused unless this same instance is still registered for a valid caster;
        // after release, a repeated press returns quietly instead.
        ServerPlayer owner = ability.caster;
        Cast c = ACTIVE.get(owner.getUUID());
        if (c == null || c.ability != ability || !valid(c)) {
            throw Refusal.of("arcana.flame_emperor.refusal.interrupted");
        }
        if (c.released >= 0) return; // a second press must never doubly cast

        ServerLevel level = c.level;
        long now = level.getGameTime();

        double D = c.diameter;
        double R = c.radius;
        double core = FlameEmperorBalance.coreHalf(D);
        // The action damage goes through FlameEmperorBalance.finite with the listed arguments, is
        // multiplied by the mastery damage factor, and is then clamped to 0..2048.
        c.blast = (float) Mth.clamp(FlameEmperorBalance.finite(action.damage(), 0,
            1000.0, 60.0)
                * SpellMastery.damage(owner, "arcana:flame_emperor"), 0, 2048.0);
        double range = FlameEmperorBalance.finite(action.range(), 16.0,
            128.0, 96.0);

        Vec3 eye = owner.getEyePosition();
        Vec3 look = owner.getLookAngle();
        // A non-finite or near-zero look vector falls back to the flat horizontal direction of the
        // yaw.
        if (!FireNet.coordinate(look) || look.lengthSqr() < 1e-6) {
            look = FlameEmperorShape.flat(owner.getYRot());
        } else {
            look = look.normalize();
        }

        // The sun centre is recomputed from the current eye and yaw, not from where it stood
        // during the charge.
        Vec3 S = FlameEmperorShape.sunCenter(eye, owner.getYRot(), D);
        Vec3 top = S.add(0, core, 0);
        BlockHitResult roof = level.clip(new ClipContext(eye, top,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        // If a roof lies between the eye and the top of the core, the sun drops so the core's top
        // sits 0.1 below the hit point; this step never raises it.
        if (roof.getType() == HitResult.Type.BLOCK) {
            S = new Vec3(S.x, Math.min(S.y, roof.getLocation().y - core - 0.1), S.z);
        }
        AABB coreBox = new AABB(S, S).inflate(core);
        // The core's bottom must stay at least 2 blocks above the caster's feet. The core must
        // also be loaded with a one-block margin, inside the world border, under build height and
        // free of block collisions.
        if (S.y - core < owner.getY() + 2.0
                || !FireWorld.loaded(level, coreBox.inflate(1))
                || !level.getWorldBorder().isWithinBounds(coreBox)
                || coreBox.maxY > level.getMaxBuildHeight()
                || level.getBlockCollisions(null, coreBox).iterator().hasNext()) {
            // stop runs before the refusal, so the charge visual ends with the guttered code.
            stop(c, "guttered");
            throw Refusal.of("arcana.flame_emperor.refusal.guttered");
        }

        Aim aim = aim(level, owner, eye, look, range, D, R);
        // FlameEmperorShape derives the launch direction from the sun centre, the eye, the look
        // vector and the adjusted aim centre.
        Vec3 dir = FlameEmperorShape.launch(S, eye, look, aim.centre);
        // The orb starts at the sun centre with age 0, and released is set before predict runs.
        c.orb = new Orb(S, dir, owner.getRandom().nextInt());
        c.released = now;
        // The simulation collides only with the aim-assisted entity, if there is one; other
        // creatures are ignored.
        Prediction seal = predict(c, S, dir, aim.picked);

        Vec3 spawn = S;
        // The visual's initial velocity uses the age-1 speed that fly's first step will use.
        Vec3 velocity = dir.scale(FlameEmperorBalance.speed(1, c.L, c.T));
        // A Stop visual at the spawn point, with code 0 rather than stop's 1 or 2, closes the
        // charge visual before the flight visual starts there.
        FlameEmperorVisuals.send(level, spawn, 768.0, owner,
            () -> new FlameEmperorVisuals.Stop(level.dimension().location(), ability.id,
                spawn, 0));
        FlameEmperorVisuals.send(level, spawn, 768.0, owner,
            () -> new FlameEmperorVisuals.Flight(level.dimension().location(), ability.id,
                owner.getUUID(), spawn, velocity, (float) D,
                c.T, c.orb.seed, 0, now));
        if (seal != null) {
            // The predicted detonation point, shown as a seal.
            FlameEmperorVisuals.send(level, seal.point(), 768.0, owner,
                () -> new FlameEmperorVisuals.Seal(level.dimension().location(), ability.id,
                    seal.point(), seal.normal(), (float) R,
                    Math.min(200, seal.ticks()), c.T, now));
        }
        MagicSounds.at(level, S, "flame_emperor_release",
            3.0F, 1F);
        MagicSounds.at(level, S, "flame_emperor_whoosh",
            2.5F, 1F);
        trace(c, "flame_emperor_release", "spawn", S, "aim", aim.point, "aimCentre", aim.centre,
            "pushed", aim.pushed, "direction", dir, "damage", c.blast, "radius", R,
            "diameter", D, "sealAt", seal == null ? null : seal.point(),
            "sealKind", seal == null ? "none" : seal.kind(),
            "travelTicks", seal == null ? -1 : seal.ticks());
    }

    /**
     * point is the raw crosshair hit and centre the adjusted target the launch aims at. pushed
     * tells whether the minimum-throw rule moved it, and picked is the aim-assist entity.
     */
    private record Aim(Vec3 point, Vec3 centre, boolean pushed, @Nullable LivingEntity picked) {}

    private static Aim aim(ServerLevel level, ServerPlayer owner, Vec3 eye, Vec3 look,
                           double range, double D, double R) {
        // FireWorld.loadedAim supplies the ray end for this range, and the block clip then
        // shortens the ray to the first collider.
        Vec3 end = FireWorld.loadedAim(level, eye, look, range);
        BlockHitResult block = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, owner));
        Vec3 P = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : end;
        // A face normal exists only for a block hit; an open-air aim leaves it null.
        Vec3 n = block.getType() == HitResult.Type.BLOCK
            ? Vec3.atLowerCornerOf(block.getDirection().getNormal()) : null;

        // Aim-assist: the nearest hittable entity whose slightly inflated box
        // the eye ray crosses before its end.
        LivingEntity picked = null;
        double nearest = Double.MAX_VALUE;
        // Candidates come from the box spanning eye to P, grown by one block, and must pass target
        // and canHit.
        for (Entity e : level.getEntities((Entity) null, new AABB(eye, P).inflate(1.0),
            any -> true)) {
            LivingEntity t = target(e);
            if (t == null || !canHit(owner, t, e)) continue;
            // The box is inflated by the pick radius plus 0.3, so a near miss still counts.
            Optional<Vec3> hit = e.getBoundingBox().inflate(e.getPickRadius() + 0.3).clip(eye, P);
            if (hit.isPresent() && hit.get().distanceToSqr(eye) < nearest) {
                nearest = hit.get().distanceToSqr(eye);
                picked = t;
            }
        }
        if (picked != null) {
            // With an entity picked, P moves onto the look ray at the distance where the ray
            // enters the box. The normal is dropped so that no lift applies.
            P = eye.add(look.scale(Math.sqrt(nearest)));
            n = null;
        }

        // A block aim is lifted off the face along its normal by aimLift(D) before the ground
        // lookup.
        Vec3 c0 = n == null ? P : P.add(n.scale(FlameEmperorBalance.aimLift(D)));
        Vec3 C = FlameEmperorShape.aimCentre(P, n, D, FireWorld.ground(level, c0.x, c0.z, c0.y,
            64));

        // A block aim too close to the caster is pushed out to the minimum throw.
        boolean pushed = false;
        // Only a block aim with no picked entity is pushed, and only when the horizontal distance
        // from the caster to the centre is below minimumThrow(R).
        if (picked == null && n != null
                && Math.hypot(C.x - owner.getX(), C.z - owner.getZ())
                    < FlameEmperorBalance.minimumThrow(R)) {
            // The new centre lies minimumThrow(R) ahead along the flat yaw. Its height is the
            // ground plus aimLift(D), or the earlier centre height when no ground is found within
            // the 2R + 8 search span.
            Vec3 f = FlameEmperorShape.flat(owner.getYRot()).scale(FlameEmperorBalance.minimumThrow(R));
            double x = owner.getX() + f.x;
            double z = owner.getZ() + f.z;
            OptionalDouble g = FireWorld.ground(level, x, z,
                eye.y + FlameEmperorBalance.minimumThrow(R), (int) (2 * R + 8));
            C = new Vec3(x, g.isPresent() ? g.getAsDouble()
                + FlameEmperorBalance.aimLift(D) : C.y, z);
            pushed = true;
        }
        return new Aim(P, C, pushed, picked);
    }

    /**
     * Returns null for any non-living entity that is not a part of a living parent.
     */
    private static @Nullable LivingEntity target(Entity e) {
        if (e instanceof LivingEntity living) return living;
        // A part entity is not a LivingEntity; route it to its living parent.
        return e instanceof PartEntity<?> part && part.getParent() instanceof LivingEntity parent
            ? parent : null;
    }

    /**
     * Excludes dead, spectating and invulnerable targets, the caster, and anything
     * SummonAction.friendly reports as friendly to the caster.
     */
    private static boolean canHit(ServerPlayer owner, LivingEntity t, Entity e) {
        // Multipart parents count even when the entity seen is not pickable.
        return t.isAlive() && (e.isPickable() || t.isMultipartEntity()) && !t.isSpectator()
            && !t.isInvulnerable() && t != owner && !SummonAction.friendly(owner, t);
    }


    // ================================================================ sweep
    /** Sweeps the orb's core against block collisions and, if asked, its body
     * against entities, returning the earliest contact. Examining more block
     * boxes than the budget allows yields an "overflow" contact. */
    private static @Nullable Contact step(Cast c, Vec3 from, Vec3 to, int budget,
                                          @Nullable LivingEntity only, boolean creatures) {
        ServerLevel level = c.level;
        double D = c.diameter;
        double core = FlameEmperorBalance.coreHalf(D);
        Contact best = null;
        int examined = 0;
        // Block shapes come from the step's swept box grown by the core half-width plus 0.5, and
        // every AABB piece counts against the budget.
        for (VoxelShape shape : level.getBlockCollisions(null, new AABB(from, to).inflate(core + 0.5))) {
            for (AABB box : shape.toAabbs()) {
                // The budget counts boxes across the whole step. With fly's 4096, the 4097th box
                // returns an overflow contact at the step start.
                if (++examined > budget) {
                    return new Contact("overflow", from, from, new Vec3(0, 1, 0), null);
                }
                // MeteorGeometry.sweep gives the orb centre at contact and closest gives the
                // touched point; earlierContact decides whether this hit beats the best so far.
                Optional<Vec3> hit = MeteorGeometry.sweep(box, from, to, core);
                if (hit.isEmpty()) continue;
                Vec3 point = MeteorGeometry.closest(box, hit.get());
                if (best != null && !MeteorGeometry.earlierContact(from, hit.get(), point,
                        best.center(), best.point())) continue;
                best = new Contact("block", hit.get(), point, normal(hit.get(), point), null);
            }
        }
        // Creatures are swept with the body half-width plus each entity's pick radius, and they
        // compete with blocks for the same running best.
        if (creatures) {
            for (Entity e : level.getEntities((Entity) null,
                new AABB(from, to).inflate(FlameEmperorBalance.bodyHalf(D) + 1), any -> true)) {
                LivingEntity t = target(e);
                // When only is given, every other entity is skipped and canHit is not checked for
                // it.
                if (t == null || (only != null ? t != only : !canHit(c.owner, t, e))) continue;
                Optional<Vec3> hit = MeteorGeometry.sweep(e.getBoundingBox(), from, to,
                    FlameEmperorBalance.bodyHalf(D) + e.getPickRadius());
                if (hit.isEmpty()) continue;
                Vec3 point = MeteorGeometry.closest(e.getBoundingBox(), hit.get());
                if (best != null && !MeteorGeometry.earlierContact(from, hit.get(), point,
                        best.center(), best.point())) continue;
                // A body already inside the core needs no line of sight.
                boolean engulfed = hit.get().distanceTo(point) <= core;
                // A body outside the core needs a clear collider ray from the step start to the
                // touched point; if the ray is blocked, the previous best stays.
                if (engulfed || level.clip(new ClipContext(from, point,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, c.owner))
                        .getType() == HitResult.Type.MISS) {
                    best = new Contact("entity", hit.get(), point, normal(hit.get(), point), t);
                }
            }
        }
        return best;
    }

    /**
     * Returns an axis-aligned normal pointing from the touched point toward the centre. Example: d
     * = (0.5, 0.5, -0.2) gives (0, 1, 0) because ay >= ax. A zero-length d gives straight up.
     */
    private static Vec3 normal(Vec3 center, Vec3 point) {
        Vec3 d = center.subtract(point);
        if (d.lengthSqr() < 1e-8) return new Vec3(0, 1, 0);
        double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
        // The dominant axis; the vertical wins ties.
        return ay >= ax && ay >= az ? new Vec3(0, Math.signum(d.y), 0)
            : ax >= az ? new Vec3(Math.signum(d.x), 0, 0)
            : new Vec3(0, 0, Math.signum(d.z));
    }


    // ================================================================ fly
    private static void fly(Cast c, long now) {
        Orb orb = c.orb;
        ServerLevel level = c.level;
        double D = c.diameter;
        double core = FlameEmperorBalance.coreHalf(D);
        // age advances first, so both the speed and the 160-tick limit see the new age.
        orb.age++;
        double speed = FlameEmperorBalance.speed(orb.age, c.L, c.T);
        // The total flight distance is capped at 112 blocks.
        double step = Math.min(speed, 112.0 - orb.traveled);
        Vec3 from = orb.pos;
        Vec3 to = from.add(orb.heading.scale(step));

        // The ceiling keeps the core plus one block under build height; the floor sits one block
        // above minimum build height.
        double ceiling = level.getMaxBuildHeight() - core - 1;
        double floor = level.getMinBuildHeight() + 1;
        if (to.y > ceiling || to.y < floor) {
            double bound = to.y > ceiling ? ceiling : floor;
            // t is the fraction of the step at which the bound is crossed. Example: from.y 300,
            // to.y 330 and ceiling 315 give t = 0.5, an airburst at the midpoint; a flat step
            // gives t = 0.
            double t = Math.abs(to.y - from.y) < 1e-6 ? 0
                : Mth.clamp((bound - from.y) / (to.y - from.y), 0, 1);
            Vec3 at = from.lerp(to, t);
            orb.pos = at;
            detonate(c, new Contact("airburst", at, at, new Vec3(0, 1, 0), null), now);
            return;
        }
        // Unloaded terrain along the step, or a step end outside the world border, fizzles the orb
        // without any blast.
        if (!FireWorld.loaded(level, new AABB(from, to)
                .inflate(FlameEmperorBalance.bodyHalf(D) + 1))
                || !level.getWorldBorder().isWithinBounds(BlockPos.containing(to))) {
            fizzle(c, "fizzled");
            return;
        }

        // The budget is 4096, and any living creature the caster can hit may stop the orb.
        Contact hit = step(c, from, to, 4096, null, true);
        // Protection shields are checked a little ahead of the orb.
        ProtectionShields.Contact wall = ProtectionShields.clip(level, from,
            from.add(orb.heading.scale(speed * 2.5)), c.owner);
        // A shield nearer than the block or entity contact wins. The detonation point is pushed
        // 0.6 along the shield normal, on the side chosen by entering.
        if (wall != null && (hit == null
                || from.distanceToSqr(wall.at()) < from.distanceToSqr(hit.center()))) {
            Vec3 at = wall.at().add(wall.normal().scale(
                wall.entering() ? 0.6 : -0.6));
            orb.pos = at;
            detonate(c, new Contact("dome", at, at, wall.normal(), null), now);
            return;
        }
        if (hit != null) {
            // For an overflow, hit.center() is the step start, so the orb stays where the step
            // began.
            orb.pos = hit.center();
            // A budget overflow detonates as a block hit where the step began.
            detonate(c, hit.kind().equals("overflow")
                ? new Contact("block", from, from, hit.normal(), null) : hit, now);
            return;
        }
        orb.pos = to;
        orb.traveled += step;
        // Reaching 112 blocks or 160 ticks airbursts at the step end.
        if (orb.traveled >= 112.0
                || orb.age >= 160) {
            detonate(c, new Contact("airburst", to, to, new Vec3(0, 1, 0), null), now);
            return;
        }
        // Flight visuals go out on even ages and flight sounds every 10 ages, with pitch lowered
        // by 0.05 per tier.
        if (orb.age % 2 == 0) {
            Vec3 pos = orb.pos;
            Vec3 v = orb.heading.scale(speed);
            int age = orb.age;
            FlameEmperorVisuals.send(level, pos, 768.0, c.owner,
                () -> new FlameEmperorVisuals.Flight(level.dimension().location(), c.ability.id,
                    c.owner.getUUID(), pos, v, (float) D, c.T, orb.seed,
                    Math.min(200, age), now));
        }
        if (orb.age % 10 == 0) {
            MagicSounds.at(level, orb.pos, "flame_emperor_flight",
                2.5F, 1F - 0.05F * c.T);
        }
    }

    /** A held orb stays where the clash put it and refreshes its visual every
     * other tick. */
    private static void hover(Cast c, long now) {
        Orb orb = c.orb;
        // Held ticks are counted on every tick, but the visual is sent only on even game times,
        // using the clash motion as its velocity.
        c.heldTicks++;
        if (now % 2 != 0) return;
        ServerLevel level = c.level;
        Vec3 pos = orb.pos;
        Vec3 v = orb.motion;
        int age = orb.age;
        FlameEmperorVisuals.send(level, pos, 768.0, c.owner,
            () -> new FlameEmperorVisuals.Flight(level.dimension().location(), c.ability.id,
                c.owner.getUUID(), pos, v, (float) c.diameter, c.T, orb.seed,
                Math.min(200, age), now));
    }


    // =============================================================== clash
    public static void clashTravelers(ServerLevel level,
                                      Consumer<SpellClash.Traveler> out) {
        // Only released casts in this level with an attached orb are offered, and a held orb is
        // included.
        for (Cast c : ACTIVE.values()) {
            if (c.level == level && c.orb != null && c.released >= 0) {
                out.accept(new SunTraveler(c, c.orb));
            }
        }
    }

    /**
     * Uses the Orb object as its clash key, so each launched orb is a distinct traveler even for
     * the same cast.
     */
    private record SunTraveler(Cast c, Orb orb) implements SpellClash.Traveler {
        @Override public Object key() {
            return orb;
        }

        @Override public String spell() {
            return "arcana:flame_emperor";
        }

        @Override public boolean alive() {
            // Alive only while this cast is still registered for its owner and still carries this
            // orb. detonate, fizzle and stop all detach the orb, so after any of them the traveler
            // reports dead.
            return ACTIVE.get(c.owner.getUUID()) == c && c.orb == orb;
        }

        @Override public Vec3 pos() {
            return orb.pos;
        }

        @Override public Vec3 vel() {
            // A held orb reports the clash motion; otherwise the velocity is the heading times the
            // current age's speed.
            return orb.held ? orb.motion : orb.heading.scale(speed());
        }

        @Override public double speed() {
            // Age is floored at 1, so a traveler read before the first step reports the launch
            // speed.
            return FlameEmperorBalance.speed(Math.max(1, orb.age), c.L, c.T);
        }

        @Override public double radius() {
            // The clash collision size is the body half-width, while blast reports the explosion
            // radius.
            return FlameEmperorBalance.bodyHalf(c.diameter);
        }

        @Override public double blast() {
            return c.radius;
        }

        @Override public float damage() {
            return c.blast;
        }

        @Override public Entity owner() {
            return c.owner;
        }

        @Override public void lose(Vec3 at) {
            // The orb is placed at the clash point and fizzled with reason clashed, so no blast
            // happens.
            orb.held = false;
            orb.pos = at;
            fizzle(c, "clashed");
        }

        @Override public boolean hold(Vec3 at, Vec3 motion) {
            // Always accepts the hold. The orb stays where the clash put it, and hover counts the
            // held ticks.
            orb.held = true;
            orb.pos = at;
            orb.motion = motion;
            return true;
        }

        @Override public void release() {
            orb.held = false;
        }

        @Override public void turn(Vec3 at, LivingEntity quarry) {
            orb.held = false;
            orb.pos = at;
            // The travel ledger restarts on the new heading.
            orb.traveled = 0;
            // Aims at the quarry's box centre; if that centre coincides with at, the old heading
            // is kept.
            Vec3 toward = quarry.getBoundingBox().getCenter().subtract(at);
            if (toward.lengthSqr() > 1e-6) orb.heading = toward.normalize();
        }

        /** Whether the detonation reached the quarry. */
        @Override public boolean struck(LivingEntity quarry) {
            // burst is set only at detonation, so this is false before then. It compares the
            // distance from the quarry's box centre to the burst point against the radius plus the
            // quarry's width.
            return c.burst != null && quarry.getBoundingBox().getCenter().distanceTo(c.burst)
                <= c.radius + quarry.getBbWidth();
        }
    }


    // ================================================================ predict
    /** Simulates the flight on a fixed heading to find where the orb will
     * detonate, including shield interception. Null when the path reaches
     * unloaded terrain, overflows the sweep budget or finds no ground. */
    private static @Nullable Prediction predict(Cast c, Vec3 S, Vec3 dir,
                                                @Nullable LivingEntity picked) {
        ServerLevel level = c.level;
        double D = c.diameter;
        double core = FlameEmperorBalance.coreHalf(D);
        Vec3 pos = S;
        double traveled = 0;
        // Each simulated step may examine up to 16384 boxes, four times fly's limit; a step beyond
        // that cancels the prediction.
        int budget = 16384;
        // Mirrors fly's limits of ages 1..160, 112 blocks and the same speed curve, but keeps the
        // heading fixed.
        for (int age = 1; age <= 160; age++) {
            double step = Math.min(FlameEmperorBalance.speed(age, c.L, c.T),
                112.0 - traveled);
            Vec3 to = pos.add(dir.scale(step));
            // Crossing a build limit predicts an airburst at the ground found for the step end.
            if (to.y > level.getMaxBuildHeight() - core - 1
                    || to.y < level.getMinBuildHeight() + 1) {
                return grounded(c, to, age);
            }
            if (!FireWorld.loaded(level, new AABB(pos, to)
                    .inflate(FlameEmperorBalance.bodyHalf(D) + 1))) return null;
            // Creature contacts are checked only when an entity was picked, and then only against
            // that entity; with none picked the sweep checks blocks alone.
            Contact hit = step(c, pos, to, budget, picked, picked != null);
            // Unlike fly, shields are checked only along the step itself, not 2.5 steps ahead.
            ProtectionShields.Contact wall = ProtectionShields.clip(level, pos, to, c.owner);
            if (wall != null && (hit == null
                    || pos.distanceToSqr(wall.at()) < pos.distanceToSqr(hit.center()))) {
                return new Prediction("dome", wall.at(), wall.normal(), age);
            }
            if (hit != null) {
                // A budget bailout is no real contact, so nothing is predicted.
                if (hit.kind().equals("overflow")) return null;
                if (hit.entity() != null) {
                    LivingEntity t = hit.entity();
                    // An entity prediction sits at the ground found from half a block above the
                    // entity's feet, or at its feet height if no ground is found.
                    OptionalDouble g = FireWorld.ground(level, t.getX(), t.getZ(),
                        t.getY() + 0.5, 64);
                    return new Prediction("entity", new Vec3(t.getX(),
                        g.isPresent() ? g.getAsDouble() : t.getY(), t.getZ()),
                        new Vec3(0, 1, 0), age);
                }
                return new Prediction("block", hit.point(), hit.normal(), age);
            }
            pos = to;
            traveled += step;
            if (traveled >= 112.0) return grounded(c, pos, age);
        }
        // Reaching age 160 predicts an airburst at the ground below where the path ends.
        return grounded(c, pos, 160);
    }

    private static @Nullable Prediction grounded(Cast c, Vec3 at, int ticks) {
        // Searches within ceil(radius) of the given height; with no ground found, the result is
        // null and no seal is shown.
        OptionalDouble g = FireWorld.ground(c.level, at.x, at.z, at.y,
            (int) Math.ceil(c.radius));
        return g.isPresent() ? new Prediction("airburst",
            new Vec3(at.x, g.getAsDouble(), at.z), new Vec3(0, 1, 0), ticks) : null;
    }


    // =============================================================== blast
    /** Detonates the orb: re-validates, runs the blast and heat, schedules the
     * rim fires and the tier stages, and publishes the impact. */
    private static void detonate(Cast c, Contact hit, long now) {
        ServerLevel level = c.level;
        ServerPlayer A = c.owner;
        Orb orb = c.orb;
        double R = c.radius;
        double D = c.diameter;
        float B = c.blast;
        Vec3 at = hit.point();

        // The orb is detached first, so a later stop does not send a second, cancelled End for it.
        // burst records the detonation point for struck.
        c.orb = null;
        c.burst = at;
        // An invalid caster or an unloaded impact block fizzles the orb with End code 1 and no
        // blast.
        if (!valid(c) || !FireWorld.loaded(level, BlockPos.containing(at))) {
            end(c, orb, 1);
            stop(c, "fizzled");
            return;
        }
        try {
            // A rejection from ExplosionPresentation.validate is caught and handled as a fizzle.
            ExplosionPresentation.validate(at, R, c.T, 768);
        } catch (IllegalArgumentException invalid) {
            Guard.caught("Flame Emperor", invalid, A);
            end(c, orb, 1);
            stop(c, "fizzled");
            return;
        }

        // Adds to the per-tick count, so runStages in the same tick sees this blast; the result is
        // not checked here.
        claim(level);
        LivingEntity direct = hit.entity();
        // The direct hit counts as warded when it is a player whose deflecting or absorbing aura
        // could act against the caster. Only the sound and the notice depend on this; blast and
        // heat run the same either way.
        boolean warded = direct instanceof ServerPlayer p
            && (DeflectingAura.canDeflect(p, A) || AbsorbingAura.canAbsorb(p, A));
        if (warded) {
            // The ward is bypassed, and its owner is told once.
            MagicSounds.at(level, at, "flame_emperor_ward", 2F, 0.9F);
            if (!c.wardNoticed) {
                c.wardNoticed = true;
                MagicServer.notice((ServerPlayer) direct, "INFO",
                    ArcanaText.tr("arcana.flame_emperor.aura_bypassed"));
            }
        }

        long t0 = System.nanoTime();
        // The explosion runs first, then the heat, both centred on the contact point; nanos times
        // only the explosion.
        int[] rides = blast(level, A, at, B, (float) R, c.T, 768);
        long nanos = System.nanoTime() - t0;
        int heatHits = heat(c, at, R, B, direct);

        // The ground ring is oriented by the orb's own seed, never the
        // caster's facing.
        int n = FlameEmperorBalance.rimFires(c.T);
        // Maps the unsigned 32-bit seed onto 0..2π. Example: seed 0 gives phase 0, and seed -1
        // gives 4294967295/4294967296 of a full turn.
        double phase = (orb.seed & 0xFFFFFFFFL) / 4294967296.0 * Math.PI * 2;
        for (int i = 0; i < n; i++) {
            double a = phase + 2 * Math.PI * i / n;
            // Fires sit on a ring of radius 0.85R, spaced 2π/n apart.
            double x = at.x + Math.cos(a) * 0.85 * R;
            double z = at.z + Math.sin(a) * 0.85 * R;
            // The ground search starts R above the impact and spans 2R + 2; a point where no
            // ground is found gets no fire.
            OptionalDouble g = FireWorld.ground(level, x, z, at.y + R, (int) (2 * R + 2));
            if (g.isPresent()) {
                // The fire block sits half a block below the ground height. Integer division
                // staggers the due times: fires 0..3 are due at now + 2, fires 4..7 at now + 3,
                // and so on.
                c.fires.add(new Fire(BlockPos.containing(x, g.getAsDouble() - 0.5, z), now + 2L + i / 4));
            }
        }
        MagicSounds.at(level, at, "flame_emperor_impact",
            5.0F, 1F);
        MagicSounds.at(level, at, "flame_emperor_thunder",
            5.0F, 1F);
        // Tells the impact visual whether ground lies within ceil(R) of half a block above the
        // impact.
        boolean ground = FireWorld.ground(level, at.x, at.z, at.y + 0.5,
            (int) Math.ceil(R)).isPresent();
        long seed = orb.seed;
        FlameEmperorVisuals.send(level, at, 768.0, A,
            () -> new FlameEmperorVisuals.Impact(level.dimension().location(), c.ability.id, at,
                (float) R, (float) D, c.T, 0, seed,
                c.T == 2 ? 40 : 0, ground, now));
        // Sends End code 0 after the impact visual.
        end(c, orb, 0);
        // Mastery grows by 48 only when the heat hurt at least one target.
        if (heatHits > 0) SpellMastery.award(A, "arcana:flame_emperor", 48);
        // Passes the same phase, so the satellite ring lines up with the rim-fire ring.
        scheduleStages(c, orb, at, phase, now);

        trace(c, "flame_emperor_impact", "position", at, "hitKind", hit.kind(),
            "damage", B, "radius", R, "heatHits", heatHits,
            "shieldsBroken", rides[0], "spared", rides[1], "wardedTarget", warded,
            "direct", direct == null ? null : direct.getUUID(),
            "fires", c.fires.size(), "traveled", orb.traveled, "age", orb.age,
            "detonateNanos", nanos);
    }

    /** Disables the shields of blocking players in reach, then runs the shared
     * explosion with this blast marked for the rules handler. Returns the
     * shields broken and the blocks spared. */
    private static int[] blast(ServerLevel level, ServerPlayer A, Vec3 at, float dmg,
                               float r, int T, int view) {
        int shields = 0;
        // Disables the shields only of blocking players within r of their box's closest point,
        // excluding the caster, friendly players and those sheltered by ProtectionShields.
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, new AABB(at, at).inflate(r),
                other -> other != A && other.isAlive() && !other.isSpectator() && other.isBlocking()
                    && !SummonAction.friendly(A, other)
                    && !ProtectionShields.shelters(other, at, A)
                    && MeteorGeometry.closest(other.getBoundingBox(), at).distanceTo(at) <= r)) {
            p.disableShield();
            shields++;
        }
        // Explosions may nest, so the previous mark is restored afterwards.
        Blast previous = BLAST.get();
        // The scope carries the spared count back after the explosion, and the rule handler
        // matches it by its centre.
        Blast scope = new Blast(at, A);
        BLAST.set(scope);
        try {
            ExplosionShotBlast.detonate(level, A, A, at, dmg, r, T, "arcana:flame_emperor", view);
        } finally {
            // When no outer blast was active, the thread's entry is removed rather than left set.
            if (previous == null) BLAST.remove();
            else BLAST.set(previous);
        }
        return new int[] { shields, scope.spared };
    }

    /** Burns living targets in range, nearest first and at most 48. The direct
     * hit takes direct damage; the rest need line of sight and take falloff
     * heat. Returns how many were hurt. */
    private static int heat(Cast c, Vec3 at, double r, double B, @Nullable LivingEntity direct) {
        ServerLevel level = c.level;
        ServerPlayer A = c.owner;
        DamageSource source = FireDamage.sourceAt(level, FireDamage.FLAME_EMPEROR, A, at);
        int hits = 0;
        // Collects targets within r of their box's closest point. It excludes the caster,
        // spectators, invulnerable entities, non-pickable non-multipart entities, unloaded
        // entities, friendly entities and shielded entities.
        List<LivingEntity> targets = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
            new AABB(at, at).inflate(r),
            e -> e != A && e.isAlive() && !e.isSpectator() && !e.isInvulnerable()
                && (e.isPickable() || e.isMultipartEntity())
                && FireWorld.loaded(level, e.blockPosition())
                && !SummonAction.friendly(A, e)
                && !ProtectionShields.shelters(e, at, A)
                && MeteorGeometry.closest(e.getBoundingBox(), at).distanceTo(at) <= r));
        // Sorting by distance before the limit means the 48 that can be hurt are the nearest.
        targets.sort(Comparator.comparingDouble(
            e -> MeteorGeometry.closest(e.getBoundingBox(), at).distanceTo(at)));
        for (LivingEntity e : targets.stream().limit(48L).toList()) {
            double d = MeteorGeometry.closest(e.getBoundingBox(), at).distanceTo(at);
            double amount;
            if (e == direct) {
                // The direct target takes direct(B) with no line-of-sight check and no falloff.
                amount = FlameEmperorBalance.direct(B);
            } else {
                // Either the body's centre or its eyes must see the blast.
                boolean sight = level.clip(new ClipContext(at, e.getBoundingBox().getCenter(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, A)).getType()
                        == HitResult.Type.MISS
                    || level.clip(new ClipContext(at, e.getEyePosition(),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, A)).getType()
                        == HitResult.Type.MISS;
                if (!sight) continue;
                // Falloff is based on the closest-point distance d within r.
                amount = FlameEmperorBalance.heat(B, d, r);
            }
            // Amounts below 0.5 are skipped without calling hurt.
            if (amount < 0.5) continue;
            // Only a hurt call that returns true sets the target on fire, counts as a hit and
            // feeds mastery.
            if (e.hurt(source, (float) amount)) {
                e.igniteForSeconds(FlameEmperorBalance.burn(c.T));
                hits++;
                SpellMastery.combat(A, "arcana:flame_emperor");
            }
        }
        return hits;
    }

    /**
     * Resets the shared counter when the game time changes, counts this claim, and returns true
     * only for the first two claims in a tick. Example: three claims at the same game time return
     * true, true, false.
     */
    private static boolean claim(ServerLevel level) {
        long now = level.getGameTime();
        if (detonationTick != now) {
            detonationTick = now;
            detonations = 0;
        }
        return ++detonations <= 2;
    }


    // =============================================================== stages
    private static void scheduleStages(Cast c, Orb orb, Vec3 centre, double phase, long now) {
        ServerLevel level = c.level;
        double R = c.radius;
        int count = FlameEmperorBalance.satellites(c.T);
        if (count > 0) {
            // Satellites land on a disc of radius 0.9R around the centre, oriented by phase.
            double disc = 0.9 * R;
            List<Vec3> targets = FlameEmperorShape.satellitePoints(
                centre, disc, phase, count);
            ArrayList<Vec3> starts = new ArrayList<>();
            ArrayList<Vec3> landed = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                Vec3 tp = targets.get(i);
                // Start points for the scatter visual come from the orb's last position, heading,
                // age and seed, one per satellite.
                starts.add(FlameEmperorShape.courtPoint(orb.pos, orb.heading,
                    c.diameter, orb.age, i, count, orb.seed));
                // A satellite over unloaded ground is drawn but never blasts.
                if (!FireWorld.loaded(c.level, BlockPos.containing(tp))) {
                    landed.add(tp);
                    continue;
                }
                // The ground search starts 4 above the impact height and spans 24; without ground,
                // the satellite uses the impact height.
                OptionalDouble g = FireWorld.ground(level, tp.x, tp.z, centre.y + 4, 24);
                Vec3 where = new Vec3(tp.x, g.isPresent() ? g.getAsDouble() : centre.y, tp.z);
                landed.add(where);
                // Each satellite gets a delay by index, a radius from L and T, and 0.3 of the main
                // blast.
                c.stages.add(new Satellite(i, where, FlameEmperorBalance.satelliteRadius(c.L, c.T),
                    0.3 * c.blast, now + FlameEmperorBalance.satelliteDelay(i)));
            }
            // The scatter visual is sent once with every start and landing, including unloaded
            // ones that never blast.
            FlameEmperorVisuals.send(level, centre, 768.0, c.owner,
                () -> new FlameEmperorVisuals.Scatter(level.dimension().location(), c.ability.id,
                    starts, landed, 12, 4,
                    (float) Math.min(3.0, 0.09 * c.diameter),
                    c.T, now));
            MagicSounds.at(level, centre, "flame_emperor_scatter", 2.5F, 1F);
        }
        // Collapse and supernova are queued only when supernova(T) holds for the tier.
        if (FlameEmperorBalance.supernova(c.T)) {
            c.stages.add(new Collapse(centre, now + 10L));
            c.stages.add(new Supernova(centre, FlameEmperorBalance.supernovaRadius(c.L),
                0.4 * c.blast, now + 40L));
        }
    }

    private static void runStages(Cast c, long now) {
        ServerLevel level = c.level;
        // Iterates in queue order: satellites, then collapse, then supernova. Stages that are not
        // yet due are skipped and keep their place.
        Iterator<Stage> it = c.stages.iterator();
        while (it.hasNext()) {
            Stage s = it.next();
            if (s.due() > now) continue;
            if (s instanceof Collapse collapse) {
                it.remove();
                MagicSounds.at(level, collapse.at(), "flame_emperor_collapse",
                    3.0F, 1F);
                continue;
            }
            // At most two detonations per tick; the rest wait for a later tick.
            if (detonationTick == now && detonations >= 2) return;
            // The claim is recorded before the stage is removed, so a stage dropped for unloaded
            // ground still uses up a slot this tick.
            claim(level);
            it.remove();
            Vec3 at;
            double r;
            double dmg;
            int kind, view;
            if (s instanceof Satellite sat) {
                at = sat.at(); r = sat.r(); dmg = sat.damage();
                kind = 1; view = 384;
            } else if (s instanceof Supernova sup) {
                at = sup.at(); r = sup.r(); dmg = sup.damage();
                kind = 2; view = 768;
                MagicSounds.at(level, at, "flame_emperor_supernova", 4F, 1F);
            } else continue;
            // A stage at an unloaded point is dropped with no blast.
            if (!FireWorld.loaded(level, BlockPos.containing(at))) continue;

            int[] rides;
            try {
                // validate and blast share one try, so a rejected stage is removed without heat or
                // visuals.
                ExplosionPresentation.validate(at, r, c.T, view);
                rides = blast(level, c.owner, at, (float) dmg, (float) r, c.T, view);
            } catch (IllegalArgumentException invalid) {
                // Only this stage is skipped.
                Guard.caught("Flame Emperor", invalid, c.owner);
                continue;
            }
            // Stage heat has no direct target, so every victim needs line of sight and takes
            // falloff.
            heat(c, at, r, dmg, null);
            Vec3 where = at;
            int k = kind;
            double rr = r;
            FlameEmperorVisuals.send(level, at, view, c.owner,
                () -> new FlameEmperorVisuals.Impact(level.dimension().location(), c.ability.id,
                    where, (float) rr, (float) c.diameter, c.T, k, 0L, 0, true, now));
            trace(c, kind == 1 ? "flame_emperor_satellite" : "flame_emperor_supernova",
                "position", at, "radius", r, "damage", dmg,
                "index", s instanceof Satellite sat2 ? sat2.index() : -1,
                "spared", rides[1]);
        }
    }

    /**
     * Lights at most four due fires per tick, and later due fires wait for the next tick. Only an
     * ignite result of "placed" counts toward firesPlaced.
     */
    private static void runFires(Cast c, long now) {
        int lit = 0;
        Iterator<Fire> it = c.fires.iterator();
        while (it.hasNext() && lit < 4) {
            Fire fire = it.next();
            if (fire.due() > now) continue;
            it.remove();
            lit++;
            BlockPos pos = fire.pos();
            // The hit targets the top face of the fire position, as if clicking it from above.
            if ("placed".equals(FireWorld.ignite(c.owner, new BlockHitResult(
                    Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false)))) {
                c.firesPlaced++;
            }
        }
    }


    // ================================================================ tick
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Iterates a copy because stop removes entries from ACTIVE inside the loop.
        for (Cast c : List.copyOf(ACTIVE.values())) {
            try {
                // A refused Guard.enter or a caster that is no longer valid stops the cast as
                // interrupted.
                if (!Guard.enter("Flame Emperor") || !valid(c)) {
                    stop(c, "interrupted");
                    continue;
                }
                long now = c.level.getGameTime();
                if (c.lastTick == now) continue;
                c.lastTick = now;

                if (c.released < 0) {
                    charging(c, now);
                    continue;
                }
                // The lifetime after release is 240 ticks, not counting held ticks. Example: a
                // cast released at 1000 and held for 20 ticks expires at 1261.
                if (now - c.released - c.heldTicks > 240L) {
                    stop(c, "expired");
                    continue;
                }
                if (c.orb != null) {
                    if (c.orb.held) hover(c, now);
                    else fly(c, now);
                }
                // The orb may have ended the cast this tick.
                if (!ACTIVE.containsKey(c.owner.getUUID())) continue;
                runStages(c, now);
                runFires(c, now);
                // A cast completes only once the orb, the stages and the fires are all gone.
                if (c.orb == null && c.stages.isEmpty() && c.fires.isEmpty()) stop(c, "completed");
            } catch (Throwable failure) {
                // Any failure stops the cast with reason error. A failure inside that stop is
                // reported separately, so the loop goes on with the other casts.
                Guard.caught("Flame Emperor", failure, c.owner);
                try {
                    stop(c, "error");
                } catch (Throwable again) {
                    Guard.recovered("Flame Emperor (cleanup)", again, c.owner);
                }
            }
        }
    }

    private static void charging(Cast c, long now) {
        long e = now - c.born;
        // A charge not released within chargeTicks + 40 ticks of begin expires.
        if (e > c.chargeTicks + 40) {
            stop(c, "expired");
            return;
        }
        // Progress runs from 0 at the end of the cue to 1 at chargeTicks. Example: chargeTicks
        // 140, cue 4 and e 72 give 68/136 = 0.5.
        double p = Mth.clamp((double) (e - c.cueTicks) / Math.max(1, c.chargeTicks - c.cueTicks), 0, 1);
        Vec3 center = FlameEmperorShape.sunCenter(c.owner.getEyePosition(), c.owner.getYRot(), c.diameter);

        // Reapplies the 10-tick slowness every 5 ticks, so it never lapses during the charge.
        if (e % 5L == 0) slow(c.owner);
        // Every 20 ticks this refreshes the charge visual and rechecks headroom. Once progress
        // reaches 0.15 it also plays a roar, with volume rising from 1.5 to 3 and pitch from 0.8
        // to 1.2.
        if (e % 20L == 0) {
            publishCharge(c, now);
            if (p >= 0.15) {
                MagicSounds.at(c.level, center, "flame_emperor_roar",
                    (float) (1.5
                        + 1.5 * p),
                    (float) (0.8 + 0.4 * p));
            }
            if (!c.crampedNotice && !open(c.owner, FlameEmperorShape.headroomBox(
                    c.owner.getEyePosition(), c.owner.getYRot(), c.diameter))) {
                c.crampedNotice = true;
                MagicServer.notice(c.owner, "INFO", ArcanaText.tr("arcana.flame_emperor.cramped"));
            }
        }
        // A crown sounds each time the charge passes another quarter.
        while (c.crowns < 1 + c.T && p >= 0.25 * (c.crowns + 1)) {
            // Tier T allows 1 + T crowns, and a jump in progress can play several in one tick.
            // Example: T = 1 gives crowns at 0.25 and 0.5.
            c.crowns++;
            MagicSounds.at(c.level, center, "flame_emperor_crown",
                1.5F, 1F + 0.1F * c.crowns);
        }
        if (!c.peaked && p >= 0.88) {
            c.peaked = true;
            MagicSounds.at(c.level, center, "flame_emperor_peak",
                2.0F, 1F);
        }
    }

    private static void publishCharge(Cast c, long now) {
        Vec3 eye = c.owner.getEyePosition();
        float yaw = Mth.wrapDegrees(c.owner.getYRot());
        // Elapsed time is clamped to 0..chargeTicks + 40, the same window charging allows before
        // expiry.
        int elapsed = Math.clamp(now - c.born, 0, c.chargeTicks + 40);
        FlameEmperorVisuals.send(c.level, eye, 768.0, c.owner,
            () -> new FlameEmperorVisuals.Charge(c.level.dimension().location(), c.ability.id,
                c.owner.getUUID(), eye, yaw, (float) c.diameter, c.T, c.chargeTicks, elapsed, now));
    }


    // ================================================================= teardown
    /** Tells clients the orb is gone: 0 detonated, 1 fizzled, 2 cancelled. */
    private static void end(Cast c, @Nullable Orb orb, int how) {
        // A null orb sends nothing.
        if (orb == null) return;
        Vec3 pos = orb.pos;
        FlameEmperorVisuals.send(c.level, pos, 768.0, c.owner,
            () -> new FlameEmperorVisuals.End(c.level.dimension().location(), c.ability.id,
                pos, (float) c.diameter, how));
    }

    private static void fizzle(Cast c, String reason) {
        // Detaches the orb before calling stop, so stop does not also send a cancelled End and a
        // second quench for it.
        Orb orb = c.orb;
        c.orb = null;
        if (orb != null) {
            end(c, orb, 1);
            MagicSounds.at(c.level, orb.pos, "flame_emperor_quench", 2F, 1F);
        }
        stop(c, reason);
    }

    private static void stop(Cast c, String reason) {
        // Removes the entry only if this exact cast is still registered. A repeated stop, or one
        // for a replaced cast, returns at once, so calling stop twice is harmless.
        if (!ACTIVE.remove(c.owner.getUUID(), c)) return;
        // A charge that was never released ends its charge visual with code 2 when guttered and
        // code 1 otherwise.
        if (c.released < 0) {
            Vec3 center = FlameEmperorShape.sunCenter(c.owner.getEyePosition(), c.owner.getYRot(), c.diameter);
            int why = "guttered".equals(reason)
                ? 2 : 1;
            FlameEmperorVisuals.send(c.level, center, 768.0, c.owner,
                () -> new FlameEmperorVisuals.Stop(c.level.dimension().location(),
                    c.ability.id, center, why));
            MagicSounds.at(c.level, center, "flame_emperor_quench", 2F, 1F);
        }
        // An orb still attached at this point is ended as cancelled, with code 2.
        if (c.orb != null) {
            end(c, c.orb, 2);
            MagicSounds.at(c.level, c.orb.pos, "flame_emperor_quench", 2F, 1F);
            c.orb = null;
        }
        // Clearing both queues drops every pending satellite, supernova and rim fire.
        c.stages.clear();
        c.fires.clear();
        trace(c, "flame_emperor_end", "reason", reason, "firesPlaced", c.firesPlaced);
    }

    private static boolean valid(Cast c) {
        // Valid while the owner is alive, not removed, connected and not a spectator, is still in
        // the cast's level, and is still the player list's entry for its UUID.
        return c.owner.isAlive() && !c.owner.isRemoved() && !c.owner.hasDisconnected()
            && !c.owner.isSpectator()
            && c.owner.serverLevel() == c.level
            && c.owner.server.getPlayerList().getPlayer(c.owner.getUUID()) == c.owner;
    }

    private static void trace(Cast c, String kind, Object... pairs) {
        // Prefixes every trace with the instance id, tier and level, followed by the caller's
        // key-value pairs.
        ArrayList<Object> all = new ArrayList<>(List.of("instance", c.ability.id,
            "tier", c.T, "level", c.L));
        all.addAll(Arrays.asList(pairs));
        FireTrace.record(kind, c.owner, all.toArray());
    }


    // ================================================================ rules
    /** The detonation rules: indestructible blocks and the blocks right under
     * the caster survive the blast. */
    static boolean indestructible(BlockState s, BlockGetter g, BlockPos p) {
        // Keeps blocks with negative destroy speed, GameMasterBlock blocks and blocks in the
        // WITHER_IMMUNE tag.
        return s.getDestroySpeed(g, p) < 0.0F
            || s.getBlock() instanceof GameMasterBlock
            || s.is(BlockTags.WITHER_IMMUNE);
    }

    static boolean pedestal(ServerPlayer caster, ServerLevel level, BlockPos pos) {
        // Keeps the 3 by 3 column of blocks below the caster's feet. Example: a caster at x 10.3
        // keeps x where |x + 0.5 - 10.3| <= 1.5, that is 9, 10 and 11; z works the same way, and
        // only blocks whose y is below the caster's y are kept.
        return caster.level() == level && pos.getY() < caster.getY()
            && Math.abs(pos.getX() + 0.5 - caster.getX()) <= 1.5
            && Math.abs(pos.getZ() + 0.5 - caster.getZ()) <= 1.5;
    }

    /**
     * At lowest priority this runs after higher-priority handlers have edited the list. It acts
     * only when this thread is inside blast and the explosion centre equals the marked point.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void rules(ExplosionEvent.Detonate event) {
        Blast blast = BLAST.get();
        if (blast == null || !(event.getLevel() instanceof ServerLevel level)
                || !event.getExplosion().center().equals(blast.at)) return;
        // Each kept block is removed from the affected list and counted in spared; Guard.rule also
        // receives an action that empties the whole list.
        Guard.rule("Flame Emperor (rules)", () -> event.getAffectedBlocks().removeIf(pos -> {
            boolean keep = indestructible(level.getBlockState(pos), level, pos)
                || pedestal(blast.caster, level, pos);
            if (keep) blast.spared++;
            return keep;
        }), () -> event.getAffectedBlocks().clear());
    }


    // ================================================================ cleanup
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A logout stops the player's cast, whether it has been released or not.
        if (event.getEntity() instanceof ServerPlayer p) Guard.always("Flame Emperor (cleanup)", p, () -> {
            Cast c = ACTIVE.get(p.getUUID());
            if (c != null) stop(c, "cancelled");
        });
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A dimension change stops the player's cast, released or not.
        if (event.getEntity() instanceof ServerPlayer p) Guard.always("Flame Emperor (cleanup)", p, () -> {
            Cast c = ACTIVE.get(p.getUUID());
            if (c != null) stop(c, "cancelled");
        });
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Server shutdown stops every cast, so no cast carries over into a later server start in
        // the same process.
        Guard.always("Flame Emperor (cleanup)", FlameEmperor::clear);
    }
}
