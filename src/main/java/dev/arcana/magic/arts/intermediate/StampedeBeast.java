package dev.arcana.magic.arts.intermediate;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Runtime state for one herded beast: its claim, pathing and pacing.
 * Nothing here is saved.
 */
final class StampedeBeast {

    /** Divisor applied to the pace before the square root in {@link #modifier}. */
    static final double GROUND_GAIN = 2.16;

    /**
     * Lower bound of the speed modifier, so a beast barely moving still paths at half its base
     * speed.
     */
    static final double MIN_MODIFIER = 0.5;
    /** Upper bound of the speed modifier. */
    static final double MAX_MODIFIER = 8.0;
    /** Cap on the curve output before the beast's base speed is divided out. */
    static final double MAX_INPUT = 0.95;

    /** Ticks a path is kept before it is re-issued. */
    static final int REPATH = 10;

    /** Minimum ticks between refreshes of a brain-driven beast's walk target. */
    static final int REFRESH = 4;

    /** Ticks a halted beast ignores {@link #go} requests. */
    static final int HALT = 8;

    final Mob mob;
    final UUID id;
    /** Slot of this beast in the herd. */
    final int index;
    /** Per-beast seed for {@link #hash}. */
    final int seed;

    final boolean brain;
    final boolean goat;

    private final Hold hold = new Hold();
    private boolean claimed;
    private boolean couldFloat;

    /** Effect entity tied to this beast, if any. */
    @Nullable UUID fx;
    /** Current gait index, -1 for none. */
    int gait = -1;

    /** Last destination and when it was issued. */
    @Nullable private Vec3 dest;
    private long pathedAt = -1_000_000L;
    /** {@link #go} is ignored until this tick. */
    private long haltedUntil = -1_000_000L;
    /** Modifier last pushed, so pacing only touches the navigation on change. */
    private double pathedModifier = -1.0;

    /** Formation offset. */
    Vec3 slot = Vec3.ZERO;

    int mill;

    /** Current prey, if any, and until when it stays assigned. */
    @Nullable LivingEntity quarry;
    long quarryUntil;
    /** Last strike time per target. */
    final Map<UUID, Long> struck = new HashMap<>();

    /** Smoothed horizontal step length, updated by {@link #measure}. */
    double pace;

    /** Position at the previous {@link #measure}. */
    private Vec3 last;

    StampedeBeast(Mob mob, int index, int seed) {
        this.mob = mob;
        this.id = mob.getUUID();
        this.index = index;
        this.seed = seed;
        // goats and camels are driven through their brain's walk target
        this.brain = mob instanceof Goat || mob instanceof Camel;
        this.goat = mob.getType() == EntityType.GOAT;
        this.last = mob.position();
    }

    // ---- fencing

    void claim() {
        if (claimed) return;
        claimed = true;
        PathNavigation nav = mob.getNavigation();
        // Remembered so release can restore the beast's own floating behaviour.
        couldFloat = nav.canFloat();
        nav.setCanFloat(true); // so a claimed beast can cross water
        nav.stop();
        // Priority -1 puts Hold ahead of every ordinary goal, and it is only added for beasts
        // without a brain walk target.
        if (!brain) mob.goalSelector.addGoal(-1, hold);
        if (mob instanceof Camel camel && camel.isCamelSitting()) camel.standUp();
        if (goat) {
            // drop any pending ram
            mob.getBrain().eraseMemory(MemoryModuleType.RAM_TARGET);
        }
    }

