/*
 * Draws the anvil spell projectile as the vanilla anvil block model centered on the entity, then
 * calls PressureClient.observe with the entity and the partial tick each frame. The whole draw
 * runs inside GuardClient.draw under the pressure effects label.
 */
package dev.arcana.magic.pressure.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.magic.pressure.AnvilSpellProjectile;
import dev.arcana.magic.pressure.PressureVisuals;
import dev.arcana.util.GuardClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public final class AnvilSpellRenderer extends EntityRenderer<AnvilSpellProjectile> {
    public AnvilSpellRenderer(EntityRendererProvider.Context context) {
        // Casts a shadow of radius 0.45 under the falling anvil.
        super(context); shadowRadius = .45f;
    }
    @Override public ResourceLocation getTextureLocation(AnvilSpellProjectile entity) {
        // The block model samples the block atlas, so that is the texture this renderer reports.
        return TextureAtlas.LOCATION_BLOCKS;
    }
    @Override public void render(AnvilSpellProjectile entity, float yaw, float partial,
                                 PoseStack pose, MultiBufferSource buffers, int light) {
        GuardClient.draw(PressureVisuals.EFFECTS, pose, () -> {
            pose.pushPose();
            // renderSingleBlock draws the unit cube from the pose origin, so shifting by half a
            // block centers the anvil on the entity position.
            pose.translate(-.5, -.5, -.5);
            Minecraft.getInstance().getBlockRenderer().renderSingleBlock(Blocks.ANVIL.defaultBlockState(),
                pose, buffers, light, OverlayTexture.NO_OVERLAY);
            pose.popPose();
            // Runs after popPose, so observe gets the pose without the centering shift.
            PressureClient.observe(entity, partial);
        });
    }
}
