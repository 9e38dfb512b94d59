// Stand-in for Minecraft's EntityRenderer: draws one kind of entity; here it answers culling, light and texture, and draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    public final int getPackedLightCoords(T entity, float partialTick) {
        BlockPos pos = entity.blockPosition();
        return LightTexture.pack(getBlockLightLevel(entity, pos), getSkyLightLevel(entity, pos));
    }

    protected int getSkyLightLevel(T entity, BlockPos pos) {
        return entity.level().getBrightness(LightLayer.SKY, pos);
    }

    protected int getBlockLightLevel(T entity, BlockPos pos) {
        return entity.isOnFire() ? 15 : entity.level().getBrightness(LightLayer.BLOCK, pos);
    }

    /** Whether the entity is near enough to the camera to draw and its box (grown by half a block) is in view. */
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        if (!entity.shouldRender(camX, camY, camZ)) return false;
        // No fallback box: Minecraft swaps an empty or NaN box for a 4-block cube, and also checks
        // leashes.
        return entity.noCulling || frustum.isVisible(entity.getBoundingBoxForCulling().inflate(0.5));
    }

    public Vec3 getRenderOffset(T entity, float partialTick) {
        return Vec3.ZERO;
    }

    /** Draws the entity's name tag when NeoForge's RenderNameTagEvent allows it (or leaves it to shouldShowName). */
    public void render(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        RenderNameTagEvent tag = NeoForge.EVENT_BUS.post(
                new RenderNameTagEvent(entity, entity.getDisplayName(), this, pose, buffers, packedLight, partialTick));
        if (tag.canRender().isTrue() || tag.canRender().isDefault() && shouldShowName(entity)) {
            renderNameTag(entity, tag.getContent(), pose, buffers, packedLight, partialTick);
        }
    }

    /** The name above the entity; drawing does nothing. */
    protected void renderNameTag(T entity, Component displayName, PoseStack pose, MultiBufferSource buffers, int packedLight, float partialTick) {
    }

    protected boolean shouldShowName(T entity) {
        return entity.shouldShowName();
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    public Font getFont() {
        return font;
    }
}