    void release(boolean scatter) {
        if (!claimed) return;
        claimed = false;
        quarry = null;
        // Removing Hold before stopping the navigation lets the beast's own goals resume once it
        // is released.
        if (!brain) mob.goalSelector.removeGoal(hold);
        PathNavigation nav = mob.getNavigation();
        nav.stop();
        nav.setCanFloat(couldFloat);
        if (brain) mob.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        if (scatter && mob.isAlive() && !mob.isRemoved()) {
            // dismissed: wander a few blocks off in a seeded direction
            double a = hash(seed, 91) * Math.PI * 2.0;
            // Scatter radius is 3 to 7 blocks.
            double r = 3.0 + 4.0 * hash(seed, 92);
            Vec3 to = mob.position().add(Math.cos(a) * r, 0.0, Math.sin(a) * r);
            if (brain) {
                mob.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                        new WalkTarget(to, 1.0F, 1));
            } else {
                nav.moveTo(to.x, to.y, to.z, 1.0);
            }
        }
    }

    boolean claimed() {
        return claimed;
    }

    // ---- pacing

    /**
     * Seek a point at a modifier derived from {@code pace}, repathing only
     * when the point moved or the path went stale.
     */
    void go(Vec3 to, double pace, long now) {
        // During a halt every go call is dropped, so the halt cannot be overridden until
        // haltedUntil passes.
        if (now < haltedUntil) return;
        rouse();
        double modifier = modifier(pace);
        PathNavigation nav = mob.getNavigation();
        if (brain) {
            // Goats and camels: drive the brain's walk target and the
            // navigation together.
            if (dest == null || dest.distanceToSqr(to) > 0.5 || now - pathedAt >= REFRESH) {
                Brain<?> memory = mob.getBrain();
                memory.setMemory(MemoryModuleType.WALK_TARGET,
                        new WalkTarget(to, (float) modifier, 0));
                if (goat) {
                    // keep ramming and long jumps from taking over
                    memory.setMemory(MemoryModuleType.RAM_COOLDOWN_TICKS, 60);
                    memory.setMemory(MemoryModuleType.LONG_JUMP_COOLDOWN_TICKS, 60);
                    memory.eraseMemory(MemoryModuleType.RAM_TARGET);
                }
                if (mob instanceof Camel camel && camel.isCamelSitting()) camel.standUp();
                // Keep the current path while it still ends near this point.
                BlockPos going = nav.getTargetPos();
                // Squared block distance over 4 means the current path ends more than 2 blocks
                // from the new point.
                if (nav.isDone() || going == null
                        || going.distSqr(BlockPos.containing(to)) > 4.0) {
                    nav.moveTo(to.x, to.y, to.z, modifier);
                }
                dest = to;
                pathedAt = now;
            }
            // Speed is pushed only when it changed by more than 0.05, so small pace jitter does
            // not touch the navigation.
            if (Math.abs(modifier - pathedModifier) > 0.05) {
                nav.setSpeedModifier(modifier);
                pathedModifier = modifier;
            }
            return;
        }
        // Non-brain beasts repath when the path is REPATH ticks old, the point moved, or the
        // navigation finished at least 3 ticks after the last path.
        boolean stale = dest == null
                || now - pathedAt >= REPATH
                || dest.distanceToSqr(to) > 2.25 // the point moved ≥1.5
                || (nav.isDone() && now - pathedAt >= 3);
        if (stale) {
            nav.moveTo(to.x, to.y, to.z, modifier);
            dest = to;
            pathedAt = now;
            // moveTo already carries this modifier, so the later speed check starts from it.
            pathedModifier = modifier;
            return;
        }
        if (Math.abs(modifier - pathedModifier) > 0.05) {
            nav.setSpeedModifier(modifier);
            pathedModifier = modifier;
        }
    }

    /** Stops a horse eating or rearing so it can move. */
    private void rouse() {
        if (mob instanceof AbstractHorse horse) {
            if (horse.isEating()) horse.setEating(false);
            if (horse.isStanding()) horse.setStanding(false);
        }
    }

    /** Hold the beast where it stands. */
    void stand(long now) {
        PathNavigation nav = mob.getNavigation();
        if (brain) {
            // re-seat the walk target at the beast's own position
            if (now - pathedAt >= REFRESH) {
                mob.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                        new WalkTarget(mob.position(), 1.0F, 1));
                if (goat) {
                    // keep ramming and long jumps from taking over
                    mob.getBrain().setMemory(MemoryModuleType.RAM_COOLDOWN_TICKS, 60);
                    mob.getBrain().setMemory(MemoryModuleType.LONG_JUMP_COOLDOWN_TICKS, 60);
                }
                pathedAt = now;
            }
        } else if (!nav.isDone()) nav.stop();
        // Clearing dest forces the next go to path afresh.
        dest = null;
    }

    /**
     * Pace → navigation speed modifier: a capped curve of the pace, divided
     * by the beast's base movement speed and clamped.
     */
    double modifier(double pace) {
        // Floor at 0.05 keeps a zero or tiny base speed from blowing up the division.
        double attribute = Math.max(0.05, mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        double input = Math.min(MAX_INPUT, Math.sqrt(Math.max(0.0, pace) / GROUND_GAIN));
        // Example: pace 0.54 gives sqrt(0.54 / 2.16) = 0.5; with base speed 0.25 that is a
        // modifier of 2.0, inside the 0.5 to 8.0 clamp.
        return Math.clamp(input / attribute, MIN_MODIFIER, MAX_MODIFIER);
    }

    // ---- estimating

    /** Updates {@link #pace} from the horizontal distance moved since the last call. */
    void measure() {
        Vec3 at = mob.position();
        double dx = at.x - last.x;
        double dz = at.z - last.z;
        double step = Math.sqrt(dx * dx + dz * dz);
        // jumps of more than 4 blocks (teleports) are ignored
        pace = step > 4.0 ? pace : pace * 0.6 + step * 0.4;
        last = at;
    }

    /** Horizontal heading: from motion if moving, otherwise from yaw. */
    Vec3 heading() {
        Vec3 v = mob.getDeltaMovement();
        Vec3 flat = new Vec3(v.x, 0.0, v.z);
        if (flat.lengthSqr() > 1.0E-4) return flat.normalize();
        double yaw = Math.toRadians(mob.getYRot());
        return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    // ---- terrain

    /**
     * Is the ground just ahead along {@code motion} hazardous, or a drop of
     * more than {@code drop} blocks?
     */
    boolean brink(ServerLevel level, Vec3 motion, int drop) {
        Vec3 flat = new Vec3(motion.x, 0.0, motion.z);
        // No meaningful horizontal motion means no direction to check, so this is never a brink.
        if (flat.lengthSqr() < 1.0E-5) return false;
        Vec3 ahead = mob.position().add(flat.normalize()
                .scale(mob.getBbWidth() * 0.5 + 0.55));
        // hazards at foot level and one block down
        BlockPos pos = BlockPos.containing(ahead.x, mob.getY() + 0.2, ahead.z);
        for (int dy = -1; dy <= 0; dy++) {
            BlockPos at = pos.offset(0, dy, 0);
            BlockState state = level.getBlockState(at);
            if (state.getFluidState().is(FluidTags.LAVA) || state.is(BlockTags.FIRE) || state.is(Blocks.MAGMA_BLOCK)
                    || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)) return true;
        }
        if (!mob.onGround()) return false; // mid-step: no floor check
        // Scans drop + 2 blocks down from foot level; if none is solid or fluid, the drop is too
        // deep.
        for (int dy = 0; dy <= drop + 1; dy++) {
            BlockPos at = pos.below(dy);
            if (!level.isLoaded(at)) return true; // unloaded ground counts as a drop
            // the first solid or fluid block decides; only lava is unsafe
            BlockState state = level.getBlockState(at);
            if (!state.getCollisionShape(level, at).isEmpty()
                    || !state.getFluidState().isEmpty()) {
                // Water or any solid floor within range is safe; lava is not.
                return state.getFluidState().is(FluidTags.LAVA);
            }
        }
        return true;
    }

    /** Go still right here, right now, and stay that way a moment. */
    void halt(long now) {
        Vec3 v = mob.getDeltaMovement();
        // Vertical motion is kept so a halted beast still falls or lands.
        mob.setDeltaMovement(0.0, v.y, 0.0);
        mob.getNavigation().stop();
        if (brain) mob.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        dest = null;
        // Example: halted at tick 100, go is ignored until tick 108.
        haltedUntil = now + HALT;
    }

    /** Deterministic value in [0, 1) from a seed and an index. */
    static double hash(int seed, int i) {
        // SplitMix-style mixing of seed and index; the same pair always yields the same value, so
        // scatter directions repeat for a given beast.
        long h = seed * 0x9E3779B97F4A7C15L + i * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 32;
        // The top 53 bits scaled by 2^-53 give a double in [0, 1) with no rounding up to 1.
        return (h >>> 11) * 0x1.0p-53;
    }

    /** Keeps the beast's own movement and look goals from running while it is claimed. */
    private final class Hold extends Goal {
        Hold() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Active exactly while the beast is claimed; with isInterruptable false,
            // higher-priority goals cannot preempt it.
            return claimed;
        }

        @Override
        public boolean canContinueToUse() {
            return claimed;
        }

        @Override
        public boolean isInterruptable() {
            return false;
        }
    }
    boolean is(LivingEntity e) {
        return e == mob;
    }
}
