/*
 * Builds the Quarry Blade's client-side visuals: render passes, per-frame one-shot effects,
 * per-tick particles and per-pass drawing, each routed first on whether the art is charging and
 * then on the effect's part number, 0 to 5. frame() drives world-side work such as the held pose,
 * the swing gesture, flying blocks and screen shakes, while tick() spawns particles and draw()
 * hands each pass to one private painter. One-shot work in frame() is guarded by ArtsPhoton marks
 * keyed on the effect id, and the gestured map carries swing ticks from one frame to the next.
 * Block placement, poses and flight are delegated to QuarryBladeBlocks.
 */
package dev.arcana.magic.arts.client.advanced;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsPoses;
import dev.arcana.magic.arts.client.ArtsShake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The Quarry Blade's look: the charging picture, the blade's seams and swing arc, the gather /
 * shear / hit / plunge / erupt effects, their particles and screen shakes, and the wielder's
 * hold and swing gestures. The blade's blocks themselves are handled by {@link QuarryBladeBlocks}.
 */
public final class QuarryBladeLook implements ArtsLook {

    /** The gesture animations, by name. */
    static final String HOLD = "arcana:a40_quarry_blade_hold";
    static final String SWING = "arcana:a40_quarry_blade_swing";

    /**
     * Dust tints for discs, rings and the dust swing trail; DUST_DARK alternates with DUST in the
     * plunge rings and tints the erupt scorch.
     */
    static final int DUST = 0x8A7A66;
    static final int DUST_DARK = 0x4E4538;

    /**
     * Palette read through seam(); index 0 is also used directly by the charge cracks and glow,
     * gather, shear and plunge.
     */
    static final int[] SEAM = { 0xFFB054, 0xB9C9E0, 0xF0CC7E, 0x9FE8FF, 0xFF6428 };

    /**
     * Picks the seam colour for an edge index, rounded and clamped to the palette.
     *
     * @param edge the edge index
     * @return the seam colour
     */
    static int seam(double edge) {
        // The edge is rounded and then clamped, so 2.6 picks SEAM[3], -1.0 picks SEAM[0] and 9.0
        // picks SEAM[4].
        return SEAM[Math.clamp((int) Math.round(edge), 0, SEAM.length - 1)];
    }

    /** Last swing tick seen per effect, so a swing gesture plays only once for each new swing. */
    private final Map<UUID, Long> gestured = new HashMap<>();

    /**
     * The requested passes match the pass numbers the painters test: charging asks for 0, 2, 4, 13
     * and 14, and each part asks for those its painter uses. shear() draws glows without checking
     * the pass, so part 3 depends on requesting pass 13 alone. Unknown parts request nothing and
     * draw() ignores them as well.
     */
    @Override
    public int passes(ArtsFrame f) {
        if (f.charging()) {
            return ArtsGeometry.mask(0, 2, 4, 14, 13);
        }

        return switch (f.part()) {
            case 0 -> ArtsGeometry.mask(2, 13, 14);
            case 1, 2 -> ArtsGeometry.mask(0, 13);
            case 3 -> ArtsGeometry.mask(13);
            case 4 -> ArtsGeometry.mask(0, 15, 13);
            case 5 -> ArtsGeometry.mask(0, 13);
            default -> 0;
        };
    }

