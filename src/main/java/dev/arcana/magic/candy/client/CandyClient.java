/*
 * Runs the client side of the candy critters: it registers a CandyRenderer for each critter kind,
 * installs tick as the per-critter client hook during setup, and keeps one static list of small
 * cube particles. A dying critter bursts into crumbs that fly, bounce and settle, and the
 * peppermint snail lays resting sugar grains behind it. Each client tick ages and moves every
 * grain and drops the expired ones. The level render pass draws them as lit cubes after particles,
 * with glints on twinkling sugar. Logging out, or having no level, empties the list.
 */
package dev.arcana.magic.candy.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.candy.CandyCritter;
import dev.arcana.magic.candy.CandyCritters;
import dev.arcana.magic.candy.PeppermintSnail;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class CandyClient {

    /**
     * Texture bound by the cutout pass that draws every grain; each cube face maps the full 0 to 1
     * UV square onto it and tints it with the grain's colour.
     */
    private static final ResourceLocation WHITE =
            ResourceLocation.fromNamespaceAndPath("arcana", "textures/entity/candy_crumb.png");

    /**
     * Crumbs stop spawning once the whole grain list, sugar included, holds this many entries.
     */
    private static final int MOST_CRUMBS = 700;
    /**
     * Cap on live sugar grains, tested against sugarCount once before each trail drop of two or
     * three grains, not before each grain.
     */
    private static final int MOST_SUGAR = 360;
    /** Sugar palette: whites and pale candy colours. */
    private static final int[] SUGAR = {0xFFFFFF, 0xFFF4F8, 0xFFFFFF, 0xFFB8D0, 0xB8F0D8, 0xD8C8FF, 0xFFF0A0, 0xF8B4BC};
    /**
     * Every live crumb and sugar grain, in spawn order; it is private, so only the event handlers
     * in this class add, move or remove entries.
     */
    private static final List<Grain> GRAINS = new ArrayList<>();
    /**
     * Number of entries in GRAINS that are sugar; it goes up per sugar grain, down when one
     * expires, and is zeroed with every clear so debug() can derive crumbs as the difference.
     */
    private static int sugarCount;

    private CandyClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        register(event, CandyCritters.GUMMY_BEAR, CandyKind.GUMMY_BEAR);
        register(event, CandyCritters.GINGERBREAD_MAN, CandyKind.GINGERBREAD_MAN);
        register(event, CandyCritters.MALLOW, CandyKind.MALLOW);
        register(event, CandyCritters.PEPPERMINT_SNAIL, CandyKind.PEPPERMINT_SNAIL);
    }

    /**
     * Generic over the entity type so the factory lambda can pair this type with its kind; each
     * call of the factory builds a new renderer with its own CandyAnimatable.
     */
    private static <E extends CandyCritter> void register(EntityRenderersEvent.RegisterRenderers event,
            EntityType<E> type, CandyKind kind) {
        event.registerEntityRenderer(type, context ->
                new CandyRenderer<>(context, kind, new CandyAnimatable(type, kind)));
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Makes CandyCritter call tick on the client; enqueueWork runs the assignment as deferred
        // setup work rather than inside the parallel setup event.
        event.enqueueWork(() -> CandyCritter.clientTick = CandyClient::tick);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drops every grain when leaving a server so no effects carry into the next world, and
        // resets the counter so debug totals stay consistent.
        GRAINS.clear();
        sugarCount = 0;
    }

    // ===== per-critter client tick =====================================================

    static void tick(CandyCritter critter) {
        // The look is updated before anything else, so the death and trail checks below see this
        // tick's smoothed speed and moving flag.
        CandyKind kind = CandyKind.of(critter);
        CandyLook look = CandyLook.of(critter);
        look.tick(critter, kind.walk(), kind.hurry());
        long now = critter.level().getGameTime();

        if (critter.isDeadOrDying()) {
            // Crumbs burst once the death animation has run deathClip ticks, for a gingerbread man
            // at deathTime 28; the crumbled flag stops later death ticks from spawning them again.
            if (!look.crumbled && critter.deathTime >= kind.deathClip()) {
                look.crumbled = true;
                crumble(critter, kind);
            }
            // A dead or dying critter lays no sugar.
            return;
        }

        // The peppermint snail leaves a trail of sugar while it crawls.
        if (critter instanceof PeppermintSnail && look.moving && grounded(critter) && now - look.sugarAt >= 4) {
            // Stamping the time first rate-limits the trail: with sugarAt 100, the next drop waits
            // until game time 104.
            look.sugarAt = now;
            sugar(critter, now);
        }
    }

    /** On the ground, or resting on a surface a scaled critter cannot quite touch. */
    static boolean grounded(CandyCritter critter) {
        if (critter.onGround()) {
            return true;
        }
        Level level = critter.level();
        // Probes the block 0.06 below the feet and accepts a collision top within 0.08 of them; a
        // critter at y 64.05 over a full block at 63 (top 64.0 ≥ 63.97) counts as grounded.
        BlockPos below = BlockPos.containing(critter.getX(), critter.getY() - 0.06D, critter.getZ());
        VoxelShape shape = level.getBlockState(below).getCollisionShape(level, below);
        return !shape.isEmpty()
                && below.getY() + shape.max(Direction.Axis.Y) >= critter.getY() - 0.08D;
    }

    // ===== death: crumbs ===============================================================================

    private static void crumble(CandyCritter critter, CandyKind kind) {
        // The palette is read at the moment of bursting, so a mallow that is toasted past half or
        // burning sheds toasted crumbs.
        int[] palette = CandyKind.crumbs(critter);
        double w = critter.getBbWidth() * 0.45D;
        double h = critter.getBbHeight() * 0.4D;
        // The seed comes only from the entity id, and grain i reads hash slots i*11 through
        // i*11+10, so a critter's burst is laid out from its id alone.
        int seed = critter.getId() * 7919;
        // The shared cap is rechecked for each grain, so a burst can be cut short or skipped when
        // the list is nearly full.
        for (int i = 0; i < kind.crumbCount() && GRAINS.size() < MOST_CRUMBS; i++) {
            // Angle a and fraction r place the grain 20 to 100 percent of w out from the centre,
            // and the outward velocity uses the same angle, so grains fly away from the body.
            double a = hash(seed, i * 11) * Math.PI * 2.0D;
            double r = 0.20D + 0.80D * hash(seed, i * 11 + 1);

            Grain g = new Grain();
            g.x = critter.getX() + Math.cos(a) * w * r;
            g.z = critter.getZ() + Math.sin(a) * w * r;
            // Starts just above the feet, up to 40 percent of the body height higher.
            g.y = critter.getY() + 0.06D + h * hash(seed, i * 11 + 2);
            double out = 0.03D + 0.08D * hash(seed, i * 11 + 3);
            g.vx = Math.cos(a) * out;
            g.vz = Math.sin(a) * out;
            // Upward kick of 0.09 to 0.23 blocks per tick; with gravity 0.045 per tick, a 0.09
            // kick peaks after two ticks.
            g.vy = 0.09D + 0.14D * hash(seed, i * 11 + 4);

            // Half edge of 0.026 to 0.062 blocks, times the kind's scale, so a mallow at 1.2 sheds
            // cubes up to about 0.074 half edge.
            g.half = (float) ((0.026D + 0.036D * hash(seed, i * 11 + 5)) * kind.scale());
            // weighted toward the start of the palette
            g.rgb = palette[(int) (Math.pow(hash(seed, i * 11 + 6), 1.6D) * palette.length)];
            // Lives 30 to 51 ticks, and the last 10 of them are used to shrink out.
            g.life = 30 + (int) (22 * hash(seed, i * 11 + 7));
            g.fade = 10;
            // a random tilted axis, so they tumble instead of flipping
            g.axis.set((float) (hash(seed, i * 11 + 8) - 0.5D),
                    (float) (hash(seed, i * 11 + 9) - 0.5D),
                    (float) (hash(seed, i * 11 + 10) - 0.5D)).normalize();
            // Slots 2 and 5 are read again here, so spin follows start height and the start angle
            // follows size.
            g.spin = (float) (0.25D + 0.35D * hash(seed, i * 11 + 2));
            g.angle = (float) (hash(seed, i * 11 + 5) * 6.28D);
            // the surface it will land on
            g.floor = floor(g.x, g.y, g.z);
            // Copies the start position into the previous-tick fields so the first frame does not
            // interpolate from zero.
            g.save();
            GRAINS.add(g);
        }
    }

    // ===== the snail's trail ===========================================================================

    private static void sugar(CandyCritter critter, long now) {
        if (sugarCount >= MOST_SUGAR) {
            return;
        }
        // fx,fz is the body's horizontal forward direction from yBodyRot; grains are offset back
        // along it and sideways along its perpendicular.
        double yaw = Math.toRadians(critter.yBodyRot);
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        // Mixing the id with game time gives each drop its own layout; count is 2 or 3.
        int seed = critter.getId() * 31 + (int) (now * 131L);
        int count = 2 + (int) (hash(seed, 0) * 2.0D);
        for (int i = 0; i < count; i++) {
            // laid down just behind it, spread to either side
            double back = 0.30D + 0.30D * hash(seed, i * 7 + 1);
            // Offsets span 0.30 to 0.60 behind the centre and up to 0.17 to either side.
            double side = (hash(seed, i * 7 + 2) - 0.5D) * 0.34D;

            Grain g = new Grain();
            g.sugar = true;
            g.x = critter.getX() - fx * back - fz * side;
            g.z = critter.getZ() - fz * back + fx * side;
            g.half = (float) (0.016D + 0.016D * hash(seed, i * 7 + 3));
            // Lifted by its half edge so the cube's base sits on the critter's current height,
            // which is also its floor; with resting set below it never falls.
            g.y = critter.getY() + g.half;
            g.floor = critter.getY();
            g.rgb = SUGAR[(int) (hash(seed, i * 7 + 4) * SUGAR.length)];
            // Lives 70 to 129 ticks, fading over the last 24.
            g.life = 70 + (int) (60 * hash(seed, i * 7 + 5));
            g.fade = 24;
            g.axis.set(0.0F, 1.0F, 0.0F);
            g.angle = (float) (hash(seed, i * 7 + 6) * 6.28D);
            // about a third of the sugar glitters as it lies there
            g.twinkle = hash(seed, i * 7 + 6) < 0.35D ? (float) (0.08D + 0.10D * hash(seed, i * 7 + 2)) : 0.0F;
            // Slot 6 sets both the start angle and whether it twinkles, and the twinkle rate of
            // 0.08 to 0.18 reuses slot 2.
            g.phase = (float) (hash(seed, i * 7 + 3) * 6.28D);
            g.resting = true;
            g.save();
            GRAINS.add(g);
            // clientTick decrements this again when the grain expires.
            sugarCount++;
        }
    }

    // ===== the effects world ===========================================================================

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        // Nothing to move, so no level lookup is done.
        if (GRAINS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // While paused, grains freeze and keep their age; with no level, every grain is dropped
        // and the counter is reset.
        if (mc.level == null || mc.isPaused()) {
            if (mc.level == null) {
                GRAINS.clear();
                sugarCount = 0;
            }
            return;
        }
        Guard.run("Candy critters (effects)", () -> {
            Iterator<Grain> it = GRAINS.iterator();
            while (it.hasNext()) {
                Grain g = it.next();
                // Saving before moving leaves the previous-tick fields holding last tick's values,
                // which draw blends toward the new ones by partial tick.
                g.save();
                // Age rises before the expiry test, so a grain with life 30 is removed on its 31st
                // tick.
                if (++g.age > g.life) {
                    if (g.sugar) {
                        sugarCount--;
                    }
                    it.remove();
                    continue;
                }
                // Resting grains only age; sugar rests from birth.
                if (g.resting) {
                    continue;
                }
                // Gravity is 0.045 per tick, and horizontal speed loses 4 percent each tick.
                g.vy -= 0.045D;
                g.x += g.vx;
                g.y += g.vy;
                g.z += g.vz;
                g.vx *= 0.96D;
                g.vz *= 0.96D;
                g.angle += g.spin;
                // On landing, the cube is snapped onto the floor and bounces back at 34 percent of
                // its fall speed, with 55 percent horizontal speed and half its spin; a fall of
                // 0.1 bounces at 0.034, below 0.035, so it comes to rest at once.
                if (g.vy < 0.0D && g.y - g.half <= g.floor) {
                    g.y = g.floor + g.half;
                    g.vy = -g.vy * 0.34D;
                    g.vx *= 0.55D;
                    g.vz *= 0.55D;
                    g.spin *= 0.5F;
                    if (g.vy < 0.035D) {
                        g.resting = true;
                    }
                }
                // The floor is probed again every 6 ticks while the grain drifts, so it can fall
                // off a ledge to a lower surface.
                if (g.age % 6 == 0) {
                    g.floor = floor(g.x, g.y, g.z);
                }
            }
        });
    }

    /** The block top at or just below {@code (x,y,z)} - the surface crumbs come to rest on. */
    private static double floor(double x, double y, double z) {
        // With no level, the floor is put 64 blocks down, so the grain keeps falling.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return y - 64.0D;
        }
        // Scans the block holding the point and the four below it, returning the first collision
        // top no more than 0.05 above y; a slab top at 63.5 qualifies for y 63.52.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
                Math.floor(x), Math.floor(y), Math.floor(z));
        for (int i = 0; i < 5; i++) {
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (!shape.isEmpty()) {
                double top = pos.getY() + shape.max(Direction.Axis.Y);
                if (top <= y + 0.05D) {
                    return top;
                }
            }
            pos.move(0, -1, 0);
        }
        // With no surface within five blocks, the same far-down floor is used.
        return y - 64.0D;
    }

    // ===== drawing =====================================================================================

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws only in the stage after particles, and not at all when there are no grains.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || GRAINS.isEmpty()) {
            return;
        }
        GuardClient.draw("Candy critters (effects)", event.getPoseStack(), () -> draw(event));
    }

    private static void draw(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        Vec3 cam = event.getCamera().getPosition();
        PoseStack.Pose pose = event.getPoseStack().last();
        // Fraction of the current tick already elapsed, used to blend saved and current positions
        // and angles.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        // 1. the little cubes
        RenderType solid = RenderType.entityCutoutNoCull(WHITE);
        VertexConsumer v = buffers.getBuffer(solid);
        Quaternionf rotation = new Quaternionf();
        for (Grain g : GRAINS) {
            double x = g.xo + (g.x - g.xo) * partial;
            double y = g.yo + (g.y - g.yo) * partial;
            double z = g.zo + (g.z - g.zo) * partial;
            // Grains more than 48 blocks from the camera are skipped; comparing squared distances
            // avoids a square root.
            if ((x - cam.x) * (x - cam.x) + (y - cam.y) * (y - cam.y) + (z - cam.z) * (z - cam.z) > 48.0D * 48.0D) {
                continue;
            }
            // size includes the spawn growth and the end fade; cubes that have shrunk to nearly
            // nothing are not emitted.
            float size = g.size(partial);
            if (size <= 0.002F) {
                continue;
            }
            rotation.identity().rotateAxis(g.angleO + (g.angle - g.angleO) * partial, g.axis);
            int rgb = g.rgb;
            if (g.twinkle > 0.0F) {
                // Twinkling sugar pulses toward white at three times its glint rate, with the
                // blend running from 0 to 1.
                rgb = ArtsGeometry.mix(rgb, 0xFFFFFF,
                        0.5D + 0.5D * Math.sin((g.age + partial) * g.twinkle * 3.0F + g.phase));
            }
            // Light is sampled at the grain's block, so grains darken in shade as blocks do.
            int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(x, y, z));
            cube(v, pose, (float) (x - cam.x), (float) (y - cam.y), (float) (z - cam.z), size, rotation, rgb, light);
        }
        // Ending this batch before asking for the glow buffer submits the cubes first, so the
        // glints are drawn after them.
        buffers.endBatch(solid);

        // 2. the glints on the twinkling sugar
        RenderType glow = ArtsGeometry.PASSES[13];
        v = buffers.getBuffer(glow);
        Quaternionf camera = event.getCamera().rotation();
        for (Grain g : GRAINS) {
            if (g.twinkle <= 0.0F) {
                continue;
            }
            // A glint shows only while this slower wave is above 0.55, that is, near the crest of
            // each cycle.
            double t = Math.sin((g.age + partial) * g.twinkle + g.phase);
            if (t <= 0.55D) {
                continue;
            }
            double x = g.x - cam.x;
            // The glint sits at the top of the grain, uses the current rather than the
            // interpolated position, and is drawn only within 32 blocks.
            double y = g.y - cam.y + g.half;
            double z = g.z - cam.z;
            if (x * x + y * y + z * z > 32.0D * 32.0D) {
                continue;
            }
            // flash climbs from 0 at t 0.55 to 1 at t 1 (at t 0.775 it is 0.25), then follows the
            // grain's current size over its full half edge, so glints fade with the grain.
            double flash = Math.pow((t - 0.55D) / 0.45D, 2.0D) * g.size(partial) / g.half;
            ArtsGeometry.glow(v, pose.pose(), camera, new Vec3(x, y, z),
                    0.09D * flash + 0.02D, 0xFFF2F8, 0.55D * flash);
        }
        buffers.endBatch(glow);
    }

    /** One solid cube, six quads, baked on the CPU. */
    private static final float[][] FACES = {
            // normal, then the four corners
            {0, 1, 0, -1, 1, -1, -1, 1, 1, 1, 1, 1, 1, 1, -1},
            {0, -1, 0, -1, -1, 1, -1, -1, -1, 1, -1, -1, 1, -1, 1},
            {0, 0, -1, -1, -1, -1, -1, 1, -1, 1, 1, -1, 1, -1, -1},
            {0, 0, 1, 1, -1, 1, 1, 1, 1, -1, 1, 1, -1, -1, 1},
            {-1, 0, 0, -1, -1, 1, -1, 1, 1, -1, 1, -1, -1, -1, -1},
            {1, 0, 0, 1, -1, -1, 1, 1, -1, 1, 1, 1, 1, -1, 1},
    };

    /**
     * Each FACES row holds a normal and four corners at ±1; the corners are scaled by half,
     * rotated and offset by the centre, and the normal is rotated too, so the shading follows the
     * tumble. Half 0.03 gives a cube 0.06 across.
     */
    private static void cube(VertexConsumer v, PoseStack.Pose pose, float cx, float cy, float cz,
            float half, Quaternionf rotation, int rgb, int light) {
        int r = (rgb >> 16) & 0xFF;
        int gr = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        Vector3f n = new Vector3f();
        Vector3f p = new Vector3f();
        // The same UV order is used for every face, so each face covers the whole texture.
        float[][] uv = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        for (float[] face : FACES) {
            rotation.transform(n.set(face[0], face[1], face[2]));
            for (int k = 0; k < 4; k++) {
                rotation.transform(p.set(face[3 + k * 3], face[4 + k * 3], face[5 + k * 3]).mul(half));
                v.addVertex(pose, cx + p.x, cy + p.y, cz + p.z)
                        .setColor(r, gr, b, 255)
                        .setUv(uv[k][0], uv[k][1])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(pose, n.x, n.y, n.z);
            }
        }
    }

    // ===== shared =======================================================================================

    static double hash(int seed, int i) {
        // All grain randomness goes through ArtsGeometry.hash by seed and slot index.
        return ArtsGeometry.hash(seed, i);
    }

    // ===== debug snapshot ================================================================================

    public static Map<String, Object> debug() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        // Crumbs are derived as total grains minus sugar.
        out.put("crumbs", GRAINS.size() - sugarCount);
        out.put("sugar", sugarCount);
        Minecraft mc = Minecraft.getInstance();
        ArrayList<Map<String, Object>> near = new ArrayList<>();
        // Reports each candy critter within 48 blocks of the player's box; calling CandyLook.of
        // attaches a new look to any critter that has none yet.
        if (mc.level != null && mc.player != null) {
            for (CandyCritter c : mc.level.getEntitiesOfClass(CandyCritter.class,
                    mc.player.getBoundingBox().inflate(48.0D), e -> true)) {
                CandyLook look = CandyLook.of(c);
                var one = new java.util.LinkedHashMap<String, Object>();
                one.put("id", c.getId());
                one.put("moving", look.moving);
                one.put("hurrying", look.hurrying);
                // Speed is rounded to three decimals and toast to two.
                one.put("speed", Math.round(look.speed * 1000.0D) / 1000.0D);
                one.put("toast", Math.round(look.toast * 100.0D) / 100.0D);
                one.put("crumbled", look.crumbled);
                one.put("onGround", c.onGround());
                one.put("grounded", grounded(c));
                near.add(one);
            }
        }
        out.put("critters", near);
        return out;
    }

    /**
     * Mutable state shared by crumbs and sugar; the fields ending in o hold the previous tick for
     * interpolation, and half is the half edge the cube is built from.
     */
    private static final class Grain {
        double x;
        double y;
        double z;
        double xo;
        double yo;
        double zo;
        double vx;
        double vy;
        double vz;
        double floor;
        float half;
        float angle;
        float angleO;
        float spin;
        float twinkle;
        float phase;
        /**
         * Vertical by default; crumbs replace it with a normalised random axis.
         */
        final Vector3f axis = new Vector3f(0.0F, 1.0F, 0.0F);
        int rgb;
        int age;
        int life;
        int fade;
        boolean sugar;
        boolean resting;

        void save() {
            xo = x;
            yo = y;
            zo = z;
            angleO = angle;
        }

        /**
         * Sugar grows from 0 over its first 4 ticks and crumbs from 60 percent over 2; the shrink
         * input is the ticks left divided by fade, so with life 40 and fade 10 it is 0.5 at age
         * 35.
         */
        float size(float partial) {
            double t = age + partial;
            double in = sugar ? Math.min(1.0D, t / 4.0D) : 0.6D + 0.4D * Math.min(1.0D, t / 2.0D);
            double out = CandyRenderer.smooth((life - t) / fade);
            return (float) (half * in * out);
        }
    }
}
