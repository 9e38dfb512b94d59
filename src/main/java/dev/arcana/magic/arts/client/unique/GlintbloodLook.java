/*
 * Glintblood's look, driven by the effect's part. Part 0 is the steady band, and also feeds the
 * skin state each tick. Part 1 is the burn from hand to chest, with enchant sparks early on. Part
 * 2 is the strike pulse, and triggers a one-time skin flare. While charging, a wind-up moves bands
 * from both hands toward the chest. `passes` must list every pass each drawing method uses, since
 * the methods branch on the pass number.
 */
package dev.arcana.magic.arts.client.unique;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.advanced.CastBody;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Glintblood: a rune band at the chest, a burn of ribbons from hand to chest, and a flare of the worn skin. */
public final class GlintbloodLook implements ArtsLook {

    /**
     * These colours are package-visible because `GlintbloodLayer` picks between `VIOLET` and
     * `LILAC` for the worn skin.
     */
    static final int VIOLET = 0xB070FF;
    static final int DEEP = 0x6A2FC0;
    static final int LILAC = 0xE8D5FF;
    static final int EMBER = 0xFFC06A;

    @Override
    public int passes(ArtsFrame frame) {
        // The wind-up draws its glow on pass 13 and its bands on every other pass, so 17 is the
        // only other pass it gets.
        if (frame.charging()) return ArtsGeometry.mask(17, 13);
        return switch (frame.part()) {
            case 0 -> ArtsGeometry.mask(17);
            // The burn draws its glow on 13, its band on 17, and its ribbons on the remaining
            // pass, 14.
            case 1 -> ArtsGeometry.mask(14, 17, 13);
            case 2 -> ArtsGeometry.mask(13);
            default -> 0;
        };
    }

    @Override
    public int fade() {
        return 40;
    }

    @Override
    public void frame(ArtsFrame frame) {
        // flare the owner's worn skin once per effect when the strike (part 2) shows up
        if (frame.charging() || frame.part() != 2) return;
        if (frame.owner == null) return;
        // Marking the effect before flaring means later frames of the same effect see `played` and
        // skip, so the flare fires once.
        if (ArtsPhoton.played(frame.e.id(), "flare")) return;
        ArtsPhoton.mark(frame.e.id(), "flare");
        GlintbloodSkin.flare(frame.owner.getId());
    }

