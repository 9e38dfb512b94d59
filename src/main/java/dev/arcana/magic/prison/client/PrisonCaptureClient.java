/*
 * Receives prison ritual packets on the client and turns them into sounds, Photon effects, camera
 * motion, fog, a screen vignette and world geometry. A visual packet creates or refreshes a Ritual
 * keyed by its id. Each client tick advances a local tick counter, fires one-shot events from each
 * ritual's age, drops finished rituals and eases the shared tension and pulse values. Those two
 * floats then drive the FOV, camera roll and pitch and the vignette, while the render hook draws
 * cage, release and impact geometry in four material passes. All state is static and is wiped by
 * clear() when the client level changes, on logout and on resource reload.
 */
package dev.arcana.magic.prison.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.magic.client.hud.HudElements;
import dev.arcana.magic.client.hud.HudLayout;
import dev.arcana.magic.prison.PrisonPackets;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;
import dev.arcana.vfx.api.EffectHandle;
import dev.arcana.vfx.api.EffectOptions;
import dev.arcana.vfx.api.EffectTransform;
import dev.arcana.vfx.photon.PhotonVFXService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Client-side visuals, sounds and camera effects for the prison capture ritual. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class PrisonCaptureClient {
    private static final String FEATURE = "Prison Capture (visuals)";
    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 Y = new Vec3(0, 1, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);
    /**
     * started is the local tick at creation; kind goes to PrisonScene.impact and is 0 for slams
     * and landings, 1 for the collapse in visual() and 2 for the release burst.
     */
    private record Impact(Vec3 position, double radius, long started, int kind) {}
    /**
     * received is the local tick the packet arrived on, so age adds the server's elapsed time to
     * the ticks since then; for example, elapsed 30, received at 100, now 110 gives age 40. slams
     * is a bitmask of the six charge slams already fired, and landed, burst and compression are
     * one-shot flags.
     */
    private static final class Ritual {
        PrisonPackets.Visual value; long received; int slams; boolean landed, burst, compression;
        final List<EffectHandle> photon = new ArrayList<>();
        Ritual(PrisonPackets.Visual value) { this.value = value; this.received = tick; }
        double age(double now) { return value.elapsed() + now - received; }
    }
    /**
     * Insertion order lets the cap in visual() evict the earliest-added ritual first.
     */
    private static final Map<UUID, Ritual> RITUALS = new LinkedHashMap<>();
    private static final ArrayDeque<Impact> IMPACTS = new ArrayDeque<>();
    /**
     * tick counts only unpaused ticks that have a level, so ritual ages freeze while the game is
     * paused.
     */
    private static ClientLevel level; private static long tick; private static EffectHandle ambient;
    /**
     * tension eases toward a target set by rituals involving the local player; pulse is a decaying
     * spike raised by shock(); the two counters are only reported by debug().
     */
    private static float tension, pulse; private static int createdPhoton, completedPhoton;
    private PrisonCaptureClient() {}

    @SubscribeEvent public static void setup(FMLClientSetupEvent event) {
        // Only the visual receiver is wrapped in Guard.run with FEATURE; roster and challenge
        // packets are handled directly.
        event.enqueueWork(() -> PrisonPackets.receivers(PrisonCaptureClient::roster, PrisonCaptureClient::challenge,
                v -> Guard.run(FEATURE, () -> visual(v))));
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }
    @SubscribeEvent public static void reload(RegisterClientReloadListenersEvent event) {
        // The reload listener posts clear onto the client thread through execute rather than
        // running it in the listener.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> Minecraft.getInstance().execute(PrisonCaptureClient::clear));
    }

    private static void clear() {
        // Every Photon handle is stopped before the map is emptied, so no effect outlives its
        // ritual.
        for (Ritual r : RITUALS.values()) stop(r); RITUALS.clear(); IMPACTS.clear();
        if (ambient != null) PhotonVFXService.INSTANCE.stop(ambient); ambient = null; level = null;
        tension = pulse = 0; PrisonRosterScreen.clearPortraits();
    }
    /**
     * Compares by reference, so any new ClientLevel or a null one wipes all state before the new
     * level is recorded.
     */
    private static void current() { ClientLevel next = Minecraft.getInstance().level; if (next != level) { clear(); level = next; } }
    public static boolean inRealm() { return level != null && level.dimension().location().equals(ResourceLocation.fromNamespaceAndPath("arcana", "prison_realm")); }

    /**
     * A packet for the session already on screen updates it; otherwise a new screen opens only
     * when the packet's open flag is set and the player is alive, and any other packet is ignored.
     */
    private static void roster(PrisonPackets.Roster value) { var mc = Minecraft.getInstance(); if (mc.screen instanceof PrisonRosterScreen screen && screen.session().equals(value.session())) screen.receive(value); else if (value.open() && mc.level != null && mc.player != null && mc.player.isAlive()) mc.setScreen(new PrisonRosterScreen(value)); }
    /**
     * Only states 0 and 4 can open a new QTE screen; every other state only updates a screen
     * showing the same session.
     */
    private static void challenge(PrisonPackets.Challenge value) { var mc = Minecraft.getInstance(); if (mc.player == null || mc.level == null) return; if (mc.screen instanceof PrisonQteScreen screen && screen.session().equals(value.session())) screen.receive(value); else if (mc.player.isAlive() && (value.state() == 0 || value.state() == 4)) mc.setScreen(new PrisonQteScreen(value)); }

    private static void visual(PrisonPackets.Visual value) {
        // Packets for another dimension are dropped, as are rituals centred more than 160 blocks
        // from the camera (25600 = 160²).
        current(); if (level == null || !level.dimension().location().equals(value.dimension())) return;
        var camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        if (camera.distanceToSqr(value.center()) > 25600) return;
        Ritual old = RITUALS.get(value.id());
        // Same phase: only the packet and receipt tick are refreshed, keeping fired flags and
        // running effects while age is recomputed from the new elapsed.
        if (old != null && old.value.phase() == value.phase()) { old.value = value; old.received = tick; return; }
        if (old != null) stop(old);
        // Evicts from the front until below 16, so the put on the next line leaves at most 16
        // rituals.
        while (RITUALS.size() >= 16) { var it = RITUALS.values().iterator(); stop(it.next()); it.remove(); }
        Ritual ritual = new Ritual(value); RITUALS.put(value.id(), ritual);
        // Any phase other than 0, 1 or 2 plays the break sound.
        String sound = switch (value.phase()) { case 0 -> "prison_charge"; case 1 -> "prison_capture"; case 2 -> "prison_release"; default -> "prison_break"; };
        sound(value.center(), sound, 0.9F, value.phase() == 0 ? 0.7F : 1.0F);
        // The charge effect lasts the remaining duration plus 15 ticks, at least 10; duration 100
        // with elapsed 20 gives 95. Phases other than 0 and 2 get the collapse effect, a kind 1
        // impact and a full shock, while phase 2 events are timed in advance() instead.
        if (value.phase() == 0) ritual.photon.add(play("prison_charge", value.center().add(0, 0.2, 0), Math.max(0.55, value.radius() * 0.55), Math.max(10, value.duration() - value.elapsed() + 15)));
        else if (value.phase() != 2) { ritual.photon.add(play("prison_collapse", value.center().add(0, 0.6, 0), Math.max(0.7, value.radius() * 0.65), 36)); impact(value.center(), value.radius(), 1); shock(value.center(), 1); }
    }

    private static EffectHandle play(String asset, Vec3 pos, double radius, int ticks) {
        // Scale is clamped to 0.05..10 and lifetime to 1..72000 ticks before playing.
        var handle = PhotonVFXService.INSTANCE.play("arcana:" + asset, new EffectTransform(pos, new Quaternionf(), new Vector3f((float) Math.clamp(radius, 0.05, 10))), EffectOptions.lasting(Math.clamp(ticks, 1, 72000))); createdPhoton++; return handle;
    }
    /**
     * Counts each stopped handle as completed and empties the list, so a later call stops nothing
     * twice.
     */
    private static void stop(Ritual ritual) { for (var handle : ritual.photon) { PhotonVFXService.INSTANCE.stop(handle); completedPhoton++; } ritual.photon.clear(); }
    /**
     * The oldest impact is dropped once 32 are queued.
     */
    private static void impact(Vec3 at, double radius, int kind) { while (IMPACTS.size() >= 32) IMPACTS.removeFirst(); IMPACTS.addLast(new Impact(at, radius, tick, kind)); }
    /**
     * Falloff is linear in squared distance and reaches zero at 32 blocks (1024 = 32²); at 16
     * blocks the factor is 1 - 256/1024 = 0.75. Taking the max keeps overlapping shocks from
     * stacking.
     */
    private static void shock(Vec3 origin, float amount) { var player = Minecraft.getInstance().player; if (player != null) pulse = Math.max(pulse, amount * (float) Math.clamp(1 - player.distanceToSqr(origin) / 1024, 0, 1)); }
    /**
     * Skipped without a level or when the registry lookup returns null.
     */
    private static void sound(Vec3 at, String id, float volume, float pitch) { if (level == null) return; var sound = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.fromNamespaceAndPath("arcana", id)); if (sound != null) level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch, false); }

    /**
     * While the feature is off, state is wiped only if something remains, and level is still
     * tracked so turning it back on does not trigger another clear.
     */
    @SubscribeEvent public static void tick(ClientTickEvent.Post event) { if (Guard.off(FEATURE)) { if (!RITUALS.isEmpty() || !IMPACTS.isEmpty() || ambient != null || tension != 0 || pulse != 0) clear(); level = Minecraft.getInstance().level; return; } Guard.run(FEATURE, PrisonCaptureClient::advance); }
    private static void advance() {
        current(); var mc = Minecraft.getInstance(); if (level == null || mc.isPaused()) return; tick++;
        float wanted = 0;
        // Impacts are kept for 32 ticks, matching the age range PrisonScene.impact receives.
        IMPACTS.removeIf(it -> tick - it.started() > 32);
        var it = RITUALS.values().iterator(); while (it.hasNext()) {
            var ritual = it.next(); double age = ritual.age(tick), progress = Math.clamp(age / ritual.value.duration(), 0, 1);
            // Rituals linger 8 ticks past their duration before their effects are stopped.
            if (age > ritual.value.duration() + 8) { stop(ritual); it.remove(); continue; }
            boolean local = mc.player != null && (ritual.value.caster().equals(mc.player.getUUID()) || ritual.value.target().equals(mc.player.getUUID()));
            // Only rituals where the local player is caster or target set the target; charge ramps
            // from 0.25 to 0.95 with progress, other phases use 0.6, and the highest wins.
            if (local) wanted = Math.max(wanted, ritual.value.phase() == 0 ? (float) (0.25 + progress * 0.7) : 0.6F);
            if (ritual.value.phase() == 0) {
                // Six slams fall due at ages 16, 24 … 56, placed at i·60° + 0.3 rad on the rim
                // with rising pitch. The bit is set once due, but effects play only within 8 ticks
                // of that time, so a ritual joined late skips stale slams.
                for (int i = 0; i < 6; i++) { int when = 16 + i * 8; if (age >= when && (ritual.slams & (1 << i)) == 0) { ritual.slams |= 1 << i; if (age < when + 8) { double angle = i * Math.PI / 3 + 0.3; Vec3 at = ritual.value.center().add(Math.cos(angle) * ritual.value.radius(), 0.03, Math.sin(angle) * ritual.value.radius()); impact(at, 0.62, 0); ritual.photon.add(play("prison_slam", at, 0.85, 24)); sound(at, "prison_bind", 0.8F, 0.58F + i * 0.055F); shock(at, 0.38F); } } }
                // Fires once in the last 14 ticks, the same window in which transformEntity
                // shrinks the target.
                if (age >= ritual.value.duration() - 14 && !ritual.compression) { ritual.compression = true; sound(ritual.value.center(), "prison_bind", 0.9F, 0.45F); shock(ritual.value.center(), 0.5F); }
                // The first handle is the charge effect added in visual(), moved each tick to
                // follow refreshed center and radius.
                if (!ritual.photon.isEmpty()) PhotonVFXService.INSTANCE.updateTransform(ritual.photon.getFirst(), new EffectTransform(ritual.value.center().add(0, 0.2, 0), new Quaternionf(), new Vector3f((float) Math.max(0.55, ritual.value.radius() * 0.55))));
            }
            if (ritual.value.phase() == 2) {
                // Landing at age 20 and the burst at 38 match the stage thresholds and the
                // regrowth window in transformEntity.
                if (age >= 20 && !ritual.landed) { ritual.landed = true; impact(ritual.value.center(), 0.8, 0); ritual.photon.add(play("prison_slam", ritual.value.center(), 1.1, 24)); sound(ritual.value.center(), "prison_bind", 1, 0.6F); shock(ritual.value.center(), 0.55F); }
                if (age >= 38 && !ritual.burst) { ritual.burst = true; ritual.photon.add(play("prison_release", ritual.value.center().add(0, 0.4, 0), Math.max(0.8, ritual.value.radius() * 0.7), 36)); impact(ritual.value.center(), ritual.value.radius() * 0.85, 2); sound(ritual.value.center(), "prison_capture", 0.7F, 1.35F); shock(ritual.value.center(), 1); }
            }
        }
        // Tension moves 16% of the way to its target each tick; pulse loses 18% per tick, so 1
        // becomes 0.82 then about 0.67.
        tension += (wanted - tension) * 0.16F; pulse *= 0.82F;
        // Once every 260 ticks a whisper plays from a random point 9 blocks around the player and
        // 2 blocks up.
        if (inRealm() && mc.player != null) { if (tick % 260 == 20) { double a = level.random.nextDouble() * Math.PI * 2; sound(mc.player.position().add(Math.cos(a) * 9, 2, Math.sin(a) * 9), "prison_whisper", 0.45F, 0.65F + level.random.nextFloat() * 0.25F); } }
        else if (ambient != null) { PhotonVFXService.INSTANCE.stop(ambient); ambient = null; }
    }

    /**
     * Tension narrows the view and pulse widens it, both scaled by the screen and FOV effect
     * sliders; tension 0.95 at full scale gives ×0.924.
     */
    @SubscribeEvent public static void fov(ComputeFovModifierEvent event) { if (Guard.off(FEATURE) || event.getPlayer() != Minecraft.getInstance().player) return; var options = Minecraft.getInstance().options; double intensity = options.screenEffectScale().get() * options.fovEffectScale().get(); event.setNewFovModifier(event.getNewFovModifier() * (float) (1 + intensity * (-tension * 0.08 + pulse * 0.07))); }
    /**
     * Roll and pitch use different sine frequencies so the shake does not repeat in step, with
     * pitch at 40% of the roll amplitude.
     */
    @SubscribeEvent public static void camera(ViewportEvent.ComputeCameraAngles event) { if (Guard.off(FEATURE)) return; double intensity = Minecraft.getInstance().options.screenEffectScale().get(); double time = tick + event.getPartialTick(); float shake = (float) ((pulse * 0.75 + tension * 0.075) * intensity); event.setRoll(event.getRoll() + (float) Math.sin(time * 1.71) * shake); event.setPitch(event.getPitch() + (float) Math.sin(time * 2.07) * shake * 0.4F); }
    @SubscribeEvent public static void fogColor(ViewportEvent.ComputeFogColor event) { if (!inRealm() || event.getCamera().getFluidInCamera() != FogType.NONE) return; event.setRed(0.055F); event.setGreen(0.032F); event.setBlue(0.085F); }
    /**
     * Far distance is capped at 96 with near at 18% of it; the event is cancelled so NeoForge
     * applies the changed distances.
     */
    @SubscribeEvent public static void fog(ViewportEvent.RenderFog event) { if (!inRealm() || event.getMode() != FogRenderer.FogMode.FOG_TERRAIN || event.getType() != FogType.NONE) return; float far = Math.min(event.getFarPlaneDistance(), 96); event.setNearPlaneDistance(far * 0.18F); event.setFarPlaneDistance(far); event.setCanceled(true); }
    /**
     * Returns early when tension is negligible outside the realm or the HUD layout hides the
     * vignette.
     */
    @SubscribeEvent public static void overlay(RenderGuiEvent.Post event) { if (Guard.off(FEATURE) || (tension < 0.01 && !inRealm())) return; var g = event.getGuiGraphics(); var mc = Minecraft.getInstance(); int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight(); float hudO = HudLayout.opacity(HudElements.PRISON_TENSION_VIGNETTE); if (hudO <= 0) return;
        float alpha = (float) ((tension * 0.5 + (inRealm() ? 0.10 : 0)) * mc.options.screenEffectScale().get()) * hudO; int color = 0x0B0615; // dark vignette frame around the screen edges
        // Draws 12 nested rings inset 3 px sideways and 2 px vertically, strongest at the edge;
        // with alpha 0.1 the outer ring gets (12 − 0)·0.1·6 = 7.
        for (int i = 0; i < 12; i++) { int a = (int) ((12 - i) * alpha * 6); g.fill(i * 3, i * 2, w - i * 3, i * 2 + 2, a << 24 | color); g.fill(i * 3, h - i * 2 - 2, w - i * 3, h - i * 2, a << 24 | color); g.fill(i * 3, i * 2, i * 3 + 3, h - i * 2, a << 24 | color); g.fill(w - i * 3 - 3, i * 2, w - i * 3, h - i * 2, a << 24 | color); }
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent event) { if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return; GuardClient.draw(FEATURE, event.getPoseStack(), () -> draw(event)); }
    private static void draw(RenderLevelStageEvent event) {
        // now includes the partial tick so geometry animates smoothly between ticks.
        current(); if (level == null || (RITUALS.isEmpty() && IMPACTS.isEmpty())) return; var mc = Minecraft.getInstance(); var camera = event.getCamera().getPosition(); var buffers = mc.renderBuffers().bufferSource(); var pose = event.getPoseStack().last().pose(); double now = tick + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Only the 8 nearest rituals within 128 blocks (16384 = 128²) are drawn; impacts use a 96
        // block limit (9216 = 96²).
        var rituals = RITUALS.values().stream().filter(it -> it.value.center().distanceToSqr(camera) < 16384).sorted(Comparator.comparingDouble(it -> it.value.center().distanceToSqr(camera))).limit(8).toList();
        var meshes = IMPACTS.stream().filter(it -> it.position().distanceToSqr(camera) < 9216).toList();
        // One batch per material pass: stone, metal, seal, light.
        for (int mode = 0; mode < 4; mode++) {
            RenderType material = switch (mode) { case 0 -> PrisonGeometry.STONE; case 1 -> PrisonGeometry.METAL; case 2 -> PrisonGeometry.SEAL; default -> PrisonGeometry.LIGHT; };
            var lines = buffers.getBuffer(material);
            // Positions are camera-relative; radius is clamped to 1.3..8 and cage height is at
            // least 3.2, and phase 1 rituals draw only through their impacts.
            for (var ritual : rituals) { var v = ritual.value; double age = ritual.age(now), radius = Math.clamp(v.radius(), 1.3, 8); var center = v.center().subtract(camera).add(0, 0.03, 0); if (v.phase() == 0) PrisonScene.cage(lines, pose, center, radius, Math.max(3.2, radius * 1.8), age, v.duration(), mode); else if (v.phase() == 2) PrisonScene.release(lines, pose, v.origin().subtract(camera), center, radius, age, mode); }
            for (var item : meshes) PrisonScene.impact(lines, pose, item.position().subtract(camera), item.radius(), now - item.started(), item.kind(), mode);
            // Each batch is ended before the next material's buffer is fetched.
            buffers.endBatch(material);
        }
    }

    /** Shrinks a captured entity while it is crushed and regrows it when it is released. */
    public static void transformEntity(LivingEntity entity, PoseStack pose, float partialTick) {
        // Every ritual targeting the entity applies, so several matching rituals compound their
        // transforms.
        if (Guard.off(FEATURE)) return;
        for (var ritual : RITUALS.values()) {
            if (!ritual.value.target().equals(entity.getUUID())) continue;
            double age = ritual.age(tick + partialTick), progress = Math.clamp(age / ritual.value.duration(), 0, 1);
            // Scale is the square of the remaining fraction of the last 14 ticks, floored at 0.06,
            // and the model is lifted as it shrinks; 7 ticks left gives 0.25 with a 0.6 lift.
            if (ritual.value.phase() == 0 && age > ritual.value.duration() - 14) { float s = (float) Math.max(0.06, Math.pow(Math.clamp((ritual.value.duration() - age) / 14, 0, 1), 2)); pose.translate(0, (1 - s) * 0.8, 0); pose.scale(s, s, s); }
            // From age 38 to 40 the scale holds at 0.15, then eases out to full by 60; at age 50
            // grow is 0.5 and scale 0.7875, lowered by the entity's height.
            if (ritual.value.phase() == 2 && age >= 38 && age < 60) { float grow = (float) Math.clamp((age - 40) / 20, 0, 1); float s = 0.15F + 0.85F * (1 - (1 - grow) * (1 - grow)); pose.translate(0, -entity.getBbHeight() * (1 - grow) * 0.7, 0); pose.scale(s, s, s); }
        }
    }

    /**
     * slams reports how many of the six slam bits are set, and photonPlaying counts handles whose
     * status reports playing.
     */
    public static Map<String, Object> debug() { int playing = 0; for (var ritual : RITUALS.values()) for (var handle : ritual.photon) if (PhotonVFXService.INSTANCE.status(handle).map(s -> s.playing()).orElse(false)) playing++; var out = new LinkedHashMap<String, Object>(); out.put("rituals", RITUALS.values().stream().map(it -> Map.<String,Object>of("id", it.value.id().toString(), "phase", it.value.phase(), "elapsed", it.age(tick), "duration", it.value.duration(), "stage", stage(it), "slams", Integer.bitCount(it.slams))).toList()); out.put("modelVersion", 2); out.put("impactMeshes", IMPACTS.size()); out.put("photonPlaying", playing); out.put("photonCreated", createdPhoton); out.put("photonCompleted", completedPhoton); out.put("realm", inRealm()); out.put("tension", tension); var screen = Minecraft.getInstance().screen; if (screen instanceof PrisonQteScreen qte) out.put("qte", qte.debug()); if (screen instanceof PrisonRosterScreen roster) out.put("roster", roster.debug()); return out; }
    /**
     * Charge reads assembling before age 80 and crushing in its last 14 ticks; release reads
     * thrown, landed, splitting and emerging at 20, 31 and 40.
     */
    private static String stage(Ritual it) { double age = it.age(tick); if (it.value.phase() == 0) return age < 80 ? "assembling" : age < it.value.duration() - 14 ? "bound" : "crushing"; if (it.value.phase() == 2) return age < 20 ? "thrown" : age < 31 ? "landed" : age < 40 ? "splitting" : "emerging"; return "impact"; }
}
