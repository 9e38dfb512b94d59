/*
 * Draws the client-side effect geometry for one art: six numbered parts plus a charging wind-up,
 * all built from ArtsGeometry primitives. passes() returns a bitmask, built with
 * ArtsGeometry.mask, of the pass ids each mode uses. draw() receives one pass id and routes to
 * windUp while charging, otherwise to the method for f.part(). Each method emits only the shapes
 * for that id: 0 ground discs, 2 smoke bands, 13 glows, 14 ribbons and threads, 15 discs and
 * rings. The class has no instance state, so every call rebuilds its positions from the frame's
 * age, now, presence and seed(). Per-element randomness comes from hash(f.seed(), i + offset),
 * with distinct offsets so each property of an element varies independently.
 */
package dev.arcana.magic.arts.client.unique;

import static dev.arcana.magic.arts.client.ArtsGeometry.disc;
import static dev.arcana.magic.arts.client.ArtsGeometry.easeOut;
import static dev.arcana.magic.arts.client.ArtsGeometry.glow;
import static dev.arcana.magic.arts.client.ArtsGeometry.groundDisc;
import static dev.arcana.magic.arts.client.ArtsGeometry.hash;
import static dev.arcana.magic.arts.client.ArtsGeometry.lerp;
import static dev.arcana.magic.arts.client.ArtsGeometry.perpendicular;
import static dev.arcana.magic.arts.client.ArtsGeometry.ribbon;
import static dev.arcana.magic.arts.client.ArtsGeometry.ring;
import static dev.arcana.magic.arts.client.ArtsGeometry.smooth;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.advanced.CastBody;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * 그 귀환의 이펙트.
 *
 * <pre>
 *  0  귀환 — 발치에서 실타래가 솟아오름
 *  1  끌어안음 — 두 손 앞에 원반이 모이고 봉인이 뻗음
 *  2  재 — 연기 띠와 불티, 향하는 지점이 있으면 그쪽으로 흐름
 *  3  인장 — 손바닥 위의 작은 원반
 *  4  바침 — 포물선으로 날아가는 실
 *  5  한 걸음 — 짧은 번개
 * </pre>
 *
 * <p>{@code f.charging()}이면 시동이다 — 시전자 뒤에서 차오르는 원과 실타래.
 */
public final class TheOneIWasLook implements ArtsLook {

    /**
     * Packed 0xRRGGBB colours. SHADOW tints the wind-up ground disc and is the base of rise's dark
     * disc, SMOKE is the base of the smoke bands in ash and glyph, and PALE is the wind-up colour
     * and the fallback when color() gets an all-zero vector.
     */
    static final int SHADOW = 0x0C0A14;
    static final int SMOKE = 0x1E1B24;
    static final int PALE = 0xB8C8FF;

    /**
     * Each mask lists the pass ids the matching draw method has output for. windUp, rise, cast,
     * glyph and lend treat any id they don't test explicitly as their remaining pass, so these
     * masks are what keep those shapes to a single pass.
     */
    @Override
    public int passes(ArtsFrame f) {
        if (f.charging()) {
            // 시동: 바닥 원(0), 실타래(14), 글로우(13).
            return ArtsGeometry.mask(0, 14, 13);
        }
        return switch (f.part()) {
            case 0 -> ArtsGeometry.mask(0, 14, 15, 13);  // 바닥 원, 실타래, 고리, 글로우
            case 1 -> ArtsGeometry.mask(15, 14, 13);     // 원반, 손의 실, 글로우
            // Without a target point, ash returns at once on pass 14, so that id is only requested
            // when a point exists.
            case 2 -> {
                // 향하는 지점이 있을 때만 실(14)을 그린다.
                yield f.e.points().isEmpty() ? ArtsGeometry.mask(2, 13) : ArtsGeometry.mask(2, 14, 13);
            }
            case 3 -> ArtsGeometry.mask(15, 2, 13);     // 손바닥 원반, 재의 띠, 글로우
            case 4 -> ArtsGeometry.mask(14, 13);         // 실→글로우
            case 5 -> ArtsGeometry.mask(14, 13);         // 번개→양 끝 글로우
            // Unknown parts request no passes, matching draw's empty default branch.
            default -> 0;
        };
    }

    /** 페이드되는 패스. */
    @Override
    public int fade() {
        // 14 is the id every mode uses for its ribbons and threads, so those are the shapes that
        // fade.
        return 14;
    }

