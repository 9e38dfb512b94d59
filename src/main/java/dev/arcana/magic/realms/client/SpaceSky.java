/*
 * Replaces the vanilla sky in vacuum dimensions with textured spheres drawn right after the sky
 * stage: a starfield shell around the camera, then Earth (with cloud and meteor_mesh shells) and
 * the Moon in the space dimension, or one small Earth elsewhere. Each sphere is a 48×96 quad grid
 * built from a precomputed table of unit normals and flushed in its own batch, with
 * SpaceSkyMaterial supplying the render type and per-shell shader uniforms. Earth, Moon and cloud
 * maps are painted procedurally into dynamic textures on first use and rebuilt after the shader
 * reloads. Everything fades in over thirty ticks whenever a vacuum level becomes visible.
 */
package dev.arcana.magic.realms.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.realms.MoonChunkGenerator;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.realms.SpaceEnvironment;
import dev.arcana.magic.realms.SpaceTravel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/** Orbital skies for vacuum dimensions. */
@EventBusSubscriber(value = Dist.CLIENT, modid = "arcana")
public final class SpaceSky extends DimensionSpecialEffects {
    /**
     * Light direction shared with SpaceLight and passed to every shell's shader.
     */
    private static final Vec3 SUN = SpaceLight.SUN;
    /**
     * Unit normals on a latitude/longitude grid: 49 rows from south pole to north pole and 97
     * columns where the last repeats the first direction, so each cell can read its far corners
     * without wrapping and the seam gets u = 1 rather than 0.
     */
    private static final Vec3[][] NORMALS = new Vec3[49][97];

    /**
     * Set once the procedural textures exist; cleared by reloadTextures so the next frame rebuilds
     * them.
     */
    private static boolean textures;
    /**
     * Level whose fade-in is running; reset to null outside vacuum so returning fades in again.
     */
    private static ClientLevel visible;
    /**
     * Game time, partial tick included, at which visible was last set.
     */
    private static double entered;

    static {
        for (int j = 0; j <= 48; j++) {
            for (int i = 0; i <= 96; i++) {
                // Latitude runs from -π/2 at j = 0 to π/2 at j = 48; j = 24 is the equator, giving
                // normal (cos longitude, 0, sin longitude).
                double latitude = -Math.PI / 2 + Math.PI * j / 48.0;
                double longitude = 2.0 * Math.PI * i / 96.0;
                NORMALS[j][i] = new Vec3(
                        Math.cos(latitude) * Math.cos(longitude),
                        Math.sin(latitude),
                        Math.cos(latitude) * Math.sin(longitude));
            }
        }
    }

    private SpaceSky() {
        // No cloud height, no ground and no vanilla sky type, so the game draws no clouds or sky
        // bodies of its own.
        super(Float.NaN, false, SkyType.NONE, false, false);
    }

    @SubscribeEvent
    public static void register(RegisterDimensionSpecialEffectsEvent event) {
        // Both dimension ids get the same behaviour; instances hold no state, which all lives in
        // static fields.
        event.register(ResourceLocation.fromNamespaceAndPath("arcana", "space"), new SpaceSky());

        event.register(ResourceLocation.fromNamespaceAndPath("arcana", "moon"), new SpaceSky());
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 color, float brightness) {
        // Fog is black at any brightness.
        return Vec3.ZERO;
    }

    @Override
    public boolean isFoggyAt(int x, int z) {
        return false;
    }

