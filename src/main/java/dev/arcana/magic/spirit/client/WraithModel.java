/*
 * Supplies the Hollow Wraith's geometry, texture and animation files to GeckoLib, then changes two
 * bones on top of the animated pose each frame. The bones change only while a living wraith's
 * action is 2. The jaw blends toward a fixed open rotation and the head trembles. Any other action
 * leaves the animated pose untouched.
 */
package dev.arcana.magic.spirit.client;

import dev.arcana.magic.spirit.HollowWraith;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;

/**
 * The geometry, skin and animations of the Hollow Wraith. While the wraith casts, the jaw is opened here and
 * the head trembles.
 */
final class WraithModel extends GeoModel<WraithAnimatable> {
    static final ResourceLocation GEOMETRY = ResourceLocation.fromNamespaceAndPath("arcana", "geo/entity/hollow_wraith.geo.json");
    static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("arcana", "textures/entity/hollow_wraith.png");
    static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath("arcana", "animations/entity/hollow_wraith.animation.json");
    /** Peak rotation of the jaw's cast-opening. */
    static final float OPEN = 1.012291F;

    @Override
    public ResourceLocation getModelResource(WraithAnimatable animatable) {
        return GEOMETRY;
    }

    @Override
    public ResourceLocation getTextureResource(WraithAnimatable animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(WraithAnimatable animatable) {
        return ANIMATIONS;
    }

    @Override
    public void setCustomAnimations(WraithAnimatable animatable, long instanceId, AnimationState<WraithAnimatable> state) {
        // Without the entity ticket, or once the wraith has died, there is nothing to adjust.
        if (!(state.getData(DataTickets.ENTITY) instanceof HollowWraith wraith) || !wraith.isAlive()) return;
        if (wraith.action() != 2) return;
        double age = wraith.actionAge(state.getPartialTick());
        // The jaw eases open over the first 6 ticks and stays fully open through tick 32, then
        // eases shut by tick 38. At age 3, smooth(0.5) gives 0.5, so the jaw sits halfway between
        // its animated rotation and the open one.
        double open = age < 30 ? smooth(age / 6) : 1 - smooth((age - 32) / 6);
        if (open <= 0) return;
        // The tremble's swing grows over 30 ticks to at most 0.04 radians. It is zero from tick 30
        // on, before the jaw starts closing.
        double quake = age < 30 ? Math.sin(age * 2.7) * 0.04 * smooth(age / 30) : 0;
        getBone("jaw").ifPresent(jaw -> jaw.setRotX((float) Mth.lerp(open, jaw.getRotX(), OPEN + quake)));
        getBone("head").ifPresent(head -> head.setRotZ((float) (head.getRotZ() + quake * 1.5)));
    }

    private static double smooth(double t) {
        t = Math.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }
}