    /**
     * Rounds each vector component, clamps it to 0..255 and packs the result as 0xRRGGBB. For
     * example, (300, -5, 128.4) gives r 255, g 0, b 128, so 0xFF0080. A vector that rounds to all
     * zeros falls back to PALE, so pure black can never be the resulting colour.
     */
    static int color(ArtsFrame f) {
        Vec3 c = f.e.vector();
        int r = Math.clamp(Math.round(c.x), 0, 255);
        int g = Math.clamp(Math.round(c.y), 0, 255);
        int b = Math.clamp(Math.round(c.z), 0, 255);
        return (r + g + b) == 0 ? PALE : (r << 16) | (g << 8) | b;
    }

    /**
     * Charging takes priority over part, matching passes(), which returns the charge mask before
     * it looks at part.
     */
    @Override
    public void draw(int pass, VertexConsumer consumer, Matrix4f pose, ArtsFrame f) {
        if (f.charging()) {
            windUp(pass, consumer, pose, f);
            return;
        }
        switch (f.part()) {
            case 0 -> rise(pass, consumer, pose, f);
            case 1 -> cast(pass, consumer, pose, f);
            case 2 -> ash(pass, consumer, pose, f);
            case 3 -> glyph(pass, consumer, pose, f);
            case 4 -> lend(pass, consumer, pose, f);
            case 5 -> step(pass, consumer, pose, f);
            default -> {
            }
        }
    }

    // ---- 시동 (차징): 시전자 뒤에서 차오름 -------------------------------------------

    /**
     * 시동은 시전자 뒤에서 차오른다 — 원이 {@link ArtsGeometry#smooth smooth}하게 부풀며 뒤로 물러나고,
     * 그 위로 실타래가 솟는다.
     */
    private void windUp(int pass, VertexConsumer consumer, Matrix4f pose, ArtsFrame f) {
        // CastBody needs the caster for feet and facing, so with no owner the wind-up draws
        // nothing.
        if (f.owner == null) {
            return;
        }
        // k scales the disc size, its distance behind the caster, the wisp spread and every alpha,
        // so all of them grow together from the start of the charge.
        double k = smooth(f.age / 20.0);                                         // 20틱 묵직하게 차오름
        double a = f.presence;
        // 시전자 발치에서 뒤로 0.6~1.1m.
        Vec3 feet = CastBody.feet(f, f.owner);
        Vec3 back = CastBody.forward(f, f.owner).scale(-1);
        Vec3 at = feet.add(back.scale(0.6 + 0.5 * k));

        if (pass == 0) {
            // 차가운 원 — 깊고 그림자지게.
            groundDisc(consumer, pose, f.camera, f.world(at), 0.7 + 0.6 * k, f.now * 0.01 + f.seed(),
                    SHADOW, 0.75 * a * k);
            return;
        }
        if (pass == 13) {
            glow(consumer, pose, f.rotation, at.add(0, 0.15, 0), 0.5 + 0.3 * k, PALE, 0.18 * a * k);
            return;
        }

        // 위로 솟는 실타래 — 각자 다른 위상과 속도로 되풀이된다.
        int wisps = 7;
        // Each wisp takes its phase, speed and spread radius from hash offsets i, i+40 and i+80. t
        // wraps with % 1.0: a wisp with speed 1.2 and phase 0.3 is at 0.54 + 0.3 = 0.84 at age 10,
        // and it restarts at the bottom after passing 1.
        for (int i = 0; i < wisps; i++) {
            double ph = hash(f.seed(), i);
            double speed = 0.6 + 0.6 * hash(f.seed(), i + 40);
            double t = (f.age * 0.045 * speed + ph) % 1.0;
            double ang = ph * Math.PI * 2 + f.now * 0.02;
            Vec3 base = at.add(Math.cos(ang) * (0.3 + 0.7 * hash(f.seed(), i + 80)) * k, 0,
                    Math.sin(ang) * (0.3 + 0.7 * hash(f.seed(), i + 80)) * k);
            List<Vec3> pts = new ArrayList<>(8);
            for (int j = 0; j <= 7; j++) {
                double u = j / 7.0;
                // A wisp spans heights from t*1.6 to (t+0.35)*1.6, so at t 0.84 it runs from about
                // 1.34 to 1.90 above its base.
                double h = (t + u * 0.35) * 1.6;
                pts.add(base.add(ArtsGeometry.noise(f.now * 0.05 + i * 3 + u * 2, f.seed() + i) * 0.25 * 1.0,
                        h, ArtsGeometry.noise(f.now * 0.05 + i * 5 + u * 2, f.seed() + i + 9) * 0.25));
            }
            // sin(t·π) is 0 at both ends of the cycle, which hides the jump when t wraps back to
            // 0.
            double life = Math.sin(t * Math.PI);
            ribbon(consumer, pose, pts, s -> 0.035 * (1 - s),
                    s -> 0.55 * a * k * life * (1 - s), PALE, -f.now * 0.03, 1.0);
        }
    }

