/*
 * Spawns short Photon particle bursts at a point, scaled by a radius and made stronger when an
 * impact is flagged, and keeps the returned handles in OWNED so live effects can be capped,
 * counted and stopped together. emit prunes finished handles, checks both caps, builds an FX from
 * emitter() configurations and plays it. clear and count work on the same set.
 */
package dev.arcana.magic.king.client;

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

import dev.arcana.magic.king.KingBalance;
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

final class KingPhoton {
    private static final Set<EffectHandle> OWNED = new HashSet<>();

    static void emit(int kind, Vec3 at, double radius, boolean impact) {
        // Drops a handle when its status reports an end reason, or when the service has no status
        // for it at all. This must run before the cap check, or finished effects would keep
        // blocking new ones.
        OWNED.removeIf(h -> PhotonVFXService.INSTANCE.status(h)
                .map(s -> s.endReason() != null).orElse(true));
        // Requests beyond 40 owned effects, or while the service runs more than 220 in total, are
        // dropped without any signal to the caller.
        if (OWNED.size() >= 40 || PhotonVFXService.INSTANCE.activeCount() > 220) return;
        FX fx = new FX();
        int color = KingBalance.color(kind);
        // The radius is clamped to 10. With radius 14 and impact set, this gives radius 10, speed
        // 0.16, lifetime 45, 36 particles and size 0.12; without impact it gives 0.03, 26, 15 and
        // 0.06.
        fx.getFxData().objects().add(emitter("king_motes", "light_orb", color,
                (float) Math.min(10.0, radius), impact ? 0.16F : 0.03F, impact ? 45 : 26,
                impact ? 36 : 15, impact ? 0.12F : 0.06F));
        // This radius is scaled before the clamp: radius 20 becomes 12, then 10.
        fx.getFxData().objects().add(emitter("king_sparks", "light_orb", 0xFFF1D9,
                (float) Math.min(10.0, radius * 0.6), impact ? 0.22F : 0.06F, 18,
                impact ? 28 : 9, 0.055F));
        // Only kind 1 adds a third emitter, and its radius is not clamped.
        if (kind == 1) {
            fx.getFxData().objects().add(emitter("water_spray", "light_orb", 0xC9EEFF,
                    (float) radius, 0.06F, 30, 24, 0.08F));
        }
        // Each effect is identified as arcana:king_ plus the kind and played with lasting(70). The
        // handle is kept so clear can stop it.
        OWNED.add(PhotonVFXService.INSTANCE.playAuthored("arcana:king_" + kind, fx,
                EffectTransform.at(at), EffectOptions.lasting(70)));
    }

    /**
     * Builds a non-looping emitter that fires one burst, with lifetime, speed and size drawn
     * randomly around the given values. For example, lifetime 26 yields a range of 18.72 to 29.9.
     */
    private static ParticleEmitter emitter(String name, String sprite, int color,
                                           float radius, float speed, int lifetime, int count, float size) {
        ParticleEmitter p = new ParticleEmitter();
        p.setName(name);
        ParticleConfig c = p.config;
        c.setDuration(1);
        c.setLooping(false);
        // 96 is above every count passed by emit (at most 36), so no burst is cut short.
        c.setMaxParticles(96);
        c.setSimulationSpace(ParticleConfig.Space.World);
        c.setStartLifetime(new RandomConstant(lifetime * 0.72F, lifetime * 1.15F));
        c.setStartSpeed(new RandomConstant(speed * 0.55F, speed * 1.45F));
        // The first two size axes are randomized separately and the third stays at the exact size.
        c.setStartSize(new NumberFunction3(
                new RandomConstant(size * 0.65F, size * 1.3F),
                new RandomConstant(size * 0.7F, size * 1.35F),
                NumberFunction.constant(size)));
        // Callers pass RGB only, so full alpha is OR-ed in.
        c.setStartColor(NumberFunction.color(0xFF000000 | color));
        Gradient fade = new Gradient();
        // The default points are removed so only the curve below applies.
        fade.getGradientColor().getAP().clear();
        fade.getGradientColor().getRgbP().clear();
        // Alpha ramps from 0 to full by 12% of life, falls to 0.8 by 55%, and reaches 0 at death.
        for (float[] point : new float[][]{{0, 0}, {0.12F, 1}, {0.55F, 0.8F}, {1, 0}}) {
            fade.getGradientColor().getAP().add(new Vector2f(point[0], point[1]));
        }
        // Both RGB points carry 1,1,1, so the gradient changes only alpha and the start color
        // stays visible.
        fade.getGradientColor().getRgbP().add(new Vector4f(0, 1, 1, 1));
        fade.getGradientColor().getRgbP().add(new Vector4f(1, 1, 1, 1));
        c.colorOverLifetime.setEnable(true);
        c.colorOverLifetime.setColor(fade);
        c.noise.setEnable(true);
        c.noise.setFrequency(0.7F);
        c.noise.setPosition(new NumberFunction3(0.07F, 0.09F, 0.07F));
        Sphere sphere = new Sphere();
        sphere.setRadius(radius);
        c.shape.setShape(sphere);
        TextureMaterial material = new TextureMaterial(
                ResourceLocation.parse("arcana:textures/arcane/" + sprite + ".png"));
        material.setDiscardThreshold(0.015F);
        c.renderer.getMaterials().clear();
        c.renderer.getMaterials().add(new MaterialSetting(material));
        // A zero continuous rate means the single burst is the only source of particles.
        c.emission.setEmissionRate(NumberFunction.constant(0));
        EmissionSetting.Burst burst = new EmissionSetting.Burst();
        burst.setCount(NumberFunction.constant(count));
        c.emission.getBursts().add(burst);
        return p;
    }

    static void clear() {
        for (EffectHandle h : OWNED) PhotonVFXService.INSTANCE.stop(h);
        OWNED.clear();
    }

    /**
     * The count may include effects that ended after the last emit, because pruning happens only
     * there.
     */
    static int count() {
        return OWNED.size();
    }

    private KingPhoton() {
    }
}
