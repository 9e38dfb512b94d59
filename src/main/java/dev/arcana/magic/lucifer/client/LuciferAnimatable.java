/*
 * Picks one GeckoLib clip for the Lucifer entity each time the animation is evaluated. It reads
 * the entity's tick stamps and state flags in a fixed order of priority. The single controller
 * calls choose, which handles death, arrival and withdrawal in both phases and then passes phase 2
 * to second, which has its own clip set. A one-shot clip plays while game time is within a fixed
 * window after its stamp. The LuciferLook kept on the entity remembers the last stamp seen, so a
 * new stamp restarts the clip once. Each branch sets its own blend length before it sets the clip.
 */
package dev.arcana.magic.lucifer.client;

import dev.arcana.magic.lucifer.Lucifer;
import dev.arcana.magic.lucifer.LuciferContent;

import net.minecraft.world.entity.EntityType;

import software.bernie.geckolib.animatable.GeoReplacedEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Lucifer's animation controller: reads the entity's tick counters, plays a one-shot, falls back to a
 * loop. Death holds its final pose.
 */
final class LuciferAnimatable implements GeoReplacedEntity {

    // Clip names must match the animation JSON.
    static final RawAnimation IDLE      = RawAnimation.begin().thenLoop("animation.lucifer.idle");
    static final RawAnimation FLY       = RawAnimation.begin().thenLoop("animation.lucifer.fly");
    static final RawAnimation CHARGE    = RawAnimation.begin().thenLoop("animation.lucifer.cast_charge");
    static final RawAnimation RELEASE   = RawAnimation.begin().thenPlay("animation.lucifer.cast_release");
    static final RawAnimation DEATH     = RawAnimation.begin().thenPlayAndHold("animation.lucifer.death");
    static final RawAnimation ARRIVAL   = RawAnimation.begin().thenPlay("animation.lucifer.arrival");

    // Second-phase clips.
    static final RawAnimation TRANSFORM = RawAnimation.begin().thenPlayAndHold("animation.lucifer.transform");
    static final RawAnimation WITHDRAW  = RawAnimation.begin().thenPlayAndHold("animation.lucifer.withdraw");
    static final RawAnimation STAGGER   = RawAnimation.begin().thenPlayAndHold("animation.lucifer.stagger");
    static final RawAnimation BLINK     = RawAnimation.begin().thenPlay("animation.lucifer.blink");
    static final RawAnimation P2_IDLE   = RawAnimation.begin().thenLoop("animation.lucifer.p2_idle");
    static final RawAnimation P2_CHARGE = RawAnimation.begin().thenLoop("animation.lucifer.p2_cast_charge");
    static final RawAnimation P2_RELEASE = RawAnimation.begin().thenPlay("animation.lucifer.p2_cast_release");

    /**
     * These are the windows, in game ticks, after each stamp during which the matching one-shot is
     * chosen. For example, a release stamped at tick 1000 selects RELEASE through tick 1021 and
     * stops at 1022.
     */
    static final int RELEASE_TICKS = 22;
    static final int P2_RELEASE_TICKS = 20;
    static final int BLINK_TICKS = 12;

    /**
     * The renderer builds a single animatable, so per-entity memory is kept in LuciferLook on the
     * entity and not in fields here.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Override
    public EntityType<?> getReplacingEntityType() {
        return LuciferContent.TYPE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 6 set here is only the starting blend length, because every branch of choose and
        // second sets its own transitionLength before returning.
        controllers.add(new AnimationController<>(this, "main", 6, this::choose));
    }

    private PlayState choose(AnimationState<LuciferAnimatable> state) {
        // When the state carries no Lucifer entity, the controller stops and nothing below runs.
        if (!(state.getData(DataTickets.ENTITY) instanceof Lucifer lucifer)) return PlayState.STOP;
        LuciferLook look = LuciferLook.of(lucifer);
        AnimationController<LuciferAnimatable> controller = state.getController();
        long now = lucifer.level().getGameTime();

        // Death is checked first, so it overrides arrival, withdrawal and both phases, and the
        // held clip keeps the final pose.
        if (lucifer.isDeadOrDying()) {
            controller.transitionLength(3);
            return state.setAndContinue(DEATH);
        }
        // Arrival takes the first 64 ticks after the stamp and uses a zero blend, so the clip
        // starts at once instead of easing in from another pose.
        if (now - lucifer.arrival() < 64L) {
            controller.transitionLength(0);
            return state.setAndContinue(ARRIVAL);
        }
        // The retreat plays in either phase.
        if (lucifer.withdrawing()) {
            controller.transitionLength(6);
            return state.setAndContinue(WITHDRAW);
        }
        // The second phase uses its own clip set.
        if (lucifer.phase() == 2) return second(lucifer, look, state, now);
        // Release is checked before charge, so the release clip wins even while castingSpell is
        // still non-negative.
        if (now - lucifer.released() < RELEASE_TICKS) {
            // When the stamp changes, the clip restarts from its first frame. Without this, a
            // second release within 22 ticks of the first would carry on the running clip. Because
            // look.release starts at Long.MIN_VALUE, the first release always triggers the reset.
            if (look.release != lucifer.released()) {
                look.release = lucifer.released();
                controller.forceAnimationReset();
            }
            controller.transitionLength(2);
            return state.setAndContinue(RELEASE);
        }
        if (lucifer.castingSpell() >= 0) {
            controller.transitionLength(5);
            return state.setAndContinue(CHARGE);
        }
        controller.transitionLength(8);
        // look.flying switches only with hysteresis in LuciferLook.tick, which stops the blend
        // between FLY and IDLE from flickering.
        return state.setAndContinue(look.flying ? FLY : IDLE);
    }

    /** The second phase's clip choice, same precedence as the first's fall-through. */
    private PlayState second(Lucifer lucifer, LuciferLook look, AnimationState<LuciferAnimatable> state, long now) {
        AnimationController<LuciferAnimatable> controller = state.getController();
        // Transform and stagger outrank blink, release and charge in phase 2, and both hold their
        // last frame while their flag stays set.
        if (lucifer.transforming()) {
            controller.transitionLength(4);
            return state.setAndContinue(TRANSFORM);
        }
        if (lucifer.staggering()) {
            controller.transitionLength(2);
            return state.setAndContinue(STAGGER);
        }
        // The blink uses the same restart-once-per-stamp scheme as release, with a zero blend so
        // it snaps in.
        if (now - lucifer.blinked() < BLINK_TICKS) {
            if (look.blink != lucifer.blinked()) {
                look.blink = lucifer.blinked();
                controller.forceAnimationReset();
            }
            controller.transitionLength(0);
            return state.setAndContinue(BLINK);
        }
        if (now - lucifer.released() < P2_RELEASE_TICKS) {
            if (look.release != lucifer.released()) {
                look.release = lucifer.released();
                controller.forceAnimationReset();
            }
            controller.transitionLength(2);
            return state.setAndContinue(P2_RELEASE);
        }
        if (lucifer.castingSpell() >= 0) {
            controller.transitionLength(5);
            return state.setAndContinue(P2_CHARGE);
        }
        controller.transitionLength(6);
        return state.setAndContinue(P2_IDLE);
    }
}
