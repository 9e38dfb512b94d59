/*
 * Draws a block-reading spell effect, called here the keystone sight, in several stages chosen by
 * f.part(), with a separate hand-and-eye look while charging. passes() returns a mask of the
 * render passes each stage uses, and draw() sends every pass it receives to the helper for that
 * stage. frame() fires one-shot events: it starts KeystoneFalls in stage 3 and adds a camera shake
 * in stage 5. ArtsPhoton.played/mark, keyed by the effect id and a tag, stops either event from
 * repeating, and tick() spawns the particles for stages 1 and 5.
 */
package dev.arcana.magic.arts.client.advanced;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Взгляд камнереза: кольца чтения, треснутый блок-ключ, обод, жилы между
 *  точками и раскол с пылью и встряской. */
public final class KeystoneSightLook implements ArtsLook {
    /**
     * DUST is used only by the ring drawn in split().
     */
    static final int WHITE = 0xF4F8FF, PALE = 0xBFD8FF, GOLD = 0xFFC94A, DUST = 0x8A7A66;

    @Override
    public int passes(ArtsFrame f) {
        // The pass numbers in each mask must match the branches in the stage's helper. Stage 3
        // falls to default and renders nothing. Stage 4 lists only pass 14 because veins() ignores
        // the pass and would draw again for every extra pass listed.
        if (f.charging()) return ArtsGeometry.mask(14, 22, 13);
        return switch (f.part()) {
            case 0 -> ArtsGeometry.mask(22, 14, 13);
            case 1 -> ArtsGeometry.mask(2, 14, 13);
            case 2 -> ArtsGeometry.mask(14, 13);
            case 4 -> ArtsGeometry.mask(14);
            case 5 -> ArtsGeometry.mask(0, 13);
            default -> 0;
        };
    }

    @Override
    public void frame(ArtsFrame f) {
        // One-shot events belong to the cast itself, so nothing fires while charging.
        if (f.charging()) return;
        if (f.part() == 3 && !ArtsPhoton.played(f.e.id(), "fall")) {
            ArtsPhoton.mark(f.e.id(), "fall");
            KeystoneFalls.add(f);
        }
        // Раскол: однократная встряска камеры, сила растёт с радиусом.
        if (f.part() == 5 && !ArtsPhoton.played(f.e.id(), "shake")) {
            ArtsPhoton.mark(f.e.id(), "shake");
            // The shake strength is 0.4 + 0.04·radius, so radius 10 gives 0.8, and the 1.2 cap is
            // reached at radius 20.
            ArtsShake.add(f.world(f.origin), (float) Math.min(1.2, 0.4 + f.e.radius() * 0.04), 32.0, 30);
        }
    }

