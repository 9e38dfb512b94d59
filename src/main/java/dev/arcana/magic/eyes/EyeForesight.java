/*
 * Builds, for one player at a time, a short forecast of where nearby mobs and players will move
 * and what attacks they will make, and sends it as one Futures packet. send gathers the entities,
 * sorts them and asks simulate for each one. For mobs, simulate picks a course from a step-by-step
 * Shadow simulation or from the path, the wanted point or the measured motion, then adds strike,
 * blast, shot, beam and fang acts. For players it projects their motion and the projectile or blow
 * they could release. Static state is shared across calls: SAMPLES holds measured motion, DUE,
 * MISS and WORST hold predictions scored later for debug, and the shadows and plans budgets are
 * reset at the start of each send.
 */
package dev.arcana.magic.eyes;

import dev.arcana.magic.mixin.EyeBlazeAccess;
import dev.arcana.magic.mixin.EyeBowAccess;
import dev.arcana.magic.mixin.EyeCrossbowAccess;
import dev.arcana.magic.mixin.EyeFuseAccess;
import dev.arcana.magic.mixin.EyeGhastAccess;
import dev.arcana.magic.mixin.EyeMeleeAccess;
import dev.arcana.magic.mixin.EyePathAccess;
import dev.arcana.magic.mixin.EyeRangedAccess;
import dev.arcana.magic.mixin.EyeSpellAccess;
import dev.arcana.util.Guard;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

final class EyeForesight {
    /**
     * Holds only static members and is never instantiated.
     */
    private EyeForesight() {}

    static final int EVERY = 4;
    /**
     * Inflation of the player's bounding box in send, so entities are gathered from a box reaching
     * 48 blocks past the player on each axis, not from a sphere.
     */
    static final int RANGE = 48;
    /** Ticks to the farthest span a future can claim. */
    private static final int ROUTE = 60;
    /**
     * Longest lead, in ticks, that an act may be announced for. It is also the age after which a
     * motion sample is swept, and it gives the 20-tick horizon of a course that simply carries on
     * its current motion.
     */
    private static final int AHEAD = 100;
    /**
     * Ticks between route points. Route point i is stamped with age (i+1)*STEP, so a 60-tick route
     * has at most twelve points.
     */
    private static final int STEP = 5;
    /**
     * Horizontal inflation of a mob's box when testing melee reach. strike and Shadow.reached both
     * use it, so the simulated chase stops where the strike is predicted.
     */
    private static final double REACH = Math.sqrt(2.04) - 0.6;

    /**
     * Kind codes placed in each Act. Their values travel in the packet, so changing them changes
     * what the packet means.
     */
    private static final int STRIKE = 0;
    private static final int BLAST = 1;
    private static final int SHOT = 2;
    private static final int BEAM = 3;
    private static final int FANGS = 4;
    private static final int AIM = 5;

    /**
     * Compared with the evoker's synced spell data in fangs; an act is made only when they are
     * equal.
     */
    private static final byte FANG_SPELL = 2;

    /**
     * Entity types whose forecast threw an exception. send skips these types from then on, and
     * clear leaves the set untouched.
     */
    private static final java.util.Set<net.minecraft.world.entity.EntityType<?>> UNREADABLE = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * A position and its game tick, with the per-tick motion measured when the sample was taken.
     */
    private record Sample(Vec3 at, long tick, Vec3 motion) {}

    /**
     * Latest sample per entity id. Each call to motion overwrites it, so one sample serves every
     * player whose send reaches that entity.
     */
    private static final java.util.Map<Integer, Sample> SAMPLES = new java.util.HashMap<>();
    /**
     * Game time of the last sweep in send. It starts at zero, so the first send sweeps.
     */
    private static long swept;

    /** Shadow simulations allowed per send. */
    private static final int SHADOWS = 16;
    /** Path plans allowed per send. */
    private static final int PLANS = 6;

    /**
     * Budgets left in the current send. send refills them, and course and Shadow.plan spend them,
     * which bounds the cost of one send however many entities are near.
     */
    private static int shadows;
    private static int plans;

    /**
     * Figures from the last send, read by debug.
     */
    private static long lastNanos;
    private static int lastFutures;
    private static int lastShadows;
    private static int lastPlans;

    /**
     * Resets samples, pending predictions and accuracy tallies. UNREADABLE and the sweep time are
     * kept.
     */
    static void clear() {
        SAMPLES.clear();
        DUE.clear();
        java.util.Arrays.fill(MISS, 0);
        java.util.Arrays.fill(WORST, 0);
    }

    /**
     * A predicted position due at a game tick, with the lead it was made at: either 20 or 40
     * ticks.
     */
    private record Due(long tick, Vec3 at, int ahead) {}

    /** Predictions awaiting their due tick, keyed by entity id. */
    private static final java.util.Map<Integer, java.util.List<Due>> DUE = new java.util.HashMap<>();

    /** Summed miss and count, one second ahead at [0, 1] and two seconds ahead at [2, 3];
     *  the worst miss for each is kept alongside. */
    private static final double[] MISS = new double[4];
    /**
     * Worst single miss, index 0 for the one-second lead and 1 for the two-second lead.
     */
    private static final double[] WORST = new double[2];

    /**
     * Scores every prediction for this entity whose tick has arrived, removing each one. A
     * prediction more than two ticks overdue is dropped unscored, because the entity's position
     * now no longer matches that tick. The miss is horizontal only. For example, predicted x 10, z
     * 5 against actual x 13, z 9 gives 5; at a 20-tick lead this adds 5 to MISS[0], 1 to MISS[1],
     * and raises WORST[0] to 5 if it was lower.
     */
    private static void check(LivingEntity e, long now) {
        java.util.List<Due> due = DUE.get(e.getId());
        if (due == null) return;
        java.util.Iterator<Due> it = due.iterator();
        while (it.hasNext()) {
            Due d = it.next();
            if (d.tick() > now) continue;
            it.remove();
            if (now - d.tick() > 2) continue;
            // Leads other than 20 are counted in the two-second slot.
            int k = d.ahead() == 20 ? 0 : 1;
            double miss = java.lang.Math.sqrt(java.lang.Math.pow(e.getX() - d.at().x, 2) + java.lang.Math.pow(e.getZ() - d.at().z, 2));
            MISS[k * 2] += miss;
            MISS[k * 2 + 1]++;
            WORST[k] = java.lang.Math.max(WORST[k], miss);
        }
    }

    private static void foresee(LivingEntity e, java.util.List<Vec3> route, long now) {
        // Remember where the route puts the mob in one and two seconds, to be
        // checked against where it actually stands.
        if (route.size() < 8) return;
        // route.get(3) is the point stamped 4*STEP = 20 ticks ahead, and route.get(7) is the one
        // stamped 40 ticks ahead. This is why at least eight points are required.
        java.util.List<Due> due = DUE.computeIfAbsent(e.getId(), id -> new java.util.ArrayList<>());
        // Pending lists stop growing past 40 entries, which bounds memory when checks fall behind
        // sends.
        if (due.size() > 40) return;
        due.add(new Due(now + 20, route.get(3), 20));
        due.add(new Due(now + 40, route.get(7), 40));
    }

    /** Timing and accuracy figures of the last send. */
    static java.util.Map<String, Object> debug() {
        // Milliseconds are rounded to two decimals: 1,234,567 ns divided by 10,000 gives 123.4567,
        // which rounds to 123, then divides by 100 to give 1.23. Each miss figure is the sum
        // divided by the count, or a dash before any prediction has been scored, so no value
        // handed to Map.of is null.
        return java.util.Map.of(
                "ms", Math.round(lastNanos / 10_000.0) / 100.0,
                "futures", lastFutures,
                "shadows", lastShadows,
                "plans", lastPlans,
                "missAt1s", MISS[1] == 0 ? "-" : String.format(java.util.Locale.ROOT, "%.2f avg %.2f worst over %d", MISS[0] / MISS[1], WORST[0], (int) MISS[1]),
                "missAt2s", MISS[3] == 0 ? "-" : String.format(java.util.Locale.ROOT, "%.2f avg %.2f worst over %d", MISS[2] / MISS[3], WORST[1], (int) MISS[3]));
    }