    /**
     * Non-drawing work done every frame: part 0 keeps the blade, pose and swing gesture current,
     * parts 1, 3 and 5 launch flying blocks once, part 2 adds one shake, and part 4 hands the
     * frame to QuarryBladeBlocks.plunge. Nothing runs while charging.
     */
    @Override
    public void frame(ArtsFrame f) {
        if (f.charging()) {
            return;
        }

        // The effect id keys both the gestured map and the ArtsPhoton marks.
        UUID id = f.e.id();

        switch (f.part()) {
            case 0 -> {
                QuarryBladeBlocks.blade(f);
                if (f.owner == null) {
                    return;
                }

                // The hold pose is released while the blade plunges or the art ends.
                boolean plunging = QuarryBladeBlocks.plunging(f.e, f.now);

                // Release or hold is applied again on every frame, so the pose follows the plunge
                // state as soon as it changes.
                if (f.ending || plunging) {
                    ArtsPoses.release(id);
                } else {
                    ArtsPoses.hold(f.owner, id, HOLD);
                }

                // Play the swing gesture only when the swing tick changed and the swing is recent.
                long swing = (long) QuarryBladeBlocks.swingTick(f.e);
                Long seen = gestured.get(id);

                // A null entry means this effect has not been seen yet, so its first frame only
                // records the tick. Otherwise the gesture needs a new swing tick under 4 ticks
                // old: with swingTick 100 it can fire at now 102, but not at 104.
                if (!f.ending && seen != null && seen != swing && f.now - swing < 4) {
                    ArtsPoses.once(f.owner, SWING);
                }

                // Ending effects drop their entry; live ones store the current swing tick, which
                // is what the next frame compares against.
                if (f.ending) {
                    gestured.remove(id);
                } else {
                    gestured.put(id, swing);
                }

                // Clearing drops every recorded tick, so on the next frame each effect sees null
                // and records its tick without gesturing.
                if (gestured.size() > 64) {
                    gestured.clear(); // keep the map bounded
                }
            }

            case 1 -> {
                // Checked and marked before the work, so the destroy effects, the flight and the
                // shake run once for this effect id.
                if (ArtsPhoton.played(id, "fly")) {
                    return;
                }

                ArtsPhoton.mark(id, "fly");

                // Points come in pairs: the block's position, then its state id in x.
                ArrayList<net.minecraft.world.level.block.state.BlockState> states = new ArrayList<>();
                ArrayList<Vec3> from = new ArrayList<>();
                var level = net.minecraft.client.Minecraft.getInstance().level;

                // Only full pairs are read: with 5 points, pairs (0,1) and (2,3) are used and
                // point 4 is ignored.
                for (int i = 0; i + 1 < f.e.points().size(); i += 2) {
                    var s = net.minecraft.world.level.block.Block.stateById((int) f.e.points().get(i + 1).x);
                    states.add(s);
                    from.add(f.e.points().get(i));

                    // The null check covers only the destroy effects; the flight and the shake
                    // still run.
                    if (level != null) {
                        level.addDestroyBlockEffect(
                                net.minecraft.core.BlockPos.containing(f.e.points().get(i)), s
                        );
                    }
                }

                QuarryBladeBlocks.fly(f.e.owner(), states, from, f.e.born(), 12, 5.0, f.seed());
                // f.world maps the part's origin to a world position for the shake.
                ArtsShake.add(f.world(f.origin), 0.25f, 12.0, 10);
            }

            case 2 -> {
                if (ArtsPhoton.played(id, "shake")) {
                    return;
                }

                ArtsPhoton.mark(id, "shake");
                ArtsShake.add(f.world(f.origin), 0.45f, 10.0, 7);
            }

            case 3 -> {
                if (ArtsPhoton.played(id, "fly")) {
                    return;
                }

                // Same one-shot flight as the gather, with no destroy effects, no shake and
                // smaller flight arguments.
                ArtsPhoton.mark(id, "fly");

                // Same position / state id pairs as the gather.
                ArrayList<net.minecraft.world.level.block.state.BlockState> states = new ArrayList<>();
                ArrayList<Vec3> from = new ArrayList<>();

                for (int i = 0; i + 1 < f.e.points().size(); i += 2) {
                    states.add(net.minecraft.world.level.block.Block.stateById((int) f.e.points().get(i + 1).x));
                    from.add(f.e.points().get(i));
                }

                QuarryBladeBlocks.fly(f.e.owner(), states, from, f.e.born(), 7, 2.0, f.seed());
            }

            // No one-shot guard here: the plunge is updated on every frame.
            case 4 -> QuarryBladeBlocks.plunge(f);

            case 5 -> {
                if (ArtsPhoton.played(id, "burst")) {
                    return;
                }

                ArtsPhoton.mark(id, "burst");

                // The first point holds the ground's state id, the rest the broken blocks' ids.
                List<Vec3> pts = f.e.points();

                // The mark is already set, so an empty point list ends this burst for good.
                if (pts.isEmpty()) {
                    return;
                }

                Vec3 center = f.world(f.origin);
                // Point 0 carries the ground's state id, so the loop below starts at index 1.
                var ground = net.minecraft.world.level.block.Block.stateById((int) pts.get(0).x);
                QuarryBladeBlocks.rocks(ground, center, f.e.radius(), f.e.born(), f.seed());

                ArrayList<net.minecraft.world.level.block.state.BlockState> states = new ArrayList<>();
                ArrayList<Vec3> from = new ArrayList<>();

                // Each shard starts below the center on a golden-angle spiral, at its own depth.
                for (int i = 1; i < pts.size(); i++) {
                    states.add(net.minecraft.world.level.block.Block.stateById((int) pts.get(i).x));
                    // The shard index times 2.39996 radians sets its angle: i = 1 sits at about
                    // 2.4 rad and i = 2 at about 4.8 rad, all on a 0.9 circle. The hash scales an
                    // extra depth of up to 4.0 below the 1.5 offset.
                    double a = i * 2.39996;
                    from.add(center.add(
                            Math.cos(a) * 0.9, -1.5 - ArtsGeometry.hash(f.seed(), i) * 4.0, Math.sin(a) * 0.9
                    ));
                }

                QuarryBladeBlocks.fly(f.e.owner(), states, from, f.e.born() + 3, 16, 6.0, f.seed());

                // The hide tick is the flight start, born + 3, plus the two values passed to fly,
                // 16 and 6, which gives born + 25.
                QuarryBladeBlocks.hide(f.e.owner(), f.e.born() + 3 + 16 + 6);

                // The strongest of the shakes, centred on the eruption.
                ArtsShake.add(center, 1.1f, 28.0, 16);
            }
        }
    }

