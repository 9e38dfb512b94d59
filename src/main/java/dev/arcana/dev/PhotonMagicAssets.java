/*
 * Builds three Photon effects in code: a looping charge ring with sparks, a short animated beam,
 * and a one-shot impact bloom with a spark burst. Each effect is written as compressed NBT into
 * the runtime module's resource tree only when that file is absent, then copied into the build
 * output. Before an effect is written, it is serialized, deserialized into a fresh FX and
 * serialized again, and the two NBT compounds must be equal. Once all three files are in place,
 * the FX cache is cleared and each effect is fetched through FXHelper, and a null result throws.
 * Shared helpers set up the texture material, the vertical sprite-sheet UV animation and the burst
 * emission for the three factory methods.
 */
package dev.arcana.dev;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.lowdragmc.photon.client.gameobject.emitter.beam.BeamEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.data.EmissionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.RendererSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.UVAnimationSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.curve.Curve;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.curve.ECBCurves;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Sphere;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleConfig;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.gui.editor.FXProject;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;

import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector2i;

/** Generates and validates the spell's three pixel Photon effects. */
public final class PhotonMagicAssets {
    private PhotonMagicAssets() {}

    /** Creates missing authored `.fx` resources in the resource root and copies them into the IDE build output. */
    public static void ensure() throws Exception {
        // toRealPath throws if the workspace directory does not exist, and the marker check below
        // stops the run if it is not the Arcana workspace.
        var root = Path.of(System.getProperty("arcana.workspace")).toRealPath();
        if (!Files.isRegularFile(root.resolve("arcana.mcreator"))) {
            throw new IllegalStateException("Missing Arcana workspace");
        }
        // All three files are written before the cache is cleared and checked, so the lookups
        // below see every effect in its final form.
        write(root, "arc_bolt_charge", PhotonMagicAssets::charge);
        write(root, "arc_bolt_ray", PhotonMagicAssets::ray);
        write(root, "arc_bolt_impact", PhotonMagicAssets::impact);
        // Clearing first keeps an FX cached before this call from passing the check below in place
        // of the file just written.
        FXHelper.clearCache();
        for (var name : new String[] {"arc_bolt_charge", "arc_bolt_ray", "arc_bolt_impact"}) {
            if (FXHelper.getFX(ResourceLocation.fromNamespaceAndPath("arcana", name), false) == null) {
                throw new IllegalStateException("Pixel Photon asset failed to load: " + name);
            }
        }
        LogUtils.getLogger().info("[Arcana] PIXEL_PHOTON_ROUNDTRIP_OK: charge, animated beam and impact");
    }

    private static void write(Path root, String name, Supplier<FX> create) throws Exception {
        var relative = Path.of("assets/arcana/fx/" + name + ".fx");
        var source = root.resolve("arcana-runtime/src/main/resources").resolve(relative);
        // An existing source file is never regenerated, so changes to the factory methods only
        // take effect after the file is deleted; the build copy below is still refreshed on every
        // call.
        if (!Files.exists(source)) {
            var registry = Platform.getFrozenRegistry();
            var fx = create.get();
            var nbt = fx.serializeNBT(registry);
            var restored = new FX();
            restored.deserializeNBT(registry, nbt);
            // The comparison runs before the version tag is added, so that tag is not part of the
            // round-trip check.
            if (!nbt.equals(restored.serializeNBT(registry))) {
                throw new IllegalStateException("Pixel effect did not round-trip: " + name);
            }
            nbt.putInt("version", FXProject.VERSION);
            Files.createDirectories(source.getParent());
            NbtIo.writeCompressed(nbt, source);
        }
        var target = root.resolve("build/resources/main").resolve(relative);
        Files.createDirectories(target.getParent());
        // REPLACE_EXISTING makes the build output follow the source file on every call, including
        // hand-edited source files.
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
    }

