package dev.arcana.magic.lucifer;

import java.util.EnumSet;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Lucifer's flight: his move control and his airborne goals. */
final class LuciferFlight {

    /** How far above the ground his hover band may reach. */
    static final double CEILING = 40.0;

    private LuciferFlight() {
    }

    /**
     * The flight model: eases his velocity toward the wanted position, and drifts to a stop
     * when there is none.
     */
    static final class SkyMove extends MoveControl {
        private final Lucifer lucifer;

        SkyMove(Lucifer lucifer) {
            super(lucifer);
            this.lucifer = lucifer;
        }

        @Override
        public void tick() {
            Vec3 velocity = lucifer.getDeltaMovement();

            if (operation == Operation.MOVE_TO) {
                Vec3 to = new Vec3(wantedX - lucifer.getX(), wantedY - lucifer.getY(),
                        wantedZ - lucifer.getZ());
                double distance = to.length();
                // Within 0.7 blocks the move is finished and control falls through to the drift
                // branch on later ticks.
                if (distance < 0.7) {
                    operation = Operation.WAIT;
                } else {
                    double top = speedModifier * lucifer.getAttributeValue(Attributes.FLYING_SPEED);
                    // Speed is capped at 9% of the remaining distance, so he slows on approach: 10
                    // blocks out the cap is 0.9, at 2 blocks it is 0.18, whichever is lower than
                    // the top speed.
                    double cap = Math.min(top, distance * 0.09);
                    Vec3 desired = to.scale(cap / distance);
                    // Velocity moves only 12% of the way to the desired velocity each tick, which
                    // gives the eased, inertial feel; a higher factor makes turns snap.
                    lucifer.setDeltaMovement(velocity.add(
                            desired.subtract(velocity).scale(0.12)));
                }
            } else {
                // With no destination, velocity decays by 14% per tick, so he coasts to a halt
                // over a few seconds.
                lucifer.setDeltaMovement(velocity.scale(0.86));
            }

            // Without a target, turn him to face the way he is flying.
            if (lucifer.getTarget() == null) {
                Vec3 v = lucifer.getDeltaMovement();
                // Below about 0.02 blocks per tick of horizontal speed the heading is left alone,
                // since atan2 of near-zero values gives an unsteady yaw.
                if (v.horizontalDistanceSqr() > 4.0E-4) {
                    // The factor converts radians to degrees, and the 90 offset lines the yaw up
                    // with the game's convention that yaw zero faces positive Z.
                    float yaw = (float) (Mth.atan2(v.z, v.x) * 57.2957763671875) - 90.0F;
                    lucifer.setYRot(rotlerp(lucifer.getYRot(), yaw, 5.0F));
                    lucifer.yBodyRot = lucifer.getYRot();
                    lucifer.setYHeadRot(lucifer.getYRot());
                }
            }
        }
    }

    /** The ground height of the column below a point, in Lucifer's level. */
    private static double ground(Lucifer lucifer, double x, double z) {
        return ground(lucifer.level(), x, z);
    }