    /**
     * Spawns particles once per tick. The level must exist, and charging additionally needs an
     * owner, because the feet position is taken from it.
     */
    @Override
    public void tick(ArtsFrame f) {
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;

        if (level == null || (f.charging() && f.owner == null)) {
            return;
        }

        RandomSource rand = level.random;

        // Charging: bits of the ground under the feet jump up.
        if (f.charging()) {
            // The block under the feet supplies the particle texture, so the jumping bits match
            // the ground.
            Vec3 feet = f.world(CastBody.feet(f, f.owner));
            net.minecraft.world.level.block.state.BlockState ground
                    = level.getBlockState(net.minecraft.core.BlockPos.containing(feet).below());

            // Air is skipped, and a coin flip halves the rate.
            if (!ground.isAir() && rand.nextInt(2) == 0) {
                double a = rand.nextDouble() * Math.PI * 2;
                // Bits land on a ring 0.6 to 2.4 from the feet and jump straight up.
                double r = 0.6 + rand.nextDouble() * 1.8;

                level.addParticle(
                        new net.minecraft.core.particles.BlockParticleOption(
                                net.minecraft.core.particles.ParticleTypes.BLOCK, ground
                        ), feet.x + Math.cos(a) * r, feet.y + 0.1, feet.z + Math.sin(a) * r,
                        0, 0.15, 0
                );
            }

            return;
        }

        switch (f.part()) {
            case 0 -> {
                if (f.ending || f.owner == null) {
                    return;
                }

                if (QuarryBladeBlocks.plunging(f.e, f.now)) {
                    return;
                }

                // A state is picked with nextInt(states.size()), so this needs at least one
                // material whenever count is above zero.
                List<net.minecraft.world.level.block.state.BlockState> states = QuarryBladeBlocks.materials(f.e);
                QuarryBladeBlocks.Pose pose = QuarryBladeBlocks.pose(f.owner, f.e, f.now, f.partial);

                double length = f.e.radius();

                // Fragments fall from along the blade: a burst of block particles during a swing,
                // otherwise a single falling dust particle, none in first person.
                double swingAge = f.now - QuarryBladeBlocks.swingTick(f.e);
                // The swing window of 0 to 7 ticks matches the span in which arc() draws at full
                // strength.
                boolean swinging = swingAge >= 0 && swingAge < 7;
                // While swinging: 6 block particles. Otherwise: 1 falling-dust particle in third
                // person and none in first person.
                int count = swinging ? 6 : QuarryBladeBlocks.firstPerson(f.owner) ? 0 : 1;

                for (int i = 0; i < count; i++) {
                    var s = states.get(rand.nextInt(states.size()));
                    // A random point along the blade, pushed up to 0.3 either way along the pose's
                    // flat axis.
                    Vec3 at = QuarryBladeBlocks.slot(pose, length, rand.nextDouble())
                            .add(pose.flat().scale((rand.nextDouble() - 0.5) * 0.6));

                    level.addParticle(
                            new net.minecraft.core.particles.BlockParticleOption(
                                    swinging ? ParticleTypes.BLOCK : ParticleTypes.FALLING_DUST, s
                            ),
                            at.x, at.y, at.z, 0.0, 0.0, 0.0
                    );
                }
            }

            case 2 -> {
                // Crits only in the first ticks of the hit, 10 per impact point, with vertical
                // speed that is never negative.
                if (f.age > 1.5) {
                    return;
                }
                for (Vec3 p : f.e.points()) {
                    for (int i = 0; i < 10; i++) {
                        level.addParticle(
                                ParticleTypes.CRIT,
                                p.x,
                                p.y,
                                p.z,
                                rand.nextGaussian() * 0.4,
                                rand.nextDouble() * 0.4,
                                rand.nextGaussian() * 0.4
                        );
                    }
                }
            }

            // Plunge: the ground around the target is thrown up, with the occasional puff.
            case 4 -> {
                if (f.ending) {
                    return;
                }

                Vec3 at = f.world(f.origin);
                var ground = level.getBlockState(net.minecraft.core.BlockPos.containing(at).below());

                // Without solid ground there is nothing to throw up, so no particles or puffs.
                if (ground.isAir()) {
                    return;
                }

                for (int i = 0; i < 4; i++) {
                    double a = rand.nextDouble() * Math.PI * 2;
                    // Particles start on a ring 1.0 to 3.2 from the target. Their horizontal
                    // velocity (-sin, cos) is perpendicular to the radius, so they swirl around it
                    // while rising.
                    double r = 1.0 + rand.nextDouble() * 2.2;

                    level.addParticle(
                            new net.minecraft.core.particles.BlockParticleOption(
                                    ParticleTypes.BLOCK, ground
                            ),
                            at.x + Math.cos(a) * r, at.y + 0.1, at.z + Math.sin(a) * r,
                            -Math.sin(a) * 0.3, 0.25 + rand.nextDouble() * 0.3, Math.cos(a) * 0.3
                    );
                }

                // One tick in three, on average, adds a puff.
                if (rand.nextInt(3) == 0) {
                    level.addParticle(ParticleTypes.POOF, at.x, at.y + 0.3, at.z, 0, 0.08, 0);
                }
            }

            case 5 -> {
                // Erupt: a short burst of ground and dust in the first ticks only.
                if (f.age > 2.0) {
                    return;
                }

                if (f.e.points().isEmpty()) {
                    return;
                }

                Vec3 at = f.world(f.origin);
                // As in frame() part 5, point 0 holds the ground's state id.
                var ground = net.minecraft.world.level.block.Block.stateById((int) f.e.points().get(0).x);

                for (int i = 0; i < 40; i++) {
                    double a = rand.nextDouble() * Math.PI * 2;
                    // Picking the distance uniformly, rather than by area, packs more particles
                    // near the centre.
                    double r = rand.nextDouble() * f.e.radius();

                    level.addParticle(
                            new net.minecraft.core.particles.BlockParticleOption(
                                    ParticleTypes.BLOCK, ground
                            ), at.x + Math.cos(a) * r, at.y + 0.2, at.z + Math.sin(a) * r,
                            Math.cos(a) * 0.25, 0.4 + rand.nextDouble() * 0.5, Math.sin(a) * 0.25
                    );
                }

                for (int i = 0; i < 8; i++) {
                    level.addParticle(
                            ParticleTypes.POOF, at.x, at.y + 0.5, at.z,
                            rand.nextGaussian() * 0.2, 0.2, rand.nextGaussian() * 0.2
                    );
                }
            }

            default -> {
            }
        }
    }