    @Override
    public void tick(ArtsFrame frame) {
        if (frame.charging() || frame.owner == null) return;
        if (frame.part() == 0) {
            // The level count travels in the x of the effect vector, rounded the same way `band`
            // reads it.
            GlintbloodSkin.glint(frame.owner.getId(), frame.presence, (int) Math.round(frame.e.vector().x));
            return;
        }
        // Enchant sparks are spawned only during the first 26 ticks of the burn, two per tick.
        if (frame.part() == 1 && frame.age < 26.0) {
            // enchant sparks rising from the main hand early in the burn
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null) return;
            Vec3 at = frame.world(CastBody.hand(frame, frame.owner, true));
            RandomSource rng = level.random;
            for (int i = 0; i < 2; i++) {
                level.addParticle(ParticleTypes.ENCHANT,
                        at.x + rng.nextGaussian() * 0.15, at.y + rng.nextDouble() * 0.2,
                        at.z + rng.nextGaussian() * 0.15, rng.nextGaussian() * 0.3,
                        0.4 + rng.nextDouble() * 0.4, rng.nextGaussian() * 0.3);
            }
        }
    }

    @Override
    public void draw(int pass, VertexConsumer lines, Matrix4f pose, ArtsFrame frame) {
        if (frame.owner == null) return;
        if (frame.charging()) {
            windUp(pass, lines, pose, frame);
            return;
        }
        switch (frame.part()) {
            case 0 -> band(pass, lines, pose, frame);
            case 1 -> burn(pass, lines, pose, frame);
            case 2 -> pulse(pass, lines, pose, frame);
            default -> {
            }
        }
    }

    /** The chest: seventy percent of the way from the owner's feet to their head. */
    static Vec3 chest(ArtsFrame frame) {
        Vec3 feet = CastBody.feet(frame, frame.owner);
        Vec3 head = CastBody.head(frame, frame.owner);
        // The chest is placed at 0.7 of the way from feet to head, so it is shared by the wind-up,
        // the band, the burn and the pulse.
        return ArtsGeometry.lerp(feet, head, 0.7);
    }

    /** The wind-up: rune bands move from each hand toward the chest over ten ticks. */
    private void windUp(int pass, VertexConsumer lines, Matrix4f pose, ArtsFrame frame) {
        double rise = ArtsGeometry.smooth(frame.age / 10.0);
        double presence = frame.presence;
        Vec3 heart = chest(frame);
        if (pass == 13) {
            // chest glow, hidden in first person
            if (!CastBody.firstPerson(frame.owner))
                ArtsGeometry.glow(lines, pose, frame.rotation, heart, 0.35 + 0.35 * rise, VIOLET, 0.45 * presence * rise);
            return;
        }
        for (int side = 0; side < 2; side++) {
            Vec3 hand = CastBody.hand(frame, frame.owner, side == 0);
            Vec3 along = heart.subtract(hand);
            // A hand within 0.01 of the chest is skipped, because normalizing a near-zero vector
            // has no usable direction.
            if (along.lengthSqr() < 1.0e-4) continue;
            along = along.normalize();
            for (int band = 0; band < 2; band++) {
                // each band moves further from the hand as the wind-up rises
                double reach = 0.08 + 0.22 * rise * (band + 1) / 2.0;
                Vec3 at = hand.add(along.scale(reach));
                ArtsGeometry.runeBand(lines, pose, at, along, 0.085, 0.07, 6,
                        frame.seed() + side * 7 + band, frame.now * (0.09 + 0.03 * band) * (side == 0 ? 1 : -1),
                        0.35, band == 0 ? VIOLET : LILAC, 0.8 * presence * rise, i -> 1.0);
            }
        }
    }

    /** The steady state: a slow-turning rune band about the chest, brighter with the levels. */
    private void band(int pass, VertexConsumer lines, Matrix4f pose, ArtsFrame frame) {
        if (CastBody.firstPerson(frame.owner)) return;
        int levels = (int) Math.round(frame.e.vector().x);
        // With zero or negative levels, no band is drawn.
        if (levels <= 0) return;
        // Heat is 0.55 times presence at five levels and reaches its cap of 1 at thirteen levels.
        double heat = frame.presence * Math.min(1.0, 0.25 + 0.06 * levels);
        Vec3 heart = chest(frame);
        ArtsGeometry.runeBand(lines, pose, heart, new Vec3(0, 1, 0), 0.34, 0.07, 9, frame.seed(),
                frame.now * 0.02, 0.3, VIOLET, 0.55 * heat, i -> 0.6 + 0.4 * ArtsGeometry.hash(frame.seed(), i));
    }

    /** The burn: a bloom at the chest, a fading glow at the hand, a shrinking band, and ribbons from hand to chest. */
    private void burn(int pass, VertexConsumer lines, Matrix4f pose, ArtsFrame frame) {
        // `p` runs from 0 to 1 over the burn's first forty ticks and then holds at 1.
        double p = Math.clamp(frame.age / 40.0, 0.0, 1.0);
        // The fade term's argument passes 0 at age 30 and reaches 1 at age 40, which ends the
        // burn's brightness.
        double fade = 1.0 - ArtsGeometry.smooth((p - 0.75) / 0.25);
        Vec3 heart = chest(frame);
        Vec3 hand = CastBody.hand(frame, frame.owner, true);
        if (pass == 13) {
            // The bloom is a bell curve peaking at p = 0.62 (about age 25). At p = 0.74 it has
            // dropped to about 0.37.
            double bloom = Math.exp(-Math.pow((p - 0.62) / 0.12, 2));
            ArtsGeometry.glow(lines, pose, frame.rotation, heart, 0.5 + 0.9 * bloom,
                    ArtsGeometry.mix(VIOLET, LILAC, bloom), (0.25 + 0.6 * bloom) * fade);
            ArtsGeometry.glow(lines, pose, frame.rotation, hand, 0.35 * (1.0 - p), EMBER,
                    0.5 * (1.0 - ArtsGeometry.smooth(p / 0.5)));
            return;
        }
        if (pass == 17) {
            // The band radius starts at 0.85 and shrinks toward 0.30 as `p` approaches 0.7.
            double shrink = 0.85 - 0.55 * ArtsGeometry.smooth(p / 0.7);
            ArtsGeometry.runeBand(lines, pose, heart, new Vec3(0, 1, 0), shrink, 0.16, 9, frame.seed(),
                    frame.now * (0.08 + 0.1 * p), 0.25, ArtsGeometry.mix(VIOLET, LILAC, p),
                    fade * ArtsGeometry.smooth(p / 0.15), i -> 0.7 + 0.3 * ArtsGeometry.hash(frame.seed(), i));
            return;
        }
        for (int flame = 0; flame < 5; flame++) {
            // Each flame starts 0.05 of `p` after the previous one, plus a hashed jitter.
            double delay = 0.05 * flame + 0.08 * ArtsGeometry.hash(frame.seed(), flame);
            double head = Math.clamp((p - delay) / 0.55, 0.0, 1.0);
            double tail = Math.clamp((p - delay - 0.2) / 0.55, 0.0, 1.0);
            // Each ribbon's head leads its tail by 0.2 of `p`, and both cross the path over 0.55
            // of `p`. A flame is skipped until its head has started and once its tail has arrived.
            if (head <= 0 || tail >= 1) continue;
            double spin = frame.seed() * 0.7 + flame * 2.1;
            Vec3 around = new Vec3(Math.cos(spin), 0.6 + 0.5 * ArtsGeometry.hash(frame.seed(), flame + 9),
                    Math.sin(spin)).scale(0.35);
            List<Vec3> path = new ArrayList<>(14);
            for (int k = 0; k <= 12; k++) {
                double r = tail + (head - tail) * k / 12.0;
                Vec3 span = ArtsGeometry.lerp(hand, heart, 0.5).add(around);
                // Nested lerps make a quadratic Bézier from the hand to the chest, bent toward the
                // offset midpoint `span`.
                Vec3 spot = ArtsGeometry.lerp(ArtsGeometry.lerp(hand, span, r),
                        ArtsGeometry.lerp(span, heart, r), r);
                // The curl grows with the square of `r`, so the ribbon swirls most as it nears the
                // chest.
                double curl = r * r * 0.12;
                spot = spot.add(Math.cos(spin + r * 6) * curl, 0, Math.sin(spin + r * 6) * curl);
                path.add(spot);
            }
            // Each ribbon dims as its tail advances, and is brightest at the chest end through
            // `0.45 + 0.55 * r`.
            double bright = fade * (1.0 - tail);
            ArtsGeometry.ribbon(lines, pose, path, r -> 0.085 * (0.4 + 0.6 * Math.sin(Math.PI * r)),
                    r -> bright * (0.45 + 0.55 * r), flame % 2 == 0 ? VIOLET : LILAC, frame.now * 0.1 + flame, 1.5);
        }
    }

    /** The strike: a brief glow at the chest fading over twelve ticks, hidden in first person. */
    private void pulse(int pass, VertexConsumer lines, Matrix4f pose, ArtsFrame frame) {
        if (CastBody.firstPerson(frame.owner)) return;
        // Over twelve ticks the glow widens from 0.45 to 0.85 while its alpha falls as (1 - age)²,
        // starting at 0.45.
        double age = Math.clamp(frame.age / 12.0, 0.0, 1.0);
        ArtsGeometry.glow(lines, pose, frame.rotation, chest(frame), 0.45 + 0.4 * age, LILAC,
                0.45 * (1.0 - age) * (1.0 - age));
    }
}
