/*
 * Authors three probe effects, two particle variants and one beam, and writes each into the
 * runtime resource tree as compressed NBT when the file is absent. As in the spell assets, each
 * effect must serialize to the same NBT after a deserialize round trip before it is written. The
 * build-output copy is made only when it is missing, so a regenerated source file does not replace
 * an older build copy. After writing, the FX cache is cleared and each effect is loaded by
 * resource location; the run fails if the loaded effect is null or has no objects.
 */
package dev.arcana.dev;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.lowdragmc.photon.client.gameobject.emitter.beam.BeamEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Sphere;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleConfig;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.gui.editor.FXProject;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.Supplier;

import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

/**
 * Authors and validates the probe effects. The source tree receives the
 * binary resource; the build tree receives a copy of the same file for
 * development runs.
 */
public final class PhotonProbeAssets {
    private PhotonProbeAssets() {}

    /**
     * Unlike the spell-asset version, a missing workspace marker is reported as an IOException.
     */
    public static void ensure() throws IOException {
        var workspace = Path.of(System.getProperty("arcana.workspace")).toRealPath();
        if (!Files.isRegularFile(workspace.resolve("arcana.mcreator"))) {
            throw new IOException("Arcana workspace marker is missing");
        }
        // The two particle probes come from one factory, switched by the burst flag.
        ensure(workspace, "probe_charge", () -> create(false));
        ensure(workspace, "probe_burst", () -> create(true));
        ensure(workspace, "probe_ray", PhotonProbeAssets::beam);

        // Load through the same resource cache and deserialization path a player
        // effect will use, not merely through the serializer that wrote the file.
        FXHelper.clearCache();
        for (var name : new String[] {"probe_charge", "probe_burst", "probe_ray"}) {
            var loaded = FXHelper.getFX(ResourceLocation.fromNamespaceAndPath("arcana", name), false);
            // A loaded effect with an empty object list fails the check as well as a null one.
            if (loaded == null || loaded.getFxData().objects().isEmpty()) {
                throw new IllegalStateException("Photon resource loader could not load arcana:" + name);
            }
        }
        LogUtils.getLogger().info("[Arcana] PHOTON_ASSET_ROUNDTRIP_OK: native compressed NBT serialization and FXHelper resource loading");
    }

    private static void ensure(Path workspace, String name, Supplier<FX> factory) throws IOException {
        var relative = Path.of("assets", "arcana", "fx", name + ".fx");
        var source = workspace.resolve("arcana-runtime/src/main/resources").resolve(relative);
        if (!Files.exists(source)) {
            var fx = factory.get();
            var registry = Platform.getFrozenRegistry();
            var serialized = fx.serializeNBT(registry);
            var restored = new FX();
            restored.deserializeNBT(registry, serialized);
            if (!serialized.equals(restored.serializeNBT(registry))) {
                throw new IllegalStateException("Photon's serializer did not round-trip the authored probe");
            }
            serialized.putInt("version", FXProject.VERSION);
            Files.createDirectories(source.getParent());
            // CREATE_NEW throws FileAlreadyExistsException if the file appeared after the
            // existence check, instead of overwriting it.
            try (var output = Files.newOutputStream(source, StandardOpenOption.CREATE_NEW)) {
                NbtIo.writeCompressed(serialized, output);
            }
            LogUtils.getLogger().info("[Arcana] Authored native Photon asset {}", source);
        }

        var developmentResource = workspace.resolve("build/resources/main").resolve(relative);
        Files.createDirectories(developmentResource.getParent());
        // An existing build copy is never refreshed, so after a source file is regenerated its
        // build copy must be deleted by hand to pick up the change.
        if (!Files.exists(developmentResource)) {
            Files.copy(source, developmentResource);
        }
    }

    private static FX create(boolean burst) {
        var fx = new FX();
        var emitter = new ParticleEmitter();
        emitter.setName("sparks");
        var config = emitter.config;
        // The flag picks between two value sets: the burst is 4 ticks without looping, lifetime
        // 16, speed 1.5, world space, rate 10 and radius 0.025; the charge is a 40-tick loop,
        // lifetime 12, speed 0.15, local space, rate 2 and radius 0.14.
        config.setDuration(burst ? 4 : 40);
        config.setLooping(!burst);
        config.setMaxParticles(128);
        config.setStartLifetime(NumberFunction.constant(burst ? 16 : 12));
        config.setStartSpeed(NumberFunction.constant(burst ? 1.5f : 0.15f));
        config.setStartSize(new NumberFunction3(0.07f, 0.07f, 0.07f));
        config.setStartColor(NumberFunction.color(burst ? 0xFFDDFAFF : 0xFF55CCFF));
        config.setSimulationSpace(burst ? ParticleConfig.Space.World : ParticleConfig.Space.Local);
        config.emission.setEmissionRate(NumberFunction.constant(burst ? 10f : 2f));
        var shape = new Sphere();
        shape.setRadius(burst ? 0.025f : 0.14f);
        config.shape.setShape(shape);
        config.renderer.getMaterials().clear();
        // The single material is a TextureMaterial built with no texture argument.
        config.renderer.getMaterials().add(new MaterialSetting(new TextureMaterial()));
        fx.getFxData().objects().add(emitter);
        return fx;
    }

    private static FX beam() {
        var fx = new FX();
        var emitter = new BeamEmitter();
        emitter.setName("ray");
        var config = emitter.getConfig();
        config.setDuration(6);
        config.setLooping(false);
        // The beam is a unit segment along local +Z, width 0.055.
        config.getEnd().set(0, 0, 1);
        config.setWidth(NumberFunction.constant(0.055f));
        config.setColor(NumberFunction.color(0xFFB7F6FF));
        fx.getFxData().objects().add(emitter);
        return fx;
    }
}