    // ---- 1. 귀환: 발치에서 실타래가 솟는다 -----------------------------------------------

    /** 묵직하게 차오른 뒤, 유지, 천천히 식어간다. */
    private void rise(int pass, VertexConsumer consumer, Matrix4f pose, ArtsFrame f) {
        // Centred on f.origin rather than on the caster's body, so this part draws even without an
        // owner.
        int c = color(f);
        Vec3 feet = f.origin;
        double lift = 24.0;                               // 솟는 시간(틱)
        // Fades in along the first smooth ramp over 6 ticks and holds. It then fades out as the
        // second ramp's argument goes from 0 at age 24 to 1 at age 40.
        double inOut = smooth(f.age / 6.0) * (1.0 - smooth((f.age - lift) / 16.0));
        double a = f.presence * inOut;
        // A near-zero alpha skips every pass early, including the loop of twelve strands below.
        if (a <= 0.004) {
            return;
        }
        // 거의 검은색. 영혼 색이 조금 섞인 그림자다.
        int dark = ArtsGeometry.mix(SHADOW, c, 0.12);

        if (pass == 0) {
            // 발치의 어두운 원 — 반경이 천천히 숨 쉰다.
            groundDisc(consumer, pose, f.camera, f.world(feet),
                    0.95 + 0.15 * Math.sin(f.now * 0.15), f.seed() + f.now * 0.015, dark, 0.9 * a);
            return;
        }
        if (pass == 15) {
            // 발치를 감싸는 고리.
            ring(consumer, pose, feet.add(0, 0.06, 0), new Vec3(0, 1, 0), 1.0, 0.12, 40, c, 0.5 * a,
                    f.now * 0.01, 3.0);
            return;
        }
        if (pass == 13) {
            // 발치의 영혼 빛.
            glow(consumer, pose, f.rotation, feet.add(0, 0.2, 0), 1.2, c, 0.22 * a);
            // 그리고 위로 떠오르는 빛.
            double rise = 1.8 * smooth(f.age / lift);
            // The rising glow climbs up to 1.8 as the lift progresses, then fades over the 6 ticks
            // after lift, sooner than the 16-tick fade of everything else.
            glow(consumer, pose, f.rotation, feet.add(0, rise, 0), 0.5, c,
                    0.35 * a * (1.0 - smooth((f.age - lift) / 6.0)));
            return;
        }

        // 발치에서 나선으로 감아 오르는 실타래들.
        int n = 12;
        double o = smooth(f.age / lift);                  // 솟은 정도
        for (int i = 0; i < n; i++) {
            double ph = hash(f.seed(), i);
            // A hash below 0.5 makes the strand wind the other way. The magnitude, 1.4 to 3.0
            // radians, is how far it winds from bottom to top as u goes from 0 to 1. The same spin
            // also drives the slow turn over now.
            double spin = (hash(f.seed(), i + 20) < 0.5 ? -1 : 1) * (1.4 + 1.6 * hash(f.seed(), i + 30));
            // Strand height scales with o, so strands grow upward during the lift; with hash 0.5
            // the full height is 1.85.
            double rTop = (1.3 + 1.1 * hash(f.seed(), i + 50)) * o;
            double a0 = ph * Math.PI * 2;
            List<Vec3> pts = new ArrayList<>(12);
            for (int j = 0; j <= 11; j++) {
                double u = j / 11.0;
                double h = rTop * u;
                // Radius narrows from 0.55 at the feet to 0.35 at the top, plus a small noise
                // wobble.
                double r = 0.55 - 0.2 * u + 0.05 * ArtsGeometry.noise(f.now * 0.07 + i + u * 3, f.seed() + i);
                double ang = a0 + spin * u + f.now * 0.03 * spin;
                pts.add(feet.add(Math.cos(ang) * r, 0.05 + h, Math.sin(ang) * r));
            }
            double w = 0.03 + 0.025 * hash(f.seed(), i + 60);
            // Width tapers to 30% at the tip. Alpha ramps up over the first tenth of the strand
            // and falls to zero at its tip.
            ribbon(consumer, pose, pts, s -> w * (1.0 - 0.7 * s),
                    s -> 0.7 * a * smooth(s / 0.1) * (1.0 - s), c, -f.now * 0.04 + ph, 1.5);
        }
    }

    // ---- 2. 끌어안음 → 봉인: 두 손 앞에 원반이 모인다 ----------------------

