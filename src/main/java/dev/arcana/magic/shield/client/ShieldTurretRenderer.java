package dev.arcana.magic.shield.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.shield.ShieldTurretBlockEntity;
import dev.arcana.util.GuardClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws the shield turret's floating eye above the block: a form-dependent body of spindles,
 * a heart with rings, and glows along the sight line. The eye tracks its target while awake and
 * otherwise scans idly; its direction is kept on the block entity between frames.
 */
public final class ShieldTurretRenderer implements BlockEntityRenderer<ShieldTurretBlockEntity> {

    // Colours shared with ShieldTurretLook.
    static final int CORE = 0xEAFBFF;

    static final int SHEATH = 0x8FD8FF;
    static final int DEEP = 0x4A90FF;

    public ShieldTurretRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(ShieldTurretBlockEntity turret, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        GuardClient.draw("Shield Turret (eye)", pose,
                () -> draw(turret, partial, pose, buffers));
    }

    /**
     * Where the eye sits, in world space, derived from the block position and time: a gentle bob,
     * lower while the turret is not awake.
     */
    static Vec3 eye(ShieldTurretBlockEntity turret, double now) {
        BlockPos pos = turret.getBlockPos();
        // Low six bits of the packed position offset the phase, so neighbouring turrets bob out of
        // step; a sleeping turret sits 0.08 lower.
        double bob = 0.035 * Math.sin(now * 0.06 + (pos.asLong() & 63)) - (turret.awake() ? 0 : 0.08);
        return new Vec3(pos.getX() + 0.5, pos.getY() + 0.86 + bob, pos.getZ() + 0.5);
    }

    private static void draw(ShieldTurretBlockEntity turret, float partial, PoseStack pose,
                             MultiBufferSource buffers) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        double now = (double) mc.level.getGameTime() + partial;
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        BlockPos pos = turret.getBlockPos();
        // Truncating the packed position to int only seeds phases and hashes, so collisions are
        // harmless.
        int seed = (int) pos.asLong();

        Vec3 world = eye(turret, now);
        // Must run before the yaw and pitch reads below, which take the values it writes.
        aim(turret, mc, world, now, partial, seed);

