package dev.arcana.magic.rifttravel.client;

import dev.arcana.magic.rifttravel.RiftGate;
import dev.arcana.magic.rifttravel.RiftGates;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Client-side gate effects: the gate renderer, its frame counters and the gate hums. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class RiftTravelClient {
    /** The looping hum played at open gates. */
    private static final SoundEvent HUM = SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("arcana", "rift_travel_hum"));

    /** How far from the player a gate can start its hum. */
    private static final int HUM_RANGE = 24;

    /** Most hums started at once; the nearest gates win. */
    private static final int HUM_MAX = 6;

    /**
     * Hums by gate entity id. An id can come back in a new level, so the map is cleared on every
     * level change.
     */
    private static final Map<Integer, Hum> HUMS = new HashMap<>();

    private static ClientLevel level;

    /** Gates the level held last tick, kept for the diagnostic. */
    private static int seen;

    private RiftTravelClient() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(RiftGates.TYPE, RiftGateRenderer::new);
    }

    /**
     * Reset the gate and seam renderers' per-frame counters at the start of a frame.
     */
    @SubscribeEvent
    public static void frame(RenderLevelStageEvent event) {
        // AFTER_SKY comes before AFTER_PARTICLES, where the seam draws, so the counters reset
        // before that frame's drawing.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            Guard.always("Rift Travel (effects)", () -> {
                RiftGateRenderer.frame();
                RiftSeamClient.frame();
            });
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run("Rift Travel (effects)", () -> {
            Minecraft mc = Minecraft.getInstance();
            // Running hums and renderer state belong to the old level, so both are dropped when
            // the level changes.
            if (level != mc.level) {
                stopHums();
                RiftGateRenderer.clear();
                level = mc.level;
            }
            if (level == null || mc.player == null || mc.isPaused()) {
                return;
            }

            AABB around = mc.player.getBoundingBox().inflate(HUM_RANGE);
            ArrayList<RiftGate> gates = new ArrayList<>();
            int count = 0;
            for (Entity entity : level.entitiesForRendering()) {
                if (!(entity instanceof RiftGate gate)) continue;
                count++;
                RiftGate.State state = gate.state();
                // Only open or lingering gates hum, and only those inside the player's box grown
                // by HUM_RANGE.
                if ((state == RiftGate.State.OPEN || state == RiftGate.State.LINGER)
                        && around.contains(gate.position())) {
                    gates.add(gate);
                }
            }
            seen = count;

            gates.sort(Comparator.comparingDouble(g -> g.distanceToSqr(mc.player)));
            SoundManager sounds = mc.getSoundManager();
            // Sorted nearest first, so the HUM_MAX limit keeps the closest gates. Gates already
            // humming are left as they are.
            for (int i = 0; i < Math.min(HUM_MAX, gates.size()); i++) {
                RiftGate gate = gates.get(i);
                Hum hum = HUMS.get(gate.getId());
                // A stopped hum cannot be played again, so a new instance replaces it.
                if (hum == null || hum.isStopped()) {
                    hum = new Hum(gate);
                    HUMS.put(gate.getId(), hum);
                    sounds.play(hum);
                }
            }

            // Drop hums that stopped, and those whose sound never started
            // after a few ticks.
            HUMS.values().removeIf(hum -> hum.isStopped()
                    || (!sounds.isActive(hum) && hum.age > 5));
        });
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always("Rift Travel (effects)", () -> {
            stopHums();
            RiftGateRenderer.clear();
            level = null;
        });
    }

    private static void stopHums() {
        for (Hum hum : HUMS.values()) hum.end();
        HUMS.clear();
    }

    /** The effect state for diagnostics. */
    public static Map<String, Object> debug() {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        LinkedHashMap<String, Object> gates = new LinkedHashMap<>();
        gates.put("seen", seen);
        gates.put("drawn", RiftGateRenderer.drawn);
        gates.put("quads", RiftGateRenderer.quads);
        gates.put("segments", RiftGateRenderer.segments);
        gates.put("void", RiftVoidMaterial.status());
        result.put("gates", gates);
        result.put("ghosts", RiftGhosts.count());
        result.put("strands", RiftSeamClient.count());
        result.put("hums", HUMS.size());
        result.putAll(RiftPassageClient.debug());
        result.put("cover", RiftCover.debug());
        return result;
    }

    /**
     * The sound one gate makes.
     *
     * <p>It follows the gate by id and keeps humming through
     * {@link RiftGate.State#LINGER}, fading out once the gate is no longer open
     * or lingering, or is gone.
     */
    private static final class Hum extends AbstractTickableSoundInstance {
        private final int id;
        private int age;

        Hum(RiftGate gate) {
            super(HUM, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            this.id = gate.getId();
            this.looping = true;
            this.delay = 0;
            // Starts almost silent and fades in through tick(); canStartSilent lets it start at
            // this volume.
            this.volume = 0.01f;
            // Nudge the pitch per gate, so two gates don't hum at exactly the same note.
            this.pitch = (float) (0.90 + 0.2 * RiftMesh.hash(gate.seed(), 800));
            this.x = gate.getX();
            this.y = gate.getY() + 0.4 * gate.gateHeight();
            this.z = gate.getZ();
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            age++;
            Minecraft mc = Minecraft.getInstance();
            var entity = mc.level == null ? null : mc.level.getEntity(id);

            float goal = 0f;
            if (entity instanceof RiftGate gate && !gate.isRemoved()) {
                // Lingering gates stay audible.
                RiftGate.State state = gate.state();
                if (state == RiftGate.State.OPEN || state == RiftGate.State.LINGER) {
                    // presence(0f) sets the target loudness, up to 0.5.
                    goal = 0.5f * gate.presence(0f);
                }
                x = gate.getX();
                y = gate.getY() + 0.4 * gate.gateHeight();
                z = gate.getZ();
            }

            // Fade the loop itself: it never ends on its own, so without this
            // the hum would stop dead.
            volume += (goal - volume) * (goal > volume ? 0.2f : 0.12f);
            // Stops only once the target is zero and the volume has fallen under 0.015.
            if (goal == 0f && volume < 0.015f) {
                stop();
            }
        }

        void end() {
            stop();
        }
    }
}
