/*
 * Draws a moving light arrow as a streak of layered beams behind the entity with a shard head,
 * plus spinning coloured strands chosen by its mask bits. All geometry comes from ArrowGeometry in
 * the entity's local space, with the arrow at the origin and the trail pointing back along its
 * motion.
 */
package dev.arcana.magic.arrows.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arrows.ArrowLightProjectile;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class ArrowLightRenderer extends EntityRenderer<ArrowLightProjectile> {
    public ArrowLightRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(ArrowLightProjectile shot) {
        return ArrowGeometry.SEAL_TEXTURE;
    }

    @Override
    public void render(ArrowLightProjectile shot, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        Vec3 motion = shot.getDeltaMovement();
        // Nearly stationary shots draw nothing, since their direction cannot be normalised.
        if (motion.lengthSqr() < 1.0E-6)
            return;
        Vec3 direction = motion.normalize();
        VertexConsumer mesh = buffers.getBuffer(ArrowGeometry.MESH);
        Matrix4f matrix = pose.last().pose();
        // Bits 4 and 5 of packedTiers give tier 0..3; e.g. 0x25 yields tier 2 and width 0.035.
        int tier = (shot.packedTiers() >> 4) & 3;
        double width = 0.023 + tier * 0.006;
        // Trail length grows with speed but caps at 3.5, reached near 10.9 blocks per tick; speed
        // 3 gives 0.96.
        double length = Math.min(3.5, motion.length() * 0.32);
        Vec3 end = Vec3.ZERO;
        Vec3 tail = direction.scale(-length);
        ArrowGeometry.beam(mesh, matrix, tail, end, width * 3.0, 0xffd67a, 0.25F);
        ArrowGeometry.beam(mesh, matrix, tail, end, width, 0xfff9d8, 0.90F);
        ArrowGeometry.beam(mesh, matrix, tail.scale(0.72), direction.scale(0.14), width * 0.35, 0xffffff, 1.0F);
        ArrowGeometry.shard(mesh, matrix, Vec3.ZERO, direction, 0.18, width * 2.0, 0xffefb3, 0.90F);
        Vec3 right = ArrowGeometry.right(direction);
        Vec3 up = direction.cross(right).normalize();
        double age = shot.tickCount + partial;
        for (int element = 0; element < 4; element++) {
            // Element 2 never gets a strand, even when its mask bit is set.
            if (element == 2 || (shot.mask() & 1 << element) == 0)
                continue;
            // Strands turn 0.5 radians per tick, smoothed by the partial tick, sit 120 degrees
            // apart and orbit 2.5 × width from the axis.
            double angle = age * 0.5 + element * Math.PI * 2.0 / 3.0;
            Vec3 side = right.scale(Math.cos(angle) * width * 2.5).add(up.scale(Math.sin(angle) * width * 2.5));
            ArrowGeometry.beam(mesh, matrix, tail.scale(0.8).add(side), end.add(side), width * 0.45, ArrowGeometry.COLORS[element], 0.80F);
        }
    }
}