    /**
     * 가슴 앞, 향하는 지점 쪽에 원반이 자라고 두 손에서 실이 그리로 이어진다. 시전 후반에는 원반에서
     * 향하는 방향으로 세 갈래가 뻗어 나간다.
     */
    private void cast(int pass, VertexConsumer consumer, Matrix4f pose, ArtsFrame f) {
        // Every later position derives from chest and dir, so the discs, glows, hand threads and
        // seal arms stay aligned with each other.
        Entity owner = f.owner;
        int c = color(f);
        double a = f.presence * smooth(f.age / 4.0);
        if (a <= 0.004) {
            return;
        }
        // 모이는 곳 — 시전자 가슴 높이. 시전자가 없으면 원점.
        Vec3 chest = owner != null ? lerp(CastBody.feet(f, owner), CastBody.head(f, owner), 0.72) : f.origin;
        // 향하는 방향 — 지점이 없으면 가슴에서 +z 쪽.
        Vec3 dir = f.e.points().isEmpty() ? chest.add(0, 0, 1) : f.e.points().getFirst().subtract(f.camera);
        // Both branches above yield a point, so subtracting chest turns it into a direction from
        // the chest. With no points, this is exactly (0,0,1).
        dir = dir.subtract(chest);
        // A target point at the chest would give a zero vector that can't be normalized, so the
        // direction falls back to +z.
        dir = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
        Vec3 orb = chest.add(dir.scale(0.55));             // 가슴 앞

        // 쌓임: 최대 12틱 동안 ease-out으로 자란다.
        double castLen = Math.max(8, f.e.duration() - 8);
        // castLen is duration minus 8, but never under 8, and growth finishes after min(12,
        // castLen) ticks. Duration 30 gives castLen 22 and growth over 12 ticks; duration 10 gives
        // castLen 8 and growth over 8 ticks.
        double g = easeOut(f.age / Math.min(12, castLen));
        // The disc radius goes from 0.42 to 0.72 as g goes from 0 to 1, and the glow, inner disc,
        // ring and seal arms all scale from it.
        double r = 0.42 + 0.3 * g;

        // The inner disc sits 0.14 in front along dir and turns the other way, faster. The ring
        // sits 0.05 behind at 1.18 r.
        if (pass == 15) {
            disc(consumer, pose, orb, dir, r, f.now * 0.09 + f.seed(), c, 0.95 * a);
            // 빨려 들어가는 기운 — 안쪽 원반은 반대로 돈다.
            disc(consumer, pose, orb.add(dir.scale(0.14)), dir, r * 0.58, -f.now * 0.14 + f.seed(), c, 0.75 * a);
            // 감고 도는 고리.
            ring(consumer, pose, orb.subtract(dir.scale(0.05)), dir, r * 1.18, 0.05, 36, c, 0.6 * a, f.now * 0.02, 4.0);
            return;
        }
        if (pass == 13) {
            glow(consumer, pose, f.rotation, orb, r * 1.6, c, 0.35 * a);
            if (owner != null) {
                glow(consumer, pose, f.rotation, CastBody.hand(f, owner, true), 0.22, c, 0.5 * a);
                glow(consumer, pose, f.rotation, CastBody.hand(f, owner, false), 0.22, c, 0.5 * a);
            }
            return;
        }
        // 두 갈래의 빨려듦 — 양손에서 원반으로
        if (owner != null) {
            // Each hand thread is a straight lerp to the disc with a sine bow of 0.08, upward for
            // one hand and downward for the other.
            for (int side = 0; side < 2; side++) {
                Vec3 h = CastBody.hand(f, owner, side == 0);
                List<Vec3> pts = new ArrayList<>(6);
                for (int j = 0; j <= 5; j++) {
                    double u = j / 5.0;
                    pts.add(lerp(h, orb, u).add(0, Math.sin(u * Math.PI) * 0.08 * (side == 0 ? 1 : -1), 0));
                }
                ribbon(consumer, pose, pts, s -> 0.02, s -> 0.6 * a, c, f.now * 0.08, 1.0);
            }
        }
        // 봉인
        double seal = smooth((f.age - castLen * 0.6) / (castLen * 0.4));
        if (seal > 0.0) {
            for (int i = 0; i < 3; i++) {
                Vec3 side = perpendicular(dir);
                // 2.094 radians is about a third of a turn, so the three arms sit evenly around
                // dir and rotate together with now.
                double ang = i * 2.094 + f.now * 0.05;
                // side and dir×side are both perpendicular to dir, so spread is an offset in the
                // plane facing dir, pointing at angle ang.
                Vec3 spread = side.scale(Math.cos(ang)).add(dir.cross(side).scale(Math.sin(ang)));
                List<Vec3> pts = new ArrayList<>(8);
                double far = 1.2 + 1.6 * seal;                    // 봉인이 진행될수록 멀리 뻗는다
                for (int j = 0; j <= 7; j++) {
                    double u = j / 7.0;
                    // Each arm starts 0.9 r out along spread, near the disc rim, and converges
                    // onto the dir axis at distance far. far runs from 1.2 to 2.8 as seal rises.
                    pts.add(orb.add(dir.scale(u * far)).add(spread.scale(r * (1 - u) * 0.9)));
                }
                ribbon(consumer, pose, pts, s -> 0.025 * (1 - s),
                        s -> 0.55 * a * seal * (1 - s), c, -f.now * 0.1, 1.0);
            }
        }
    }

