/*
 * Draws a mob through a GeckoLib replaced-entity model picked by its AncientKind, and fades both
 * the body and its emissive layer. It fades while the mob is dying, or while a SculkRevenant
 * performs action 4. presence turns death time or action age into a 0..1 value. render skips the
 * draw once that value is near zero, getRenderType switches to a translucent type while it is
 * below full, getRenderColor carries it as alpha, and the Glow layer scales its color by it. The
 * inherited currentEntity field feeds the overrides and the layer, and when it is null they treat
 * the body as fully present.
 */
package dev.arcana.magic.ancient.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.ancient.SculkRevenant;
import dev.arcana.util.GuardClient;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.GeoReplacedEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.util.Color;

/**
 * Renderer for the Ancient City guardians: the body and its glow fade out as it dies or dissolves.
 */
final class AncientRenderer<E extends Mob> extends GeoReplacedEntityRenderer<E, AncientAnimatable> {
    /**
     * Label handed to GuardClient.draw around each body draw.
     */
    static final String FEATURE = "Ancient City guardians (model)";

    private final AncientKind kind;

    /**
     * The model, scale and shadow all come from the kind, and the Glow layer is added so the
     * emissive pass follows the same presence value as the body.
     */
    AncientRenderer(EntityRendererProvider.Context ctx, AncientKind kind, AncientAnimatable animatable) {
        super(ctx, new AncientModel(kind), animatable);
        this.kind = kind;
        this.withScale(kind.scale());
        this.shadowRadius = kind.shadow();
        this.addRenderLayer(new Glow(this));
    }

    /** Hermite-ease a progress value, clamped to [0, 1] — so presence leaves and returns in a curve, not a line. */
    static double smooth(double t) {
        // Out-of-range progress is clamped first, so a negative elapsed time gives 0 and an
        // overshoot gives 1.
        double c = Math.clamp(t, 0.0, 1.0);
        // For example t = 0.25 gives 0.0625 * 2.5 = 0.15625, and t = 0.5 gives 0.25 * 2 = 0.5: the
        // curve is slow at both ends and symmetric around the middle.
        return c * c * (3.0 - 2.0 * c);
    }

    /** The body's presence in the world: 1 solid, 0 gone — eased down over its death or its dissolve action. */
    static float presence(Mob mob, AncientKind kind, float partialTick) {
        // Dying wins over the revenant check, and the fade waits deathClip ticks before running
        // over fade ticks. Example: with deathClip 10 and fade 20, deathTime 20 gives (20 - 10) /
        // 20 = 0.5 and presence 0.5, while any deathTime below 10 clamps to presence 1.
        if (mob.isDeadOrDying()) return (float) (1.0 - smooth((mob.deathTime + partialTick - kind.deathClip()) / kind.fade()));
        // Action 4 dissolves the revenant over 16 ticks: at action age 8, smooth(0.5) = 0.5 and
        // presence is 0.5.
        if (mob instanceof SculkRevenant r && r.action() == 4)
            return (float) (1.0 - smooth(r.actionAge(partialTick) / 16.0));
        return 1f;
    }

    @Override
    public void render(E entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Once presence is effectively zero the whole draw, layers included, is skipped instead of
        // drawing an invisible body.
        if (presence(entity, kind, partialTick) <= 0.004F) return;
        GuardClient.draw(FEATURE, poseStack, () -> super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight));
    }

    /** No death topple: the body fades instead. */
    @Override
    protected float getDeathMaxRotation(AncientAnimatable animatable) {
        // Returning 0 keeps the base renderer from tipping the body over on death, leaving the
        // fade as the only death effect.
        return 0f;
    }

    /** The emissive layer, dimmed together with the body's presence. */
    private static final class Glow extends AutoGlowingGeoLayer<AncientAnimatable> {
        /**
         * Kept so the layer can read the renderer's currentEntity and kind, which the layer's own
         * arguments do not carry.
         */
        private final AncientRenderer<?> owner;

        Glow(AncientRenderer<?> owner) {
            super(owner);
            this.owner = owner;
        }

        @Override
        public void render(PoseStack poseStack, AncientAnimatable animatable, BakedGeoModel bakedModel,
                           RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                           float partialTick, int packedLight, int packedOverlay) {
            // Without a current entity the glow is drawn at full strength.
            float presence = owner.currentEntity == null ? 1f : presence(owner.currentEntity, owner.kind, partialTick);
            if (presence <= 0.004F) return;
            RenderType glowing = getRenderType(animatable, bufferSource);
            // A null glow render type means there is nothing emissive to draw for this animatable.
            if (glowing == null) return;
            // The fade is applied as the glow's color, drawn at full brightness.
            int shade = Math.round(255f * presence);
            // 0xF000F0 is full block and sky light. For example, presence 0.5 gives shade
            // round(127.5) = 128, so the color is 0xFF808080: opaque, with each channel at half.
            getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowing,
                    bufferSource.getBuffer(glowing), partialTick, 0xF000F0, packedOverlay, 0xFF000000 | (shade << 16) | (shade << 8) | shade);
        }
    }

    /**
     * Below 0.999 presence the translucent type is needed for the alpha from getRenderColor to
     * show; a fully present body keeps the cutout, no-cull type.
     */
    @Override
    public RenderType getRenderType(AncientAnimatable animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        if (currentEntity != null && presence((E) currentEntity, kind, partialTick) < 0.999f)
            return RenderType.entityTranslucent(texture);
        return RenderType.entityCutoutNoCull(texture);
    }

    @Override
    public Color getRenderColor(AncientAnimatable animatable, float partialTick, int packedLight) {
        // Only alpha carries the fade; the RGB channels stay white so the texture colors are
        // unchanged.
        return currentEntity == null ? Color.WHITE : Color.ofRGBA(1f, 1f, 1f, presence((E) currentEntity, kind, partialTick));
    }

    @Override
    public int getPackedOverlay(AncientAnimatable animatable, float u, float partialTick) {
        // The hurt row is chosen only while hurtTime is positive and deathTime is still 0, so a
        // body already fading out is not flashed red.
        return currentEntity == null ? OverlayTexture.NO_OVERLAY
                : OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(currentEntity.hurtTime > 0 && currentEntity.deathTime == 0));
    }
}