    private static TextureMaterial texture(String name) {
        var material = new TextureMaterial(ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/" + name + ".png"));
        // Every sprite material in these effects uses the same 0.1 discard threshold.
        material.setDiscardThreshold(0.1f);
        return material;
    }

    private static void material(RendererSetting settings, String name) {
        // Clearing first leaves the renderer with exactly one material, whatever defaults the
        // emitter started with.
        settings.getMaterials().clear();
        settings.getMaterials().add(new MaterialSetting(texture(name)));
    }

    private static void animate(UVAnimationSetting uv, int frames) {
        uv.setEnable(true);
        // The sheet is read as a grid one tile wide and `frames` tiles tall.
        uv.setTiles(new Vector2i(1, frames));
        uv.setCycle(1.0f);
        // The frame value runs from 0 up to frames - 0.001, just under the tile count; with 8
        // frames it tops out at 7.999 rather than 8.
        uv.setFrameOverTime(new Curve(0, frames, 0, frames - 0.001f, "age", "frame",
                new ECBCurves(new float[] {0, 0, 0.333f, 0.333f, 0.667f, 0.667f, 1, 1})));
    }

    /**
     * Shared particle base: 64 particles at most, white start colour, a uniform start size on all
     * three axes, and a spawn sphere of the given radius. A radius of 0 places every particle at
     * the emitter origin.
     */
    private static ParticleEmitter particle(String name, String sprite, int frames, float size, int lifetime, float speed, float radius) {
        var p = new ParticleEmitter();
        p.setName(name);
        var c = p.config;
        c.setMaxParticles(64);
        c.setStartLifetime(NumberFunction.constant(lifetime));
        c.setStartSpeed(NumberFunction.constant(speed));
        c.setStartSize(new NumberFunction3(size, size, size));
        c.setStartColor(NumberFunction.color(0xFFFFFFFF));
        var sphere = new Sphere();
        sphere.setRadius(radius);
        c.shape.setShape(sphere);
        material(c.renderer, sprite);
        animate(c.uvAnimation, frames);
        return p;
    }

    private static void burst(ParticleConfig c, int amount) {
        // The continuous rate is set to zero so that the single burst added below is the only
        // emission.
        c.emission.setEmissionRate(NumberFunction.constant(0));
        var burst = new EmissionSetting.Burst();
        burst.setCount(NumberFunction.constant(amount));
        c.emission.getBursts().add(burst);
    }

    /** Looping palm charge ring with local sparks around it. */
    private static FX charge() {
        var fx = new FX();

        // One stationary particle (speed 0, radius 0) whose 8-tick lifetime equals the 8-tick
        // loop, with an 8-frame sheet spread across that life.
        var ring = particle("animated_charge", "arc_bolt_charge", 8, 0.30f, 8, 0, 0);
        var config = ring.config;
        config.setDuration(8);
        config.setLooping(true);
        // Local space keeps the ring and its sparks moving with the effect's transform.
        config.setSimulationSpace(ParticleConfig.Space.Local);
        burst(config, 1);
        fx.getFxData().objects().add(ring);

        var sparks = particle("palm_sparks", "spark", 4, 0.04f, 5, 0.8f, 0.085f);
        sparks.config.setDuration(24);
        sparks.config.setLooping(true);
        sparks.config.setSimulationSpace(ParticleConfig.Space.Local);
        // The sparks use a low continuous rate instead of a burst, so they appear scattered over
        // the 24-tick loop.
        sparks.config.emission.setEmissionRate(NumberFunction.constant(0.4f));
        fx.getFxData().objects().add(sparks);
        return fx;
    }

    /** Finite animated beam pointing along local +Z. */
    private static FX ray() {
        var fx = new FX();
        var beam = new BeamEmitter();
        beam.setName("pixel_lightning");
        var c = beam.getConfig();
        c.setDuration(4);
        c.setLooping(false);
        // The beam runs one unit along local +Z from its origin.
        c.getEnd().set(0, 0, 1);
        c.setWidth(NumberFunction.constant(0.16f));
        c.setColor(NumberFunction.color(0xFFFFFFFF));
        material(c.renderer, "arc_bolt_ray");
        // The four-frame sheet matches the four-tick duration.
        animate(c.uvAnimation, 4);
        fx.getFxData().objects().add(beam);
        return fx;
    }

    /** Six-frame impact bloom plus a single burst of nine sparks. */
    private static FX impact() {
        var fx = new FX();
        var bloom = particle("rune_break", "arc_bolt_impact", 6, 0.52f, 6, 0, 0);
        // Duration 1 without looping plus a burst gives exactly one emission pass.
        bloom.config.setDuration(1);
        bloom.config.setLooping(false);
        burst(bloom.config, 1);
        fx.getFxData().objects().add(bloom);

        var sparks = particle("impact_shards", "spark", 4, 0.06f, 7, 2.8f, 0.025f);
        sparks.config.setDuration(1);
        sparks.config.setLooping(false);
        // World space leaves the shards where they spawned even if the effect's transform moves
        // afterwards.
        sparks.config.setSimulationSpace(ParticleConfig.Space.World);
        burst(sparks.config, 9);
        fx.getFxData().objects().add(sparks);
        return fx;
    }
}
