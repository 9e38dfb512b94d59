/*
 * Gives GeckoLib fixed resource locations for geometry, texture and animations, and after the
 * clips are applied it overrides the gaze bone's rotation with the entity's clamped head look.
 */
package dev.arcana.magic.lucifer.client;

import dev.arcana.magic.lucifer.Lucifer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * Binds {@code lucifer.geo.json}. The clips own the pose; the only direct bone write is the clamped
 * head look on the {@code gaze} bone.
 */
final class LuciferModel extends GeoModel<LuciferAnimatable> {

    static final ResourceLocation GEOMETRY =
            ResourceLocation.fromNamespaceAndPath("arcana", "geo/entity/lucifer.geo.json");
    static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("arcana", "textures/entity/lucifer.png");
    static final ResourceLocation ANIMATIONS =
            ResourceLocation.fromNamespaceAndPath("arcana", "animations/entity/lucifer.animation.json");

    @Override
    public ResourceLocation getModelResource(LuciferAnimatable animatable) {
        return GEOMETRY;
    }

    @Override
    public ResourceLocation getTextureResource(LuciferAnimatable animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(LuciferAnimatable animatable) {
        return ANIMATIONS;
    }

    /** Clamped head look, only while alive. */
    @Override
    public void setCustomAnimations(LuciferAnimatable animatable, long instanceId, AnimationState<LuciferAnimatable> state) {
        Entity entity = state.getData(DataTickets.ENTITY);
        EntityModelData data = state.getData(DataTickets.ENTITY_MODEL_DATA);
        // Look input needs model data and a live Lucifer. In any other case, including death, both
        // angles become zero, so the gaze bone is still written and faces forward.
        boolean looking = data != null && entity instanceof Lucifer lucifer && lucifer.isAlive();
        // Yaw is clamped to ±50° and pitch to ±45° before conversion to radians. For example, a
        // net head yaw of 80° becomes 50°, about 0.873 rad.
        float yaw = looking ? Mth.clamp(data.netHeadYaw(), -50F, 50F) * Mth.DEG_TO_RAD : 0F;
        float pitch = looking ? Mth.clamp(data.headPitch(), -45F, 45F) * Mth.DEG_TO_RAD : 0F;
        // If the geometry has no bone named gaze, this does nothing.
        getBone("gaze").ifPresent(bone -> {
            bone.setRotY(yaw);
            bone.setRotX(pitch);
        });
    }
}