    // ---- 3. 재: 연기와 불티가 피어오르고, 향하는 지점이 있으면 그리로 흐른다 -----------

    /**
     * 몸 높이를 따라 아래에서 위로 차례로 무너져 연기 띠와 불티가 된다. 향하는 지점이 있으면 연기의 끝과
     * 불티가 그쪽으로 당겨지고, 영혼의 실이 곡선으로 이어진다.
     */
    private void ash(int pass, VertexConsumer consumer, Matrix4f pose, ArtsFrame f) {
        // All three ash passes share one stagger scheme: an element's height fraction also delays
        // its start, so the body dissolves from the feet upward across roughly lock ticks.
        int c = color(f);
        Vec3 feet = f.origin;
        // 향하는 지점 — 없으면 null.
        Vec3 to = f.e.points().isEmpty() ? null : f.e.points().getFirst().subtract(f.camera);
        // 무너지는 데 걸리는 시간(틱).
        double lock = 40.0;

        if (pass == 2) {
            // 짙은 연기 띠.
            int smoke = ArtsGeometry.mix(SMOKE, c, 0.22);
            int wisps = 16;
            for (int i = 0; i < wisps; i++) {
                // k spreads the 16 wisps over heights, with jitter inside each slot; i 8 with hash
                // 0.5 gives k 0.53125.
                double k = (i + hash(f.seed(), i)) / wisps;
                // The start delay is k·32 plus up to 4 ticks, so wisp 8 above starts after 17 to
                // 21 ticks. Wisps not yet started, or past their life, are skipped.
                double t = f.age - (k * lock * 0.8 + hash(f.seed(), i + 50) * 4.0);   // 높을수록 늦게 시작
                if (t < 0) {
                    continue;
                }
                // Each wisp lives 30 to 52 ticks, and u is its progress through that life.
                double life = 30 + 22 * hash(f.seed(), i + 100);
                double u = t / life;
                if (u >= 1) {
                    continue;
                }
                double ang = hash(f.seed(), i + 200) * Math.PI * 2;
                // Anchored on a 0.2 radius around the body axis at height 0.08 + 1.7k, so a band's
                // height matches its delay.
                Vec3 anchor = feet.add(Math.cos(ang) * 0.2, 0.08 + 1.7 * k, Math.sin(ang) * 0.2);
                // 솟아올라 흩어지며 바람에 흔들린다. 향하는 지점이 있으면 끝이 그쪽으로 당겨진다.
                double rise = (1.1 + 1.3 * hash(f.seed(), i + 300)) * easeOut(u);      // 솟아올라 흩어짐
                List<Vec3> pts = new ArrayList<>(11);
                for (int j = 0; j <= 10; j++) {
                    double v = j / 10.0;
                    double tx = ArtsGeometry.noise(f.now * 0.03 + i * 7 + v * 2.5, f.seed() + i) * 0.35 * v;
                    double tz = ArtsGeometry.noise(f.now * 0.03 + i * 11 + v * 2.5, f.seed() + i + 31) * 0.35 * v;
                    // v runs from base to tip. Drift, rise and outward spread all scale with v, so
                    // the root stays at the anchor.
                    Vec3 p = anchor.add(Math.cos(ang) * 0.3 * v * u + tx, rise * v, Math.sin(ang) * 0.3 * v * u + tz);
                    if (to != null) {
                        // pull is 0 at the root and grows toward the tip once u passes 0.12. It
                        // moves a point up to 92% of the way to the target and adds an arch of up
                        // to 0.45 that peaks midway.
                        double pull = smooth((u - 0.12) / 0.5) * v;   // 끝에 가까울수록 더 당겨진다
                        p = lerp(p, to, pull * 0.92).add(0, Math.sin(pull * Math.PI) * 0.45, 0);
                    }
                    pts.add(p);
                }
                // Fades in over the first 12% of life and out from 40% to the end.
                double alpha = smooth(u / 0.12) * (1.0 - smooth((u - 0.4) / 0.6));
                double w0 = 0.025 + 0.025 * hash(f.seed(), i + 400);
                // 시간이 갈수록 띠가 넓어진다.
                double opn = 0.4 + 0.6 * u;
                // The band widens toward the tip by 0.13·opn; at u 0.5, opn is 0.7, so the tip is
                // 0.091 wider than the root.
                ribbon(consumer, pose, pts, s -> w0 + 0.13 * s * opn,
                        s -> 0.5 * f.presence * alpha * smooth(s / 0.15) * (1 - 0.55 * s),
                        smoke, -f.now * 0.015 + i, 1.2);
            }
            return;
        }
        if (pass == 14) {
            if (to == null) {
                return;
            }
            // 영혼의 실 — 몸에서 향하는 지점까지 곡선으로 흐른다.
            for (int i = 0; i < 9; i++) {
                // The nine threads use their own hash offsets, 900 onward, so they don't line up
                // with the smoke bands. Each starts after k·28 + 4 ticks and lives 34 to 44 ticks.
                double k = (i + hash(f.seed(), i + 900)) / 9.0;
                double t = f.age - (k * lock * 0.7 + 4.0);
                if (t < 0) {
                    continue;
                }
                double life = 34 + 10 * hash(f.seed(), i + 910);
                double u = t / life;
                if (u >= 1) {
                    continue;
                }
                double ang = hash(f.seed(), i + 920) * Math.PI * 2;
                Vec3 from = feet.add(Math.cos(ang) * 0.2, 0.1 + 1.7 * k, Math.sin(ang) * 0.2);
                // mid is a control point lifted 0.8 to 1.5 above the midpoint, with a noisy
                // sideways offset. This makes each thread a quadratic Bézier curve from the body
                // to the target.
                Vec3 mid = lerp(from, to, 0.5).add(ArtsGeometry.noise(i * 3.1, f.seed()) * 0.8,
                        0.8 + 0.7 * hash(f.seed(), i + 930),
                        ArtsGeometry.noise(i * 5.3, f.seed() + 3) * 0.8);
                // head and tail bound the visible segment. The front sweeps the curve during the
                // first 45% of life and the tail follows during the rest, so the thread travels
                // rather than simply appearing.
                double head = smooth(u / 0.45);                  // 0→1로 차오른다
                double tail = smooth((u - 0.45) / 0.55);         // 뒤끝이 따라간다
                List<Vec3> pts = new ArrayList<>(16);
                for (int j = 0; j <= 15; j++) {
                    // Sampling v between tail and head draws only that slice of the curve,
                    // evaluated by the de Casteljau lerps on the following lines.
                    double v = tail + (head - tail) * j / 15.0;
                    Vec3 a = lerp(from, mid, v), b = lerp(mid, to, v);
                    pts.add(lerp(a, b, v).add(ArtsGeometry.noise(v * 4 + f.now * 0.05, f.seed() + i) * 0.06, 0,
                            ArtsGeometry.noise(v * 4 + f.now * 0.05, f.seed() + i + 9) * 0.06));
                }
                ribbon(consumer, pose, pts, s -> 0.035 + 0.02 * Math.sin(s * Math.PI),
                        s -> 0.75 * f.presence * Math.sin(s * Math.PI) * (1.0 - tail * 0.5),
                        c, -f.now * 0.08 + i, 2.5);
            }
            return;
        }
        // Past this point only pass 13 draws: the embers, the core glow and the target flash.
        if (pass != 13) {
            return;
        }

        // 떠오르는 불티.
        int n = 18;
        for (int i = 0; i < n; i++) {
            double ph = hash(f.seed(), i + 600);
            // The ember phase ph sets both its height (0.1 + 1.7·ph) and its delay (ph·32 plus up
            // to 6 ticks), the same low-first order as the smoke.
            double t = f.age - (ph * lock * 0.8 + hash(f.seed(), i + 650) * 6.0);
            if (t < 0) {
                continue;
            }
            double life = 16 + 16 * hash(f.seed(), i + 700);
            double u = t / life;
            if (u >= 1) {
                continue;
            }
            double ang = hash(f.seed(), i + 750) * Math.PI * 2;
            Vec3 p = feet.add(Math.cos(ang) * 0.22, 0.1 + 1.7 * ph, Math.sin(ang) * 0.22)
                    .add(ArtsGeometry.noise(t * 0.1 + i, f.seed()) * 0.25,
                            (0.5 + 0.7 * hash(f.seed(), i + 800)) * easeOut(u),
                            ArtsGeometry.noise(t * 0.1 + i * 3, f.seed() + 5) * 0.25);
            // 향하는 지점이 있으면 그쪽으로 모여든다.
            if (to != null) {
                // Between 20% and 80% of its life, an ember is drawn all the way onto the target
                // point.
                p = lerp(p, to, smooth((u - 0.2) / 0.6));
            }
            // Flicker swings alpha between 0.2 and 1.0 of its value, with a different phase for
            // each ember.
            double flicker = 0.6 + 0.4 * Math.sin(t * 0.9 + i * 2.1);
            glow(consumer, pose, f.rotation, p, 0.05 + 0.03 * hash(f.seed(), i + 850), c,
                    0.5 * f.presence * flicker * (1 - smooth((u - 0.5) / 0.5)));
        }
        // 몸 한가운데의 코어 — 시간이 지날수록 사그라든다.
        glow(consumer, pose, f.rotation, feet.add(0, 1.0, 0), 0.9, c, 0.18 * Math.exp(-f.age / 8.0) * f.presence);
        // 무너짐 막바지에 향하는 지점이 번쩍인다.
        if (to != null) {
            // A Gaussian pulse peaking at age 36 (0.9 of lock) with a width of 8 ticks, so it
            // falls to e^-1 at ages 28 and 44.
            double flash = Math.exp(-Math.pow((f.age - lock * 0.9) / 8.0, 2.0));
            glow(consumer, pose, f.rotation, to, 0.6, c, 0.35 * flash * f.presence);
        }
    }