    /** The MOTION_BLOCKING height of the column at a point. */
    static double ground(Level level, double x, double z) {
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                Mth.floor(x), Mth.floor(z));
    }

    static boolean airborne(LivingEntity e) {
        // Ground, water, lava and ladders rule out airborne first, even for a creative flyer
        // standing on a block.
        if (e.onGround() || e.isInWater() || e.isInLava() || e.onClimbable()) {
            return false;
        }
        if (e.isFallFlying() || (e instanceof Player p && p.getAbilities().flying)) {
            return true;
        }
        double below = ground(e.level(), e.getX(), e.getZ());
        // No ground beneath (the void) counts as airborne, as does being well above it.
        return below <= e.level().getMinBuildHeight() || e.getY() - below > 4.0;
    }

    /**
     * The hover height for a point near the target: around the target if it is airborne,
     * otherwise above it, kept clear of the ground and under the ceiling.
     */
    static double altitude(Lucifer lucifer, LivingEntity target, double x, double z,
                           double above, double spread, double clearance) {
        Level level = lucifer.level();
        RandomSource random = lucifer.getRandom();
        double land = ground(level, x, z);
        // An airborne target is met at its own height, 1 below to 4 above; a grounded one is
        // hovered over at above plus up to spread.
        double y = airborne(target)
                ? target.getY() - 1.0 + random.nextDouble() * 5.0
                : target.getY() + above + random.nextDouble() * spread;
        // Clearance is only enforced where the column has ground; over the void the height stays
        // relative to the target.
        if (land > level.getMinBuildHeight()) {
            // Keep a minimum clearance over the ground at the point.
            y = Math.max(y, land + clearance);
        }
        // The ceiling always wins over clearance, so in a low ceiling the point may sit closer to
        // the ground than clearance.
        return Math.min(y, ceiling(level, target, x, z, above + spread));
    }

    /**
     * The highest point allowed: CEILING above the higher of the two columns, or relative to
     * the target when there is no ground at all.
     */
    static double ceiling(Level level, LivingEntity target, double x, double z, double above) {
        double land = Math.max(ground(level, x, z), ground(level, target.getX(), target.getZ()));
        // Taking the higher of the two columns lets him climb over a hill between himself and the
        // target.
        return land <= level.getMinBuildHeight() ? target.getY() + above : land + CEILING;
    }

    /** Whether his hitbox, slightly inflated, would fit at a point. */
    private static boolean clear(Lucifer lucifer, Vec3 at) {
        // The box is shifted by the offset from his current position, so this checks the point
        // itself, not the path to it.
        return lucifer.level().noCollision(lucifer,
                lucifer.getBoundingBox().move(at.subtract(lucifer.position())).inflate(0.5));
    }

    /**
     * His manoeuvring: a loose orbit of the target, with a new point picked every few seconds,
     * and a straight approach when he is far away.
     */
    static final class Hunt extends Goal {
        private final Lucifer lucifer;
        private int repick;
        private Vec3 point;

        Hunt(Lucifer lucifer) {
            this.lucifer = lucifer;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        private boolean hunting() {
            LivingEntity target = lucifer.getTarget();
            return target != null && target.isAlive() && !target.isRemoved()
                    && !lucifer.busy() && !lucifer.staggering();
        }

        @Override
        public boolean canUse() {
            return hunting();
        }

        @Override
        public boolean canContinueToUse() {
            return hunting();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void start() {
            repick = 0;
            point = null;
        }

        @Override
        public void stop() {
            // A wanted position at his own spot with speed zero leaves him to settle rather than
            // finish the last hunt leg.
            lucifer.getMoveControl().setWantedPosition(lucifer.getX(), lucifer.getY(), lucifer.getZ(), 0.0);
        }

        @Override
        public void tick() {
            LivingEntity target = lucifer.getTarget();
            if (target == null) {
                return;
            }
            // Far out, a new point is picked every tick instead of waiting out the timer.
            boolean far = lucifer.distanceToSqr(target) > 40.0 * 40.0;
            // The point is replaced when the timer runs out, when it is reached within 2 blocks,
            // when none exists, or every tick while far.
            if (--repick <= 0 || point == null
                    || lucifer.position().distanceToSqr(point) < 4.0 || far) {
                point = pick(target, far);
                // The timer is 50 to 94 ticks.
                repick = 50 + lucifer.getRandom().nextInt(45);
            }
            // pick may return null when he is boxed in, in which case the previous wanted position
            // is left in place.
            if (point != null) {
                // Faster when far away, slower in phase two.
                double speed = far ? 1.4 : lucifer.phase() == 2 ? 0.45 : 1.0;
                lucifer.getMoveControl().setWantedPosition(point.x, point.y, point.z, speed);
            }
        }

        private Vec3 pick(LivingEntity target, boolean far) {
            RandomSource random = lucifer.getRandom();
            Vec3 at = target.position();
            // The current bearing from the target lets each new point swing 0.7 to 1.9 radians
            // around it, either way, making the orbit.
            double current = Math.atan2(lucifer.getZ() - at.z, lucifer.getX() - at.x);
            for (int attempt = 0; attempt < 8; attempt++) {
                double swing = (0.7 + random.nextDouble() * 1.2) * (random.nextBoolean() ? 1 : -1);
                // When far, no swing is applied, so the point lies straight between him and the
                // target.
                double angle = far ? current : current + swing;
                // The first six tries use 11 to 17 blocks; the last two pull in to 7 to 13 for
                // tighter spaces.
                double distance = (attempt < 6 ? 11 : 7) + random.nextDouble() * 6.0;
                double x = at.x + Math.cos(angle) * distance;
                double z = at.z + Math.sin(angle) * distance;
                Vec3 point = new Vec3(x,
                        LuciferFlight.altitude(lucifer, target, x, z, 9.0, 5.0, 8.0), z);
                if (LuciferFlight.clear(lucifer, point)) {
                    return point;
                }
            }
            // Boxed in: a direct climb is the fallback, if there is any room overhead.
            Vec3 up = lucifer.position().add(0, 4, 0);
            return up.y <= LuciferFlight.ceiling(lucifer.level(), target, up.x, up.z, 14.0)
                    && LuciferFlight.clear(lucifer, up) ? up : null;
        }
    }

    /**
     * Idle drifting: without a target he wanders to random points around his home every few
     * seconds.
     */
    static final class Drift extends Goal {
        private final Lucifer lucifer;
        private int wait;

        Drift(Lucifer lucifer) {
            this.lucifer = lucifer;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            if (lucifer.getTarget() != null || lucifer.busy()) {
                return false;
            }
            // The countdown only runs while he has no target and is not busy, so idle moves start
            // every 80 to 179 checks.
            return --wait <= 0;
        }

        @Override
        public boolean canContinueToUse() {
            // The goal only sets a destination in start and then ends; the move control carries it
            // out.
            return false;
        }

        @Override
        public void start() {
            wait = 80 + lucifer.getRandom().nextInt(100);
            Vec3 home = lucifer.home();
            RandomSource random = lucifer.getRandom();
            for (int attempt = 0; attempt < 5; attempt++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double distance = random.nextDouble() * 12.0;
                double x = home.x + Math.cos(angle) * distance;
                double z = home.z + Math.sin(angle) * distance;
                // The height wanders 3 blocks either way around home, but never lower than 8
                // blocks above the ground at the point.
                double y = Math.max(home.y + (random.nextDouble() - 0.5) * 6.0,
                        LuciferFlight.ground(lucifer, x, z) + 8.0);
                Vec3 at = new Vec3(x, y, z);
                if (LuciferFlight.clear(lucifer, at)) {
                    lucifer.getMoveControl().setWantedPosition(at.x, at.y, at.z, 0.45);
                    return;
                }
            }
        }
    }
}