        double yaw = turret.eyeYaw;
        double pitch = turret.eyePitch;
        // The sight line from yaw and pitch; positive pitch looks down.
        Vec3 fwd = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch),
                Math.cos(yaw) * Math.cos(pitch));
        double lit = turret.awake() ? 1.0 : 0.4;

        pose.pushPose();
        // The pose is anchored at the block, so this shift makes the matrix work in
        // camera-relative coordinates, matching c.
        pose.translate(cam.x - pos.getX(), cam.y - pos.getY(), cam.z - pos.getZ());
        Matrix4f m = pose.last().pose();
        // Geometry is given relative to the camera.
        Vec3 c = world.subtract(cam);
        double spin = now * 0.05;

        // Each pass index selects a render type; the body, heart and glows draw into different
        // buffers.
        VertexConsumer v = buffers.getBuffer(ArtsGeometry.PASSES[1]);
        Vec3 side = ArtsGeometry.perpendicular(fwd);
        switch (turret.form()) {
            case 1 -> {
                // One needle pointed along the sight line.
                ArtsGeometry.spindle(v, m, c.subtract(fwd.scale(0.2)), c.add(fwd.scale(0.34)),
                        0.075, 0.35, 5, spin, SHEATH, 0.85 * lit);
                // Two fins on either side, turning around the sight line.
                for (int k = -1; k <= 1; k += 2) {
                    // k is -1 and then 1, putting the fins on opposite sides.
                    Vec3 fin = ArtsGeometry.rotate(side, fwd, spin * 0.5).scale(k * 0.1);
                    ArtsGeometry.spindle(v, m, c.add(fin).subtract(fwd.scale(0.12)),
                            c.add(fin.scale(1.6)).add(fwd.scale(0.06)), 0.025, 0.5, 4, 0, CORE,
                            0.75 * lit);
                }
            }
            case 2 -> ArtsGeometry.spindle(v, m,
                    c.subtract(fwd.scale(0.12)), c.add(fwd.scale(0.13)), 0.16, 0.5, 6, spin, SHEATH,
                    0.8 * lit);
            default -> ArtsGeometry.spindle(v, m, c.subtract(fwd.scale(0.17)), c.add(fwd.scale(0.2)),
                    0.11, 0.45, 4, spin, SHEATH, 0.85 * lit);
        }
        // The heart, counter-spinning, and its rings: two for form 2, one otherwise.
        VertexConsumer g = buffers.getBuffer(ArtsGeometry.PASSES[20]);
        double heart = turret.form() == 1 ? 0.55 : 0.6;
        ArtsGeometry.spindle(g, m, c.subtract(fwd.scale(0.12 * heart)), c.add(fwd.scale(0.16 * heart)),
                (turret.form() == 2 ? 0.1 : 0.07) * heart,
                0.45, 4, -spin, CORE, 0.7 * lit);
        if (turret.form() == 2) {
            ArtsGeometry.ring(g, m, c, fwd, 0.22, 0.025, 32, CORE, 0.7 * lit, spin, 3.0);
            ArtsGeometry.ring(g, m, c.add(fwd.scale(0.04)), fwd, 0.29, 0.02, 36, DEEP,
                    0.55 * lit, -spin * 1.3, 4.0);
        } else {
            ArtsGeometry.ring(g, m, c, fwd, turret.form() == 1
                    ? 0.16 : 0.2, 0.022, 30, CORE, 0.6 * lit, spin, 3.0);
        }

        // A pulsing halo around the eye and a brighter glow ahead of it along the sight line.
        VertexConsumer h = buffers.getBuffer(ArtsGeometry.PASSES[13]);
        double pulse = 1.0 + 0.08 * Math.sin(now * 0.11 + seed);
        ArtsGeometry.glow(h, m, ArtsGeometry.camera(), c, 0.5 * pulse, SHEATH, 0.3 * lit);
        ArtsGeometry.glow(h, m, ArtsGeometry.camera(),
                c.add(fwd.scale(turret.form() == 1 ? 0.34 : 0.2)),
                0.16, CORE, (turret.awake() ? 0.8 : 0.25) * pulse);
        pose.popPose();
    }

    /**
     * Steer the eye toward the living target while awake, or let it scan. The eye's direction and
     * last update time are kept on the block entity.
     */
    private static void aim(ShieldTurretBlockEntity turret, Minecraft mc, Vec3 eye, double now,
                            float partial, int seed) {
        // A negative target id means no target.
        Entity watched = turret.targetId() < 0 ? null : mc.level.getEntity(turret.targetId());
        double wantYaw;
        double wantPitch;
        // Only a living, alive entity is tracked while awake; anything else falls to the idle
        // scan.
        if (turret.awake() && watched instanceof LivingEntity e && e.isAlive()) {
            // Aims at 55% of the target's height, at the interpolated position for this frame.
            Vec3 at = e.getPosition(partial).add(0, e.getBbHeight() * 0.55, 0).subtract(eye);
            // Matches the forward vector in draw(): yaw 0 looks along +Z, positive pitch looks
            // down.
            wantYaw = Math.atan2(-at.x, at.z);
            wantPitch = -Math.atan2(at.y, Math.sqrt(at.x * at.x + at.z * at.z));
        } else {
            // An idle scan; a turret that is not awake looks further down.
            wantYaw = ArtsGeometry.hash(seed, 1) * Math.PI * 2 + now * 0.012
                    + 0.5 * Math.sin(now * 0.017 + seed);
            wantPitch = 0.12 * Math.sin(now * 0.023 + seed * 0.7) + (turret.awake() ? 0 : 0.35);
        }
        // NaN marks a turret not yet aimed; it snaps to the wanted direction instead of turning.
        if (Double.isNaN(turret.eyeTime)) {
            turret.eyeYaw = (float) wantYaw;
            turret.eyePitch = (float) wantPitch;
            turret.eyeTime = now;
            return;
        }
        // Clamped so a long gap, such as after pausing, turns at most as far as five time units
        // would, and a backwards clock never turns it.
        double dt = Math.clamp(now - turret.eyeTime, 0, 5);
        turret.eyeTime = now;
        // Exponential easing; e.g. dt = 1 closes about 36% of the gap, independent of frame rate.
        double k = 1.0 - Math.exp(-dt * 0.45);
        // Wraps the yaw difference into (-π, π] so the eye turns the short way round.
        double dyaw = Math.atan2(Math.sin(wantYaw - turret.eyeYaw), Math.cos(wantYaw - turret.eyeYaw));
        turret.eyeYaw = (float) (turret.eyeYaw + dyaw * k);
        turret.eyePitch = (float) (turret.eyePitch + (wantPitch - turret.eyePitch) * k);
    }

    @Override
    public AABB getRenderBoundingBox(ShieldTurretBlockEntity turret) {
        // Grown above and around the block so the floating eye and its glows are not culled.
        return new AABB(turret.getBlockPos()).inflate(0.5, 1.0, 0.5);
    }

    public int getViewDistance() {
        return 96;
    }
}
