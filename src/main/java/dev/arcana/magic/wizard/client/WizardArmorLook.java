/*
 * Holds one wearer's animation state as a GeckoLib animatable. tick() is called once per client
 * tick from WizardArmorClient. It keeps the previous values so that WizardArmorModel can
 * interpolate smoothed walk and fall amounts across the partial tick. A single controller loops
 * the idle animation. getTick() uses the wearer's tick count, so the animation follows that
 * entity's age.
 */
package dev.arcana.magic.wizard.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/// What a worn suit looks like. One instance per wearer, ticked from the client tick.
final class WizardArmorLook implements GeoAnimatable {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.wizard.idle");

    final LivingEntity wearer;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /// Smoothed walk speed of the wearer, from 0 to 1.
    float trail;
    /**
     * Previous tick's trail, used with trail for interpolation between ticks.
     */
    float oldTrail;

    /// Smoothed downward movement of the wearer since the last tick, from -1 to 1.
    float fall;
    float oldFall;

    /**
     * Tick count at which the layer last drew this look. WizardArmorClient evicts the look when
     * this falls 100 ticks behind.
     */
    long seen;

    WizardArmorLook(LivingEntity wearer) {
        this.wearer = wearer;
    }

    void tick() {
        oldTrail = trail;
        oldFall = fall;
        // Each tick moves 20% toward the clamped target. For a walk speed of 0.5, the target is
        // 0.65, so trail goes from 0 to 0.13.
        trail = Mth.lerp(0.2f, trail, Mth.clamp(wearer.walkAnimation.speed() * 1.3f, 0, 1));
        // yo is the wearer's Y on the previous tick, so a positive difference means moving down. A
        // drop of 0.2 gives a target of 0.44, and fall goes from 0 to 0.11.
        fall = Mth.lerp(0.25f, fall, (float) Mth.clamp((wearer.yo - wearer.getY()) * 2.2, -1, 1));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The sway controller always requests the looping idle animation, with 8 as its transition
        // length.
        controllers.add(new AnimationController<WizardArmorLook>(this, "sway", 8, state -> state.setAndContinue(IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public double getTick(Object o) {
        // Adds the partial tick to the wearer's tick count, giving a clock that advances smoothly
        // between ticks.
        return wearer.tickCount + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
    }
}
