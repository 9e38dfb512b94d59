/*
 * Renders the sky panorama for the vacuum into one 2048×1024 equirectangular image and registers
 * it as a dynamic texture under the "space_starfield" name. create first computes a faint galactic
 * glow on a quarter-resolution grid of sphere directions. It bilinearly upsamples that grid into
 * every pixel, then adds 7400 stars on top of it. The glow and the cloud patterns use the file's
 * own value noise (noise, fbm, hash). Star placement and looks come from the per-index random
 * channels returned by unit.
 */
package dev.arcana.magic.realms.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.realms.MoonChunkGenerator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.world.phys.Vec3;

/** Procedural sky panorama for the vacuum: a tilted galactic band, stars and dust. */
final class SpaceStarfield {
    private static final int WIDTH  = 2048;
    private static final int HEIGHT = 1024;

    // Basis of the tilted galactic plane.
    private static final Vec3 POLE = new Vec3(0.24, 0.87, 0.43).normalize();
    private static final Vec3 U = POLE.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
    private static final Vec3 V = POLE.cross(U).normalize();

    private SpaceStarfield() {}

    static void create() {
        NativeImage img = new NativeImage(WIDTH, HEIGHT, false);
        // The grid has one extra row and column so the x / 4 + 1 and y / 4 + 1 lookups below stay
        // in range at x = 2047 (cell 512) and y = 1023 (cell 256).
        int[][] nebula = new int[HEIGHT / 4 + 1][WIDTH / 4 + 1];
        for (int y = 0; y <= HEIGHT / 4; y++) {
            for (int x = 0; x <= WIDTH / 4; x++) {
                // Row 0 maps to latitude π/2 (straight up) and row 256 to −π/2. This matches the v
                // formula used for the stars.
                double latitude = Math.PI / 2.0 - y * Math.PI / (HEIGHT / 4.0);
                // Column 512 reaches longitude 2π, the same direction as column 0, so the left and
                // right edges of the glow meet without a seam.
                double longitude = x * Math.PI * 2.0 / (WIDTH / 4.0);
                Vec3 dir = new Vec3(Math.cos(latitude) * Math.cos(longitude), Math.sin(latitude),
                        Math.cos(latitude) * Math.sin(longitude));
                // Sine of the angle between dir and the galactic plane: 0 on the plane, ±1 at its
                // poles.
                double plane = dir.dot(POLE);
                // Brightens the side facing −U; the sixth power keeps this bulge narrow.
                double core = Math.pow(Math.max(0.0, dir.dot(U.scale(-1.0))), 6.0);
                double clouds = fbm(dir.x * 6.0 + 19.0, dir.y * 6.0 - 3.0, dir.z * 6.0 + 7.0);
                double edge = (noise(dir.x * 11.0, dir.y * 11.0 + 4.0, dir.z * 11.0) - 0.5) * 0.08;
                // Gaussian falloff across the band with a width of 0.12 in plane units.
                double galaxy = Math.exp(-Math.pow(plane / 0.12, 2.0) * 0.5);
                // One irregular dust lane along the plane, so the band isn't a
                // flat airbrush stripe.
                double lane = Math.exp(-Math.pow((plane + edge) / 0.025, 2.0));
                // At the centre of the dust lane the glow is cut by 0.76 × (0.55 + 0.45 × clouds),
                // so between 42% and 76%.
                double dust = 1.0 - 0.76 * lane * (0.55 + clouds * 0.45);
                double intensity = galaxy * (0.015 + 0.072 * clouds * clouds) * (1.0 + core * 0.65) * dust;
                // The fbm weights sum to 1, so clouds < 1 and intensity ≤ 1 × 0.087 × 1.65 ≈
                // 0.144. Red then peaks near 0.144 × 255 × 0.88 ≈ 32, so no channel can spill into
                // its neighbour when packed.
                int red = (int) (intensity * 255.0 * (0.68 + core * 0.20));
                int green = (int) (intensity * 255.0 * (0.76 + core * 0.10));
                int blue = (int) (intensity * 255.0 * 0.96);
                nebula[y][x] = (red << 16) | (green << 8) | blue;
            }
        }
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // Fractional position inside the 4×4 pixel cell, in steps of 0.25.
                double fx = (x % 4) / 4.0, fy = (y % 4) / 4.0;
                int top = lerp(nebula[y / 4][x / 4], nebula[y / 4][x / 4 + 1], fx);
                int bottom = lerp(nebula[y / 4 + 1][x / 4], nebula[y / 4 + 1][x / 4 + 1], fx);
                img.setPixelRGBA(x, y, rgba(lerp(top, bottom, fy)));
            }
        }

        // The first 4700 stars are spread evenly over the sphere, using a uniform z, which gives
        // equal area. The other 2700 cluster around the galactic plane.
        int count = 7400;
        for (int i = 0; i < count; i++) {
            double theta = unit(i, 0) * Math.PI * 2.0;
            Vec3 dir;
            if (i < 4700) {
                double z = unit(i, 1) * 2.0 - 1.0, radius = Math.sqrt(1.0 - z * z);
                dir = new Vec3(radius * Math.cos(theta), z, radius * Math.sin(theta));
            } else {
                // A Box–Muller normal sample scaled to a spread of 0.085 pushes these stars off
                // the plane along POLE. The 1e-6 floor keeps log away from 0.
                double normal = Math.sqrt(-2.0 * Math.log(Math.max(1.0e-6, unit(i, 1))))
                        * Math.cos(unit(i, 2) * Math.PI * 2.0) * 0.085;
                dir = U.scale(Math.cos(theta)).add(V.scale(Math.sin(theta))).add(POLE.scale(normal)).normalize();
            }
            // These are the inverse of the nebula's direction formula, so stars land on the same
            // longitude and latitude as the glow around them.
            double u = Math.atan2(dir.z, dir.x) / (Math.PI * 2.0);
            if (u < 0) u += 1.0;
            double v = 0.5 - Math.asin(dir.y) / Math.PI;
            // Brightness spans 0.32–1.0; the 1.8 exponent makes dimmer stars more common.
            double brightness = 0.32 + 0.68 * Math.pow(unit(i, 3), 1.8);
            // Size spans 0.7–2.4; the ninth power makes large stars rare.
            double size = 0.7 + Math.pow(unit(i, 4), 9.0) * 1.7;
            // Indices divisible by 9 take the first tint. Other indices divisible by 13 take the
            // second, and all the rest take the third.
            int color = i % 9 == 0 ? 0x00C0D7FF : i % 13 == 0 ? 0x00FFE5CA : 0x00EEF2FF;
            // The last argument is cos(latitude), the horizontal compression of the panorama at
            // that row.
            star(img, u * WIDTH, v * HEIGHT, size, brightness, color, Math.sqrt(1.0 - dir.y * dir.y));
        }
        Minecraft.getInstance().getTextureManager().register(
                FireGeometry.texture("space_starfield"), new DynamicTexture(img));
    }

    private static void star(NativeImage img, double x0, double y0, double size, double brightness,
                             int tint, double longitudeWeight) {
        // Gaussian core plus a faint halo, widened horizontally to offset the
        // panorama's stretch away from the equator; wraps around horizontally.
        double sx = size / Math.max(0.12, longitudeWeight);
        // The footprint reaches two widths each way, past which the core term is negligible.
        int rx = (int) Math.ceil(sx * 2.0), ry = (int) Math.ceil(size * 2.0);
        for (int y = (int) y0 - ry; y <= (int) y0 + ry; y++) {
            for (int x = (int) x0 - rx; x <= (int) x0 + rx; x++) {
                // Rows are clipped at the top and bottom, while columns wrap through floorMod
                // below.
                if (y < 0 || y >= HEIGHT) continue;
                double dx = (x + 0.5 - x0) / sx, dy = (y + 0.5 - y0) / size;
                double radius = dx * dx + dy * dy;
                // radius is the squared normalised distance. At 1 the core has dropped to e^-3.8 ≈
                // 0.022, while the 0.085-weight halo fades more slowly.
                double gain = (Math.exp(-radius * 3.8) + Math.exp(-radius * 0.80) * 0.085) * brightness;
                int px = Math.floorMod(x, WIDTH), old = img.getPixelRGBA(px, y);
                // The pixel word holds red in the low byte and blue at bit 16, so the tint's
                // channels are read in reverse order. Each sum is capped at 255 so bright stars
                // saturate instead of wrapping.
                int red  = Math.min(255, ( old        & 255) + (int) (((tint >> 16) & 255) * gain));
                int green= Math.min(255, ((old >>  8) & 255) + (int) (((tint >>  8) & 255) * gain));
                int blue = Math.min(255, ((old >> 16) & 255) + (int) ( (tint        & 255) * gain));
                img.setPixelRGBA(px, y, 0xff000000 | (blue << 16) | (green << 8) | red);
            }
        }
    }

    /** A continuous 3D value-noise octave sum in [0,1]. */
    static double fbm(double x, double y, double z) {
        double value = noise(x, y, z) * 0.55;
        // Each octave roughly doubles the frequency and halves the weight. The added offsets keep
        // the octaves from lining up at the origin.
        value += noise(x * 2.03 + 7.0, y * 2.03, z * 2.03) * 0.27;
        value += noise(x * 4.13, y * 4.13 + 11.0, z * 4.13) * 0.13;
        return value + noise(x * 8.37, y * 8.37, z * 8.37 + 5.0) * 0.05;
    }

    static double noise(double x, double y, double z) {
        // Trilinear value noise: random values at the eight lattice corners around the point are
        // blended. The result is continuous and lies in [0,1).
        int xi = (int) Math.floor(x), yi = (int) Math.floor(y), zi = (int) Math.floor(z);
        double xf = smooth(x - xi), yf = smooth(y - yi), zf = smooth(z - zi);
        double x00 = mix(hash(xi, yi, zi), hash(xi + 1, yi, zi), xf);
        double x10 = mix(hash(xi, yi + 1, zi), hash(xi + 1, yi + 1, zi), xf);
        double x01 = mix(hash(xi, yi, zi + 1), hash(xi + 1, yi, zi + 1), xf);
        double x11 = mix(hash(xi, yi + 1, zi + 1), hash(xi + 1, yi + 1, zi + 1), xf);
        return mix(mix(x00, x10, yf), mix(x01, x11, yf), zf);
    }

    private static double hash(int x, int y, int z) {
        long n = x * 7146057691288625177L + y * -7046029254386353131L
                + z * -4126379630918253789L + -8847061202660659549L;
        // Mixes the coordinates with the SplitMix64 finalizer steps; the top 53 bits are then
        // scaled by 2^-53 into [0,1).
        n = (n ^ (n >>> 30)) * 0xBF58476D1CE4E5B9L;
        n = (n ^ (n >>> 27)) * 0x94D049BB133111EBL;
        return ((n ^ (n >>> 31)) >>> 11) * (1.0 / 9007199254740992.0);
    }

    /**
     * Smoothstep has zero slope at 0 and 1, which hides the lattice lines in the noise.
     */
    private static double smooth(double t) { return t * t * (3.0 - 2.0 * t); }
    private static double mix(double a, double b, double t) { return a + (b - a) * t; }
    /** Per-star random channel from {@link MoonChunkGenerator#unit}. */
    private static double unit(int index, int channel) { return MoonChunkGenerator.unit(198_431L, index, channel); }
    /**
     * Converts 0xRRGGBB to the image's pixel order, swapping red and blue and setting full alpha.
     */
    private static int rgba(int rgb) { return 0xff000000 | ((rgb & 255) << 16) | (rgb & 0x0000ff00) | ((rgb >> 16) & 255); }
    /**
     * Blends each 8-bit channel separately and truncates toward zero.
     */
    private static int lerp(int a, int b, double t) {
        return ((int) mix((a >> 16) & 255, (b >> 16) & 255, t) << 16)
                | ((int) mix((a >> 8) & 255, (b >> 8) & 255, t) << 8)
                | (int) mix(a & 255, b & 255, t);
    }
}
