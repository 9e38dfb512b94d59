package dev.arcana.magic.rebirth.genesis.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.arcana.magic.rebirth.client.RebirthGeometry;
import dev.arcana.magic.rebirth.genesis.GenesisBalance;
import dev.arcana.magic.rebirth.genesis.GenesisVisuals;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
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
import org.lwjgl.opengl.GL11;

/**
 * The receiving end of the Genesis effects on the client: keeps the stars and lances the server sends, runs their
 * clock, eases the screen darkening and flash handed to {@link GenesisPost}, and draws everything in the world.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class GenesisClient {

    public static final String EFFECTS = "Genesis (effects)";

    /** Most stars kept at once; the oldest is dropped for a new one. */
    private static final int MAX_STARS = 4;
    /** Most lances kept at once; the oldest is dropped for a new one. */
    private static final int MAX_LANCES = 64;
    /** How long a lance is drawn. */
    private static final int LANCE_TICKS = 20;
    /** How long the dawn decal fades after the bloom. */
    private static final int AFTERGLOW_TICKS = 120;
    /** Height of the distant mark above the camera. */
    private static final double MARK_HEIGHT = 180.0;
    /** Angular size of the distant mark, drawn at 900 blocks from the camera. */
    private static final double MARK_ANGLE = 0.0787;

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // The receiver is registered in enqueueWork, so it happens on the main thread after setup.
        event.enqueueWork(() -> GenesisVisuals.clientReceiver(
                GenesisClient::star, GenesisClient::lance, GenesisClient::stop,
                GenesisSky::word,
                GenesisDawnClient::field, GenesisDawnClient::fade));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void clear() {
        STARS.clear();
        LANCES.clear();
        // Setting level to null here makes the next currentLevel call store the current world
        // without clearing again.
        level = null;
        ticks = 0;
        eclipse = 0;
        bloom = 0;
        GenesisSky.clear();
    }

    /** The level the effects belong to; a different level clears them all. */
    private static ClientLevel level;
    private static void currentLevel() {
        var now = Minecraft.getInstance().level;
        // This compares by reference: any change of world, including logging out to none, wipes
        // all effects and resets the clock.
        if (now != level) { clear(); level = now; }
    }
    private static boolean here(ResourceLocation dimension) {
        return level != null && level.dimension().location().equals(dimension);
    }

    /** A newer update replaces a live star; a stopped one keeps fading. */
    private static void star(GenesisVisuals.Star value) {
        currentLevel();
        if (!here(value.dimension())) return;
        var existing = STARS.get(value.instance());
        if (existing != null) {
            // While a star is still live, an update replaces it only if its server tick is not
            // older. Out-of-order or post-stop updates are ignored, so a fading star keeps its
            // last state.
            if (existing.closing < 0 && value.serverTick() >= existing.value.serverTick()) {
                existing.value = value;
                existing.received = ticks;
            }
            return;
        }
        // Drop the oldest stars to make room.
        while (STARS.size() >= MAX_STARS) {
            Iterator<UUID> it = STARS.keySet().iterator();
            it.next();
            it.remove();
        }
        STARS.put(value.instance(), new StarState(value, ticks));
    }

    private static void lance(GenesisVisuals.Lance value) {
        currentLevel();
        if (!here(value.dimension())) return;
        while (LANCES.size() >= MAX_LANCES) LANCES.removeFirst();
        LANCES.addLast(new Pillar(value, ticks));
    }

    /** The word ended: start fading its star. */
    private static void stop(GenesisVisuals.Stop value) {
        currentLevel();
        if (!here(value.dimension())) return;
        var state = STARS.get(value.instance());
        // Only the first stop sets the fade start; later stops do not restart it.
        if (state != null && state.closing < 0) state.closing = ticks;
    }

    private static final class StarState {
        GenesisVisuals.Star value;
        /** Client tick at which the last update arrived. */
        long received;
        /** Client tick at which the word was stopped, or -1 while it is still spoken. */
        long closing = -1;
        StarState(GenesisVisuals.Star value, long now) { this.value = value; this.received = now; }

        /** The server's elapsed count at the last update plus the client ticks since it arrived. */
        double age(double now) {
            // Between updates the star extrapolates its age on the client clock. For example,
            // elapsed 40 received at tick 100 gives age 45 at now 105.
            return value.elapsed() + (now - received);
        }
    }

    /** Keyed by {@code instance}. */
    private static final Map<UUID, StarState> STARS = new LinkedHashMap<>();
    private record Pillar(GenesisVisuals.Lance value, long received) {}
    private static final ArrayDeque<Pillar> LANCES = new ArrayDeque<>();

    private static long ticks;
    /** Darkening and white flash handed to {@link GenesisPost}, eased rather than jumped. */
    private static float eclipse, bloom;

    /** Advances the client clock and reaps stale stars and lances. */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run(EFFECTS, GenesisClient::tickGuarded);
    }
    private static void tickGuarded() {
        currentLevel();
        // While paused, ticks stop, so nothing ages, expires or eases.
        if (level == null || Minecraft.getInstance().isPaused()) return;
        ticks++;
        // A star that stopped sending is dropped, as is one that has finished fading.
        STARS.entrySet().removeIf(e ->
                ticks - e.getValue().received > MAX_AGE || e.getValue().closing >= 0 && ticks - e.getValue().closing > 30);
        LANCES.removeIf(l -> ticks - l.received() > LANCE_TICKS);
        GenesisSky.tick();
        GenesisDawnClient.tick();
        measure();
    }
    private static final int MAX_AGE = 100;

    /**
     * Eases the darkening and the white flash toward the strongest spoken word near the player; both fall off with
     * horizontal distance and are gone at 1024 blocks.
     */
    private static void measure() {
        var mc = Minecraft.getInstance();
        float dark = 0, light = 0;
        if (mc.player != null) {
            Vec3 eye = mc.player.position();
            double at = GenesisSky.ticks();
            for (var spoken : GenesisSky.spoken()) {
                // The square root of the squared horizontal distance, so presence is linear: 1 at
                // the word and 0 from 1024 blocks. At 512 blocks it is 0.5, squared to 0.25.
                double presence = Math.clamp(1 - Math.sqrt(horizontal(eye, spoken.value.center())) / 1024, 0.0, 1.0);
                if (presence <= 0) continue;
                presence *= presence;
                // The strongest word wins rather than a sum, and darkening is capped at 0.88 of
                // the envelope.
                dark = Math.max(dark, (float) (0.88F * GenesisSky.envelope(spoken, at) * presence));
                light = Math.max(light, (float) (GenesisSky.white(spoken, at) * presence));
            }
        }
        // Exponential easing: darkening closes 12% of the gap each tick, the flash 25%. Values
        // under 0.002 snap to zero so they actually reach it.
        eclipse += (dark - eclipse) * 0.12F;
        bloom += (light - bloom) * 0.25F;
        if (eclipse < 0.002F) eclipse = 0;
        if (bloom < 0.002F) bloom = 0;
    }

    public static float eclipse() {
        return Guard.off(EFFECTS) ? 0 : eclipse;
    }

    public static float bloom() {
        if (Guard.off(EFFECTS)) return 0;
        // The flash is at least the dawn's warm glow at the camera, so it can stay above zero
        // after the word's flash has eased away.
        return Math.max(bloom,
                GenesisDawnClient.warm(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()));
    }

    /** Draws the world effects after particles and runs the post pass after the level. */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            GuardClient.draw(EFFECTS, event.getPoseStack(), () -> draw(event));
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            GenesisPost.render(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        }
    }

    /** Draws every star, lance, distant mark and dawn field, with fog pushed far out. */
    private static void draw(RenderLevelStageEvent event) {
        currentLevel();
        if (level == null) return;
        // Fog and the GL state are left untouched when there is nothing to draw.
        if (STARS.isEmpty() && LANCES.isEmpty() && GenesisSky.spoken().isEmpty() && GenesisDawnClient.idle()) return;
        var mc = Minecraft.getInstance();
        Vec3 camera = event.getCamera().getPosition();
        var rotation = event.getCamera().rotation();
        Matrix4f matrix = event.getPoseStack().last().pose();
        var buffers = mc.renderBuffers().bufferSource();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = ticks + partial;
        float fogFar = 4096, fogNear = 2048;
        float fogStart = RenderSystem.getShaderFogStart(), fogEnd = RenderSystem.getShaderFogEnd();
        try {
            // GL_DEPTH_CLAMP: far geometry is not cut off by the far plane.
            GL11.glEnable(34383);
            RenderSystem.setShaderFogStart(fogNear);
            RenderSystem.setShaderFogEnd(fogFar);
            for (var state : STARS.values()) {
                // Stars farther than radius + 128 blocks horizontally are skipped; those words get
                // a distant mark instead.
                if (horizontal(camera, state.value.center()) > Math.pow(state.value.radius() + 128, 2)) continue;
                sky(buffers, matrix, rotation, camera, state, now);
                ground(buffers, matrix, rotation, camera, state, now);
            }
            pillars(buffers, matrix, rotation, camera, now);
            marks(buffers, matrix, rotation, camera, GenesisSky.ticks() + partial);
            GenesisDawnClient.draw(buffers, matrix, rotation, camera, partial);
            RebirthGeometry.flush(buffers);
        } finally {
            GL11.glDisable(34383);
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
        }
    }

    /**
     * A mark in the sky over every spoken word that is out of reach but within 1024 blocks, drawn in its direction
     * at a fixed distance from the camera.
     */
    private static void marks(MultiBufferSource.BufferSource buffers, Matrix4f matrix, Quaternionf rotation,
                              Vec3 camera, double at) {
        for (var spoken : GenesisSky.spoken()) {
            var word = spoken.value;
            double reach = Math.sqrt(horizontal(camera, word.center()));
            double radius = GenesisBalance.radius(word.level(), word.aeon());
            // A mark shows only between radius + 128 and 1024 blocks (16 × 64), the band just past
            // where the star itself is drawn. Because reach is above 0 here, the divisions below
            // are safe.
            if (reach <= radius + 128 || reach > 16 * 64) continue;
            float envelope = GenesisSky.envelope(spoken, at);
            float white = GenesisSky.white(spoken, at);
            float alive = Math.max(envelope, white);
            if (alive <= 0.004F) continue;
            // Grows with the sky instead of popping in behind it.
            double size = RebirthGeometry.smooth(envelope);
            // The horizontal direction is normalised and placed 900 blocks out, so the mark keeps
            // a fixed angular size whatever the real distance.
            double sx = (word.center().x - camera.x) / reach * 900;
            double sz = (word.center().z - camera.z) / reach * 900;
            boolean volley = word.stage() == 1 && volleying(spoken.age(at));
            int ink = white > 0.01F ? 0xFFF6E2 : volley ? 0xFFD98A : 0x050308;
            int wash = white > 0.01F ? 0xFFF6E2 : volley ? 0xFFD98A : 0x7A5CC4;
            GenesisGeometry.mark(buffers, matrix, rotation,
                    sx, MARK_HEIGHT, sz,
                    900 * MARK_ANGLE * size, at * 0.004, ink, wash, alive);
        }
    }

    /** Volley windows during the charge: from tick 80 to 160, the first 3 ticks of every 16. */
    private static boolean volleying(double age) {
        if (age < 80 || age >= 160) return false;
        // For example, ages 80–82.99 and 96–98.99 are inside a window, and age 83 is not.
        return (age - 80) % 16 < 3;
    }

    /** The black sun 40 blocks above the centre while charging, and the bloom once the dawn has come. */
    private static void sky(MultiBufferSource.BufferSource buffers, Matrix4f matrix, Quaternionf rotation,
                            Vec3 camera, StarState state, double now) {
        var star = state.value;
        double age = state.age(now);
        Vec3 from = star.center().add(0, 40, 0).subtract(camera);
        float alive = closing(state, now);
        if (alive <= 0) return;
        // Phase 0 grows over the 160-tick charge; every other phase draws at full size.
        double gestation = star.phase() == 0 ? RebirthGeometry.smooth(age / 160) : 1;
        double radius = (10 + 12 * gestation) * GenesisBalance.reach(star.aeon());
        // Phase 3 only blooms once age reaches 160. Before that it still draws the black sun.
        if (star.phase() == 3 && age >= 160) {
            double fade = age - 160;
            GenesisGeometry.bloom(buffers, matrix, rotation, from.x, from.y, from.z,
                    radius * (1 + fade * 0.04), RebirthGeometry.easeOut(fade / 24), now * 0.012,
                    (float) (alive * Math.max(0, 1 - fade / 90)));
        } else {
            GenesisGeometry.blackSun(buffers, matrix, rotation, from.x, from.y, from.z, radius,
                    gestation, now * 0.01, alive);
        }
    }

    private static void ground(MultiBufferSource.BufferSource buffers, Matrix4f matrix, Quaternionf rotation,
                               Vec3 camera, StarState state, double now) {
        var star = state.value;
        double age = state.age(now);
        Vec3 at = star.center().subtract(camera).add(0, 0.12, 0); // just above the ground it marks
        float alive = closing(state, now);
        if (alive <= 0) return;
        double radius = star.radius();
        if (star.phase() == 0) {
            // Charging: two discs under the caster that open with the charge.
            double growth = RebirthGeometry.smooth(age / 160);
            GenesisGeometry.sweep(buffers, matrix, at.x, at.y, at.z,
                    5 + 4 * growth, 0.5, 0x7A5CC4, (float) (alive * 0.8 * growth));
            GenesisGeometry.sweep(buffers, matrix, at.x, at.y + 0.02, at.z,
                    2.6, 0.3, 0xFFD98A, (float) (alive * 0.9 * growth));
        } else if (!bloomed(star, age)) {
            // Three waves running out to the edge.
            for (int l = 0; l < 3; l++) {
                // Offsets of 14 ticks over a 42-tick cycle space the three waves evenly; each
                // fades as it reaches the edge.
                double wave = ((age + l * 14) % 42) / 42;
                GenesisGeometry.sweep(buffers, matrix, at.x, at.y, at.z,
                        Math.max(1, radius * wave), Math.max(0.5, radius * 0.01),
                        l == 0 ? 0xFFF6E2 : 0x7A5CC4, (float) (alive * 0.5 * (1 - wave)));
            }
        }
        // This is checked separately because phase 0 can never bloom, so the decal replaces the
        // runes only in phase 3.
        if (bloomed(star, age)) {
            // After the bloom: the dawn decal spreads out and fades.
            double since = age - 160;
            double reach = GenesisBalance.dawnRadius(star.level(), star.aeon());
            float fading = (float) Math.max(0, 1 - since / AFTERGLOW_TICKS);
            GenesisGeometry.decal(buffers, matrix, at.x, at.y, at.z,
                    reach * RebirthGeometry.easeOut(since / 12), now * 0.004, alive * fading * 0.75F);
            return;
        }
        // Runes circling the centre until the bloom.
        int count = 8 + star.level();
        for (int i = 0; i < count; i++) {
            double turn = now * 0.02 + i * Math.PI * 2 / count;
            // The offset of i × 37 spreads the burn cycle so the runes do not fade together.
            double burn = (age * 0.9 + i * 37) % 160 / 160;
            double out = 5 + 3.5 * Math.sin(turn * 0.7 + i);
            GenesisGeometry.rune(buffers, matrix, rotation, at.x + Math.cos(turn) * out,
                    at.y + 1.4 + 2.2 * Math.sin(turn * 1.3 + i), at.z + Math.sin(turn) * out,
                    0.55 * (1 - burn * 0.6), turn, burn > 0.7 ? 0xFFD98A : 0xFFF6E2,
                    (float) (alive * 0.8 * RebirthGeometry.arc(burn * 1.4)));
        }
    }

    /** Each lance grows from its start toward its end over 3 ticks and fades over {@link #LANCE_TICKS}. */
    private static void pillars(MultiBufferSource.BufferSource buffers, Matrix4f matrix, Quaternionf rotation,
                                Vec3 camera, double now) {
        for (var lance : LANCES) {
            double age = now - lance.received();
            // The age < 0 check skips lances whose receive tick is ahead of the interpolated now.
            if (age < 0 || age > LANCE_TICKS) continue;
            var value = lance.value();
            double grow = RebirthGeometry.easeIn(Math.min(1, age / 3));
            // The fade-in over half a tick times the fade-out reaches 0 at LANCE_TICKS.
            float alpha = (float) (Math.min(1, age * 2) * Math.pow(1 - age / LANCE_TICKS, 1.4));
            Vec3 distant = value.from().subtract(camera);
            Vec3 tip = value.from().lerp(value.to(), grow).subtract(camera);
            float scroll = (float) ((age * 0.08 + (value.seed() & 0xFF) * 0.004) % 1);
            // The pillar is drawn at the start point's x and z, from the growing tip's height to
            // the start's height.
            GenesisGeometry.pillar(buffers, matrix, rotation, distant.x, distant.z, tip.y, distant.y,
                    0.9, scroll, alpha);
        }
    }
    private static boolean bloomed(GenesisVisuals.Star star, double age) {
        return star.phase() == 3 && age >= 160;
    }

    /** Once the word ends the star fades out over 24 ticks. */
    private static float closing(StarState state, double now) {
        // A live star gives 1; otherwise alpha falls linearly to 0 over the 24 ticks after the
        // stop.
        return state.closing < 0 ? 1 : (float) Math.clamp(1 - (now - state.closing) / 24.0, 0, 1);
    }
    private static double horizontal(Vec3 a, Vec3 b) {
        // Returns the squared horizontal distance; callers compare it against squared limits or
        // take the square root.
        double dx = a.x - b.x, dz = a.z - b.z; return dx * dx + dz * dz;
    }

    public static Map<String, Object> debug() {
        var facts = new LinkedHashMap<String, Object>();
        var player = Minecraft.getInstance().player;
        facts.put("stars", STARS.size());
        facts.put("lances", LANCES.size());
        facts.put("band", GenesisSky.band(player == null ? null : player.position()));
        facts.put("dusk", GenesisSky.dusk(1));
        facts.put("post", eclipse);
        facts.put("flash", GenesisSky.flash(1));
        // Only reported when there is a bearing.
        double bearing = GenesisSky.bearing();
        if (Double.isFinite(bearing)) facts.put("bearing", bearing);
        // This is the same value as the post entry above.
        facts.put("eclipse", eclipse);
        facts.put("bloom", bloom);
        facts.put("shader", GenesisPost.active());
        facts.put("sky", GenesisSky.debug());
        facts.putAll(GenesisDawnClient.debug());
        // The first star in insertion order is the oldest one kept.
        var first = STARS.values().stream().findFirst().orElse(null);
        if (first != null) {
            facts.put("phase", first.value.phase());
            facts.put("elapsed", first.value.elapsed());
            facts.put("total", first.value.total());
            facts.put("aeon", first.value.aeon());
            facts.put("level", first.value.level());
            facts.put("radius", first.value.radius());
        }
        return facts;
    }
}
