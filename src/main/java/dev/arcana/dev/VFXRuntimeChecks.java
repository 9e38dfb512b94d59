/*
 * Runs a client-side lifecycle check of the Photon effect service. start plays four probe effects
 * 16 blocks below the player, applies the same particle parameters to each one's sparks emitter
 * and pauses the third. The tick handler then counts unpaused client ticks and checks end reasons
 * at tick 10 and tick 45. The handles list and the age counter are shared by start, tick and
 * clear, and tick reads handles by the position start added them in. clear stops every tracked
 * effect and empties the list, which also stops the tick checks. Logging out clears the list as
 * well.
 */
package dev.arcana.dev;

import com.mojang.logging.LogUtils;

import dev.arcana.util.Guard;
import dev.arcana.vfx.api.EffectHandle;
import dev.arcana.vfx.api.EffectOptions;
import dev.arcana.vfx.api.EffectSnapshot;
import dev.arcana.vfx.api.EffectTransform;
import dev.arcana.vfx.api.ParticleParameters;
import dev.arcana.vfx.photon.PhotonVFXService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * In-world diagnostic of the Photon effect service. It starts probe effects
 * with different lifetimes, one of them paused and one attached to a bone
 * absent from the player model, then checks their ages and end reasons.
 * Every success and failure is logged with a distinctive marker.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class VFXRuntimeChecks {
    private static final PhotonVFXService SERVICE = PhotonVFXService.INSTANCE;
    /**
     * Index order is fixed by start: 0 is the 4-tick lasting charge, 1 the authored burst, 2 the
     * paused 8-tick charge, and 3 the missing-bone attachment.
     */
    private static final List<EffectHandle> handles = new ArrayList<>();
    /**
     * Counts only ticks where handles is non-empty and the game is not paused.
     */
    private static int age;

    public static void start() {
        // Clearing first stops any probes left over from an earlier start before new ones are
        // added.
        clear();
        var player = Minecraft.getInstance().player;
        var transform = EffectTransform.at(player.position().add(0, -16, 0));
        try {
            // probe_charge loops, so this run can only end through the 4-tick lasting option, and
            // tick 10 expects LIFETIME.
            handles.add(SERVICE.play("arcana:probe_charge", transform, EffectOptions.lasting(4)));
            // Authored options leave the non-looping burst to end by itself, and tick 10 expects
            // COMPLETED.
            handles.add(SERVICE.play("arcana:probe_burst", transform, EffectOptions.authored()));
            // Paused straight after creation, so tick 10 expects age 0. It is resumed then, and
            // its 8-tick lifetime must have expired by tick 45.
            handles.add(SERVICE.play("arcana:probe_charge", transform, EffectOptions.lasting(8)));
            // The bone name is absent from the player model, so tick 45 expects BONE_UNAVAILABLE.
            handles.add(SERVICE.attachToBone(player,
                    "arcana_deliberately_missing_probe", "arcana:probe_charge",
                    EffectTransform.identity(), EffectOptions.authored()));
            for (var handle : handles) {
                SERVICE.setParticleParameters(handle, "sparks", new ParticleParameters(0f, null, null, null, null));
            }
            SERVICE.pause(handles.get(2), true);
        } catch (RuntimeException failure) {
            clear();
            throw failure;
        }
        // age is reset only after every handle is registered, so counting starts from a complete
        // list.
        age = 0;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run("VFX checks", () -> {
            if (handles.isEmpty() || Minecraft.getInstance().isPaused()) {
                return;
            }
            age++;
            try {
                if (age == 10) {
                    expect(handles.get(0), EffectSnapshot.EndReason.LIFETIME);
                    expect(handles.get(1), EffectSnapshot.EndReason.COMPLETED);
                    var paused = SERVICE.status(handles.get(2)).orElseThrow();
                    // After 10 ticks, the paused effect must still be playing and paused, and its
                    // age must still be 0.
                    if (!paused.playing() || !paused.paused() || paused.ageTicks() != 0) {
                        throw new IllegalStateException("Paused effect advanced or disappeared");
                    }
                    SERVICE.pause(handles.get(2), false);
                }
                if (age == 45) {
                    expect(handles.get(2), EffectSnapshot.EndReason.LIFETIME);
                    expect(handles.get(3), EffectSnapshot.EndReason.BONE_UNAVAILABLE);
                    LogUtils.getLogger().info("[Arcana] PHOTON_ENGINE_CHECK_OK: engine ticks, natural completion, lifetime, pause/resume, missing-bone cleanup");
                    message("Photon engine lifecycle checks passed.");
                    // Emptying the list ends the run, because tick returns early on an empty list.
                    clear();
                }
            } catch (RuntimeException failure) {
                LogUtils.getLogger().error("[Arcana] PHOTON_ENGINE_CHECK_FAILED", failure);
                message("Photon engine check failed: " + failure.getMessage());
                clear();
            }
        });
    }

    private static void expect(EffectHandle handle, EffectSnapshot.EndReason reason) {
        var status = SERVICE.status(handle).orElseThrow();
        // An effect that is still playing, or one that ended for a different reason, fails the
        // check.
        if (status.playing() || status.endReason() != reason) {
            throw new IllegalStateException("Expected " + reason + " but found " + status);
        }
    }

    private static void message(String text) {
        var player = Minecraft.getInstance().player;
        // The player can be null, for example during logout, and in that case no message is shown.
        if (player != null) {
            player.displayClientMessage(Component.literal(text), false);
        }
    }

    private static void clear() {
        handles.forEach(SERVICE::stop);
        handles.clear();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Stops the probe effects when the client disconnects, so no handles carry over into the
        // next session.
        Guard.always("VFX checks", VFXRuntimeChecks::clear);
    }
}
