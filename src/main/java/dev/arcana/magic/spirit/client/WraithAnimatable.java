/*
 * GeckoLib replaced-entity animatable that animates the Hollow Wraith through a single "main"
 * controller. Each frame, choose picks one of eight clips from the wraith's death state, its
 * current action number and action age, its hurt timer, and whether it is moving. Bookkeeping in
 * the wraith's WraithLook lets one-shot clips restart only when a new action or a new hurt begins.
 */
package dev.arcana.magic.spirit.client;

import dev.arcana.magic.spirit.HollowWraith;
import dev.arcana.magic.spirit.HollowWraiths;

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
 * Animations for the Hollow Wraith, all played on one controller.
 */
final class WraithAnimatable implements GeoReplacedEntity {

    /**
     * Looping clips; VANISH and DEATH hold their last frame, and the others play once.
     */
    static final RawAnimation DRIFT = RawAnimation.begin().thenLoop("animation.hollow_wraith.drift");
    static final RawAnimation STALK = RawAnimation.begin().thenLoop("animation.hollow_wraith.stalk");
    static final RawAnimation SHRIEK = RawAnimation.begin().thenPlay("animation.hollow_wraith.shriek");
    static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("animation.hollow_wraith.attack");
    static final RawAnimation HURT = RawAnimation.begin().thenPlay("animation.hollow_wraith.hurt");
    static final RawAnimation VANISH = RawAnimation.begin().thenPlayAndHold("animation.hollow_wraith.vanish");
    static final RawAnimation EMERGE = RawAnimation.begin().thenPlay("animation.hollow_wraith.emerge");
    static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.hollow_wraith.death");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Override
    public EntityType<?> getReplacingEntityType() {
        return HollowWraiths.TYPE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Default blend is 4 ticks; choose overrides it on every pass.
        controllers.add(new AnimationController<>(this, "main", 4, this::choose));
    }

    private PlayState choose(AnimationState<WraithAnimatable> state) {
        // Without a wraith in the state's data, the controller stops.
        if (!(state.getData(DataTickets.ENTITY) instanceof HollowWraith wraith)) {
            return PlayState.STOP;
        }
        WraithLook look = WraithLook.of(wraith);
        AnimationController<WraithAnimatable> controller = state.getController();

        if (wraith.isDeadOrDying()) {
            controller.transitionLength(2);
            return state.setAndContinue(DEATH);
        }

        int action = wraith.action();
        double age = wraith.actionAge(0);
        // Example: action 3 at age 10 plays SHRIEK and at age 20 falls back to STALK; action 1 at
        // age 16 or more yields null and falls through.
        RawAnimation clip = switch (action) {
            case 1 -> age < 16 ? SHRIEK : null;
            case 2 -> STALK;
            case 3 -> age < 16 ? SHRIEK : STALK;
            case 4 -> VANISH;
            case 5 -> age < 14 ? EMERGE : null;
            case 6 -> age < 9 ? ATTACK : null;
            default -> null;
        };

        if (clip != null && clip != STALK) {
            // Comparing with the stored action start resets the clip once per new action instead
            // of every frame.
            if (look.restarted != wraith.actionStart()) {
                look.restarted = wraith.actionStart();
                controller.forceAnimationReset();
            }
            // EMERGE and VANISH switch with no blend.
            controller.transitionLength(clip == EMERGE || clip == VANISH ? 0 : 2);
            return state.setAndContinue(clip);
        }

        if (clip == null && wraith.hurtTime > 5) {
            // tickCount - (10 - hurtTime) stays constant through one hurt: tickCount 100 with
            // hurtTime 9 gives 91, and 101 with 8 also gives 91, so the clip resets only once.
            if (look.lastHurt != wraith.tickCount - (10 - wraith.hurtTime)) {
                look.lastHurt = wraith.tickCount - (10 - wraith.hurtTime);
                controller.forceAnimationReset();
            }
            controller.transitionLength(1);
            return state.setAndContinue(HURT);
        }

        controller.transitionLength(6);
        // The fallback loops STALK when the action asks for it or the wraith is moving, and DRIFT
        // otherwise.
        return state.setAndContinue(clip == STALK || look.moving ? STALK : DRIFT);
    }
}
