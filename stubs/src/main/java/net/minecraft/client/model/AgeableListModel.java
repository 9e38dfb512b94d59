// Stand-in for Minecraft's AgeableListModel: a model drawn as its head parts and body parts; a young entity's head and body are scaled and moved by the model's baby layout.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class AgeableListModel<E extends Entity> extends EntityModel<E> {
    private final boolean scaleHead;
    private final float babyYHeadOffset;
    private final float babyZHeadOffset;
    private final float babyHeadScale;
    private final float babyBodyScale;
    private final float bodyYOffset;

    /** Offsets are in model pixels (1/16 block); the scales divide a young entity's head (when scaleHead) and body. */
    protected AgeableListModel(Function<ResourceLocation, RenderType> renderType, boolean scaleHead, float babyYHeadOffset,
            float babyZHeadOffset, float babyHeadScale, float babyBodyScale, float bodyYOffset) {
        super(renderType);
        this.scaleHead = scaleHead;
        this.babyYHeadOffset = babyYHeadOffset;
        this.babyZHeadOffset = babyZHeadOffset;
        this.babyHeadScale = babyHeadScale;
        this.babyBodyScale = babyBodyScale;
        this.bodyYOffset = bodyYOffset;
    }

    protected abstract Iterable<ModelPart> headParts();

    protected abstract Iterable<ModelPart> bodyParts();

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        if (!young) {
            headParts().forEach(part -> part.render(pose, buffer, packedLight, packedOverlay, color));
            bodyParts().forEach(part -> part.render(pose, buffer, packedLight, packedOverlay, color));
            return;
        }
        pose.pushPose();
        if (scaleHead) {
            float head = 1.5F / babyHeadScale;
            pose.scale(head, head, head);
        }
        pose.translate(0.0F, babyYHeadOffset / 16.0F, babyZHeadOffset / 16.0F);
        headParts().forEach(part -> part.render(pose, buffer, packedLight, packedOverlay, color));
        pose.popPose();
        pose.pushPose();
        float body = 1.0F / babyBodyScale;
        pose.scale(body, body, body);
        pose.translate(0.0F, bodyYOffset / 16.0F, 0.0F);
        bodyParts().forEach(part -> part.render(pose, buffer, packedLight, packedOverlay, color));
        pose.popPose();
    }
}
