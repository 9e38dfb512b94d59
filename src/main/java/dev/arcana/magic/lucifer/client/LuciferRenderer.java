package dev.arcana.magic.lucifer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.lucifer.Lucifer;
import dev.arcana.util.GuardClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.renderer.GeoReplacedEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.util.Color;

/**
 * Lucifer on screen: the GeckoLib model, cut-out while fully present and translucent while fading in
 * or out, with a glow layer and palm positions captured for the cast effects.
 */
final class LuciferRenderer extends GeoReplacedEntityRenderer<Lucifer, LuciferAnimatable> {

    /** label for the guarded model draw */
    static final String FEATURE = "Lucifer (model)";

    static final float SCALE = 1.75F;

    LuciferRenderer(EntityRendererProvider.Context context) {
        super(context, new LuciferModel(), new LuciferAnimatable());
        withScale(SCALE);
        shadowRadius = 1.4F;
        addRenderLayer(new Glow(this));
    }

    // --- presence: fading in on arrival, out through blinks, withdrawal and death ---

    /** Smoothstep on [0, 1]. */
    static double smooth(double t) {
        t = Math.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /** Partial-tick opacity from the arrival, blink, withdrawal and death fades. */
    static float presence(Lucifer lucifer, float partial) {
        double arrive = (double) lucifer.level().getGameTime() + partial - lucifer.arrival();
        // Fades in over the first 14 ticks after arrival. Before arrival, or after 14 ticks, alpha
        // is 1.
        double alpha = arrive >= 0 && arrive < 14 ? smooth(arrive / 14.0D) : 1D;
        // a blink fades the body out and back in
        double blink = (double) lucifer.level().getGameTime() + partial - lucifer.blinked();
        // Over 8 ticks the body stays visible until 2.5, is invisible at 2.5, then returns to full
        // by 8.
        if (blink >= 0 && blink < 8) alpha *= smooth((blink - 2.5D) / 5.5D);
        // the withdrawal fades the body out after a short delay
        if (lucifer.withdrawing()) {
            // Invisible 48 ticks after withdrawStart(): 18 ticks of delay, then a 30-tick fade.
            double out = (double) lucifer.level().getGameTime() + partial - lucifer.withdrawStart() - 18F;
            alpha *= 1D - smooth(out / 30D);
        }
        // Death fades out from deathTime 58 and is gone by 92.
        if (lucifer.isDeadOrDying()) alpha *= 1D - smooth((lucifer.deathTime + partial - 58F) / 34D);
        return (float) alpha;
    }

    @Override
    public void render(Lucifer entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        // Presence is recomputed by getRenderType, getRenderColor and the glow layer with the same
        // partial, so all agree on this frame's fade.
        if (presence(entity, partial) <= 0.004F) return; // fully faded: skip the draw
        GuardClient.draw(FEATURE, pose, () -> super.render(entity, yaw, partial, pose, buffers, light));
    }

    /** Records each palm's world position from the hand bones as they render. */
    @Override
    public void renderCubesOfBone(PoseStack pose, GeoBone bone, VertexConsumer buffer, int light, int overlay, int color) {
        super.renderCubesOfBone(pose, bone, buffer, light, overlay, color);
        boolean right = bone.getName().equals("hand_r");
        // currentEntity is only set during a render; without it there is no look to write palms
        // into.
        if (this.currentEntity == null || (!right && !bone.getName().equals("hand_l"))) return;
        // the palm is the largest cube in the hand bone; ties keep the first
        GeoCube palm = null;
        double largest = -1;
        for (GeoCube cube : bone.getCubes()) {
            double volume = cube.size().x * cube.size().y * cube.size().z;
            if (volume > largest) {
                largest = volume;
                palm = cube;
            }
        }
        if (palm == null) return;
        Vector3f centre = new Vector3f();
        int count = 0;
        for (GeoQuad quad : palm.quads()) {
            if (quad == null) continue;
            for (GeoVertex vertex : quad.vertices()) {
                centre.add(vertex.position());
                count++;
            }
        }
        if (count == 0) return;
        centre.div(count);
        // Bone-local centre is transformed by the current pose into camera-relative space.
        pose.last().pose().transformPosition(centre);
        // the pose is camera-relative, so add the camera position for world space
        Vec3 at = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().add(centre.x, centre.y, centre.z);
        LuciferLook look = LuciferLook.of((Lucifer) this.currentEntity);
        if (right) look.palmRight = at;
        else look.palmLeft = at;
    }

    @Override
    public RenderType getRenderType(LuciferAnimatable animatable, ResourceLocation texture, MultiBufferSource buffers, float partial) {
        // Any fade below full switches to translucent; cutout would drop the partly transparent
        // pixels.
        if (this.currentEntity != null && presence((Lucifer) this.currentEntity, partial) < 0.999F) {
            return RenderType.entityTranslucent(texture);
        }
        return RenderType.entityCutoutNoCull(texture);
    }

    @Override
    public Color getRenderColor(LuciferAnimatable animatable, float partial, int light) {
        if (this.currentEntity == null) return Color.WHITE;
        return Color.ofRGBA(1F, 1F, 1F, presence((Lucifer) this.currentEntity, partial));
    }

    @Override
    public int getPackedOverlay(LuciferAnimatable animatable, float u, float partial) {
        if (this.currentEntity == null) return OverlayTexture.NO_OVERLAY;
        return OverlayTexture.pack(OverlayTexture.u(u),
                OverlayTexture.v(((Lucifer) this.currentEntity).hurtTime > 0 && ((Lucifer) this.currentEntity).deathTime == 0));
    }

    /** No vanilla death tip; the death clip holds the pose. */
    @Override
    protected float getDeathMaxRotation(LuciferAnimatable animatable) {
        return 0F;
    }

    /** The glow pass, skipped while the body is fading so it doesn't stay lit over a faded model. */
    private static final class Glow extends AutoGlowingGeoLayer<LuciferAnimatable> {
        private final LuciferRenderer owner;

        Glow(LuciferRenderer owner) {
            super(owner);
            this.owner = owner;
        }

        @Override
        public void render(PoseStack pose, LuciferAnimatable animatable, BakedGeoModel model, RenderType type,
                           MultiBufferSource buffers, VertexConsumer buffer, float partial, int light, int overlay) {
            // The same threshold as getRenderType, so glow drops out exactly when the body turns
            // translucent.
            if (owner.currentEntity != null && presence((Lucifer) owner.currentEntity, partial) < 0.999F) return;
            super.render(pose, animatable, model, type, buffers, buffer, partial, light, overlay);
        }
    }
}