    @Override
    public float[] getSunriseColor(float time, float partial) {
        // Null means no sunrise or sunset glow band.
        return null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Drawing only at this stage keeps the shells behind world geometry once depth is cleared
        // below.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        Minecraft client = Minecraft.getInstance();
        // Leaving vacuum forgets the level so the next entry restarts the fade.
        if (client.level == null || !SpaceEnvironment.vacuum(client.level.dimension())) { visible = null; return; }
        // Nothing can draw until the shader is registered; textures are built only after that.
        if (!SpaceSkyMaterial.ready()) return;
        if (!textures) createTextures();
        // Fractional tick time keeps the cloud spin and fade smooth between ticks.
        double time = (double) client.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        if (visible != client.level) { visible = client.level; entered = time; }
        // Smoothstep ramp over 30 ticks: 15 ticks after entering gives 0.5; 7.5 ticks gives 0.25,
        // which becomes 0.15625.
        float presence = (float) smooth(Math.clamp((time - entered) / 30.0, 0, 1));

        // Copied so the event's own matrix stays untouched.
        Matrix4f matrix = new Matrix4f(event.getModelViewMatrix());
        // Saved so the finally block can restore whatever tint was set before.
        float[] color = RenderSystem.getShaderColor().clone();
        try {
            RenderSystem.setShaderColor(1, 1, 1, 1);
            // Starfield sphere of radius 90 centred on the camera, drawn in mode 4.
            shell(matrix, Vec3.ZERO, 90.0, 90.0, 4, "space_starfield", 0.0, presence);
            Vec3 camera = event.getCamera().getPosition();
            if (client.level.dimension().equals(RealmTravel.SPACE)) {
                Vec3 earth = SpaceTravel.EARTH.subtract(camera);
                Vec3 moon = SpaceTravel.MOON.subtract(camera);
                // Shrinks the system uniformly about the camera so the farther outer edge
                // (distance plus radius) fits within 65 units, keeping directions and apparent
                // sizes; Earth 1000 away and Moon 500 gives max(1900, 760), scale 65/1900 ≈ 0.034
                // and an Earth radius near 31. Never scales up.
                double scale = Math.min(1.0, 65.0 / Math.max(earth.length() + 900.0, moon.length() + 260.0));
                // The farther body goes first so the nearer one's translucent shells blend over
                // it.
                if (earth.lengthSqr() > moon.lengthSqr()) {
                    planet(matrix, earth.scale(scale), 900.0 * scale, true, time, presence);
                    planet(matrix, moon.scale(scale), 260.0 * scale, false, time, presence);
                } else {
                    planet(matrix, moon.scale(scale), 260.0 * scale, false, time, presence);
                    planet(matrix, earth.scale(scale), 900.0 * scale, true, time, presence);
                }
            } else {
                // Fixed small Earth in the sky of every other vacuum dimension.
                planet(matrix, new Vec3(-34, 24, 28), 11.5, true, time, presence);
            }
        } finally {
            // Restores depth writes and wipes depth so the sky shells, though surface shells wrote
            // depth, never hide terrain drawn afterwards.
            RenderSystem.depthMask(true);
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
        }
    }

    /**
     * Draws the surface shell for either body; Earth adds a cloud shell just above the surface and
     * a meteor_mesh shell farther out, while bodyRadius stays the surface radius for every layer.
     */
    private static void planet(Matrix4f matrix, Vec3 relative, double radius, boolean earth, double time, float presence) {
        shell(matrix, relative, radius, radius, earth ? 0 : 1, earth ? "space_earth_surface" : "space_moon_surface", 0.0, presence);
        if (earth) {
            // Clouds turn slowly: 0.000003 of u per tick, about 333,333 ticks per full turn.
            shell(matrix, relative, radius * 1.009, radius, 2, "space_clouds", time * 0.000003, presence);
            shell(matrix, relative, radius * 1.075, radius, 3, "meteor_mesh", 0.0, presence);
        }
    }

