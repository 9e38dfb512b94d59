/*
 * Draws the client-side visuals for spirit rituals, rebuilt every frame from the active phenomena
 * events. draw keeps only events of kind 1 in phase 2 (arrival) or phase 3 (impact) that are in
 * the camera's dimension and within 192 blocks, takes the six nearest, and adds fading echoes that
 * transition recorded for rituals that left the active set early. The resulting draws are sorted
 * far to near and rendered in two passes: one batch per body material, then one glow batch. Every
 * shape is a parametric quad grid or tube built from the draw's age and a per-event seed taken
 * from its UUID. The three static lists hold shared state: ECHOES lasts across frames, CANDIDATES
 * and DRAWS are refilled each frame, clear empties all three and debug reports their sizes.
 */
package dev.arcana.magic.phenomena.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.phenomena.PhenomenaVisuals;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

final class SpiritRitualClient {
    /**
     * The third argument to FireGeometry.material is false for all six body materials and true
     * only for LIGHT, the material used by the glow pass.
     */
    private static final RenderType ROCK = FireGeometry.material(
            "arcana_spirit_rock", "meteor_rock", false);
    private static final RenderType EARTH_ROCK = FireGeometry.material(
            "arcana_spirit_earth", "earth_drill_body", false);
    private static final RenderType FLOW = FireGeometry.material(
            "arcana_spirit_flow", "tornado_wind", false);
    private static final RenderType VAPOR = FireGeometry.material(
            "arcana_spirit_vapor", "shadow_wisp", false);
    private static final RenderType ENERGY = FireGeometry.material(
            "arcana_spirit_energy", "tornado_wind", false);
    private static final RenderType BLAST = FireGeometry.material(
            "arcana_spirit_fire_blast", "explosion_shot_mesh", false);
    private static final RenderType LIGHT = FireGeometry.material(
            "arcana_spirit_rim", "tornado_wind", true);
    /**
     * Sets the order of the body batches in draw. bodyMaterial only ever returns members of this
     * array, and the body pass matches them by identity, so a material returned there but missing
     * here would never be drawn. LIGHT is left out because it has its own pass after all bodies.
     */
    private static final RenderType[] BODIES =
            {ROCK, EARTH_ROCK, FLOW, VAPOR, ENERGY, BLAST};
    private static final Vec3 UP = new Vec3(0.0D, 1.0D, 0.0D);
    // Offset a fire spirit arrives from; it also sets the direction of its trail.
    private static final Vec3 FIRE_PATH = new Vec3(18D, 70D, -14D);

    private SpiritRitualClient() {
    }

    /**
     * Keeps a fading echo of a ritual that left the active set before its duration ran out.
     */
    static void transition(PhenomenaVisuals.Event previous, long now) {
        // Echoes are kept only for rituals of kind 1 that have a positive duration and have
        // reached arrival or impact. Earlier phases draw nothing, because presence returns 0 for
        // them.
        if (previous.kind() != 1 || previous.duration() <= 0
                || previous.phase() < 2) {
            return;
        }
        double age = now - previous.started();
        // A ritual that left within its last tick was ending anyway. For example, with started
        // 100, duration 40 and now 139, age is 39, which is at least 39, so no echo is made.
        if (age >= previous.duration() - 1) {
            return;
        }
        // The echo starts at the ritual's current intensity.
        float initial = presence(previous, age);
        // An echo that starts almost invisible would only waste a slot in the capped list.
        if (initial < 0.005F) {
            return;
        }
        // The list holds at most 24 echoes. When it is full, the oldest one, at the head, is
        // dropped so the new one can be appended.
        if (ECHOES.size() >= 24) {
            ECHOES.removeFirst();
        }
        // Progress and age are frozen here. The echo's started field is the tick of this call, not
        // the event's own start, and draw measures the 18-tick fade from it.
        ECHOES.add(new Echo(previous,
                Math.clamp(age / previous.duration(), 0D, 1D), age, now, initial));
    }

    /**
     * ECHOES is the only list that keeps data across frames. The other two are refilled on every
     * draw, so clearing them only resets what debug reports.
     */
    static void clear() {
        ECHOES.clear();
        CANDIDATES.clear();
        DRAWS.clear();
    }

    /**
     * The counts come from the last frame drawn: drawn is the number of ritual renders, nearby the
     * number of candidates in range before the six-nearest cut, and ending the number of stored
     * echoes.
     */
    static Map<String, Object> debug() {
        return Map.of("drawn", DRAWS.size(), "nearby", CANDIDATES.size(), "ending", ECHOES.size());
    }

    /**
     * The drawing runs as a callback passed to GuardClient.draw together with a label and the
     * event's pose stack.
     */
    static void render(RenderLevelStageEvent event, Collection<PhenomenaVisuals.Event> active) {
        GuardClient.draw("Spirit ritual geometry", event.getPoseStack(),
                () -> draw(event, active));
    }

    /**
     * A snapshot made by transition: the event, its progress and age when it left, the game tick
     * of the snapshot, and its presence at that moment.
     */
    private record Echo(PhenomenaVisuals.Event event, double progress, double age, long started,
                        float initial) {
    }
    /**
     * One ritual render for the current frame. For a live ritual, ending is 0. For an echo it goes
     * from 0 to 1 over 18 ticks, and drawOne uses it to shrink the shape.
     */
    private record Draw(PhenomenaVisuals.Event event, double progress, double age, float alpha,
                        double ending) {
    }
    /**
     * Chooses the radius profile in skinVertex. CRYSTAL also lowers the grid to 8 by 8 and turns
     * off the ripple.
     */
    private enum Form {TORRENT, FUNNEL, COMET, CRYSTAL}

    /**
     * Echoes persist between frames and are pruned at the start of each draw.
     */
    private static final List<Echo> ECHOES = new ArrayList<>();
    /**
     * Reused scratch lists, refilled on every draw so that no new lists are allocated each frame.
     */
    private static final List<PhenomenaVisuals.Event> CANDIDATES = new ArrayList<>();
    private static final List<Draw> DRAWS = new ArrayList<>();

    /**
     * Gives the opacity from 0 to 1 used for both live draws and the starting strength of echoes.
     * Arrival reaches full strength at age 6. At impact, a non-fire spirit at age 10 gives
     * smooth(10 / 1.5) = 1 times (1 - smooth(0.5)) = 0.5, and every spirit reaches 0 at age 20. A
     * fire impact fades in within a quarter tick, so its blast appears almost at once.
     */
    private static float presence(PhenomenaVisuals.Event event, double age) {
        if (event.phase() == 2) {
            // Arrival fades in over six ticks.
            return (float) smooth(age / 6.0D);
        }
        if (event.phase() == 3) {
            // Impact fades in quickly, then out over twenty ticks.
            double fade = Spirit.of(event.spirit()) == Spirit.FIRE ? 0.25D : 1.5D;
            return (float) (smooth(age / fade) * (1D - smooth(age / 20D)));
        }
        // Phases other than 2 and 3 have no presence at all.
        return 0F;
    }

