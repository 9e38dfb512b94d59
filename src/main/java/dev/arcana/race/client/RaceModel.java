package dev.arcana.race.client;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;

/**
 * Resolves the model, variant texture and animations for one {@link RaceAppearance}, and bends
 * the tails and turns the elemental orbits on top of the keyframed animation.
 */

final class RaceModel extends GeoModel<RaceAppearance> {

    // Ticks for one revolution of the inner orbit; the outer one takes 1.5 times as long.
    private static final double ORBIT_TICKS = 120;

    private final RaceVisual visual;

    RaceModel(RaceVisual visual) {
        this.visual = visual;
    }

    @Override
    public ResourceLocation getModelResource(RaceAppearance animatable) {
        return visual.model;
    }

    @Override
    public ResourceLocation getTextureResource(RaceAppearance animatable) {
        return visual.texture(animatable.variant);
    }

    @Override
    public ResourceLocation getAnimationResource(RaceAppearance animatable) {
        return visual.animation;
    }

    // Feeds the appearance's own tick into the animation state.
    @Override
    public void handleAnimations(RaceAppearance animatable, long instanceId, AnimationState<RaceAppearance> state, float partial) {
        // The tick is set before the base handling so the controllers animate on the appearance's
        // own clock rather than the default one.
        state.setData(DataTickets.TICK, animatable.getTick(animatable));
        super.handleAnimations(animatable, instanceId, state, partial);
    }

    @Override
    public void setCustomAnimations(RaceAppearance appearance, long instanceId,
                                    AnimationState<RaceAppearance> state) {
        float partial = state.getPartialTick();
        // The crouch, horizontal and sleep values are interpolated between the previous and
        // current tick so the bends do not step once per tick.
        float crouch = Mth.lerp(partial, appearance.oldCrouch, appearance.crouch);
        float horizontal = Mth.lerp(partial, appearance.oldHorizontal, appearance.horizontal);
        float sleep = Mth.lerp(partial, appearance.oldSleeping, appearance.sleeping);

        // The tail bends with crouching, lying horizontal and sleeping.
        getBone("tail_01").ifPresent(bone -> {
            // These offsets are added to the keyframed rotation, not written over it, so the
            // authored animation still plays underneath.
            bone.setRotX(bone.getRotX()
                    - crouch * 0.4f
                    - horizontal * 0.65f
                    + sleep * 0.5f);

            // Asleep, the tail is tucked to the side.
            bone.setRotY(bone.getRotY() + sleep * 0.8f);
        });

        getBone("tail_03").ifPresent(bone ->
                // Asleep, the end of the tail curls further.
                bone.setRotX(bone.getRotX() - sleep * 0.7f));

        // The second tail bends the same way and tucks to the other side.
        getBone("tail_b_01").ifPresent(bone -> {
            bone.setRotX(bone.getRotX()
                    - crouch * 0.35f
                    - horizontal * 0.6f
                    + sleep * 0.45f);

            // The sign is opposite to the first tail's, so the two tails tuck to opposite sides.
            bone.setRotY(bone.getRotY() - sleep * 0.7f);
        });
        getBone("tail_b_03").ifPresent(bone ->
                bone.setRotX(bone.getRotX() - sleep * 0.6f));

        // The elemental orbits turn in opposite directions at two speeds, driven off the tick.
        if (!visual.elemental()) return;
        double tick = appearance.getTick(appearance);

        // The modulo keeps the angle in [0, 2π). For example, tick 30 gives a quarter turn.
        double turn = (tick % ORBIT_TICKS) / ORBIT_TICKS * Math.PI * 2;
        getBone("orbit").ifPresent(bone -> bone.setRotY((float) turn));

        // The outer orbit's period is 180 ticks and it turns in the negative direction. At tick 30
        // it has made -1/6 of a turn.
        getBone("orbit_outer").ifPresent(bone ->
                bone.setRotY((float) -((tick % (ORBIT_TICKS * 1.5)) / (ORBIT_TICKS * 1.5) * Math.PI * 2)));
    }
}
