/*
 * Draws a bulwark shield effect in one of five forms, chosen by the frame's part number: forming
 * or held dome, impact ripple, shatter, outward wave, and mend motes. passes() reports which
 * render passes each form uses, frame() adds one camera shake per effect id for shatter and wave,
 * and tick() spawns particles, while draw() sends each pass to the matching routine. The dome's
 * cells come from a ShieldMesh sized by cellsFor(); cells found inside solid blocks are skipped
 * using a static cache keyed by effect id. Each cell is written through the instance's scratch
 * arrays, which cell() fills and then emits at once. While charging, the only thing drawn is a
 * glow at the caster's hand in pass 13.
 */
package dev.arcana.magic.arts.client.bulwark;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;
import dev.arcana.magic.client.ShieldMesh;
import dev.arcana.magic.rebirth.client.RebirthGeometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client visuals for the bulwark shield: a dome of hex cells that builds up from the ground, shows
 * cracks as its integrity drops and glows mint while held, plus the ripple, shatter, wave and mend
 * effects that belong to it.
 */
public final class BulwarkLook implements ArtsLook {
    /**
     * Packed RGB colours; color() blends BASE, AMBER and RED by integrity, and a mending dome is
     * tinted towards MINT.
     */
    static final int BASE = 0x86cfff, PALE = 0xe8f8ff, AMBER = 0xffb347, RED = 0xff5a4a, MINT = 0x9bf07b;
    static final int DEEP = 0x1d4e86, NAVY = 0x10284a;

    /**
     * CU, CV is the hex centre in texture space and HR its radius; HU, HV get the six corner
     * coordinates in the static block below.
     */
    static final float CU = 0.4921875f, CV = 0.4234375f, HR = 0.14375f;
    static final float[] HU = new float[6], HV = new float[6];
    static {
        // Corner k sits at angle -90 + 60k degrees, so corner 0 has HU = CU and HV = CV - HR =
        // 0.2796875, and each following corner is 60 degrees further round.
        for (int k = 0; k < 6; k++) {
            double a = Math.toRadians(-90 + 60 * k);
            HU[k] = CU + HR * (float) Math.cos(a);
            HV[k] = CV + HR * (float) Math.sin(a);
        }
    }

    /** Ticks during which a forming dome spawns its rising particles. */
    static final int RISE = 10;

    /**
     * Used as the ground-ring normal and as the reference axis for the sideways vector in hand().
     */
    static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Scratch slots for one cell: slot 0 is the centre, slots 1 to 6 are the corners, and slot 7
     * closes a pentagon; pa holds alpha and tu, tv hold texture coordinates.
     */
    private final double[] px = new double[8], py = new double[8], pz = new double[8], pa = new double[8];
    private final float[] tu = new float[8], tv = new float[8];

    /**
     * Static, so every instance shares it; buried() prunes it once it holds more than 32 entries.
     */
    private static final Map<UUID, Buried> BURIED = new HashMap<>();

    @Override
    public int passes(ArtsFrame f) {
        if (f.charging()) return ArtsGeometry.mask(13);
        return switch (f.part()) {
            case 0 -> ArtsGeometry.mask(7, 15, 16, 14, 13);
            case 1 -> ArtsGeometry.mask(16, 14, 13);
            case 2 -> ArtsGeometry.mask(1, 14, 20, 13);
            case 3 -> ArtsGeometry.mask(0, 14, 13);
            case 4 -> ArtsGeometry.mask(14, 13);
            default -> 0;
        };
    }

    @Override
    public void frame(ArtsFrame f) {
        // The played/mark pair makes each shake fire once per effect id, however many frames the
        // part lasts.
        if (f.charging()) return;
        // Shatter and wave each shake the camera once.
        if (f.part() == 2 && !ArtsPhoton.played(f.e.id(), "shatter")) {
            ArtsPhoton.mark(f.e.id(), "shatter");
            ArtsShake.add(f.world(f.origin), 0.25f, f.e.radius() + 8.0, 8);
        } else if (f.part() == 3 && !ArtsPhoton.played(f.e.id(), "wave")) {
            ArtsPhoton.mark(f.e.id(), "wave");
            ArtsShake.add(f.world(f.origin), 0.45f, f.e.radius() + 10.0, 12);
        }
    }