    private static void draw(RenderLevelStageEvent event,
                             Collection<PhenomenaVisuals.Event> active) {
        Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) {
                return;
            }
            // The partial tick is added so that ages, and every animation driven by them, move
            // smoothly between whole game ticks.
            double now = mc.level.getGameTime()
                    + event.getPartialTick().getGameTimeDeltaPartialTick(false);
            // Echoes expire 18 ticks after they were made, which is the same span over which the
            // echo pass fades them to zero. They are also dropped when the client is in a
            // different dimension from the echo.
            ECHOES.removeIf(e -> now - e.started() > 18D
                    || !e.event().dimension().equals(mc.level.dimension().location()));
            CANDIDATES.clear();
            DRAWS.clear();
            Vec3 camera = event.getCamera().getPosition();
            for (PhenomenaVisuals.Event visual : active) {
                // Distances are compared squared to avoid a square root. 192 squared is 36864.
                if (visual.kind() == 1
                        && visual.phase() >= 2
                        && visual.dimension().equals(mc.level.dimension().location())
                        && visual.position().distanceToSqr(camera) < 192D * 192D) {
                    CANDIDATES.add(visual);
                }
            }
            // Only the six nearest live rituals are drawn; fading echoes are added on top.
            CANDIDATES.sort(Comparator.comparingDouble(v -> v.position().distanceToSqr(camera)));
            // Math.min keeps the loop in range when fewer than six candidates exist. Because the
            // list is sorted by distance, these are the nearest ones.
            for (int n = 0; n < Math.min(6, CANDIDATES.size()); n++) {
                PhenomenaVisuals.Event visual = CANDIDATES.get(n);
                double age = now - visual.started();
                float alpha = presence(visual, age);
                if (alpha > 0.002F) {
                    // Math.max(1, duration) prevents a division by zero or by a negative duration.
                    // For example, age 10 with duration 40 gives progress 0.25. The result is
                    // clamped so that overdue rituals stay at 1.
                    DRAWS.add(new Draw(visual, Math.clamp(age / Math.max(1, visual.duration()),
                            0D, 1D), age, alpha, 0D));
                }
            }
            for (Echo echo : ECHOES) {
                // An echo 9 ticks old has ending 0.5, smooth(0.5) = 0.5, and so half its initial
                // alpha. Its age advances by at most 5 ticks over the fade, which keeps its
                // animation moving while its progress stays frozen.
                double ending = Math.clamp((now - echo.started()) / 18D, 0D, 1D);
                float alpha = echo.initial() * (float) (1D - smooth(ending));
                if (alpha > 0.002F && echo.event().position().distanceToSqr(camera) < 192D * 192D) {
                    DRAWS.add(new Draw(echo.event(), echo.progress(),
                            echo.age() + ending * 5D, alpha, ending));
                }
            }
            // Returning here means no buffer is fetched or flushed on frames with nothing to draw.
            if (DRAWS.isEmpty()) {
                return;
            }
            // Sorted far to near; each body material is drawn in one batch, then the glow pass
            // for all draws.
            DRAWS.sort(Comparator.comparingDouble(
                    (Draw d) -> arrival(d.event(), d.progress()).distanceToSqr(camera)).reversed());
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            Matrix4f matrix = event.getPoseStack().last().pose();
            // Each draw is checked against every body material but matches exactly one, so each
            // body is emitted once. The finally block ends the batch even if a draw throws, so
            // that buffer is not left open.
            for (RenderType material : BODIES) {
                VertexConsumer body = buffers.getBuffer(material);
                try {
                    for (Draw d : DRAWS) {
                        if (bodyMaterial(d) == material) {
                            drawOne(body, matrix, camera, d, false);
                        }
                    }
                } finally {
                    buffers.endBatch(material);
                }
            }
            // The glow pass covers every draw. drawOne and the shape helpers skip the spirits that
            // have no glow layer.
            VertexConsumer light = buffers.getBuffer(LIGHT);
            try {
                for (Draw d : DRAWS) {
                    drawOne(light, matrix, camera, d, true);
                }
            } finally {
                buffers.endBatch(LIGHT);
            }
    }

    /**
     * During impact, a fire spirit switches from its rock body to the blast material. Every other
     * case uses the spirit's own mapping.
     */
    private static RenderType bodyMaterial(Draw draw) {
        Spirit spirit = Spirit.of(draw.event().spirit());
        return spirit == Spirit.FIRE && draw.event().phase() == 3
                ? BLAST : spirit.material();
    }

    /**
     * During arrival, the shape slides in from an offset scaled by 1 - p squared. Because p
     * squared grows slowly at first, the descent speeds up toward the end. At p = 0.5, a fire
     * spirit sits 0.75 times FIRE_PATH away, at (13.5, 52.5, -10.5), and any other spirit sits
     * 40.5 blocks above. At p = 1, and in every other phase, it sits on the ritual's position.
     */
    private static Vec3 arrival(PhenomenaVisuals.Event event, double p) {
        if (event.phase() != 2) {
            return event.position();
        }
        return event.position().add(Spirit.of(event.spirit()) == Spirit.FIRE
                ? FIRE_PATH.scale(1D - p * p)
                : new Vec3(0D, 54D * (1D - p * p), 0D));
    }

    private static void drawOne(VertexConsumer v, Matrix4f m, Vec3 camera, Draw draw,
                                boolean glow) {
        PhenomenaVisuals.Event event = draw.event();
        Spirit spirit = Spirit.of(event.spirit());
        // The grade is clamped to 0 through 4, giving a factor from 0.78 to 1.66; grade 2 gives
        // 1.22. A finished echo (ending 1) is multiplied by 0.58, so echoes shrink as they fade.
        double scale = (0.78D + Math.clamp(event.grade(), 0, 4) * 0.22D)
                * (1D - 0.42D * smooth(draw.ending()));
        double seed = seed(event.id());
        double age = draw.age();
        // All geometry is built relative to the camera. near depends on this, because it reads a
        // vertex's distance from its length.
        Vec3 center = arrival(event, draw.progress()).subtract(camera);
        float alpha = draw.alpha();
        // Impacts are drawn at the ritual's own position and always receive the shaded body
        // colour. otherImpact swaps in the glow colour itself when the glow flag is set.
        if (event.phase() == 3) {
            impact(v, m, event.position().subtract(camera), spirit, scale, age, seed, alpha,
                    glow, shade(spirit.body, event.position()));
            return;
        }
        // Shadow has no glow pass while arriving.
        if (glow && spirit == Spirit.SHADOW) {
            return;
        }
        // Bodies are shaded by the level's light; the glow pass uses the spirit's own colour.
        int color = glow ? spirit.glow : shade(spirit.body, arrival(event, draw.progress()));
        switch (spirit) {
            case FIRE -> fire(v, m, center, scale, age, seed, color, alpha, glow);
            case EARTH -> earth(v, m, center, scale, age, seed, color, alpha, glow);
            // Water arrives as a rising torrent, 1.9 scales wide and 15 scales tall. Its glow
            // layer uses a fixed pale colour at about a quarter of the body's strength.
            case WATER -> skin(v, m, center, UP, scale * 1.9D, scale * 15D, age, seed,
                    Form.TORRENT, glow ? 0x00E0FAFF : color, alpha * (glow ? 0.24F : 0.88F), glow);
            default -> otherArrival(v, m, center, spirit, scale, age, seed, color, alpha, glow);
        }
    }

    /**
     * The glow pass draws only a comet-shaped tube from the rock along FIRE_PATH, which is the
     * direction the spirit came from, so it reads as a trail. The body pass draws one main rock
     * and five trailing fragments.
     */
    private static void fire(VertexConsumer v, Matrix4f m, Vec3 center, double scale,
                             double age, double seed, int color, float alpha, boolean glow) {
        double r = scale * 1.35D;
        if (glow) {
            skin(v, m, center, FIRE_PATH.normalize(), r * 1.12D, scale * 9.5D, age, seed,
                    Form.COMET, 0x00FFAC45, alpha * 0.32F, true);
            return;
        }
        rock(v, m, center, r, age * 0.055D + seed, color, alpha, seed);
        for (int i = 0; i < 5; i++) {
            // Each fragment's hash h sets how far back along the trail it sits, through t from
            // 0.35 to 0.95. With h = 0.5, t is 0.65: the fragment is 5.575 scales behind the rock,
            // has radius 0.185 scale and alpha 0.252 of the base. Fragments farther back are
            // fainter because alpha falls with 1 - t.
            double h = hash(seed + i * 17.1D);
            double t = 0.35D + 0.6D * h;
            Vec3 axis = FIRE_PATH.normalize();
            Vec3 side = FireGeometry.perpendicular(axis);
            Vec3 across = axis.cross(side);
            Vec3 at = center.add(axis.scale(scale * (2D + t * 5.5D)))
                    .add(side.scale(noise(seed + i * 21D) * scale * t))
                    .add(across.scale(noise(seed + i * 29D) * scale * t));
            rock(v, m, at, scale * (0.11D + 0.15D * h),
                    age * (0.05D + h * 0.07D) + i, color,
                    alpha * (float) (0.72D * (1D - t)), seed + i);
        }
    }

    private static void earth(VertexConsumer v, Matrix4f m, Vec3 center, double scale,
                              double age, double seed, int color, float alpha, boolean glow) {
        if (glow) {
            // Earth has no glow layer.
            return;
        }
        // The main boulder is raised 1.25 scales so that the stack of smaller rocks starts above
        // it.
        rock(v, m, center.add(0D, scale * 1.25D, 0D), scale * 1.6D, seed + age * 0.047D,
                color, alpha, seed);
        // Six rocks are stacked at heights from 2.2 to 5.8 scales, each circling at its own hashed
        // radius and speed. Opacity falls from 0.92 at the bottom to 0.42 at the top.
        for (int i = 0; i < 6; i++) {
            double s = seed + i * 17.3D;
            double h = hash(s);
            double angle = s + age * (0.019D + h * 0.01D);
            Vec3 at = center.add(Math.cos(angle) * scale * (0.3D + h * 0.9D),
                    scale * (2.2D + i * 0.72D),
                    Math.sin(angle) * scale * (0.3D + h * 0.9D));
            rock(v, m, at, scale * (0.15D + 0.4D * hash(s + 9D)),
                    age * (0.047D + hash(s + 4D) * 0.07D) + s,
                    FireGeometry.tint(color, 0.76D + 0.3D * h),
                    alpha * (float) (0.92D - i * 0.1D), s);
        }
    }

    /** Draws a lumpy, spinning sphere. */
    private static void rock(VertexConsumer v, Matrix4f m, Vec3 center, double radius,
                             double angle, int color, float alpha, double seed) {
        // The sphere has 6 rings and 9 sides, making 54 quads. Each quad's four corners are
        // emitted in the order (row, side), (row + 1, side), (row + 1, side + 1), (row, side + 1).
        int rings = 6;
        int sides = 9;
        for (int row = 0; row < rings; row++) {
            for (int side = 0; side < sides; side++) {
                rockVertex(v, m, center, radius, angle, color, alpha, seed, row, side, rings, sides);
                rockVertex(v, m, center, radius, angle, color, alpha, seed,
                        row + 1, side, rings, sides);
                rockVertex(v, m, center, radius, angle, color, alpha, seed,
                        row + 1, side + 1, rings, sides);
                rockVertex(v, m, center, radius, angle, color, alpha, seed,
                        row, side + 1, rings, sides);
            }
        }
    }

    private static void rockVertex(VertexConsumer v, Matrix4f m, Vec3 center, double r,
                                   double spin, int color, float alpha, double seed,
                                   int row, int side, int rows, int sides) {
        // Row 0 and row rows are the poles. Side sides ends at a = TAU, which is the same angle as
        // side 0.
        double p = Math.PI * row / rows;
        double a = Math.TAU * side / sides;
        // The bump factor ranges from 0.78 to 1.08 and depends only on row and side. Shared
        // corners of neighbouring quads therefore land on the same point. The modulo makes the
        // last column reuse column 0's value, which closes the seam.
        double uneven = 0.78D + 0.3D * hash(seed + row * 31D + side % sides * 7D);
        double x = Math.sin(p) * Math.cos(a) * r * uneven;
        double y = Math.cos(p) * r * uneven;
        double z = Math.sin(p) * Math.sin(a) * r * uneven;
        // The point is spun first in the x–y plane by spin and then in the x–z plane by 0.63 times
        // spin, so the rock tumbles instead of turning on a single axis.
        double tx = x * Math.cos(spin) - y * Math.sin(spin);
        double ty = x * Math.sin(spin) + y * Math.cos(spin);
        Vec3 at = center.add(tx * Math.cos(spin * 0.63D) - z * Math.sin(spin * 0.63D),
                ty, tx * Math.sin(spin * 0.63D) + z * Math.cos(spin * 0.63D));
        // Brightness goes from about 0.6 on the underside to about 1.0 on top, which gives the
        // rock a simple shading from above.
        FireGeometry.vertex(v, m, at, (float) side / sides, (float) row / rows,
                FireGeometry.tint(color, 0.6D + 0.4D * (y / r * 0.5D + 0.5D)), near(alpha, at));
    }

    /** A rippling tube running from {@code center} along {@code axis}, shaped by {@code form}. */
    private static void skin(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 axis, double radius,
                             double length, double age, double seed, Form form, int color,
                             float alpha, boolean highlight) {
        // side and across are perpendicular to axis and form the frame for the tube's
        // cross-section.
        Vec3 side = FireGeometry.perpendicular(axis);
        Vec3 across = axis.cross(side);
        int rows = form == Form.CRYSTAL ? 8 : 24;
        int sides = form == Form.CRYSTAL ? 8 : 24;
        for (int row = 0; row < rows; row++) {
            for (int face = 0; face < sides; face++) {
                skinVertex(v, m, center, axis, side, across, radius, length, age, seed, form,
                        color, alpha, highlight, row, face, rows, sides);
                skinVertex(v, m, center, axis, side, across, radius, length, age, seed, form,
                        color, alpha, highlight, row + 1, face, rows, sides);
                skinVertex(v, m, center, axis, side, across, radius, length, age, seed, form,
                        color, alpha, highlight, row + 1, face + 1, rows, sides);
                skinVertex(v, m, center, axis, side, across, radius, length, age, seed, form,
                        color, alpha, highlight, row, face + 1, rows, sides);
            }
        }
    }

    private static void skinVertex(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 axis, Vec3 side,
                                   Vec3 across, double radius, double length, double age,
                                   double seed, Form form, int color, float alpha,
                                   boolean highlight, int row, int face, int rows, int faces) {
        double t = (double) row / rows;
        double u = (double) face / faces;
        // The ring angle turns with age and is offset by the seed, so different rituals never
        // ripple in step.
        double a = u * Math.PI * 2D + age * 0.043D + seed;
        // All profiles are radius multipliers along the length. TORRENT at t = 0.5 gives 1 × 0.78
        // = 0.78 and is zero at both ends. FUNNEL grows from 0.08 to 1 and is smoothed shut within
        // 8% of the base and 10% of the top. COMET is a slightly fuller torrent. CRYSTAL grows
        // linearly to 1 at t = 0.25 and then tapers to 0.
        double profile = switch (form) {
            case TORRENT -> Math.pow(Math.sin(t * Math.PI), 0.5D) * (1.25D - 0.94D * t);
            case FUNNEL -> (0.08D + 0.92D * Math.pow(t, 0.72D))
                    * smooth(t / 0.08D) * smooth((1D - t) / 0.10D);
            case COMET -> Math.pow(Math.sin(t * Math.PI), 0.64D) * (1.18D - 0.9D * t);
            case CRYSTAL -> t < 0.25D ? t / 0.25D : (1D - t) / 0.75D;
        };
        double ripple = form == Form.CRYSTAL ? 1D
                : 1D + 0.105D * Math.sin(a * 3D + t * 16D - age * 0.29D)
                + 0.065D * Math.sin(a * 5D - t * 9D + age * 0.18D + seed);
        // For the glow shell (highlight set), the radius is 1.7% larger.
        double r = radius * profile * ripple * (highlight ? 1.017D : 1D);
        // The bend moves the whole ring sideways, by up to 0.28 of the radius, or 0.55 for a
        // funnel, with the most at mid-length. This makes the tube sway instead of standing
        // straight.
        double bend = radius * (form == Form.FUNNEL ? 0.55D : 0.28D) * Math.sin(Math.PI * t);
        double x = Math.cos(a) * r + Math.sin(t * 5D + age * 0.043D + seed) * bend;
        double z = Math.sin(a) * r + Math.cos(t * 6D - age * 0.032D + seed * 1.7D) * bend;
        Vec3 at = center.add(axis.scale(t * length)).add(side.scale(x)).add(across.scale(z));
        // Alpha fades over the first 5.5% and the last 13% of the length, which hides the hard
        // ends of the tube.
        double ends = smooth(t / 0.055D) * smooth((1D - t) / 0.13D);
        // In the glow layer, a fourth power of a clipped sine leaves narrow moving bands and
        // blanks out the rest.
        double patches = highlight
                ? Math.pow(Math.max(0D, Math.sin(a * 3D - t * 19D + age * 0.39D + seed)), 4D)
                : 1D;
        // Brightness varies from 0.72 to 1.0 around the ring, peaking at angle 1.1 radians, which
        // gives a fixed light direction.
        int tint = FireGeometry.tint(color, 0.72D + 0.28D * (0.5D + 0.5D * Math.cos(a - 1.1D)));
        if (form == Form.TORRENT && !highlight) {
            // Narrow moving crests lighten the water toward a foam colour.
            double foam = Math.pow(Math.max(0D, Math.sin(a * 3D + t * 23D
                    - age * 0.46D + seed)), 12D) * 0.44D;
            tint = FireGeometry.lerp(tint, 0x00D5F1EC, foam);
        }
        // The UV coordinates scroll with age so that the texture flows along and around the tube.
        FireGeometry.vertex(v, m, at, (float) (u * 2D + age * 0.016D),
                (float) (t * 3D - age * 0.033D), tint,
                near((float) (alpha * ends * patches), at));
    }

    private static void impact(VertexConsumer v, Matrix4f m, Vec3 base, Spirit spirit, double scale,
                               double age, double seed, float alpha, boolean glow, int bodyColor) {
        // spread is an ease-out of p over 20 ticks: at age 10, p is 0.5 and spread is 1 - 0.125 =
        // 0.875. Most growth happens early.
        double p = Math.clamp(age / 20D, 0D, 1D);
        double spread = 1D - Math.pow(1D - p, 3D);
        if (spirit == Spirit.FIRE) {
            fireImpact(v, m, base, scale, age, seed, alpha, glow);
        } else if (spirit == Spirit.WATER) {
            // Water draws one splash ring. Its glow is kept faint, at 0.18 against 0.78 for the
            // body.
            splash(v, m, base, scale, spread, age, seed, alpha * (glow ? 0.18F : 0.78F), glow);
        } else {
            otherImpact(v, m, base, spirit, scale, age, seed, alpha, glow, bodyColor, spread, p);
        }
    }

    private static void fireImpact(VertexConsumer v, Matrix4f m, Vec3 base, double scale,
                                   double age, double seed, float alpha, boolean glow) {
        // burst eases out over the first 4 ticks, so the fireball's radius grows from 0.45 to 4.8
        // scales. The core is full until age 2.5 and gone by age 10.
        double burst = 1D - Math.pow(1D - Math.clamp(age / 4D, 0D, 1D), 3D);
        double radius = scale * (0.45D + burst * 4.35D);
        double core = 1D - smooth((age - 2.5D) / 7.5D);
        Vec3 center = base.add(0D, scale * (0.3D + burst * 0.7D), 0D);
        // The integer frame passed to fireball advances 1.75 times per tick. Puffs and embers add
        // their index to it so they are out of step with one another.
        int frame = (int) (age * 1.75D);
        // The core fireball is skipped once it has fully faded.
        if (core > 0.002D) {
            if (glow) {
                // The glow around the core fades faster, over 5 ticks, on top of the core's own
                // fade.
                FireGeometry.ellipsoid(v, m, center,
                        new Vec3(radius * 1.12D, radius * 0.77D, radius * 1.12D),
                        seed + age * 0.47D, near(alpha * (float) (0.63D * core * (1D - smooth(age / 5D))),
                                center), 0x00FFEEB8, 9, 18, 0.19D);
            } else {
                FireGeometry.fireball(v, m, center,
                        new Vec3(radius, radius * 0.69D, radius), seed + age * 0.65D,
                        near(alpha * (float) (0.95D * core), center), frame, 10, 20,
                        0.17D, (float) (1D - smooth(age / 4D)));
            }
        }
        // Six secondary puffs. Each lives 8 to 12 ticks, stays at full strength until age 2 and
        // then fades by the end of its life.
        for (int i = 0; i < 6; i++) {
            double s = seed + i * 41.73D;
            double life = 8D + hash(s) * 4D;
            double fade = 1D - smooth((age - 2D) / (life - 2D));
            if (fade <= 0.002D) {
                continue;
            }
            // The puffs spread out on the same ease-out curve as the blast, over 5 ticks. A ring
            // position from the seed drifts slowly, and reach and height come from per-puff
            // hashes.
            double t = 1D - Math.pow(1D - Math.clamp(age / 5D, 0D, 1D), 3D);
            double a = s + noise(s + 4D) * age * 0.018D;
            double reach = scale * (0.4D + t * (2D + hash(s + 8D) * 2.3D));
            Vec3 at = base.add(Math.cos(a) * reach,
                    scale * (0.35D + t * (0.7D + hash(s + 13D) * 1.9D)),
                    Math.sin(a) * reach);
            // Each puff grows from 40% to full size as it spreads and shrinks to 30% of that by
            // the end of its life.
            double size = scale * (0.9D + hash(s + 17D) * 0.65D)
                    * (0.4D + 0.6D * t) * (1D - smooth(age / life) * 0.7D);
            if (glow) {
                FireGeometry.ellipsoid(v, m, at, new Vec3(size, size * (0.8D + hash(s + 23D) * 0.4D), size),
                        s + age * 0.53D, near(alpha * (float) (fade * 0.24D), at), 0x00FF9B3C, 6, 12, 0.23D);
            } else {
                FireGeometry.fireball(v, m, at, new Vec3(size, size * (0.8D + hash(s + 23D) * 0.4D), size),
                        s + age * 0.53D, near(alpha * (float) (fade * 0.86D), at), frame + i,
                        7, 12, 0.23D, 0F);
            }
        }
        // Fourteen embers. Each starts after a hashed delay of up to 1.3 ticks and lives 12 to 18
        // ticks. It is skipped before its start and after its end.
        for (int i = 0; i < 14; i++) {
            double s = seed + i * 31.91D;
            double delay = hash(s) * 1.3D;
            double life = 12D + hash(s + 3D) * 6D;
            double elapsed = age - delay;
            if (elapsed < 0D || elapsed >= life) {
                continue;
            }
            double t = elapsed / life;
            // An ember fades in over 0.6 ticks and fades out over the second half of its life,
            // from t = 0.48 to t = 1.
            double fade = smooth(elapsed / 0.6D) * (1D - smooth((t - 0.48D) / 0.52D));
            double angle = s;
            double speed = 0.28D + hash(s + 7D) * 0.34D;
            // Embers fly outward at a constant hashed speed and follow a parabola in height that
            // is floored at 0.12 scale. With a rise hash of 0.5 at elapsed 10, the height is 0.4 +
            // 10 × 0.505 - 1.8 = 3.65 scales.
            Vec3 at = base.add(Math.cos(angle) * elapsed * scale * speed,
                    scale * Math.max(0.12D, 0.4D + elapsed * (0.32D + hash(s + 11D) * 0.37D)
                            - elapsed * elapsed * 0.018D),
                    Math.sin(angle) * elapsed * scale * speed);
            double size = scale * (0.1D + hash(s + 17D) * 0.24D) * (1D - smooth(t) * 0.8D);
            if (glow) {
                FireGeometry.ellipsoid(v, m, at, new Vec3(size * 1.3D, size * 1.8D, size * 1.3D),
                        s + elapsed * 0.4D, near(alpha * (float) (fade * 0.44D), at), 0x00FFBF5B, 4, 7, 0.12D);
            } else {
                FireGeometry.fireball(v, m, at, new Vec3(size, size * (0.65D + hash(s + 19D) * 0.6D), size),
                        s + elapsed * 0.4D, near(alpha * (float) (fade * 0.94D), at), frame + i,
                        4, 7, 0.18D, (float) ((1D - t) * 0.3D));
            }
        }
    }

    private static void otherArrival(VertexConsumer v, Matrix4f m, Vec3 center, Spirit spirit,
                                     double scale, double age, double seed, int color, float alpha,
                                     boolean glow) {
        // a is the shared opacity, 0.19 for glow and 0.73 for body. Some shapes scale alpha
        // directly instead. color is already either the glow colour or the shaded body colour, as
        // chosen in drawOne.
        float a = alpha * (glow ? 0.19F : 0.73F);
        switch (spirit) {
            // Wind is a tall funnel wrapped by three helices that grow slightly wider and wind
            // more tightly one after another.
            case WIND -> {
                skin(v, m, center, UP, scale * 2.8D, scale * 12D, age, seed, Form.FUNNEL, color,
                        alpha * (glow ? 0.08F : 0.42F), glow);
                for (int i = 0; i < 3; i++) {
                    helix(v, m, center, UP, scale * (1.3D + i * 0.3D), scale * 10D,
                            1.4D + i * 0.41D, age, seed + i * 29.1D, color, a * 0.6F,
                            scale * 0.09D);
                }
            }
            case LIGHTNING -> lightning(v, m, center, scale * 8D, age, seed, color, a, false);
            case NATURE -> {
                helix(v, m, center, UP, scale * 0.70D, scale * 7D, 1.1D, age, seed, color, a,
                        scale * 0.37D);
                branches(v, m, center.add(0D, scale * 1.8D, 0D), scale * 4.7D, age, seed, color,
                        a, false);
            }
            case LIGHT -> {
                core(v, m, center.add(0D, scale * 2.2D, 0D), scale * 1.22D, scale * 1.22D,
                        age, seed, color, a * 0.72F);
                rays(v, m, center.add(0D, scale * 2.2D, 0D), scale * 3.7D, age, seed,
                        color, a, 9, false);
            }
            // Negative turns wind these six helices the other way from most other shapes. Shadow
            // never reaches this point in the glow pass, because drawOne returns first.
            case SHADOW -> {
                for (int i = 0; i < 6; i++) {
                    helix(v, m, center.add(0D, scale * 0.4D, 0D), UP,
                            scale * (1.1D + 0.27D * hash(seed + i)),
                            scale * (5.2D + 1.7D * hash(seed + i + 4D)),
                            -0.75D - i * 0.1D, age, seed + i * 37.9D, color,
                            alpha * 0.51F, scale * 0.24D);
                }
                core(v, m, center.add(0D, scale * 1.6D, 0D), scale * 0.80D, scale * 1.65D,
                        age, seed, color, alpha * 0.72F);
            }
            // Seven petals evenly spaced around the base, with a small core inside. Their hashed
            // reach keeps the flower from looking uniform.
            case HEALING -> {
                for (int i = 0; i < 7; i++) {
                    petal(v, m, center, scale * (2.7D + 0.4D * hash(seed + i)), scale * 4.2D,
                            age, seed + i * 27.2D, i, 7, 1.15D, color, a);
                }
                core(v, m, center.add(0D, scale * 0.95D, 0D), scale * 0.52D, scale * 0.83D,
                        age, seed, color, a * 0.38F);
            }
            case TRANSFORMATION -> {
                core(v, m, center.add(0D, scale * 2.3D, 0D), scale * 0.87D, scale * 2.7D,
                        age, seed, color, a * 0.53F);
                for (int i = 0; i < 7; i++) {
                    petal(v, m, center, scale * 1.55D, scale * 5.9D, age, seed + i * 17.3D,
                            i, 7, 0.34D, color, a * 0.78F);
                }
            }
            // Protection is a single dome of height 4.8 scales, more than twice its radius, so it
            // stands as a tall shell.
            case PROTECTION -> dome(v, m, center, scale * 2.1D, scale * 4.8D, age, seed, color,
                    a * 0.80F, false);
            case RADIATION -> {
                helix(v, m, center, UP, scale * 0.68D, scale * 4.2D, 0.52D, age, seed, color,
                        a * 0.8F, scale * 0.55D);
                dome(v, m, center.add(0D, scale * 4D, 0D), scale * 2.5D, scale * 1.4D, age, seed,
                        color, a * 0.88F, true);
            }
            case SUMMONING -> {
                for (int i = 0; i < 5; i++) {
                    veil(v, m, center, scale * 1.6D, scale * 6.7D, age, seed + i * 31.2D,
                            i, 5, 0.38D, color, a);
                }
            }
            case ARCANE -> {
                for (int i = 0; i < 3; i++) {
                    helix(v, m, center, UP, scale * (0.60D + i * 0.22D), scale * (6.5D + i * 0.8D),
                            (i == 1 ? -1D : 1D) * (1.4D + i * 0.25D), age, seed + i * 41.3D,
                            color, a, scale * (0.13D + i * 0.03D));
                }
                core(v, m, center.add(0D, scale * 2D, 0D), scale * 0.85D, scale * 1.5D,
                        age, seed, color, a * 0.52F);
            }
            // A flattened core circled by four tilted orbits. The orbits widen outward, and their
            // speed is set by each one's index.
            case SPACE -> {
                core(v, m, center.add(0D, scale * 2.2D, 0D), scale * 1.65D, scale * 0.48D,
                        age, seed, color, a * 0.75F);
                for (int i = 0; i < 4; i++) {
                    orbit(v, m, center.add(0D, scale * 2.2D, 0D), scale * (1.7D + i * 0.36D),
                            age, seed + i * 19.7D, color, a, scale * 0.11D, i);
                }
            }
            case TIME -> {
                hourglass(v, m, center.add(0D, scale * 2D, 0D), scale * 1.35D, scale * 5D,
                        age, seed, color, a);
                helix(v, m, center, UP, scale * 1.4D, scale * 5D, 1.1D, age, seed + 91D, color,
                        a * 0.55F, scale * 0.08D);
            }
            case ENHANCEMENT -> {
                core(v, m, center.add(0D, scale * 2.5D, 0D), scale * 1.08D, scale * 2.6D,
                        age, seed, color, a * 0.83F);
                for (int i = 0; i < 5; i++) {
                    petal(v, m, center, scale * (2.1D + 0.2D * hash(seed + i)), scale * 5.5D,
                            age, seed + i * 21.2D, i, 5, 0.72D, color, a * 0.72F);
                }
            }
            case EARTH, WATER, FIRE -> {
                // Handled by their own arrival forms in drawOne.
            }
        }
    }

    private static void otherImpact(VertexConsumer v, Matrix4f m, Vec3 base, Spirit spirit,
                                    double scale, double age, double seed, float alpha,
                                    boolean glow, int bodyColor, double spread, double p) {
        // The glow colour replaces the shaded body colour here, because drawOne passes the body
        // colour to every impact.
        int color = glow ? spirit.glow : bodyColor;
        float a = alpha * (glow ? 0.20F : 0.70F);
        switch (spirit) {
            // The funnel widens with spread and shortens with p, from 4.5 scales tall to 0.8 at
            // age 20. The helices grow outward in the same way.
            case WIND -> {
                skin(v, m, base, UP, scale * (2.2D + spread * 3.4D), scale * (4.5D - p * 3.7D),
                        age, seed, Form.FUNNEL, color, alpha * (glow ? 0.07F : 0.25F), glow);
                for (int i = 0; i < 4; i++) {
                    helix(v, m, base, UP, scale * (1.2D + spread * (2D + i * 0.6D)),
                            scale * (2.5D + hash(seed + i)), 1.2D + i * 0.25D, age,
                            seed + i * 31D, color, a, scale * 0.09D * (1D - p * 0.7D));
                }
            }
            case LIGHTNING -> lightning(v, m, base, scale * (1D + spread * 5.4D), age, seed,
                    color, a, true);
            case NATURE -> branches(v, m, base, scale * (0.6D + spread * 5D), age, seed, color,
                    a, true);
            case LIGHT -> {
                core(v, m, base.add(0D, scale * 0.8D, 0D), scale * (0.35D + spread * 2.1D),
                        scale * (0.35D + spread * 0.8D), age, seed, color, a * 0.47F);
                rays(v, m, base.add(0D, scale * 0.8D, 0D), scale * (0.8D + spread * 5.4D),
                        age, seed, color, a, 13, true);
            }
            // Shadow collapses inward. As spread approaches 1, the helix radius falls from 2.95
            // scales to 0.15 and the core shrinks, and nothing is drawn in the glow pass.
            case SHADOW -> {
                if (glow) {
                    return;
                }
                for (int i = 0; i < 7; i++) {
                    helix(v, m, base, UP, scale * (2.8D * (1D - spread) + 0.15D),
                            scale * (2.1D * (1D - spread) + 0.4D), -0.7D - i * 0.12D, age,
                            seed + i * 37.9D, color, a * 0.8F, scale * 0.18D * (1D - p * 0.8D));
                }
                core(v, m, base.add(0D, scale * 0.3D, 0D), scale * (1.1D - p * 0.9D),
                        scale * (1.6D - p * 1.3D), age, seed, color, a * 0.42F);
            }
            case HEALING -> {
                for (int i = 0; i < 9; i++) {
                    petal(v, m, base, scale * (0.6D + spread * 4D), scale * (1.1D + spread * 2.5D),
                            age, seed + i * 27.2D, i, 9, 1.9D + spread, color, a);
                }
            }
            case TRANSFORMATION -> {
                for (int i = 0; i < 8; i++) {
                    petal(v, m, base, scale * (0.8D + spread * 3.1D), scale * (2.3D + spread * 2.2D),
                            age, seed + i * 17.3D, i, 8, 0.8D + spread * 1.5D, color, a);
                }
            }
            case PROTECTION -> dome(v, m, base, scale * (0.6D + spread * 5D),
                    scale * (0.6D + spread * 2.8D), age, seed, color, a * 0.82F, false);
            case RADIATION -> {
                helix(v, m, base, UP, scale * (0.4D + spread * 0.55D), scale * (1.1D + spread * 2.7D),
                        0.5D, age, seed, color, a, scale * 0.48D);
                dome(v, m, base.add(0D, scale * (1D + spread * 2.1D), 0D),
                        scale * (0.6D + spread * 3.9D), scale * (0.45D + spread * 1.2D), age, seed,
                        color, a * 0.8F, true);
            }
            case SUMMONING -> {
                for (int i = 0; i < 5; i++) {
                    veil(v, m, base, scale * (0.8D + spread * 3.8D), scale * (1.8D + spread * 2.2D),
                            age, seed + i * 31.2D, i, 5, 1.1D + spread, color, a);
                }
            }
            case ARCANE -> {
                for (int i = 0; i < 5; i++) {
                    helix(v, m, base, UP, scale * (0.55D + spread * (1D + i * 0.39D)),
                            scale * (3.2D - p * 2.3D), (i % 2 == 0 ? 1D : -1D) * (1.1D + i * 0.2D),
                            age, seed + i * 41.3D, color, a, scale * 0.16D * (1D - p * 0.6D));
                }
            }
            case SPACE -> {
                core(v, m, base.add(0D, scale * 0.6D, 0D), scale * (0.6D + spread * 2.4D),
                        scale * (0.25D + spread * 0.35D), age, seed, color, a * 0.46F);
                for (int i = 0; i < 5; i++) {
                    orbit(v, m, base.add(0D, scale * 0.6D, 0D),
                            scale * (0.7D + spread * (2.7D + i * 0.4D)), age,
                            seed + i * 19.7D, color, a, scale * 0.11D * (1D - p * 0.55D), i);
                }
            }
            case TIME -> {
                // The hourglass sinks and flattens as p grows. Its seed is shifted by age, so it
                // turns faster than the shared spin alone would make it.
                hourglass(v, m, base.add(0D, scale * (1.8D - p * 1.4D), 0D),
                        scale * (1.2D + spread * 2D), scale * (4.3D - p * 3.7D), age,
                        seed + age * 0.08D, color, a);
                for (int i = 0; i < 2; i++) {
                    helix(v, m, base, UP, scale * (0.6D + spread * (2D + i * 0.6D)),
                            scale * (2.2D - p * 1.5D), i == 0 ? 1.2D : -1.2D, age,
                            seed + i * 73D, color, a * 0.6F, scale * 0.08D);
                }
            }
            case ENHANCEMENT -> {
                core(v, m, base.add(0D, scale * (0.7D + spread * 0.5D), 0D),
                        scale * (0.5D + spread * 2.2D), scale * (0.9D + spread * 2D),
                        age, seed, color, a * 0.54F);
                for (int i = 0; i < 6; i++) {
                    petal(v, m, base, scale * (1D + spread * 3.3D), scale * (1.8D + spread * 2D),
                            age, seed + i * 21.2D, i, 6, 1.35D + spread, color, a);
                }
            }
            case EARTH -> {
                if (glow) {
                    return;
                }
                // Eleven rocks are thrown outward. Their height follows sin(π p), so they rise
                // until age 10 and are back near the ground by age 20, while shrinking by up to
                // 70%. This case uses the raw alpha rather than a.
                for (int i = 0; i < 11; i++) {
                    double s = seed + i * 31.3D;
                    double travel = scale * (0.4D + spread * (1.5D + hash(s) * 3.3D));
                    double angle = s + age * noise(s + 4D) * 0.017D;
                    Vec3 at = base.add(Math.cos(angle) * travel,
                            scale * (0.25D + Math.sin(Math.PI * p) * (1.4D + hash(s + 2D) * 2.8D)),
                            Math.sin(angle) * travel);
                    rock(v, m, at, scale * (0.23D + 0.42D * hash(s + 9D)) * (1D - p * 0.7D),
                            age * (0.07D + hash(s) * 0.08D) + s, color,
                            alpha * (float) (1D - p * 0.52D), s);
                }
            }
            default -> {
                // Fire and water have their own impact forms.
            }
        }
    }

    private static void core(VertexConsumer v, Matrix4f m, Vec3 center, double radius,
                             double height, double age, double seed, int color, float alpha) {
        // A 12 by 24 grid, emitted in the same four-corner quad order as the other grid shapes.
        int rows = 12;
        int faces = 24;
        for (int row = 0; row < rows; row++) {
            for (int face = 0; face < faces; face++) {
                coreVertex(v, m, center, radius, height, age, seed, color, alpha,
                        row, face, rows, faces);
                coreVertex(v, m, center, radius, height, age, seed, color, alpha,
                        row + 1, face, rows, faces);
                coreVertex(v, m, center, radius, height, age, seed, color, alpha,
                        row + 1, face + 1, rows, faces);
                coreVertex(v, m, center, radius, height, age, seed, color, alpha,
                        row, face + 1, rows, faces);
            }
        }
    }

    private static void coreVertex(VertexConsumer v, Matrix4f m, Vec3 center, double radius,
                                   double height, double age, double seed, int color, float alpha,
                                   int row, int face, int rows, int faces) {
        double t = (double) row / rows;
        double u = (double) face / faces;
        // polar runs from the top pole to the bottom pole, so the shape spans from +height to
        // -height around center, with the horizontal radius widest at the middle.
        double polar = t * Math.PI;
        double angle = u * Math.PI * 2D + seed + age * 0.035D;
        double ripple = 1D + 0.12D * Math.sin(angle * 3D + polar * 4D + age * 0.023D) * Math.sin(polar)
                + 0.06D * Math.sin(angle * 5D - polar * 7D - age * 0.031D + seed) * Math.sin(polar);
        double r = radius * Math.sin(polar) * ripple;
        // The depth axis is squashed to between 80% and 100%, chosen by the seed, so the cores are
        // not perfectly round.
        Vec3 at = center.add(Math.cos(angle) * r, Math.cos(polar) * height * ripple,
                Math.sin(angle) * r * (0.8D + 0.2D * hash(seed + 9D)));
        int tint = FireGeometry.tint(color,
                0.72D + 0.28D * (0.5D + 0.5D * Math.cos(angle - 1.1D)));
        FireGeometry.vertex(v, m, at, (float) (u * 2D - age * 0.013D),
                (float) (t * 2D - age * 0.027D), tint, near(alpha, at));
    }

    private static void helix(VertexConsumer v, Matrix4f m, Vec3 base, Vec3 axis, double radius,
                              double height, double turns, double age, double seed, int color,
                              float alpha, double width) {
        // Nothing is drawn for zero or negative width or height. Impact callers pass widths that
        // shrink with p, and this guard keeps those from drawing inverted tubes.
        if (width <= 0D || height <= 0D) {
            return;
        }
        Vec3 side = FireGeometry.perpendicular(axis);
        Vec3 across = axis.cross(side);
        int rows = 16;
        int faces = 7;
        for (int row = 0; row < rows; row++) {
            for (int face = 0; face < faces; face++) {
                helixVertex(v, m, base, axis, side, across, radius, height, turns, age, seed,
                        color, alpha, width, row, face, rows, faces);
                helixVertex(v, m, base, axis, side, across, radius, height, turns, age, seed,
                        color, alpha, width, row + 1, face, rows, faces);
                helixVertex(v, m, base, axis, side, across, radius, height, turns, age, seed,
                        color, alpha, width, row + 1, face + 1, rows, faces);
                helixVertex(v, m, base, axis, side, across, radius, height, turns, age, seed,
                        color, alpha, width, row, face + 1, rows, faces);
            }
        }
    }

    private static void helixVertex(VertexConsumer v, Matrix4f m, Vec3 base, Vec3 axis, Vec3 side,
                                    Vec3 across, double radius, double height, double turns,
                                    double age, double seed, int color, float alpha, double width,
                                    int row, int face, int rows, int faces) {
        double t = (double) row / rows;
        double u = (double) face / faces;
        // The spine winds turns full circles over the height; a negative value reverses the
        // winding. It also turns slowly with age at a hashed rate, so neighbouring helices drift
        // apart.
        double spin = seed + turns * Math.PI * 2D * t
                + age * (0.022D + 0.014D * hash(seed + 7D));
        // The spine's distance from the axis is 0.2 of radius at the ends and the full radius at
        // mid-height, with a small wobble, so the helix bulges in the middle.
        double drift = radius * (0.2D + 0.8D * Math.sin(Math.PI * t))
                * (1D + 0.08D * Math.sin(t * 19D + seed * 2D + age * 0.13D));
        Vec3 center = base.add(axis.scale(t * height))
                .add(side.scale(Math.cos(spin) * drift)).add(across.scale(Math.sin(spin) * drift));
        double a = u * Math.PI * 2D;
        // The tube's thickness follows sin(π t) raised to 0.55, which pinches it to a point at
        // both ends. Together with the end fade this hides the open ends.
        double taper = Math.pow(Math.sin(Math.PI * t), 0.55D)
                * (0.9D + 0.1D * Math.sin(t * 11D + seed));
        Vec3 at = center.add(side.scale(Math.cos(a) * width * taper))
                .add(across.scale(Math.sin(a) * width * taper));
        double end = smooth(t / 0.08D) * smooth((1D - t) / 0.13D);
        FireGeometry.vertex(v, m, at, (float) (u + age * 0.007D),
                (float) (t * 2D - age * 0.018D),
                FireGeometry.tint(color, 0.7D + 0.3D * (0.5D + 0.5D * Math.cos(a))),
                near((float) (alpha * end), at));
    }

    private static void petal(VertexConsumer v, Matrix4f m, Vec3 base, double reach, double height,
                              double age, double seed, int index, int count, double opening,
                              int color, float alpha) {
        int rows = 9;
        int faces = 6;
        // Petals are evenly spaced by index over count. The whole ring also turns slowly with age
        // at a hashed rate.
        double angle = Math.TAU * index / count + seed * 0.035D
                + age * (0.004D + 0.003D * hash(seed + 1D));
        // out points from the base toward the petal and side across it. Both lie flat, so a
        // petal's lift comes only from the vertical term in petalVertex.
        Vec3 out = new Vec3(Math.cos(angle), 0D, Math.sin(angle));
        Vec3 side = new Vec3(-Math.sin(angle), 0D, Math.cos(angle));
        for (int row = 0; row < rows; row++) {
            for (int face = 0; face < faces; face++) {
                petalVertex(v, m, base, out, side, reach, height, age, seed, opening, color, alpha,
                        row, face, rows, faces);
                petalVertex(v, m, base, out, side, reach, height, age, seed, opening, color, alpha,
                        row + 1, face, rows, faces);
                petalVertex(v, m, base, out, side, reach, height, age, seed, opening, color, alpha,
                        row + 1, face + 1, rows, faces);
                petalVertex(v, m, base, out, side, reach, height, age, seed, opening, color, alpha,
                        row, face + 1, rows, faces);
            }
        }
    }

    private static void petalVertex(VertexConsumer v, Matrix4f m, Vec3 base, Vec3 out, Vec3 side,
                                    double reach, double height, double age, double seed,
                                    double opening, int color, float alpha, int row, int face,
                                    int rows, int faces) {
        double t = (double) row / rows;
        // w runs from -1 on one edge of the petal to +1 on the other. t runs from base to tip.
        double w = ((double) face / faces) * 2D - 1D;
        double curl = Math.sin(t * Math.PI) * (0.13D + 0.07D * Math.sin(age * 0.04D + seed));
        // The outward reach grows with t squared times opening, so larger opening values bend the
        // petal outward more toward its tip. For example, with opening 1 at t = 1 the curl term is
        // 0 and the reach is 0.55 times reach.
        double radial = reach * (t * t * opening * 0.55D + curl);
        double lift = height * t * (1D - 0.21D * opening * t)
                + Math.sin(t * 7D + age * 0.045D + seed) * height * 0.025D;
        double breadth = reach * 0.27D * Math.pow(Math.sin(Math.PI * t), 0.8D)
                * (1D + 0.18D * noise(seed + t * 6D));
        // The term (1 - w²) raises the middle of the petal above its edges, giving it a spine.
        // edge then fades the outer 24% of the width on each side.
        Vec3 at = base.add(out.scale(radial)).add(side.scale(w * breadth))
                .add(0D, lift + (1D - w * w) * reach * 0.08D * Math.sin(Math.PI * t), 0D);
        double edge = smooth((1D - Math.abs(w)) / 0.24D);
        double end = smooth(t / 0.08D) * smooth((1D - t) / 0.15D);
        FireGeometry.vertex(v, m, at, (float) ((double) face / faces),
                (float) (t * 2D - age * 0.014D),
                FireGeometry.tint(color, 0.68D + 0.32D * (1D - Math.abs(w))),
                near((float) (alpha * edge * end), at));
    }

    private static void veil(VertexConsumer v, Matrix4f m, Vec3 base, double radius, double height,
                             double age, double seed, int index, int count, double opening,
                             int color, float alpha) {
        int rows = 12;
        int faces = 6;
        double angle = Math.TAU * index / count + seed * 0.017D;
        for (int row = 0; row < rows; row++) {
            for (int face = 0; face < faces; face++) {
                veilVertex(v, m, base, radius, height, age, seed, angle, opening, color, alpha,
                        row, face, rows, faces);
                veilVertex(v, m, base, radius, height, age, seed, angle, opening, color, alpha,
                        row + 1, face, rows, faces);
                veilVertex(v, m, base, radius, height, age, seed, angle, opening, color, alpha,
                        row + 1, face + 1, rows, faces);
                veilVertex(v, m, base, radius, height, age, seed, angle, opening, color, alpha,
                        row, face + 1, rows, faces);
            }
        }
    }

    private static void veilVertex(VertexConsumer v, Matrix4f m, Vec3 base, double radius,
                                   double height, double age, double seed, double angle,
                                   double opening, int color, float alpha, int row, int face,
                                   int rows, int faces) {
        double t = (double) row / rows;
        double w = ((double) face / faces) * 2D - 1D;
        // The strip twists around the base as it rises: opening adds angle above 45% of the height
        // and subtracts it below. A slow drift with age and a small sine waver are added on top.
        double swirl = angle + opening * (t - 0.45D) * 0.47D
                + age * (0.005D + 0.002D * hash(seed))
                + Math.sin(t * 6D + seed + age * 0.025D) * 0.12D;
        // The radius swells at mid-height and flares outward near the top by an amount set by
        // opening.
        double r = radius * (0.65D + 0.32D * Math.sin(Math.PI * t))
                + radius * opening * t * t * 0.42D;
        double width = radius * 0.40D * Math.pow(Math.sin(Math.PI * t), 0.7D);
        Vec3 radial = new Vec3(Math.cos(swirl), 0D, Math.sin(swirl));
        Vec3 tangent = new Vec3(-Math.sin(swirl), 0D, Math.cos(swirl));
        Vec3 at = base.add(radial.scale(r)).add(tangent.scale(w * width))
                .add(0D, t * height + (1D - w * w) * radius * 0.16D * Math.sin(Math.PI * t), 0D);
        double edge = smooth((1D - Math.abs(w)) / 0.2D);
        double end = smooth(t / 0.08D) * smooth((1D - t) / 0.16D);
        FireGeometry.vertex(v, m, at, (float) ((double) face / faces + age * 0.007D),
                (float) (t * 2D - age * 0.02D),
                FireGeometry.tint(color, 0.7D + 0.3D * (1D - Math.abs(w))),
                near((float) (alpha * edge * end), at));
    }

    private static void rays(VertexConsumer v, Matrix4f m, Vec3 center, double length, double age,
                             double seed, int color, float alpha, int count, boolean flat) {
        for (int i = 0; i < count; i++) {
            double s = seed + i * 38.51D;
            double angle = Math.TAU * i / count + noise(s) * 0.22D;
            // Flat rays stay just above the horizontal, tilted 0.16 to 0.54. Other rays tilt
            // between -0.45 and 1.1, so some point downward.
            double tilt = flat ? 0.16D + hash(s + 4D) * 0.38D : -0.45D + hash(s + 4D) * 1.55D;
            Vec3 axis = new Vec3(Math.cos(angle), tilt, Math.sin(angle)).normalize();
            // Each ray is a jagged path 0.65 to 1.15 of the given length, with a thickness of 4.7%
            // of the length.
            branchPath(v, m, center, axis, length * (0.65D + 0.5D * hash(s + 9D)),
                    length * 0.047D, age, s, color, alpha * (float) (0.65D + 0.35D * hash(s + 11D)), 0.11D);
        }
    }

    private static void lightning(VertexConsumer v, Matrix4f m, Vec3 base, double length,
                                  double age, double seed, int color, float alpha, boolean ground) {
        if (ground) {
            // At ground level, eight bolts leave 45 degrees apart, with a little jitter, lifted
            // 0.15 blocks and tilted only slightly upward.
            for (int i = 0; i < 8; i++) {
                double s = seed + i * 47.83D;
                double angle = Math.PI * i / 4D + noise(s) * 0.30D;
                Vec3 axis = new Vec3(Math.cos(angle), 0.06D + hash(s + 9D) * 0.25D,
                        Math.sin(angle)).normalize();
                branchPath(v, m, base.add(0D, 0.15D, 0D), axis, length * (0.58D + 0.55D * hash(s + 7D)),
                        length * 0.031D, age, s, color, alpha, 0.19D);
            }
            return;
        }
        // In the air there is a vertical trunk, plus five side bolts starting from 20% to 76% of
        // its height.
        branchPath(v, m, base, UP, length, length * 0.061D, age, seed, color, alpha, 0.16D);
        for (int i = 0; i < 5; i++) {
            double s = seed + i * 29.73D;
            double t = 0.2D + i * 0.14D;
            double angle = s;
            Vec3 origin = base.add(noise(s + 2D) * length * 0.025D, length * t,
                    noise(s + 3D) * length * 0.025D);
            Vec3 axis = new Vec3(Math.cos(angle), 0.38D + hash(s + 9D) * 0.65D,
                    Math.sin(angle)).normalize();
            branchPath(v, m, origin, axis, length * (0.13D + 0.19D * hash(s + 5D)),
                    length * 0.021D, age, s, color, alpha * 0.73F, 0.20D);
        }
    }

    private static void branches(VertexConsumer v, Matrix4f m, Vec3 base, double length,
                                 double age, double seed, int color, float alpha, boolean ground) {
        // A trunk is drawn only in the air. On the ground, all seven branches start at the base
        // and stay low.
        if (!ground) {
            branchPath(v, m, base, UP, length * 0.72D, length * 0.082D, age, seed, color, alpha, 0.18D);
        }
        for (int i = 0; i < 7; i++) {
            double s = seed + i * 33.97D;
            double angle = Math.TAU * i / 7D + noise(s) * 0.21D;
            Vec3 axis = new Vec3(Math.cos(angle), ground ? 0.12D + hash(s + 7D) * 0.25D
                    : 0.45D + hash(s + 7D) * 0.68D, Math.sin(angle)).normalize();
            Vec3 origin = ground ? base : base.add(0D, length * (0.12D + 0.53D * hash(s + 11D)), 0D);
            branchPath(v, m, origin, axis, length * (0.4D + 0.43D * hash(s + 3D)),
                    length * 0.052D, age, s, color, alpha * 0.9F, 0.24D);
        }
    }

    /**
     * The path is seven tube segments, each running from the previous point to the next one.
     */
    private static void branchPath(VertexConsumer v, Matrix4f m, Vec3 base, Vec3 axis, double length,
                                   double radius, double age, double seed, int color, float alpha,
                                   double jitter) {
        Vec3 side = FireGeometry.perpendicular(axis);
        Vec3 across = axis.cross(side);
        Vec3 previous = base;
        int segments = 7;
        for (int i = 1; i <= segments; i++) {
            double t = (double) i / segments;
            // Every offset is multiplied by t, so the path starts exactly at base and strays more
            // the farther it goes. jitter sets how far.
            double wander = Math.sin(t * 15D + seed + age * 0.04D) * jitter * length * t;
            Vec3 at = base.add(axis.scale(length * t))
                    .add(side.scale(wander + noise(seed + i * 13D) * jitter * length * 0.22D * t))
                    .add(across.scale(Math.cos(t * 19D + seed * 0.7D + age * 0.03D) * jitter * length * 0.55D * t));
            // The radius tapers to 18% at the tip. The UV coordinate advances a third of a unit
            // per segment.
            double taper = 1D - t * 0.82D;
            FireGeometry.tube(v, m, previous, at, radius * taper, seed + i * 0.2D, color,
                    near(alpha * (float) (smooth(t / 0.08D) * smooth((1D - t) / 0.13D)), at),
                    7, (float) ((i - 1) / 3D), (float) (i / 3D));
            previous = at;
        }
    }

    private static void dome(VertexConsumer v, Matrix4f m, Vec3 base, double radius, double height,
                             double age, double seed, int color, float alpha, boolean cap) {
        int rows = 12;
        int faces = 24;
        for (int row = 0; row < rows; row++) {
            for (int face = 0; face < faces; face++) {
                domeVertex(v, m, base, radius, height, age, seed, color, alpha, cap,
                        row, face, rows, faces);
                domeVertex(v, m, base, radius, height, age, seed, color, alpha, cap,
                        row + 1, face, rows, faces);
                domeVertex(v, m, base, radius, height, age, seed, color, alpha, cap,
                        row + 1, face + 1, rows, faces);
                domeVertex(v, m, base, radius, height, age, seed, color, alpha, cap,
                        row, face + 1, rows, faces);
            }
        }
    }

    private static void domeVertex(VertexConsumer v, Matrix4f m, Vec3 base, double radius,
                                   double height, double age, double seed, int color, float alpha,
                                   boolean cap, int row, int face, int rows, int faces) {
        double t = (double) row / rows;
        double u = (double) face / faces;
        double angle = u * Math.PI * 2D;
        double irregular = 1D + 0.07D * Math.sin(angle * 5D + seed + age * 0.04D)
                + 0.045D * Math.sin(angle * 9D - seed * 0.4D + age * 0.027D);
        // t runs from the centre (0) to the rim (1). For a plain dome, y = height × √(1 - t²)
        // gives an elliptical shell. For a cap, at t = 1 the radius flares to 1.24 times radius
        // and y falls to 0.32 times height, leaving an overhanging mushroom top.
        double r = radius * t * irregular * (cap ? 1D + 0.24D * t : 1D);
        double y = height * (cap
                ? 1D - 0.68D * t + Math.sin(t * Math.PI) * 0.11D
                : Math.sqrt(Math.max(0D, 1D - t * t)));
        Vec3 at = base.add(Math.cos(angle) * r, y, Math.sin(angle) * r);
        // Alpha fades at the centre and at the rim, so neither the top point nor the open edge
        // shows.
        double fade = smooth(t / 0.08D) * smooth((1D - t) / 0.14D);
        FireGeometry.vertex(v, m, at, (float) (u * 2D + age * 0.006D),
                (float) (t * 1.5D - age * 0.014D),
                FireGeometry.tint(color, 0.66D + 0.34D * (1D - t)),
                near((float) (alpha * fade), at));
    }

    private static void orbit(VertexConsumer v, Matrix4f m, Vec3 center, double radius, double age,
                              double seed, int color, float alpha, double width, int index) {
        // previous starts as null so that the first of the 25 points only sets a starting point.
        // Points 1 to 24 each close one tube segment.
        Vec3 previous = null;
        for (int i = 0; i <= 24; i++) {
            double t = i / 24D;
            // The loop is an ellipse, 73% as deep as it is wide, with a vertical wobble. Each
            // index turns at its own speed.
            double angle = t * Math.PI * 2D + seed * 0.09D + age * (0.012D + 0.004D * index);
            double r = radius * (1D + 0.1D * Math.sin(angle * 3D + seed + index));
            Vec3 at = center.add(Math.cos(angle) * r,
                    Math.sin(angle * (1.8D + index * 0.2D) + seed) * radius * 0.35D,
                    Math.sin(angle) * r * 0.73D);
            if (previous != null) {
                FireGeometry.tube(v, m, previous, at, width * (0.75D + 0.25D * Math.sin(t * Math.PI)),
                        seed + i * 0.1D, color,
                        near(alpha * (float) (smooth(t / 0.08D) * smooth((1D - t) / 0.08D)), at),
                        6, (float) ((i - 1) / 8D), (float) (i / 8D));
            }
            previous = at;
        }
    }

    private static void hourglass(VertexConsumer v, Matrix4f m, Vec3 center, double radius,
                                  double height, double age, double seed, int color, float alpha) {
        int rows = 18;
        int faces = 20;
        for (int row = 0; row < rows; row++) {
            for (int face = 0; face < faces; face++) {
                hourglassVertex(v, m, center, radius, height, age, seed, color, alpha,
                        row, face, rows, faces);
                hourglassVertex(v, m, center, radius, height, age, seed, color, alpha,
                        row + 1, face, rows, faces);
                hourglassVertex(v, m, center, radius, height, age, seed, color, alpha,
                        row + 1, face + 1, rows, faces);
                hourglassVertex(v, m, center, radius, height, age, seed, color, alpha,
                        row, face + 1, rows, faces);
            }
        }
    }

    private static void hourglassVertex(VertexConsumer v, Matrix4f m, Vec3 center, double radius,
                                        double height, double age, double seed, int color,
                                        float alpha, int row, int face, int rows, int faces) {
        double t = (double) row / rows;
        double u = (double) face / faces;
        // The upper and lower halves of the hourglass turn in opposite directions as age advances.
        double angle = u * Math.PI * 2D + age * 0.017D * (t < 0.5D ? 1D : -1D) + seed;
        // The waist factor is 0.16 at the middle and 1 at the ends; at t = 0.25 it is 0.16 + 0.84
        // × 0.5^0.7 ≈ 0.68. The sin term raised to 0.33 then closes both ends.
        double waist = 0.16D + 0.84D * Math.pow(Math.abs(t * 2D - 1D), 0.7D);
        double r = radius * waist * Math.pow(Math.sin(Math.PI * t), 0.33D)
                * (1D + 0.07D * Math.sin(angle * 4D + t * 15D + seed));
        Vec3 at = center.add(Math.cos(angle) * r, (t - 0.5D) * height, Math.sin(angle) * r);
        double end = smooth(t / 0.06D) * smooth((1D - t) / 0.06D);
        FireGeometry.vertex(v, m, at, (float) (u * 2D + age * 0.01D),
                (float) (t * 3D - age * 0.02D),
                FireGeometry.tint(color, 0.68D + 0.32D * Math.abs(t * 2D - 1D)),
                near((float) (alpha * end), at));
    }

    /** A ring of water spreading from the impact point, its rim lifting and then settling. */
    private static void splash(VertexConsumer v, Matrix4f m, Vec3 base, double scale,
                               double spread, double age, double seed, float alpha, boolean glow) {
        // Seven rings from centre to rim, each with 48 sides, so the ripple along the rim stays
        // smooth.
        int rows = 7;
        int sides = 48;
        for (int row = 0; row < rows; row++) {
            for (int side = 0; side < sides; side++) {
                splashVertex(v, m, base, scale, spread, age, seed, alpha, glow,
                        row, side, rows, sides);
                splashVertex(v, m, base, scale, spread, age, seed, alpha, glow,
                        row + 1, side, rows, sides);
                splashVertex(v, m, base, scale, spread, age, seed, alpha, glow,
                        row + 1, side + 1, rows, sides);
                splashVertex(v, m, base, scale, spread, age, seed, alpha, glow,
                        row, side + 1, rows, sides);
            }
        }
    }

    private static void splashVertex(VertexConsumer v, Matrix4f m, Vec3 base, double scale,
                                     double spread, double age, double seed, float alpha,
                                     boolean glow, int row, int side, int rows, int sides) {
        double t = (double) row / rows;
        double u = (double) side / sides;
        double a = u * Math.PI * 2D;
        // The ring spreads from 0.25 scale at the centre to a rim between 1.65 and 6.45 scales as
        // spread goes from 0 to 1, with a wavy outline.
        double r = scale * (0.25D + t * (1.4D + spread * 4.8D))
                * (1D + 0.07D * Math.sin(a * 5D + seed) + 0.04D * Math.sin(a * 9D - seed));
        double tip = 0.8D + 0.28D * Math.sin(a * 7D + seed) + 0.17D * Math.sin(a * 11D - seed * 1.7D);
        // Only the outer rows lift, because of t raised to 2.6. The lift is multiplied by 1 -
        // spread, so the rim rises early and is flat again by the time spread reaches 1.
        double lift = Math.pow(t, 2.6D) * scale * (1D - spread) * 5.5D * tip;
        Vec3 at = base.add(Math.cos(a) * r, 0.08D + lift, Math.sin(a) * r);
        // The colour blends from deep blue at the centre toward a pale rim, by at most 80%.
        int color = FireGeometry.lerp(0x00237CAB, 0x00E2FFFF, Math.pow(t, 4D) * 0.8D);
        double edge = smooth((1D - t) / 0.075D);
        double center = smooth(t / 0.12D);
        // In the glow pass, t cubed limits the glow to the rim.
        double foam = glow ? Math.pow(t, 3D) : 1D;
        FireGeometry.vertex(v, m, at, (float) (u * 3D + age * 0.008D),
                (float) (t * 2D - age * 0.047D), color,
                near((float) (alpha * edge * center * foam), at));
    }

    /** Fades out geometry that comes within a few blocks of the camera. */
    private static float near(float alpha, Vec3 at) {
        // at is relative to the camera, so its length is the distance from the viewer. Alpha is
        // zero within 0.5 blocks and full beyond 3; at 1.75 blocks it is halved. This keeps shapes
        // from filling the screen when the camera is inside them.
        return (float) (alpha * smooth((at.length() - 0.5D) / 2.5D));
    }

    /** Darkens a colour by the block and sky light at a position. */
    private static int shade(int color, Vec3 at) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return color;
        }
        int light = LevelRenderer.getLightColor(level, BlockPos.containing(at));
        // Whichever is brighter wins: block light, or sky light weighted by the level's sky
        // factor. The tint factor goes from 0.48 in full darkness to 1.0 in full light.
        double lit = Math.max(LightTexture.block(light) / 15D,
                LightTexture.sky(light) / 15D * level.getSkyDarken(1F));
        return FireGeometry.tint(color, 0.48D + 0.52D * lit);
    }

    /**
     * A clamped smoothstep: inputs at or below 0 give 0, inputs at or above 1 give 1, and
     * smooth(0.25) = 0.15625. Nearly every fade in this file is built from it.
     */
    private static double smooth(double t) {
        t = Math.clamp(t, 0D, 1D);
        return t * t * (3D - 2D * t);
    }

    /**
     * Combines the two halves of the UUID, keeps the low 28 bits and scales them to a value
     * between 0 and about 8321.5. Each ritual therefore gets a fixed phase for all its hashes and
     * angles.
     */
    private static double seed(UUID id) {
        return ((id.getMostSignificantBits() ^ id.getLeastSignificantBits()) & 0x0FFFFFFFL)
                * 0.000031D;
    }

    /**
     * Returns the fractional part of a large scaled sine, a value in [0, 1) that changes sharply
     * with its input. Callers offset the seed by different constants to get separate values from
     * it.
     */
    private static double hash(double value) {
        double x = Math.sin(value * 127.1D + 78.233D) * 43758.5453D;
        return x - Math.floor(x);
    }

    private static double noise(double value) {
        // Maps hash to the range [-1, 1) for offsets in both directions.
        return hash(value) * 2D - 1D;
    }

    /**
     * Each spirit has a body colour, shaded by level light in the body pass, and a glow colour
     * used unshaded in the glow pass.
     */
    private enum Spirit {
        ARCANE(0x007846C7, 0x00D9B5FF),
        EARTH(0x00D4C7AC, 0x00E4D49B),
        ENHANCEMENT(0x00DA8E40, 0x00FFECC0),
        FIRE(0x00783523, 0x00FFD286),
        HEALING(0x0061B789, 0x00E0FFD4),
        LIGHT(0x00E9DBA2, 0x00FFFFFF),
        LIGHTNING(0x007291C7, 0x00E7F1FF),
        NATURE(0x00487E40, 0x00C3F17B),
        PROTECTION(0x00577BA7, 0x00E5F5FF),
        RADIATION(0x007C992F, 0x00E2EF9B),
        SHADOW(0x0008080D, 0x00292330),
        SPACE(0x00211735, 0x00AD8DC7),
        SUMMONING(0x009556AA, 0x00FFD2EF),
        TIME(0x00B3924E, 0x00FFEDBC),
        TRANSFORMATION(0x00B85BAD, 0x00FFC6ED),
        WATER(0x00217BB0, 0x00D5F6FF),
        WIND(0x008FA6A6, 0x00E1F4ED);

        final int body;
        final int glow;

        Spirit(int body, int glow) {
            this.body = body;
            this.glow = glow;
        }

        /**
         * Matches names case-insensitively. A null or unknown name falls back to FIRE, so every
         * event draws as some spirit.
         */
        static Spirit of(String name) {
            if (name != null) {
                for (Spirit spirit : values()) {
                    if (spirit.name().equalsIgnoreCase(name)) {
                        return spirit;
                    }
                }
            }
            return FIRE;
        }

        /**
         * Water and wind share the flowing material, and several spirits share the vapour
         * material. Every spirit not named in the switch falls through to ENERGY.
         */
        RenderType material() {
            return switch (this) {
                case FIRE -> ROCK;
                case EARTH -> EARTH_ROCK;
                case WATER, WIND -> FLOW;
                case HEALING, SHADOW, SUMMONING, TRANSFORMATION, NATURE, RADIATION -> VAPOR;
                default -> ENERGY;
            };
        }
    }
}
