// Stand-in for GeckoLib's AutoGlowingGeoLayer: re-runs the model full-bright with the texture's _glowmask variant.
package software.bernie.geckolib.renderer.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.util.RenderUtil;

public class AutoGlowingGeoLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
    public AutoGlowingGeoLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    /** The emissive render type of the animatable's glowmask texture. */
    protected RenderType getRenderType(T animatable, MultiBufferSource bufferSource) {
        return RenderUtil.glowmask(getTextureResource(animatable));
    }

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, RenderType renderType,
                       MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        RenderType emissive = getRenderType(animatable, bufferSource);
        if (emissive == null) return;
        // This stub reuses the incoming buffer. GeckoLib draws into bufferSource's buffer for the
        // emissive type.
        getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, emissive, buffer, partialTick,
                0xF00000, packedOverlay, getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
    }
}
