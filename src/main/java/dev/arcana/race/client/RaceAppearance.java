package dev.arcana.race.client;

import dev.arcana.magic.arts.client.ArtsGeometry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * One race form a player's model is shown with, plus that form's render state: its GeckoLib
 * animations and the smoothed values for crouching, tail, wings, phasing and sinking.
 */
final class RaceAppearance implements GeoAnimatable {
    final AbstractClientPlayer player;
    final RaceVisual visual;
    /** The form's variant, or "" for a race's default form. */
    final String variant;
    /**
     * The variant of the previous appearance of the same race and player, or "" when there was
     * none.
     */
    final String from;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    float crouch, oldCrouch;
    float horizontal, oldHorizontal;
    float sleeping, oldSleeping;
    /** Tail form: 0 legs to 1 tail. */
    float tail, oldTail;
    /** Wing spread: 0 folded to 1 spread. */
    float spread, oldSpread;
    /** Wraith phase-out: 0 solid to 1 faded. */
    float phase, oldPhase;
    /** Scroom root-in: 0 risen to 1 sunk. */
    float sink, oldSink;
    /** Whether the tail counted as in water at the last check, and whether a winged form is falling. */
    boolean inWater, falling;
    /** Ticks spent crouched and motionless on soil. */
    int still;
    /** Ticks spent off solid footing. */
    int aloft;
    /** Playback speed multiplier for the locomotion controller. */
    float pace = 1;
    /** Ticks this form has been showing. */
    int age;
    /** True when there was no previous appearance of the same race and player to carry state from. */
    final boolean fresh;

    private final RawAnimation grow,
            shrink,
            land,
            glide,
            shift,
            unshift,
            human;

    RaceAppearance(
            AbstractClientPlayer player,
            RaceVisual visual,
            String variant,
            RaceAppearance previous) {
        this.player = player;
        this.visual = visual;
        this.variant = variant == null ? "" : variant;
        String key = visual.race.getPath();
        this.grow =
                RawAnimation.begin().thenPlayAndHold("animation." + key + ".grow");
        this.shrink =
                RawAnimation.begin().thenPlayAndHold("animation." + key + ".shrink");
        this.land = RawAnimation.begin().thenLoop("animation." + key + ".land");
        this.glide = RawAnimation.begin().thenLoop("animation." + key + ".glide");
        this.shift = RawAnimation.begin().thenPlayAndHold("animation." + key + ".shift");
        this.unshift = RawAnimation.begin().thenPlayAndHold("animation." + key + ".unshift");
        this.human = RawAnimation.begin().thenLoop("animation." + key + ".human");
        inWater = tailWater();

        // An appearance of the same race for the same player hands its smoothed values across;
        // anything else starts at rest.
        boolean same = previous != null && previous.visual == visual && previous.player == player;
        // Only carried from the same race and player, so the transition animations can tell which
        // variant was left.
        this.from = same ? previous.variant : "";
        this.fresh = !same;
        if (same) {
            // The old value is set equal to the new one so the first interpolated frame does not
            // jump from zero.
            crouch = oldCrouch = previous.crouch;
            horizontal = oldHorizontal = previous.horizontal;
            sleeping = oldSleeping = previous.sleeping;
            tail = oldTail = previous.tail;
            spread = oldSpread = previous.spread;
            sink = oldSink = previous.sink;
            phase = oldPhase = previous.phase;
            // The stillness count is carried across but the airborne count is not, so a variant
            // change does not break a root-in.
            still = previous.still;
        } else {
            // A fresh form starts with the tail already out when in water.
            tail = oldTail = inWater ? 1f : 0f;
        }
    }

    /** Whether the tail counts as in water: swimming, eyes under, or more than half submerged. */
    boolean tailWater() {
        return player.isInWater()
                && (player.isSwimming()
                        || player.isEyeInFluid(FluidTags.WATER)
                        || player.getFluidHeight(FluidTags.WATER) > 0.5);
    }

    /** Whether the tail is showing: always for serpents, otherwise once it is more than half out. */
    boolean tailShown() {
        return visual.serpent() || (visual.tailed() && tail > 0.5f);
    }

    /** Whether the player has held still long enough to count as rooted. */
    boolean resting() {
        // At one tick per count, 40 ticks is two seconds.
        return still >= 40;
    }

    /**
     * How grown one spine is for a cactus form, from 0 to 1; other races always get 1.
     */
    float spine(int n, float partial) {
        if (!visual.cactus()) {
            return 1f;
        }
        // The partial tick is added so the growth is smooth between ticks and not only at tick
        // steps.
        double t = age + partial;
        return switch (variant) {
            // Sprout spines start at staggered times up to 60 ticks in and take 25 to 45 ticks to
            // grow.
            case "sprout" -> popOut((t - 60 * spineHash(n, 3)) / (25 + 20 * spineHash(n, 4)));
            // A bare form shown fresh or reached from another variant has no spines. Only a step
            // from the default form makes them shrink in, each one on its own short delay.
            case "bare" -> fresh || !from.isEmpty()
                    ? 0f
                    : 1f
                            - (float) ArtsGeometry.smooth(
                                    (t - 7 * spineHash(n, 1)) / (4 + 5 * spineHash(n, 2)));
            case "fired" -> 0f;
            // Full spines on a fresh form, on the default form, or when coming from a sprout.
            // After any other variant they pop back out within about 16 ticks.
            default -> fresh || from.isEmpty() || from.equals("sprout")
                    ? 1f
                    : popOut((t - 8 * spineHash(n, 5)) / 8);
        };
    }