    /**
     * Emits one full sphere as quads and flushes it at once; uniforms live on one shared shader,
     * so this batch must end before the next shell configures different values.
     */
    private static void shell(Matrix4f matrix, Vec3 center, double radius, double bodyRadius, int mode, String texture,
            double spin, float presence) {
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        RenderType type = SpaceSkyMaterial.material(texture, mode);
        SpaceSkyMaterial.configure(center, bodyRadius, mode, SUN, presence);
        VertexConsumer out = buffers.getBuffer(type);
        // Corners (i, j), (i, j+1), (i+1, j+1), (i+1, j) make one quad per grid cell.
        for (int j = 0; j < 48; j++) for (int i = 0; i < 96; i++) {
            point(out, matrix, center, radius, NORMALS[j][i], i / 96.0F, j / 48.0F, spin, mode);
            point(out, matrix, center, radius, NORMALS[j + 1][i], i / 96.0F, (j + 1) / 48.0F, spin, mode);
            point(out, matrix, center, radius, NORMALS[j + 1][i + 1], (i + 1) / 96.0F, (j + 1) / 48.0F, spin, mode);
            point(out, matrix, center, radius, NORMALS[j][i + 1], (i + 1) / 96.0F, j / 48.0F, spin, mode);
        }
        buffers.endBatch(type);
    }

    private static void point(VertexConsumer out, Matrix4f matrix, Vec3 center, double radius, Vec3 normal,
            float u, float v, double spin, int mode) {
        // Position is the centre plus the normal scaled by radius; the unscaled normal is also
        // sent to the shader.
        Vec3 at = center.add(normal.scale(radius));
        out.addVertex(matrix, (float) at.x, (float) at.y, (float) at.z)
                .setColor(255, 255, 255, 255)
                .setUv(u + (mode == 0 || mode == 2 ? 0.5F : 0.0F) + (float) spin, 1.0F - v)
                .setOverlay(0)
                .setLight(0x00F000F0)
                .setNormal((float) normal.x, (float) normal.y, (float) normal.z);
    }

