/*
 * Plays a short Photon burst of glowing dust at a butterfly burst's start point and tracks the
 * handles it starts. burst() first forgets finished effects, then declines once 24 are still owned
 * or the service runs more than 220 effects, so many bursts cannot flood the particle system.
 * clear() stops every owned effect; ButterflyClient calls it whenever its own state is wiped.
 */
package dev.arcana.magic.butterfly.client;

import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.gameobject.emitter.data.EmissionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.RandomConstant;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.color.Gradient;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Sphere;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleConfig;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;

import dev.arcana.vfx.api.EffectHandle;
import dev.arcana.vfx.api.EffectOptions;
import dev.arcana.vfx.api.EffectTransform;
import dev.arcana.vfx.photon.PhotonVFXService;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector2f;
import org.joml.Vector4f;

final class ButterflyPhoton {
    /**
     * Handles started here and not yet seen to end; only burst and clear touch it.
     */
    private static final Set<EffectHandle> OWNED = new HashSet<>();

    static void burst(Vec3 at) {
        // An effect counts as finished when the service has no status for it or its status carries
        // an end reason.
        OWNED.removeIf(h -> PhotonVFXService.INSTANCE.status(h)
                .map(s -> s.endReason() != null)
                .orElse(true));
        if (OWNED.size() >= 24 || PhotonVFXService.INSTANCE.activeCount() > 220) return;

        // The effect is built in code each call: one emitter, simulated in world space.
        FX fx = new FX();
        var emitter = new ParticleEmitter();
        emitter.setName("metamorphosis_dust");
        var config = emitter.config;
        // A non-looping duration of 1 plus the zero emission rate below means the single burst of
        // 24 particles is all it emits; the cap of 32 leaves room for them.
        config.setDuration(1);
        config.setLooping(false);
        config.setMaxParticles(32);
        config.setSimulationSpace(ParticleConfig.Space.World);
        // Lifetime and start speed are each picked per particle between the two bounds.
        config.setStartLifetime(new RandomConstant(18, 36));
        config.setStartSpeed(new RandomConstant(0.018f, 0.11f));
        config.setStartSize(new NumberFunction3(
                new RandomConstant(0.018f, 0.045f),
                new RandomConstant(0.018f, 0.045f),
                NumberFunction.constant(0.02f)));
        config.setStartColor(NumberFunction.color(0xFFACFFF3));
        var gradient = new Gradient();
        // Default keys are cleared so only the keys added here apply; alpha goes from 0 up to 0.8
        // at a tenth of life, 0.5 at half, and back to 0 at the end.
        gradient.getGradientColor().getAP().clear();
        gradient.getGradientColor().getRgbP().clear();
        for (float[] a : new float[][]{{0, 0}, {.1f, .8f}, {.5f, .5f}, {1, 0}}) {
            gradient.getGradientColor().getAP().add(new Vector2f(a[0], a[1]));
        }
        gradient.getGradientColor().getRgbP().add(new Vector4f(0, 1, 1, 1));
        gradient.getGradientColor().getRgbP().add(new Vector4f(1, 1, 1, 1));
        config.colorOverLifetime.setEnable(true);
        config.colorOverLifetime.setColor(gradient);
        // Noise adds a small drift on top of the launch speed.
        config.noise.setEnable(true);
        config.noise.setFrequency(.7f);
        config.noise.setPosition(new NumberFunction3(.07f, .09f, .07f));
        // Particles spawn from a sphere of radius 0.15 around the burst point.
        var shell = new Sphere();
        shell.setRadius(.15f);
        config.shape.setShape(shell);
        var glow = new TextureMaterial(ResourceLocation.parse("arcana:textures/arcane/light_orb.png"));
        glow.setDiscardThreshold(.01f);
        // Default materials are replaced by the light orb texture alone; near-transparent texels
        // are discarded.
        config.renderer.getMaterials().clear();
        config.renderer.getMaterials().add(new MaterialSetting(glow));
        config.emission.setEmissionRate(NumberFunction.constant(0));
        var burst = new EmissionSetting.Burst();
        burst.setCount(NumberFunction.constant(24));
        config.emission.getBursts().add(burst);
        fx.getFxData().objects().add(emitter);

        // The handle is kept so later calls can prune it and clear() can stop it.
        OWNED.add(PhotonVFXService.INSTANCE.playAuthored("arcana:butterfly_metamorphosis", fx,
                EffectTransform.at(at), EffectOptions.lasting(44)));
    }

    static void clear() {
        // Every owned effect is stopped before being forgotten, so none outlive a level change,
        // logout or reload.
        for (EffectHandle h : OWNED)
            PhotonVFXService.INSTANCE.stop(h);
        OWNED.clear();
    }

    private ButterflyPhoton() {
    }
}