    /**
     * Charging has its own picture; otherwise the part number picks the painter, with the same
     * numbering as frame() and tick().
     */
    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.charging()) {
            charge(pass, v, m, f);
            return;
        }

        switch (f.part()) {
            case 0 -> blade(pass, v, m, f);
            case 1 -> gather(pass, v, m, f);
            case 2 -> hit(pass, v, m, f);
            case 3 -> shear(pass, v, m, f);
            case 4 -> plunge(pass, v, m, f);
            case 5 -> erupt(pass, v, m, f);
            default -> {
            }
        }
    }

    /**
     * The charging picture: a dust disc and cracks spreading from the feet, stones orbiting the
     * hand and a glow at the hand, all growing with the charge's age.
     */
    private void charge(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.owner == null) {
            return;
        }

        // k grows from smooth(0) at the start of the charge as age advances over an 18-tick scale,
        // and sizes the disc, cracks and stones.
        double k = ArtsGeometry.smooth(f.age / 18.0);
        double alpha = f.presence;
        // Raised 0.03 above the feet, so the ground shapes sit just over the block surface.
        Vec3 feet = CastBody.feet(f, f.owner).add(0, 0.03, 0);

        if (pass == 0) {
            // The disc radius goes from 0.8 at k = 0 to 3.0 at k = 1.
            ArtsGeometry.groundDisc(v, m, f.camera, f.world(feet), 0.8 + k * 2.2, f.seed(), DUST, 0.4 * alpha);
        }

        if (pass == 2 || pass == 14) {
            // Cracks along the ground: a dark line in pass 2, a flickering seam in pass 14.
            for (int i = 0; i < 7; i++) {
                // Seven cracks on a golden-angle spread, rotated by the seed so each cast differs.
                double a = i * 2.39996 + f.seed();
                double reach = (1.0 + 1.8 * ArtsGeometry.hash(f.seed(), i)) * k;

                // Early in the charge k is small, so reach stays under 0.1 and those cracks are
                // skipped.
                if (reach < 0.1) {
                    continue;
                }

                Vec3 end = feet.add(Math.cos(a) * reach, 0, Math.sin(a) * reach);
                var crack = new ArrayList<Vec3>();

                for (Vec3 p : ArtsGeometry.bolt(feet, end, f.seed() + i, 6, 0.18)) {
                    // The jagged path is flattened to the feet's height, so the crack lies on the
                    // ground.
                    crack.add(new Vec3(p.x, feet.y, p.z));
                }

                if (pass == 2) {
                    ArtsGeometry.ribbon(v, m, crack, t -> 0.07 * (1.0 - 0.6 * t), t -> 0.8 * alpha, 0x1E1812, 0, 1);
                } else {
                    // Each crack flickers on its own phase because i is added to the sine.
                    double flicker = (0.5 + 0.5 * Math.sin(f.now * 0.5 + i)) * alpha;
                    ArtsGeometry.ribbon(v, m, crack, t -> 0.035 * (1.0 - 0.6 * t), t -> flicker, SEAM[0], 0, 1);
                }
            }
        }

        // Stones orbiting the hand.
        Vec3 hand = CastBody.hand(f, f.owner, true);

        if (pass == 4) {
            for (int i = 0; i < 6; i++) {
                // Each stone orbits at a slightly different speed, and the starting phases sit
                // 1.047 rad apart, so the six stones spread around a full circle.
                double a = f.now * (0.25 + 0.05 * ArtsGeometry.hash(f.seed(), i + 9)) + i * 1.047;
                double r = 0.45 + 0.2 * ArtsGeometry.hash(f.seed(), i + 3);
                double h = Math.sin(a * 1.3 + i) * 0.25;
                Vec3 at = hand.add(Math.cos(a) * r, h, Math.sin(a) * r);

                // Stones grow with k, so at the start of the charge they are nearly invisible.
                double size = (0.07 + 0.05 * ArtsGeometry.hash(f.seed(), i + 5)) * k;
                ArtsGeometry.spindle(v, m, at, at.add(size, size * 1.4, size * 0.5), size * 0.8, 0.5, 4, a,
                        0x8A847A, alpha);
            }
        }

        if (pass == 13) {
            ArtsGeometry.glow(
                v, m, f.rotation, hand, 0.5 + 0.3 * k, SEAM[0], (0.35 + 0.25 * Math.sin(f.now * 0.6)) * alpha
            );
        }
    }

    /**
     * Draws the formed blade, its chunk glows, seam ribbon and swing arc, for a live, non-plunging
     * effect with an owner.
     */
    private void blade(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.owner == null || f.ending) {
            return;
        }

        if (QuarryBladeBlocks.plunging(f.e, f.now)) {
            return;
        }

        double age = f.age;

        // Nothing is drawn before 9.6 ticks; form then rises from smooth(0) at age 9.6 to
        // smooth(1) at age 17.6.
        if (age < 9.6) {
            return;
        }
        double form = ArtsGeometry.smooth((age - 9.6) / 8.0);

        QuarryBladeBlocks.Pose pose = QuarryBladeBlocks.pose(f.owner, f.e, f.now, f.partial);
        double length = QuarryBladeBlocks.drawnLength(f.owner, f.e.radius());
        double scale = QuarryBladeBlocks.drawnSize(f.owner);
        int rgb = seam(QuarryBladeBlocks.edge(f.e));

        // Dimmer in first person.
        boolean own = QuarryBladeBlocks.firstPerson(f.owner);
        // The same factor scales every glow and ribbon alpha, so first person shows the blade at
        // 45% strength.
        double quiet = own ? 0.45 : 1.0;

        if (pass == 13) {
            // Pulsing glows on every other chunk, smaller toward the tip.
            int n = QuarryBladeBlocks.chunks(length);

            // Only even chunks glow. The size falls by up to 40% toward the tip: with n = 10,
            // chunk 4 uses 1 - 0.16 = 0.84.
            for (int i = 0; i < n; i += 2) {
                Vec3 at = QuarryBladeBlocks.chunkAt(pose, length, i, n, f.seed(), scale).subtract(f.camera);
                double pulse = 0.55 + 0.45 * Math.sin(f.now * 0.23 + ArtsGeometry.hash(f.seed(), i) * 6.28);
                ArtsGeometry.glow(
                    v, m, f.rotation, at,
                    (0.35 + 0.25 * pulse) * (1.0 - 0.4 * i / n) * scale,
                    rgb, 0.5 * pulse * form * quiet * f.presence
                );
            }

            // The hilt glow.
            ArtsGeometry.glow(v, m, f.rotation, pose.hilt().subtract(f.camera), 0.5, rgb, 0.45 * form * quiet * f.presence);
        }

        if (pass == 14) {
            // A wavy seam ribbon along the blade's length.
            var spine = new ArrayList<Vec3>();

            // Eleven samples from hilt (t = 0) to tip (t = 1), each shifted up to 0.12 sideways by
            // a seeded sine.
            for (int i = 0; i <= 10; i++) {
                double t = i / 10.0;
                Vec3 s = QuarryBladeBlocks.slot(pose, length, t)
                    .add(pose.flat().scale(Math.sin(t * 9.0 + f.seed()) * 0.12));
                spine.add(s.subtract(f.camera));
            }

            // The width narrows to 40% at the tip, and the scrolling texture offset of -now * 0.05
            // moves the seam along the blade.
            ArtsGeometry.ribbon(
                v, m, spine,
                t -> 0.07 * scale * (1.0 - 0.6 * t),
                t -> 0.75 * form * quiet * f.presence, rgb, -f.now * 0.05, 2.0
            );
        }

        double swingAge = f.now - QuarryBladeBlocks.swingTick(f.e);

        // The arc lasts 12 ticks after a swing: 7 while the swing runs and then 5 of fade, as
        // computed in arc().
        if ((pass == 2 || pass == 14) && swingAge >= 0 && swingAge < 12) {
            arc(pass, v, m, f, length, rgb, swingAge);
        }
    }

    /**
     * The swing trail: a strip swept between an inner and an outer point of the blade, sampled
     * from the blade's pose over the recent part of the swing, then faded out.
     */
    private void arc(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, double length, int rgb, double swingAge) {
        // The trail covers at most the last 4.5 ticks up to tick 7: at swingAge 3 it spans 0 to 3,
        // and at swingAge 9 it spans 4.5 to 7 with fade 0.6.
        double end = Math.min(swingAge, 7.0);
        double start = Math.max(0.0, swingAge - 4.5);

        // Very short windows, such as swingAge 0.1, are skipped.
        if (end - start < 0.2) {
            return;
        }

        // Full strength while the swing runs, fading over the five ticks after it.
        double fade = swingAge < 7.0 ? 1.0 : 1.0 - (swingAge - 7.0) / 5.0;

        int samples = 10;
        Vec3 prevIn = null;
        Vec3 prevOut = null;
        double prevK = 0;

        for (int i = 0; i <= samples; i++) {
            double k = (double) i / samples;
            double t = start + (end - start) * k;
            // The pose is evaluated at past moments of the swing, swingTick + t, so the strip
            // traces where the blade has been.
            QuarryBladeBlocks.Pose pose =
                QuarryBladeBlocks.pose(f.owner, f.e, QuarryBladeBlocks.swingTick(f.e) + t, f.partial);
            // The seam strip in pass 14 starts near the tip, at 0.86; the dust strip in pass 2
            // starts at 0.35, so it covers more of the blade.
            Vec3 in = QuarryBladeBlocks.slot(pose, length, pass == 14 ? 0.86 : 0.35).subtract(f.camera);
            Vec3 out = QuarryBladeBlocks.slot(pose, length, 1.05).subtract(f.camera);

            if (prevIn != null) {
                // Older samples are fainter; the inner edge is fainter than the outer.
                double a0 = prevK * fade;
                double a1 = k * fade;
                int color = pass == 14 ? rgb : DUST;
                double alpha = pass == 14 ? 0.8 : 0.4;
                // Each pair of samples emits one quad in the order prevIn, prevOut, out, in, and
                // the inner corners get 0.2 of the outer alpha.
                ArtsGeometry.vertex(v, m, prevIn, 0, prevK, color, alpha * a0 * 0.2);
                ArtsGeometry.vertex(v, m, prevOut, 1, prevK, color, alpha * a0);
                ArtsGeometry.vertex(v, m, out, 1, k, color, alpha * a1);
                ArtsGeometry.vertex(v, m, in, 0, k, color, alpha * a1 * 0.2);
            }

            prevIn = in;
            prevOut = out;
            prevK = k;
        }
    }

    private void gather(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // The gather picture lasts 20 ticks and draws nothing afterwards.
        double k = Math.clamp(f.age / 20.0, 0.0, 1.0);

        if (k >= 1) {
            return;
        }

        List<Vec3> pts = f.e.points();

        // Even indices are block positions; the odd ones hold state ids and are not drawn.
        for (int i = 0; i + 1 < pts.size(); i += 2) {
            Vec3 at = pts.get(i);

            if (pass == 0) {
                // A widening dust disc where each block was pulled out.
                ArtsGeometry.groundDisc(
                    v, m, f.camera, at.add(0, -0.45, 0),
                    0.4 + ArtsGeometry.easeOut(k) * 1.1, ArtsGeometry.hash(f.seed(), i) * 6.28, DUST, 0.45 * (1.0 - k)
                );
            }

            // The glow runs over the first 40% of the gather (8 ticks) and fades linearly to zero.
            if (pass == 13 && k < 0.4) {
                ArtsGeometry.glow(v, m, f.rotation, at.subtract(f.camera), 0.8, SEAM[0], 0.5 * (1.0 - k / 0.4));
            }
        }
    }

    private void shear(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // The shear picture lasts 8 ticks.
        double k = Math.clamp(f.age / 8.0, 0.0, 1.0);

        if (k >= 1) {
            return;
        }

        List<Vec3> pts = f.e.points();

        for (int i = 0; i + 1 < pts.size(); i += 2) {
            // Draws regardless of pass, so it appears in every pass this part is given.
            ArtsGeometry.glow(v, m, f.rotation, pts.get(i).subtract(f.camera), 0.9 + k * 0.6, SEAM[0], 0.55 * (1.0 - k));
        }
    }

    private void hit(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // The hit picture lasts 12 ticks.
        double k = Math.clamp(f.age / 12.0, 0.0, 1.0);

        if (k >= 1) {
            return;
        }

        // The flash colour comes from the part's vector.
        int rgb = seam(f.e.vector().y);
        Vec3 up = new Vec3(0, 1, 0);

        for (Vec3 p : f.e.points()) {
            Vec3 at = p.subtract(f.camera);

            if (pass == 0) {
                // A widening dust ring at the impact.
                double r = 0.4 + ArtsGeometry.easeOut(k) * 1.4;
                ArtsGeometry.ring(
                    v, m, at.add(0, -0.3, 0), up, r, Math.min(r * 0.6, 0.45 * (1.0 - k) + 0.05),
                    24, DUST, 0.5 * (1.0 - k), f.now * 0.02, 3.0
                );
            } else if (pass == 13 && k < 0.5) {
                // The flash is drawn only for k < 0.5, the first 6 ticks, and its alpha 0.7 * (1 -
                // 2k) reaches zero at the cutoff.
                ArtsGeometry.glow(v, m, f.rotation, at, 1.3 * (1.0 - k), rgb, 0.7 * (1.0 - k * 2.0));
            }
        }
    }

    private void plunge(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3 center = f.origin;
        double age = f.age;
        // Everything fades in over 6 ticks through the smoothed age / 6.
        double in = ArtsGeometry.smooth(age / 6.0);
        double alpha = in * f.presence;
        Vec3 up = new Vec3(0, 1, 0);
        int rgb = SEAM[0];

        if (pass == 15) {
            // A ground disc growing to the part's radius over 30 ticks.
            double r = 1.5 + ArtsGeometry.easeOut(Math.min(1.0, age / 30.0)) * (f.e.radius() - 1.5);
            ArtsGeometry.groundDisc(v, m, f.camera, f.world(center), r, age * 0.02, rgb, 0.75 * alpha);
        } else if (pass == 0) {
            // Dust rings rising and narrowing over the target, each on its own looping phase.
            for (int i = 0; i < 6; i++) {
                double phase =
                    (age * (0.045 + 0.01 * ArtsGeometry.hash(f.seed(), i)) + ArtsGeometry.hash(f.seed(), i + 9))
                        % 1.0;
                // Java's % keeps the sign of the dividend, so a negative sum would give a negative
                // phase; adding 1.0 brings it back into 0 to 1.
                if (phase < 0) {
                    phase += 1.0;
                }

                // As the phase runs 0 to 1, a ring rises from 0.2 to 4.4 and shrinks by 1.2. Its
                // alpha of sin(PI * phase) is zero at both ends, so wrapping back to the bottom is
                // not visible.
                double h = 0.2 + phase * 4.2;
                double r = 2.2 - phase * 1.2 + 0.3 * ArtsGeometry.hash(f.seed(), i + 20);
                ArtsGeometry.ring(
                    v, m, center.add(0, h, 0), up, r, Math.min(r * 0.5, 0.5 + 0.3 * ArtsGeometry.hash(f.seed(), i + 30)),
                    28, i % 2 == 0 ? DUST : DUST_DARK, 0.55 * Math.sin(Math.PI * phase) * alpha, age * 0.03 * (1 + i * 0.2), 2.0
                );
            }
        } else if (pass == 13) {
            // A pulsing glow over the target.
            double pulse = 0.7 + 0.3 * Math.sin(age * 0.6);
            ArtsGeometry.glow(v, m, f.rotation, center.add(0, 0.4, 0), 2.2 * pulse, rgb, 0.55 * alpha);
        }
    }

    private void erupt(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3 center = f.origin;
        // The shockwave ring expands over 16 ticks, from 0.8 to the effect radius + 1.8.
        double k = Math.clamp(f.age / 16.0, 0.0, 1.0);
        Vec3 up = new Vec3(0, 1, 0);
        // The flash colour comes from the part's vector.
        int rgb = seam(f.e.vector().z);

        if (pass == 0) {
            // An expanding shockwave ring, plus a dark scorch disc that fades over 36 ticks.
            double r = 0.8 + ArtsGeometry.easeOut(k) * (f.e.radius() + 1.0);

            if (k < 1.0) {
                ArtsGeometry.ring(
                    v, m, center.add(0, 0.15, 0), up, r, Math.min(r * 0.6, 1.2 * (1.0 - k) + 0.2),
                    48, DUST, 0.6 * (1.0 - k), 0, 6.0
                );
            }

            // The scorch outlasts the ring, fading linearly over 36 ticks.
            double scorch = Math.clamp(f.age / 36.0, 0.0, 1.0);

            if (scorch < 1.0) {
                ArtsGeometry.groundDisc(
                    v, m, f.camera, f.world(center), 3.4, f.seed(), DUST_DARK, 0.55 * (1.0 - scorch)
                );
            }
        } else if (pass == 13) {
            // A short bright flash over the center.
            double flash = Math.clamp(f.age / 7.0, 0.0, 1.0);

            if (flash < 1.0) {
                ArtsGeometry.glow(
                    v, m, f.rotation, center.add(0, 1.0, 0), 4.5 * (1.0 - flash * 0.5), rgb, 0.8 * (1.0 - flash)
                );
            }
        }
    }

    @Override
    public int fade() {
        return 14;
    }
}