    /** Deterministic per-player value in [0, 1) for spine n and channel k. */
    private double spineHash(int n, int k) {
        // Mixes the spine index, the channel and the low bits of the player's UUID, so every
        // player gets a fixed spine layout that is the same on every tick.
        int x = n * -1640531535 ^ k * -2048144789
                ^ (int) player.getUUID().getLeastSignificantBits();
        x ^= x >>> 15;
        x *= 739982445;
        x ^= x >>> 12;
        x *= 695872825;
        x ^= x >>> 15;
        // Keeps the top 24 bits and divides by 2^24, which gives a value from 0 up to just under
        // 1.
        return (x >>> 8) / 16_777_216d;
    }

    /** A rise with a little overshoot on the way up, so ends pop out instead of growing. */
    private static float popOut(double x) {
        if (x <= 0) {
            return 0f;
        }
        if (x >= 1) {
            return 1f;
        }
        // With back = 1.2 the curve is 0 at x = 0 and 1 at x = 1. At x = 0.8, u = -0.2, so it
        // gives 1 - 2.2*0.008 + 1.2*0.04 = 1.0304, a little above 1 before it settles.
        double u = x - 1;
        double back = 1.2d;
        return (float) (1 + (back + 1) * u * u * u + back * u * u);
    }

    void tick() {
        age++;
        oldCrouch = crouch;
        oldHorizontal = horizontal;
        oldSleeping = sleeping;
        // Moves 30% of the way to the target each tick. This approaches the target and never quite
        // reaches 1 or 0.
        crouch = Mth.lerp(0.3f, crouch, player.isCrouching() ? 1f : 0f);
        horizontal =
                Mth.lerp(
                        0.25f, horizontal, player.isVisuallySwimming() || player.isFallFlying() ? 1f : 0f);
        sleeping = Mth.lerp(0.25f, sleeping, player.isSleeping() ? 1f : 0f);
        // Water, riding and climbing count as footing.
        aloft =
                player.onGround() || player.isInWater() || player.isPassenger() || player.onClimbable()
                        ? 0
                        : aloft + 1;

        Level level = player.level();
        if (visual.tailed()) {
            boolean water = tailWater();
            // Particles only spawn on the tick the water state flips, not on every tick spent in
            // water.
            if (water != inWater) {
                inWater = water;
                RandomSource random = level.random;
                for (int i = 0; i < (water ? 18 : 14); i++) {
                    double x = player.getX() + (random.nextDouble() - 0.5) * 0.7;
                    double y = player.getY() + random.nextDouble() * 0.9;
                    double z = player.getZ() + (random.nextDouble() - 0.5) * 0.7;
                    if (water) {
                        level.addParticle(
                                ParticleTypes.BUBBLE,
                                x,
                                y,
                                z,
                                (random.nextDouble() - 0.5) * 0.08,
                                0.04 + random.nextDouble() * 0.06,
                                (random.nextDouble() - 0.5) * 0.08);
                    } else {
                        level.addParticle(
                                ParticleTypes.SPLASH,
                                x,
                                y,
                                z,
                                (random.nextDouble() - 0.5) * 0.2,
                                0.1 + random.nextDouble() * 0.15,
                                (random.nextDouble() - 0.5) * 0.2);
                    }
                }
            }
            // Stored before the step so rendering can interpolate between the last two tick
            // values.
            oldTail = tail;
            // The tail grows out in water and folds away a little faster on land.
            tail = Mth.clamp(tail + (water ? 0.1f : -0.125f), 0f, 1f);
        }
        if (visual.winged()) {
            // Wings spread while falling or fall-flying and fold otherwise.
            falling =
                    !player.onGround()
                            && !player.isInWater()
                            && !player.getAbilities().flying
                            && !player.isPassenger()
                            && (player.isFallFlying() || player.getY() - player.yo < -0.3);
            oldSpread = spread;
            // Spreads fully in 5 ticks and folds in about 9.
            spread = Mth.clamp(spread + (falling ? 0.2f : -0.12f), 0f, 1f);
        }
        if (visual == RaceVisual.WRAITH) {
            oldPhase = phase;
            // Fades out over 5 ticks and back to solid over about 15.
            phase = Mth.clamp(phase + ("phase".equals(variant) ? 0.2f : -0.07f), 0f, 1f);
        }
        if (visual == RaceVisual.SCROOM || visual == RaceVisual.METASCROOM) {
            // Standing on ground that could take a root, and holding the crouch there. A
            // metascroom accepts anything to stand on.
            BlockState below = level.getBlockState(player.getOnPos());
            boolean soil =
                    visual == RaceVisual.METASCROOM
                            || below.is(BlockTags.DIRT)
                            || below.is(Blocks.MOSS_BLOCK)
                            || below.is(Blocks.MYCELIUM)
                            || below.is(Blocks.PODZOL);
            double dx = player.getX() - player.xo;
            double dz = player.getZ() - player.zo;
            // A horizontal movement of less than 0.01 blocks per tick counts as still. Any
            // movement, standing up or leaving soil resets the count to zero.
            still =
                    player.isCrouching() && player.onGround() && soil && dx * dx + dz * dz < 1.0e-4
                            ? still + 1
                            : 0;
            // Sinking in is slower than rising back out; only the scroom sinks.
            oldSink = sink;
            if (visual == RaceVisual.SCROOM) {
                // Sinks over 20 ticks once rooted and rises over 10.
                sink = Mth.clamp(sink + (resting() ? 0.05f : -0.10f), 0f, 1f);
            }
        }
    }