    // ---- 4. 인장: 손바닥 위의 작은 원반 --------------------------------------

    /** 손바닥 위에 원반이 맥박치고, 반경이 크면 재의 띠가 그 둘레를 돈다. */
    private void glyph(int pass, VertexConsumer consumer, Matrix4f pose, ArtsFrame f) {
        // The palm belongs to the target when there is one, otherwise to the caster; with neither,
        // nothing draws.
        Entity owner = f.target != null ? f.target : f.owner;
        if (owner == null) {
            return;
        }
        int c = color(f);
        boolean ash = f.e.radius() > 1.2;                 // 재의 띠를 그릴지
        double a = f.presence * smooth(f.age / 6.0);
        // The palm point is lifted 0.05 in first person and 0.12 otherwise.
        Vec3 palm = CastBody.hand(f, owner, true).add(0, CastBody.firstPerson(owner) ? 0.05 : 0.12, 0);
        double pulse = 0.5 + 0.5 * Math.sin(f.now * 0.18 + f.seed());
        // The base size is 0.07 in first person and 0.13 otherwise. It pulses by up to 8% and,
        // while ending, shrinks linearly to 40% as endProgress reaches 1.
        double sz = (CastBody.firstPerson(owner) ? 0.07 : 0.13) * (1.0 + 0.08 * pulse)
                * (f.ending ? 1.0 - 0.6 * f.endProgress : 1.0);         // 끝날 때 줄어든다

        Vec3 s = palm.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : palm.normalize().scale(-1);   // 카메라 쪽과 정렬
        if (pass == 15) {
            // 손바닥 원반
            disc(consumer, pose, palm, s, sz, f.now * 0.07 + f.seed(), c, 0.9 * a);
            return;
        }
        if (pass == 2) {
            if (!ash) {
                return;
            }
            // side and up span the disc's plane, so the 25 points trace a loop around the palm at
            // 1.55 sz plus a noise-scaled 0.25 sz. j 0 and j 24 fall on the same angle, which
            // closes the loop.
            Vec3 side = perpendicular(s);
            Vec3 up = s.cross(side);
            List<Vec3> pts = new ArrayList<>(25);
            for (int j = 0; j <= 24; j++) {
                double ang = j / 24.0 * Math.PI * 2 + f.now * 0.04;
                double rr = sz * (1.55 + 0.25 * ArtsGeometry.noise(j * 0.5 + f.now * 0.05, f.seed()));
                pts.add(palm.add(side.scale(Math.cos(ang) * rr)).add(up.scale(Math.sin(ang) * rr)));
            }
            // Alpha ripples four times around the loop and moves with now.
            ribbon(consumer, pose, pts, t -> sz * 0.14,
                    t -> 0.55 * a * (0.6 + 0.4 * Math.sin(t * Math.PI * 4 + f.now * 0.1)),
                    ArtsGeometry.mix(SMOKE, c, 0.25), f.now * 0.02, 2.0);
            return;
        }
        // Any other pass, which the part-3 mask limits to 13, draws the palm glow at 2.6 times the
        // disc size.
        glow(consumer, pose, f.rotation, palm, sz * 2.6, c, (0.3 + 0.15 * pulse) * a);
    }

