package dev.arcana.magic.candy.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.magic.candy.CandyCritter;
import dev.arcana.magic.candy.Mallow;
import dev.arcana.util.GuardClient;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoReplacedEntityRenderer;
import software.bernie.geckolib.util.Color;

/** Draws one candy critter, fading it out through its death dissolve and toasting a mallow's colour. */
final class CandyRenderer<E extends CandyCritter>
        extends GeoReplacedEntityRenderer<E, CandyAnimatable> {
    private final CandyKind kind;

    CandyRenderer(EntityRendererProvider.Context context, CandyKind kind, CandyAnimatable animatable) {
        super(context, new CandyModel(kind), animatable);
        this.kind = kind;
        withScale(kind.scale());
        this.shadowRadius = kind.shadow();
    }

    // The death dissolve is one smoothstep ease, clamped to the unit range.
    static double smooth(double u) {
        // The clamp keeps the ease flat outside the unit range, so presence never rises above 1 or
        // drops below 0.
        u = Math.clamp(u, 0D, 1D);
        // Smoothstep: 0 and 1 at the ends with zero slope at both, so the fade starts and stops
        // gently. At u = 0.5 it gives 0.5, at u = 0.25 it gives 0.15625.
        return u * u * (3D - 2D * u);
    }

    /** How present the body still is: 1 while alive, easing to 0 over 14 ticks once the death clip
     *  has played. Drives the body's opacity. */
    static float presence(CandyCritter critter, CandyKind kind, float partialTick) {
        if (!critter.isDeadOrDying()) return 1F;
        // Ticks since the death clip ended, with the partial tick added for a smooth fade between
        // ticks. The value is negative while the clip still plays, and the clamp in smooth holds
        // presence at 1 until then.
        float died = critter.deathTime + partialTick - kind.deathClip();
        return (float) (1.0D - smooth(died / 14F));
    }

    @Override
    public void render(E entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Nothing left to draw once the dissolve has run out.
        if (presence(entity, kind, partialTicks) <= 0.004F) return;
        // Drawn under the guard, so a render failure in this feature is contained.
        GuardClient.draw(CandyRenderer.FEATURE, poseStack, () ->
                super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight));
    }

    /** Name of the guarded render feature. */
    static final String FEATURE = "Candy critters (model)";

    @Override
    public RenderType getRenderType(CandyAnimatable animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        // The death dissolve runs at partial opacity; the normal form stays cutout.
        return currentEntity != null && presence(currentEntity, kind, partialTick) < 0.999F
                ? RenderType.entityTranslucent(texture)
                : RenderType.entityCutoutNoCull(texture);
    }

    // The tint a fully toasted mallow reaches.
    private static final float[] TOASTED = {0.86F, 0.60F, 0.36F};

    @Override
    public Color getRenderColor(CandyAnimatable animatable, float partialTick, int packedLight) {
        // Outside a render pass there is no entity to read, so the body draws untinted and opaque.
        if (currentEntity == null) return Color.WHITE;
        float presence = presence(currentEntity, kind, partialTick);
        // Only the mallow toasts; every other critter keeps its colour and only fades.
        if (!(currentEntity instanceof Mallow)) return Color.ofRGBA(1F, 1F, 1F, presence);
        // Each channel blends linearly from white toward TOASTED: at toast 0.5 the red channel is
        // 1 + (0.86 - 1) * 0.5 = 0.93.
        float toast = (float) CandyLook.of(currentEntity).toast;
        return Color.ofRGBA(1F + (TOASTED[0] - 1F) * toast, 1F + (TOASTED[1] - 1F) * toast,
                1F + (TOASTED[2] - 1F) * toast, presence);
    }

    @Override
    public int getPackedOverlay(CandyAnimatable animatable, float u, float partialTick) {
        // With no current entity there is no hurt state to show.
        if (currentEntity == null) return OverlayTexture.NO_OVERLAY;
        // Red hurt tint while hurt, but not once dying.
        return OverlayTexture.pack(OverlayTexture.u(u),
                OverlayTexture.v(currentEntity.hurtTime > 0 && currentEntity.deathTime == 0));
    }

    @Override
    protected float getDeathMaxRotation(CandyAnimatable animatable) {
        // Zero rotation stops the base renderer tipping the body over as it dies, which would
        // fight the fade.
        return 0F; // no death roll; the body dissolves instead
    }
}
