/*
 * Client-side drawing for butterfly shield and burst effects that arrive as ButterflyVisuals
 * packets through receive. Phase 0 packets create or refresh entries in SHIELDS keyed by effect
 * id, phase 2 queues a burst in BURSTS and starts a Photon dust burst, and any other phase ends a
 * shield. Each client tick starts the owner's hold animation, ends shields whose refreshes
 * stopped, and expires old entries. Each frame draws everything, relative to the camera, in five
 * material passes. All state belongs to one ClientLevel: current() wipes it whenever the loaded
 * level changes, and logout and resource reloads wipe it too.
 */
package dev.arcana.magic.butterfly.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.api.PlaybackHandle;
import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.magic.butterfly.ButterflyShape;
import dev.arcana.magic.butterfly.ButterflyVisuals;
import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.rebirth.client.RebirthGeometry;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class ButterflyClient {
    /**
     * Pass order matters to draw(): passes 0 and 1 hold the shield discs or their shards, pass 2
     * the rings, sparks, burst flash, butterfly bodies and trails, and passes 3 and 4 the wings.
     */
    private static final List<RenderType> MATERIALS = List.of(
            RebirthGeometry.material("beaming_sky_seals"),
            RebirthGeometry.glow("beaming_sky_seals"),
            RebirthGeometry.glow("light_orb"),
            RebirthGeometry.material("butterfly_aegis_flutter"),
            RebirthGeometry.glow("butterfly_aegis_flutter"));
    /**
     * Insertion order is kept, so shields draw in arrival order; receive caps it at 128 entries.
     */
    private static final Map<UUID, Shield> SHIELDS = new LinkedHashMap<>();
    private static final ArrayDeque<ButterflyVisuals.Effect> BURSTS = new ArrayDeque<>();
    /**
     * The level all stored state belongs to; it stays null until current() sees a loaded level.
     */
    private static ClientLevel level;

    /**
     * Per-shield state: packet is the latest phase-0 packet, at and normal the drawn centre and
     * facing, seen the game time of the last refresh, ending the game time it ended (or -1 while
     * live), endAlpha the opacity held at that moment, and pose the running hold animation.
     */
    private static final class Shield {
        ButterflyVisuals.Effect packet;
        Vec3 at, normal;
        long seen;
        double ending = -1;
        double endAlpha = 1;
        boolean shattered;
        PlaybackHandle pose;

        Shield(ButterflyVisuals.Effect e) {
            packet = e;
            at = e.at();
            normal = e.normal();
            // Seeding the refresh time lets a new shield live 60 ticks without another packet;
            // receive only builds shields once level is non-null.
            seen = level.getGameTime();
        }
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        // From here on, every effect packet is handed to receive.
        e.enqueueWork(() -> ButterflyVisuals.client(ButterflyClient::receive));
    }

    private static void current() {
        // Compared by identity: a new world or dimension yields a new ClientLevel, so old shields
        // and bursts are dropped first. clear() nulls level, hence the reassignment after it.
        if (level != Minecraft.getInstance().level) {
            clear();
            level = Minecraft.getInstance().level;
        }
    }

    private static void clear() {
        // Each hold animation is cancelled before its shield is forgotten, so no owner keeps the
        // pose.
        for (var s : SHIELDS.values())
            stopPose(s);
        SHIELDS.clear();
        BURSTS.clear();
        ButterflyPhoton.clear();
        level = null;
    }

    private static void receive(ButterflyVisuals.Effect e) {
        current();
        // Packets for another dimension are ignored, since their positions mean nothing here.
        if (level == null || !level.dimension().location().equals(e.dimension()))
            return;
        if (e.phase() == 2) {
            // At most 48 queued bursts; extras get neither a swarm nor dust.
            if (BURSTS.size() < 48) {
                BURSTS.add(e);
                ButterflyPhoton.burst(e.at());
            }
            return;
        }
        var i = SHIELDS.get(e.id());
        if (e.phase() == 0) {
            // A new id is accepted only below 128 shields; refreshes for an ending shield are
            // ignored, so it cannot revive mid-fade.
            if (i == null && SHIELDS.size() < 128)
                SHIELDS.put(e.id(), new Shield(e));
            else if (i != null && i.ending < 0) {
                i.packet = e;
                i.seen = level.getGameTime();
            }
            return;
        }
        if (i == null)
            return;
        // The position is snapped to the owner at full tick first, so an ended shield freezes
        // where it was; phase 3 marks it shattered.
        pose(i, 1);
        end(i, e.phase() == 3, level.getGameTime());
    }

    private static void end(Shield s, boolean brk, double now) {
        // Only the first end counts; later calls keep the original end time.
        if (s.ending >= 0)
            return;
        // The fade-out starts from the opacity the fade-in had reached: ending 4 ticks after birth
        // gives smooth(0.5) = 0.5, so there is no jump to full opacity.
        s.endAlpha = smooth((now - s.packet.born()) / 8.0);
        s.ending = now;
        s.shattered = brk;
        stopPose(s);
    }

    private static void stopPose(Shield s) {
        if (s.pose != null) {
            PalAnimationService.INSTANCE.cancel(s.pose);
            s.pose = null;
        }
    }

    private static void pose(Shield s, float p) {
        // Ended shields keep their last position instead of following the owner.
        if (s.ending >= 0)
            return;
        Player owner = level.getPlayerByUUID(s.packet.owner());
        if (owner != null) {
            // The shield follows the owner's look direction and eye position at partial tick p; if
            // the owner is not loaded it stays where it was.
            s.normal = owner.getViewVector(p).normalize();
            s.at = ButterflyShape.center(owner.getEyePosition(p), s.normal);
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Guard.run("Butterfly Aegis", () -> {
            current();
            // Nothing ages or expires while the game is paused.
            if (level != null && !Minecraft.getInstance().isPaused()) {
                long now = level.getGameTime();
                for (var s : SHIELDS.values()) {
                    if (s.ending >= 0)
                        continue;
                    Player owner = level.getPlayerByUUID(s.packet.owner());
                    // A shield stays live while refreshed within the last 60 ticks and its owner
                    // is loaded; the hold animation starts once, only for client player entities.
                    // Otherwise the shield ends without shattering.
                    if (now - s.seen <= 60 && owner != null) {
                        if (s.pose == null && owner instanceof AbstractClientPlayer actor)
                            s.pose = PalAnimationService.INSTANCE.play(actor, "arcana:bubble_hold",
                                    AnimationOptions.builder().layer("arcana:butterfly_guard").priority(810)
                                            .blendIn(7).blendOut(8).firstPerson(true).thirdPerson(true).build());
                    } else
                        end(s, false, now);
                }
                // Keeping ended shields 32 ticks covers the longest fade: alpha fades over 28
                // ticks and shards over at most 18 + 14 = 32.
                SHIELDS.values().removeIf(s -> s.ending >= 0 && now - s.ending > 32);
                // A butterfly starts up to 6 ticks late and lives at most 88, so 100 ticks
                // outlasts every swarm.
                BURSTS.removeIf(b -> now - b.born() > 100);
            }
        });
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        clear();
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent e) {
        // Any resource reload wipes all effects, queued onto the main client thread.
        e.registerReloadListener((ResourceManagerReloadListener) r -> Minecraft.getInstance()
                .execute(ButterflyClient::clear));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        // Only the after-particles stage draws.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES)
            return;
        GuardClient.draw("Butterfly Aegis", e.getPoseStack(), () -> draw(e));
    }

    private static void draw(RenderLevelStageEvent e) {
        current();
        if (level == null)
            return;
        float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Fractional game time keeps motion smooth between ticks.
        double now = (double) level.getGameTime() + partial;
        Vec3 camera = e.getCamera().getPosition();
        var pose = e.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        // Live shields move to this frame's partial tick before any pass reads them.
        for (var s : SHIELDS.values())
            pose(s, partial);
        // Each pass fills one render type's buffer for all shields and bursts and flushes it with
        // endBatch before the next, so passes draw in MATERIALS order.
        for (int pass = 0; pass < MATERIALS.size(); pass++) {
            RenderType m = MATERIALS.get(pass);
            VertexConsumer v = buffers.getBuffer(m);
            // Shields use only the first three materials; shields beyond 128 blocks and bursts
            // beyond 96 blocks from the camera are skipped.
            if (pass < 3)
                for (var s : SHIELDS.values())
                    if (s.at.distanceToSqr(camera) < 128 * 128)
                        shield(v, pose, s, now, camera, pass);
            for (var b : BURSTS)
                if (b.at().distanceToSqr(camera) < 96 * 96)
                    swarm(v, pose, b, now - b.born(), camera, pass);
            buffers.endBatch(m);
        }
    }

    private static void shield(VertexConsumer v, Matrix4f m, Shield s, double now, Vec3 camera, int pass) {
        // age counts ticks since the packet's birth, end ticks since the shield ended (0 while
        // live).
        double age = now - s.packet.born();
        double end = s.ending < 0 ? 0 : now - s.ending;
        // Live shields fade in over 8 ticks; ended ones fade from endAlpha to zero over 28 ticks.
        double a = s.ending < 0 ? smooth(age / 8) : s.endAlpha * (1 - smooth(end / 28));
        if (a < .002)
            return;
        // c is camera-relative; r and u span the disc plane perpendicular to n.
        Vec3 c = s.at.subtract(camera), n = s.normal, r = ButterflyShape.right(n), u = r.cross(n).normalize();
        // The radius grows from 0.11 to 1.1 over 8 ticks; after a plain end it shrinks toward 20%
        // over 30 ticks, while shattered shields keep their size. Example: 15 ticks after a plain
        // end the factor is 1 − 0.8·0.5 = 0.6.
        double R = 1.1 * (.10 + .9 * smooth(age / 8)) * (s.shattered ? 1 : 1 - .80 * smooth(end / 30));
        float alpha = (float) a;
        // The id's low bits seed random, so shard and spark layouts stay the same every frame.
        long id = s.packet.id().getLeastSignificantBits();
        if (pass < 2) {
            // Three stacked discs at 1.03, 0.77 and 0.43 of the radius, each turning at its own
            // rate with a slow wobble and stepped 0.035 along n; pass 0 uses the dimmer colour,
            // pass 1 the brighter.
            for (int layer = 0; layer < 3; layer++) {
                double twist = age * (layer == 0 ? .006 : layer == 1 ? -.009 : .003)
                        + Math.sin(age * .025 + layer) * .06;
                double size = R * (layer == 0 ? 1.03 : layer == 1 ? .77 : .43);
                Vec3 rear = r.scale(Math.cos(twist)).add(u.scale(Math.sin(twist)));
                Vec3 up = u.scale(Math.cos(twist)).subtract(r.scale(Math.sin(twist)));
                Vec3 at = c.add(n.scale(layer * .035));
                float c2 = alpha * (pass == 0 ? .45f : .62f) * (layer == 2 ? .6f : 1);
                if (!s.shattered) {
                    FireGeometry.quad(v, m, at, rear.scale(size), up.scale(size), layer, 3,
                            pass == 0 ? 0xB57C48 : 0xFFD69A, c2);
                    continue;
                }
                // A shattered disc becomes 16 wedges of π/8; each flies out along its mid-angle at
                // 0.016 to 0.036 blocks per tick since the end, drifts off the plane, tips about
                // rear, and fades over 18 to 32 ticks.
                for (int w = 0; w < 16; w++) {
                    double a0 = w * Math.PI / 8, a1 = (w + 1) * Math.PI / 8;
                    double r0 = random(id + w * 91L + layer * 37L);
                    double d = end * (.016 + r0 * .020);
                    Vec3 p = rear.scale(Math.cos((a0 + a1) / 2) * d).add(up.scale(Math.sin((a0 + a1) / 2) * d))
                            .add(n.scale(Math.sin(r0 * 13) * d * .5));
                    double spin = end * (r0 - .5) * .045;
                    Vec3 wr = rear.scale(Math.cos(spin)).add(n.scale(Math.sin(spin)));
                    Vec3 wu = up;
                    sector(v, m, at.add(p), wr, wu, size, a0, a1, layer, pass == 0 ? 0xB57C48 : 0xFFD69A,
                            c2 * (float) (1 - smooth(end / (18 + r0 * 14))));
                }
            }
        } else {
            // Rings show only on an unbroken shield; sparks continue while shattered.
            if (!s.shattered) {
                FireGeometry.ring(v, m, c, r, u, R * .93, .023, 0, 0xFFD49D, alpha * .70f);
                FireGeometry.ring(v, m, c.add(n.scale(.05)), r, u, R * .90, .05, 0, 0xFFA546, alpha * .16f);
            }
            // 25 sparks orbit the rim, each looping over a 20 to 42 tick life; r0 offsets its
            // phase so they don't cycle together.
            for (int i = 0; i < 25; i++) {
                double r0 = random(id + i * 173L), life = 20 + r0 * 22, phase = (age + r0 * life) % life;
                double born = age - phase;
                // born is when the spark's current loop began, in ticks after the packet's birth;
                // loops begun after the shield ended are skipped, so no new sparks appear during
                // the fade.
                if (s.ending >= 0 && born > s.ending - s.packet.born())
                    continue;
                double t = phase / life, ang = r0 * Math.PI * 2 + phase * (.005 + r0 * .016),
                        orb = R * (.85 + t * .27);
                Vec3 p = c.add(r.scale(Math.cos(ang) * orb)).add(u.scale(Math.sin(ang) * orb))
                        .add(n.scale(Math.sin(r0 * 11) * t * .3));
                // sin(t·π) fades each spark in and out across its loop, peaking halfway.
                float edge = (float) (alpha * Math.sin(t * Math.PI) * .65);
                FireGeometry.billboard(v, m, p, Minecraft.getInstance().gameRenderer.getMainCamera().rotation(), .016,
                        .016, 0, 0, 1, 0xFFE1AF, edge);
            }
        }
    }

    /**
     * Emits centre, rim at a0, rim at a1, then centre again, so each wedge is a single triangle.
     * Texture u maps the circle across the full width and v into the third of the height chosen by
     * layer; layer 1's centre sits at v = 0.5.
     */
    private static void sector(VertexConsumer v, Matrix4f m, Vec3 base, Vec3 r, Vec3 u, double rad, double a0, double a1,
                               int layer, int rgb, float alpha) {
        float row = (layer + .5f) / 3;
        FireGeometry.vertex(v, m, base, .5f, row, rgb, alpha);
        FireGeometry.vertex(v, m, base.add(r.scale(Math.cos(a0) * rad)).add(u.scale(Math.sin(a0) * rad)),
                (float) (.5 + .5 * Math.cos(a0)), (float) (layer + .5 - .5 * Math.sin(a0)) / 3, rgb, alpha);
        FireGeometry.vertex(v, m, base.add(r.scale(Math.cos(a1) * rad)).add(u.scale(Math.sin(a1) * rad)),
                (float) (.5 + .5 * Math.cos(a1)), (float) (layer + .5 - .5 * Math.sin(a1)) / 3, rgb, alpha);
        FireGeometry.vertex(v, m, base, .5f, row, rgb, alpha);
    }

    /**
     * Position of butterfly i at a given age: k and s fix its heading and scale, and a = 1 −
     * e^(−age/18) eases it toward an offset in the disc plane plus 0.6 to 3.1 blocks along n (at
     * age 18, a ≈ 0.63). It also rises 0.014 to 0.035 blocks per tick and wobbles by up to about a
     * quarter block.
     */
    private static Vec3 flight(Vec3 o, Vec3 n, long id, int i, double age) {
        double k = random(id + i * 137L) * Math.PI * 2, s = random(id + i * 331L),
                a = 1 - Math.exp(-Math.max(0, age) / 18);
        Vec3 r = ButterflyShape.right(n), u = r.cross(n).normalize(),
                major = r.scale(Math.cos(k) * (1.2 + s * 2.7)).add(u.scale(Math.sin(k) * (1 + s * 1.8)))
                        .add(n.scale(.6 + s * 2.5));
        return o.add(major.scale(a)).add(0, age * (.014 + s * .021), 0).add(
                Math.sin(age * (.08 + s * .05) + k) * a * .24, Math.sin(age * .12 + k * 2) * a * .14,
                Math.cos(age * .10 + k) * a * .22);
    }

    private static void swarm(VertexConsumer v, Matrix4f m, ButterflyVisuals.Effect b, double age, Vec3 camera,
                              int pass) {
        // Bursts draw nothing in the disc passes.
        if (pass < 2)
            return;
        long id = b.id().getLeastSignificantBits();
        if (pass == 2) {
            // The flash rises over about 1.2 ticks, then decays with a 3-tick time constant.
            float flash = (float) (smooth(age / 1.2) * Math.exp(-age / 3));
            FireGeometry.billboard(v, m, b.at().subtract(camera),
                    Minecraft.getInstance().gameRenderer.getMainCamera().rotation(), .45, .45, 0, 0, 1, 0xC5FFEB,
                    flash * .9f);
        }
        for (int i = 0; i < 18; i++) {
            // 18 butterflies per burst; each starts up to 6 ticks late and lives 48 to 88 ticks,
            // outside which it is skipped.
            double s = random(id + i * 71L), r = random(id + i * 197L), t = age - s * 6, life = 48 + r * 40;
            if (t < 0 || t >= life)
                continue;
            Vec3 w = flight(b.at(), b.normal(), id, i, t), p = w.subtract(camera),
                    h = flight(b.at(), b.normal(), id, i, t + .5).subtract(w).normalize();
            // Fades in over 4 ticks and out over the last 22, and also fades within about 0.85
            // blocks of the camera, vanishing inside 0.15.
            float fade = (float) (smooth(t / 4) * smooth((life - t) / 22) * smooth((p.length() - .15) / .7));
            double size = (.10 + s * .11) * (.4 + .6 * smooth(t / 6)) * (.8 + .2 * smooth((life - t) / 22));
            Vec3 r2 = ButterflyShape.right(h), u2 = r2.cross(h).normalize();
            double flap = Math.sin(t * (.065 + r * .04) + s * 12) * .6;
            Vec3 ar = r2.scale(Math.cos(flap)).add(u2.scale(Math.sin(flap))),
                    uf = u2.scale(Math.cos(flap)).subtract(r2.scale(Math.sin(flap)));
            // Pass 2 draws the body along h and three trail segments 1.5 ticks apart, fainter
            // further back; wings come in passes 3 and 4, the latter at 16% opacity.
            if (pass == 2) {
                FireGeometry.tube(v, m, p.subtract(h.scale(size * .45)), p.add(h.scale(size * .45)), size * .055, 0,
                        0xFFE8B9, fade * .9f);
                for (int k = 0; k < 3; k++) {
                    Vec3 a = flight(b.at(), b.normal(), id, i, Math.max(0, t - k * 1.5)).subtract(camera),
                            c = flight(b.at(), b.normal(), id, i, Math.max(0, t - (k + 1) * 1.5)).subtract(camera);
                    FireGeometry.streak(v, m, c, a, .012, .008, 0x74D2DA, fade * (3 - k) * .035f, 0xA4F4FF,
                            fade * (3 - k) * .05f);
                }
                continue;
            }
            // One of 16 animation frames, advancing at a per-butterfly rate; floorMod keeps it in
            // 0..15.
            int frame = Math.floorMod((int) (t * (.58 + r * .35) + s * 16), 16);
            // The wing opening swings between 0.12 and 0.84 radians.
            double open = .12 + .72 * (.5 + .5 * Math.sin(t * (.36 + r * .2) + s * 15));
            for (int side = -1; side <= 1; side += 2) {
                Vec3 wing = ar.scale(side * Math.cos(open) * size).add(uf.scale(Math.sin(open) * size));
                wing(v, m, p, wing, h.scale(size), frame, side, fade * (pass == 3 ? 1 : .16f));
            }
        }
    }

    private static void wing(VertexConsumer v, Matrix4f m, Vec3 q, Vec3 r, Vec3 h, int frame, int side, float alpha) {
        // Frames form a 4×4 atlas; each cell is split in half, the left wing in the left half and
        // the right wing in the right, with v inset slightly. Example: frame 6 is column 2, row 1,
        // so the left wing uses u 0.5 to 0.625 and v about 0.25 to 0.5.
        float u0 = (frame % 4 + (side < 0 ? 0 : .5f)) / 4, u1 = (frame % 4 + (side < 0 ? .5f : 1)) / 4,
                vt0 = (frame / 4 + .002f) / 4, vt1 = (frame / 4 + .998f) / 4;
        // The left wing runs from tip to root and the right from root to tip, so each frame's
        // centre column always meets the body.
        Vec3 a = side < 0 ? q.add(r) : q, b = side < 0 ? q : q.add(r);
        // h gives the wing its height along the flight direction, spanning ±h about each edge.
        FireGeometry.vertex(v, m, a.add(h), u0, vt0, 0xFFFFFF, alpha);
        FireGeometry.vertex(v, m, a.subtract(h), u0, vt1, 0xFFFFFF, alpha);
        FireGeometry.vertex(v, m, b.subtract(h), u1, vt1, 0xFFFFFF, alpha);
        FireGeometry.vertex(v, m, b.add(h), u1, vt0, 0xFFFFFF, alpha);
    }

    /**
     * Clamps t to [0, 1] and eases it: smooth(0.25) = 0.15625, smooth(0.5) = 0.5.
     */
    static double smooth(double t) {
        t = Math.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    // SplitMix64 finalizer, mapped to [0, 1)
    static double random(long x) {
        // A pure function of x, so the same seed yields the same value every frame.
        x = (x ^ (x >>> 30)) * 0xbf58476d1ce4e5b9L;
        x = (x ^ (x >>> 27)) * 0x94d049bb133111ebL;
        return ((x ^ (x >>> 31)) >>> 11) * 1.1102230246251565E-16;
    }

    /**
     * A snapshot of live shield, queued burst and ending shield counts.
     */
    public static Map<String, Object> debug() {
        return Map.of("shields", SHIELDS.size(), "swarms", BURSTS.size(), "ending",
                SHIELDS.values().stream().filter(s -> s.ending >= 0).count());
    }

    private ButterflyClient() {
    }
}