    @Override
    public void tick(ArtsFrame f) {
        // With no level loaded nothing is spawned; parts other than 0, 2 and 3 spawn nothing.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || f.charging()) return;
        RandomSource r = level.random;
        Vec3 c = f.world(f.origin);
        double R = f.e.radius();
        switch (f.part()) {
            case 0 -> {
                // While the dome forms, sparks rise from a ring on the ground that grows to its radius.
                if (f.ending || f.age > RISE) break;
                for (int i = 0; i < 4; i++) {
                    double a = r.nextDouble() * Math.PI * 2;
                    double rr = R * Math.min(1.0, f.age / 6.0) * (0.9 + 0.1 * r.nextDouble());
                    double x = c.x + Math.cos(a) * rr, z = c.z + Math.sin(a) * rr;
                    level.addParticle(ParticleTypes.END_ROD, x, ArtsGeometry.ground(x, c.y + 1, z) + 0.1, z,
                            0, 0.05 + r.nextDouble() * 0.08, 0);
                }
            }
            case 2 -> {
                // Returning once age passes 1.5 limits the burst to the earliest ticks of the
                // part.
                if (f.age > 1.5) return;
                BlockParticleOption shards = new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState());
                // Glass shards burst from points on the sphere above the ground.
                double low = lowest(c, R);
                for (int i = 0; i < 40; i++) {
                    double a = r.nextDouble() * Math.PI * 2;
                    // k is a height on the unit sphere, uniform between the floor height and 0.95,
                    // and h is the horizontal radius at that height; with low = -0.25, shards
                    // spawn from just above the floor up to near the crown.
                    double k = low + (0.95 - low) * r.nextDouble(), h = Math.sqrt(1 - k * k);
                    level.addParticle(shards, c.x + Math.cos(a) * h * R, c.y + k * R, c.z + Math.sin(a) * h * R,
                            Math.cos(a) * 0.2, 0.1, Math.sin(a) * 0.2);
                }
            }
            case 3 -> {
                // As with the shatter burst, the puffs appear only while age is at most 1.5.
                if (f.age > 1.5) return;
                // Dust puffs pushed outwards from the wave's starting radius.
                double from = f.e.vector().x;
                for (int i = 0; i < 24; i++) {
                    double a = r.nextDouble() * Math.PI * 2;
                    double x = c.x + Math.cos(a) * from, z = c.z + Math.sin(a) * from;
                    level.addParticle(ParticleTypes.POOF, x, ArtsGeometry.ground(x, c.y + 1, z) + 0.2, z,
                            Math.cos(a) * 0.35, 0.04, Math.sin(a) * 0.35);
                }
            }
            default -> { }
        }
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // While charging, the hand glow is smaller in first person (0.16) than in third person
        // (0.28), because in first person the hand point sits close to the camera.
        if (f.charging()) {
            if (f.owner != null && pass == 13)
                ArtsGeometry.glow(v, m, f.rotation, hand(f, f.owner),
                        firstPerson(f.owner) ? 0.16 : 0.28, BASE, 0.55 * f.presence);
            return;
        }
        switch (f.part()) {
            case 0 -> drawDome(pass, v, m, f);
            case 1 -> drawRipple(pass, v, m, f);
            case 2 -> drawShatter(pass, v, m, f);
            case 3 -> drawWave(pass, v, m, f);
            case 4 -> drawMend(pass, v, m, f);
            default -> { }
        }
    }

    /** Mesh subdivision for a dome of the given radius, kept between 6 and 18. */
    static int cellsFor(double r) {
        // The radius times 1.4 is rounded after clamping: r = 5 gives 7, r = 2 gives 6 and r = 20
        // gives 18.
        return (int) Math.round(Math.clamp(r * 1.4, 6.0, 18.0));
    }

    // ---- helpers -----------------------------------------------------------------------------------

    static double frac(double x) {
        // Fractional part in [0, 1), including for negatives: frac(-0.25) is 0.75.
        return x - Math.floor(x);
    }

    /** Top of the first collidable block at or up to three blocks below the given point, or NaN if
     *  there is none (or no level). */
    static double floor(Vec3 world) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return Double.NaN;
        // The scan starts at the block holding y + 0.5 and checks it and the three below it,
        // stopping at the first non-empty collision shape.
        BlockPos.MutableBlockPos pos = BlockPos.containing(world.x, world.y + 0.5, world.z).mutable();
        for (int i = 0; i < 4; i++, pos.move(0, -1, 0)) {
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            // The shape's top is capped at 1, so a collision shape taller than a block still
            // reports the block's top face.
            if (!shape.isEmpty()) return pos.getY() + Math.min(1.0, shape.max(Direction.Axis.Y));
        }
        return Double.NaN;
    }

    /** Height of the floor on the unit sphere around {@code world}, between -1 and 0; -1 with no floor. */
    static double lowest(Vec3 world, double r) {
        // With the floor 2 blocks below the centre and r = 8, this gives -0.25; a floor above the
        // centre clamps to 0.
        double floor = floor(world);
        return Double.isNaN(floor) ? -1 : Math.clamp((floor - world.y) / r, -1, 0);
    }

    /**
     * One cache entry: the game time when the flags were built, the mesh cell count they were
     * built for, and one flag per cell.
     */
    private static final class Buried {
        long at;
        int cells;
        boolean[] flags;
    }

    /** Marks cells that sit inside solid blocks: the block at the cell and the one two blocks further
     *  out along its normal are both solid. Cached per effect. */
    static boolean[] buried(ArtsFrame f, ShieldMesh mesh, Vec3 world, double r) {
        // With no level the time is 0 and every flag is false, but the result is still cached.
        ClientLevel level = Minecraft.getInstance().level;
        long now = level == null ? 0 : level.getGameTime();
        // Drop stale entries once the cache grows past 32.
        if (BURIED.size() > 32) BURIED.values().removeIf(b -> now - b.at > 200);
        Buried c = BURIED.computeIfAbsent(f.e.id(), k -> new Buried());
        // Reused for 40 ticks; a clock that went backwards or a different cell count forces a rebuild.
        if (c.flags != null && c.cells == mesh.cells && (now - c.at < 40 && now >= c.at)) return c.flags;
        boolean[] flags = new boolean[mesh.cells];
        if (level != null) {
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            for (int i = 0; i < mesh.cells; i++) {
                // Cell centres are stored as x, y, z triples and used as unit directions from the
                // dome centre, scaled by r.
                double ux = mesh.centre[i * 3], uy = mesh.centre[i * 3 + 1], uz = mesh.centre[i * 3 + 2];
                double x = world.x + ux * r, y = world.y + uy * r, z = world.z + uz * r;
                at.set(Math.floor(x), Math.floor(y), Math.floor(z));
                // A cell in an unloaded chunk or in a non-solid block is treated as exposed.
                if (!level.hasChunkAt(at) || !level.getBlockState(at).isSolidRender(level, at)) continue;
                // The second probe lies two blocks further out along the cell's direction, so a
                // cell counts as buried only when it sits inside solid ground.
                at.set(Math.floor(x + ux * 2), Math.floor(y + uy * 2), Math.floor(z + uz * 2));
                flags[i] = level.hasChunkAt(at) && level.getBlockState(at).isSolidRender(level, at);
            }
        }
        c.at = now;
        c.cells = mesh.cells;
        c.flags = flags;
        return flags;
    }

    /** Integrity colour: the base colour from 0.6 up, easing to amber at 0.3 and to red at 0. */
    static int color(double k) {
        // Integrity 0.45 gives an even mix of BASE and AMBER, and 0.15 an even mix of AMBER and
        // RED.
        if (k >= 0.6) return BASE;
        if (k >= 0.3) return ArtsGeometry.mix(BASE, AMBER, (0.6 - k) / 0.3);
        return ArtsGeometry.mix(AMBER, RED, (0.3 - k) / 0.3);
    }

    /** Opacity of a surface point with normal (gx, gy, gz) at camera-relative position (vx, vy, vz):
     *  brighter where the surface is seen edge-on, blended towards a softer inner rim by {@code inner},
     *  and faded out close to the camera. */
    static double shade(double gx, double gy, double gz, double vx, double vy, double vz, double inner) {
        // The position is relative to the camera at the origin, so d is the camera distance and
        // the view direction is v / d; the 1e-4 floor avoids dividing by zero.
        double d = Math.max(1e-4, Math.sqrt(vx * vx + vy * vy + vz * vz));
        double facing = Math.min(1.0, Math.abs((gx * vx + gy * vy + gz * vz) / d));
        double outRim = Math.pow(1 - facing, 2.6);
        double inRim = Math.pow(1 - facing, 1.6);
        // This blends between an outer value 0.08 + 0.80·outRim and an inner value 0.24 +
        // 0.26·inRim. Seen edge-on (facing 0), those are 0.88 and 0.50; seen face-on (facing 1),
        // they are 0.08 and 0.24.
        double warm = 0.08 + 0.80 * outRim + inner * (0.24 + 0.26 * inRim - 0.08 - 0.80 * outRim);
        // The distance factor's argument is 0 at d = 0.2 and 1 at d = 1.3, which dims surface
        // points right at the camera.
        return Math.min(1.0, warm) * ArtsGeometry.smooth((d - 0.2) / 1.1);
    }

    private static boolean firstPerson(Entity owner) {
        Minecraft mc = Minecraft.getInstance();
        return owner == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    private static Vec3 hand(ArtsFrame f, Entity owner) {
        // In first person the glow is placed in view space, so it follows where the player looks.
        if (firstPerson(owner)) {
            Vec3 look = owner.getViewVector(f.partial);
            Vec3 right = look.cross(UP);
            // Looking straight up or down makes look × UP zero, so a fixed x axis is used instead
            // to keep normalize() from failing.
            right = right.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : right.normalize();
            Vec3 camUp = right.cross(look).normalize();
            // The point is 0.6 forward, 0.36 sideways and 0.3 down from the eyes, then made
            // camera-relative like everything else drawn here.
            return owner.getEyePosition(f.partial).add(look.scale(0.6)).add(right.scale(0.36)).add(camUp.scale(-0.3))
                    .subtract(f.camera);
        }
        // In third person only the view yaw is used: 1.35 above the feet, offset 0.38 sideways and
        // 0.35 forward.
        double yaw = Math.toRadians(owner.getViewYRot(f.partial));
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
        return owner.getPosition(f.partial).add(0, 1.35, 0).add(right.scale(0.38)).add(fwd.scale(0.35))
                .subtract(f.camera);
    }

    // ---- the hex cell ------------------------------------------------------------------------------

    /** Draws one hex (or pentagon) cell as a fan of quads around its centre, scaled onto the sphere. */
    private void cell(VertexConsumer v, Matrix4f m, ShieldMesh mesh, int i, Vec3 c, double r, double swell,
                      double inner, int verts, double op, double bright) {
        // Corners are stored 18 floats per cell, 6 slots of x, y, z, of which only the first n, 5
        // or 6, are used.
        int n = mesh.count[i];
        double sr = r * swell;
        double cx = mesh.centre[i * 3], cy = mesh.centre[i * 3 + 1], cz = mesh.centre[i * 3 + 2];
        px[0] = c.x + cx * sr; py[0] = c.y + cy * sr; pz[0] = c.z + cz * sr;
        // The alpha is op times the larger of bright and the rim shade, so bright sets a floor on
        // how dim the cell can get.
        pa[0] = op * Math.max(bright, shade(cx, cy, cz, px[0], py[0], pz[0], inner));
        tu[0] = CU; tv[0] = CV;
        for (int k = 0; k < n; k++) {
            int at = i * 18 + k * 3;
            double ux = mesh.corner[at], uy = mesh.corner[at + 1], uz = mesh.corner[at + 2];
            px[k + 1] = c.x + ux * sr; py[k + 1] = c.y + uy * sr; pz[k + 1] = c.z + uz * sr;
            pa[k + 1] = op * Math.max(bright, shade(ux, uy, uz, px[k + 1], py[k + 1], pz[k + 1], inner));
            tu[k + 1] = HU[k]; tv[k + 1] = HV[k];
        }
        // Slot 6 is not written for a pentagon; slot 7 copies corner 1 so the last quad folds into
        // the triangle 0, 5, 1.
        if (n == 5) { // pentagon: the last quad closes back onto the first corner
            px[7] = px[1]; py[7] = py[1]; pz[7] = pz[1]; pa[7] = pa[1]; tu[7] = HU[5]; tv[7] = HV[5];
        }
        // The fan 0-1-2-3, 0-3-4-5, 0-5-6-1 covers all six corners of a hex with three quads.
        quad(v, m, 0, 1, 2, 3, verts);
        quad(v, m, 0, 3, 4, 5, verts);
        if (n == 6) quad(v, m, 0, 5, 6, 1, verts);
        else        quad(v, m, 0, 5, 7, 7, verts);
    }

    private void quad(VertexConsumer v, Matrix4f m, int a, int b, int c, int d, int verts) {
        // Vertices are emitted in a, b, c, d order; at every call site in this class, the value
        // passed as verts is a colour.
        emit(v, m, a, verts);
        emit(v, m, b, verts);
        emit(v, m, c, verts);
        emit(v, m, d, verts);
    }

    private void emit(VertexConsumer v, Matrix4f m, int s, int verts) {
        // Alpha is clamped here, since the brightened opacities computed by callers can exceed 1.
        RebirthGeometry.vertex(v, m, px[s], py[s], pz[s], tu[s], tv[s], verts, (float) Math.clamp(pa[s], 0, 1));
    }

    // ---- the passes --------------------------------------------------------------------------------

    private void drawDome(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3 c = f.origin;
        double R = f.e.radius();
        // A radius under 0.5 draws nothing in any pass.
        if (R < 0.5) return;
        // The vector carries integrity in x, from 0 to 1, and a mend flag in y.
        double k = Math.clamp(f.e.vector().x, 0, 1);
        double damage = 1 - k;
        boolean mend = f.e.vector().y > 0.5;
        // Age is measured in units of 10 ticks, so the reveal below finishes at about 10 ticks.
        double age = f.age / 10.0;
        double end = f.ending ? f.endProgress : 0.0;
        // How far inside the dome the camera is: 0 well outside, 1 well inside.
        double d2 = c.length();
        // With R = 8, a camera at the centre gives an argument of 9.5 / 3, which is 1 after
        // clamping, while a camera 9.5 away gives 0.
        double inner = ArtsGeometry.smooth((R - d2 + 1.5) / 3.0);
        int s = f.seed();
        int accent = color(k);
        if (mend) accent = ArtsGeometry.mix(accent, MINT, 0.35 + 0.15 * Math.sin(f.now * 0.25));

        // Ground probes use world coordinates; low is the floor's height on the unit sphere, -1 in the open.
        Vec3 wc = f.world(c);
        double floorY = floor(wc);
        boolean grounded = !Double.isNaN(floorY);
        // localFloor is camera-relative, while floorY is a world height.
        double localFloor = grounded ? floorY - f.camera.y : c.y;
        // Same value as lowest(wc, R), computed here so floorY can be reused.
        double low = grounded ? Math.clamp((floorY - wc.y) / R, -1, 0) : -1;

        switch (pass) {
            case 7, 16 -> {
                ShieldMesh mesh = ShieldMesh.of(cellsFor(R));
                // Cells inside solid blocks are not drawn.
                boolean[] buried = buried(f, mesh, wc, R);
                boolean underside = pass == 16;
                // A bright band sweeps up the dome from the floor, one cycle every 96 ticks.
                double sweep = frac((f.now + (s & 0x3ff)) / 96.0);
                double bandY = (low + sweep * (1 - low)) * R;
                double band = 0.5 * Math.sin(Math.PI * sweep);
                double glow = mend ? 0.25 + 0.15 * Math.sin(f.now * 0.3) : 0;
                // This is the camera's forward direction; with no rotation, no cells are culled.
                Vector3f view = f.rotation == null ? null : new Vector3f(0, 0, -1).rotate(f.rotation);
                // Cells further than this behind the camera are skipped.
                double clearance = -R * mesh.spacing * 1.2;
                for (int i = 0; i < mesh.cells; i++) {
                    double uy = mesh.centre[i * 3 + 1];
                    if (buried[i]) continue;
                    double cpx = c.x + mesh.centre[i * 3] * R, cpy = c.y + uy * R, cpz = c.z + mesh.centre[i * 3 + 2] * R;
                    // The dot product is the cell centre's depth along the view direction, and
                    // clearance is a negative margin of about one cell spacing.
                    if (view != null && cpx * view.x() + cpy * view.y() + cpz * view.z() < clearance) continue;
                    double h = mesh.hash[i];
                    // up runs from 0 at the floor to 1 at the crown, so cells below the floor
                    // clamp to 0 and appear first.
                    double up = Math.clamp((uy - low) / (1 - low), 0, 1);
                    // Cells appear from the floor upwards and vanish from the top down, with a hashed jitter.
                    double reveal = ArtsGeometry.smooth((age - up * 0.75 - h * 0.15) / 0.25);
                    // While ending, the delay (1 - up)·0.55 makes crown cells fade first and floor
                    // cells last.
                    double cue = f.ending ? ArtsGeometry.smooth((end - (1 - up) * 0.55 - h * 0.3) / 0.2) : 0;
                    double op = reveal * (1 - cue);
                    if (op <= 0.01) continue;
                    // Cells start 4% small and grow to full size as they appear, then swell up to
                    // 10% as they vanish.
                    double swell = 1 + 0.10 * cue + (1 - reveal) * -0.04;
                    if (underside) {
                        double off = uy * R - bandY;
                        // Brightness is 1 plus a Gaussian band around bandY, the mend pulse and a
                        // flash that decays over the first age unit; it is capped at 1.6 when
                        // applied.
                        double gate = 1.0 + band * Math.exp(-off * off / 1.6) * 2.0 + glow
                                + (age < 1.3 ? (1 - Math.min(1, age)) * 0.8 : 0);
                        cell(v, m, mesh, i, c, R, swell, inner, accent, 0.9 * op * Math.min(1.6, gate), 0.0);
                    } else {
                        int body = ArtsGeometry.mix(NAVY, accent, 0.30);
                        // The navy body is drawn 0.5 as strong, falling to 0.275 when the camera
                        // is fully inside.
                        cell(v, m, mesh, i, c, R, swell, inner, body, 0.5 * op * (1 - 0.45 * inner), 0.0);
                    }
                }
            }
            // Glow at the crown, and a flash while the dome forms.
            case 13 -> {
                double op = (1 - end) * ArtsGeometry.smooth(age);
                ArtsGeometry.glow(v, m, f.rotation, c.add(0, R * 0.96, 0), 1.2 + R * 0.15, accent,
                        (mend ? 0.45 : 0.22) * op);
                if (f.age < 6)
                    ArtsGeometry.glow(v, m, f.rotation, c.add(0, 1.0, 0), 2.5 + R * 0.3, PALE,
                            0.6 * (1 - f.age / 6.0));
            }
            // Ring where the dome meets the ground, crack lines and the mend threads.
            case 14 -> {
                Vec3 bc = new Vec3(c.x, localFloor + 0.06, c.z);
                // This is the sphere's horizontal radius at floor height; with R = 8 and the floor
                // 2 below the centre, it is sqrt(60), about 7.75.
                double br = grounded ? Math.sqrt(Math.max(0, R * R - Math.pow(localFloor - c.y, 2))) : R;
                double bloom = ArtsGeometry.easeOut(Math.min(1, f.age / 6.0));
                ArtsGeometry.ring(v, m, bc, UP, Math.max(0.3, br * bloom), 0.16 * (1 - end), 72,
                        ArtsGeometry.mix(accent, PALE, 0.5), (f.age < 8 ? 1.0 : 0.55) * (1 - end),
                        f.now * 0.02, 6);
                // A second, pale ring just outside the first fades over the first 12 ticks.
                if (f.age < 12)
                    ArtsGeometry.ring(v, m, bc, UP, br * bloom * 1.06, 0.30 * (1 - f.age / 12.0), 72, PALE,
                            0.7 * (1 - f.age / 12.0), 0, 6);
                // Crack opacity waits for age 0.6 (6 ticks), so cracks appear only after most
                // cells have appeared.
                cracks(v, m, f, c, wc, R, damage, s, accent, (1 - end) * ArtsGeometry.smooth(age - 0.6));
                if (mend && f.owner != null) threads(v, m, f, c, R);
            }
            case 15 -> {
                // Disc on the floor under the dome.
                if (!grounded) return;
                double op = 0.22 * ArtsGeometry.smooth(age) * (1 - end);
                ArtsGeometry.groundDisc(v, m, f.camera, new Vec3(wc.x, floorY + 0.03, wc.z), R * 0.92,
                        f.now * 0.004 + (s & 0xff), accent, op);
            }
            default -> { }
        }
    }

    /** Crack lines on damaged cells: more branches per cell as damage grows, each running from the cell
     *  centre towards one of its corners just above the surface. At most 140 cells are cracked. */
    private void cracks(VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 c, Vec3 wc, double R, double damage,
                        int s, int accent, double op) {
        // Integrity at 0.98 or above, or a near-zero opacity, draws no cracks.
        if (damage <= 0.02 || op <= 0.01) return;
        ShieldMesh mesh = ShieldMesh.of(cellsFor(R));
        boolean[] buried = buried(f, mesh, wc, R);
        int hot = ArtsGeometry.mix(accent, damage > 0.5 ? 0xffd9a0 : PALE, 0.45);
        double breathe = 0.8 + 0.2 * Math.sin(f.now * 0.12);
        int drawn = 0;
        for (int i = 0; i < mesh.cells && drawn < 140; i++) {
            double uy = mesh.centre[i * 3 + 1];
            if (buried[i]) continue;
            double h = mesh.hash[i];
            // g is a per-cell, per-seed threshold in [0, 1), which decides how much damage this
            // cell needs before it cracks.
            double g = frac(h * 3.17 + (s & 0xff) * 0.013);
            // With damage 0.5 and g = 0.5, (0.55 - 0.4) / 0.18 + 1 = 1.83 gives 1 branch; with
            // damage 1 and g = 0, the value 7.1 clamps to 4. Small negatives truncate to 0.
            int branches = Math.clamp((int) ((damage * 1.1 - g * 0.8) / 0.18 + 1), 0, 4);
            if (branches <= 0) continue;
            drawn++;
            Vec3 mid = new Vec3(mesh.centre[i * 3], uy, mesh.centre[i * 3 + 2]);
            for (int k = 0; k < branches; k++) {
                // A hashed corner of the cell; the crack runs part of the way towards it.
                int cor = (int) (frac(h * 7.13 + k * 0.37) * mesh.count[i]);
                int at = i * 18 + cor * 3;
                Vec3 far = new Vec3(mesh.corner[at], mesh.corner[at + 1], mesh.corner[at + 2]);
                ArrayList<Vec3> trace = new ArrayList<>(5);
                for (int j = 0; j <= 4; j++) {
                    double t = j / 4.0;
                    // Each crack reaches 55% to 100% of the way to its corner.
                    Vec3 w = ArtsGeometry.lerp(mid, far, t * (0.55 + 0.45 * frac(h * 11.7 + k)));
                    Vec3 bend = ArtsGeometry.perpendicular(w).scale(
                            (ArtsGeometry.hash(s + i * 7 + k, j) - 0.5) * 0.06 * (j % 4 == 0 ? 0 : 1));
                    // Normalising puts each point back on the unit sphere, then it is scaled just
                    // outside the dome so the crack is not hidden by the cells.
                    trace.add(c.add(w.add(bend).normalize().scale(R * 1.004)));
                }
                ArtsGeometry.ribbon(v, m, trace, t -> 0.035 + 0.02 * branches, t -> op * breathe * (1 - 0.5 * t),
                        hot, 0, 1);
            }
        }
    }

    /** Three swaying threads from the caster's hand to the crown while the dome is held. */
    private void threads(VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 c, double R) {
        Vec3 from = hand(f, f.owner);
        Vec3 top = c.add(0, R * 0.97, 0);
        for (int k = 0; k < 3; k++) {
            // Threads use seeds 41 apart, so each gets its own phase, sway and pulse.
            int s = f.seed() + 41 * k;
            double phase = ArtsGeometry.hash(s, 1) * 6.28;
            ArrayList<Vec3> pts = new ArrayList<>(13);
            for (int j = 0; j <= 12; j++) {
                double t = j / 12.0;
                Vec3 w = ArtsGeometry.lerp(from, top, t);
                // sin(πt) is zero at both ends, so the sway and the lift leave the hand and crown
                // endpoints fixed.
                double sway = Math.sin(Math.PI * t) * (0.6 + 0.5 * ArtsGeometry.hash(s, 2));
                w = w.add(Math.cos(phase + f.now * 0.05 + t * 3) * sway, Math.sin(Math.PI * t) * 0.4,
                        Math.sin(phase + f.now * 0.05 + t * 3) * sway);
                pts.add(w);
            }
            // axB is the position along the thread of a bright pulse that loops at a per-thread
            // speed; the opacity lambda adds a Gaussian of width 0.08 around it.
            double axB = frac(f.now * (0.03 + 0.015 * ArtsGeometry.hash(s, 3)) + ArtsGeometry.hash(s, 4));
            ArtsGeometry.ribbon(v, m, pts, t -> 0.065,
                    t -> 0.45 + 0.55 * Math.exp(-Math.pow((t - axB) / 0.08, 2)),
                    k == 1 ? PALE : MINT, -f.now * 0.10, 1);
        }
    }

    private void drawRipple(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Dividing by at least 1 keeps a zero duration from producing infinity or NaN.
        double age = f.age / Math.max(1, f.e.duration());
        if (age >= 1.0) return;
        // The vector is the hit direction scaled by strength; a ring spreads over the dome from the
        // hit point.
        Vec3 dir = f.e.vector();
        double strength = Math.clamp(dir.length(), 0.35, 2.5);
        // A near-zero vector falls back to UP so that normalize() is never called on it.
        Vec3 n = dir.lengthSqr() < 1e-6 ? UP : dir.normalize();
        double r = f.e.radius();
        // The pole is the dome centre, assuming the origin lies on the sphere in direction n;
        // spread is then an angle in radians measured from n.
        Vec3 pole = f.origin.subtract(n.scale(r));
        // The sweep completes at 80% of the duration; with strength 1, the final spread is 0.8
        // radians.
        double sweep = ArtsGeometry.easeOut(Math.min(1, f.age / (f.e.duration() * 0.8)));
        double spread = (0.25 + 0.55 * Math.min(1.5, strength)) * sweep;
        double bright = 1 - ArtsGeometry.smooth(age);
        switch (pass) {
            // Flash at the hit point.
            case 13 -> ArtsGeometry.glow(v, m, f.rotation, f.origin,
                    0.8 + 0.5 * strength, PALE, 0.9 * Math.pow(1 - Math.clamp(f.age / 5.0, 0, 1), 2));
            case 14 -> {
                // Two rings, the second trailing slightly behind and fainter.
                Vec3 u = ArtsGeometry.perpendicular(n), vv = n.cross(u);
                for (int band = 0; band < 2; band++) {
                    // The copy is needed because band changes and so cannot be captured by the
                    // lambda.
                    int lead = band;
                    double bspread = Math.max(0.02, spread - band * 0.18);
                    double bbright = band == 0 ? 1.0 : 0.55;
                    ArrayList<Vec3> rim = new ArrayList<>(33);
                    for (int j = 0; j <= 32; j++) {
                        double a = j * Math.PI * 2 / 32;
                        // Hashing j % 32 gives point 32 the same wobble as point 0, so the ring
                        // closes without a seam.
                        double wob = 1.0 + 0.06 * (ArtsGeometry.hash(f.seed() + band, j % 32) - 0.5);
                        double st = Math.sin(bspread * wob), ct = Math.cos(bspread * wob);
                        Vec3 dd = n.scale(ct).add(u.scale(st * Math.cos(a))).add(vv.scale(st * Math.sin(a)));
                        rim.add(pole.add(dd.scale(r * 1.006)));
                    }
                    ArtsGeometry.ribbon(v, m, rim, t -> (0.14 + 0.04 * Math.min(1.5, strength)) * (1 - 0.45 * lead),
                            t -> bright * bbright, band == 0 ? PALE : BASE, 0, 4);
                }
            }
            // Cells lit where the spreading ring currently passes.
            case 16 -> {
                ShieldMesh mesh = ShieldMesh.of(cellsFor(r));
                // Same inside measure as drawDome, using the pole's distance from the camera.
                double inner = ArtsGeometry.smooth((r - pole.length() + 1.5) / 3.0);
                for (int i = 0; i < mesh.cells; i++) {
                    double dot = mesh.centre[i * 3] * n.x + mesh.centre[i * 3 + 1] * n.y
                            + mesh.centre[i * 3 + 2] * n.z;
                    double d = Math.acos(Math.clamp(dot, -1, 1));
                    // The Gaussian peaks on cells whose angle from the hit direction equals the
                    // current spread, with a width of 0.14 radians.
                    double band = Math.exp(-Math.pow((d - spread) / 0.14, 2));
                    if (band < 0.05) continue;
                    // A swell of 1.002 lifts the lit cells just over the dome's own cells, and
                    // 0.45 sets a floor on their shade.
                    cell(v, m, mesh, i, pole, r, 1.002, inner, PALE,
                            Math.min(1, 1.2 * bright * band * Math.max(0.6, Math.min(1.4, strength))), 0.45);
                }
            }
            default -> { }
        }
    }

    private void drawShatter(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double p = f.age / Math.max(1, f.e.duration());
        if (p >= 1.0) return;
        Vec3 c = f.origin;
        double R = f.e.radius();
        // Opacity holds until 55% of the duration, then fades out by the end.
        double fade = 1 - ArtsGeometry.smooth((p - 0.55) / 0.45);
        switch (pass) {
            case 1, 20 -> {
                // The shell breaks into spinning shards that fly outwards and fall.
                boolean bloom = pass == 20;
                // The shard count grows with the radius: R = 8 gives 56, limited to between 36 and
                // 90.
                int n = (int) Math.clamp(R * 7, 36, 90);
                // Shards start at hashed points on the sphere above the floor.
                double low = lowest(f.world(c), R);
                for (int i = 0; i < n; i++) {
                    int s = f.seed() + 31 * i;
                    double a = ArtsGeometry.hash(s, 1) * Math.PI * 2;
                    // Raising the hash to the power 0.7 biases starting heights towards the crown.
                    double k = low + (0.95 - low) * Math.pow(ArtsGeometry.hash(s, 2), 0.7),
                            h = Math.sqrt(1 - k * k);
                    Vec3 cell = new Vec3(Math.cos(a) * h, k, Math.sin(a) * h);
                    // Flight time stops at 40 ticks, so the shards freeze in place after that
                    // while fading.
                    double flight = Math.min(f.age, 40.0) * (0.85 + 0.3 * ArtsGeometry.hash(s, 3));
                    double speed = 0.12 + 0.14 * ArtsGeometry.hash(s, 4);
                    // Shards move outward at 0.12 to 0.26 per tick and drop 0.018·t²; at flight
                    // 10, that drop is 1.8 blocks.
                    Vec3 pos = c.add(cell.scale(R + speed * flight)).add(0, -0.018 * flight * flight, 0);
                    // Shards don't sink below the ground.
                    Vec3 wpos = f.world(pos);
                    double floor = ArtsGeometry.ground(wpos.x, wpos.y + 0.5, wpos.z);
                    // The floor is a world height, so the clamped y is converted back to
                    // camera-relative.
                    if (wpos.y < floor + 0.05) pos = new Vec3(pos.x, floor + 0.05 - f.camera.y, pos.z);
                    Vec3 rad = ArtsGeometry.perpendicular(cell);
                    // Each shard's long axis spins about its own outward direction by a hashed
                    // angle that changes with flight time.
                    Vec3 dir = ArtsGeometry.rotate(rad, cell, ArtsGeometry.hash(s, 5) * 6.28
                            + flight * (ArtsGeometry.hash(s, 6) - 0.5) * 0.4);
                    double len = (0.35 + 0.4 * ArtsGeometry.hash(s, 7)) * Math.clamp(R / 8.0, 0.7, 1.3);
                    Vec3 tip = pos.add(dir.scale(len * 0.5)), tail = pos.subtract(dir.scale(len * 0.5));
                    if (!bloom) {
                        ArtsGeometry.spindle(v, m, tail, tip, 0.10, 0.5, 4, ArtsGeometry.hash(s, 8) * 3,
                                ArtsGeometry.mix(BASE, PALE, ArtsGeometry.hash(s, 9) * 0.6), 0.8 * fade);
                    } else {
                        // The bloom pass draws a thinner, paler core shortened by 10% at each end,
                        // inside the same shard.
                        ArtsGeometry.spindle(v, m, tail.add(dir.scale(len * 0.10)), tip.subtract(dir.scale(len * 0.10)),
                                0.04, 0.5, 4, ArtsGeometry.hash(s, 8) * 3, PALE, 0.55 * fade);
                    }
                }
            }
            case 13 -> { // brief pale flash from the core (~7 ticks)
                ArtsGeometry.glow(v, m, f.rotation, c.add(0, R * 0.5, 0), R * 1.2, PALE,
                        0.7 * Math.pow(1 - Math.clamp(f.age / 7.0, 0, 1), 2));
            }
            case 14 -> { // ring on the ground that widens and fades
                // The ring widens to 1.35R over 10 ticks while its width shrinks with p.
                double bloom = ArtsGeometry.easeOut(Math.min(1, f.age / 10.0));
                Vec3 wcs = f.world(c);
                double floorY = ArtsGeometry.ground(wcs.x, wcs.y + 1.0, wcs.z);
                Vec3 cc = new Vec3(c.x, floorY - f.camera.y + 0.08, c.z);
                ArtsGeometry.ring(v, m, cc, UP, R * (1 + 0.35 * bloom), 0.20 * (1 - p), 72, PALE,
                        0.9 * (1 - ArtsGeometry.smooth(p * 1.6)), 0, 6);
            }
            default -> { }
        }
    }

    private void drawWave(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double p = f.age / Math.max(1, f.e.duration());
        if (p >= 1.0) return;
        Vec3 c = f.origin;
        double from = f.e.vector().x, to = f.e.radius();
        double grow = ArtsGeometry.easeOut(Math.min(1, f.age / 9.0));
        // The radius eases from the starting radius to the effect's radius over 9 ticks.
        double radius = from + (to - from) * grow;
        Vec3 wcs = f.world(c);
        double floorY = ArtsGeometry.ground(wcs.x, wcs.y + 1.0, wcs.z);
        Vec3 cc = new Vec3(c.x, floorY - f.camera.y + 0.1, c.z);
        double fade = 1 - ArtsGeometry.smooth(p);
        switch (pass) {
            case 0 -> ArtsGeometry.groundDisc(v, m, f.camera,
                    new Vec3(wcs.x, floorY + 0.05, wcs.z), radius + 1.0, f.seed() & 0xff, 0xd8e6f0, 0.35 * fade * (1 - grow * 0.5));
            case 13 -> ArtsGeometry.glow(v, m, f.rotation, c.add(0, 1.5, 0),
                    from * 1.3, PALE, 0.85 * Math.pow(1 - Math.clamp(f.age / 6.0, 0, 1), 2));
            case 14 -> {
                for (int band = 0; band < 3; band++) {
                    // Each trailing band is 0.9 smaller and sits 0.15 higher; all bands start 0.3
                    // raised and settle as the wave grows.
                    double rr = Math.max(0.5, radius - band * 0.9);
                    ArrayList<Vec3> rim = new ArrayList<>(65);
                    for (int a = 0; a <= 64; a++) {
                        double th = a * Math.PI * 2 / 64;
                        // Five lobes of 3% wobble, phase-shifted per band and per seed.
                        double wob = 1 + 0.03 * Math.sin(th * 5 + band * 1.7 + f.seed());
                        rim.add(cc.add(Math.cos(th) * rr * wob, 0.15 * band + 0.3 * (1 - grow),
                                Math.sin(th) * rr * wob));
                    }
                    // A copy of band the lambdas can capture.
                    int bd = band;
                    ArtsGeometry.ribbon(v, m, rim, t -> 0.28 - 0.07 * bd,
                            t -> fade * (bd == 0 ? 0.95 : 0.5 - 0.12 * bd), bd == 0 ? PALE : BASE,
                            f.now * 0.05, 8);
                }
            }
            default -> { }
        }
    }

    private void drawMend(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double p = f.age / Math.max(1, f.e.duration());
        if (p >= 1.0) return;
        // The motes rise around the target's body when there is a target, and otherwise around the
        // effect's origin.
        Vec3 feet = f.target != null ? f.body : f.origin;
        double h = f.targetHeight, w = Math.max(0.35, f.targetWidth * 0.7);
        double fade = 1 - ArtsGeometry.smooth(p);
        for (int i = 0; i < 4; i++) {
            int s = f.seed() + 19 * i;
            double a0 = ArtsGeometry.hash(s, 1) * 6.28;
            // Each mote climbs to 40% to 100% of the target height, reaching it at about 83% of
            // the duration.
            double rise = (0.4 + 0.6 * ArtsGeometry.hash(s, 2)) * h * ArtsGeometry.easeOut(p * 1.2);
            // The orbit angle advances 2 radians over the effect at a radius of at least 0.35.
            Vec3 p0 = feet.add(Math.cos(a0 + p * 2.0) * w, 0.2 + rise, Math.sin(a0 + p * 2.0) * w);
            if (pass == 13)
                ArtsGeometry.glow(v, m, f.rotation, p0, 0.14 + 0.06 * ArtsGeometry.hash(s, 3),
                        MINT, 0.8 * fade);
            else if (pass == 14) {
                ArrayList<Vec3> pts = new ArrayList<>(5);
                // The tail trails 0.48 below the mote and wiggles sideways by up to 0.03.
                for (int j = 0; j <= 4; j++) pts.add(p0.subtract(0, j * 0.12, 0)
                        .add(Math.sin(f.now * 0.2 + j + i) * 0.03, 0, 0));
                ArtsGeometry.ribbon(v, m, pts, t -> 0.03 * (1 - t), t -> 0.7 * fade * (1 - t),
                        MINT, 0, 1);
            }
        }
    }

}