    /**
     * Paints three 768×384 equirectangular maps pixel by pixel (Earth surface, Moon surface,
     * clouds with alpha), registers them as dynamic textures, then has SpaceStarfield build its
     * own.
     */
    private static void createTextures() {
        for (int layer = 0; layer < 3; layer++) {
            NativeImage image = new NativeImage(768, 384, false);
            for (int y = 0; y < 384; y++) for (int x = 0; x < 768; x++) {
                // x = 384 gives longitude 0 and y = 192 latitude 0; y grows southward.
                double lon = x * 360.0 / 768.0 - 180.0;
                double lat = 90.0 - y * 180.0 / 384.0;
                double n = terrain(lon, lat);
                // Deterministic variation per 2×2 pixel block, blended into colours.
                double fine = MoonChunkGenerator.unit(61L, x / 2, y / 2);
                int rgb;
                int alpha = 0xFF;
                if (layer == 0) {
                    // Noise displaces the sample up to ±3.5° in longitude and ±2.5° in latitude so
                    // coastlines come out ragged.
                    boolean land = continent(lon + (n - 0.5) * 7.0, lat + (n - 0.5) * 5.0);
                    // Polar caps begin between 76° and 81° latitude depending on noise, over land
                    // or sea alike.
                    if (Math.abs(lat) > 76.0 + n * 5.0) rgb = 0xD9E8EE;
                    else if (land) {
                        // Dry band centred near 23° latitude, wobbling with longitude and noise,
                        // and faded out beyond roughly -25° and 100° longitude by the two ramps.
                        double dryLatitude = 23.0 + Math.sin(Math.toRadians(lon * 4.0)) * 4.0 + (n - 0.5) * 10.0;
                        double dryWidth = 8.0 + n * 6.0;
                        double desert = smooth(Math.clamp(1.0 - Math.abs(lat - dryLatitude) / dryWidth, 0, 1))
                                * smooth(Math.clamp((lon + 25.0) / 12.0, 0, 1))
                                * smooth(Math.clamp((100.0 - lon) / 20.0, 0, 1));
                        // Separate dry patch near -25° latitude between about 112° and 155°
                        // longitude.
                        double australia = smooth(Math.clamp(1.0 - Math.abs(lat + 25.0 + (n - 0.5) * 8.0) / 10.0, 0, 1))
                                * smooth(Math.clamp((lon - 112.0) / 12.0, 0, 1))
                                * smooth(Math.clamp((155.0 - lon) / 10.0, 0, 1));
                        int forest = mix(0x315E40, 0x718356, n * 0.8 + fine * 0.2);
                        int sand = mix(0xBE9C64, 0xDBC997, n * 0.75 + fine * 0.25);
                        // The stronger of the two dry masks sets how sandy each land pixel is.
                        rgb = mix(forest, sand, Math.max(desert, australia));
                    }
                    else rgb = mix(0x082A6A, 0x126EB9, n * 0.75 + fine * 0.25);
                } else if (layer == 1) {
                    double gray = 0.48 + 0.28 * n + fine * 0.055;
                    // 34 craters whose positions and sizes come deterministically from seed 211,
                    // identical on every build.
                    for (int c = 0; c < 34; c++) {
                        double cx = MoonChunkGenerator.unit(211L, c, 0) * 360.0 - 180.0;
                        double cy = MoonChunkGenerator.unit(211L, c, 1) * 160.0 - 80.0;
                        double dx = Math.abs(lon - cx);
                        // Longitude difference wraps across ±180° and shrinks by cos(latitude) so
                        // craters near the poles stay round.
                        dx = Math.min(dx, 360.0 - dx) * Math.cos(Math.toRadians(lat));
                        // r is distance in crater radii, the radius being 3 plus 12 times a
                        // per-crater value.
                        double r = Math.hypot(dx, lat - cy) / (3.0 + MoonChunkGenerator.unit(211L, c, 2) * 12.0);
                        // The bowl darkens by up to 0.18 at the centre, falling to nothing at r =
                        // 1.
                        if (r < 1.0) gray -= 0.18 * (1.0 - r * r);
                        // Rim brightens by a sine bump from r 0.82 to 1.18, peaking at +0.14 at r
                        // = 1.
                        if (r > 0.82 && r < 1.18) gray += 0.14 * Math.sin((r - 0.82) / 0.36 * Math.PI);
                    }
                    rgb = mix(0x4C4C56, 0xE4E3DE, Math.clamp(gray, 0, 1));
                } else {
                    // Sample noise on the unit sphere so the cloud map wraps without seams.
                    double latitude = Math.toRadians(lat);
                    double longitude = Math.toRadians(lon);
                    double px = Math.cos(latitude) * Math.cos(longitude);
                    double py = Math.sin(latitude);
                    double pz = Math.cos(latitude) * Math.sin(longitude);
                    // One noise sample warps the coverage lookup to bend cloud shapes.
                    double warp = SpaceStarfield.noise(px * 3.0 + 12.0, py * 3.0 + 8.0, pz * 3.0) * 2.0;
                    double coverage = SpaceStarfield.fbm(px * 7.0 + warp, py * 9.0, pz * 7.0 - warp);
                    double filaments = SpaceStarfield.noise(px * 54.0 + warp, py * 37.0, pz * 54.0) * 0.17;
                    // Coverage plus filaments above 0.49 ramps to full over 0.2; a sum of 0.59
                    // gives 0.5 and alpha 122, and alpha tops out at 244, so clouds are never
                    // fully opaque.
                    alpha = (int) (smooth(Math.clamp((coverage + filaments - 0.49) * 5.0, 0, 1)) * 244.0);
                    rgb = mix(0xAFCADE, 0xFFFFFF, Math.clamp(coverage * 1.5, 0, 1));
                }
                // Channels are reordered: red goes to the low byte and blue to bits 16–23, with
                // alpha on top.
                image.setPixelRGBA(x, y, (alpha << 24) | ((rgb & 255) << 16) | (rgb & 65280) | ((rgb >> 16) & 255));
            }
            String name = layer == 0 ? "space_earth_surface" : layer == 1 ? "space_moon_surface" : "space_clouds";
            // Registered under the names SpaceSkyMaterial resolves through FireGeometry.texture.
            Minecraft.getInstance().getTextureManager().register(FireGeometry.texture(name), new DynamicTexture(image));
        }
        SpaceStarfield.create();
        // Set last, so an exception while building leaves it false and the next frame retries.
        textures = true;
    }

