// Stand-in for GeckoLib's GeoReplacedEntityRenderer: renders an entity through a separate GeckoLib animatable, animating it per entity.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtil;

public class GeoReplacedEntityRenderer<E extends Entity, T extends GeoAnimatable> extends EntityRenderer<E> implements GeoRenderer<T> {
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected final GeoModel<T> model;
    protected final T animatable;
    protected E currentEntity;
    protected float scaleWidth = 1;
    protected float scaleHeight = 1;
    protected Matrix4f entityRenderTranslations = new Matrix4f();
    protected Matrix4f modelRenderTranslations = new Matrix4f();

    public GeoReplacedEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model, T animatable) {
        super(context);
        this.model = model;
        this.animatable = animatable;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    public E getCurrentEntity() {
        return currentEntity;
    }

    @Override
    public List<GeoRenderLayer<T>> getRenderLayers() {
        return renderLayers;
    }

    public GeoReplacedEntityRenderer<E, T> addRenderLayer(GeoRenderLayer<T> layer) {
        renderLayers.add(layer);
        return this;
    }

    public GeoReplacedEntityRenderer<E, T> withScale(float scale) {
        return withScale(scale, scale);
    }

    public GeoReplacedEntityRenderer<E, T> withScale(float width, float height) {
        scaleWidth = width;
        scaleHeight = height;
        return this;
    }

    /** Each entity gets its own animation state in the shared animatable. */
    @Override
    public long getInstanceId(T animatable) {
        return currentEntity == null ? System.identityHashCode(animatable) : currentEntity.getId();
    }

    @Override
    public ResourceLocation getTextureLocation(E entity) {
        return getTextureLocation(animatable);
    }

    @Override
    public void render(E entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        currentEntity = entity;
        defaultRender(poseStack, animatable, bufferSource, null, null, entityYaw, partialTick, packedLight);
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource,
                          VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        entityRenderTranslations = new Matrix4f(RenderUtil.pose(poseStack));
        RenderUtil.scale(poseStack, scaleWidth, scaleHeight, scaleWidth);
    }

    @Override
    public void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, RenderType renderType,
                               MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
                               int packedLight, int packedOverlay, int colour) {
        RenderUtil.push(poseStack);
        LivingEntity living = currentEntity instanceof LivingEntity entity ? entity : null;
        float bodyYaw = living != null ? Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot) : currentEntity.getViewYRot(partialTick);
        float headYaw = living != null ? Mth.rotLerp(partialTick, living.yHeadRotO, living.yHeadRot) : bodyYaw;
        float pitch = currentEntity.getViewXRot(partialTick);
        applyRotations(animatable, poseStack, currentEntity.tickCount + partialTick, bodyYaw, partialTick, living != null ? living.getScale() : 1);
        if (!isReRender) {
            boolean sitting = currentEntity.isPassenger();
            float swingAmount = living != null && !sitting && living.isAlive() ? Math.min(1, living.walkAnimation.speed(partialTick)) : 0;
            float swing = living != null && !sitting && living.isAlive() ? living.walkAnimation.position(partialTick) : 0;
            Vec3 motion = currentEntity.getDeltaMovement();
            boolean moving = swingAmount != 0 && (Math.abs(motion.x) + Math.abs(motion.z)) / 2 >= 0.015;
            AnimationState<T> state = new AnimationState<>(animatable, swing, swingAmount, partialTick, moving);
            state.setData(DataTickets.TICK, animatable.getTick(currentEntity) + partialTick);
            state.setData(DataTickets.ENTITY, currentEntity);
            state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(sitting, living != null && living.isBaby(),
                    Mth.wrapDegrees(headYaw - bodyYaw), pitch));
            getGeoModel().handleAnimations(animatable, getInstanceId(animatable), state, partialTick);
        }
        RenderUtil.translate(poseStack, 0, 0.01f, 0);
        modelRenderTranslations = new Matrix4f(RenderUtil.pose(poseStack));
        GeoRenderer.super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, colour);
        RenderUtil.pop(poseStack);
    }

    /** Turns the model to the entity's body yaw and tips it over while it dies. */
    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        // This stub handles only yaw and death tipping. GeckoLib also turns sleeping,
        // spin-attacking and upside-down-named entities.
        RenderUtil.rotateY(poseStack, 180f - rotationYaw);
        if (currentEntity instanceof LivingEntity living && living.deathTime > 0) {
            // Falls over in about 13 ticks, easing out.
            float fall = Math.min(1, Mth.sqrt(Math.max(0, (living.deathTime + partialTick - 1) / 20f * 1.6f)));
            RenderUtil.rotateZ(poseStack, fall * getDeathMaxRotation(animatable));
        }
    }

    /** How far (degrees) a dying entity tips over. */
    protected float getDeathMaxRotation(T animatable) {
        return 90f;
    }
}
