/*
 * Keeps a client-side cache of utility-spell wave messages and draws them in the world. Messages
 * arrive through the callback given to UtilityVisuals.client and are stored in `waves` under their
 * key. Each entry's age is measured against `clock`, which counts unpaused client ticks. The tick
 * handler prunes expired or closed entries and plays a sprinkler sound now and then. The render
 * handler turns the nearest visible entries into camera-relative Draw snapshots and emits them
 * across five material passes. Logout, player clone, resource reload and any change of client
 * level wipe the cache and reset the clock, which keeps stored tick stamps consistent with
 * `clock`.
 */
package dev.arcana.magic.utility.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.animation.pal.BoneTransformService;
import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.utility.UtilityVisuals;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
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
import org.joml.Quaternionf;

/**
 * All state is static and touched from the client thread: the tick and render events, the reload
 * listener through Minecraft.execute, and the receive callback registered from enqueueWork.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class UtilityClient {
    /**
     * Axis passed to FireGeometry.band for the flat rings that lie on the ground.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * Insertion-ordered, so the first key is the earliest inserted one. Re-putting an existing key
     * keeps its original position, which is why eviction removes the oldest first-inserted key
     * rather than the least recently refreshed one.
     */
    private static final Map<String, Effect> waves = new LinkedHashMap<>();

    /**
     * The level the cache belongs to; compared by identity in current() to detect a world or
     * dimension switch.
     */
    private static ClientLevel level;
    /**
     * Client ticks counted while a level is loaded and the game is not paused. Effect.received and
     * Effect.closing are stamps on this counter, so it must be reset only together with the cache.
     */
    private static long clock;
    /**
     * Debug counters for the last rendered frame, zeroed at the start of every draw.
     */
    private static int rendered, drops;

    /**
     * Current age of an effect is age + clock - received, so an effect keeps aging from the value
     * it had when the message arrived. A closing value of -1 means it is not closing; otherwise it
     * holds the clock at which the close message arrived.
     */
    private static final class Effect {
        final UtilityVisuals.Wave value;
        final long received;
        final double age;
        final boolean continued;
        long closing = -1;

        /**
         * Stamps `received` with the current clock, so receive must call current() before
         * constructing, since a level change resets the clock.
         */
        Effect(UtilityVisuals.Wave value, double age, boolean continued) {
            this.value = value;
            this.age = age;
            this.continued = continued;
            received = clock;
        }
    }

    /**
     * Per-frame snapshot: center is relative to the camera, age is the fractional age for this
     * frame, and detail is true within 64 blocks, which enables the particle-style extras.
     */
    private record Draw(Effect effect, Vec3 center, double age, float alpha, boolean detail, Player owner) {
    }

    private UtilityClient() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Registration is deferred to the main thread by enqueueWork; receive is then invoked for
        // every incoming wave message.
        event.enqueueWork(() -> UtilityVisuals.client(UtilityClient::receive));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void clone(ClientPlayerNetworkEvent.Clone event) {
        clear();
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // The reload callback does not clear directly; it queues clear on the client thread so the
        // cache is never modified from the reload worker.
        event.registerReloadListener((ResourceManagerReloadListener) r -> Minecraft.getInstance().execute(UtilityClient::clear));
    }

    /**
     * Setting level to null makes the next current() see a change and call clear again before
     * adopting the new level, which is harmless because the cache is already empty.
     */
    private static void clear() {
        waves.clear();
        level = null;
        clock = drops = rendered = 0;
    }

    /**
     * Called first by receive, tick and draw so every path works against the cache of the level
     * that is loaded now.
     */
    private static void current() {
        var next = Minecraft.getInstance().level;
        if (next != level) {
            clear();
            level = next;
        }
    }

    /**
     * Phase 0 is charging, 1 is active, and 2 is a close message that only marks an existing
     * entry.
     */
    private static void receive(UtilityVisuals.Wave value) {
        current();
        // Waves for other dimensions are dropped, as is everything while no level is loaded.
        if (level == null || !level.dimension().location().equals(value.dimension())) {
            return;
        }
        // A close for an unknown key is ignored. A repeated close overwrites the stamp and
        // restarts the 8-tick fade.
        if (value.phase() == 2) {
            var old = waves.get(value.key());
            if (old != null) {
                old.closing = clock;
            }
            return;
        }
        // Compensates for delivery delay by adding the server ticks already elapsed, clamped to
        // 0..10. Example: age 5, game time 1003, serverTick 1000 gives 8; a gap of 20 adds only
        // 10, giving 15; a server stamp ahead of the client adds 0.
        var age = value.age() + Math.clamp(level.getGameTime() - value.serverTick(), 0, 10);
        // Already past the end of its fade-out (duration + 8, the same limit the tick prune uses),
        // so storing it would draw nothing.
        if (age >= value.duration() + 8) {
            return;
        }
        // Caps the cache at 512 entries; a new key evicts the earliest inserted entry, while
        // replacing an existing key never evicts.
        if (waves.size() >= 512 && !waves.containsKey(value.key())) {
            waves.remove(waves.keySet().iterator().next());
        }
        // The refresh counts as continued only if the old entry is not closing and its current age
        // is still under duration - 4. Example: old age 10, received at clock 100, now clock 120,
        // duration 40 gives 30 < 36, so the new entry skips its fade-in.
        var old = waves.get(value.key());
        waves.put(
                value.key(),
                new Effect(
                        value,
                        age,
                        old != null && old.closing < 0 && old.age + clock - old.received < old.value.duration() - 4
                )
        );
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // The whole tick body runs inside Guard.run under this label.
        Guard.run("Utility spells (effects)", () -> {
            current();
            // While paused the clock stops, so every effect freezes at its current age.
            if (level == null || Minecraft.getInstance().isPaused()) {
                return;
            }
            clock++;
            // Removes an entry once its age exceeds duration + 8, where the render fade-out
            // reaches zero, or once more than 8 ticks have passed since its close stamp, where the
            // closing fade ends.
            waves.values().removeIf(e -> e.age + clock - e.received > e.value.duration() + 8
                    || e.closing >= 0 && clock - e.closing > 8);
            // The loop sound is considered only every 80 ticks and only while a local player
            // exists.
            if (clock % 80 != 0 || Minecraft.getInstance().player == null) {
                return;
            }
            // Picks the nearest active, non-closing sprinkler (kind 3) by its stored center and
            // plays the sound only if it lies within 12 blocks, since 144 is the squared distance.
            waves.values().stream()
                    .filter(e -> e.value.kind() == 3 && e.value.phase() == 1 && e.closing < 0)
                    .min(Comparator.comparingDouble(e -> e.value.center().distanceToSqr(Minecraft.getInstance().player.position())))
                    .filter(e -> e.value.center().distanceToSqr(Minecraft.getInstance().player.position()) < 144)
                    .ifPresent(e -> {
                        var p = e.value.center();
                        level.playLocalSound(p.x, p.y, p.z, SoundEvent.createVariableRangeEvent(ResourceLocation.parse("arcana:sprinkler_loop")), SoundSource.BLOCKS, 0.22F, 1.2F, false);
                    });
        });
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Effects are drawn only at the after-particles stage; other stages of the same event are
        // ignored.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            GuardClient.draw("Utility spells (effects)", event.getPoseStack(), () -> draw(event));
        }
    }

    private static void draw(RenderLevelStageEvent event) {
        current();
        // The counters are reset before any early return, so debug reports zero on frames with
        // nothing to draw.
        drops = rendered = 0;
        if (level == null || waves.isEmpty()) {
            return;
        }
        var mc = Minecraft.getInstance();
        var camera = event.getCamera().getPosition();
        var rotation = event.getCamera().rotation();
        double partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Fractional clock: motion and fades use now = clock + partial tick so they stay smooth
        // between ticks.
        var now = clock + partial;
        var visible = new ArrayList<Draw>();
        // Sorting by stored center nearest the camera first means the 12-entry cap below keeps the
        // closest effects. Entries that follow a player are still sorted by their stored center.
        for (var effect : waves.values().stream()
                .sorted(Comparator.comparingDouble(e -> e.value.center().distanceToSqr(camera)))
                .toList()) {
            var w = effect.value;
            var age = effect.age + now - effect.received;
            if (age < 0) {
                continue;
            }
            // May be null when the owner is not loaded on this client.
            var owner = level.getPlayerByUUID(w.owner());
            // effects bound to the caster follow them and are hidden from their own first-person view
            var at = w.center();
            // Kinds 0 and 1 are drawn at the owner's interpolated position and are skipped
            // entirely without an owner.
            if (w.kind() < 2) {
                if (owner == null || owner == mc.player && mc.options.getCameraType().isFirstPerson()) {
                    continue;
                }
                at = owner.getPosition((float) partial);
            }
            // Kind 4 is anchored to the owner's "spell_origin" bone when a transform is available.
            // Otherwise it uses a point 1.15 above the feet and 0.65 along the look direction.
            // Without an owner, the stored center is used.
            if (w.kind() == 4 && owner != null) {
                at = BoneTransformService.INSTANCE.latest(owner, "spell_origin")
                        .map(value -> value.position())
                        .orElse(owner.getPosition((float) partial)
                                .add(0, 1.15, 0)
                                .add(owner.getLookAngle().scale(0.65)));
            }
            // Culling at 128 blocks uses the anchored position, not the stored center.
            var distance = at.distanceTo(camera);
            if (distance > 128) {
                continue;
            }
            // a continued effect skips the fade-in so a refresh does not pop
            var fadeIn = effect.continued ? 1 : smooth(age / 4);
            // Fades over the last 12 ticks before duration + 8. Example: duration 40 gives full
            // alpha until age 36, 0.5 at age 42 and zero at age 48.
            var fadeOut = smooth((w.duration() + 8 - age) / 12);
            var alpha = (float) (fadeIn * fadeOut);
            // Closing fade over 8 ticks from the close stamp; 4 ticks after it, smooth(0.5) halves
            // the alpha.
            if (effect.closing >= 0) {
                alpha *= (float) smooth(1 - (now - effect.closing) / 8);
            }
            if (alpha < 0.003) {
                continue;
            }
            // Positions are made camera-relative here, so later at.length() is the distance to the
            // camera.
            visible.add(new Draw(effect, at.subtract(camera), age, alpha, distance < 64, owner));
            // At most 12 effects are drawn per frame.
            if (visible.size() >= 12) {
                break;
            }
        }
        var m = event.getPoseStack().last().pose();
        var buffers = mc.renderBuffers().bufferSource();
        // A pass index is the position in this list (0 MESH, 1 SHEET, 2 PLASMA, 3 SHEET_ADD, 4
        // GLOW), and every drawing method branches on that index, so reordering the list moves
        // geometry between materials.
        var materials = List.of(
                FireGeometry.Materials.MESH,
                FireGeometry.Materials.SHEET,
                FireGeometry.Materials.PLASMA,
                FireGeometry.Materials.SHEET_ADD,
                FireGeometry.Materials.GLOW
        );
        // Each material is filled with all visible effects and then flushed with endBatch, so all
        // effects' geometry for one material is drawn before the next material starts.
        for (var pass = 0; pass < materials.size(); pass++) {
            var material = materials.get(pass);
            var v = buffers.getBuffer(material);
            for (var d : visible) {
                // charging is shared across all kinds
                if (d.effect.value.phase() == 0) {
                    charge(v, m, d, rotation, now, pass);
                } else {
                    // An active-phase kind outside 0..4 draws nothing.
                    switch (d.effect.value.kind()) {
                        case 0 -> battery(v, m, d, rotation, now, pass);
                        case 1 -> sight(v, m, d, rotation, now, pass);
                        case 2 -> water(v, m, d, rotation, now, pass);
                        case 3 -> sprinkler(v, m, d, rotation, now, pass);
                        case 4 -> repair(v, m, d, rotation, now, pass);
                    }
                }
            }
            buffers.endBatch(material);
        }
        rendered = visible.size();
    }

    private static void charge(VertexConsumer v, Matrix4f m, Draw d, Quaternionf camera, double now, int pass) {
        // Repair (kind 4) charges in gold; the other kinds use teal.
        var color = d.effect.value.kind() == 4 ? 0xedc46c : 0x50b9d4;
        var t = Math.clamp(d.age / d.effect.value.duration(), 0, 1);
        // By operator precedence, kind 4 keeps a fixed radius of 0.26, while other kinds grow from
        // 0.3 to 0.8 as t goes from 0 to 1; at t = 0.5 the radius is 0.55.
        var r = d.effect.value.kind() == 4 ? 0.26 : 0.3 + t * 0.5;
        // Pass 1 draws a dark, wider underlay ring and pass 3 draws the coloured, thinner ring on
        // top.
        if (pass == 1 || pass == 3) {
            seal(v, m, d.center.add(0, 0.045, 0), r, now, pass == 1 ? 0x183d4c : color, d.alpha * (pass == 1 ? 0.65F : 0.8F), pass == 1 ? 0.04 : 0.015);
            if (d.detail) {
                // Eight orbiting streaks sink from 0.82 to 0.12 above the seal and draw in from
                // 1.8r to 1.1r as the charge progresses.
                for (var i = 0; i < 8; i++) {
                    var a = i * Math.PI / 4 + now * 0.035;
                    var rad = r * (1.8 - t * 0.7);
                    var p = d.center.add(Math.cos(a) * rad, 0.12 + 0.7 * (1 - t), Math.sin(a) * rad);
                    FireGeometry.streak(v, m, p, p.add(0, -0.13, 0), 0.018, 0.006, color, d.alpha * 0.55F, 0xf0ffff, 0);
                }
            }
        }
        if (pass == 4) {
            halo(v, m, d.center.add(0, 0.09, 0), camera, r * 0.8, color, d.alpha * 0.1F);
            // Pool brightness rises with charge progress, from 0.18 to 0.40 times alpha.
            pool(v, m, d.center.add(0, 0.03, 0), r * 1.5, color, d.alpha * (0.18F + 0.22F * (float) t));
        }
    }

    private static void sprinkler(VertexConsumer v, Matrix4f m, Draw d, Quaternionf camera, double now, int pass) {
        // Build-up over 16 ticks through back(), which starts at 0, ends at 1 and overshoots
        // between them, for example about 1.04 at t = 0.75.
        var build = back(Math.clamp(d.age / 16, 0, 1));
        // the head rises from the ground with a slight overshoot; the clamp limits its size pop
        var scale = 0.25 + 0.75 * Math.clamp(build, 0, 1.12);
        var spin = now * 0.07;
        // The head starts 3 blocks below the center and rises into place. min() keeps the
        // overshoot out of the height, and a small sine bob follows.
        var at = d.center.add(0, -3 * (1 - Math.min(1, build)) + 0.04 * Math.sin(now * 0.06), 0);
        var a = d.alpha;
        // Tier 2 and tier 1 get their own colours; any other tier uses the default blue.
        var blue = d.effect.value.tier() == 2 ? 0xad8bea : d.effect.value.tier() == 1 ? 0x7ededb : 0x63b6d9;
        if (pass == 0) {
            // The mesh pass builds the head: a fixed base chunk, a spinning cap, and four arms of
            // three chunks each that turn with `spin`.
            FireGeometry.chunk(v, m, at, 0.16 * scale, 0, 0x536c7c, a);
            FireGeometry.chunk(v, m, at.add(0, 0.17 * scale, 0), 0.09 * scale, spin, 0xd5eff2, a);
            for (var i = 0; i < 4; i++) {
                var angle = spin + i * Math.PI / 2;
                for (var j = 1; j <= 3; j++) {
                    FireGeometry.chunk(v, m, at.add(Math.cos(angle) * j * 0.12 * scale, 0, Math.sin(angle) * j * 0.12 * scale), 0.065 * scale, angle, 0x8bb0b8, a);
                }
            }
        }
        if (pass == 1 || pass == 3) {
            seal(v, m, at.add(0, -0.19, 0), 0.48 * scale, -now, pass == 1 ? 0x1f455b : blue, a * (pass == 1 ? 0.75F : 0.72F), pass == 1 ? 0.035 : 0.015);
            // the impact ring on the ground is short-lived
            if (d.age < 35) {
                // The ring swells by up to 0.3 and peaks at age 6, then fades between ages 23 and
                // 35; at age 29 its alpha factor is 0.5.
                seal(v, m, d.center.add(0, -2.97, 0), 0.85 + Math.sin(Math.min(1, d.age / 12) * Math.PI) * 0.3, now, blue, a * (float) Math.clamp((35 - d.age) / 12, 0, 1) * 0.65F, 0.02);
            }
        }
        if (pass == 2) {
            FireGeometry.plasma(v, m, at.add(0, 0.16, 0), 0.115 * scale, now * 0.04, a * 0.16F, 4, 8, blue, 0xe3fcff);
        }
        // Spray appears only after 8 ticks and only for detailed effects. Drops go to the mesh
        // pass and their streaks to both sheet passes.
        if (d.detail && d.age >= 8 && (pass == 0 || pass == 1 || pass == 3)) {
            for (var i = 0; i < 24; i++) {
                var travel = (now * 0.041 + i / 24.0) % 1;
                // Java's % keeps the sign of the dividend, so this second wrap keeps travel within
                // [0, 1).
                travel = (travel + 1) % 1;
                var angle = spin - travel * 2.1 + i * 2.399963;
                // Each drop's horizontal reach comes from a per-effect seeded value: 1.1 up to
                // almost 3.75 at the end of travel, and stable across frames.
                var reach = (1.1 + unit(d.effect.value.id().getLeastSignificantBits() + i) * 2.65) * travel;
                // Vertical path 0.6τ - 3.6τ² lands 3.0 below the head at τ = 1, near the ground
                // ring placed 2.97 below the center.
                var p = at.add(Math.cos(angle) * reach, 0.6 * travel - 3.6 * travel * travel, Math.sin(angle) * reach);
                // Drops fade in over the first eighth of their travel.
                var alpha = a * (float) Math.min(1, travel * 8);
                if (pass == 0) {
                    FireGeometry.chunk(v, m, p, 0.018 + travel * 0.012, angle, 0xd0f5ff, alpha * 0.85F);
                    drops++;
                } else {
                    // The tail points back along the drop's motion; its vertical offset is the
                    // negated slope of the path (0.6 - 7.2τ) scaled by 0.025.
                    var tail = p.add(-Math.cos(angle) * 0.08, (7.2 * travel - 0.6) * 0.025, -Math.sin(angle) * 0.08);
                    FireGeometry.streak(v, m, tail, p, pass == 1 ? 0.035 : 0.015, 0.007, pass == 1 ? 0x2e769d : 0xaeeaff, alpha * (pass == 1 ? 0.6F : 0.85F), 0xe8ffff, alpha * 0.7F);
                }
            }
            if (pass == 3) {
                for (var i = 0; i < 4; i++) {
                    // Four ground ripples on a staggered cycle. The floor term changes the angle
                    // each cycle, so each ripple reappears somewhere new on the 2.2 circle; pass 4
                    // repeats the same formulas so its splash pools line up.
                    var t = (now * 0.025 + i * 0.25) % 1;
                    var ang = i * 2.4 + Math.floor(now * 0.025 + i * 0.25);
                    var p = d.center.add(Math.cos(ang) * 2.2, -2.97, Math.sin(ang) * 2.2);
                    FireGeometry.band(v, m, p, UP, 0.05 + t * 0.22, 0.009, 0, blue, a * (float) (1 - t) * 0.4F, 16, 1);
                }
            }
        }
        if (pass == 4) {
            halo(v, m, at.add(0, 0.15, 0), camera, 0.27, blue, a * 0.17F);
            halo(v, m, at.add(0, 0.1, 0), camera, 0.6 * scale, blue, a * 0.1F);
            var ground = d.center.add(0, -2.97, 0);
            // A flash appears at the ground only during the first 6 ticks of the effect.
            flash(v, m, camera, ground.add(0, 0.3, 0), d.age, 1.2, 0xe3fcff);
            // the wet field opens over the first 16 ticks and then stays
            pool(v, m, ground, 3.4 * smooth(d.age / 16), blue, a * 0.12F);
            if (d.detail && d.age >= 8) {
                for (var i = 0; i < 4; i++) {
                    var t = (now * 0.025 + i * 0.25) % 1;
                    var ang = i * 2.4 + Math.floor(now * 0.025 + i * 0.25);
                    pool(v, m, ground.add(Math.cos(ang) * 2.2, 0.01, Math.sin(ang) * 2.2), 0.08 + t * 0.3, 0xaeeaff, a * (float) (1 - t) * 0.3F);
                }
            }
        }
    }

    private static void water(VertexConsumer v, Matrix4f m, Draw d, Quaternionf camera, double now, int pass) {
        // Water fades between ages 24 and 48; at age 36 the factor is 0.5.
        var fade = d.alpha * (float) Math.clamp((48 - d.age) / 24, 0, 1);
        var seed = unit(d.effect.value.id().getLeastSignificantBits());
        if (pass == 1 || pass == 3) {
            // Ring radius grows from 0.6 to 2.0 over the first 12 ticks; the pool in pass 4 uses
            // 1.2 times the same radius.
            seal(v, m, d.center.add(0, 0.03, 0), 0.6 + Math.min(1, d.age / 12) * 1.4, now, pass == 1 ? 0x214b6a : 0x94dceb, fade * (pass == 1 ? 0.5F : 0.6F), pass == 1 ? 0.038 : 0.014);
        }
        if (pass == 4) {
            pool(v, m, d.center.add(0, 0.02, 0), (0.6 + Math.min(1, d.age / 12) * 1.4) * 1.2, 0x62cfea, fade * 0.22F);
            flash(v, m, camera, d.center.add(0, 0.9, 0), d.age, 1, 0xe8ffff);
        }
        if (d.detail) {
            // Twenty-eight drops start 0.38 ticks apart, the last at about age 10.3, and each
            // lives for 25 ticks of local time.
            for (var i = 0; i < 28; i++) {
                var local = d.age - i * 0.38;
                if (local < 0 || local > 25) {
                    continue;
                }
                var t = local / 25;
                var ang = i * 2.39996 + seed * 6.28;
                // i % 5 spreads the drops over five outward reaches, from 0.6 to 1.8 at the end of
                // life.
                var r = 0.1 + t * (0.6 + (i % 5) * 0.3);
                var p = d.center.add(Math.cos(ang) * r, 1.1 * (1 - t) + Math.sin(t * Math.PI) * 0.3, Math.sin(ang) * r);
                // Each drop fades during the last quarter of its life.
                var a = fade * (float) Math.clamp((1 - t) * 4, 0, 1);
                if (pass == 0) {
                    FireGeometry.chunk(v, m, p, 0.025 + (i % 3) * 0.007, ang, 0xc4eeff, a);
                    drops++;
                }
                if (pass == 1 || pass == 3) {
                    FireGeometry.streak(v, m, p.add(0, 0.12, 0), p, pass == 1 ? 0.055 : 0.023, 0.009, pass == 1 ? 0x356e9f : 0x99e9f8, a, 0xe8ffff, a * 0.7F);
                }
                // Only every fourth drop gets a glow halo.
                if (pass == 4 && i % 4 == 0) {
                    halo(v, m, p, camera, 0.1, 0x62cfea, a * 0.13F);
                }
            }
        }
    }

    private static void repair(VertexConsumer v, Matrix4f m, Draw d, Quaternionf camera, double now, int pass) {
        // Fades between ages 25 and 48.
        var a = d.alpha * (float) Math.clamp((48 - d.age) / 23, 0, 1);
        // shrink goes from 1 to 0 over 30 ticks, pulling the rings and sparks in from radius 0.44
        // to 0.12.
        var shrink = 1 - Math.clamp(d.age / 30, 0, 1);
        var r = 0.12 + 0.32 * shrink;
        if (pass == 1 || pass == 3) {
            // Three tilted rings with slightly increasing radii; alternate rings spin in opposite
            // directions.
            for (var i = 0; i < 3; i++) {
                FireGeometry.band(
                        v,
                        m,
                        d.center,
                        new Vec3(i == 0 ? 1 : 0.3, 1, i == 2 ? 1 : 0.2).normalize(),
                        r + i * 0.045,
                        pass == 1 ? 0.04 : 0.012,
                        now * 0.06 * (i % 2 == 0 ? 1 : -1),
                        pass == 1 ? 0x6e4929 : 0xffe8a2,
                        a * (pass == 1 ? 0.5F : 0.8F),
                        32,
                        1
                );
            }
        }
        if (d.detail) {
            for (var i = 0; i < 9; i++) {
                // Nine sparks orbit on the shrinking radius, with a vertical wobble at 0.7 times
                // the orbit angle.
                var ang = i * 2.39996 + now * 0.08;
                var p = d.center.add(Math.cos(ang) * r, Math.sin(ang * 0.7) * r, Math.sin(ang) * r);
                if (pass == 0) {
                    FireGeometry.chunk(v, m, p, 0.025 + shrink * 0.015, ang, 0xefd79a, a * 0.8F);
                }
                if (pass == 3) {
                    FireGeometry.streak(v, m, p, p.add(Math.sin(ang) * 0.13, 0.07, -Math.cos(ang) * 0.13), 0.02, 0.004, 0xffd283, a, 0xfff9df, 0);
                }
            }
        }
        if (pass == 2) {
            FireGeometry.plasma(v, m, d.center, 0.13, now * 0.05, a * 0.12F, 4, 8, 0xd9a455, 0xfff6dd);
        }
        if (pass == 4) {
            halo(v, m, d.center, camera, 0.3, 0xffd890, a * 0.11F);
            halo(v, m, d.center, camera, 0.08 + 0.1 * shrink, 0xfff6dd, a * 0.35F);
            flash(v, m, camera, d.center, d.age, 0.8, 0xffe9b0);
        }
    }

    private static void battery(VertexConsumer v, Matrix4f m, Draw d, Quaternionf camera, double now, int pass) {
        // five staggered arcs rise around the caster and bend outward
        var a = d.alpha;
        var seed = d.effect.value.id().getLeastSignificantBits();
        if (pass == 1 || pass == 3 || pass == 4) {
            for (var i = 0; i < 5; i++) {
                // Each of the five arcs is offset by a fifth of the cycle. Its angle is fixed by
                // the seeded unit() value, and the sine of the phase fades it in and out at both
                // ends of its rise.
                var phase = (now * 0.028 + i * 0.2) % 1;
                var ang = unit(seed + i) * 6.28;
                var p = d.center.add(Math.cos(ang) * 0.33, 0.2 + phase * 1.35, Math.sin(ang) * 0.33);
                var bend = p.add(0.08 * Math.sin(ang), 0.13, -0.08 * Math.cos(ang));
                var f = a * (float) Math.sin(phase * Math.PI);
                if (pass == 4) {
                    halo(v, m, bend, camera, 0.08, 0xff8c7a, f * 0.3F);
                } else {
                    var c = pass == 1 ? 0x7b2733 : 0xffb9a3;
                    FireGeometry.streak(v, m, p, bend, pass == 1 ? 0.05 : 0.018, 0.013, c, f * 0.8F, c, f * 0.7F);
                    FireGeometry.streak(v, m, bend, bend.add(-0.06 * Math.sin(ang), 0.12, 0.06 * Math.cos(ang)), 0.024, 0.008, c, f * 0.7F, 0xffebd2, 0);
                }
            }
        }
        if (pass == 4) {
            halo(v, m, d.center.add(0, 0.16, 0), camera, 0.22, 0xd73444, a * 0.07F);
            pool(v, m, d.center.add(0, 0.03, 0), 0.7, 0xd73444, a * 0.16F);
        }
    }

    private static void sight(VertexConsumer v, Matrix4f m, Draw d, Quaternionf camera, double now, int pass) {
        // Anchored at the owner's eye height and pushed 0.32 along the look direction. Without an
        // owner it falls back to height 1.62 and the +Z axis.
        var at = d.center.add(0, d.owner == null ? 1.62 : d.owner.getEyeHeight(), 0).add(d.owner == null ? Vec3.ZERO : d.owner.getLookAngle().scale(0.32));
        if (pass == 3) {
            FireGeometry.band(v, m, at, d.owner == null ? new Vec3(0, 0, 1) : d.owner.getLookAngle(), 0.12, 0.012, now * 0.015, 0xbdf3e5, d.alpha * 0.55F, 24, 1);
        }
        if (pass == 4) {
            halo(v, m, at, camera, 0.15, 0x69b9b4, d.alpha * 0.09F);
            halo(v, m, at, camera, 0.05, 0xe6fff8, d.alpha * 0.3F);
        }
    }

    /**
     * Two counter-rotating rings, the inner one at 0.78 of the radius and dimmer, plus six radial
     * ticks from 0.86 to 1.08 of the radius that turn slowly.
     */
    private static void seal(VertexConsumer v, Matrix4f m, Vec3 at, double radius, double now, int rgb, float alpha, double width) {
        FireGeometry.band(v, m, at, UP, radius, width, now * 0.02, rgb, alpha, 48, 1);
        FireGeometry.band(v, m, at.add(0, 0.006, 0), UP, radius * 0.78, width * 0.6, -now * 0.035, rgb, alpha * 0.55F, 48, 1);
        for (var i = 0; i < 6; i++) {
            var ang = i * Math.PI / 3 + now * 0.017;
            var a = at.add(Math.cos(ang) * radius * 0.86, 0.008, Math.sin(ang) * radius * 0.86);
            var b = at.add(Math.cos(ang) * radius * 1.08, 0.008, Math.sin(ang) * radius * 1.08);
            FireGeometry.streak(v, m, a, b, width, width * 0.6, rgb, alpha, rgb, alpha * 0.5F);
        }
    }

    private static void halo(VertexConsumer v, Matrix4f m, Vec3 at, Quaternionf camera, double radius, int color, float alpha) {
        // fade and shrink billboards that come close to the camera
        var near = (float) Math.clamp((at.length() - 0.35) / 1.3, 0, 1);
        FireGeometry.billboard(v, m, at, camera, Math.min(radius, Math.max(0.03, at.length() * 0.35)), radius, 0, 0, 1, color, alpha * near);
    }

    private static void pool(VertexConsumer v, Matrix4f m, Vec3 at, double radius, int color, float alpha) {
        // fade flat horizontal sheets close to the camera
        alpha *= (float) Math.clamp((at.length() - 0.5) / 1.2, 0, 1);
        if (alpha > 0.004F && radius > 0) {
            FireGeometry.quad(v, m, at, new Vec3(radius, 0, 0), new Vec3(0, 0, radius), 0, 1, color, alpha);
        }
    }

    private static void flash(VertexConsumer v, Matrix4f m, Quaternionf camera, Vec3 at, double age, double size, int color) {
        // Only the first 6 ticks of age produce a flash.
        if (age < 0 || age >= 6) {
            return;
        }
        var f = age / 6;
        // The size eases out from 0.3 to 1.3 times `size` while alpha falls as (1 - f)² · 0.85; at
        // age 3, f = 0.5 gives 1.175 times the size and alpha 0.2125.
        var s = size * (0.3 + (1 - Math.pow(1 - f, 3)));
        var near = (float) Math.clamp((at.length() - 0.5) / 2, 0, 1);
        if (near > 0) {
            FireGeometry.billboard(v, m, at, camera, s, s, 0, 0, 1, color, (float) (Math.pow(1 - f, 2) * 0.85) * near);
        }
    }

    /**
     * Smoothstep on a clamped input: 0.25 maps to 0.15625, 0.5 to 0.5, and values outside 0..1 to
     * the nearest end.
     */
    private static double smooth(double t) {
        t = Math.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Not clamped here: 0 maps to 0 and 1 maps to 1, with an overshoot above 1 in between; callers
     * clamp the input.
     */
    private static double back(double t) {
        var x = t - 1;
        return 1 + 2.2 * x * x * x + 1.2 * x * x;
    }

    /**
     * Mixes the bits of a seed and returns a fraction in [0, 1) from the low 24 bits. The same
     * seed always gives the same value, which keeps per-effect layouts steady from frame to frame.
     */
    private static double unit(long s) {
        s ^= s >>> 33;
        s *= -49064778989728563L;
        s ^= s >>> 33;
        return (s & 0xffffffL) / 16777216.0;
    }

    /**
     * The sprinkler count includes closing entries, unlike the sound selection, and the counters
     * come from the last draw call.
     */
    public static Map<String, Object> debug() {
        return Map.of(
                "cached", waves.size(),
                "rendered", rendered,
                "drops", drops,
                "sprinklers", waves.values().stream().filter(e -> e.value.kind() == 3 && e.value.phase() == 1).count()
        );
    }
}