    /**
     * Called from the shader reload callback so the maps are rebuilt on the next frame.
     */
    static void reloadTextures() { textures = false; }

    /**
     * Smoothstep maps 0 → 0, 0.5 → 0.5 and 1 → 1 with zero slope at both ends; every caller clamps
     * t to [0, 1] first.
     */
    private static double smooth(double t) { return t * t * (3.0 - 2.0 * t); }

    /** Smooth procedural terrain value in [0, 1] from longitude and latitude in degrees. */
    private static double terrain(double lon, double lat) {
        // Four sine layers of rising frequency and falling amplitude around 0.5; the amplitudes
        // sum to 0.43, so the value stays within 0.07 to 0.93.
        double x = Math.toRadians(lon);
        double y = Math.toRadians(lat);
        return Math.clamp(0.5 + 0.17 * Math.sin(x * 5.0 + Math.sin(y * 3.0) * 2.0)
                + 0.13 * Math.sin(y * 8.0 + Math.cos(x * 3.0) * 2.0)
                + 0.085 * Math.sin(x * 17.0 + y * 13.0)
                + 0.045 * Math.sin(x * 39.0 - y * 31.0), 0, 1);
    }

    /** Stylized Earth map with the Americas, Africa, Eurasia, Australia and Greenland. */
    private static boolean continent(double x, double y) {
        // Each array is a flat list of longitude, latitude vertices; a point is land if any
        // polygon contains it.
        return polygon(x, y, new double[] {-168, 67, -144, 70, -128, 60, -125, 49, -123, 34, -109, 24,
                -98, 16, -83, 9, -78, 20, -82, 29, -69, 46, -56, 52, -68, 62, -100, 74})
                || polygon(x, y, new double[] {-80, 10, -66, 12, -48, 2, -36, -8, -44, -24,
                -57, -39, -68, -55, -76, -42, -72, -18, -81, -3})
                || polygon(x, y, new double[] {-17, 35, 10, 37, 36, 30, 44, 11, 51, 10, 41, -14,
                31, -34, 18, -35, 10, -19, 8, 1, -13, 7, -18, 20})
                || polygon(x, y, new double[] {-10, 36, -12, 56, 14, 70, 41, 72, 87, 77, 138, 70,
                179, 63, 173, 48, 144, 39, 133, 26, 120, 23, 106, 2, 94, 15,
                79, 8, 69, 25, 52, 28, 43, 13, 32, 32, 23, 39, 5, 43})
                || polygon(x, y, new double[] {113, -22, 130, -12, 142, -12, 154, -26,
                149, -38, 135, -35, 115, -34})
                || polygon(x, y, new double[] {-55, 60, -22, 64, -18, 79, -47, 84, -64, 75});
    }

    /**
     * Even-odd ray cast: each edge that straddles y and crosses to the right of x toggles inside.
     * The last vertex closes back to the first, and the division only runs for straddling edges,
     * whose y values differ, so it never divides by zero.
     */
    private static boolean polygon(double x, double y, double[] p) {
        boolean inside = false;
        int n = p.length / 2;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            if (p[i * 2 + 1] > y != p[j * 2 + 1] > y
                    && x < (p[j * 2] - p[i * 2]) * (y - p[i * 2 + 1]) / (p[j * 2 + 1] - p[i * 2 + 1]) + p[i * 2])
                inside = !inside;
        }
        return inside;
    }

    /**
     * Per-channel linear blend of packed RGB, truncated toward zero; t = 0 gives from and t = 1
     * gives to.
     */
    private static int mix(int from, int to, double t) {
        int r = (int) (((from >> 16) & 255) * (1 - t) + ((to >> 16) & 255) * t);
        int g = (int) (((from >> 8) & 255) * (1 - t) + ((to >> 8) & 255) * t);
        int b = (int) ((from & 255) * (1 - t) + (to & 255) * t);
        return (r << 16) | (g << 8) | b;
    }
}