    // ---- 5. 바침: 시전자에게서 대상의 손으로 실이 날아간다 -----------------------------

    private void lend(int pass, VertexConsumer consumer, Matrix4f pose, ArtsFrame f) {
        // The thread starts at 65% of the caster's height, or at f.origin without an owner.
        int c = color(f);
        Vec3 from = f.owner != null ? lerp(CastBody.feet(f, f.owner), CastBody.head(f, f.owner), 0.65) : f.origin;
        // It aims at the target's hand, otherwise at the first point. With neither, to equals
        // from, and the arc collapses into a short up-and-down spike above from.
        Vec3 to = f.target != null ? CastBody.hand(f, f.target, true)
                : f.e.points().isEmpty() ? from : f.e.points().getFirst().subtract(f.camera);
        // u is the flight progress, ramped over 14 ticks.
        double u = smooth(f.age / 14.0);
        double a = f.presence;
        // 포물선으로 날아간다.
        List<Vec3> pts = new ArrayList<>(16);
        // A control point 0.6 to 0.9 above the midpoint makes the arc; the lerps below evaluate
        // the quadratic Bézier at 16 samples.
        Vec3 mid = lerp(from, to, 0.5).add(0, 0.6 + 0.3 * hash(f.seed(), 1), 0);
        for (int i = 0; i <= 15; i++) {
            double v = i / 15.0;
            Vec3 a2 = lerp(from, mid, v), b = lerp(mid, to, v);
            pts.add(lerp(a2, b, v).add(0, ArtsGeometry.noise(f.now * 0.2 + v * 4, f.seed()) * 0.05, 0));
        }
        if (pass == 14) {
            // The alpha argument is 1 at s = u and 0 at s = u + 0.15, so the drawn part ends in a
            // soft front near u. Behind the front, alpha drops by 0.6·u·(1−s), most at the start
            // once u nears 1.
            ribbon(consumer, pose, pts, s -> 0.03 * (1 - 0.5 * s),
                    s -> 0.7 * a * smooth((u - s + 0.15) / 0.15) * (1 - 0.6 * u * (1 - s)),
                    c, -f.now * 0.1, 3.0);
            return;
        }
        // The glow rides the thread's front: u 0.5 rounds 7.5 up to sample 8, and the min keeps
        // the index at 15 or below.
        int idx = (int) Math.min(15, Math.round(u * 15));
        glow(consumer, pose, f.rotation, pts.get(idx), 0.25, c, 0.7 * a);
    }

