// Stand-in for Minecraft's LivingEntityRenderer: poses a living entity's model from its state, then runs the model and its layers (which draw nothing here).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Poses a living entity's model from interpolated rotation, walk animation and age, draws the
 * body, then runs each layer unless the entity is a spectator, with NeoForge Pre and Post events
 * around it. Unlike Minecraft's, glowing is always passed as false, so an invisible entity that is
 * not shown translucent gets no outline and no body. setupRotations handles only body facing and
 * the death tip-over, not sleeping, freeze shaking, spin attacks or upside-down names.
 * shouldShowName does not check teams or distance.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    private static float lerp(float delta, float from, float to) {
        return from + delta * (to - from);
    }

    private static float rotLerp(float delta, float from, float to) {
        float diff = to - from;
        while (diff < -180.0F) diff += 360.0F;
        while (diff >= 180.0F) diff -= 360.0F;
        return from + delta * diff;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        if (NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this, partialTick, pose, buffers, packedLight)).isCanceled()) return;
        pose.pushPose();
        model.attackTime = entity.getAttackAnim(partialTick);
        model.riding = entity.isPassenger();
        model.young = entity.isBaby();
        float bodyRot = rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headRot = rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headRot - bodyRot;
        float headPitch = lerp(partialTick, entity.xRotO, entity.getXRot());
        float ageInTicks = entity.tickCount + partialTick;
        float scale = entity.getScale();
        pose.scale(scale, scale, scale);
        setupRotations(entity, pose, ageInTicks, bodyRot, partialTick, scale);
        pose.scale(-1.0F, -1.0F, 1.0F);
        scale(entity, pose, partialTick);
        pose.translate(0.0F, -1.501F, 0.0F);
        float walkSpeed = 0.0F;
        float walkPosition = 0.0F;
        if (!entity.isPassenger() && entity.isAlive()) {
            walkSpeed = Math.min(entity.walkAnimation.speed(partialTick), 1.0F);
            walkPosition = entity.walkAnimation.position(partialTick);
        }
        model.prepareMobModel(entity, walkPosition, walkSpeed, partialTick);
        model.setupAnim(entity, walkPosition, walkSpeed, ageInTicks, netHeadYaw, headPitch);
        Minecraft minecraft = Minecraft.getInstance();
        boolean bodyVisible = !entity.isInvisible();
        boolean translucent = !bodyVisible && minecraft.player != null && !entity.isInvisibleTo(minecraft.player);
        RenderType renderType = getRenderType(entity, bodyVisible, translucent, false);
        if (renderType != null) {
            int overlay = getOverlayCoords(entity, getWhiteOverlayProgress(entity, partialTick));
            model.renderToBuffer(pose, buffers.getBuffer(renderType), packedLight, overlay, translucent ? 0x26FFFFFF : -1);
        }
        if (!entity.isSpectator()) {
            for (RenderLayer<T, M> layer : layers) {
                layer.render(pose, buffers, packedLight, entity, walkPosition, walkSpeed, partialTick, ageInTicks, netHeadYaw, headPitch);
            }
        }
        pose.popPose();
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
        NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, this, partialTick, pose, buffers, packedLight));
    }

    protected RenderType getRenderType(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        ResourceLocation texture = getTextureLocation(entity);
        if (translucent) return RenderType.itemEntityTranslucentCull(texture);
        if (bodyVisible) return model.renderType(texture);
        return glowing ? RenderType.outline(texture) : null;
    }

    public static int getOverlayCoords(LivingEntity entity, float whiteOverlayProgress) {
        return OverlayTexture.pack(OverlayTexture.u(whiteOverlayProgress), OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));
    }

    protected float getWhiteOverlayProgress(T entity, float partialTick) {
        return 0.0F;
    }

    protected float getFlipDegrees(T entity) {
        return 90.0F;
    }

    /** Turns the pose to the body's facing; a dying entity tips over by getFlipDegrees as it dies. */
    protected void setupRotations(T entity, PoseStack pose, float ageInTicks, float bodyRot, float partialTick, float scale) {
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - bodyRot));
        if (entity.deathTime > 0) {
            float progress = (float) Math.sqrt(Math.min(1.0F, (entity.deathTime + partialTick - 1.0F) / 20.0F * 1.6F));
            pose.mulPose(Axis.ZP.rotationDegrees(progress * getFlipDegrees(entity)));
        }
    }

    protected void scale(T entity, PoseStack pose, float partialTick) {
    }

    @Override
    protected boolean shouldShowName(T entity) {
        Minecraft minecraft = Minecraft.getInstance();
        return super.shouldShowName(entity) && entity != minecraft.getCameraEntity() && !entity.isInvisible();
    }
}
