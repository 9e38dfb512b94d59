/*
 * Spawns short particle bursts for saint effects through the Photon VFX service. emit first
 * discards handles whose effects have ended, then refuses new work past a local cap of 40 or a
 * global count above 220. Otherwise it assembles an FX from two or three one-shot emitters and
 * plays it. Handles are kept in OWNED so clear can stop everything this class started and count
 * can report how many are live.
 */
package dev.arcana.magic.saint.client;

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

final class SaintPhoton {
    /**
     * Emptied by clear and pruned at the start of each emit. count returns its size.
     */
    private static final Set<EffectHandle> OWNED = new HashSet<>();

    static void emit(int kind, Vec3 origin, double radius, boolean impact) {
        // Because && binds tighter than ||, kind 0 never emits and kind 7 emits only on impact.
        if (kind == 0 || kind == 7 && !impact) return;
        // A handle with no status is treated as finished, as is one whose status carries an end
        // reason.
        OWNED.removeIf(handle -> PhotonVFXService.INSTANCE.status(handle).map(s -> s.endReason() != null).orElse(true));
        if (OWNED.size() >= 40 || PhotonVFXService.INSTANCE.activeCount() > 220) return;
        FX effect = new FX();
        int color = SaintClient.color(kind);
        // The main motes take the kind's colour with a radius capped at 10. Impacts give faster,
        // longer-lived and denser bursts: 36 particles against 15.
        effect.getFxData().objects().add(emitter("saint_motes", "light_orb", color,
                (float) Math.min(10D, radius), impact ? 0.16F : 0.03F, impact ? 45 : 26, impact ? 36 : 15,
                impact ? 0.12F : 0.06F));
        effect.getFxData().objects().add(emitter("saint_sparks", "light_orb", 0xfff1d9,
                (float) Math.min(10D, radius * 0.6D), impact ? 0.22F : 0.06F, 18, impact ? 28 : 9, 0.055F));
        // Kind 3 adds a third spray emitter whose radius is not capped.
        if (kind == 3) effect.getFxData().objects().add(emitter("water_spray", "light_orb", 0xc9eeff,
                (float) radius, 0.06F, 30, 24, 0.08F));
        // Storing the handle lets clear stop this effect early.
        OWNED.add(PhotonVFXService.INSTANCE.playAuthored("arcana:saint_" + kind, effect,
                EffectTransform.at(origin), EffectOptions.lasting(70)));
    }

    /**
     * Builds one emitter that fires a single burst of count particles from a sphere of the given
     * radius. Per-particle lifetime, speed and size are drawn from ranges around the given values.
     */
    private static ParticleEmitter emitter(String name, String sprite, int color, float radius, float speed,
            int lifetime, int count, float size) {
        ParticleEmitter emitter = new ParticleEmitter();
        emitter.setName(name);
        ParticleConfig config = emitter.config;
        // A duration of 1 and no looping make the burst fire once.
        config.setDuration(1);
        config.setLooping(false);
        config.setMaxParticles(96);
        config.setSimulationSpace(ParticleConfig.Space.World);
        // Example: lifetime 45 gives random lifetimes from 32.4 to 51.75.
        config.setStartLifetime(new RandomConstant(lifetime * 0.72F, lifetime * 1.15F));
        config.setStartSpeed(new RandomConstant(speed * 0.55F, speed * 1.45F));
        // Width and height vary independently, while the third component stays at size.
        config.setStartSize(new NumberFunction3(new RandomConstant(size * 0.65F, size * 1.30F),
                new RandomConstant(size * 0.70F, size * 1.35F), NumberFunction.constant(size)));
        config.setStartColor(NumberFunction.color(0xff000000 | color));
        Gradient fade = new Gradient();
        // The default gradient points are removed first so only the points added below apply.
        fade.getGradientColor().getAP().clear();
        fade.getGradientColor().getRgbP().clear();
        // Alpha rises from 0 to full by 12% of life, is 0.8 at 55%, and reaches 0 at the end.
        for (float[] point : new float[][] {{0F,0F},{.12F,1F},{.55F,.8F},{1F,0F}})
            fade.getGradientColor().getAP().add(new Vector2f(point[0], point[1]));
        fade.getGradientColor().getRgbP().add(new Vector4f(0F, 1F, 1F, 1F));
        fade.getGradientColor().getRgbP().add(new Vector4f(1F, 1F, 1F, 1F));
        config.colorOverLifetime.setEnable(true);
        config.colorOverLifetime.setColor(fade);
        config.noise.setEnable(true);
        config.noise.setFrequency(.7F);
        config.noise.setPosition(new NumberFunction3(.07F, .09F, .07F));
        Sphere sphere = new Sphere();
        sphere.setRadius(radius);
        config.shape.setShape(sphere);
        TextureMaterial material = new TextureMaterial(ResourceLocation.parse("arcana:textures/arcane/" + sprite + ".png"));
        material.setDiscardThreshold(.015F);
        config.renderer.getMaterials().clear();
        config.renderer.getMaterials().add(new MaterialSetting(material));
        // A zero continuous rate leaves the burst below as the only source of particles.
        config.emission.setEmissionRate(NumberFunction.constant(0));
        EmissionSetting.Burst burst = new EmissionSetting.Burst();
        burst.setCount(NumberFunction.constant(count));
        config.emission.getBursts().add(burst);
        return emitter;
    }

    static void clear() {
        for (EffectHandle handle : OWNED) PhotonVFXService.INSTANCE.stop(handle);
        OWNED.clear();
    }

    static int count() { return OWNED.size(); }

    private SaintPhoton() {}
}
