/*
 * Draws a fireball projectile as a mesh core, crossed flame quads, orbiting solid chunks and a
 * ring, all turned to face along its flight. In its first ticks the drawing can start at the
 * shooter's "spell_origin" bone marker instead of the launch point. That offset is kept per
 * projectile in a weak map and then eased to zero, so the shot appears to leave the casting hand
 * and slide onto its real path.
 */
package dev.arcana.magic.explosionshot.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.animation.pal.BoneTransformService;
import dev.arcana.magic.explosionshot.ExplosionShotProjectile;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class ExplosionShotRenderer extends EntityRenderer<ExplosionShotProjectile> {
    /**
     * firstPerson is the camera view the marker was sampled in. start is the age when the anchor
     * was first made. offset is the marker position minus the launch position.
     */
    private record Anchor(boolean firstPerson, float start, Vec3 offset) {}

    /**
     * Weak keys let an entry go once its projectile is no longer referenced elsewhere, so finished
     * shots need no explicit cleanup.
     */
    private final Map<ExplosionShotProjectile, Anchor> anchors = new WeakHashMap<>();
    public ExplosionShotRenderer(EntityRendererProvider.Context context) { super(context); shadowRadius = 0; }
    @Override public ResourceLocation getTextureLocation(ExplosionShotProjectile entity) { return ExplosionShotGeometry.FIRE_TEXTURE; }

    @Override
    public void render(ExplosionShotProjectile entity, float yaw, float tick, PoseStack poseStack,
                       MultiBufferSource buffers, int light) {
        // Adding the partial tick keeps the motion and animation smooth between game ticks.
        float age = entity.tickCount + tick;
        Minecraft minecraft = Minecraft.getInstance();
        boolean firstPerson = entity.getOwner() == minecraft.player
                && minecraft.options.getCameraType().isFirstPerson();
        Anchor anchor = anchors.get(entity);
        // A first anchor is only taken before age 1.5. An existing one is only retaken before age
        // 3, and only when the player has switched between first and third person, so the offset
        // matches the current camera.
        if (age < 3 && (anchor == null ? age < 1.5F : anchor.firstPerson() != firstPerson)
                && entity.getOwner() instanceof LivingEntity shooter) {
            var marker = BoneTransformService.INSTANCE.latest(shooter, "spell_origin");
            // The marker is ignored unless it was sampled in the same view mode as the current
            // camera.
            if (marker.isPresent() && marker.get().firstPerson() == firstPerson) {
                Vec3 start = marker.get().position();
                // The marker is accepted only within 2.5 blocks of the launch point (6.25 is 2.5
                // squared). The line from launch point to marker must also hit no block collider,
                // so the shot never appears to start inside a wall.
                if (start.distanceToSqr(entity.launchPosition()) < 6.25
                        && entity.level().clip(new ClipContext(entity.launchPosition(), start,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                        shooter)).getType() == HitResult.Type.MISS) {
                    // When the view changes, the original start is kept, so the easing timeline
                    // carries on instead of restarting.
                    anchor = new Anchor(firstPerson, anchor == null ? age : anchor.start(), start.subtract(entity.launchPosition()));
                    anchors.put(entity, anchor);
                }
            }
        }
        poseStack.pushPose();
        if (anchor != null) {
            // Ease the shot from the casting hand onto its real path over the first three ticks.
            double progress = Math.max(0, 1 - (age - anchor.start()) / 3) * Math.max(0, 1 - (age - anchor.start()) / 3);
            Vec3 offset = anchor.offset().scale(progress);
            poseStack.translate(offset.x, offset.y, offset.z);
        }
        Vec3 movement = entity.getDeltaMovement();
        // When the shot is nearly still, the look angle is used, because normalizing a near-zero
        // vector gives no usable direction.
        Vec3 dir = movement.lengthSqr() < 1e-6 ? entity.getLookAngle() : movement.normalize();
        // This turns local +Z onto the flight direction, so the mesh's stretched Z axis (1.4
        // times) points along travel.
        poseStack.mulPose(new Quaternionf().rotationTo(0, 0, 1,
                (float) dir.x, (float) dir.y, (float) dir.z));
        // Half the visual size is clamped to 0.12–1.6; a visualSize of 1 gives 0.5, and a
        // visualSize of 5 hits the 1.6 cap.
        double size = Math.clamp(entity.visualSize() * 0.5, 0.12, 1.6);
        Matrix4f pose = poseStack.last().pose();
        // The flame texture cycles through 8 frames at 1.4 frames per tick; at age 10 this gives
        // 14 mod 8 = frame 6.
        int frame = Math.floorMod((int) (age * 1.4), 8);
        ExplosionShotGeometry.fireball(buffers.getBuffer(ExplosionShotGeometry.MESH), pose, Vec3.ZERO,
                new Vec3(size, size, size * 1.4), age, 1, frame);
        VertexConsumer fireConsumer = buffers.getBuffer(ExplosionShotGeometry.FIRE);
        // Three flame quads sit at 60° steps around the flight axis and turn slowly with age.
        for (int i = 0; i < 3; i++) {
            double roll = Math.PI * i / 3 + age * 0.11;
            ExplosionShotGeometry.quad(fireConsumer, pose, new Vec3(0, 0, -size * 1.1),
                    new Vec3(Math.cos(roll) * size, Math.sin(roll) * size, 0),
                    new Vec3(0, 0, size * 2.1), frame, 8, 0xffba65, 0.72F);
        }
        VertexConsumer solidConsumer = buffers.getBuffer(ExplosionShotGeometry.SOLID);
        // Chunk count grows with mastery tier (tier 0 gives 2, tier 3 gives 5). The chunks are
        // evenly spaced on a circle of radius 1.22·size just behind the centre and spin 0.35 rad
        // per tick.
        int chunks = 2 + entity.masteryTier();
        for (int i = 0; i < chunks; i++) {
            double angle = Math.PI * 2 * i / chunks + age * 0.35;
            ExplosionShotGeometry.chunk(solidConsumer, pose, new Vec3(
                            Math.cos(angle) * size * 1.22, Math.sin(angle) * size * 1.22, -size * 0.5),
                    size * 0.14, angle, 0x4a281e, 0.95F);
        }
        ExplosionShotGeometry.ring(solidConsumer, pose, Vec3.ZERO, new Vec3(1, 0, 0), new Vec3(0, 1, 0),
                size * 1.25, size * 0.045, age * 0.1, 0xffb93d, 0.75F);
        // This pops the matching push, so the translation and rotation don't leak into whatever
        // renders next.
        poseStack.popPose();
    }
}
