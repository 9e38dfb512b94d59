/*
 * Draws a spell effect of arches around a centre in passes 1, 4 and 14. Part 30 instead draws two
 * widening crescents along the spell direction and, when effect points exist, a curved line from
 * above the first point down to the origin. Otherwise 3 + tier arches stand in a ring, on the
 * ground or around the caster while charging, each with a bobbing node, gaining piers from tier 1
 * and a central spindle from tier 2. Sizes scale with grow, which eases in over 22 age units and
 * follows the exit fade.
 */
package dev.arcana.magic.arts.client.newspells;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class EchoSanctumLook implements ArtsLook {
    @Override public int passes(ArtsFrame frame) {
        return ArtsGeometry.mask(1, 4, 14);
    }

    @Override public void draw(int pass, VertexConsumer buffer, Matrix4f pose, ArtsFrame frame) {
        double fade = SpellArt.exit(frame), power = frame.presence, life = SpellArt.life(frame);

        if (frame.part() == 30) {
            Vec3 forward = SpellArt.direction(frame), side = ArtsGeometry.perpendicular(forward);
            for (int i = 0; i < 2; i++) {
                // Each crescent runs over 0.7 of life and the second starts 0.2 later, e.g. life
                // 0.55 gives t 0.786 and 0.5; the second is also turned 1.5 radians about the
                // forward axis.
                double t = Math.clamp((life - i * 0.2) / 0.7, 0, 1);
                ArtsGeometry.crescent(buffer, pose, frame.origin, ArtsGeometry.rotate(side, forward, i * 1.5), forward, 0.3 + ArtsGeometry.easeOut(t), 0.12 * (1 - t), 2.3,
                        24, pass == 14 ? 0xEAD8FF : 0x8564B4, power * Math.sin(t * Math.PI), 0.12);
            }
            if (pass == 14 && !frame.e.points().isEmpty()) {
                // The curve runs from 2 above the first point through a midpoint 0.6 of the way to
                // the origin lifted 2.7, down to the origin, in 26 samples; width and alpha fade
                // as life reaches 1.
                SpellArt.line(buffer, pose, ArtsGeometry.curve(List.of(
                        frame.e.points().getFirst().subtract(frame.camera).add(0, 2.0, 0),
                        ArtsGeometry.lerp(frame.e.points().getFirst().subtract(frame.camera), frame.origin, 0.6).add(0, 2.7, 0),
                        frame.origin), 26), 0.06 * (1 - life), 0xCAA2FF, power * (1 - life), -life * 3);
            }
            return;
        }

        double radius = frame.charging() ? 1.0 : frame.e.radius(), grow = ArtsGeometry.smooth(frame.age / 22.0) * fade;
        Vec3 center = frame.charging() ? frame.caster : frame.origin;
        int marks = 3 + frame.e.tier();
        for (int i = 0; i < marks; i++) {
            // Arches are spaced evenly from a 0.3 offset, e.g. tier 0 gives 3 arches about 2.09
            // radians apart.
            double theta = i * 6.28 / marks + 0.3, shoot = ArtsGeometry.hash(frame.seed(), i + 36);
            // While charging the ring sits at the caster's height with radius 1.0; otherwise
            // groundAt sets each foot on the terrain.
            Vec3 foot = frame.charging() ? center.add(Math.cos(theta) * radius, 0, Math.sin(theta) * radius)
                    : SpellArt.groundAt(frame, Math.cos(theta) * radius, Math.sin(theta) * radius);
            // The horizontal tangent to the ring, so each arch spans sideways along the circle
            // rather than pointing at the centre.
            Vec3 crossbar = new Vec3(-Math.sin(theta), 0, Math.cos(theta));
            double h = (2.1 + shoot * 0.65) * grow;
            // Five control points: feet 0.6 to either side, shoulders at 0.65 of the height, apex
            // at full height, sampled into 28 points.
            List<Vec3> arch = ArtsGeometry.curve(List.of(foot.subtract(crossbar.scale(0.6)),
                    foot.subtract(crossbar.scale(0.58)).add(0, h * 0.65, 0), foot.add(0, h, 0),
                    foot.add(crossbar.scale(0.58)).add(0, h * 0.65, 0), foot.add(crossbar.scale(0.6))), 28);
            if (pass == 4) {
                ArtsGeometry.tube(buffer, pose, arch, 8, t -> 0.19 * grow, t -> power * 0.8, ArtsGeometry.shade(0x756783, frame.world(foot)),
                        0, 2);
            }
            if (pass == 14) {
                SpellArt.line(buffer, pose, arch, 0.018 * grow, 0xBCA5E1, power * 0.5, 0);
            }
            if (pass == 1) {
                // The node sits at shoulder height and bobs by up to 0.08·grow at a per-arch rate
                // and phase.
                Vec3 node = foot.add(0, h * 0.65 + Math.sin(frame.now * (0.033 + shoot * 0.02) + shoot * 6) * 0.08 * grow, 0);
                ArtsGeometry.spindle(buffer, pose, node.add(0, -0.30 * grow, 0), node.add(0, 0.30 * grow, 0), 0.18 * grow, 0.50, 6, frame.now * 0.01 + theta,
                        ArtsGeometry.shade(0xB394D7, frame.world(node)), power * 0.85);
            }
            if (frame.e.tier() >= 1 && pass == 4) {
                // One pier at each foot of the arch, drawn in the same pass as the arch tube.
                for (int side : new int[]{-1, 1}) {
                    Vec3 pier = foot.add(crossbar.scale(side * 0.6));
                    ArtsGeometry.spindle(buffer, pose, pier.add(0, -0.08, 0), pier.add(0, 0.65 * grow, 0), 0.27 * grow, 0.30, 5, theta,
                            ArtsGeometry.shade(0x55465F, frame.world(pier)), power);
                }
            }
        }
        // Drawn once after the loop, so there is a single central spindle however many arches
        // there are.
        if (frame.e.tier() >= 2 && pass == 1) {
            Vec3 heart = center.add(0, 1.5 * grow, 0);
            ArtsGeometry.spindle(buffer, pose, heart.add(0, -0.8 * grow, 0), heart.add(0, 0.3 * grow, 0), 0.5 * grow, 0.78, 8, frame.now * 0.009,
                    0xAC89CC, power * 0.75);
        }
    }
}
