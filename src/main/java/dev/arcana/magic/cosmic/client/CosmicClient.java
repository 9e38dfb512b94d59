/*
 * Keeps and draws client-side effects for cosmic spells. Waves and debris arrive through handlers
 * registered with CosmicVisuals during client setup and are stored in static collections tied to
 * the current client level. A tick counter ages them and expires them. Each frame at the
 * after-particles stage, they are drawn through a fixed sequence of material passes, and the
 * charge, lightning, cow and hole methods each emit only the geometry for the pass index they are
 * given. The same state also narrows the field of view and shakes the camera pitch. Every entry
 * point calls current() first, so a level change wipes stale state before it is read.
 */
package dev.arcana.magic.cosmic.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.animation.api.BoneTransform;
import dev.arcana.animation.pal.BoneTransformService;
import dev.arcana.magic.cosmic.CosmicBalance;
import dev.arcana.magic.cosmic.CosmicVisuals;
import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class CosmicClient {
    /**
     * Fixed world axes, used as normals and in-plane axes for ground discs and seal rings.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 RIGHT = new Vec3(1, 0, 0);
    private static final Vec3 FORWARD = new Vec3(0, 0, 1);
    /**
     * Wave effects keyed by wave id. Insertion order lets receive evict the oldest entry once 96
     * are held. Re-putting an existing id keeps its original position in that order.
     */
    private static final Map<UUID, Effect> waves = new LinkedHashMap<>();
    /**
     * Falling block fragments in arrival order. The oldest are dropped first when the queue
     * reaches 96.
     */
    private static final ArrayDeque<Fragment> debris = new ArrayDeque<>();
    /**
     * Level this state belongs to. current() clears everything when the client's level object
     * changes.
     */
    private static ClientLevel level;
    /**
     * Tick counter that advances only while a level is loaded and the game is unpaused. Effect
     * birth and stop times are stored against it, and clear() resets it to 0 together with the
     * collections that hold those times.
     */
    private static long clock;
    /**
     * Per-frame counts reported by debug(). Both are reset at the start of every draw.
     */
    private static int rendered;
    private static int drawnBlocks;

    private CosmicClient() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        // Handlers are installed through enqueueWork so the registration runs on the main thread
        // rather than the parallel setup thread.
        e.enqueueWork(() -> CosmicVisuals.client(CosmicClient::receive, CosmicClient::fragment));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Leaving a server drops all effects, so nothing from that session is drawn later.
        clear();
    }

    @SubscribeEvent
    public static void clone(ClientPlayerNetworkEvent.Clone e) {
        // The client player is rebuilt here, for example on respawn or dimension change, and
        // effects are dropped with it.
        clear();
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent e) {
        // Reloads can happen off the client thread, so clear is posted through execute to run on
        // the client thread.
        e.registerReloadListener((ResourceManagerReloadListener) r -> Minecraft.getInstance().execute(CosmicClient::clear));
    }

    private static void clear() {
        waves.clear();
        debris.clear();
        level = null;
        clock = 0;
        drawnBlocks = 0;
        rendered = 0;
    }

    /**
     * The level is compared by reference, so any new ClientLevel instance counts as a change. When
     * the level is null, state is cleared and level stays null, which makes every caller return
     * early.
     */
    private static void current() {
        ClientLevel next = Minecraft.getInstance().level;
        if (next != level) {
            clear();
            level = next;
        }
    }

    /**
     * Phase 2 is a stop request for an existing wave and only records the first stop tick. Any
     * other phase inserts or replaces the effect. Its starting age is advanced by the ticks
     * elapsed since the server sent it, capped at 10, and the wave is ignored if it has already
     * outlived its duration.
     */
    private static void receive(CosmicVisuals.Wave w) {
        current();
        if (level == null || !w.dimension().equals(level.dimension().location())) {
            return;
        }
        if (w.phase() == 2) {
            Effect e = waves.get(w.id());
            if (e != null && e.stop < 0) {
                e.stop = clock;
            }
            return;
        }
        // Example: w.age 5, level game time 103, serverTick 100 gives an age of 5 + 3 = 8. A
        // negative gap is clamped to 0, so a wave is never made younger.
        double age = w.age() + Math.clamp(level.getGameTime() - w.serverTick(), 0, 10);
        if (age > w.duration()) {
            return;
        }
        Effect previous = waves.get(w.id());
        // Eviction applies only to new ids. An update to a known wave never pushes another wave
        // out.
        if (waves.size() >= 96 && previous == null) {
            waves.remove(waves.keySet().iterator().next());
        }
        // An update starts from wherever the previous effect was drawn this tick, so a moving hole
        // glides instead of jumping.
        waves.put(w.id(), new Effect(w, age, previous == null ? w.at() : position(previous, clock)));
    }

    /**
     * Only a released hole (kind 2, phase 1) moves. It interpolates from the previous position to
     * the new target over 2 ticks after its birth. Example: one tick after birth it sits halfway.
     * Every other case returns the wave's own position.
     */
    private static Vec3 position(Effect e, double now) {
        return e.value.kind() == 2 && e.value.phase() == 1
                ? e.previous.lerp(e.value.at(), Math.clamp((now - e.born) / 2.0, 0.0, 1.0))
                : e.value.at();
    }

    /**
     * A fragment is kept only while its hole effect exists and is not stopping. Air and
     * block-entity states are rejected, so only plain block models reach renderDebris.
     */
    private static void fragment(CosmicVisuals.Debris d) {
        current();
        if (level == null || !d.dimension().equals(level.dimension().location())) {
            return;
        }
        Effect e = waves.get(d.hole());
        if (e == null || e.stop >= 0) {
            return;
        }
        BlockState state = Block.stateById(d.block());
        if (state.isAir() || state.hasBlockEntity()) {
            return;
        }
        // The queue is trimmed before adding, so it never exceeds 96 entries.
        while (debris.size() >= 96) {
            debris.removeFirst();
        }
        // The hole's current target is stored as a fallback end point, which debrisAt uses if the
        // hole effect disappears during the fragment's flight.
        debris.add(new Fragment(d.hole(), d.from(), e.value.at(), state, d.seed(), clock));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Guard.run("Cosmic spells (effects)", () -> {
            current();
            if (level == null || Minecraft.getInstance().isPaused()) {
                return;
            }
            // Because the clock stops while paused, every animation and expiry timer freezes with
            // it.
            clock++;
            // A wave is removed once its effective age, the receipt age plus ticks since birth,
            // passes duration + 18 (the length of draw's fade tail), or 18 ticks after a stop.
            // Example: duration 40 and receipt age 10 expire when clock - born exceeds 48.
            waves.values().removeIf(v -> v.age + clock - v.born > v.value.duration() + 18 || v.stop >= 0 && clock - v.stop > 18);
            // Fragments live 34 ticks. Their motion in debrisAt completes at 32, so they are gone
            // shortly after landing.
            debris.removeIf(d -> clock - d.born > 34);
        });
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        // This event fires once per stage, and drawing at more than one stage would repeat every
        // effect.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        GuardClient.draw("Cosmic spells (effects)", e.getPoseStack(), () -> draw(e));
    }

    /**
     * Returns the point a spell is cast from. It uses the owner's "spell_origin" bone marker when
     * the animation service has one, otherwise a point 1.1 above the player's interpolated
     * position and 0.7 along the look direction. It returns null when the owner is not in the
     * level.
     */
    private static Vec3 hand(UUID owner, float partial) {
        Player p = level.getPlayerByUUID(owner);
        if (p == null) {
            return null;
        }
        Optional<BoneTransform> marker = BoneTransformService.INSTANCE.latest(p, "spell_origin");
        return marker.isPresent()
                ? marker.get().position()
                : p.getPosition(partial).add(0, 1.1, 0).add(p.getLookAngle().scale(0.7));
    }

    /**
     * Collects up to 16 visible effects nearest first, with positions made camera-relative. It
     * then renders debris blocks, and for each pass index in ORDER fetches that material's buffer,
     * lets every visible effect emit its part, and flushes the buffer.
     */
    private static void draw(RenderLevelStageEvent event) {
        current();
        drawnBlocks = 0;
        rendered = 0;
        if (level == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Vec3 camera = event.getCamera().getPosition();
        Quaternionf rotation = event.getCamera().rotation();
        double partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = clock + partial;
        ArrayList<Draw> visible = new ArrayList<>();
        // Sorting uses the wave's raw target position, not the hand or interpolated position
        // computed below.
        for (Effect e : waves.values().stream().sorted(Comparator.comparingDouble(v -> v.value.at().distanceToSqr(camera))).toList()) {
            CosmicVisuals.Wave w = e.value;
            // Age includes the partial tick so motion is smooth between ticks.
            double age = e.age + now - e.born;
            Vec3 at = position(e, now);
            Vec3 hand = hand(w.owner(), (float) partial);
            if (hand == null) {
                hand = at;
            }
            // While charging (phase 0), the effect sits at the caster's hand. A released hole
            // travels from the hand to its target over its first 8 ticks using a smoothstep ease.
            if (w.phase() == 0) {
                at = hand;
            } else if (w.kind() == 2 && age < 8) {
                at = hand.lerp(at, smooth(age / 8));
            }
            double distance = at.distanceTo(camera);
            // Effects beyond 384 blocks are skipped, as are effects whose age is still negative.
            if (distance > 384 || age < 0) {
                continue;
            }
            // The fade stays at 1 until the age reaches duration - 6, then falls linearly to 0 at
            // duration + 12. Example: for duration 40, age 34 gives 1 and age 43 gives (52 - 43) /
            // 18 = 0.5.
            double fade = Math.clamp((w.duration() + 12 - age) / 18.0, 0, 1);
            if (e.stop >= 0) {
                // After a stop, the fade is multiplied by the remaining fraction of 18 ticks
                // raised to 1.6. It reaches 0 exactly when tick() removes the effect.
                fade *= Math.pow(Math.clamp(1 - (now - e.stop) / 18.0, 0, 1), 1.6);
            }
            // Fades in over the first 4 ticks of age.
            float alpha = (float) (smooth(age / 4.0) * fade);
            if (alpha < 0.003) {
                continue;
            }
            // A charging hole grows from 0.018 to 0.12 across its duration. A released hole takes
            // its radius from CosmicBalance.holeRadius, and the other kinds use the blast radius.
            double r = w.kind() == 2
                    ? w.phase() == 0 ? 0.018 + 0.102 * smooth(age / w.duration()) : CosmicBalance.holeRadius(w.mastery(), w.tier(), age)
                    : CosmicBalance.blastRadius(w.mastery());
            // A stopping hole also shrinks, by the square of the remaining stop fraction, so it
            // collapses as it fades.
            if (e.stop >= 0 && w.kind() == 2) {
                r *= Math.pow(Math.clamp(1 - (now - e.stop) / 18.0, 0, 1), 2.0);
            }
            // Positions are stored relative to the camera, which is the frame the vertices are
            // emitted in. Later distance checks such as d.at.length() therefore measure distance
            // from the viewer.
            visible.add(new Draw(e, at.subtract(camera), hand.subtract(camera), age, alpha, distance, r));
            // Because the list is sorted by distance, the cap drops the farthest effects.
            if (visible.size() >= 16) {
                break;
            }
        }
        // Debris blocks use their own cutout batch, which is flushed before any pass material is
        // drawn.
        renderDebris(event, camera, now);
        Matrix4f pose = event.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // List positions are the pass numbers the draw methods test. SHEET appears at both index 1
        // and index 6, so those two passes share a render type but are flushed separately.
        List<RenderType> materials = List.of(
                Materials.SOLID, FireGeometry.Materials.SHEET, FireGeometry.Materials.PLASMA,
                FireGeometry.Materials.SHEET_ADD, FireGeometry.Materials.SEAL_ADD, FireGeometry.Materials.GLOW,
                FireGeometry.Materials.SHEET, Materials.SHADE, Materials.CORONA);
        // ORDER sets the drawing sequence. Each material is flushed before the next starts, so
        // later passes draw over earlier ones.
        for (int pass : ORDER) {
            RenderType material = materials.get(pass);
            VertexConsumer v = buffers.getBuffer(material);
            for (Draw d : visible) {
                if (d.e.value.phase() == 0) {
                    charge(v, pose, d, rotation, now, pass);
                    continue;
                }
                switch (d.e.value.kind()) {
                    case 0 -> lightning(v, pose, d, rotation, now, pass);
                    case 1 -> cow(v, pose, d, rotation, now, pass);
                    case 2 -> hole(v, pose, d, rotation, now, pass);
                    default -> {
                    }
                }
            }
            // Debris glows reuse the pass 5 buffer before it is flushed.
            if (pass == 5) {
                debrisGlow(v, pose, camera, rotation, now);
            }
            buffers.endBatch(material);
        }
        rendered = visible.size();
    }

    /**
     * Draws an effect still in the hand. A charging hole is delegated entirely to hole(), which
     * checks the phase itself. For the other kinds, alpha is zero when the point is within 0.16 of
     * the camera and full beyond 0.46, which hides the charge when the hand is right at the
     * viewer.
     */
    private static void charge(VertexConsumer v, Matrix4f m, Draw d, Quaternionf camera, double now, int pass) {
        CosmicVisuals.Wave w = d.e.value;
        double t = Math.clamp(d.age / w.duration(), 0, 1);
        int rgb = w.kind() == 1 ? 0xffd477 : 0xa05af2;
        if (w.kind() == 2) {
            hole(v, m, d, camera, now, pass);
            return;
        }
        float a = d.alpha * (float) Math.clamp((d.at.length() - 0.16) / 0.30, 0, 1);
        Vec3 normal = w.direction();
        if (pass == 1 || pass == 3) {
            // Two counter-rotating rings that swell with the back ease. Pass 1 draws a wider,
            // tinted underlay and pass 3 a thin bright line on top.
            for (int i = 0; i < 2; i++) {
                FireGeometry.band(v, m, d.at.add(normal.scale(i * 0.08)), normal, (0.13 + i * 0.055) * back(t),
                        pass == 1 ? 0.015 : 0.006, now * (i == 0 ? 0.09 : -0.11), pass == 1 ? FireGeometry.tint(rgb, 0.25) : rgb,
                        a * (pass == 1 ? 0.80f : 0.65f), 32, 1);
            }
            if (pass == 3) {
                // Six motes spiral inward. Phase cycles from 0 to 1 and shrinks the radius from
                // 0.20 to 0, and the sin(phase * PI) alpha makes each mote invisible at both ends
                // of its cycle.
                for (int i = 0; i < 6; i++) {
                    double phase = (now * 0.045 + i / 6.0) % 1.0;
                    double angle = i * 2.39996;
                    Vec3 end = d.at.add(Math.cos(angle) * (0.20 * (1 - phase)), Math.sin(angle) * (0.20 * (1 - phase)), 0);
                    FireGeometry.streak(v, m, end, d.at.add(end.subtract(d.at).scale(1.6)), 0.009, 0.001, 0xf6e3ff,
                            a * (float) Math.sin(phase * Math.PI), rgb, 0);
                }
            }
        }
        if (pass == 5) {
            glow(v, m, d.at, camera, 0.13, rgb, a * 0.09f);
        }
        // The pulse oscillates between 0.6 and 1.0 with the effect's age.
        double pulse = 0.80 + 0.20 * Math.sin(d.age * 0.35);
        double size = 0.045 + 0.035 * back(t);
        if (pass == 7 && w.kind() == 0) {
            FireGeometry.billboard(v, m, d.at, camera, size * 1.5, size * 1.5, now * 0.02, 0, 1, 0xffffff, a * 0.85f);
        }
        if (pass == 8 && w.kind() == 0) {
            FireGeometry.billboard(v, m, d.at, camera, size * 2.1, size * 2.1, -now * 0.03, 0, 1, 0xd3b0ff, a * 0.80f * (float) pulse);
        }
        if (pass == 5 && w.kind() == 1) {
            glow(v, m, d.at, camera, size * 1.6 * pulse, 0xfff1cf, a * 0.55f);
        }
    }

    /**
     * Draws the lightning spell: a dark cloud above the target, a ground seal, and strikes whose
     * timing, offset and radius come from CosmicBalance per tier and strike index. Every random
     * value comes from the wave id through unit(), so the layout is the same every frame.
     */
    private static void lightning(VertexConsumer v, Matrix4f m, Draw d, Quaternionf camera, double now, int pass) {
        double age = d.age;
        int tier = d.e.value.tier();
        // The cloud fades out over the 22 ticks that end 5 ticks before the duration.
        float cloud = d.alpha * (float) Math.clamp((d.e.value.duration() - 5 - age) / 22.0, 0, 1);
        // Example: tier 1 multiplies the radius by 1.5 once the 8-tick back ease has settled.
        double radius = d.radius * (0.90 + tier * 0.60) * back(Math.clamp(age / 8.0, 0, 1));
        Vec3 top = d.at.add(0, 14 + tier * 4, 0);
        long seed = d.e.value.id().getLeastSignificantBits();
        // Pass 0 draws the cloud puffs as ellipsoids, 11 when near and 6 beyond 120 blocks. Pass 7
        // repeats the same centre and size formulas to lay billboards over the same puffs, so the
        // two loops must stay in sync.
        if (pass == 0 && cloud > 0.01) {
            int n = d.distance < 120 ? 11 : 6;
            for (int i = 0; i < n; i++) {
                double angle = i * 2.39996 + unit(seed) * 6.28;
                Vec3 c = top.add(Math.cos(angle) * radius * 0.64, Math.sin(i * 1.7) * 0.4, Math.sin(angle) * radius * 0.64);
                double s = radius * (0.37 + unit(seed + i) * 0.22);
                FireGeometry.ellipsoid(v, m, c, new Vec3(s, s * 0.48, s * 0.80), now * 0.08 + i, cloud, 0x21172f,
                        d.distance < 120 ? 5 : 3, 10, 0.14);
            }
        }
        if (pass == 7 && cloud > 0.01) {
            for (int i = 0, n = d.distance < 120 ? 11 : 6; i < n; i++) {
                double angle = i * 2.39996 + unit(seed) * 6.28;
                Vec3 c = top.add(Math.cos(angle) * radius * 0.64, Math.sin(i * 1.7) * 0.4, Math.sin(angle) * radius * 0.64);
                double s = radius * (0.37 + unit(seed + i) * 0.22);
                FireGeometry.billboard(v, m, c, camera, s * 1.3, s * 0.95, i * 0.7 + now * 0.002, 0, 1, 0xffffff, cloud * 0.50f);
            }
        }
        if (pass == 2 && cloud > 0.01) {
            FireGeometry.plasma(v, m, top, radius * 0.64, now * 0.28, (cloud * 0.21f - 0.35f) / 0.65f, 5, 12, 0x9769da, 0x352240);
        }
        if (pass == 3) {
            // The ground seal grows over 6 ticks and fades between ages 14 and 26.
            seal(v, m, d.at.add(0, 0.045, 0), UP, d.radius * 0.85 * back(Math.clamp(age / 6.0, 0, 1)), now, 0xa26beb,
                    d.alpha * (float) Math.clamp((26 - age) / 12.0, 0, 1), 0.024, d.distance < 120);
            if (age < 13 && d.distance < 192) {
                for (int j = 0; j < 4; j++) {
                    Vec3 a = top.add(Math.cos(j * 1.57 + now * 0.1) * radius * 0.8, -0.3, Math.sin(j * 1.57 + now * 0.1) * radius * 0.8);
                    Vec3 b = top.add(Math.cos((j + 1) * 1.57) * radius * 0.4, -0.1, Math.sin((j + 1) * 1.57) * radius * 0.4);
                    line(v, m, a, b, 0.045, 0xb991ed, cloud * 0.60f);
                }
            }
        }
        // Each strike is visible for 17 ticks from its scheduled tick, with alpha falling as (1 -
        // s / 17)^0.7.
        for (int strikeIndex = 0; strikeIndex < CosmicBalance.strikes(tier); strikeIndex++) {
            double strike = age - CosmicBalance.strikeTick(tier, strikeIndex);
            Vec3 impact = d.at.add(CosmicBalance.strikeOffset(tier, strikeIndex));
            double blast = CosmicBalance.strikeRadius(d.e.value.mastery(), tier, strikeIndex);
            if (strike >= 0 && strike < 17) {
                float a = d.alpha * (float) Math.pow(1 - strike / 17.0, 0.7);
                // Flicker: strike ticks 3 to 5 and 12 to 14 give (int) s / 3 values of 1 and 4,
                // both 1 mod 3, so those ticks are dimmed to 55%.
                if (((int) strike / 3) % 3 == 1) {
                    a *= 0.55f;
                }
                // Branch 0 runs exactly from the cloud top to the impact. Further branches offset
                // their start within the cloud and their end within the blast radius. There are 5
                // branches within 192 blocks and 2 beyond.
                for (int branch = 0, n = d.distance < 192 ? 5 : 2; branch < n; branch++) {
                    Vec3 start = branch == 0 ? top : top.add((unit(seed + branch * 71) - 0.5) * radius * 1.8, -branch * 0.3,
                            (unit(seed + branch * 991) - 0.5) * radius * 1.8);
                    Vec3 end = branch == 0 ? impact : impact.add((unit(seed + branch * 33) - 0.5) * blast, 0,
                            (unit(seed + branch * 175) - 0.5) * blast);
                    Vec3 before = start;
                    // Each branch has 10 segments. The sideways jitter is scaled by sin(t * PI),
                    // so both ends stay pinned. At the midpoint the jitter reaches up to ±0.9 on x
                    // and z.
                    for (int s = 1; s <= 10; s++) {
                        double t = s / 10.0;
                        // Mixing in the strike, branch and segment indices gives each bolt its own
                        // shape while keeping it stable across frames.
                        long value = seed + strikeIndex * 9813 + branch * 919 + s * 15331;
                        Vec3 next = start.lerp(end, t).add((unit(value) - 0.5) * 1.8 * Math.sin(t * Math.PI), 0,
                                (unit(value + 77) - 0.5) * 1.8 * Math.sin(t * Math.PI));
                        // The strike with index 5 is drawn 50% wider.
                        double width = (branch == 0 ? 0.21 : 0.07) * (1 + tier * 0.3 + (strikeIndex == 5 ? 0.5 : 0));
                        if (pass == 3) {
                            line(v, m, before, next, width * 2.9, 0x9546ee, a * 0.50f);
                        }
                        if (pass == 5) {
                            line(v, m, before, next, width * 4.0, 0x8d3ddf, a * 0.26f);
                            line(v, m, before, next, width * 9.0, 0x7a38d6, a * 0.09f);
                        }
                        if (pass == 6) {
                            // The negated midpoint points from the segment toward the camera.
                            // Shifting by 0.012 and then 0.024 layers the bright core and the dark
                            // line in front of each other as seen by the viewer.
                            Vec3 shift = before.add(next).scale(-0.5).normalize().scale(0.012);
                            line(v, m, before.add(shift), next.add(shift), width * 1.26, 0xe7cbff, a);
                            line(v, m, before.add(shift.scale(2)), next.add(shift.scale(2)), width, 0x090611, a);
                        }
                        before = next;
                    }
                }
                if (pass == 3) {
                    // Draws 3 + tier shock rings staggered 2 ticks apart, each expanding over 12
                    // ticks while thinning and fading.
                    for (int i = 0; i < 3 + tier; i++) {
                        double t = Math.clamp((strike - i * 2) / 12.0, 0, 1);
                        FireGeometry.band(v, m, impact.add(0, 0.04 + i * 0.025, 0), UP, blast * (0.15 + 1.50 * t),
                                0.06 * (1 - t), now * 0.02, 0xb575f4, a * (float) (1 - t), 64, 1);
                    }
                }
            }
            if (pass == 5 && strike >= 0 && strike < 7) {
                glow(v, m, impact.add(0, 1.0, 0), camera, 2.4 + tier, 0xc792ff, d.alpha * (float) (1 - strike / 7.0) * 0.19f);
            }
            if (strike >= 0 && strike < 20) {
                // A cubic ease-out that reaches 1 at 12 ticks after the strike.
                double out = 1 - Math.pow(1 - Math.min(1, strike / 12.0), 3.0);
                // Rises over the first 1.5 ticks and falls away by tick 20.
                float land = d.alpha * (float) (smooth(strike / 1.5) * (1 - smooth(strike / 20.0)));
                if (pass == 5 && strike < 6) {
                    glow(v, m, impact.add(0, 0.8, 0), camera, 0.8 + (2.6 + tier) * (1 - Math.pow(1 - strike / 6.0, 3.0)),
                            0xf1e4ff, d.alpha * (float) (Math.pow(1 - strike / 6.0, 2.0) * 0.75));
                }
                if (pass == 5 && strike < 8) {
                    glow(v, m, top.add(0, -0.4, 0), camera, radius * 0.90, 0xb27cf5, cloud * (float) (Math.pow(1 - strike / 8.0, 2.0) * 0.40));
                }
                if (pass == 7) {
                    flat(v, m, impact.add(0, 0.04, 0), RIGHT, FORWARD, blast * (0.35 + 0.25 * out), strike * 0.01, 0xffffff, land * 0.70f);
                }
                if (pass == 8) {
                    flat(v, m, impact.add(0, 0.08, 0), RIGHT, FORWARD, blast * (0.30 + 1.15 * out), strike * 0.02, 0xc08eff,
                            d.alpha * (float) (smooth(strike / 1.2) * (1 - smooth(strike / 13.0)) * 0.80));
                }
            }
        }
        if (pass == 5) {
            glow(v, m, top.add(0, -0.5, 0), camera, radius * 0.85, 0x7e3bce, cloud * 0.15f);
            flat(v, m, d.at.add(0, 0.06, 0), RIGHT, FORWARD, d.radius * 0.95 * back(Math.clamp(age / 6.0, 0, 1)), now * 0.01,
                    0xa26beb, d.alpha * (float) Math.clamp((26 - age) / 12.0, 0, 1) * 0.25f);
        }
    }

    /**
     * Draws the kind 1 spell. A build-up charges for 84 ticks under a sky disc 23 blocks up, then
     * reveal = age - 84 drives a burst. camera() also offsets kind 1 shake by 84, which keeps the
     * two in step.
     */
    private static void cow(VertexConsumer v, Matrix4f m, Draw d, Quaternionf camera, double now, int pass) {
        double age = d.age;
        double charge = smooth(age / 84.0);
        double reveal = age - 84;
        float a = d.alpha;
        int gold = 0xffd47d;
        int ivory = 0xfff4cc;
        Vec3 sky = d.at.add(0, 23, 0);
        if (pass == 1 || pass == 3) {
            for (int layer = 0; layer < 4; layer++) {
                // Four ground seals appear 13 ticks apart, each growing over 17 ticks. Alternate
                // layers spin in opposite directions.
                double stage = back(Math.clamp((age - layer * 13) / 17.0, 0, 1));
                if (stage <= 0) {
                    continue;
                }
                Vec3 p = d.at.add(0, 0.06 + layer * 0.20 + 0.22 * Math.sin(age * 0.035 + layer), 0);
                double r = (2.2 + layer * 0.7) * stage;
                seal(v, m, p, UP, r, now * (layer % 2 == 0 ? 1 : -1) + layer * 30, pass == 1 ? 0x735326 : gold,
                        a * (pass == 1 ? 0.50f : 0.75f), pass == 1 ? 0.05 : 0.022, d.distance < 120);
            }
            for (int j = 0; j < 3; j++) {
                // Three stacked sky rings appear 9 ticks apart, starting at age 20.
                double t = back(Math.clamp((age - 20 - j * 9) / 18.0, 0, 1));
                if (t <= 0) {
                    continue;
                }
                seal(v, m, sky.add(0, j * 2, 0), UP, (7 + j * 3) * t, now * (j == 1 ? -1 : 1), pass == 1 ? 0x8a6630 : ivory,
                        a * (pass == 1 ? 0.22f : 0.70f), pass == 1 ? 0.15 : 0.065, d.distance < 192);
            }
            if (pass == 3) {
                // Twelve pillars of light rise up to 9 blocks around a ring about 3.7 blocks out.
                // The pass 5 loop below recomputes the same angle, radius and rise to put glows on
                // their tips, so both loops must stay in sync.
                for (int i = 0; i < 12; i++) {
                    double angle = i * Math.PI / 6.0 + now * 0.008;
                    double rad = 3.7 + Math.sin(i * 1.3) * 0.25;
                    Vec3 at = d.at.add(Math.cos(angle) * rad, 0, Math.sin(angle) * rad);
                    double rise = smooth((age - 10 - i * 2) / 26.0) * 9.0;
                    FireGeometry.streak(v, m, at, at.add(0, rise, 0), 0.006, 0.030, gold, 0, ivory, a * 0.60f);
                    if (age > 30) {
                        FireGeometry.band(v, m, at.add(0, rise, 0), UP, 0.14, 0.025, now * 0.08, ivory, a * 0.75f, 12, 1);
                    }
                }
            }
        }
        if (pass == 2 && age > 20) {
            float opacity = a * (float) Math.clamp((age - 20) / 24.0, 0, 1);
            FireGeometry.tube(v, m, sky, d.at.add(0, 0.15, 0), 1.3 + charge * 0.9, now * 0.02, gold, opacity * 0.14f, 20,
                    (float) (-now * 0.012), (float) (2 - now * 0.012));
        }
        if (pass == 4) {
            double t = back(Math.clamp(age / 18.0, 0, 1));
            FireGeometry.quad(v, m, d.at.add(0, 0.10, 0), RIGHT.scale(2.7 * t), FORWARD.scale(2.7 * t),
                    (int) (age * 0.5), 8, gold, a * 0.65f);
            if (age > 25) {
                FireGeometry.quad(v, m, sky, RIGHT.scale(8 * charge), FORWARD.scale(8 * charge),
                        (int) (age * 0.45), 8, ivory, a * 0.60f);
            }
        }
        if (pass == 0 && d.distance < 192) {
            // Thirty motes rise 8 blocks and wrap around, with size following sin(t * PI) so each
            // one appears and vanishes smoothly.
            for (int i = 0; i < 30; i++) {
                double t = (age * 0.012 + i * 0.117) % 1;
                double angle = i * 2.39996 + age * 0.012;
                double r = 2.8 + Math.sin(i * 1.8) * 1.2;
                Vec3 p = d.at.add(Math.cos(angle) * r, t * 8.0, Math.sin(angle) * r);
                FireGeometry.chunk(v, m, p, (0.04 + (i % 4) * 0.014) * Math.sin(t * Math.PI), now * 0.04 + i, ivory, a * 0.75f);
            }
        }
        if (reveal >= 0) {
            // The burst spans the first 20 ticks of the reveal, and its alpha decays as (1 -
            // t)^1.2.
            double t = Math.clamp(reveal / 20.0, 0, 1);
            float burst = a * (float) Math.pow(1 - t, 1.2);
            if (pass == 3) {
                FireGeometry.tube(v, m, sky.add(0, 12, 0), d.at, 1.4 + 1.3 * t, now * 0.04, ivory, burst * 0.42f);
                FireGeometry.tube(v, m, sky.add(0, 12, 0), d.at, 0.45 + 0.3 * t, 0, 0xffffff, burst * 0.80f);
                for (int j = 0; j < 4; j++) {
                    double wave = Math.clamp((reveal - j * 2) / 18.0, 0, 1);
                    FireGeometry.band(v, m, d.at.add(0, 0.08 + j * 0.06, 0), UP, 1.0 + wave * (8 + j),
                            0.06 + 0.13 * (1 - wave), now * 0.02, ivory, a * (float) (1 - wave), 72, 1);
                }
                if (d.distance < 192) {
                    for (int i = 0; i < 32; i++) {
                        double angle = i * 2.39996;
                        double rad = 1 + t * (5 + unit(i * 113 + d.e.value.id().getLeastSignificantBits()) * 5);
                        Vec3 at = d.at.add(Math.cos(angle) * rad, 0.4 + Math.sin(i * 3) * t * 3, Math.sin(angle) * rad);
                        FireGeometry.streak(v, m, at, at.add(new Vec3(Math.cos(angle), 0.3, Math.sin(angle)).scale(-0.9)),
                                0.05, 0.004, ivory, burst, gold, 0);
                    }
                }
            }
            if (pass == 5) {
                glow(v, m, d.at.add(0, 1.6, 0), camera, 3.4, ivory, burst * 0.21f);
            }
            if (pass == 5) {
                if (reveal < 8) {
                    glow(v, m, d.at.add(0, 2, 0), camera, 1.2 + 5 * (1 - Math.pow(1 - reveal / 8.0, 3.0)), 0xfffbea,
                            a * (float) (Math.pow(1 - reveal / 8.0, 2.0) * 0.80));
                }
                double shaft = (1.4 + 1.3 * t) * 1.7;
                float swell = burst * (float) smooth(reveal / 1.5);
                // hypot of the camera-relative x and z is the viewer's horizontal distance to the
                // shaft. The shaft is hidden within 1 block and fully shown beyond 1 + shaft *
                // 1.2. Example: at t = 0, shaft is 2.38, so full strength is reached at about 3.86
                // blocks.
                float clear = swell * (float) Math.clamp((Math.hypot(d.at.x, d.at.z) - 1.0) / (shaft * 1.2), 0, 1);
                FireGeometry.streak(v, m, sky.add(0, 12, 0), sky, shaft * 0.60, shaft, ivory, 0, ivory, clear * 0.30f);
                FireGeometry.streak(v, m, sky, d.at, shaft, shaft * 1.1, ivory, clear * 0.30f, gold, clear * 0.22f);
                flat(v, m, d.at.add(0, 0.07, 0), RIGHT, FORWARD, 2.5 + 6.0 * t, 0, 0xfff3d6, swell * 0.40f);
            }
            if (pass == 8) {
                for (int j = 0; j < 2; j++) {
                    double wave = Math.clamp((reveal - j * 3) / 18.0, 0, 1);
                    flat(v, m, d.at.add(0, 0.10 + j * 0.05, 0), RIGHT, FORWARD, (1.2 + wave * (8 + j * 2)) / 0.77,
                            now * 0.01 * (j == 0 ? 1 : -1), j == 0 ? ivory : gold, a * (float) (smooth(wave * 6.0) * (1 - smooth(wave)) * 0.75));
                }
            }
        }
        if (pass == 5) {
            glow(v, m, sky, camera, 6.0, 0xffc869, a * 0.14f);
            glow(v, m, d.at.add(0, 0.5, 0), camera, 2.0, gold, a * 0.11f);
            flat(v, m, d.at.add(0, 0.05, 0), RIGHT, FORWARD, (2.6 + 2.4 * charge) * back(Math.clamp(age / 17.0, 0, 1)),
                    now * 0.004, gold, a * (0.10f + 0.12f * (float) charge));
            for (int i = 0; i < 12; i++) {
                double angle = i * Math.PI / 6.0 + now * 0.008;
                double rad = 3.7 + Math.sin(i * 1.3) * 0.25;
                double rise = smooth((age - 10 - i * 2) / 26.0) * 9.0;
                if (rise > 0.05) {
                    glow(v, m, d.at.add(Math.cos(angle) * rad, rise, Math.sin(angle) * rad), camera, 0.28, ivory,
                            a * 0.32f * (float) smooth(rise / 1.5));
                }
            }
        }
    }

    /**
     * Draws a hole, either charging in the hand or released. Its dark body, plasma shell and rim
     * fade when the camera is near or inside the sphere, while swirling streaks, chunks and glows
     * surround it.
     */
    private static void hole(VertexConsumer v, Matrix4f m, Draw d, Quaternionf camera, double now, int pass) {
        CosmicVisuals.Wave w = d.e.value;
        double r = d.radius;
        boolean charging = w.phase() == 0;
        float a = d.alpha;
        // Example: for r = 4, the surface is hidden at 3.2 blocks from the camera and fully shown
        // from 3.2 + 1.8 = 5.0 blocks.
        double near = Math.clamp((d.distance - r * 0.80) / Math.max(0.2, r * 0.45), 0, 1);
        float surface = a * (float) near;
        if (charging) {
            surface *= Math.clamp((d.distance - 0.17) / 0.20, 0, 1);
        }
        // A fixed tilted axis defines the plane the streaks swirl in.
        Vec3 axis = new Vec3(0.18, 1.0, 0.24).normalize();
        int segments = d.distance < 120 ? 64 : 36;
        if (pass == 0 && surface > 0.01) {
            FireGeometry.ellipsoid(v, m, d.at, new Vec3(r, r, r), now * 0.07, surface, 0x020106,
                    d.distance < 120 ? 12 : 7, d.distance < 120 ? 24 : 14, 0.014);
        }
        if (pass == 2 && surface > 0.01) {
            FireGeometry.plasma(v, m, d.at, r * 1.025, now * 0.33, (surface * 0.24f - 0.35f) / 0.65f,
                    d.distance < 120 ? 10 : 6, d.distance < 120 ? 24 : 14, 0xbd85ff, 0x11081c);
        }
        if (pass == 3) {
            // The rim bands face along the line from camera to hole, so they always outline the
            // sphere's silhouette.
            Vec3 facing = d.at.normalize();
            FireGeometry.band(v, m, d.at, facing, r * 1.045, Math.max(0.002, r * 0.006), now * 0.037, 0xe7d4ff,
                    surface * 0.70f, segments, 1.0);
            for (int i = 0; i < 4; i++) {
                FireGeometry.band(v, m, d.at, facing, r * (1.055 + i * 0.008), r * 0.009, now * (0.021 + i * 0.002) + i * 1.57,
                        i % 2 == 0 ? 0xfaeeff : 0xa853ee, surface * 0.68f, segments, 0.19);
            }
        }
        if (pass == 2 || pass == 3 || pass == 5) {
            int count = charging ? 10 : d.distance < 160 ? 28 + w.tier() * 8 : 16;
            Vec3 right = FireGeometry.perpendicular(axis);
            Vec3 up = axis.cross(right).normalize();
            for (int j = 0; j < count; j++) {
                // Each streak takes a stable seed from the wave id. Its head loops from 0 to 1 at
                // a seed-dependent speed, and trail points step back 0.012 each, stopping once
                // they pass 0.
                double seed = unit(w.id().getLeastSignificantBits() + j * 9391);
                double head = (now * (0.012 + seed * 0.009) + seed) % 1;
                Vec3 before = null;
                int length = charging ? 10 : d.distance < 160 ? 20 : 12;
                for (int k = 0; k < length; k++) {
                    double t = head - k * 0.012;
                    if (t < 0) {
                        break;
                    }
                    double angle = seed * Math.PI * 2 + t * 10.5;
                    // The orbit tightens as t rises. At t = 0 the radius is r * (2.31 + 0.15 *
                    // tier), and at t = 1 it is 1.01 * r, so streaks spiral into the surface.
                    double rr = r * (1.01 + Math.pow(1 - t, 0.78) * (1.3 + w.tier() * 0.15));
                    Vec3 at = d.at.add(right.scale(Math.cos(angle) * rr)).add(up.scale(Math.sin(angle) * rr))
                            .add(axis.scale(Math.sin(j * 2.1 + t * 6.28) * r * 0.065));
                    float tail = (float) Math.pow(1 - (double) k / length, 1.6);
                    float opacity = a * tail * (float) (Math.sin(t * Math.PI) * 0.75 + 0.25);
                    int rgb = j % 4 == 0 ? 0xfff0da : j % 3 == 0 ? 0xf4d7ff : 0xbd7bfc;
                    // Pass 5 draws a wide faint halo, pass 2 a medium layer and pass 3 the thin
                    // coloured core. The width never goes below 0.003.
                    double width = Math.max(0.003, r * (pass == 5 ? 0.055 : pass == 2 ? 0.027 : 0.009));
                    if (before != null) {
                        line(v, m, before, at, width, pass == 3 ? rgb : 0x9253ea, opacity * (pass == 5 ? 0.26f : pass == 2 ? 0.23f : 0.90f));
                    }
                    if (k == 0 && pass == 5) {
                        glow(v, m, at, camera, Math.max(0.015, r * 0.11), rgb, opacity * 0.42f);
                    }
                    before = at;
                }
            }
            // After age 48, a released hole also draws trails that sweep in from the terrain
            // reach.
            if (!charging && pass == 5 && d.age > 48) {
                int trails = d.distance < 160 ? 12 + w.tier() * 4 : 6;
                double reach = CosmicBalance.terrainRadius(r, w.tier());
                for (int j = 0; j < trails; j++) {
                    double seed = unit(w.id().getMostSignificantBits() + j * 1133);
                    double head = (now * (0.011 + seed * 0.006) + seed) % 1;
                    Vec3 before = null;
                    for (int k = 0; k < 12; k++) {
                        double t = head - k * 0.015;
                        if (t < 0) {
                            break;
                        }
                        double angle = j * 2.39996 + t * 3.5;
                        double range = r + (reach - r) * Math.pow(1 - t, 1.3);
                        // The vertical offset starts hoverHeight below the hole at t = 0 and
                        // reaches the hole's height at t = 1 following (1 - t)^2, so the trails
                        // rise from the ground.
                        Vec3 at = d.at.add(Math.cos(angle) * range, -CosmicBalance.hoverHeight(w.tier()) * (1 - t) * (1 - t),
                                Math.sin(angle) * range);
                        if (before != null) {
                            line(v, m, before, at, 0.035 + r * 0.004, 0xa76af2,
                                    a * (float) Math.sin(t * Math.PI) * (1 - k / 12f) * 0.40f);
                        }
                        before = at;
                    }
                }
            }
        }
        if (pass == 0 && !charging && d.distance < 160) {
            // These chunks drift inward from 2.53r to 1.13r, shrinking and fading at both ends of
            // their cycle.
            for (int i = 0, n = 12 + w.tier() * 5; i < n; i++) {
                double t = (now * 0.018 + i * 0.123) % 1;
                double angle = i * 2.39996 + t * 4.0;
                double rad = r * (1.13 + (1 - t) * 1.4);
                Vec3 at = d.at.add(Math.cos(angle) * rad, Math.sin(i * 1.7) * r * (1 - t), Math.sin(angle) * rad);
                FireGeometry.chunk(v, m, at, Math.min(0.12, r * 0.033) * (1 - t), now * 0.11 + i, 0x8e69ba, a * (float) Math.sin(t * Math.PI));
            }
        }
        if (pass == 5) {
            for (int i = 0; i < 6; i++) {
                double angle = i * Math.PI / 3.0 + now * 0.015;
                Vec3 p = d.at.add(Math.cos(angle) * r * 1.35, Math.sin(angle) * r * 0.22, Math.sin(angle) * r * 1.35);
                glow(v, m, p, camera, r * 0.45, 0x803be0, a * 0.12f);
            }
        }
        if (pass == 7 && surface > 0.01) {
            for (int i = 0; i < 3; i++) {
                FireGeometry.billboard(v, m, d.at, camera, r * (1.3 + i * 0.45), r * (1.3 + i * 0.45), now * 0.004 * (i + 1),
                        0, 1, 0xffffff, surface * (i == 0 ? 0.95f : i == 1 ? 0.5f : 0.25f));
            }
        }
        if (pass == 8 && surface > 0.01) {
            FireGeometry.billboard(v, m, d.at, camera, r * 1.42, r * 1.42, now * 0.011, 0, 1, 0xf3e8ff, surface * 0.9f);
            FireGeometry.billboard(v, m, d.at, camera, r * 1.62, r * 1.62, 1.3 - now * 0.017, 0, 1, 0xa46bf5, surface * 0.45f);
            Vec3 right = FireGeometry.perpendicular(axis);
            flat(v, m, d.at, right, axis.cross(right).normalize(), r * 2.5, now * 0.019, 0xc9a2ff, surface * (charging ? 0.30f : 0.55f));
            // A flash between ages 6 and 22 shrinks from r * 1.42 + 3.5 to r * 1.42, with a sin
            // envelope peaking at age 14.
            if (!charging && d.age >= 6 && d.age < 22) {
                double f = (d.age - 6) / 16.0;
                double size = r * 1.42 + 3.5 * (1 - f * f);
                FireGeometry.billboard(v, m, d.at, camera, size, size, now * 0.03, 0, 1, 0xe0c8ff,
                        a * (float) (Math.sin(f * Math.PI) * 0.7));
            }
        }
    }

    /**
     * Renders each fragment as its real block model at full brightness, spinning and shrinking by
     * 1 - t^3 over 32 ticks. Fragments closer than about 0.45 blocks or farther than 160 are
     * skipped. Fragments whose render throws are collected and removed after the loop, so the
     * deque is not modified while it is being iterated.
     */
    private static void renderDebris(RenderLevelStageEvent e, Vec3 camera, double now) {
        Minecraft mc = Minecraft.getInstance();
        PoseStack pose = e.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        ArrayList<Fragment> bad = new ArrayList<>();
        for (Fragment d : debris) {
            double t = Math.clamp((now - d.born) / 32.0, 0, 1);
            Vec3 at = debrisAt(d, now).subtract(camera);
            if (at.lengthSqr() > 160 * 160 || at.lengthSqr() < 0.2) {
                continue;
            }
            float size = (float) ((0.55 + unit(d.seed) * 0.30) * (1 - Math.pow(t, 3.0)));
            if (size < 0.02) {
                continue;
            }
            pose.pushPose();
            pose.translate(at.x, at.y, at.z);
            pose.mulPose(new Quaternionf().rotateXYZ((float) (now * 0.07 + unit(d.seed) * 6.28), (float) (now * 0.12), 0.4f));
            pose.scale(size, size, size);
            // After scaling, this shift moves the unit block model's centre onto the pivot, so the
            // block spins about its middle.
            pose.translate(-0.5, -0.5, -0.5);
            try {
                mc.getBlockRenderer().renderSingleBlock(d.state, pose, buffers, LightTexture.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY, ModelData.EMPTY, Sheets.cutoutBlockSheet());
                drawnBlocks++;
            } catch (Throwable failure) {
                bad.add(d);
                Guard.caught("Cosmic spells (effects) (debris)", failure);
            } finally {
                // Popping in finally keeps the pose stack balanced even when a render fails.
                pose.popPose();
            }
        }
        buffers.endBatch(Sheets.cutoutBlockSheet());
        debris.removeAll(bad);
    }

    /**
     * Moves a fragment from where it was torn off toward the hole. The hole's live position is
     * used, falling back to the stored end point. The offset turns 5.2 radians about the vertical,
     * shrinks as 1 - t^2 and hops up by sin(t * PI) * 0.7. Example: at t = 0.5 the offset is
     * scaled to 0.75, rotated 2.6 radians and lifted 0.7.
     */
    private static Vec3 debrisAt(Fragment d, double now) {
        double t = Math.clamp((now - d.born) / 32.0, 0, 1);
        Effect field = waves.get(d.hole);
        Vec3 end = field == null ? d.end : position(field, now);
        Vec3 offset = d.from.subtract(end);
        double spin = t * 5.2;
        Vec3 rotated = new Vec3(offset.x * Math.cos(spin) - offset.z * Math.sin(spin), offset.y,
                offset.x * Math.sin(spin) + offset.z * Math.cos(spin));
        return end.add(rotated.scale(1 - t * t)).add(0, Math.sin(t * Math.PI) * 0.7, 0);
    }

    /**
     * Adds a streak from the fragment's position 3 ticks earlier to its current one, plus a glow.
     * Both are skipped once the flight ends or the fragment is within about 0.77 blocks of the
     * camera.
     */
    private static void debrisGlow(VertexConsumer v, Matrix4f m, Vec3 camera, Quaternionf eye, double now) {
        for (Fragment d : debris) {
            double t = Math.clamp((now - d.born) / 32.0, 0, 1);
            Vec3 at = debrisAt(d, now).subtract(camera);
            if (t >= 1 || at.lengthSqr() > 160 * 160 || at.lengthSqr() < 0.6) {
                continue;
            }
            double size = (0.55 + unit(d.seed) * 0.30) * (1 - Math.pow(t, 3.0));
            float alpha = (float) (Math.sin(t * Math.PI) * 0.5);
            if (size < 0.02 || alpha < 0.01) {
                continue;
            }
            Vec3 past = debrisAt(d, now - 3).subtract(camera);
            FireGeometry.streak(v, m, past, at, 0.01, size * 0.3, 0x7b3fd8, 0, 0xd6b8ff, alpha * 0.6f);
            glow(v, m, at, eye, size * 0.95, 0x9a5cf0, alpha * 0.35f);
        }
    }

    /**
     * Draws a square quad whose half-axes are rotated by spin within the right/up plane. The
     * !(radius > 0) test also rejects NaN radii.
     */
    private static void flat(VertexConsumer v, Matrix4f m, Vec3 at, Vec3 right, Vec3 up, double radius, double spin, int rgb, float alpha) {
        if (alpha <= 0.004f || !(radius > 0)) {
            return;
        }
        double c = Math.cos(spin) * radius;
        double s = Math.sin(spin) * radius;
        FireGeometry.quad(v, m, at, right.scale(c).add(up.scale(s)), up.scale(c).subtract(right.scale(s)), 0, 1, rgb, alpha);
    }

    /**
     * Draws two counter-rotating rings, the inner one nudged 0.012 along the normal. With detail,
     * it adds 12 chevrons at 0.89 of the radius, and every other chevron gets a radial tick.
     */
    private static void seal(VertexConsumer v, Matrix4f m, Vec3 at, Vec3 normal, double radius, double now, int rgb,
            float alpha, double width, boolean detail) {
        if (radius < 0.015 || alpha <= 0) {
            return;
        }
        FireGeometry.band(v, m, at, normal, radius, width, now * 0.016, rgb, alpha, detail ? 72 : 40, 1);
        FireGeometry.band(v, m, at.add(normal.scale(0.012)), normal, radius * 0.79, width * 0.55, -now * 0.019, rgb, alpha * 0.8f, 48, 1);
        if (!detail) {
            return;
        }
        Vec3 right = FireGeometry.perpendicular(normal);
        Vec3 up = normal.cross(right).normalize();
        for (int i = 0; i < 12; i++) {
            double angle = i * Math.PI / 6.0 + now * 0.01;
            Vec3 radial = right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
            Vec3 side = right.scale(-Math.sin(angle)).add(up.scale(Math.cos(angle)));
            Vec3 p = at.add(radial.scale(radius * 0.89));
            double s = radius * 0.043;
            line(v, m, p.subtract(side.scale(s)), p.add(radial.scale(s * 1.3)), width * 0.6, rgb, alpha);
            line(v, m, p.add(radial.scale(s * 1.3)), p.add(side.scale(s)), width * 0.6, rgb, alpha);
            if (i % 2 == 0) {
                line(v, m, p.subtract(radial.scale(s)), p.add(radial.scale(s)), width * 0.5, rgb, alpha * 0.8f);
            }
        }
    }

    /**
     * A streak with the same colour and alpha at both ends, only slightly narrowing.
     */
    private static void line(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, double width, int rgb, float alpha) {
        FireGeometry.streak(v, m, a, b, width, width * 0.88, rgb, alpha, rgb, alpha);
    }

    /**
     * p is camera-relative, so its length is the distance to the viewer. Alpha is zero at 0.30 and
     * full beyond 0.30 + max(0.6, 0.8r). The radius is capped at 60% of the distance, with a
     * minimum of 0.025. Example: r = 2 at distance 1 becomes 0.6, with alpha scaled by 0.7 / 1.6 ≈
     * 0.44.
     */
    private static void glow(VertexConsumer v, Matrix4f m, Vec3 p, Quaternionf camera, double r, int rgb, float alpha) {
        float near = (float) Math.clamp((p.length() - 0.30) / Math.max(0.6, r * 0.8), 0, 1);
        r = Math.min(r, Math.max(0.025, p.length() * 0.60));
        FireGeometry.billboard(v, m, p, camera, r, r, 0, 0, 1, rgb, alpha * near);
    }

    /**
     * Smoothstep: the input is clamped to [0, 1] and mapped to 3t² - 2t³, so the ease is flat at
     * both ends.
     */
    private static double smooth(double value) {
        double t = Math.clamp(value, 0, 1);
        return t * t * (3 - 2 * t);
    }

    // Ease-out curve from 0 to 1 that slightly overshoots before settling.
    private static double back(double t) {
        // back(0) = 0 and back(1) = 1. At t = 0.5, x = -0.5 gives 1 - 0.3 + 0.35 = 1.05, the
        // overshoot.
        double x = Math.clamp(t, 0, 1) - 1;
        return 1 + 2.4 * x * x * x + 1.4 * x * x;
    }

    // Mixes the bits of value and maps the low 24 bits to [0, 1).
    private static double unit(long value) {
        // The same input always gives the same output, which keeps seeded layouts identical
        // between frames. Results are multiples of 1 / 16777216.
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        return (value & 0xffffffL) / 16777216.0;
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov e) {
        Guard.run("Cosmic spells (effects)", () -> {
            Minecraft mc = Minecraft.getInstance();
            if (!e.usedConfiguredFov() || mc.player == null) {
                return;
            }
            double amount = 0;
            for (Effect v : waves.values()) {
                if (v.value.kind() != 2 || !v.value.owner().equals(mc.player.getUUID()) || v.stop >= 0) {
                    continue;
                }
                double age = v.age + clock + e.getPartialTick() - v.born;
                amount = Math.max(amount, v.value.phase() == 0 ? 4 * smooth(age / v.value.duration())
                        : 2 * Math.clamp(1 - age / 15.0, 0, 1));
            }
            e.setFOV(e.getFOV() - amount * mc.options.screenEffectScale().get());
        });
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles e) {
        Guard.run("Cosmic spells (effects)", () -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                return;
            }
            double strength = 0;
            double now = clock + e.getPartialTick();
            for (Effect v : waves.values()) {
                if (v.value.phase() != 1) {
                    continue;
                }
                double age = v.age + now - v.born - (v.value.kind() == 0 ? 10
                        : v.value.kind() == 1 ? 84 : 0);
                if (age >= 0 && age < 12) {
                    strength = Math.max(strength, (1 - age / 12.0)
                            * Math.clamp(1 - v.value.at().distanceTo(mc.player.position()) / 28.0, 0, 1));
                }
            }
            e.setPitch(e.getPitch() + (float) (Math.sin(now * 2.1) * strength * 0.9 * mc.options.screenEffectScale().get()));
        });
    }

    /**
     * Snapshot for diagnostics: cache size, last frame's drawn counts, and each wave's kind,
     * phase, current age, tier and stopping flag.
     */
    public static Map<String, Object> debug() {
        return Map.of("cached", waves.size(), "rendered", rendered, "debris", debris.size(), "drawnBlocks",
                drawnBlocks, "waves", waves.values().stream().map(e -> Map.of("kind",
                e.value.kind(), "phase", e.value.phase(), "age", e.age + clock - e.born, "tier", e.value.tier(),
                "stopping", e.stop >= 0)).toList());
    }

    /**
     * One received wave. age is its age at receipt and born is the clock tick at receipt, so the
     * current age is age + clock - born. previous is the start point of the released hole's glide,
     * and stop stays -1 until a phase 2 message arrives.
     */
    private static final class Effect {
        final CosmicVisuals.Wave value;
        final double age;
        final long born;
        final Vec3 previous;
        long stop = -1;

        Effect(CosmicVisuals.Wave v, double age, Vec3 previous) {
            value = v;
            this.age = age;
            born = clock;
            this.previous = previous;
        }
    }

    /**
     * A fragment flying into hole. from is where it started, end is the fallback target, and born
     * is the clock tick at arrival.
     */
    private record Fragment(UUID hole, Vec3 from, Vec3 end, BlockState state, long seed, long born) {
    }

    /**
     * A per-frame snapshot of one effect. at and hand are camera-relative, distance is from the
     * camera, and radius is already faded for stopping holes.
     */
    private record Draw(Effect e, Vec3 at, Vec3 hand, double age, float alpha, double distance, double radius) {
    }

    /**
     * Extra render types for this spell, used alongside those from FireGeometry. As a nested
     * class, they are created the first time one of these fields is read.
     */
    private static final class Materials {
        static final RenderType SOLID = FireGeometry.mesh("arcana_cosmic_solid", "meteor_mesh");
        static final RenderType SHADE = FireGeometry.material("arcana_cosmic_shade", "genesis_sun", false);
        static final RenderType CORONA = FireGeometry.material("arcana_cosmic_corona", "genesis_corona", true);
    }

    // Indices into the material list, in the order the passes are drawn.
    private static final int[] ORDER = {0, 7, 1, 2, 3, 4, 5, 8, 6};
}
