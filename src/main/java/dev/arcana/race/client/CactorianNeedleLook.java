package dev.arcana.race.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** The cactorian's cactus spine. Part 0 is the spine in flight with a speed streak; part 1 is
 *  the spine stuck where it landed, sagging and dropping as it fades, with a few green flecks
 *  thrown off in the first ticks. */
public final class CactorianNeedleLook implements ArtsLook {

    static final int SPINE = 0xE6DCB0;
    static final int SPINE_DARK = 0xBFB48A;
    static final int POINT = 0x3A3322;
    static final int STREAK = 0xF3ECCB;
    static final int GREEN = 0x5AA33A;

    /**
     * Part 0 draws in passes 4 and 2, part 1 in passes 4 and 5; any other part draws nothing.
     */
    @Override
    public int passes(ArtsFrame frame) {
        return switch (frame.part()) {
            case 0 -> ArtsGeometry.mask(4, 2);
            case 1 -> ArtsGeometry.mask(4, 5);
            default -> 0;
        };
    }

    @Override
    public void tick(ArtsFrame frame) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;

        // Flecks spawn only while the stuck part is under 1.5 ticks old, two per tick, scattered
        // around the base with a Gaussian spread of 0.08.
        if (frame.part() == 1 && frame.age < 1.5) {
            // Just after sticking, a couple of cactus block flecks burst from the spine's base.
            Vec3 at = frame.world(base(frame));
            RandomSource r = level.random;
            BlockParticleOption flecks = new BlockParticleOption(
                    ParticleTypes.BLOCK, Blocks.CACTUS.defaultBlockState());
            for (int i = 0; i < 2; i++) level.addParticle(flecks,
                    at.x + r.nextGaussian() * 0.08, at.y + r.nextGaussian() * 0.08,
                    at.z + r.nextGaussian() * 0.08, 0, 0, 0);
        }
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame frame) {
        switch (frame.part()) {
            case 0 -> flying(pass, v, m, frame);
            case 1 -> stuck(pass, v, m, frame);
            default -> {}
        }
    }

    /** 0 within {@code from} of the viewer, rising to 1 over the next {@code full} blocks. */
    private static double nearFade(Vec3 p, double from, double full) {
        // Example: with from 0.7 and full 1.3, a point 1.35 blocks away gives (1.35 - 0.7) / 1.3 =
        // 0.5.
        return Math.clamp((p.length() - from) / full, 0.0, 1.0);
    }

    private void flying(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3 vel = f.e.vector();
        // With a near-zero velocity there is no direction to normalize, so nothing is drawn.
        if (vel.lengthSqr() < 1e-6) return;

        Vec3 tip = f.flight();
        // The spine grows in over about the first tick; smooth of (age + 1) / 2 reaches 1 at age
        // 1. Once ending, it stays full size and fades through presence instead.
        double silhouette = f.ending ? 1.0 : ArtsGeometry.smooth((f.age + 1.0) / 2.0);
        double presence = (f.ending ? f.presence : 1.0) * nearFade(tip, 0.7, 1.3);
        if (presence <= 0.01) return;
        Vec3 dir = vel.normalize();
        // Length runs from 0.58 * 0.35 = 0.203 at the start to 0.58 at full silhouette.
        double len = 0.58 * (0.35 + 0.65 * silhouette);

        if (pass == 4) {
            Vec3 side = ArtsGeometry.perpendicular(dir);
            // A slight per-spine sideways quiver of the tail.
            double whip = Math.sin(f.age * (1.6 + 0.8 * ArtsGeometry.hash(f.seed(), 1))
                    + ArtsGeometry.hash(f.seed(), 2) * 6.28) * 0.025;
            Vec3 tail = tip.subtract(dir.scale(len)).add(side.scale(whip));
            Vec3 back = tip.subtract(dir.scale(0.12));
            ArtsGeometry.spindle(v, m, tail, back, 0.044, 0.45, 4,
                    ArtsGeometry.hash(f.seed(), 3) * 3, SPINE, presence);
            // The dark point at the head.
            ArtsGeometry.spindle(v, m, back.subtract(dir.scale(0.02)), tip,
                    0.032, 0.15, 4, 0, POINT, presence);
        } else if (pass == 2) {
            // The streak behind the spine, longer with speed.
            double streak = Math.min(1.1, (f.age + 1.0) * vel.length() * 0.4);
            if (streak > 0.12) {
                ArtsGeometry.ribbon(v, m, List.of(tip.subtract(dir.scale(len)),
                                tip.subtract(dir.scale(len + streak))),
                        t -> 0.03 * (1 - t), t -> 0.45 * presence * (1 - t), STREAK, 0, 1);
            }
        }
    }

    /** Where the spine is stuck: the first contact point on the target's body, else the origin. */
    private static Vec3 base(ArtsFrame f) {
        // Without a target, or with no contact points, the spine sits at the frame origin.
        return f.target != null && !f.e.points().isEmpty()
                ? f.body.add(f.e.points().get(0)) : f.origin;
    }

    private void stuck(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Duration is held at least 1 so t never divides by zero.
        int life = Math.max(1, f.e.duration());
        double t = f.age / life;
        // The fade covers the last fifth of the life; t = 0.9 gives smooth(0.5). At t = 1 or
        // beyond nothing is drawn.
        double fade = 1 - ArtsGeometry.smooth((t - 0.8) / 0.2);
        if (t >= 1) return;
        Vec3 base = base(f);
        // From the owner's own view the stuck spine is drawn at 35% strength.
        double presence = (f.ownView() ? 0.35 : 1.0) * fade * f.presence;
        if (presence <= 0.01) return;
        Vec3 dir = f.e.vector();
        // A zero flight vector falls back to +Z so the orientation math still has an axis.
        dir = dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize();
        if (pass == 4) {
            // The sag runs from t = 0.5 to 0.8; the drop runs from t = 0.65 to the end. Both mix
            // into the shaft tilt and fall.
            double sag = ArtsGeometry.smooth((t - 0.5) / 0.3);
            double drink = ArtsGeometry.smooth((t - 0.65) / 0.35);
            // The spine sticks out against the flight direction, tilted by a per-spine angle,
            // then sags downward and finally drops.
            Vec3 from = ArtsGeometry.rotate(dir.scale(-1), ArtsGeometry.perpendicular(dir),
                    (ArtsGeometry.hash(f.seed(), 10) - 0.5) * 0.7);
            Vec3 out = from.scale(1 - sag).add(0, -sag * 0.8, 0).normalize();
            // The fall is quadratic in drink, so the spine reaches 0.5 blocks down when drink is
            // 1.
            Vec3 foot = base.add(out.scale(0.10 * drink)).add(0, -0.5 * drink * drink, 0);
            double bloom = 0.34 + 0.10 * ArtsGeometry.hash(f.seed(), 11);
            Vec3 crown = foot.add(out.scale(bloom));
            // The shaft darkens as it drops.
            int shaft = ArtsGeometry.mix(SPINE, SPINE_DARK, drink);
            ArtsGeometry.spindle(v, m, foot.subtract(out.scale(0.08)),
                    crown.subtract(out.scale(0.08)),
                    0.050, 0.35, 4, 0.0, shaft, presence);
            // The dark embedded end, fading as it drops.
            ArtsGeometry.spindle(v, m, foot.subtract(out.scale(0.11)),
                    foot.subtract(out.scale(0.03)),
                    0.030, 0.5, 4, 0.0, POINT, presence * (1 - drink));
        } else if (pass == 5 && f.age < 8) {
            // Small green flecks thrown outward and falling during the first ticks.
            double age = f.age;
            for (int i = 0; i < 4; i++) {
                // Each of the four flecks gets its own hash seed, offset by 17 per index.
                int s = f.seed() + i * 17;
                Vec3 throwDir = new Vec3(ArtsGeometry.hash(s, 1) - 0.5,
                        0.6 * ArtsGeometry.hash(s, 2), ArtsGeometry.hash(s, 3) - 0.5).normalize();
                Vec3 pos = base.add(throwDir.scale(0.2 + 0.05 * age))
                        .add(0, -0.012 * age * age, 0);
                ArtsGeometry.spindle(v, m, pos, pos.add(ArtsGeometry.rotate(throwDir,
                                ArtsGeometry.perpendicular(throwDir), age * 0.4).scale(0.07)),
                        0.035, 0.5, 3, 0, GREEN, presence * (1 - age / 8));
            }
        }
    }
}
