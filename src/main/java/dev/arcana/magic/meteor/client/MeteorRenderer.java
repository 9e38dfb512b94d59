/*
 * Handles meteor entities on the client: render draws nothing and only passes each entity to
 * MeteorClient.observe. rock builds a model's geometry from a core cube plus four facet cubes,
 * posed by MeteorVisualShape's rotation and fit scale for the model's age and seed. It draws
 * either with the opaque rock material or as an animated translucent crack layer.
 */
package dev.arcana.magic.meteor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.meteor.MeteorProjectile;
import dev.arcana.magic.meteor.MeteorVisualShape;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Meteor entities only register with the client-side meteor model; the rock itself is drawn by {@link #rock}. */
public final class MeteorRenderer extends EntityRenderer<MeteorProjectile> {
    public MeteorRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0;
    }

    @Override
    public ResourceLocation getTextureLocation(MeteorProjectile meteor) {
        return MeteorGeometry.ROCK_TEXTURE;
    }

    @Override
    public boolean shouldRender(MeteorProjectile meteor, Frustum frustum,
            double camX, double camY, double camZ) {
        // The bounds grow by the meteor's size and stretch back over 14 ticks of motion, so the
        // meteor keeps rendering while only the region behind it is on screen.
        return meteor.shouldRender(camX, camY, camZ)
                && frustum.isVisible(meteor.getBoundingBox()
                        .inflate(meteor.size())
                        .expandTowards(meteor.getDeltaMovement().scale(-14.0)));
    }

    @Override
    public void render(MeteorProjectile meteor, float yaw, float deltaSeconds,
            PoseStack pose, MultiBufferSource buffer, int packedLight) {
        MeteorClient.observe(meteor);
    }

    static void rock(MeteorClient.Model meteor, Vec3 camera, Matrix4f parent,
            MultiBufferSource buffer, boolean cracks) {
        double age = meteor.age();
        double s = meteor.size();
        double phase = MeteorVisualShape.phase(meteor.seed());
        Matrix4f matrix = new Matrix4f(parent)
                .translate((float) camera.x, (float) camera.y, (float) camera.z)
                .rotate(MeteorVisualShape.rotation(age, meteor.seed()))
                .scale(MeteorVisualShape.fitScale(age, meteor.seed()));
        VertexConsumer vc = buffer.getBuffer(cracks ? MeteorGeometry.CRACKS : MeteorGeometry.ROCK);
        // Four crack frames cycle about every 2.9 age units (1 / .35); floorMod keeps the result
        // in 0..3 even for a negative sum. For example, age 10 and phase 0 give frame 3.
        int frame = Math.floorMod((int) (age * .35 + phase), 4);
        // The crack pass is 0.4% larger so it sits just outside the rock surface rather than
        // fighting it for depth. Its alpha pulses between .45 and .95.
        double oversize = cracks ? 1.004 : 1;
        float alpha = cracks ? (float) (.70 + .25 * Math.sin(age * .17 + phase)) : 1;
        MeteorGeometry.cube(vc, matrix, Vec3.ZERO, s * .41 * oversize, 0xffffff, alpha,
                cracks ? frame : 0, cracks ? 4 : 1);
        for (int i = 0; i < 4; i++) {
            Vec3 c = MeteorVisualShape.facet(i, meteor.seed()).scale(s);
            double fs = s * .145 * oversize;
            // Offsetting the frame by i keeps neighbouring facets animating out of step.
            MeteorGeometry.cube(vc, matrix, c, fs,
                    cracks ? 0xffffff : 0xd9c6bc, alpha, cracks ? Math.floorMod(frame + i, 4) : 0, cracks ? 4 : 1);
        }
    }
}
