/*
 * Draws the wraith through GeckoLib's replaced-entity renderer. The body is lowered by DROP, and
 * the whole draw runs inside GuardClient.draw under the FEATURE label. A single fade value from
 * presence sets the render type, the vertex alpha and whether the glow layer draws. After GeckoLib
 * draws each bone's cubes, renderCubesOfBone turns chosen cubes of the head, jaw and beak into
 * world positions and stores them on the entity's WraithLook. The positions are therefore only as
 * fresh as the last frame in which the model was actually drawn.
 */
package dev.arcana.magic.spirit.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.spirit.HollowWraith;
import dev.arcana.util.GuardClient;

import java.util.List;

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
 * Draws the Hollow Wraith through GeckoLib, fading it with {@link #presence}, and records into {@link WraithLook}
 * where its eyes, mouth, jaw and beak are drawn.
 */
final class WraithRenderer extends GeoReplacedEntityRenderer<HollowWraith, WraithAnimatable> {
    static final float SCALE = 1.5f;

    /** How far the model is lowered below the entity's position. */
    static final double DROP = 0.85;

    static final String FEATURE = "Hollow Wraith (model)";

    WraithRenderer(final EntityRendererProvider.Context context) {
        super(context, new WraithModel(), new WraithAnimatable());
        withScale(SCALE);
        this.shadowRadius = 0.45f;
        this.addRenderLayer(new Glow(this));
    }

    /** Smoothstep, clamped to [0, 1]. */
    static double smooth(double t) {
        t = Math.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /** 0 invisible (and not drawn), 1 fully here: eases in when summoned, out when waning and after death. */
    static float presence(final HollowWraith w, final float pt) {
        double p = 1;
        final double age = w.actionAge(pt);
        if (w.action() == 5) {
            p *= smooth((age - 1) / 5);
        }
        if (w.action() == 4) p *= 1 - smooth((age - 5) / 7);
        if (w.isDeadOrDying()) p *= 1 - smooth((w.deathTime + pt - 24) / 12);
        return (float) p;
    }

    @Override
    public void render(final HollowWraith entity, final float entityYaw, final float partialTick,
                       final PoseStack poseStack, final MultiBufferSource bufferSource, final int packedLight) {
        // A near-invisible wraith is skipped entirely. Its bones are then not drawn, so
        // WraithLook's face positions and seenAt keep their last values.
        if (presence(entity, partialTick) <= 0.004f) {
            return;
        }
        GuardClient.draw(FEATURE, poseStack, () -> {
            poseStack.pushPose();
            // The drop is pushed before GeckoLib's own transforms, so it also shows in the
            // recorded face positions. The finally block pops the pose even if drawing throws,
            // keeping the stack balanced for the caller.
            poseStack.translate(0, -DROP, 0);
            try {
                super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
            } finally {
                poseStack.popPose();
            }
        });
    }

    @Override
    public void renderCubesOfBone(final PoseStack poseStack, final GeoBone bone, final VertexConsumer buffer,
                                  final int packedLight, final int packedOverlay, final int color) {
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, color);
        // The face positions are recorded only while an entity is being drawn, and only after its
        // cubes are drawn with the same pose.
        if (currentEntity == null) return;
        final WraithLook look = WraithLook.of((HollowWraith) currentEntity);
        final List<GeoCube> cubes = bone.getCubes();
        // Cube indices follow the cube order in hollow_wraith.geo.json.
        switch (bone.getName()) {
            case "head" -> {
                // These size checks keep the fixed cube indices below from reading past a bone
                // with fewer cubes.
                if (cubes.size() < 10) break;
                look.eyeLeft = centre(poseStack, cubes.get(6));
                look.eyeRight = centre(poseStack, cubes.get(7));
                look.mouth = centre(poseStack, cubes.get(9));
                // The game time plus partial tick lets WraithShape tell how many ticks ago the
                // head was last drawn.
                look.seenAt = ((HollowWraith) currentEntity).level().getGameTime() + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
            }
            case "jaw" -> {
                if (cubes.isEmpty()) break;
                look.jaw = centre(poseStack, cubes.get(0));
            }
            case "beak" -> {
                if (cubes.size() < 4) break;
                look.beak = centre(poseStack, cubes.get(3));
            }
        }
    }

    /** World position of a cube's centre: the mean of its vertices through the current pose, offset by the camera. */
    private static Vec3 centre(final PoseStack poseStack, final GeoCube cube) {
        final Vector3f centre = new Vector3f();
        int count = 0;
        // Every vertex of each non-null quad is summed, so a corner shared by several faces counts
        // once per face. If no vertex is found, the cube's local origin is used.
        for (final GeoQuad quad : cube.quads()) {
            if (quad == null) continue;
            for (final GeoVertex vertex : quad.vertices()) {
                centre.add(vertex.position());
                count++;
            }
        }
        if (count > 0) centre.div(count);
        // The pose maps the cube into camera-relative space, including DROP, SCALE and the bone's
        // animation. Adding the camera position turns it into a world position.
        poseStack.last().pose().transformPosition(centre);
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().add(centre.x, centre.y, centre.z);
    }

    @Override
    public RenderType getRenderType(final WraithAnimatable animatable, final ResourceLocation texture,
                                    final MultiBufferSource bufferSource, final float partialTick) {
        // Translucent drawing is used only while fading, so the alpha from getRenderColor takes
        // effect. A fully present wraith uses cutout.
        return currentEntity != null && (presence((HollowWraith) currentEntity, partialTick) < 0.999f)
                ? RenderType.entityTranslucent(texture)
                : RenderType.entityCutoutNoCull(texture);
    }

    @Override
    public Color getRenderColor(final WraithAnimatable animatable, final float partialTick, final int packedLight) {
        return currentEntity == null ? Color.WHITE : Color.ofRGBA(1f, 1f, 1f, presence((HollowWraith) currentEntity, partialTick));
    }

    @Override
    public int getPackedOverlay(final WraithAnimatable animatable, final float u, final float partialTick) {
        // The red hurt tint shows while hurtTime runs, but not once deathTime has started, so a
        // dying wraith fades untinted.
        return currentEntity == null ? OverlayTexture.NO_OVERLAY : OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(((HollowWraith) currentEntity).hurtTime > 0 && ((HollowWraith) currentEntity).deathTime == 0));
    }

    // No death roll: the wraith fades out instead (see presence).
    @Override
    protected float getDeathMaxRotation(final WraithAnimatable animatable) {
        return 0;
    }

    /**
     * The layer keeps its renderer so it can read the entity currently being drawn and check the
     * same presence value.
     */
    private static final class Glow extends AutoGlowingGeoLayer<WraithAnimatable> {
        private final WraithRenderer owner;

        Glow(final WraithRenderer owner) {
            super(owner);
            this.owner = owner;
        }

        @Override
        public void render(final PoseStack poseStack, final WraithAnimatable animatable, final BakedGeoModel bakedModel, final RenderType renderType, final MultiBufferSource bufferSource, final VertexConsumer buffer, final float partialTick, final int packedLight, final int packedOverlay) {
            // No glow while the wraith is partly faded.
            if (owner.currentEntity != null && presence((HollowWraith) owner.currentEntity, partialTick) < 0.999f) {
                return;
            }
            super.render(poseStack, animatable, bakedModel, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
        }
    }
}