    @Override
    public void tick(ArtsFrame f) {
        var level = Minecraft.getInstance().level;
        // The client level is null when no world is loaded.
        if (level == null || f.charging()) return;
        RandomSource r = level.random;
        // Ключ: пыль осыпается с блока под ним; раскол: клубы пыли вниз.
        if (f.part() == 1 && !f.ending && f.e.vector().x < 0.5 && r.nextInt(3) == 0) {
            Vec3 c = f.world(f.origin);
            // The dust takes the block's own state, so it matches that block; air is skipped. The
            // origin acts as the block centre, since key() outlines ±0.51 around it, so y − 0.52
            // sits just under the bottom face.
            BlockState st = level.getBlockState(BlockPos.containing(c));
            if (!st.isAir()) level.addParticle(new BlockParticleOption(ParticleTypes.FALLING_DUST, st),
                    c.x + (r.nextDouble() - 0.5) * 0.9, c.y - 0.52, c.z + (r.nextDouble() - 0.5) * 0.9, 0, 0, 0);
        }
        // For the first 20 ticks of the split, six puffs spawn per tick. They spread horizontally
        // with a Gaussian deviation of 0.3·radius, start up to 4 blocks below the origin and drift
        // down at 0.05.
        if (f.part() == 5 && f.age < 20) {
            Vec3 c = f.world(f.origin);
            for (int i = 0; i < 6; i++) {
                level.addParticle(ParticleTypes.POOF, c.x + r.nextGaussian() * f.e.radius() * 0.3,
                        c.y - r.nextDouble() * 4, c.z + r.nextGaussian() * f.e.radius() * 0.3, 0, -0.05, 0);
            }
        }
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.charging()) {
            charge(pass, v, m, f);
            return;
        }
        switch (f.part()) {
            case 0 -> read(pass, v, m, f);
            case 1 -> key(pass, v, m, f);
            case 2 -> brace(pass, v, m, f);
            case 4 -> veins(v, m, f);
            case 5 -> split(pass, v, m, f);
            default -> { }
        }
    }

    private void charge(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.owner == null) return;
        // This weight multiplies every alpha during charging; its argument age/6 reaches 1 at age
        // 6.
        double w = f.presence * ArtsGeometry.smooth(f.age / 6.0);
        Vec3 palm = CastBody.hand(f, f.owner, true);
        // A zero-length vector cannot be normalized, so the caster's forward direction stands in
        // for it.
        Vec3 look = f.e.vector().lengthSqr() < 1.0e-6 ? CastBody.forward(f, f.owner) : f.e.vector().normalize();
        if (pass == 14) {
            // Кольца бегут от ладони вдоль взгляда и гаснут к концу пути.
            for (int i = 0; i < 4; i++) {
                // Four rings sit 0.9 apart in a loop of length 3.6 and advance 0.18 per age unit.
                // At age 10, ring 0 is at t = 1.8 and ring 3 at (1.8 + 2.7) % 3.6 = 0.9. Radius
                // grows as 0.15 + 0.32t and alpha reaches 0 at t = 3.6.
                double t = ((f.age * 0.18) + i * 0.9) % 3.6;
                ArtsGeometry.ring(v, m, palm.add(look.scale(t)), look, 0.15 + t * 0.32, 0.035, 28,
                        WHITE, 0.75 * (1 - t / 3.6) * w, f.now * 0.05, 4);
            }
        } else if (pass == 13) {
            // Свечение ладони и, если не от первого лица, глаз.
            ArtsGeometry.glow(v, m, f.rotation, palm, 0.5, PALE, 0.5 * w);
            Vec3 eye = CastBody.head(f, f.owner);
            if (!CastBody.firstPerson(f.owner)) {
                ArtsGeometry.glow(v, m, f.rotation, eye.add(CastBody.forward(f, f.owner).scale(0.28)), 0.35, WHITE, 0.6 * w);
            }
        } else if (pass == 22 && !f.e.points().isEmpty()) {
            // Пульсирующее кольцо на первой точке цели, повёрнутое к заклинателю.
            Vec3 at = f.e.points().get(0).subtract(f.camera);
            double pulse = 0.6 + 0.4 * Math.sin(f.now * 0.5);
            ArtsGeometry.ring(v, m, at, look.scale(-1), 0.4 + 0.3 * pulse, 0.12, 24, PALE, 0.7 * w, f.now * 0.1, 3);
        }
    }

    private void read(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // k runs from 0 to 1 over 24 ticks, and the stage draws nothing after that.
        double k = Math.clamp(f.age / 24.0, 0, 1);
        if (k >= 1) return;
        Vec3 up = new Vec3(0, 1, 0);
        if (pass == 22 || pass == 14) {
            // Три кольца на разных высотах расходятся с запаздыванием друг за другом.
            for (int i = 0; i < 3; i++) {
                double lag = i * 0.12;
                // Ring i starts after k passes i·0.12 and still finishes at k = 1. At k = 0.5,
                // ring 2 has t = 0.26/0.76 ≈ 0.34. The rings sit at heights −2.5, 0 and +2.5.
                double t = Math.clamp((k - lag) / (1 - lag), 0, 1);
                if (t <= 0 || t >= 1) continue;
                double r = 0.5 + ArtsGeometry.easeOut(t) * f.e.radius();
                if (pass == 22) {
                    // Pass 22 draws a wide soft band of width min(r·0.5, 0.6 + 1.2t); pass 14
                    // draws a thin bright line no wider than 0.12.
                    ArtsGeometry.ring(v, m, f.origin.add(0, (i - 1) * 2.5, 0), up, r, Math.min(r * 0.5, 0.6 + t * 1.2),
                            48, PALE, 0.7 * (1 - t), f.now * 0.05, 8);
                } else {
                    ArtsGeometry.ring(v, m, f.origin.add(0, (i - 1) * 2.5, 0), up, r, Math.min(r * 0.3, 0.12), 64,
                            WHITE, 0.9 * (1 - t), f.now * 0.1, 12);
                }
            }
        } else if (pass == 13 && k < 0.4) {
            // The flash lives only in the first 40% of the read, and its alpha reaches 0 at k =
            // 0.4.
            ArtsGeometry.glow(v, m, f.rotation, f.origin, 2.2 * (1 - k), WHITE, 0.8 * (1 - k / 0.4));
        }
    }

    private void key(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // A vector x above 0.5 marks the rigged variant, drawn fainter and with one crack per
        // face.
        boolean rigged = f.e.vector().x > 0.5;
        var mc = Minecraft.getInstance();
        if (rigged && f.owner != mc.player) return; // rigged-вариант видит только владелец
        double grow = ArtsGeometry.smooth(f.age / 14.0);
        // heal shrinks the cracks and glow as the ending progresses.
        double heal = f.ending ? 1 - f.endProgress : 1;
        // The seed shifts the phase so separate keys do not pulse in step.
        double pulse = 0.65 + 0.35 * Math.sin(f.now * 0.35 + f.seed());
        double alpha = (rigged ? 0.3 : 0.85) * pulse * f.presence;
        Vec3 c = f.origin;
        if (pass == 14 && !rigged) {
            // 12 рёбер куба чуть снаружи блока.
            for (int e = 0; e < 12; e++) {
                // axis = e/4 picks the axis the edge runs along, and the two low bits of q pick
                // the signs of the other two coordinates. For example, e = 5 gives axis 1 with b =
                // +0.51 and cc = −0.51, a vertical edge at x = +0.51, z = −0.51.
                int axis = e / 4, q = e % 4;
                double a = 0.51, b = (q & 1) == 0 ? -a : a, cc = (q & 2) == 0 ? -a : a;
                Vec3 p, q2;
                if (axis == 0) { p = c.add(-a, b, cc); q2 = c.add(a, b, cc); }
                else if (axis == 1) { p = c.add(b, -a, cc); q2 = c.add(b, a, cc); }
                else { p = c.add(b, cc, -a); q2 = c.add(b, cc, a); }
                ArtsGeometry.ribbon(v, m, List.of(p, q2), t -> 0.035,
                        t -> 0.7 * alpha * heal, PALE, 0, 1);
            }
            // Сужающийся светлый столб над блоком.
            List<Vec3> wedge = List.of(c.add(0, 0.5, 0), c.add(0, 2.5, 0), c.add(0, 5, 0));
            // The column narrows from 0.14 to 0.07 and fades to zero at its top.
            ArtsGeometry.ribbon(v, m, wedge, t -> 0.14 * (1 - 0.5 * t),
                    t -> 0.45 * (1 - t) * alpha * heal, PALE, -f.now * 0.05, 2);
        }
        if (pass == 14 || pass == 2) {
            // Трещины на шести гранях, растут со временем; у rigged по одной на грань.
            // Проход 2 — тёмная подложка, проход 14 — светлая жила поверх.
            int seed = f.seed();
            for (int face = 0; face < 6; face++) {
                Vec3 n = switch (face) {
                    case 0 -> new Vec3(1, 0, 0);
                    case 1 -> new Vec3(-1, 0, 0);
                    case 2 -> new Vec3(0, 1, 0);
                    case 3 -> new Vec3(0, -1, 0);
                    case 4 -> new Vec3(0, 0, 1);
                    default -> new Vec3(0, 0, -1);
                };
                // a and b span the face plane. The crack centre at 0.505 sits between the face and
                // the edge frame at 0.51.
                Vec3 a = ArtsGeometry.perpendicular(n), b = n.cross(a).normalize();
                Vec3 center = c.add(n.scale(0.505));
                int cracks = rigged ? 1 : 3;
                for (int i = 0; i < cracks; i++) {
                    // Angle hashes use inputs face·7 + 0..2 and length hashes face·7 + 3..5, so no
                    // input repeats within a face or across faces, since the next face starts at
                    // +7.
                    double ang = ArtsGeometry.hash(seed, face * 7 + i) * Math.PI * 2;
                    Vec3 dir = a.scale(Math.cos(ang)).add(b.scale(Math.sin(ang)));
                    double len = (0.35 + 0.15 * ArtsGeometry.hash(seed, face * 7 + i + 3)) * grow * heal;
                    Vec3 end = center.add(dir.scale(len));
                    List<Vec3> bolt = ArtsGeometry.bolt(center, end, seed + face * 11 + i, 5, 0.06);
                    // Прижимаем ломаную к плоскости грани.
                    ArrayList<Vec3> flat = new ArrayList<>(bolt.size());
                    // Subtracting n·((p − center)·n) removes each point's offset along the normal,
                    // so the jagged line lies flat on the face.
                    for (Vec3 p : bolt) flat.add(p.subtract(n.scale(p.subtract(center).dot(n))));
                    // The dark underlay is wider (0.07 against 0.04) and its alpha is capped at 1,
                    // so it shows as an outline around the white vein.
                    if (pass == 2) {
                        ArtsGeometry.ribbon(v, m, flat, t -> 0.07 * (1 - 0.5 * t),
                                t -> Math.min(1, alpha * 1.1) * (1 - 0.3 * t), 0x16191F, 0, 1);
                    } else {
                        ArtsGeometry.ribbon(v, m, flat, t -> 0.04 * (1 - 0.5 * t),
                                t -> alpha * (1 - 0.4 * t), WHITE, 0, 1);
                    }
                }
            }
        }
        if (pass == 13) {
            ArtsGeometry.glow(v, m, f.rotation, c, (rigged ? 0.5 : 1.6) * heal,
                    rigged ? PALE : WHITE, (rigged ? 0.25 : 0.55) * pulse * f.presence);
        }
    }

    private void brace(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double alpha = f.presence * ArtsGeometry.smooth(f.age / 8.0);
        Vec3 c = f.origin;
        if (pass == 14) {
            // Квадратный обод вокруг блока по горизонтали.
            ArrayList<Vec3> band = new ArrayList<>();
            // Five points at 45° steps of 90°, with the fifth equal to the first, close the loop.
            // A radius of 0.72 puts the corners at 0.72·cos 45° ≈ 0.509, a square just outside the
            // block's sides.
            for (int i = 0; i <= 4; i++) {
                double a = Math.PI / 4 + i * Math.PI / 2;
                band.add(c.add(Math.cos(a) * 0.72, 0, Math.sin(a) * 0.72));
            }
            ArtsGeometry.ribbon(v, m, band, t -> 0.06, t -> 0.8 * alpha, GOLD, 0, 2);
        } else if (pass == 13) {
            // Свечения в восьми углах блока.
            for (int dx = -1; dx <= 1; dx += 2) {
                for (int dy = -1; dy <= 1; dy += 2) {
                    for (int dz = -1; dz <= 1; dz += 2) {
                        ArtsGeometry.glow(v, m, f.rotation, c.add(dx * 0.5, dy * 0.5, dz * 0.5),
                                0.16, GOLD, 0.8 * alpha);
                    }
                }
            }
        }
    }

    private void veins(VertexConsumer v, Matrix4f m, ArtsFrame f) {
        List<Vec3> pts = f.e.points();
        double alpha = f.presence * ArtsGeometry.smooth(f.age / 20.0);
        // With fewer than two points, no veins are drawn.
        for (int i = 0; i + 1 < pts.size(); i++) {
            Vec3 a = pts.get(i).subtract(f.camera), b = pts.get(i + 1).subtract(f.camera);
            // Неровный разлом между соседними точками: шаг ~1.5, от 4 до 24 звеньев,
            // по нему бежит блеск.
            List<Vec3> bolt = ArtsGeometry.bolt(a, b, f.seed() + i * 13,
                    (int) Math.clamp(a.distanceTo(b) / 1.5, 4, 24), 0.35);
            double phase = f.now * 0.08 + i;
            ArtsGeometry.ribbon(v, m, bolt, t -> 0.05,
                    t -> alpha * (0.45 + 0.35 * Math.sin((t * 6 - phase) * Math.PI)), PALE, phase, 3);
        }
    }

    private void split(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // The split lasts 18 ticks: the glow shows in the first half and the dust ring fades over
        // the whole span.
        double k = Math.clamp(f.age / 18.0, 0, 1);
        if (k >= 1) return;
        if (pass == 13 && k < 0.5) {
            ArtsGeometry.glow(v, m, f.rotation, f.origin, 3.0 * (1 - k), WHITE, 0.9 * (1 - k * 2));
        }
        if (pass == 0) {
            // The growth term scales with 2 + 0.6·radius, so radius 10 gives 8. Width starts at
            // min(r·0.6, 1.0) and narrows toward 0.2.
            double r = 0.6 + ArtsGeometry.easeOut(k) * (2 + f.e.radius() * 0.6);
            ArtsGeometry.ring(v, m, f.origin, new Vec3(0, 1, 0), r, Math.min(r * 0.6, 0.8 * (1 - k) + 0.2),
                    36, DUST, 0.55 * (1 - k), 0, 5);
        }
    }

    @Override
    public int fade() {
        return 16;
    }
}