    /** Registers the locomotion, ear, form and wing controllers for this form. */
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Locomotion: fae fly while aloft; otherwise walk speed picks idle, walk or sprint and
        // scales the playback, so a step doesn't slide against the swing.
        controllers.add(
                new AnimationController(
                        this,
                        "tail",
                        5,
                        state -> {
                            // More than 3 airborne ticks are needed, so a short hop does not
                            // switch a fae to the fly loop.
                            if (visual.fae() && aloft > 3 && !player.isSleeping()) {
                                state.getController().setAnimationSpeed(pace);
                                return state.setAndContinue(visual.fly);
                            }
                            boolean moving =
                                    player.walkAnimation.speed() > 0.04f && !player.isSleeping();
                            state.getController()
                                    .setAnimationSpeed(
                                            pace
                                                    * (moving
                                                            ? Math.clamp(player.walkAnimation.speed() * 2.5, 0.7, 1.7)
                                                            : 1.0));
                            return state.setAndContinue(
                                    moving ? (player.isSprinting() ? visual.sprint : visual.walk) : visual.idle);
                        }));

        // Ears twitch on a 200-tick cycle, offset per player.
        controllers.add(
                new AnimationController(
                        this,
                        "ears",
                        3,
                        state -> {
                            double phase =
                                    (getTick(this) + Math.floorMod(player.getUUID().hashCode(), 200)) % 200;

                            if (phase < 13 && !player.isSleeping()) {
                                return state.setAndContinue(visual.twitch);
                            }
                            // Resetting makes the next twitch start from its first frame and not
                            // resume midway.
                            state.getController().forceAnimationReset();
                            return PlayState.STOP;
                        }));

        // Tail morph: grow in water; out of it shrink, then the land loop once the tail is fully
        // gone and the shrink is no longer playing.
        if (visual.tailed()) {
            controllers.add(
                    new AnimationController(
                            this,
                            "form",
                            0,
                            state -> {
                                if (inWater) {
                                    return state.setAndContinue(grow);
                                }
                                // Requires both tick values to be zero and the shrink to no longer
                                // be the current animation or to be held on its last frame, so the
                                // land loop does not cut the shrink off before it has finished.
                                return state.setAndContinue(
                                        tail <= 0f
                                                        && oldTail <= 0f
                                                        && (state.getController().getCurrentRawAnimation() != shrink
                                                                || state.getController().getAnimationState()
                                                                        == AnimationController.State.PAUSED)
                                                ? land
                                                : shrink);
                            }));
        }

        // Werewolf: shift into the wolf, unshift when leaving it, otherwise the human loop.
        if (visual == RaceVisual.WEREWOLF) {
            controllers.add(
                    new AnimationController(
                            this,
                            "form",
                            0,
                            state -> {
                                if ("wolf".equals(variant)) {
                                    return state.setAndContinue(shift);
                                }
                                // Unshift plays only when the previous variant was the wolf. Any
                                // other way into the human form goes straight to the human loop.
                                return state.setAndContinue("wolf".equals(from) ? unshift : human);
                            }));
        }

        // Wings: the glide loop while more than half spread, stopped otherwise.
        if (visual.winged()) {
            controllers.add(
                    new AnimationController(
                            this,
                            "glide",
                            6,
                            state -> {
                                if (spread > 0.5f) {
                                    return state.setAndContinue(glide);
                                }
                                // Reset so the next glide starts from the beginning.
                                state.getController().forceAnimationReset();
                                return PlayState.STOP;
                            }));
        }
    }

    // -- GeckoLib -----------------------

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public double getTick(Object object) {
        // Uses world game time plus the partial tick, so all forms of a player share one clock.
        // This keeps the ear offset stable when the form changes.
        return (double) player.level().getGameTime() + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
    }
}
