package dev.arcana.magic.arts.client.tradewind;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.tradewind.TradeWindPackets;
import dev.arcana.magic.rebirth.client.RebirthGeometry;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Renders the Trade Wind: a gust of wind carrying the sold goods from the
 *  caster's hand to the merchant, and an emerald answer carrying the paid
 *  goods back, both on one shared timeline per exchange received from the
 *  server:
 *
 *  <ul>
 *    <li>One gust per direction: a wide faint ribbon with a narrow bright core,
 *        sampled densely along a seeded quadratic arc.</li>
 *    <li>Each gust carries up to three copies of its item stack, trailing each
 *        other along the arc and spinning about the vertical axis.</li>
 *    <li>When the outbound gust lands, a few {@code HAPPY_VILLAGER} particles
 *        mark the handover and a wind swirl curls around the merchant; when the
 *        return lands, an emerald flare blooms at the caster's hand.</li>
 *  </ul>
 *
 *  The renderer only reads the received exchange. It is purely visual, so one
 *  failing line must never break the others. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class TradeWindClient {

    static final String FEATURE = "Trade Wind (effects)";

    private static final RenderType WIND = RebirthGeometry.glow("wind_trail");
    private static final RenderType GLOW = RebirthGeometry.glow("light_orb");

    /** Pale air: the outer gust ribbon, the swirl and the outbound glow. */
    private static final int AIR = 0xE6FFF2;
    /** The hot outbound gust core. */
    private static final int THREAD = 0xFFFFFF;
    /** The return colour: return gust core, return glow and the flare at the
     *  caster's hand. */
    private static final int EMERALD = 0x7DFFB0;

    /** Hard cap on lines rendered together; the oldest is dropped beyond it. */
    private static final int MAX = 48;
    /** Handover particle count, and the gust's tail length in ticks. */
    private static final int TAIL = 7;
    /** Dense sampling along the shared arc, so gaps bridge into one curve. */
    private static final int SAMPLES = 14;

    /** One line, with the endpoints remembered: a hand that is on screen this
     *  frame is fresher than any recorded one. */
    static final class Exchange {
        final TradeWindPackets.Exchange e;
        final double born;
        Vec3 hand, chest;
        boolean landed, returned;

        Exchange(TradeWindPackets.Exchange e, double born) {
            this.e = e;
            this.born = born;
        }

        /** Outbound progress: 0 at the cast, 1 at the merchant. */
        double out(double now) {
            // Is below 0 during the delay, between 0 and 1 in flight, and rises past 1 afterwards.
            // The later effects key off values above 1. A flight of zero would divide by zero.
            return (now - born - e.delay()) / e.flight();
        }

        /** Return progress: 0 at the handover, 1 back at the hand. */
        double back(double now) {
            // Starts exactly where out() reaches 1, so the return begins at the handover with no
            // gap.
            return (now - born - e.delay() - e.flight()) / e.flight();
        }

        /** The tick the last curl has surely faded. */
        double end() {
            // Two flights, the gust tail, plus an 8-tick margin. This covers the 8-tick flare and
            // the 11-tick gust fade after the return lands, as long as TAIL stays at 7 or more.
            return born + e.delay() + e.flight() * 2 + TAIL + 8.0;
        }
    }

    private static final List<Exchange> LIVE = new ArrayList<>();
    private static ClientLevel level;
    private static long ticks;
    /** Gusts drawn this frame, for the debug snapshot. */
    private static int drawn;

    private TradeWindClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> TradeWindPackets.clientReceiver(TradeWindClient::exchange));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always(FEATURE, () -> {
            LIVE.clear();
            level = null;
        });
    }

    private static void exchange(TradeWindPackets.Exchange e) {
        // Syncs to the current level first, so a packet that arrives after a world change is not
        // mixed in with the old world's lines.
        current();
        if (level == null) return;
        // Keeps at most MAX lines. The list is in arrival order, so the first entry is the oldest.
        if (LIVE.size() >= MAX) LIVE.removeFirst();
        var x = new Exchange(e, ticks);
        // Records the endpoints at arrival, so arc() has points even if an entity is never loaded
        // on this client. With a missing entity these are null until a frame finds it.
        x.hand = hand(level.getEntity(e.caster()), 0);
        x.chest = chest(level.getEntity(e.merchant()), 0);
        LIVE.add(x);
    }

    /** Follow the client level: lines never survive a world change or rejoin. */
    private static void current() {
        var now = Minecraft.getInstance().level;
        if (now != level) {
            LIVE.clear();
            level = now;
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run(FEATURE, () -> {
            current();
            if (level == null || Minecraft.getInstance().isPaused()) return;
            // The timeline counts only unpaused ticks, so a paused game freezes every exchange in
            // place.
            ticks++;
            for (var x : LIVE) {
                // The landed flag makes the handover particles fire once, even though out() stays
                // above 1 for later ticks.
                if (!x.landed && x.out(ticks) >= 1) {
                    x.landed = true;
                    var at = x.chest.add(0, 0.5, 0);
                    for (int i = 0; i < TAIL; i++) {
                        level.addParticle(ParticleTypes.HAPPY_VILLAGER,
                                at.x + (hash(x.e.seed(), i) - 0.5) * 0.9,
                                at.y + hash(x.e.seed(), i + 9) * 0.5,
                                at.z + (hash(x.e.seed(), i + 18) - 0.5) * 0.9,
                                0, 0.02, 0);
                    }
                }
                if (!x.returned && x.back(ticks) >= 1) x.returned = true;
            }
            // Removal happens after the loop, so the list is never changed while it is being
            // iterated.
            LIVE.removeIf(x -> ticks > x.end());
        });
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws after particles, so the glows layer over them. An empty list costs nothing per
        // frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || LIVE.isEmpty()) return;
        var pose = event.getPoseStack();
        GuardClient.draw(FEATURE, pose, () -> draw(event, pose));
    }

    private static void draw(RenderLevelStageEvent event, PoseStack pose) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Passes false so the partial tick is not frozen by tick rate control. Combined with the
        // tick count, this gives smooth sub-tick progress.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = ticks + partial;
        var cam = event.getCamera().getPosition();
        var eye = event.getCamera().rotation();
        var buffers = mc.renderBuffers().bufferSource();
        drawn = 0;

        // Endpoints follow their entities: the hand on screen is authoritative,
        // the rest is recorded for the moments an entity is unloaded.
        for (var x : LIVE) {
            var h = hand(mc.level.getEntity(x.e.caster()), partial);
            if (h != null) x.hand = h;
            var c = chest(mc.level.getEntity(x.e.merchant()), partial);
            if (c != null) x.chest = c;
        }

        // Items are drawn through their own render types and flushed before the wind batch opens,
        // so the buffers do not interleave.
        for (var x : LIVE) items(pose, buffers, x, cam, now);
        buffers.endBatch();

        var m = pose.last().pose();
        var wind = buffers.getBuffer(WIND);
        for (var x : LIVE) {
            gust(wind, m, x, cam, now, false);
            gust(wind, m, x, cam, now, true);
            swirl(wind, m, x, cam, now);
        }
        buffers.endBatch(WIND);

        var glow = buffers.getBuffer(GLOW);
        for (var x : LIVE) glows(glow, m, eye, x, cam, now);
        buffers.endBatch(GLOW);
    }

    // -- anchors ---------------------------------------------------------------

    /** The point the exchange emerges from. In first person it sits slightly
     *  lowered ahead of the camera, to its right; otherwise it is a body point
     *  in front of the entity's right side, derived from its body yaw. */
    private static Vec3 hand(Entity e, float partial) {
        if (e instanceof LivingEntity le) {
            var mc = Minecraft.getInstance();
            if (le == mc.player && mc.options.getCameraType().isFirstPerson()) {
                var look = le.getViewVector(partial);
                var side = look.cross(new Vec3(0, 1, 0));
                // Looking straight up or down makes the cross product degenerate, so a fixed side
                // vector stands in.
                side = side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();
                return le.getEyePosition(partial).add(look.scale(0.55)).add(side.scale(0.32)).add(0, -0.30, 0);
            }
            // Negated, as Minecraft body yaw is turned the opposite way to the sin/cos convention
            // used here.
            double yaw = Math.toRadians(-le.yBodyRot);
            var forward = new Vec3(Math.sin(yaw), 0, Math.cos(yaw));
            // Rotating forward by 90 degrees in the XZ plane gives the entity's right side.
            var right = new Vec3(-forward.z, 0, forward.x);
            return le.getPosition(partial).add(0, le.getBbHeight() * 0.62, 0)
                    .add(forward.scale(0.30)).add(right.scale(0.38));
        }
        return null;
    }

    private static Vec3 chest(Entity e, float partial) {
        return e == null ? null : e.getPosition(partial).add(0, e.getBbHeight() * 0.6, 0);
    }

    /** The shared outbound/return path: a quadratic Bezier bowed upward and
     *  sideways by seeded amounts, the return bowing to the opposite side. */
    private static Vec3 arc(Exchange x, double t, boolean back) {
        var a = back ? x.chest : x.hand;
        var b = back ? x.hand : x.chest;
        var span = b.subtract(a);
        double d = span.length();
        var side = span.cross(new Vec3(0, 1, 0));
        // A vertical span gives no sideways direction, so a fixed axis is used instead.
        side = side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();
        // The bow scales with distance, from 10 to 18% of the span. The return uses the opposite
        // sign and its own seed index, so the two directions do not overlap.
        double bearing = (back ? -1 : 1) * d * (0.10 + 0.08 * hash(x.e.seed(), back ? 2 : 1));
        var control = a.add(span.scale(0.5))
                .add(0, 1.0 + d * (0.10 + 0.05 * hash(x.e.seed(), 3)), 0)
                .add(side.scale(bearing));
        t = Math.clamp(t, 0, 1);
        // De Casteljau evaluation of the quadratic Bezier from a through control to b.
        return a.lerp(control, t).lerp(control.lerp(b, t), t);
    }

    /** Smoothstep on a clamped 0..1 input. */
    private static double ease(double t) {
        t = Math.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    // -- the gust --------------------------------------------------------------

    /** One direction's gust: a wide faint ribbon plus a narrow bright core,
     *  both sampled densely along the arc between an eased head and a tail
     *  trailing it by a few ticks. After arrival the gust fades out. */
    private static void gust(VertexConsumer v, Matrix4f m, Exchange x, Vec3 cam, double now, boolean back) {
        double k = back ? x.back(now) : x.out(now);
        if (k <= 0) return;
        // No return gust when nothing was paid, matching the return glows and the flare.
        if (back && x.e.paidCount() == 0) return;
        double head = ease(k);
        // The tail trails the head by TAIL ticks of flight time. For example, with a flight of 20
        // and k = 0.5, the tail input is (10 - 7) / 20 = 0.15. Early on it is negative and eases
        // to 0, so the ribbon starts at the source.
        double tail = ease((k * x.e.flight() - TAIL) / x.e.flight());
        // Once the tail has all but reached the far end, the ribbon would collapse to a point, so
        // it is skipped.
        if (tail >= 0.999) return;

        var points = new ArrayList<Vec3>(SAMPLES + 1);
        for (int i = 0; i <= SAMPLES; i++) {
            points.add(arc(x, tail + (head - tail) * i / SAMPLES, back).subtract(cam));
        }
        // Fades over 11 ticks after arrival. While k < 1 the input is negative, so the gust stays
        // at full strength.
        double fade = 1.0 - ease((k - 1.0) * x.e.flight() / 11.0);
        double scroll = now * 0.12 + hash(x.e.seed(), back ? 5 : 4);

        // One readable leading knot, not a cloud.
        ArtsGeometry.ribbon(v, m, points,
                t -> 0.32 * Math.sin(Math.PI * Math.min(1.0, t * 1.1)),
                t -> 0.35 * fade * t,
                AIR, -scroll, 2.0);
        // The hot core rides the head.
        ArtsGeometry.ribbon(v, m, points,
                t -> 0.07 + 0.05 * t,
                t -> 0.80 * fade * t * t,
                back ? EMERALD : THREAD, -scroll * 1.6, 3.0);
        drawn++;
    }

    /** A small wind knot rising around the merchant after the outbound gust
     *  lands. Kept brief and compact. */
    private static void swirl(VertexConsumer v, Matrix4f m, Exchange x, Vec3 cam, double now) {
        // Swirl time in 0..1 over the 14 ticks after the outbound landing. For example, with a
        // flight of 20, out = 1.35 gives s = 0.35 * 20 / 14 = 0.5, mid-swirl. Outside (0,1)
        // nothing is drawn.
        double s = (x.out(now) - 1.0) * x.e.flight() / 14.0;
        if (s <= 0 || s >= 1) return;
        var points = new ArrayList<Vec3>(25);
        // Seeded start angle, so each exchange's swirl begins at a different point around the
        // merchant, and does so the same way every frame.
        double start = hash(x.e.seed(), 6) * Math.PI * 2;
        for (int i = 0; i <= 24; i++) {
            double u = i / 24.0;
            double angle = start + (u * 1.6 + s * 1.2) * Math.PI * 2;
            double r = 0.55 + 0.25 * u;
            points.add(x.chest.add(Math.cos(angle) * r, -0.5 + 1.2 * u, Math.sin(angle) * r).subtract(cam));
        }
        double fade = Math.sin(Math.PI * s);
        ArtsGeometry.ribbon(v, m, points, t -> 0.14 * Math.sin(Math.PI * t), t -> 0.55 * fade, AIR, s * 2.0, 2.0);
    }

    // -- the parcels: up to three real items -----------------------------------

    /** Each direction carries one to three copies of its stack, depending on
     *  the count, trailing each other along their own arc. */
    private static void items(PoseStack pose, MultiBufferSource buffers, Exchange x, Vec3 cam, double now) {
        // One copy per item sold, up to ITEM_SAMPLES, and always at least one.
        int copies = Math.min(ITEM_SAMPLES, Math.max(1, x.e.soldCount()));
        for (int c = 0; c < copies; c++) {
            // Each copy starts ITEM_TRAIL ticks after the previous one, turned into progress by
            // dividing by the flight time.
            parcel(pose, buffers, x, x.e.sold(), x.out(now) - c * ITEM_TRAIL / x.e.flight(), false, c, cam, now);
        }
        if (!x.e.paid().isEmpty()) {
            int back = Math.min(ITEM_SAMPLES, Math.max(1, x.e.paidCount()));
            for (int c = 0; c < back; c++) {
                parcel(pose, buffers, x, x.e.paid(), x.back(now) - c * ITEM_TRAIL / x.e.flight(), true, c, cam, now);
            }
        }
    }

    private static void parcel(PoseStack pose, MultiBufferSource buffers, Exchange x, ItemStack stack,
                               double k, boolean back, int copy, Vec3 cam, double now) {
        if (k <= 0 || k >= 1 || stack.isEmpty()) return;
        double t = ease(k);
        var point = arc(x, t, back);
        // Trailing copies bob and scatter around the lead parcel's path.
        double bob = Math.sin(now * 0.3 + copy);
        point = point.add(0, copy * 0.12 * bob, 0);
        if (copy > 0) {
            point = point.add((hash(x.e.seed(), 30 + copy) - 0.5) * 0.5, 0,
                    (hash(x.e.seed(), 40 + copy) - 0.5) * 0.5);
        }
        // Grows in over the first sixth of the flight and shrinks away over the last 15%.
        double size = (copy == 0 ? PARCEL_SIZE_LEAD : PARCEL_SIZE_TRAIL) * Math.min(1.0, k * 6.0)
                * (1.0 - ease((k - 0.85) / 0.15)); // shrink away as it nears the aim point
        // Parcels passing close to the camera shrink.
        double near = Math.clamp((point.distanceTo(cam) - NEAR_FADE_START) / NEAR_FADE_LENGTH, 0, 1);
        // Right at the camera the size drops to the 0.30 floor. Beyond NEAR_FADE_START plus
        // NEAR_FADE_LENGTH it reaches the full 1.0.
        size *= PARCEL_NEAR_FLOOR + 0.7 * near;
        if (size <= 0.01) return;

        var mc = Minecraft.getInstance();
        int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(point));
        pose.pushPose();
        pose.translate(point.x - cam.x, point.y - cam.y, point.z - cam.z);
        // Spin about the vertical axis, offset per copy.
        pose.mulPose(Axis.YP.rotation((float) (now * 0.25 + hash(x.e.seed(), 50 + copy) * 6.0)));
        pose.scale((float) size, (float) size, (float) size);
        mc.getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED,
                light, OverlayTexture.NO_OVERLAY, pose, buffers,
                mc.level, x.e.seed() + copy);
        pose.popPose();
    }

    // -- glows -----------------------------------------------------------------

    /** A glow follows each gust's head while in flight; once the return lands,
     *  an emerald flare blooms and fades at the caster's hand. Both return
     *  effects need paid items. */
    private static void glows(VertexConsumer v, Matrix4f m, Quaternionf eye, Exchange x, Vec3 cam, double now) {
        double out = x.out(now), back = x.back(now);
        if (out > 0 && out < 1) {
            ArtsGeometry.glow(v, m, eye, arc(x, ease(out), false).subtract(cam), 0.32, AIR, 0.35);
        }
        if (back > 0 && back < 1 && x.e.paidCount() > 0) {
            ArtsGeometry.glow(v, m, eye, arc(x, ease(back), true).subtract(cam), 0.32, EMERALD, 0.40);
        }
        // The emerald flare back at the caster's hand: the return bloom.
        double flash = (back - 1.0) * x.e.flight() / 8.0;
        if (flash > 0 && flash < 1 && x.e.paidCount() > 0) {
            ArtsGeometry.glow(v, m, eye, x.hand.subtract(cam), 0.25 + 0.45 * flash, EMERALD, 0.55 * (1 - flash) * (1 - flash));
        }
    }

    private static final int ITEM_SAMPLES = 3;
    private static final double ITEM_TRAIL = 3.0;
    private static final double PARCEL_SIZE_LEAD = 0.50;
    private static final double PARCEL_SIZE_TRAIL = 0.32;
    private static final double PARCEL_NEAR_FLOOR = 0.30;
    private static final double NEAR_FADE_START = 0.40;
    private static final double NEAR_FADE_LENGTH = 1.20;

    /** Pure, non-RNG variation in [0,1) for a (seed, index) pair. */
    static double hash(int seed, int i) {
        // An integer multiply-and-xorshift mix. Overflow is intended and wraps.
        int h = seed * 668265261 + i * 374761393;
        h ^= h >>> 15;
        h *= -2048144789;
        h ^= h >>> 13;
        // Keeps the low 24 bits and divides by 2^24, giving a value in [0,1).
        return (h & 0xFFFFFF) / 16777216.0;
    }

    /** Debug snapshot: live exchanges and gusts drawn in the last frame. */
    public static Map<String, Object> debug() {
        var out = new LinkedHashMap<String, Object>();
        out.put("exchanges", LIVE.size());
        out.put("gusts", drawn);
        return out;
    }
}