    // ---- 6. 한 걸음: 번개가 한 번 친다 --------------------------------------------------

    /** 짧게 친다 — 18틱에 걸쳐 사그라든다. */
    private void step(int pass, VertexConsumer consumer, Matrix4f pose, ArtsFrame f) {
        // Bolts run from f.origin to the first point. Without a point, to equals from, and the
        // five bolts shrink to arches and wiggles around the origin.
        int c = color(f);
        Vec3 from = f.origin;
        Vec3 to = f.e.points().isEmpty() ? from : f.e.points().getFirst().subtract(f.camera);
        // Fades over 18 ticks; once faded, the alpha check skips the whole part.
        double a = f.presence * (1.0 - smooth(f.age / 18.0));
        if (a <= 0.004) {
            return;
        }
        // 지그재그 — 몇 갈래가 함께 친다.
        for (int i = 0; i < 5; i++) {
            List<Vec3> pts = new ArrayList<>(10);
            for (int j = 0; j <= 9; j++) {
                double u = j / 9.0;
                // Each bolt arches up by 0.4 to 0.8 at its middle and is shifted up or down by up
                // to 0.4 as a whole, with noise scaled by 0.4 sideways, so the five bolts differ.
                pts.add(lerp(from, to, u).add(ArtsGeometry.noise(u * 3 + i, f.seed() + i) * 0.4,
                        Math.sin(u * Math.PI) * (0.4 + 0.4 * hash(f.seed(), i)) + (hash(f.seed(), i + 5) - 0.5) * 0.8,
                        ArtsGeometry.noise(u * 3 + i * 2, f.seed() + i + 7) * 0.4));
            }
            // The points are built on every pass, but only pass 14 turns them into ribbons, with
            // alpha following sin so that both ends fade.
            if (pass == 14) {
                ribbon(consumer, pose, pts, s -> 0.03, s -> 0.5 * a * Math.sin(s * Math.PI), c, -f.now * 0.1, 1.0);
            }
        }
        // Pass 13 adds glows at both ends, larger and brighter at the target.
        if (pass == 13) {
            glow(consumer, pose, f.rotation, to, 0.6, c, 0.4 * a);
            glow(consumer, pose, f.rotation, from, 0.5, c, 0.3 * a);
        }
    }
}
