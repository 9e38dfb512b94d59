package dev.arcana.magic.progression.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Eye sacrifice — an eye opens beside the head, its sight drains away in
 * coiling threads into the chest, the eye breaks up into falling motes, and
 * a flash and ground rings mark the end.
 *
 * <p>Every beat is a function of age, so the same seed and age always give
 * the same picture.</p>
 */
public final class EyeSacrificeLook implements ArtsLook {

    private static final int PALE = 0xFFF2DA;       // blank ivory
    private static final int CORE = 0xFFFFFF;       // the pin at the dead centre

    private static final Vec3 UP = new Vec3(0, 1, 0);

    @Override
    public int passes(ArtsFrame f) {
        return ArtsGeometry.mask(2, 14, 13);
    }

    @Override
    public int fade() {
        return 10;
    }

    private static int colour(Vec3 c) {
        return (int) Math.round(Math.clamp(c.x, 0, 1) * 255) << 16
                | (int) Math.round(Math.clamp(c.y, 0, 1) * 255) << 8
                | (int) Math.round(Math.clamp(c.z, 0, 1) * 255);
    }

    private static int lerp(int a, int b, double t) {
        int r = (int) Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int c = (int) Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | c;
    }

    /// Where the eye sits: camera-relative in the owner's own view, otherwise
    /// in front of the head, to one side.
    private static Vec3 eyeAt(ArtsFrame f, Vec3 feet, double height) {
        // Falls back to the target when there is no owner. With neither, yaw is 0 and the eye
        // faces +Z.
        Entity owner = f.owner != null ? f.owner : f.target;
        double yaw = owner == null ? 0 : Math.toRadians(owner.getYRot());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        // Part 0 sits on the main-hand side, part 1 on the other.
        boolean rightHanded = !(owner instanceof Player p) || p.getMainArm() == HumanoidArm.RIGHT;
        // part 0 sits on the main-hand side. For a left-handed player, or a part other than 0, the
        // side flips.
        Vec3 side = rightHanded == (f.part() == 0) ? right : right.scale(-1);
        if (f.ownView() && owner != null) {
            // View space: along the gaze, shifted to the side and a little down.
            Vec3 look = owner.getViewVector(f.partial);
            // In own view the position stays camera-relative: about a block along the gaze, then
            // offset. It does not use feet.
            return new Vec3(look.x, look.y, look.z).scale(0.95).add(side.scale(0.30)).add(0, -0.30, 0);
        }
        return feet.add(0, height * 0.63, 0).add(forward.scale(0.5)).add(side.scale(0.30));
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double age = Math.max(0, f.age);
        double life = 64;
        Vec3 feet = f.target != null ? f.body : f.origin;
        double height = f.target != null ? f.targetHeight : 1.8;
        Vec3 chest = feet.add(0, height * 0.58, 0);
        Vec3 eye = eyeAt(f, feet, height);

        int bright = colour(f.e.vector());
        // With no points, the dark colour falls back to a fixed brown.
        int deep = f.e.points().isEmpty() ? 0x402810 : colour(f.e.points().get(0));

        double show = f.presence * (1 - ArtsGeometry.smooth((age - (life - 10)) / 10.0));
        if (show <= 0.01) return;
        boolean own = f.ownView();
        int seed = f.seed();

        // backOut can overshoot past 1 briefly, so the lid pops slightly before settling.
        double open = age < 10 ? ArtsGeometry.backOut(age / 10.0) : 1;          // the lid opens once, at the start
        double empty = ArtsGeometry.smooth((age - 14) / 30.0);                  // the sight leaving
        // shell reaches 0 at age 42. Every eye part is gated on shell > 0.01.
        double shell = 1 - ArtsGeometry.smooth((age - 34) / 8.0);               // the eye fades out from age 34

        Vector3f cam = new Vector3f(1, 0, 0).rotate(f.rotation);
        Vector3f camUp = new Vector3f(0, 1, 0).rotate(f.rotation);
        Vec3 across = new Vec3(cam.x, cam.y, cam.z);
        Vec3 upward = new Vec3(camUp.x, camUp.y, camUp.z);

        // The two lid arcs, facing the camera; smaller in the owner's own view.
        double size = own ? 0.13 : 0.30;
        if ((pass == 14 || pass == 2) && shell > 0.01) {
            boolean body = pass == 2;
            for (int lid = -1; lid <= 1; lid += 2) {
                ArrayList<Vec3> arc = new ArrayList<>(13);
                for (int k = 0; k <= 12; k++) {
                    // t runs from -1 to 1. The factor 1 - t² pinches the lids together at both
                    // corners.
                    double t = k / 12.0 * 2 - 1;
                    arc.add(eye.add(across.scale(t * size * 1.6)).add(upward.scale(lid * size * 0.75 * open * (1 - t * t))));
                }
                double a = (body ? 0.40 : 0.9) * show * shell;
                ArtsGeometry.ribbon(v, m, arc, t -> (body ? 0.07 : 0.035) * (own ? 0.6 : 1),
                        t -> a * Math.sin(Math.PI * t), body ? deep : lerp(bright, PALE, 0.3), 0, 1);
            }
        }

        // The iris: a ring on pass 14, a dark pupil disc on pass 2, shrinking as the sight leaves.
        if ((pass == 14 || pass == 2) && shell > 0.01) {
            // This is the camera's view axis, so the iris ring and disc face the viewer.
            Vec3 facing = across.cross(upward);
            double iris = (1 - 0.6 * empty) * open * shell;
            if (pass == 14) {
                ArtsGeometry.ring(v, m, eye, facing, size * 0.5 * iris, size * 0.20, 28,
                        bright, 0.85 * show * iris, f.age * 0.02, 3.0);
            } else {
                ArtsGeometry.disc(v, m, eye, facing, size * 0.26 * iris, 0, 0x120A14, 0.8 * show * shell * open);
            }
        }

        // The iris glow and its bright core.
        if (pass == 13 && shell > 0.01) {
            double iris = (1 - 0.7 * empty) * open * shell;
            ArtsGeometry.glow(v, m, f.rotation, eye, size * 1.9 * iris, bright, 0.75 * show * iris);
            ArtsGeometry.glow(v, m, f.rotation, eye, size * 0.7 * iris, CORE, 0.8 * show * iris * (0.85 + 0.15 * Math.sin(age * 0.5)));
        }

        // Five staggered threads coiling from the eye down into the chest.
        if (pass == 14 || pass == 2) {
            boolean body = pass == 2;
            for (int i = 0; i < 5; i++) {
                int s = seed * 31 + i * 7919;
                // Threads start about 7 ticks apart from age 12. u runs to 1.35, so each thread
                // has 0.35 of its span to fade after its head reaches the chest.
                double u = (age - 12 - 7 * i - 3 * ArtsGeometry.hash(s, 1)) / (14 + 6 * ArtsGeometry.hash(s, 2));
                if (u <= 0 || u >= 1.35) continue;
                double head = ArtsGeometry.easeIn(Math.min(1, u));
                // The tail trails the head by 0.4–0.5 of the path, clamped at the eye.
                double tail = Math.max(0, head - 0.4 - 0.1 * ArtsGeometry.hash(s, 3));
                Vec3 line = chest.subtract(eye);
                Vec3 n1 = line.cross(UP);
                // This falls back to the X axis when the eye is directly above the chest, where
                // line × UP collapses.
                n1 = n1.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : n1.normalize();
                Vec3 n2 = line.cross(n1).normalize();
                double coil = 0.18 + 0.14 * ArtsGeometry.hash(s, 4);
                double turns = 1.2 + 1.3 * ArtsGeometry.hash(s, 5);
                double phase = ArtsGeometry.hash(s, 6) * Math.PI * 2;
                ArrayList<Vec3> path = new ArrayList<>(17);
                for (int k = 0; k <= 16; k++) {
                    double t = tail + (head - tail) * k / 16.0;
                    // sin(πt) pins the coil radius and the lift at zero on both ends, so each
                    // thread starts at the eye and ends at the chest.
                    double r = coil * Math.sin(Math.PI * t);
                    double ang = phase + t * turns * Math.PI * 2;
                    path.add(eye.add(line.scale(t)).add(n1.scale(Math.cos(ang) * r))
                            .add(n2.scale(Math.sin(ang) * r)).add(0, 0.25 * Math.sin(Math.PI * t), 0));
                }
                double fade = 1 - ArtsGeometry.smooth((u - 1) / 0.35);
                double a = (body ? 0.25 : 0.85) * show * fade;
                // In the owner's view, fade threads whose head is close to the camera.
                double clear = own ? ArtsGeometry.smooth((path.get(16).length() - 0.6) / 0.8) : 1;
                ArtsGeometry.ribbon(v, m, path, t -> (body ? 0.11 : 0.06) * (0.35 + 0.65 * t),
                        t -> a * clear * ArtsGeometry.smooth(t / 0.3),
                        body ? deep : lerp(bright, PALE, 0.25 * clamp01(u)), -age * 0.08, 2.0);
            }
        }

        if (pass == 13) {
            for (int i = 0; i < 16; i++) {
                int s = seed * 13 + i * 5003;
                // Motes release from age 34, while the glass-break sound plays and the shell
                // starts fading.
                double k = (age - 34 - 6 * ArtsGeometry.hash(s, 1)) / (14 + 8 * ArtsGeometry.hash(s, 2));
                if (k <= 0 || k >= 1) continue;
                double angle = ArtsGeometry.hash(s, 3) * Math.PI * 2;
                double drift = 0.15 + 0.35 * ArtsGeometry.hash(s, 4);
                // A mote falls from the eye, darkening and fading.
                Vec3 p = eye.add(Math.cos(angle) * drift * k, -0.9 * k * k + 0.25 * k, Math.sin(angle) * drift * k);
                ArtsGeometry.glow(v, m, f.rotation, p, (own ? 0.03 : 0.065) * (1 - 0.5 * k),
                        lerp(bright, deep, k), (1 - ArtsGeometry.smooth(k)) * show);
            }
        }

        // Seen by others only: a flash at the chest, then a short settling glow.
        if (pass == 13) {
            if (!own) {
                // The flash peaks at 42.5, just after the sounds at age 42, and ends at 56.
                double flash = (age < 40 || age > 56) ? 0 : (age < 42.5 ? (age - 40) / 2.5 : Math.exp(-(age - 42.5) / 4.0));
                if (flash > 0.01) ArtsGeometry.glow(v, m, f.rotation, chest, 1.0, lerp(bright, PALE, 0.5), 0.8 * flash * show);
                double settle = ArtsGeometry.smooth((age - 46) / 6.0) * (1 - ArtsGeometry.smooth((age - 54) / 10.0));
                if (settle > 0.01) ArtsGeometry.glow(v, m, f.rotation, chest, 0.35, bright, 0.4 * settle * show);
            }
        }

        // Two rings widening and fading on the ground at the end.
        if (pass == 14) {
            // The rings span ages 43–63 and widen to a radius of 2.8.
            double p = (age - 43) / 20.0;
            if (p > 0 && p < 1) {
                Vec3 ground = feet.add(0, 0.05, 0);
                double r = 0.4 + 2.4 * ArtsGeometry.easeOut(p);
                ArtsGeometry.ring(v, m, ground, UP, r, 0.12, 56, bright,
                        0.7 * Math.pow(1 - p, 1.5) * show, age * 0.015, 6.0);
                ArtsGeometry.ring(v, m, ground.add(0, 0.02, 0), UP, r * 0.65, 0.06, 40, PALE,
                        0.4 * Math.pow(1 - p, 1.3) * show, -age * 0.025, 4.0);
            }
        }
    }

    private static double clamp01(double u) {
        return Math.clamp(u, 0, 1);
    }

    @Override
    public void tick(ArtsFrame f) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        int age = (int) Math.floor(f.age);
        Vec3 feet = f.world(f.target != null ? f.body : f.origin);

        // The cues at 12, 34 and 42 line up with the threads starting, the shell breaking and the
        // flash.
        if (age == 12) {
            mc.level.playLocalSound(feet.x, feet.y + 1.2, feet.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.PLAYERS, 1.0f, 0.55f, false);
        }
        if (age == 34) {
            mc.level.playLocalSound(feet.x, feet.y + 1.2, feet.z, SoundEvents.GLASS_BREAK,
                    SoundSource.PLAYERS, 0.5f, 1.6f, false);
        }
        if (age == 42) {
            mc.level.playLocalSound(feet.x, feet.y + 1.0, feet.z, SoundEvents.BEACON_ACTIVATE,
                    SoundSource.PLAYERS, 0.6f, 1.3f, false);
            mc.level.playLocalSound(feet.x, feet.y + 1.0, feet.z, SoundEvents.ENCHANTMENT_TABLE_USE,
                    SoundSource.PLAYERS, 1.0f, 0.7f, false);
        }
    }
}