    /**
     * One forecast round for this player. It sweeps stale state now and then, gathers and orders
     * the nearby entities, scores and simulates each one within the budgets, sends the packet, and
     * records the figures for debug.
     */
    static void send(ServerPlayer p) {
        long began = System.nanoTime();
        long now = p.serverLevel().getGameTime();
        // Budgets are refilled per send, so an earlier send's use does not starve this one.
        shadows = SHADOWS;
        plans = PLANS;
        // Now and then drop stale samples and predictions.
        if (now - swept > 200) {
            swept = now;
            // Samples older than AHEAD are dropped, and so are samples stamped after now, which
            // can only happen if game time went backwards.
            SAMPLES.values().removeIf(s -> now - s.tick() > AHEAD || s.tick() > now);
            // The last entry of a list is the 40-tick prediction added after the 20-tick one, so
            // its tick is the latest. A list whose latest prediction is more than ROUTE ticks past
            // is discarded whole.
            DUE.values().removeIf(d -> d.isEmpty() || d.getLast().tick() < now - ROUTE);
        }
        java.util.List<LivingEntity> around = p.serverLevel().getEntitiesOfClass(LivingEntity.class,
            p.getBoundingBox().inflate(RANGE),
            e -> e != p && e.isAlive() && !e.isSpectator()
                && (e instanceof net.minecraft.world.entity.Mob || e instanceof Player));
        // Entities coming for the player first, then the nearest.
        around.sort(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(p) - (after(e, p) ? 1.0E5 : 0)));
        java.util.ArrayList<EyePackets.Future> futures = new java.util.ArrayList<>();
        for (LivingEntity e : around) {
            // Only futures that were produced count toward the 48 cap. Because of the sort, the
            // farthest bystanders are the ones cut.
            if (futures.size() >= 48) break;
            if (UNREADABLE.contains(e.getType())) continue;
            // Pending predictions are scored before simulate may add new ones for this entity.
            try {
                check(e, now);
                EyePackets.Future f = simulate(e, now);
                if (f != null) futures.add(f);
            } catch (RuntimeException ex) {
                UNREADABLE.add(e.getType());
                Guard.recovered("Demon Eyes (Eye of Foresight)", ex, p);
            }
        }
        // Sent even when the list is empty.
        PacketDistributor.sendToPlayer(p, new EyePackets.Futures(futures));
        // Timing covers the sweep, every simulation and the packet send.
        lastNanos = System.nanoTime() - began;
        lastFutures = futures.size();
        lastShadows = SHADOWS - shadows;
        lastPlans = PLANS - plans;
    }

    /** True when a mob targets the player, or another player looks straight at them. */
    private static boolean after(LivingEntity e, ServerPlayer p) {
        // A mob counts only through its target. A player counts when the direction to this
        // player's eyes lies within a cone whose cosine is 0.9, about 26 degrees around their
        // look. Any other entity counts as false.
        if (e instanceof net.minecraft.world.entity.Mob mob)
            return mob.getTarget() == p;
        return e instanceof Player o
            && o.getLookAngle().dot(p.getEyePosition().subtract(o.getEyePosition()).normalize()) > 0.9;
    }

    /** Measured motion now and at the previous sample. */
    private record Motion(Vec3 now, Vec3 before) {}

    /**
     * Per-tick motion measured from the stored sample when it is at most 12 ticks old, otherwise
     * the entity's own delta movement. For example, a sample at (0,64,0) on tick 100 and a
     * position of (1.2,64,0.6) on tick 104 give (0.3,0,0.15) per tick. The result also carries the
     * previous sample's motion as before, or the new motion when there was none.
     */
    private static Motion motion(LivingEntity e, long now) {
        Sample last = SAMPLES.get(e.getId());
        if (last != null && last.tick() == now)
            return new Motion(last.motion(), last.motion());
        Vec3 motion = last != null && now - last.tick() <= 12
            ? e.position().subtract(last.at()).scale(1.0 / (now - last.tick()))
            : e.getDeltaMovement();
        // More than 2 blocks per tick (squared length above 4) is treated as no motion at all.
        if (motion.lengthSqr() > 4) motion = Vec3.ZERO; // launched or warped — not a pace
        SAMPLES.put(e.getId(), new Sample(e.position(), now, motion));
        return new Motion(motion, last == null ? motion : last.motion());
    }

    /**
     * Builds an entity's Future from its route and acts, or returns null when it neither moves nor
     * acts. send only passes mobs and players, so the empty-list branch is for other living
     * entities. A mob route holds at most twelve points and a player route four. Acts are cut to
     * the first four in the order they were added.
     */
    private static EyePackets.Future simulate(LivingEntity e, long now) {
        java.util.ArrayList<EyePackets.Act> acts = new java.util.ArrayList<>();
        java.util.List<Vec3> route = e instanceof net.minecraft.world.entity.Mob mob
            ? mob(mob, motion(mob, now), acts)
            : e instanceof Player player ? player(player, acts) : java.util.List.of();
        // Only mob routes are remembered for accuracy scoring.
        if (e instanceof net.minecraft.world.entity.Mob) foresee(e, route, now);
        if (route.isEmpty() && acts.isEmpty()) return null;
        java.util.ArrayList<EyePackets.Point> points = new java.util.ArrayList<>();
        for (int i = 0; i < route.size() && points.size() < 16; i++)
            points.add(point(route.get(i), (i + 1) * STEP));
        return new EyePackets.Future(e.getId(), points,
            acts.size() > 4 ? java.util.List.copyOf(acts.subList(0, 4)) : acts);
    }

    private static java.util.List<Vec3> mob(net.minecraft.world.entity.Mob mob, Motion motion, java.util.List<EyePackets.Act> acts) {
        LivingEntity target = mob.getTarget();
        // A target that is dead, in another level or spectating is treated as no target.
        if (target != null && (!target.isAlive() || target.level() != mob.level() || target.isSpectator()))
            target = null;

        // Creepers are handled before any goal scan. Their course hunts whenever they have a
        // target, and the route is held at the tick their blast is predicted.
        if (mob instanceof net.minecraft.world.entity.monster.Creeper creeper) {
            Course course = course(mob, motion, target, target != null);
            return route(course, creeper(creeper, target, course, acts));
        }

        // Without a target, a non-creeper gets only a wandering route and no acts.
        if (target == null) return route(course(mob, motion, null, false), -1);

        int cooldown = 0;
        boolean melee = false;
        boolean ranged = false;
        // Only running goals are read. A melee goal supplies its cooldown, and each ranged kind
        // reads its own wait or charge through an accessor and may add a shot. The ranged helpers
        // return true whenever their goal runs, so melee is not assumed afterward.
        for (var wrapped : mob.goalSelector.getAvailableGoals()) {
            if (!wrapped.isRunning()) continue;
            var goal = wrapped.getGoal();
            if (goal instanceof net.minecraft.world.entity.ai.goal.MeleeAttackGoal) {
                melee = true;
                cooldown = ((EyeMeleeAccess) goal).arcana$meleeCooldown();
            } else if (goal instanceof net.minecraft.world.entity.ai.goal.RangedBowAttackGoal<?>) {
                ranged |= bow(mob, target, ((EyeBowAccess) goal).arcana$bowWait(), acts);
            } else if (goal instanceof net.minecraft.world.entity.ai.goal.RangedCrossbowAttackGoal<?>) {
                ranged |= held(mob, target, ((EyeCrossbowAccess) goal).arcana$crossbowWait(), acts);
            } else if (goal instanceof net.minecraft.world.entity.ai.goal.RangedAttackGoal) {
                ranged |= thrown(mob, target, ((EyeRangedAccess) goal).arcana$rangedWait(), acts);
            } else if (goal instanceof EyeGhastAccess ghast && mob instanceof net.minecraft.world.entity.monster.Ghast g) {
                ranged |= ghast(g, target, ghast.arcana$ghastCharge(), acts);
            } else if (goal instanceof EyeBlazeAccess blaze && mob instanceof net.minecraft.world.entity.monster.Blaze b) {
                ranged |= blaze(b, target, blaze.arcana$blazeStep(), blaze.arcana$blazeWait(), acts);
            }
        }
        // Evokers and wardens are checked whatever goals run. The warden's beam does not set
        // ranged, so a warden can still fall through to a melee strike.
        if (mob instanceof net.minecraft.world.entity.monster.Evoker evoker)
            ranged |= fangs(evoker, target, acts);
        if (mob instanceof net.minecraft.world.entity.monster.warden.Warden warden)
            boom(warden, target, acts);

        // Brain-driven mobs keep their attack cooldown as a memory.
        var brain = mob.getBrain();
        // The larger of the goal cooldown and the brain's cooldown memory is used.
        if (brain.hasMemoryValue(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_COOLING_DOWN))
            cooldown = java.lang.Math.max(cooldown, (int) brain.getTimeUntilExpiry(
                net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_COOLING_DOWN));

        // No attack goal running: judge by the held weapon, then by the kind of mob.
        if (!melee && !ranged) {
            // Passing -1 as the wait means a charged crossbow's shot is stamped -1, the same lead
            // aimed uses for its shot below. held reports true for a held bow or crossbow even
            // when it adds no shot, which blocks the melee guess.
            ranged |= held(mob, target, -1, acts);
            // These only shoot with a weapon in hand.
            boolean armsOnly = mob instanceof net.minecraft.world.entity.monster.AbstractSkeleton
                || mob instanceof net.minecraft.world.entity.monster.AbstractIllager
                || mob instanceof net.minecraft.world.entity.monster.piglin.AbstractPiglin
                || mob instanceof net.minecraft.world.entity.monster.Drowned;
            // A ranged mob of another kind that can see its target is given a straight shot from
            // its eyes.
            if (!ranged && mob instanceof net.minecraft.world.entity.monster.RangedAttackMob && !armsOnly
                && mob.hasLineOfSight(target)) {
                ranged = true;
                aimed(mob, target, -1, acts);
            }
            // Melee is assumed only when no shot was claimed and the mob has an attack damage
            // attribute above zero.
            melee = !ranged && mob.getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE)
                && mob.getAttributeValue(Attributes.ATTACK_DAMAGE) > 0;
        }
        // Only a melee mob's course chases its target; a shooter's course is built as if it were
        // not hunting.
        Course course = course(mob, motion, target, melee);
        return route(course, melee ? strike(mob, target, course, cooldown, acts) : -1);
    }

    /** Predicted positions, one per tick. */
    private record Course(java.util.List<Vec3> track) {
        Vec3 at(double ticks) {
            if (ticks <= 0) return track.getFirst();
            int i = (int) ticks;
            if (i >= track.size() - 1) return track.getLast();
            return track.get(i).lerp(track.get(i + 1), ticks - i);
        }
        /**
         * A single-position course has horizon 0, which makes route return empty.
         */
        int horizon() { return track.size() - 1; }
    }

    /** A mob's course: simulated for ground walkers while the budget lasts, else
     *  walked along its path, its wanted position, or its current motion. */
    private static Course course(net.minecraft.world.entity.Mob mob, Motion motion, LivingEntity prey, boolean hunting) {
        // Each Shadow costs one of the 16 simulations per send. Past that, ground walkers fall
        // back to the cheaper walk along points below.
        if (shadows > 0 && Shadow.walks(mob)) {
            shadows--;
            return new Course(new Shadow(mob, prey, hunting).run(ROUTE));
        }
        java.util.ArrayList<Vec3> points = new java.util.ArrayList<>();
        points.add(mob.position());
        // On the ground only the horizontal motion counts.
        boolean ground = mob.onGround() && !mob.isInWater() && !mob.isNoGravity();
        Vec3 way = ground ? new Vec3(motion.now().x, 0, motion.now().z) : motion.now();
        double going = way.length();
        double before = ground ? motion.before().horizontalDistance() : motion.before().length();
        // The measured speed is used when it is above 0.02 blocks per tick. If the mob has only
        // just stopped, 0.6 of wants is used; otherwise 0, which keeps it in place along the path.
        // For example, going 0.01, before 0.1 and wants 0.5 give a pace of 0.3.
        double pace = going > 0.02 ? going
            : before > 0.02 ? wants(mob) * 0.6 : 0;

        net.minecraft.world.level.pathfinder.Path path = mob.getNavigation().getPath();
        net.minecraft.world.entity.ai.control.MoveControl move = mob.getMoveControl();
        int horizon;
        if (path != null && !path.isDone()) {
            // Path nodes from the next unreached one, at most 63 besides the start.
            for (int i = path.getNextNodeIndex(); i < path.getNodeCount() && points.size() < 64; i++)
                points.add(path.getEntityPosAtNode(mob, i));
            horizon = ROUTE;
        } else if (move.hasWanted()) {
            // With no path, the move control's wanted point is the only waypoint.
            points.add(new Vec3(move.getWantedX(), move.getWantedY(), move.getWantedZ()));
            horizon = ROUTE;
        } else if (going > 0.02) {
            // Nothing steers it: carry the current motion until a block stops it.
            Vec3 from = mob.position().add(0, 0.5, 0);
            Vec3 to = from.add(way.normalize().scale(going * 20 + 0.5));
            net.minecraft.world.phys.BlockHitResult hit = mob.level().clip(new net.minecraft.world.level.ClipContext(
                from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, mob));
            points.add((hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? to : hit.getLocation())
                .subtract(0, 0.5, 0));
            pace = going;
            horizon = AHEAD / STEP;
        } else {
            // Nothing steers it and it is not moving, so the course is its current position alone.
            return new Course(java.util.List.of(mob.position()));
        }
        // Walk the points by distance, one pace per tick.
        java.util.ArrayList<Vec3> track = new java.util.ArrayList<>(horizon + 1);
        // Tick t lies pace*t blocks along the waypoints; a pace of 0.25 at t = 8 puts the mob 2
        // blocks along.
        for (int t = 0; t <= horizon; t++) track.add(along(points, pace * t));
        return new Course(track);
    }

    /** The place reached after walking this distance along the points. */
    private static Vec3 along(java.util.List<Vec3> points, double distance) {
        for (int i = 1; i < points.size(); i++) {
            Vec3 a = points.get(i - 1), b = points.get(i);
            double length = a.distanceTo(b);
            if (distance <= length)
                return length < 1.0E-6 ? b : a.add(b.subtract(a).scale(distance / length));
            distance -= length;
        }
        return points.getLast();
    }

    /** Rough walking pace from the mob's movement speed and speed modifier. */
    private static double wants(net.minecraft.world.entity.Mob mob) {
        if (!mob.getAttributes().hasAttribute(Attributes.MOVEMENT_SPEED)) return 0;
        double speed = mob.getMoveControl().getSpeedModifier() * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // The product of speed modifier and movement speed is squared, divided by 0.454 and
        // clamped to between 0 and 1. For example, 0.25 gives about 0.138.
        return Math.clamp(speed * speed / 0.454, 0, 1);
    }

    /** The course every step, held at the stop tick when there is one; empty
     *  when the mob does not move. */
    private static java.util.List<Vec3> route(Course course, int stop) {
        // Samples the course at ticks 5, 10 and so on, up to the smaller of ROUTE and the horizon.
        // With a stop tick, later samples are held at the stop; with stop 12, tick 15 samples
        // at(12). The route counts as moving only if some sample lies more than 0.1 block (0.01
        // squared) from the start.
        java.util.ArrayList<Vec3> route = new java.util.ArrayList<>();
        Vec3 start = course.at(0);
        boolean moves = false;
        for (int t = STEP; t <= Math.min(ROUTE, course.horizon()); t += STEP) {
            Vec3 at = course.at(stop >= 0 ? Math.min(t, stop) : t);
            moves |= at.distanceToSqr(start) > 0.01;
            route.add(at);
        }
        return moves ? route : java.util.List.of();
    }

    /** A tick-by-tick copy of a ground mob's path following, steering and movement. */
    private static final class Shadow {
        /** Air friction, also applied on top of the block's friction on the ground. */
        private static final float FRICTION = 0.91F;

        /**
         * The Shadow reads the mob's world and attributes but only changes its own fields.
         */
        private final net.minecraft.world.entity.Mob mob;
        private final Level level;
        private final LivingEntity prey;
        /**
         * Chasing the prey; never true without prey.
         */
        private final boolean hunting;
        /** Moving on its own input, with no path and no prey to chase. */
        private final boolean strafing;
        /**
         * Forward input used whenever it steers: the speed modifier times the movement speed.
         */
        private final double walk;

        /**
         * The path being followed. follow advances it, and it becomes null once done.
         */
        private net.minecraft.world.level.pathfinder.Path path;

        /**
         * Position, velocity and box move together in move.
         */
        private Vec3 pos;
        private Vec3 v;
        private net.minecraft.world.phys.AABB box;
        private float yRot;
        /**
         * Sideways and forward input and current speed, seeded from the mob and overwritten by
         * steer.
         */
        private float xxa, zza, speed;
        private boolean onGround, jump;
        /**
         * Ticks before another jump is allowed; a jump sets it to 10.
         */
        private int noJumpDelay;

        static boolean walks(net.minecraft.world.entity.Mob mob) {
            // Only plain ground walkers are simulated.
            return mob.getNavigation() instanceof net.minecraft.world.entity.ai.navigation.GroundPathNavigation
                && !mob.isNoGravity() && !mob.isInWater() && !mob.isInLava()
                && !mob.isPassenger() && !mob.isVehicle()
                && mob.getAttributes().hasAttribute(Attributes.MOVEMENT_SPEED);
        }

        Shadow(net.minecraft.world.entity.Mob mob, LivingEntity prey, boolean hunting) {
            // Snapshot of the mob at this moment; nothing later reads the mob's changing state
            // except its size, step height, attributes and the path helper.
            this.mob = mob;
            this.level = mob.level();
            this.prey = prey;
            this.hunting = hunting && prey != null;
            this.pos = mob.position();
            this.v = mob.getDeltaMovement();
            this.box = mob.getBoundingBox();
            this.yRot = mob.getYRot();
            this.onGround = mob.onGround();
            this.walk = mob.getMoveControl().getSpeedModifier()
                * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
            net.minecraft.world.level.pathfinder.Path current = mob.getNavigation().getPath();
            net.minecraft.world.level.pathfinder.Path way = current != null && !current.isDone()
                ? current.copy() : null;
            // Re-plan when there is no path or it no longer ends at the prey.
            if (this.hunting && (way == null || stale(way))) {
                net.minecraft.world.level.pathfinder.Path fresh = plan();
                if (fresh != null && !fresh.isDone()) way = fresh;
            }
            this.path = way;
            this.xxa = mob.xxa;
            this.zza = mob.zza;
            this.speed = mob.getSpeed();
            // Strafing means moving on the mob's own input with neither a path nor a chase. Such a
            // mob keeps its input each tick and only turns toward any prey.
            this.strafing = way == null && !this.hunting
                && (java.lang.Math.abs(xxa) > 0.001 || java.lang.Math.abs(zza) > 0.001);
        }

        private boolean stale(net.minecraft.world.level.pathfinder.Path way) {
            net.minecraft.world.level.pathfinder.Node end = way.getEndNode();
            // A path is stale when it has no end node or its end's bottom centre lies more than 2
            // blocks (4 squared) from the prey.
            return end == null || prey.distanceToSqr(end.x + 0.5, end.y, end.z + 0.5) > 4;
        }

        private net.minecraft.world.level.pathfinder.Path plan() {
            // Plans are capped at six per send across all shadows; past that, the stale path or
            // none is used.
            if (plans <= 0) return null;
            plans--;
            float range = (float) mob.getAttributeValue(Attributes.FOLLOW_RANGE);
            // The search region is a cube reaching the follow range plus 8 blocks from the mob's
            // block, so a path up to the follow range long fits inside it.
            int reach = (int) range + 8;
            BlockPos from = mob.blockPosition();
            var region = new net.minecraft.world.level.PathNavigationRegion(level,
                from.offset(-reach, -reach, -reach), from.offset(reach, reach, reach));
            return ((EyePathAccess) mob.getNavigation()).arcana$pathFinder()
                .findPath(region, mob, java.util.Set.of(prey.blockPosition()), range, 1, 1.0F);
        }

        /** Simulates up to this many ticks, ending early once the body has settled. */
        List<Vec3> run(int ticks) {
            // track[0] is the start and each tick appends one position. The run ends early once
            // nothing drives the body and it has stood on the ground with under 0.001 horizontal
            // speed for three ticks in a row. So a resting mob returns four positions, enough for
            // a one-point-per-tick Course.
            java.util.ArrayList<Vec3> track = new java.util.ArrayList<>(ticks + 1);
            track.add(pos);
            int still = 0;
            for (int t = 1; t <= ticks; t++) {
                tick();
                track.add(pos);
                // Nothing left to do and at rest on the ground for three ticks: done.
                boolean going = path != null || strafing || hunting && !reached();
                if (!going && onGround && v.horizontalDistanceSqr() < 1.0E-6) {
                    if (++still >= 3) return track;
                } else still = 0;
            }
            return track;
        }

        /**
         * One tick runs in this order: advance the path, choose a point to head for, steer or turn
         * or drop the input, maybe jump, then move. Input is scaled by 0.98 before travel.
         */
        private void tick() {
            Vec3 wanted = null;
            if (path != null) {
                follow();
                if (path.isDone()) path = null;
                else wanted = path.getNextEntityPos(mob);
            }
            // Past the path's end, head straight for the prey.
            if (wanted == null && hunting && !reached()) wanted = prey.position();
            if (wanted != null) steer(wanted);
            else if (strafing) {
                if (prey != null) yRot = rotlerp(yRot, facing(prey.position()), 30);
            } else {
                xxa = 0;
                zza = 0;
            }
            // A jump needs ground contact and an expired delay. It replaces only the vertical
            // velocity.
            if (noJumpDelay > 0) noJumpDelay--;
            if (jump && onGround && noJumpDelay == 0) {
                v = new Vec3(v.x, jumpPower(), v.z);
                noJumpDelay = 10;
            }
            // The jump request lasts one tick, so steer must ask again each tick.
            jump = false;
            travel(xxa * 0.98F, zza * 0.98F);
        }

        /** Advances the path the way path navigation does, doors left aside. */
        private void follow() {
            // Arrival tolerance is half the width for bodies wider than 0.75, else 0.75 minus half
            // the width. A width of 0.6 gives 0.45, measured to the node's block centre with under
            // 1 block vertically.
            float width = mob.getBbWidth();
            float reach = width > 0.75F ? width / 2.0F : 0.75F - width / 2.0F;
            BlockPos next = path.getNextNodePos();
            boolean there = java.lang.Math.abs(pos.x - (next.getX() + 0.5)) < reach
                && java.lang.Math.abs(pos.z - (next.getZ() + 0.5)) < reach
                && java.lang.Math.abs(pos.y - next.getY()) < 1.0;
            if (there || corner()) path.advance();
        }

        /** Whether to skip to the following node, as path navigation does. */
        private boolean corner() {
            // A node is skipped only when another follows it, it is not a danger or door node, it
            // lies within 2 blocks, and either the node after it is nearer or this one is within
            // about 0.7 blocks (0.5 squared). The node after must also point back past it, meaning
            // a negative dot product between the two directions.
            int i = path.getNextNodeIndex();
            if (i + 1 >= path.getNodeCount()) return false;
            net.minecraft.world.level.pathfinder.PathType type = path.getNextNode().type;
            if (type == net.minecraft.world.level.pathfinder.PathType.DANGER_FIRE
                || type == net.minecraft.world.level.pathfinder.PathType.DANGER_OTHER
                || type == net.minecraft.world.level.pathfinder.PathType.WALKABLE_DOOR)
                return false;
            Vec3 node = Vec3.atBottomCenterOf(path.getNextNodePos());
            if (!pos.closerThan(node, 2)) return false;
            Vec3 toNode = node.subtract(pos);
            Vec3 toAfter = Vec3.atBottomCenterOf(path.getNodePos(i + 1)).subtract(pos);
            double near = toNode.lengthSqr();
            double after = toAfter.lengthSqr();
            if (!(after < near) && !(near < 0.5)) return false;
            return toAfter.normalize().dot(toNode.normalize()) < 0;
        }

        /** [ai.control.MoveControl#tick], for the solid ground this runs only on. */
        private void steer(Vec3 wanted) {
            // Stops the input when the wanted point is practically reached.
            double dx = wanted.x - pos.x;
            double dz = wanted.z - pos.z;
            double dy = wanted.y - pos.y;
            if (dx * dx + dy * dy + dz * dz < 2.5000003E-7) {
                xxa = 0;
                zza = 0;
                return;
            }
            // Turns at most 90 degrees a tick, then pushes forward at the walking speed with no
            // sideways input.
            yRot = rotlerp(yRot, facing(wanted), 90.0F);
            speed = (float) walk;
            xxa = 0;
            zza = speed;
            BlockPos at = BlockPos.containing(pos);
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(at);
            net.minecraft.world.phys.shapes.VoxelShape shape = state.getCollisionShape(level, at);
            // It jumps when the point is higher than it can step and horizontally within its width
            // (at least 1, compared against the squared distance). It also jumps when it stands
            // inside a collision shape below that shape's top, unless the block is a door or
            // fence.
            if (dy > mob.maxUpStep() && dx * dx + dz * dz < java.lang.Math.max(1.0F, mob.getBbWidth())
                || !shape.isEmpty() && pos.y < shape.max(net.minecraft.core.Direction.Axis.Y) + at.getY()
                    && !state.is(net.minecraft.tags.BlockTags.DOORS)
                    && !state.is(net.minecraft.tags.BlockTags.FENCES))
                jump = true;
        }

        /** Walking movement on the ground or in the air; no fluids. */
        private void travel(float strafe, float forward) {
            // Friction comes from the block beneath. On the ground the velocity kept is grip times
            // 0.91, so grip 0.6 keeps 0.546; in the air only 0.91 is kept. Ground push divides by
            // grip cubed, so a lower-grip block gives a larger push alongside less friction loss.
            // Input is added before the move, and friction and gravity apply after it.
            BlockPos below = beneath();
            float grip = level.getBlockState(below).getFriction(level, below, mob);
            float keep = onGround ? grip * FRICTION : FRICTION;
            double push = onGround
                ? speed * (0.21600002F / (grip * grip * grip))
                : 0.019999999552965164;
            v = v.add(input(strafe, forward, push, yRot));
            move();
            v = new Vec3(v.x * keep, (v.y - mob.getGravity()) * 0.98F, v.z * keep);
        }

        /** Moves the body with collisions, like Entity#move does for walking. */
        private void move() {
            // A blocked axis has its velocity zeroed. The body counts as on the ground only when a
            // downward move was stopped. Horizontal velocity is then scaled by the speed factor of
            // the block it is in or on.
            Vec3 moved = collide(v);
            boolean blockedX = !net.minecraft.util.Mth.equal(v.x, moved.x);
            boolean blockedZ = !net.minecraft.util.Mth.equal(v.z, moved.z);
            // The vertical check is exact, while the horizontal checks use Mth.equal's tolerance.
            boolean blockedY = v.y != moved.y;
            onGround = blockedY && v.y < 0;
            pos = pos.add(moved);
            box = box.move(moved);
            v = new Vec3(
                blockedX ? 0 : v.x,
                blockedY ? 0 : v.y,
                blockedZ ? 0 : v.z);
            float slow = slowing();
            v = v.multiply(slow, 1.0, slow);
        }

        private Vec3 collide(Vec3 move) {
            java.util.List<net.minecraft.world.phys.shapes.VoxelShape> none = java.util.List.of();
            // A zero move skips collision entirely.
            Vec3 moved = move.lengthSqr() == 0 ? move
                : Entity.collideBoundingBox(mob, move, box, level, none);
            boolean blockedX = move.x != moved.x;
            boolean blockedY = move.y != moved.y;
            boolean blockedZ = move.z != moved.z;
            float step = mob.maxUpStep();
            // A step-up is tried only when a step height exists, the body is grounded or landing,
            // and a horizontal axis was blocked. It compares moving up and across at once with
            // lifting first and then moving across, keeps the farther horizontal result, and uses
            // it only if it beats the plain move. The body is then lowered by what it rose beyond
            // the original vertical move.
            if (step > 0.0F && (onGround || blockedY && move.y < 0.0) && (blockedX || blockedZ)) {
                Vec3 up = Entity.collideBoundingBox(mob, new Vec3(move.x, step, move.z), box, level, none);
                Vec3 lift = Entity.collideBoundingBox(mob, new Vec3(0, step, 0),
                    box.expandTowards(move.x, 0, move.z), level, none);
                if (lift.y < step) {
                    Vec3 over = Entity.collideBoundingBox(mob, new Vec3(move.x, 0.0, move.z),
                        box.move(lift), level, none).add(lift);
                    if (over.horizontalDistanceSqr() > up.horizontalDistanceSqr()) up = over;
                }
                if (up.horizontalDistanceSqr() > moved.horizontalDistanceSqr())
                    return up.add(Entity.collideBoundingBox(mob, new Vec3(0.0, -up.y + move.y, 0.0),
                        box.move(up), level, none));
            }
            return moved;
        }

        private BlockPos beneath() {
            // Just over half a block below the box bottom, which picks the block under the feet.
            return BlockPos.containing(pos.x, box.minY - 0.500001, pos.z);
        }

        /** Speed factor of the block the body stands in, else of the block beneath. */
        private float slowing() {
            // A factor other than 1, or water or a bubble column, decides from the block the body
            // is in; otherwise the block beneath decides.
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(BlockPos.containing(pos));
            float factor = state.getBlock().getSpeedFactor();
            if (state.is(net.minecraft.world.level.block.Blocks.WATER)
                || state.is(net.minecraft.world.level.block.Blocks.BUBBLE_COLUMN)
                || factor != 1.0F)
                return factor;
            return level.getBlockState(beneath()).getBlock().getSpeedFactor();
        }

        private double jumpPower() {
            // Same choice as slowing: the block the body is in, unless its factor is 1, in which
            // case the block beneath. The jump strength attribute is scaled by that factor and
            // jump boost is added.
            float factor = level.getBlockState(BlockPos.containing(pos)).getBlock().getJumpFactor();
            if (factor == 1.0F)
                factor = level.getBlockState(beneath()).getBlock().getJumpFactor();
            return mob.getAttributeValue(Attributes.JUMP_STRENGTH) * factor + mob.getJumpBoostPower();
        }

        /** Whether the prey is within melee reach. */
        private boolean reached() {
            // Uses REACH like strike does, so the chase ends where a strike would land.
            return box.inflate(REACH, 0, REACH).intersects(prey.getHitbox());
        }

        /** The yaw that faces the given point. */
        private float facing(Vec3 at) {
            // Yaw with 0 facing +z. A point straight along +z gives atan2 of 90 degrees, minus 90,
            // which is 0.
            return (float) (net.minecraft.util.Mth.atan2(at.z - pos.z, at.x - pos.x)
                * (180.0 / java.lang.Math.PI)) - 90.0F;
        }

        /** Movement input turned into velocity, like Entity#moveRelative. */
        private static Vec3 input(float strafe, float forward, double amount, float yRot) {
            // Input longer than 1 is scaled down to length 1, then scaled by amount and rotated by
            // yaw. At yaw 0, forward 1 and amount 0.1 give (0, 0, 0.1).
            double length = strafe * strafe + forward * forward;
            if (length < 1.0E-7) return Vec3.ZERO;
            double scale = (length > 1.0 ? 1.0 / java.lang.Math.sqrt(length) : 1.0) * amount;
            double x = strafe * scale;
            double z = forward * scale;
            double sin = net.minecraft.util.Mth.sin(yRot * 0.017453292F);
            double cos = net.minecraft.util.Mth.cos(yRot * 0.017453292F);
            return new Vec3(x * cos - z * sin, 0, z * cos + x * sin);
        }

        private static float rotlerp(float from, float to, float most) {
            // Turns along the shorter way by at most most degrees and keeps the result within 0 to
            // 360. From 350 toward 10 the wrapped difference is 20, so it reaches 370, which
            // becomes 10.
            float turned = from + net.minecraft.util.Mth.clamp(
                net.minecraft.util.Mth.wrapDegrees(to - from), -most, most);
            return turned < 0 ? turned + 360.0F : turned > 360.0F ? turned - 360.0F : turned;
        }
    }

    /** The first tick the course brings the target into reach, with the strike
     *  act held back by any cooldown; -1 when it never does. */
    private static int strike(net.minecraft.world.entity.Mob mob, LivingEntity target, Course course, int cooldown, java.util.List<EyePackets.Act> acts) {
        // Moves the mob's current box along the course tick by tick and tests its inflated box
        // against the target's hitbox. The act waits for the larger of the reach tick and the
        // cooldown; with reach at 12 and cooldown 18 it is stamped 18. No act is added when that
        // lead exceeds AHEAD, but the reach tick is still returned so the route halts there.
        AABB box = mob.getBoundingBox();
        AABB hit = target.getHitbox();
        for (int t = 0; t <= AHEAD; t++) {
            Vec3 at = course.at(t);
            if (box.move(at.subtract(mob.position())).inflate(REACH, 0, REACH).intersects(hit)) {
                int in = java.lang.Math.max(t, cooldown);
                double damage = mob.getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE)
                    ? mob.getAttributeValue(Attributes.ATTACK_DAMAGE) : 0;
                if (in <= AHEAD) acts.add(act(STRIKE, in, target, at, damage, java.util.List.of()));
                return t;
            }
        }
        return -1;
    }

    /** The creeper's blast: now if it is already swelling or ignited, else once
     *  the course brings it within three blocks of the target. */
    private static int creeper(net.minecraft.world.entity.monster.Creeper creeper, LivingEntity target, Course course, java.util.List<EyePackets.Act> acts) {
        // A powered creeper doubles the blast radius read from it.
        EyeFuseAccess fuse = (EyeFuseAccess) creeper;
        int length = fuse.arcana$fuseLength();
        int swell = fuse.arcana$fuseSwell();
        double radius = fuse.arcana$fuseRadius() * (creeper.isPowered() ? 2 : 1);
        // Already swelling or ignited: the blast is due when the fuse runs out, at its current
        // position. It returns 0, so the route holds at the start and comes out empty.
        if (creeper.getSwellDir() > 0 || creeper.isIgnited()) {
            acts.add(act(BLAST, java.lang.Math.max(0, length - swell), target, creeper.position(), radius, java.util.List.of()));
            return 0;
        }
        if (target == null) return -1;
        for (int t = 0; t <= AHEAD; t++) {
            Vec3 at = course.at(t);
            if (at.distanceToSqr(target.position()) < 3 * 3) {
                // Swell already built up while approaching shortens the fuse. With length 30,
                // swell 0 and contact at tick 10, the blast is due at tick 40.
                int in = t + length - java.lang.Math.max(0, swell - t);
                if (in <= AHEAD) acts.add(act(BLAST, in, target, at, radius, java.util.List.of()));
                return t;
            }
        }
        return -1;
    }

    /**
     * Claims a ranged attack even without sight, so melee is not assumed, but adds no shot then. A
     * bow being drawn fires after 20 ticks of drawing; otherwise the goal's wait, at least 1, is
     * followed by a 20-tick draw.
     */
    private static boolean bow(net.minecraft.world.entity.Mob mob, LivingEntity target, int wait, java.util.List<EyePackets.Act> acts) {
        if (!mob.hasLineOfSight(target)) return true;
        int in = mob.isUsingItem()
            ? java.lang.Math.max(0, 20 - mob.getTicksUsingItem())
            : java.lang.Math.max(1, wait) + 20;
        if (in <= AHEAD) shot(mob, target, in, 1.6, 0, 0.05, 0.99, 0, acts);
        return true;
    }

    /** A shot from a drawn bow, a charging crossbow or a charged one; false when
     *  the mob holds no such weapon. */
    private static boolean held(net.minecraft.world.entity.Mob mob, LivingEntity target, int wait, java.util.List<EyePackets.Act> acts) {
        net.minecraft.world.item.ItemStack use = mob.getUseItem();
        int in;
        if (mob.isUsingItem() && use.getItem() instanceof net.minecraft.world.item.BowItem)
            in = java.lang.Math.max(0, 20 - mob.getTicksUsingItem());
        else if (mob.isUsingItem() && use.getItem() instanceof net.minecraft.world.item.CrossbowItem)
            in = java.lang.Math.max(0, net.minecraft.world.item.CrossbowItem.getChargeDuration(use, mob) - mob.getTicksUsingItem()) + 30;
        else if (charged(mob))
            in = wait > 0 ? wait : -1;
        else
            return mob.getMainHandItem().getItem() instanceof net.minecraft.world.item.CrossbowItem
                || mob.getMainHandItem().getItem() instanceof net.minecraft.world.item.BowItem;
        // A shot is added only within AHEAD and with sight; a lead of -1 also passes.
        if (in <= AHEAD && mob.hasLineOfSight(target))
            shot(mob, target, in, 1.6, 0, 0.05, 0.99, 0, acts);
        return true;
    }

    /**
     * Either hand may hold the charged crossbow.
     */
    private static boolean charged(net.minecraft.world.entity.Mob mob) {
        for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values())
            if (mob.getItemInHand(hand).getItem() instanceof net.minecraft.world.item.CrossbowItem
                && net.minecraft.world.item.CrossbowItem.isCharged(mob.getItemInHand(hand)))
                return true;
        return false;
    }

    /** A shot from a ranged attack goal, flown as the kind of mob throws it. */
    private static boolean thrown(net.minecraft.world.entity.Mob mob, LivingEntity target, int wait, java.util.List<EyePackets.Act> acts) {
        // A wait of zero or less adds nothing but still claims a ranged attack.
        if (wait <= 0) return true;
        if (wait <= AHEAD && mob.hasLineOfSight(target)) {
            // Flight values differ by kind: a drowned with a trident and a snow golem use speed
            // 1.6 and a witch 0.75, with gravity 0.05 except the golem's 0.03. Other kinds get a
            // straight line from the eyes.
            boolean trident = mob instanceof net.minecraft.world.entity.monster.Drowned
                && mob.getMainHandItem().getItem() instanceof net.minecraft.world.item.TridentItem;
            if (trident) shot(mob, target, wait, 1.6, 0, 0.05, 0.99, 0, acts);
            else if (mob instanceof net.minecraft.world.entity.monster.Witch)
                shot(mob, target, wait, 0.75, 0, 0.05, 0.99, 0, acts);
            else if (mob instanceof net.minecraft.world.entity.animal.SnowGolem)
                shot(mob, target, wait, 1.6, 0, 0.03, 0.99, 0, acts);
            else aimed(mob, target, wait, acts);
        }
        return true;
    }

    /** The ghast's fireball, due once the charge reaches twenty. */
    private static boolean ghast(net.minecraft.world.entity.monster.Ghast ghast, LivingEntity target, int charge, java.util.List<EyePackets.Act> acts) {
        // A charge already past 20 gives a negative lead and no shot.
        int in = 20 - charge;
        if (in >= 0 && in <= AHEAD && ghast.hasLineOfSight(target)) {
            Vec3 look = ghast.getViewVector(1.0F);
            // Starts 4 blocks along the ghast's horizontal view and half a block above its middle,
            // aimed at the target's middle. The push keeps adding speed along the launch direction
            // while drag 0.95 slows it. The blast size is the ghast's explosion power.
            Vec3 from = new Vec3(ghast.getX() + look.x * 4.0, ghast.getY(0.5) + 0.5, ghast.getZ() + look.z * 4.0);
            Vec3 to = new Vec3(target.getX(), target.getY(0.5), target.getZ());
            Vec3 velocity = to.subtract(from).normalize().scale(0.1);
            launch(ghast, target, in, from, velocity, 0.1, 0, 0.95, ghast.getExplosionPower(), acts);
        }
        return true;
    }

    /** The next fireball of a blaze's burst, a longer wait before the burst starts. */
    private static boolean blaze(net.minecraft.world.entity.monster.Blaze blaze, LivingEntity target, int step, int wait, java.util.List<EyePackets.Act> acts) {
        // Nothing is added after the fourth step, within 2 blocks (4 squared) of the target, or
        // without sight.
        if (step >= 4 || blaze.distanceToSqr(target) < 4 || !blaze.hasLineOfSight(target)) return true;
        // Step 0 adds 60 ticks to the wait before the first fireball of a burst.
        int in = step == 0 ? java.lang.Math.max(0, wait) + 60 : java.lang.Math.max(0, wait);
        if (in > AHEAD) return true;
        Vec3 from = new Vec3(blaze.getX(), blaze.getY(0.5) + 0.5, blaze.getZ());
        Vec3 to = new Vec3(target.getX(), target.getY(0.5), target.getZ());
        Vec3 velocity = to.subtract(from).normalize().scale(0.1);
        launch(blaze, target, in, from, velocity, 0.1, 0, 0.95, 0, acts);
        return true;
    }

    /** Where an evoker's fangs rise while it casts the fang spell. */
    private static boolean fangs(net.minecraft.world.entity.monster.Evoker evoker, LivingEntity target, java.util.List<EyePackets.Act> acts) {
        // Returns false unless the evoker is casting the fang spell, so a different spell does not
        // block the melee fallback.
        if (!evoker.isCastingSpell()
            || evoker.getEntityData().get(EyeSpellAccess.arcana$spellData()) != FANG_SPELL)
            return false;
        // Fangs are stamped 8 ticks after the spell's ticks beyond 20 run out.
        int warmup = java.lang.Math.max(0, ((EyeSpellAccess) evoker).arcana$spellTicks() - 20);
        Level level = evoker.level();
        double low = java.lang.Math.min(target.getY(), evoker.getY());
        double high = java.lang.Math.max(target.getY(), evoker.getY()) + 1.0;
        float angle = (float) net.minecraft.util.Mth.atan2(target.getZ() - evoker.getZ(), target.getX() - evoker.getX());
        java.util.ArrayList<EyePackets.Point> marks = new java.util.ArrayList<>();
        // A near target gets two rings around the caster, a far one a line toward it.
        if (evoker.distanceToSqr(target) < 9) {
            for (int i = 0; i < 5; i++) {
                float a = angle + i * 3.1415927F * 0.4F;
                marks.add(point(ground(level, evoker.getX() + Mth.cos(a) * 1.5,
                    evoker.getZ() + Mth.sin(a) * 1.5, low, high), 0));
            }
            for (int i = 0; i < 8; i++) {
                float a = angle + i * 3.1415927F * 2.0F / 8 + 1.2566371F;
                marks.add(point(ground(level, evoker.getX() + Mth.cos(a) * 2.5,
                    evoker.getZ() + Mth.sin(a) * 2.5, low, high), 3));
            }
        } else for (int line = 0; line < 16; line++) {
            double d = 1.25 * (line + 1);
            marks.add(point(ground(level, evoker.getX() + Mth.cos(angle) * d,
                evoker.getZ() + Mth.sin(angle) * d, low, high), line));
        }
        acts.add(act(FANGS, warmup + 8, target, target.position(), 6.0, marks));
        return true;
    }

    /** The floor a fang stands on, searched downward from high; low when none is found. */
    private static Vec3 ground(Level level, double x, double z, double low, double high) {
        // Steps down from high to one block below the lower of the two heights. The first block
        // with a sturdy top face puts the fang on top of it; if none is found, low is used.
        BlockPos pos = BlockPos.containing(x, high, z);
        while (pos.getY() >= Mth.floor(low) - 1) {
            BlockPos below = pos.below();
            if (level.getBlockState(below).isFaceSturdy(level, below, net.minecraft.core.Direction.UP))
                return new Vec3(x, pos.getY(), z);
            pos = below;
        }
        return new Vec3(x, low, z);
    }

    private static void boom(net.minecraft.world.entity.monster.warden.Warden warden, LivingEntity target, java.util.List<EyePackets.Act> acts) {
        var brain = warden.getBrain();
        // Only a warden holding the sonic boom sound delay memory gets a beam, due when that
        // memory expires. It is drawn from the warden's chest attachment to the target's eyes.
        if (!brain.hasMemoryValue(net.minecraft.world.entity.ai.memory.MemoryModuleType.SONIC_BOOM_SOUND_DELAY)) return;
        int in = (int) brain.getTimeUntilExpiry(net.minecraft.world.entity.ai.memory.MemoryModuleType.SONIC_BOOM_SOUND_DELAY);
        Vec3 from = warden.position().add(warden.getAttachments()
            .get(net.minecraft.world.entity.EntityAttachment.WARDEN_CHEST, 0, warden.getYRot()));
        Vec3 to = target.getEyePosition();
        acts.add(act(BEAM, in, target, to, 10.0, java.util.List.of(point(from, 0), point(to, 0))));
    }

    /** A straight shot from the mob's eyes at the target's middle. */
    private static void aimed(net.minecraft.world.entity.Mob mob, LivingEntity target, int in, java.util.List<EyePackets.Act> acts) {
        // Speed 1.5 with no gravity, push or drag, from the eyes to the target's middle. The act's
        // position is where the line stopped.
        Vec3 from = mob.getEyePosition();
        Vec3 to = new Vec3(target.getX(), target.getY(0.5), target.getZ());
        java.util.List<EyePackets.Point> line = fly(mob, target, from, to.subtract(from).normalize().scale(1.5), 0, 0, 1.0);
        acts.add(act(SHOT, in, target, pos(line.getLast()), 0.0, line));
    }

    private static void shot(net.minecraft.world.entity.Mob shooter, LivingEntity target, int in,
                             double speed, double push, double gravity, double drag, double blast,
                             java.util.List<EyePackets.Act> acts) {
        // Starts 0.1 below the shooter's eyes and aims at a third of the target's height, lifted
        // by 0.2 times the horizontal distance. With 10 blocks across and no height difference,
        // the direction is (10, 2, 0) normalised, then scaled to speed.
        Vec3 from = new Vec3(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ());
        double dx = target.getX() - from.x;
        double dz = target.getZ() - from.z;
        double dy = target.getY(0.3333333333333333) - from.y;
        Vec3 velocity = new Vec3(dx, dy + java.lang.Math.sqrt(dx * dx + dz * dz) * 0.2, dz)
            .normalize().scale(speed);
        launch(shooter, target, in, from, velocity, push, gravity, drag, blast, acts);
    }

    private static void launch(Entity shooter, LivingEntity target, int in, Vec3 from, Vec3 velocity,
                               double push, double gravity, double drag, double blast,
                               java.util.List<EyePackets.Act> acts) {
        // The act's position is the last point of the flight, whether that is a hit or the
        // flight's limit.
        java.util.List<EyePackets.Point> line = fly(shooter, target, from, velocity, push, gravity, drag);
        acts.add(act(SHOT, in, target, pos(line.getLast()), blast, line));
    }

    /** Steps a projectile tick by tick until it hits a block or a body. */
    private static java.util.List<EyePackets.Point> fly(Entity shooter, LivingEntity prey, Vec3 from, Vec3 velocity,
                                      double push, double gravity, double drag) {
        // Flies at most 120 ticks or 48 points. Each step is clipped to the first block collider,
        // and only that clipped segment is tested against bodies, so a wall stops the shot before
        // a body behind it. Velocity is updated after the step: push is added along the launch
        // direction, then drag scales it, then gravity is subtracted.
        Level level = shooter.level();
        java.util.ArrayList<EyePackets.Point> line = new java.util.ArrayList<>();
        line.add(point(from, 0));
        Vec3 at = from;
        Vec3 v = velocity;
        Vec3 drive = velocity.normalize().scale(push);
        for (int tick = 1; tick <= 120 && line.size() < 48; tick++) {
            Vec3 next = at.add(v);
            BlockHitResult block = level.clip(new ClipContext(at, next,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
            if (block.getType() != HitResult.Type.MISS) next = block.getLocation();
            Vec3 struck = struck(level, shooter, prey, at, next);
            if (struck != null) {
                line.add(point(struck, tick));
                break;
            }
            line.add(point(next, tick));
            if (block.getType() != HitResult.Type.MISS) break;
            at = next;
            v = v.add(drive).scale(drag).add(0, -gravity, 0);
        }
        return line;
    }

    /** Where the segment hits the prey when one is named, otherwise the nearest
     *  living body it hits. */
    private static Vec3 struck(Level level, Entity shooter, LivingEntity prey, Vec3 a, Vec3 b) {
        // With a named prey, only the prey's box, grown by 0.3, can stop the shot, and other
        // bodies are passed through. Without one, the nearest living body hit along the segment,
        // other than the shooter, stops it.
        if (prey != null) {
            return prey.getBoundingBox().inflate(0.3).clip(a, b).orElse(null);
        }
        Vec3 best = null;
        double nearest = Double.MAX_VALUE;
        for (Entity e : level.getEntities(shooter, new AABB(a, b).inflate(1.0),
                e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator())) {
            java.util.Optional<Vec3> hit = e.getBoundingBox().inflate(0.3).clip(a, b);
            if (hit.isPresent() && hit.get().distanceToSqr(a) < nearest) {
                nearest = hit.get().distanceToSqr(a);
                best = hit.get();
            }
        }
        return best;
    }

    private static java.util.List<Vec3> player(Player player, java.util.List<EyePackets.Act> acts) {
        Level level = player.level();
        java.util.ArrayList<Vec3> route = new java.util.ArrayList<>();
        // Projects the known movement for 20 ticks. A blocked step keeps the player in place
        // without changing velocity. A player who is flying, gliding, swimming or has ground under
        // the next spot loses vertical speed; otherwise gravity and drag apply. One position is
        // kept every STEP ticks, giving four.
        Vec3 v = player.getKnownMovement();
        Vec3 at = player.position();
        boolean floats = player.getAbilities().flying || player.isFallFlying() || player.isInWater();
        if (v.lengthSqr() > 1.0E-4) {
            for (int t = 1; t <= 20; t++) {
                Vec3 next = at.add(v);
                if (level.clip(new ClipContext(at.add(0, 0.5, 0), next.add(0, 0.5, 0),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() != HitResult.Type.MISS) {
                    next = at;
                } else if (floats || level.clip(new ClipContext(next.add(0, 0.5, 0), next.add(0, -0.05, 0),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() != HitResult.Type.MISS) {
                    v = new Vec3(v.x, 0, v.z);
                } else {
                    v = new Vec3(v.x * 0.98, (v.y - 0.08) * 0.98, v.z * 0.98);
                }
                at = next;
                if (t % STEP == 0) route.add(at);
            }
            // Cleared when no kept position lies more than 0.1 block (0.01 squared) from the
            // player.
            if (route.stream().noneMatch(c -> c.distanceToSqr(player.position()) > 0.01)) route.clear();
        }

        net.minecraft.world.item.ItemStack use = player.getUseItem();
        // A bow drawn to at least 0.1 power aims at three times its power. A trident held for 10
        // ticks aims at 2.5. Otherwise the first charged crossbow found in either hand aims at
        // 3.15. A melee blow is added in every case.
        if (player.isUsingItem() && use.getItem() instanceof net.minecraft.world.item.BowItem) {
            float power = net.minecraft.world.item.BowItem.getPowerForTime(player.getTicksUsingItem());
            if (power >= 0.1F) aim(player, power * 3.0F, acts);
        } else if (player.isUsingItem() && use.getItem() instanceof net.minecraft.world.item.TridentItem
                && player.getTicksUsingItem() >= 10) {
            aim(player, 2.5, acts);
        } else {
            for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
                net.minecraft.world.item.ItemStack stack = player.getItemInHand(hand);
                if (stack.getItem() instanceof net.minecraft.world.item.CrossbowItem
                    && net.minecraft.world.item.CrossbowItem.isCharged(stack)) {
                    aim(player, 3.15, acts);
                    break;
                }
            }
        }
        blow(player, acts);
        return route;
    }

    /** The line of a projectile the player would release now, carrying the
     *  player's own motion. */
    private static void aim(Player player, double speed, java.util.List<EyePackets.Act> acts) {
        // The player's own motion is added, with its vertical part only when airborne. With no
        // prey named, the line stops at any living body, and the act has lead -1 and no target.
        Vec3 own = player.getKnownMovement();
        Vec3 velocity = player.getLookAngle().scale(speed)
            .add(own.x, player.onGround() ? 0.0 : own.y, own.z);
        java.util.List<EyePackets.Point> line = fly(player, null, player.getEyePosition().subtract(0, 0.1, 0),
            velocity, 0, 0.05, 0.99);
        acts.add(act(AIM, -1, null, pos(line.getLast()), 0.0, line));
    }

    /** A melee blow at the body the player looks at most directly within reach,
     *  timed by the attack cooldown. */
    private static void blow(Player player, java.util.List<EyePackets.Act> acts) {
        // Of the bodies within interaction reach, the one whose centre lies nearest the look
        // direction wins, and it must beat a cosine of 0.96. The blow has lead -1 when the attack
        // is at least 95% ready; otherwise the remaining fraction times the cooldown delay is
        // used, so readiness 0.5 with a delay of 12.5 rounds 6.25 down to 6 ticks.
        double reach = player.entityInteractionRange();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        LivingEntity aimed = null;
        double best = 0.96;
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(reach + 1),
                e -> e != player && e.isAlive() && !e.isSpectator())) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double dot = look.dot(to.normalize());
            if (dot > best && e.getBoundingBox().distanceToSqr(eye) <= reach * reach) {
                best = dot;
                aimed = e;
            }
        }
        if (aimed == null) return;
        float ready = player.getAttackStrengthScale(0.0F);
        int in = ready >= 0.95F ? -1
            : java.lang.Math.round((1.0F - ready) * player.getCurrentItemAttackStrengthDelay());
        acts.add(act(STRIKE, in, aimed, player.position(),
            player.getAttributeValue(Attributes.ATTACK_DAMAGE), java.util.List.of()));
    }

    private static EyePackets.Act act(int kind, int in, LivingEntity target, Vec3 at, double size,
                                      java.util.List<EyePackets.Point> line) {
        // A null target is sent as id -1, and lines are cut to their first 48 points.
        return new EyePackets.Act(kind, in, target == null ? -1 : target.getId(),
            (float) at.x, (float) at.y, (float) at.z, (float) size,
            line.size() > 48 ? java.util.List.copyOf(line.subList(0, 48)) : line);
    }

    /**
     * Age is the tick offset stamped on the point, reduced to float precision.
     */
    private static EyePackets.Point point(Vec3 at, int age) {
        return new EyePackets.Point((float) at.x, (float) at.y, (float) at.z, age);
    }

    /**
     * Rebuilds a position from a point, keeping only float precision.
     */
    private static Vec3 pos(EyePackets.Point point) {
        return new Vec3(point.x(), point.y(), point.z());
    }
}
