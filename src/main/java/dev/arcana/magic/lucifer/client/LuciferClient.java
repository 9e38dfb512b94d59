/*
 * Gives the Lucifer entity its client-side look: it registers its renderer, installs a per-tick
 * hook that plays wingbeats and spawns ash and phase-two particles, and draws procedural effects
 * after particles each frame. The tick hook adds each ticking Lucifer to the weakly held `seen`
 * set and updates its `LuciferLook` cast fields; the frame pass reads that set, prunes it and
 * reads the same look state. Nothing is drawn until a Lucifer has ticked, because `render` exits
 * while `seen` is empty. Each frame walks five materials in turn, and every effect method is
 * called once per material but emits geometry only for the materials it handles.
 */
package dev.arcana.magic.lucifer.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.lucifer.Lucifer;
import dev.arcana.magic.lucifer.LuciferContent;
import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client side of Lucifer: renderer registration, the per-tick ambience
 * (wingbeats, ash and phase-two motes) and the additive effects drawn after
 * particles: charge orbs and release flares while casting, the phase-two
 * turn burst and blinks, the withdrawal, and the death rift with its chains.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class LuciferClient {
    /**
     * Shared world-up axis, used for flat rings and as the fallback axis when a direction vector
     * is degenerate.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /** One model pixel at scale 1. */
    private static final double PX = 0.109375;

    /**
     * Dark, non-additive material: shadows, iron chains and the rift funnel go here.
     */
    private static final RenderType IRON = FireGeometry.Materials.SHEET;
    /**
     * Additive sheet material: glowing bands, rings and molten chain go here.
     */
    private static final RenderType HOT = FireGeometry.Materials.SHEET_ADD;

    /** Lucifers seen ticking on this client; weakly held and pruned each
     * frame. */
    private static final Set<Lucifer> seen =
        Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Holds only static handlers and helpers, so it is never instantiated.
     */
    private LuciferClient() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Binds the entity type to its renderer when the client registers entity renderers.
        event.registerEntityRenderer(LuciferContent.TYPE, LuciferRenderer::new);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Installs `tick` as the Lucifer client tick hook; queued through `enqueueWork` rather
        // than set directly inside the setup event.
        event.enqueueWork(() -> Lucifer.clientTick = LuciferClient::tick);
    }

    /** Forget every tracked Lucifer when leaving a world. */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Also cleared in `draw` when no level is loaded, so a stale entity from the previous
        // world is never drawn.
        seen.clear();
    }

    /** Client-side tick: cast state, wingbeat sounds and ambient particles. */
    static void tick(Lucifer lucifer) {
        // Registers this Lucifer for the frame pass; a set, so repeated ticks add nothing more.
        seen.add(lucifer);
        LuciferLook look = LuciferLook.of(lucifer);
        // Look state is advanced before the cast fields below are read or written, so `chant` sees
        // this tick's values on the next frame.
        look.tick(lucifer);

        long now = lucifer.level().getGameTime();

        // Track the current cast; once it stops, the last spell lingers for a
        // short fade before being cleared.
        int spell = lucifer.castingSpell();
        // Restarts tracking when the spell id changes, when the same spell is recast with a new
        // start time, or when a cast resumes during the linger fade; clearing `castStopped`
        // cancels that fade.
        if (spell >= 0 && (look.spell != spell
            || look.castStart != lucifer.castStart()
            || look.castStopped >= 0)) {
            look.spell = spell;
            look.castStart = lucifer.castStart();
            look.castStopped = -1;
        }
        // Marks the tick the cast ended, once; the `castStopped < 0` guard keeps later ticks from
        // pushing the fade start forward.
        if (spell < 0 && look.spell >= 0 && look.castStopped < 0) {
            look.castStopped = now;
        }
        // Example: a cast ending at tick 1000 keeps `look.spell` until tick 1013, after `chant`
        // has already faded its orbs to zero over 10 ticks.
        if (look.castStopped >= 0 && now - look.castStopped > 12) {
            look.spell = -1;
        }

        // Cast tracking above still runs while dead or busy; only sound and particles are skipped.
        if (!lucifer.isAlive() || lucifer.busy()) {
            return;
        }
        RandomSource r = lucifer.getRandom();

        // Wingbeat sound each time the beat clock crosses a beat (faster while
        // flying), only when not casting.
        if (spell < 0) {
            double phase = look.beat;
            look.beat += (look.flying ? 1 / 32.0 : 1 / 40.0);
            // A sound plays when the integer part of `beat + 0.35` changes, that is once every 32
            // ticks when flying and every 40 otherwise; the 0.35 offset shifts where in the cycle
            // the crossing falls.
            if (Math.floor(phase + 0.35) != Math.floor(look.beat + 0.35)) {
                lucifer.level().playLocalSound(lucifer.getX(), lucifer.getY() + 3.5, lucifer.getZ(),
                    SoundEvents.ENDER_DRAGON_FLAP, SoundSource.HOSTILE,
                    look.flying ? 2.6f : 1.6f, 0.75f + r.nextFloat() * 0.15f, false);
            }
        }
        // Entity scale multiplies every particle offset below, so larger Lucifers spread ash and
        // motes wider.
        double s = lucifer.getScale();

        // Ash drifting down behind him.
        if (lucifer.tickCount % 4 == 0) {
            // The offsets below rotate a (side, back) pair by body yaw, so ash falls behind the
            // body whichever way it faces.
            double bodyYaw = Math.toRadians(lucifer.yBodyRot);
            // Side offset spans ±3.5 × scale; back offset 0.6 to 1.8 × scale; spawn height 2.4 to
            // 5.6 × scale above the feet, one particle every fourth tick.
            double side = (r.nextDouble() - 0.5) * 7 * s;
            double back = (0.6 + r.nextDouble() * 1.2) * s;
            double ox = lucifer.getX() - Math.cos(bodyYaw) * side + Math.sin(bodyYaw) * back;
            double oz = lucifer.getZ() - Math.sin(bodyYaw) * side - Math.cos(bodyYaw) * back;
            lucifer.level().addParticle(r.nextBoolean() ? ParticleTypes.WHITE_ASH : ParticleTypes.ASH,
                ox, lucifer.getY() + (2.4 + r.nextDouble() * 3.2) * s, oz, 0, -0.02, 0);
        }
        // Phase two: reverse-portal motes drifting in around him.
        if (lucifer.phase() == 2 && lucifer.tickCount % 2 == 0) {
            // Spawns on a ring of radius 1.2 to 3.4 × scale at a random height within the hitbox.
            double boilAngle = r.nextDouble() * Math.PI * 2;
            double radius = (1.2 + r.nextDouble() * 2.2) * s;
            // The horizontal velocity is the negated spawn direction times 0.02, so each mote
            // drifts toward the body's vertical axis.
            lucifer.level().addParticle(ParticleTypes.REVERSE_PORTAL,
                lucifer.getX() + Math.cos(boilAngle) * radius,
                lucifer.getY() + r.nextDouble() * lucifer.getBbHeight(),
                lucifer.getZ() + Math.sin(boilAngle) * radius,
                -Math.cos(boilAngle) * 0.02, 0.01, -Math.sin(boilAngle) * 0.02);
        }

    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws once per frame at the after-particles stage and skips all work when no Lucifer has
        // ticked.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
            || seen.isEmpty()) return;
        // The labelled runnable does the drawing; the pose stack is passed alongside it.
        GuardClient.draw("Lucifer (effects)", event.getPoseStack(), () -> draw(event));
    }

    // --- smoothing / noise helpers -------------------------------------------

    private static double smooth(double x) {
        // Smoothstep: clamped to [0,1], then 3x² − 2x³. Example: x = 0.25 gives 0.0625 × 2.5 =
        // 0.15625; x = 0.5 gives 0.5.
        x = Math.clamp(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    private static double easeOut(double x) {
        // Cubic ease-out, fast start and slow finish. Example: x = 0.5 gives 1 − 0.125 = 0.875.
        x = Math.clamp(x, 0, 1);
        double t = 1 - x;
        return 1 - t * t * t;
    }

    /** Deterministic per-(entity, slot) pseudo-random in [0,1) — stable across
     * frames so effects never shimmer. */
    private static double seed(int id, int n) {
        // The int id and slot are widened to long and mixed; three xor-shift and multiply rounds
        // scramble the bits, and the top 53 bits scaled by 2⁻⁵³ give a double in [0,1). The same
        // (id, n) pair yields the same value every frame.
        long b = id * -7046029254386353131L + n * -4658895280553007687L;
        b = (b ^ (b >>> 30)) * -4658895280553007687L;
        b = (b ^ (b >>> 27)) * -7723592293110705685L;
        return ((b ^= b >>> 31) >>> 11) * 0x1.0p-53;
    }

    // --- shared draw ----------------------------------------------------------

    private static void draw(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing to draw into, so tracking is reset as on logout.
        if (mc.level == null) {
            // No world: drop every tracked entity.
            seen.clear();
            return;
        }
        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        // Partial tick, used to interpolate positions and timers between game ticks.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // Distance-gate, then prune removed or foreign-level entries.
        List<Lucifer> near = new ArrayList<>();
        for (Lucifer lucifer : seen) {
            // Draws only Lucifers in the current level and within 192 blocks of the camera
            // (compared squared).
            if (lucifer.level() == mc.level
                && lucifer.position().distanceToSqr(eye) < 192.0 * 192.0) {
                near.add(lucifer);
            }
        }
        // Pruning runs after the near list is built, so entries are not removed from the set while
        // it is being iterated.
        seen.removeIf(lucifer -> lucifer.isRemoved() || lucifer.level() != mc.level);
        if (near.isEmpty()) return;

        // Materials are drawn one at a time: one buffer per material, all nearby Lucifers write
        // into it, and then that batch is flushed before the next material starts. The list order
        // fixes the draw order of the layers.
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        Matrix4f pose = event.getPoseStack().last().pose();
        for (RenderType material : List.of(IRON, HOT, FireGeometry.Materials.FIRE_ADD,
            FireGeometry.Materials.PLASMA, FireGeometry.Materials.GLOW)) {
            VertexConsumer v = buffers.getBuffer(material);
            for (Lucifer lucifer : near) {
                // A dying Lucifer with a recorded death start shows the rift and chains instead of
                // the casting orbs.
                if (lucifer.deathStart() >= 0 && lucifer.isDeadOrDying()) {
                    rift(v, pose, material, lucifer, camera, pt);
                } else {
                    chant(v, pose, material, lucifer, camera, pt);
                }
                // Phase-two bursts and blinks, and the withdrawal, are drawn alongside either
                // branch above; each returns early when its time window is not open.
                if (lucifer.phase() == 2) {
                    turn(v, pose, material, lucifer, camera, pt);
                    blink(v, pose, material, lucifer, camera, pt);
                }
                if (lucifer.withdrawing()) {
                    withdraw(v, pose, material, lucifer, camera, pt);
                }
            }
            buffers.endBatch(material);
        }
    }

    // --- cast presentation ----------------------------------------------------

    private static final int[] EMPEROR_COLORS = {
        0xFFE7A0, 0x9FD8FF, 0xF6F4FF, 0x9BE38A
    };
    /** Chant windup for emperor spells (ids 100 and up). */
    private static final int EMPEROR_CHANT = 44;

    private static final int MORNING_STAR_COLOR = 0xFFDB8E;

    /**
     * Colour lookup: id 90 has its own colour; ids 100 and up index `EMPEROR_COLORS` (101 gives
     * the second entry); other non-negative ids index the `MobSpellcasting.Spell` values; any
     * other id, including -1, gets the pale default.
     */
    private static int chantColor(int spell) {
        if (spell == 90) return MORNING_STAR_COLOR;
        if (spell >= 100) {
            int f = spell - 100;
            return f < EMPEROR_COLORS.length ? EMPEROR_COLORS[f] : 0xF4F0FF;
        }
        MobSpellcasting.Spell[] all = MobSpellcasting.Spell.values();
        return spell >= 0 && spell < all.length ? all[spell].color : 0xF4F0FF;
    }

    /**
     * Windup in ticks, which sets how long the charge orb takes to grow to full size; id 90 uses
     * 26 and the emperor spells use `EMPEROR_CHANT`.
     */
    private static double chantWindup(int spell) {
        if (spell == 90) return 26;
        if (spell >= 100) return EMPEROR_CHANT;
        MobSpellcasting.Spell[] all = MobSpellcasting.Spell.values();
        // Windups shorter than 30 ticks are drawn as 30.
        return spell >= 0 && spell < all.length ? Math.max(all[spell].windup, 30) : 30;
    }

    private static void chant(VertexConsumer v, Matrix4f m, RenderType material,
                              Lucifer lucifer, Camera camera, float pt) {
        // Reads the cast state that `tick` writes; all positions are made camera-relative before
        // drawing.
        LuciferLook look = LuciferLook.of(lucifer);
        double t = (double) lucifer.level().getGameTime() + pt;
        Vec3 camPos = camera.getPosition();
        // Index 0 is the right palm and index 1 the left; either can be null and is then skipped.
        Vec3[] hands = {look.palmRight, look.palmLeft};
        double s = lucifer.getScale();

        // --- per-hand charge orbs ---
        if (look.spell >= 0) {
            int color = chantColor(look.spell);
            // Ticks since the cast began, including the partial tick.
            double el = t - look.castStart;
            double windup = chantWindup(look.spell);
            // Orb growth goes from 0 to 1 over the windup; with the base and growth terms below
            // the orb radius rises from 0.14 to 0.44 × scale (left hand 90%, emperor casts 1.35×).
            double grow = smooth(el / windup);
            // Emperor casts draw larger orbs.
            double big = look.spell >= 100 ? 1.35 : 1.0;
            // Fades in over the first 6 ticks of the cast, and out over 10 ticks after it stops.
            double alpha = smooth(el / 6)
                * (look.castStopped < 0 ? 1 : 1 - smooth((t - look.castStopped) / 10));
            if (alpha > 0.01) {
                for (int h = 0; h < 2; h++) {
                    if (hands[h] == null) continue;
                    Vec3 hand = hands[h].subtract(camPos);
                    double orbScale = (0.14 + grow * 0.30) * (h == 0 ? 1.0 : 0.9) * s * big;
                    // Each material adds one layer to the same orb: PLASMA the body, HOT a tilted
                    // ring spinning opposite ways on each hand, GLOW a halo and converging sparks.
                    if (material == FireGeometry.Materials.PLASMA) {
                        FireGeometry.plasma(v, m, hand, orbScale, el * 0.7 + h * 11, (float) alpha,
                            6, 12, color, 0xF4F0FF);
                    } else if (material == HOT) {
                        FireGeometry.band(v, m, hand,
                            new Vec3(0.3, 1.0, 0.2 * (h == 0 ? 1 : -1)).normalize(),
                            orbScale * 1.7, 0.035 * s, el * 0.12 * (h == 0 ? 1 : -1),
                            color, (float) (alpha * 0.8), 28, 0.85);
                    } else if (material == FireGeometry.Materials.GLOW) {
                        FireGeometry.billboard(v, m, hand, camera.rotation(),
                            orbScale * 2.6, orbScale * 2.6, 0, 0, 1, color, (float) (alpha * 0.3));
                        // Swirling sparks winding INTO the palm.
                        for (int i = 0; i < 9; i++) {
                            // Each spark has a fixed phase and speed from `seed`; `p` loops 0→1,
                            // and `dist` shrinks to zero as `p` reaches 1, so sparks travel
                            // inward. The sin² alpha hides the wrap-around at both ends.
                            double phase = seed(lucifer.getId() * 7 + h, i);
                            double rate = 0.025 + seed(lucifer.getId(), i + 40) * 0.03;
                            double p = (el * rate + phase) % 1.0;
                            double dist = (1.4 + phase) * (1 - p) * s * big;
                            double ang = phase * 6.283 + el * 0.02;
                            double pitch = (seed(lucifer.getId(), i + 80) - 0.5) * 2.4;
                            Vec3 off = new Vec3(
                                Math.cos(ang) * Math.cos(pitch), Math.sin(pitch),
                                Math.sin(ang) * Math.cos(pitch));
                            // The streak runs from 0.18 further out to the spark's position, so
                            // its tail trails outward from the palm.
                            Vec3 a = hand.add(off.scale(dist + 0.18));
                            Vec3 b = hand.add(off.scale(dist));
                            float sa = (float) (alpha * Math.pow(Math.sin(p * Math.PI), 2));
                            FireGeometry.streak(v, m, a, b, 0.025, 0.012, color, 0,
                                0xFFF4E8, sa);
                        }
                    }
                }
            }
        }

        // --- release flare ---
        double since = t - lucifer.released();
        // Flare lasts 12 ticks after the release time; by then `look.spell` may already be -1,
        // which `chantColor` maps to the default colour.
        if (since >= 0 && since < 12) {
            double fade = since / 12;
            // Quadratic fade: at the halfway point (fade 0.5) the alpha is 0.25.
            double fade2 = (1 - fade) * (1 - fade);
            int color = chantColor(look.spell);
            for (Vec3 handWorld : hands) {
                if (handWorld == null) continue;
                Vec3 hand = handWorld.subtract(camPos);
                if (material == HOT) {
                    // The ring is oriented along the view vector and widens from 0.3 to 2.6 ×
                    // scale as its band thins.
                    FireGeometry.band(v, m, hand, lucifer.getViewVector(pt),
                        (0.3 + 2.3 * easeOut(fade)) * s, (0.12 * (1 - fade) + 0.02) * s,
                        0, color, (float) fade2, 36, 1.0);
                } else if (material == FireGeometry.Materials.GLOW) {
                    FireGeometry.billboard(v, m, hand, camera.rotation(),
                        (1.6 * (1 - fade) + 0.2) * s, (1.6 * (1 - fade) + 0.2) * s, 0,
                        0, 1, 0xFFF6EC, (float) (fade2 * 0.7));
                }
            }
        }
    }

    // --- phase-two turn ---------------------------------------------------------

    /** Phase-two turn: threads converge on the core, then a burst of rings
     * and rays. */
    private static void turn(VertexConsumer v, Matrix4f m, RenderType material,
                             Lucifer lucifer, Camera camera, float pt) {
        // Ticks since the phase change; the effect occupies a 60-tick window.
        double age = (double) lucifer.level().getGameTime() + pt - lucifer.phaseStart();
        if (age < 0 || age > 60) return;
        double s = lucifer.getScale();
        // Effect centre at 58% of hitbox height, relative to the camera.
        Vec3 rel = lucifer.getPosition(pt)
            .add(0, lucifer.getBbHeight() * 0.58, 0).subtract(camera.getPosition());
        int id = lucifer.getId();

        // --- gather: threads rushing in toward the core ---
        if (age < 40
            && (material == IRON || material == FireGeometry.Materials.GLOW)) {
            // Fade in, then melt out just before the burst.
            double fadeIn = smooth(age / 10.0) * (1 - smooth((age - 33) / 5.0));
            // Twenty threads; `p` speeds up over time through the `(1 + age / 26)` factor, so
            // threads rush in faster near the burst.
            for (int i = 0; i < 20; i++) {
                double rate = 0.03 + 0.03 * seed(id, i + 300);
                double p = (age * rate * (1 + age / 26) + seed(id, i + 330)) % 1.0;
                // Alpha follows sin(πp)^1.4, zero at both ends of a pass so the wrap-around from 1
                // back to 0 is not seen.
                float a = (float) (fadeIn * Math.pow(Math.sin(p * Math.PI), 1.4));
                if (a < 0.01) continue;
                Vec3 prev = null;
                // Five points lagging 0.045 in progress each form a four-segment trail, clamped at
                // progress 0; alpha and width taper toward the tail.
                for (int k = 0; k <= 4; k++) {
                    Vec3 pt2 = rel.add(thread(id, i, Math.max(0, p - k * 0.045)).scale(s));
                    if (prev != null) {
                        float da = a * (1 - k / 5f);
                        if (material == IRON) {
                            // Shadow threads drawn in toward him.
                            FireGeometry.streak(v, m, prev, pt2,
                                0.10 * (1 - (k - 1) / 5.0), 0.10 * (1 - k / 5.0),
                                0x0D0510, da * 0.85f, 0x0D0510, da * 0.6f);
                        } else {
                            // Pale glow along the same threads.
                            FireGeometry.streak(v, m, prev, pt2, 0.03, 0.02,
                                0xC9B8FF, da * 0.55f, 0x8F7AD8, da * 0.3f);
                        }
                    }
                    // The first point only seeds `prev`; segments start from k = 1.
                    prev = pt2;
                }
            }
        }

        // --- burst: shock rings and outward rays ---
        double wt = (age - 38) / 20.0;
        // The burst runs from age 38 to 58, overlapping the last two ticks of the gather.
        if (wt < 0 || wt >= 1) return;
        // f2 fades quadratically; e is the eased expansion used for ring radii and ray lengths.
        double f2 = (1 - wt) * (1 - wt);
        double e = easeOut(wt);
        if (material == HOT) {
            FireGeometry.band(v, m, rel, UP, (1 + 15 * e) * s,
                (0.5 * (1 - wt) + 0.08) * s, 0, 0xE9E4FF, (float) f2, 72, 1.0);
            // Two extra rings on slightly tilted, seed-chosen axes; the second expands a little
            // slower and spins the other way.
            for (int i = 0; i < 2; i++) {
                Vec3 bandAxis = new Vec3(seed(id, 500 + i) - 0.5, 1.1,
                    seed(id, 510 + i) - 0.5).normalize();
                double e2 = easeOut(Math.min(1, wt * (1.25 - i * 0.2)));
                FireGeometry.band(v, m, rel, bandAxis,
                    (0.6 + 8.0 * e2) * s, (0.24 * (1 - wt) + 0.04) * s,
                    wt * (i == 0 ? 1 : -1), i == 0 ? 0xC9B8FF : 0xFFFFFF,
                    (float) (f2 * 0.8), 60, 1.0);
            }
        } else if (material == IRON) {
            // Dark shock ring and outward shadow rays.
            FireGeometry.band(v, m, rel.add(0, -0.02, 0), UP,
                (0.8 + 14 * e) * s, (0.9 * (1 - wt) + 0.1) * s,
                0, 0x120A18, (float) (f2 * 0.7), 72, 1.0);
            // Sixteen rays, one per sector from `ray`; the same directions and lengths are reused
            // by the GLOW rays below so the two layers line up.
            for (int i = 0; i < 16; i++) {
                Vec3 dir = ray(id, i);
                double len = (0.7 + 0.6 * seed(id, i + 560)) * s;
                Vec3 pa = rel.add(dir.scale((0.8 + 2.5 * e) * len));
                Vec3 pb = rel.add(dir.scale((1.6 + 9.0 * e) * len));
                FireGeometry.streak(v, m, pa, pb, 0.30 * (1 - wt) * s, 0.02,
                    0x0D0510, (float) (f2 * 0.85), 0x0D0510, 0);
            }
        } else if (material == FireGeometry.Materials.GLOW) {
            // Glow shrinks from 8 to 1 × scale as the burst fades.
            double glow = (7.0 * (1 - wt) + 1.0) * s;
            FireGeometry.billboard(v, m, rel, camera.rotation(), glow, glow, 0, 0, 1,
                0xEDE6FF, (float) (f2 * 0.7));
            for (int i = 0; i < 16; i++) {
                Vec3 dir = ray(id, i);
                double len = (0.7 + 0.6 * seed(id, i + 560)) * s;
                Vec3 pa = rel.add(dir.scale((1.0 + 2.5 * e) * len));
                Vec3 pb = rel.add(dir.scale((1.4 + 8.0 * e) * len));
                FireGeometry.streak(v, m, pa, pb, 0.05 * s, 0.01,
                    0xFFFFFF, (float) (f2 * 0.6), 0xB9A6FF, 0);
            }
        }
    }

    /** Offset of a converging thread at progress p (0 = far out, 1 = at the
     * core). */
    private static Vec3 thread(int id, int i, double p) {
        // Reach falls from 4–9 blocks at p = 0 to zero at p = 1; the 1.2 exponent makes the last
        // stretch quicker.
        double reach = (4.0 + 5.0 * seed(id, i + 450)) * Math.pow(1 - p, 1.2);
        // The angle swirls as p grows, clockwise or counterclockwise by the parity of i, and the
        // vertical lift flattens by 40% toward the core.
        double ang = seed(id, i + 360) * Math.PI * 2 + p * (1.4 + 1.6 * seed(id, i + 390)) * (i % 2 == 0 ? 1 : -1);
        double lift = (seed(id, i + 420) - 0.5) * 2.2 * (1 - 0.4 * p);
        return new Vec3(Math.cos(ang) * Math.cos(lift), Math.sin(lift), Math.sin(ang) * Math.cos(lift))
            .scale(reach);
    }

    // --- blink presentation ----------------------------------------------------

    /** Deterministic direction (unit) for a given ray index. */
    private static Vec3 ray(int id, int i) {
        // The circle is split into 16 sectors; index i gets sector i plus a seeded jitter inside
        // it, so rays spread evenly but unevenly spaced. Indices above 15 wrap to the same sectors
        // with different jitter.
        double ang = (i + seed(id, i + 520)) * Math.PI * 2 / 16;
        // Elevation within ±0.7 radians of horizontal.
        double lift = (seed(id, i + 540) - 0.5) * 1.4;
        return new Vec3(Math.cos(ang) * Math.cos(lift), Math.sin(lift), Math.sin(ang) * Math.cos(lift));
    }

    private static void blink(VertexConsumer v, Matrix4f m, RenderType material,
                              Lucifer lucifer, Camera camera, float pt) {
        double t = (double) lucifer.level().getGameTime() + pt;
        double since = t - lucifer.blinked();
        // Both blink parts fit within 18 ticks of the blink time.
        if (since < 0 || since > 18) return;
        Vec3 camPos = camera.getPosition();
        double s = lucifer.getScale();
        double half = lucifer.getBbHeight() * 0.5;
        // The blink time is mixed into the seed id so each blink gets its own shard and ray
        // pattern.
        int id = lucifer.getId() * 31 + (int) (lucifer.blinked() % 9973);
        // Vanishing point collapses into shards; the arrival point erupts
        // in a shockwave + outward ray burst.
        Vec3 from = lucifer.blinkFrom().add(0, half, 0).subtract(camPos);
        // The vanish part runs over the first 10 ticks.
        double aw = since / 10;
        if (aw < 1) {
            // A dark body shrinking into the vanishing point, shards flying in.
            double fade = 1 - smooth(aw);
            if (material == IRON) {
                FireGeometry.ellipsoid(v, m, from, new Vec3(1.1, 2.1, 1.1).scale(s * fade),
                    since * 3, (float) (0.8 * fade), 0x0B0510, 6, 12, 0.14);
                for (int i = 0; i < 12; i++) {
                    Vec3 dir = ray(id, i);
                    // Shards start 2.4–4.6 × scale out and move inward as `aw` eases to 1, with
                    // their length shrinking by the same fade.
                    double len = (2.4 + 2.2 * seed(id, i + 600)) * s * (1 - easeOut(aw));
                    FireGeometry.streak(v, m,
                        from.add(dir.scale(len + 1.2 * fade * s)),
                        from.add(dir.scale(len)), 0.02, 0.12 * s * fade,
                        0x0D0510, 0, 0x0D0510, (float) (fade * 0.8));
                }
            } else if (material == HOT) {
                // `from` is camera-relative, so normalizing it gives the view direction and the
                // ring faces the camera; an effect at the camera position falls back to up.
                Vec3 outAxis = from.lengthSqr() < 1.0E-6 ? UP : from.normalize();
                FireGeometry.band(v, m, from, outAxis,
                    (3.2 * (1 - easeOut(aw)) + 0.05) * s, (0.1 * s * fade + 0.02),
                    since * 0.3, 0xB9A6FF, (float) fade, 40, 1.0);
            }
        }
        // Arrival eruption.
        double aa = (since - 3) / 14;
        // Arrival runs from tick 3 to tick 17 after the blink, overlapping the vanish.
        if (aa < 0 || aa >= 1) return;
        // The current interpolated position is treated as the arrival point.
        Vec3 to = lucifer.getPosition(pt).add(0, half, 0).subtract(camPos);
        double f2 = (1 - aa) * (1 - aa);
        double e = easeOut(aa);
        if (material == HOT) {
            // A flat shock ring at the new position.
            FireGeometry.band(v, m, to, UP, (1 + 5.5 * e) * s,
                (0.35 * (1 - aa) + 0.05) * s, 0, 0xD9CCFF, (float) f2, 48, 1.0);
        } else if (material == IRON) {
            for (int i = 0; i < 12; i++) {
                Vec3 dir = ray(id, i + 20);
                double len = (0.6 + 0.6 * seed(id, i + 640)) * s;
                Vec3 pa = to.add(dir.scale((1.0 + 1.5 * e) * len));
                Vec3 pb = to.add(dir.scale((1.5 + 5.0 * e) * len));
                FireGeometry.streak(v, m, pa, pb, 0.18 * (1 - aa) * s, 0.02,
                    0x0D0510, (float) (f2 * 0.8), 0x0D0510, 0);
            }
        } else if (material == FireGeometry.Materials.GLOW) {
            double glow = (2.6 * (1 - aa) + 0.4) * s;
            FireGeometry.billboard(v, m, to, camera.rotation(), glow, glow, 0, 0, 1,
                0xE4DCFF, (float) (f2 * 0.55));
        }
    }

    // --- entering death: the hell-portal rift -----------------------------------

    private static void quad(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             int c1, float a1, int c2, float a2) {
        // Corners a and d take colour c1 and alpha a1, b and c take c2 and a2, giving a two-colour
        // gradient across the quad; alpha 0..1 is scaled to 0..255.
        FireGeometry.vertex(v, m, a.x, a.y, a.z, 0, 0, c1, (int) (a1 * 255));
        FireGeometry.vertex(v, m, b.x, b.y, b.z, 0, 1, c2, (int) (a2 * 255));
        FireGeometry.vertex(v, m, c.x, c.y, c.z, 1, 1, c2, (int) (a2 * 255));
        FireGeometry.vertex(v, m, d.x, d.y, d.z, 1, 0, c1, (int) (a1 * 255));
    }

    private static int mix(int c1, int c2, double t) {
        // Linear blend per RGB channel, truncated to int. Example: mix(0x000000, 0xFF0000, 0.5)
        // gives red 127.5 → 127, that is 0x7F0000.
        t = Math.clamp(t, 0, 1);
        int r = (int) Mth.lerp(t, c1 >> 16 & 0xff, c2 >> 16 & 0xff);
        int g = (int) Mth.lerp(t, c1 >> 8 & 0xff, c2 >> 8 & 0xff);
        int b = (int) Mth.lerp(t, c1 & 0xff, c2 & 0xff);
        return r << 16 | g << 8 | b;
    }

    private static void rift(VertexConsumer v, Matrix4f m, RenderType material,
                             Lucifer lucifer, Camera camera, float pt) {
        // Measured from the death tick counter rather than game time.
        double age = lucifer.deathTime + pt;
        // The rift opens over 18 ticks and closes between ticks 94 and 110; its radius peaks at
        // 3.4 × scale.
        double open = easeOut(age / 18);
        // The portal seals at the tail.
        double life = 1 - smooth((age - 94) / 16);
        double r = 3.4 * open * life * lucifer.getScale();
        Vec3 camPos = camera.getPosition();
        Vec3 rel = lucifer.rift().subtract(camPos);
        int id = lucifer.getId();

        // Below this radius the rift is skipped, but the seal flash and chains further down still
        // run.
        if (r > 0.02) {
            if (material == IRON) {
                // The portal mouth: a funnel of rings narrowing below the rift
                // plane.
                int ringsN = 6;
                int segs = 40;
                for (int ring = 0; ring < ringsN; ring++) {
                    double y0 = ring * 7.0 / ringsN, y1 = (ring + 1) * 7.0 / ringsN;
                    double ra0 = r * (1 - 0.75 * y0 / 7), ra1 = r * (1 - 0.75 * y1 / 7);
                    for (int s = 0; s < segs; s++) {
                        // Deeper rings rotate faster (35% more per ring), making the funnel twist.
                        double a0 = s * Math.PI * 2 / segs + age * 0.05 * (1 + ring * 0.35);
                        double a1 = a0 + Math.PI * 2 / segs;
                        // A three-armed colour swirl, darker with depth, that scrolls over time.
                        double swirl = 0.5 + 0.5 * Math.sin(a0 * 3 - y0 * 1.6 + age * 0.2);
                        int cTop = mix(0x140201, 0x7A1206, swirl * (1 - y0 / 7));
                        int cBot = mix(0x140201, 0x7A1206, swirl * (1 - y1 / 7));
                        Vec3 p00 = rel.add(Math.cos(a0) * ra0, -y0, Math.sin(a0) * ra0);
                        Vec3 p01 = rel.add(Math.cos(a1) * ra0, -y0, Math.sin(a1) * ra0);
                        Vec3 p10 = rel.add(Math.cos(a0) * ra1, -y1, Math.sin(a0) * ra1);
                        Vec3 p11 = rel.add(Math.cos(a1) * ra1, -y1, Math.sin(a1) * ra1);
                        quad(v, m, p00, p10, p11, p01, cTop, (float) (0.9 * life),
                            cBot, (float) (0.95 * life));
                    }
                }
                // A dark lid when seen from above, and the rim.
                if (camPos.y > lucifer.rift().y) {
                    FireGeometry.disc(v, m, rel.add(0, 0.01, 0), UP, r * 0.98, 40,
                        0x000000, (float) (0.97 * life), 0x1C0200, (float) (0.9 * life));
                }
                FireGeometry.band(v, m, rel.add(0, 0.015, 0), UP, r * 1.03, 0.6, 0,
                    0x2A0400, (float) (0.75 * life), 48, 1.0);
            } else if (material == HOT) {
                FireGeometry.band(v, m, rel.add(0, 0.03, 0), UP, r, 0.4, age * 0.05,
                    0xFF6A1A, (float) (0.95 * life), 48, 1.0);
                FireGeometry.band(v, m, rel.add(0, 0.04, 0), UP, r * 0.95, 0.12,
                    -age * 0.08, 0xFFD27A, (float) (0.8 * life), 48, 1.0);
            } else if (material == FireGeometry.Materials.FIRE_ADD) {
                // Fourteen flames around the rim with seeded angle jitter and heights that grow as
                // the rift opens.
                for (int i = 0; i < 14; i++) {
                    double a = i * Math.PI * 2 / 14 + seed(id, i) * 0.4;
                    double h = (0.7 + 0.7 * seed(id, i + 20)) * open * life;
                    Vec3 root = rel.add(Math.cos(a) * r, 0, Math.sin(a) * r);
                    FireGeometry.flame(v, m, root, age * 0.9 + i * 7, 0.38, h, 8, 5,
                        age * 0.06 + i, 0.25, (int) (age * 1.3) + i,
                        0xFF7A2A, (int) (190 * life), 0.1);
                }
            } else if (material == FireGeometry.Materials.GLOW) {
                // Twenty-two embers rising 5.5 blocks above random points in the mouth; the square
                // root of a uniform value spreads them evenly over the disc's area rather than
                // clustering at the centre.
                for (int i = 0; i < 22; i++) {
                    double p = (age * (0.02 + 0.02 * seed(id, i + 60)) + seed(id, i + 90)) % 1.0;
                    double a = seed(id, i + 120) * Math.PI * 2;
                    double rr = r * Math.sqrt(seed(id, i + 150));
                    Vec3 c = rel.add(Math.cos(a) * rr + Math.sin(p * 9 + i) * 0.2,
                        p * 5.5, Math.sin(a) * rr);
                    // sin² alpha hides embers at the start and end of each rise.
                    float sa = (float) (Math.pow(Math.sin(p * Math.PI), 2) * life * open);
                    FireGeometry.streak(v, m, c, c.add(0, 0.28, 0), 0.05, 0.02,
                        0xFF5A14, sa, 0xFFD090, sa * 0.6f);
                }
            }
        }

        // THE POP: the portal seals with a flash and a shock ring.
        double pa = (age - 94) / 12;
        // The seal flash lasts 12 ticks from age 94 while `life` drops toward zero.
        if (pa >= 0 && pa < 1) {
            double f2 = (1 - pa) * (1 - pa);
            if (material == FireGeometry.Materials.GLOW) {
                FireGeometry.billboard(v, m, rel.add(0, 0.5, 0), camera.rotation(),
                    5 * (1 - pa) + 0.5, 5 * (1 - pa) + 0.5, 0, 0, 1,
                    0xFFB070, (float) (f2 * 0.8));
            } else if (material == HOT) {
                FireGeometry.band(v, m, rel.add(0, 0.05, 0), UP,
                    (3.4 + 4.0 * easeOut(pa)) * lucifer.getScale(),
                    0.3 * (1 - pa) + 0.05, 0, 0xFF8A3A, (float) f2, 48, 1.0);
            }
        }

        // Hell chains from the rift, drawn as iron and as a hot glow.
        if (material == IRON || material == HOT) {
            // Only the IRON and HOT materials draw chains, with HOT selecting the molten variant.
            chains(v, m, material == HOT, lucifer, camPos, age, r, pt);
        }
    }

    /** Hell chains: they lash out from the rift mouth, then coil around the
     * body and tighten. On HOT they glow as molten chain. */
    private static void chains(VertexConsumer v, Matrix4f m, boolean hot,
                               Lucifer lucifer, Vec3 camPos, double age, double riftR, float pt) {
        // Chains fade out near the end.
        double fade = 1 - smooth((age - 90) / 12);
        // Skipped once faded, or while the rift is too small to anchor chains.
        if (fade <= 0.01 || riftR <= 0.05) return;
        Vec3 body = lucifer.getPosition(pt);
        Vec3 rift = lucifer.rift();
        int id = lucifer.getId();
        double s = lucifer.getScale();
        // Tightening: the wrap radius shrinks.
        double drag = smooth((age - 24) / 14);
        double wrap = (1.3 - 0.35 * drag) * s;
        // Wrap heights per chain index band (pixels up the body).
        double[][] bands = {{12, 21}, {19, 28}, {26, 34}};
        // Six chains spaced evenly around the rift with seeded jitter, launching 3 ticks apart
        // (ages 3, 6, …, 18).
        for (int i = 0; i < 6; i++) {
            double start = 3 + i * 3;
            // arrival: lashes out from the rift
            double arrive = easeOut((age - start) / 14);
            // coil: loops in around the body
            double coil = smooth((age - start - 10) / 18);
            // `arrive` is zero until a chain's start age, so later chains are not drawn yet.
            if (arrive <= 0) continue;
            double ang = i * Math.PI * 2 / 6 + seed(id, i + 200) * 0.5;
            double spin = (i % 2 == 0 ? 1 : -1);
            // Coil height bands are in model pixels, converted with `PX`; chains cycle through the
            // three bands.
            double y0 = bands[i % 3][0] * PX * s;
            double y1 = bands[i % 3][1] * PX * s;
            double links = 1.25;
            Vec3 anchor = rift.add(Math.cos(ang) * riftR * 0.82, 0,
                Math.sin(ang) * riftR * 0.82);
            Vec3 hook = body.add(Math.cos(ang) * wrap, y0, Math.sin(ang) * wrap);
            double seg = anchor.distanceTo(hook);
            // Helix length: hypot of the horizontal run (circumference × 1.25 turns) and the rise.
            // Example: wrap 1.3 and band {12,21} give hypot(10.21, 0.98) ≈ 10.26.
            double coilLen = Math.hypot(Math.PI * 2 * links * wrap, y1 - y0);
            // The visible length grows along the straight run as the chain arrives, then along the
            // helix as it coils.
            double total = seg * arrive + coilLen * coil;
            int linkIdx = 0;
            // Links are 0.24 apart, starting half a link from the anchor.
            for (double d = 0.12; d < total; d += 0.24) {
                Vec3 world;
                Vec3 along;
                if (d <= seg) {
                    // Straight run out to the body.
                    along = hook.subtract(anchor).normalize();
                    world = anchor.add(along.scale(d));
                } else {
                    double t = (d - seg) / coilLen;
                    double a = ang + spin * t * links * Math.PI * 2;
                    world = body.add(Math.cos(a) * wrap, y0 + t * (y1 - y0), Math.sin(a) * wrap);
                    // The helix tangent is approximated by stepping 0.01 further along it.
                    double dt = 0.01;
                    double a2 = ang + spin * (t + dt) * links * Math.PI * 2;
                    Vec3 next = body.add(Math.cos(a2) * wrap, y0 + (t + dt) * (y1 - y0),
                        Math.sin(a2) * wrap);
                    along = next.subtract(world).normalize();
                }
                // Link box: built across the chain direction, every other link
                // turned a quarter.
                Vec3 side = along.cross(Math.abs(along.y) > 0.9 ? new Vec3(1, 0, 0) : UP).normalize();
                // Odd links rotate their side vector a quarter turn about the chain axis.
                if (linkIdx % 2 == 1) side = along.cross(side).normalize();
                chainLink(v, m, world.subtract(camPos), along, side, hot, (float) fade, linkIdx);
                linkIdx++;
            }
        }
    }

    /** One chain link at camera-relative position {@code at}. */
    private static void chainLink(VertexConsumer v, Matrix4f m, Vec3 at, Vec3 along, Vec3 side,
                                  boolean hot, float fade, int index) {
        // The link is a 0.28 by 0.14 rectangle centred on `at`; q1..q4 are its corners.
        Vec3 half = along.scale(0.14);
        Vec3 width = side.scale(0.07);
        Vec3 q1 = at.subtract(half).subtract(width);
        Vec3 q2 = at.add(half).subtract(width);
        Vec3 q3 = at.subtract(half).add(width);
        Vec3 q4 = at.add(half).add(width);
        // The hot pass draws only the two long sides as glow tubes; the iron pass draws all four
        // sides.
        if (hot) {
            FireGeometry.tube(v, m, q1, q2, 0.032, 0, 0xFF4A12, 0.32f * fade,
                4, 0, 1);
            FireGeometry.tube(v, m, q3, q4, 0.032, 0, 0xFF4A12, 0.32f * fade,
                4, 0, 1);
        } else {
            // Every third link lighter iron → reads as chain.
            int iron = (index % 3 == 0) ? 0x4A4046 : 0x2E282C;
            FireGeometry.tube(v, m, q1, q2, 0.024, 0, iron, fade, 4, 0, 1);
            FireGeometry.tube(v, m, q3, q4, 0.024, 0, iron, fade, 4, 0, 1);
            FireGeometry.tube(v, m, q1, q3, 0.024, 0, iron, fade, 4, 0, 1);
            FireGeometry.tube(v, m, q2, q4, 0.024, 0, iron, fade, 4, 0, 1);
        }
    }

    // --- withdrawal --------------------------------------------------------------

    /** Withdrawal: threads gather into the body, then a dark core and a
     * closing ring shrink to nothing. */
    private static void withdraw(VertexConsumer v, Matrix4f m, RenderType material,
                                 Lucifer lucifer, Camera camera, float pt) {
        // Ticks since withdrawal began; the effect fills a 60-tick window.
        double t = (double) lucifer.level().getGameTime() + pt - lucifer.withdrawStart();
        if (t < 0 || t > 60) return;
        double s = lucifer.getScale();
        Vec3 rel = lucifer.getPosition(pt)
            .add(0, lucifer.getBbHeight() * 0.55, 0).subtract(camera.getPosition());
        // A distinct seed id, so the threads differ from the phase-two gather, which uses the same
        // `thread` paths.
        int id = lucifer.getId() * 17 + 5;

        // Threads converging on the body.
        if (t < 46
            && (material == IRON || material == FireGeometry.Materials.GLOW)) {
            // Fades in over 8 ticks and out between 38 and 45.
            double fadeIn = smooth(t / 8.0)
                * (1 - smooth((t - 38) / 7.0));
            for (int i = 0; i < 16; i++) {
                double rate = 0.035 + 0.03 * seed(id, i + 300);
                double p = (t * rate * (1 + t / 30) + seed(id, i + 330)) % 1.0;
                float a = (float) (fadeIn * Math.pow(Math.sin(p * Math.PI), 1.4));
                if (a < 0.01) continue;
                Vec3 prev = null;
                for (int k = 0; k <= 4; k++) {
                    // The same trail method as the phase-two gather, with sixteen threads at 70%
                    // reach.
                    Vec3 pt2 = rel.add(thread(id, i, Math.max(0, p - k * 0.045)).scale(s * 0.7));
                    if (prev != null) {
                        float da = a * (1 - k / 5f);
                        if (material == IRON) {
                            FireGeometry.streak(v, m, prev, pt2,
                                0.09 * (1 - (k - 1) / 5.0), 0.09 * (1 - k / 5.0),
                                0x0D0510, da * 0.85f, 0x0D0510, da * 0.6f);
                        } else {
                            FireGeometry.streak(v, m, prev, pt2, 0.03, 0.02,
                                0xC9B8FF, da * 0.5f, 0x8F7AD8, da * 0.3f);
                        }
                    }
                    prev = pt2;
                }
            }
        }

        // The close: a dark core and a facing ring shrinking to nothing.
        double pull = (t - 40) / 18.0;
        // The close runs from tick 40 to 58; `g` shrinks from 1 to 0.
        if (pull < 0 || pull >= 1) return;
        double g = 1 - smooth(pull);
        if (material == IRON) {
            FireGeometry.ellipsoid(v, m, rel, new Vec3(1.2, 2.3, 1.2).scale(s * g),
                t * 3, (float) (0.8 * g), 0x0B0510, 6, 12, 0.14);
        } else if (material == HOT) {
            // Camera-relative position normalized, so the ring faces the viewer; falls back to up
            // when at the camera.
            Vec3 inward = rel.lengthSqr() < 1.0E-6 ? UP : rel.normalize();
            FireGeometry.band(v, m, rel, inward,
                (3.4 * (1 - easeOut(pull)) + 0.05) * s, 0.1 * s * g + 0.02,
                t * 0.3, 0xB9A6FF, (float) g, 40, 1.0);
        }
    }

}
