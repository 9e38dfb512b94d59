/*
 * Runs named development tools that create, edit, validate, save, copy and preview Photon effect
 * files inside a workspace, with every request entering through call on the client thread. Each
 * effect is read from a compressed NBT file into a Draft kept in an in-memory map keyed by effect
 * ID. An edit rebuilds a fresh FX from the draft, applies one change, validates it and stores a
 * replacement Draft one revision higher. Save merges the edited FX back into the tag originally
 * read and writes it, guarded by the expected revision and the file hash. Previews need a saved,
 * unmodified draft: the file is copied into the build resources, Photon's cache is cleared and the
 * effect is played through PhotonVFXService, with its handle tracked until it ends or is stopped.
 */
package dev.arcana.dev.photon;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.beam.BeamEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.color.Gradient;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.curve.Curve;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.curve.ECBCurves;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Box;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Cone;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Sphere;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleConfig;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.trail.TrailEmitter;
import com.lowdragmc.photon.gui.editor.FXProject;

import dev.arcana.mcp.ToolFailure;
import dev.arcana.mcp.WorkspaceFiles;
import dev.arcana.util.Identifiers;
import dev.arcana.vfx.api.EffectHandle;
import dev.arcana.vfx.api.EffectOptions;
import dev.arcana.vfx.api.EffectTransform;
import dev.arcana.vfx.photon.PhotonVFXService;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Holds all session state (drafts and previews) in plain maps, so it depends on the thread check
 * in call rather than on locking.
 */
public final class PhotonDevTools {
    /**
     * Every disk path, hash, backup and write goes through this helper, which is rooted at the
     * path given to the constructor.
     */
    private final WorkspaceFiles files;
    private final Minecraft client = Minecraft.getInstance();
    /**
     * Insertion-ordered map from effect ID to its current draft; add caps it at 64 IDs, and
     * entries are dropped by reload_effect, rename_effect and delete_effect.
     */
    private final Map<String, Draft> drafts = new LinkedHashMap<>();
    /**
     * Active previews keyed by effect instance UUID; finished ones are pruned each time a preview
     * starts, and at most 32 may be held.
     */
    private final Map<UUID, Preview> previews = new LinkedHashMap<>();
    /**
     * Workspace-relative asset folder; an ID "ns:a/b" maps to ROOT + "ns/fx/a/b.fx", and list
     * reverses that mapping.
     */
    private static final String ROOT = "arcana-runtime/src/main/resources/assets/";

    public PhotonDevTools(Path root) throws Exception {
        this.files = new WorkspaceFiles(root);
    }

    /**
     * Refuses to run unless the arcana.dev system property is true and the caller is on the client
     * thread, then dispatches on the tool name; any name not matched here goes to edit, which
     * handles the emitter, renderer, gradient and curve operations.
     */
    public Object call(String name, JsonObject args) throws Exception {
        if (!Boolean.getBoolean("arcana.dev") || !client.isSameThread()) {
            throw new IllegalStateException("Photon tools require the development client thread");
        }
        return switch (name) {
            case "verify_editor" -> NativeTagEdits.verify();
            case "list_effects" -> list();
            case "get_effect" -> describe(load(id(args)));
            case "create_effect", "create_burst", "create_beam_effect", "create_aura", "create_charge_effect",
                 "create_impact_effect", "create_trail_effect" -> create(name, args);
            case "duplicate_effect", "rename_effect", "delete_effect" -> fileOperation(name, args);
            case "validate_effect" -> validate(load(id(args)));
            case "save_effect" -> save(args);
            // Refuses while the draft has unsaved edits, then drops the cached draft so load must
            // read the file again. Because load starts a fresh draft at revision 0, the revision
            // is set to one past the dropped draft (5 becomes 6), so a caller still holding the
            // old revision gets EDIT_CONFLICT on its next edit.
            case "reload_effect" -> {
                var id = id(args);
                clean(id);
                var previous = drafts.remove(id);
                var reloaded = load(id);
                if (previous != null) {
                    reloaded.revision = previous.revision + 1;
                }
                yield describe(reloaded);
            }
            case "emitter.get" -> {
                var draft = load(id(args));
                var emitter = emitter(draft.fx, text(args, "emitter"));
                // Returns only this emitter's own serialization, not the merged tag that describe
                // reports for the whole effect.
                yield Map.of("id", draft.id, "revision", draft.revision, "name", emitter.getName(), "nativeSnbt", emitter.serializeWrapper().toString());
            }
            case "play_effect", "preview.start" -> preview(args);
            case "stop_effect", "preview.stop" -> stop(args);
            case "preview.reload" -> reloadPreview(args);
            default -> edit(name, args);
        };
    }

    /**
     * Checks the ID, rejects any ".." so the path cannot climb out of ROOT, and maps the namespace
     * separator to an fx folder, for example "arcana:spells/fire" becomes ROOT +
     * "arcana/fx/spells/fire.fx".
     */
    private String path(String id) {
        Identifiers.requireId(id);
        if (id.contains("..")) {
            throw new ToolFailure("INVALID_ID", "Parent path segments are forbidden");
        }
        return ROOT + id.replace(":", "/fx/") + ".fx";
    }

    /**
     * A cached draft is reused while the file's hash still matches the hash recorded for it. A
     * missing file hashes as "", which matches the "" that create gives a new unsaved draft, so
     * such drafts survive until first save. If the file changed and the draft is clean it is
     * re-read; if the draft is dirty the call fails rather than discard edits.
     */
    private Draft load(String id) throws Exception {
        var previous = drafts.get(id);
        var source = files.path(path(id));
        if (previous != null) {
            var hash = Files.exists(source) ? files.hash(source) : "";
            if (hash.equals(previous.diskHash)) {
                return previous;
            }
            if (previous.dirty) {
                throw new ToolFailure("EDIT_CONFLICT", "Saved effect changed while this draft has unsaved edits");
            }
        }
        if (!Files.isRegularFile(source)) {
            throw new ToolFailure("NOT_FOUND", "No workspace effect: " + id);
        }
        // The 8 MiB limit (8,388,608 bytes) applies to the compressed file; the accounter below
        // separately caps the decompressed read at 32 MiB.
        if (Files.size(source) > 8_388_608) {
            throw new ToolFailure("RESOURCE_TOO_LARGE", "Effect exceeds 8 MiB compressed");
        }
        var tag = NbtIo.readCompressed(source, NbtAccounter.create(32 * 1024 * 1024));
        // Files without a version entry are accepted; only an explicit version different from the
        // editor's format version is rejected.
        if (tag.contains("version") && tag.getInt("version") != FXProject.VERSION) {
            throw new ToolFailure("UNSUPPORTED_VERSION", "Open and export this effect with Photon " + FXProject.VERSION + " before editing");
        }
        var fx = new FX();
        fx.deserializeNBT(Platform.getFrozenRegistry(), tag);
        fx.setFxLocation(ResourceLocation.parse(id));
        // The Draft constructor also serializes this FX as the baseline that combined later
        // compares the current FX against.
        var draft = new Draft(id, path(id), tag, fx, files.hash(source));
        // When a clean draft is replaced because the file changed, the revision keeps counting up
        // so stale callers are still detected.
        draft.revision = previous == null ? 0 : previous.revision + 1;
        add(draft);
        return draft;
    }

    /**
     * The 64-draft limit only stops new IDs; replacing the draft of an ID already present is
     * always allowed.
     */
    private void add(Draft draft) {
        if (drafts.size() >= 64 && !drafts.containsKey(draft.id)) {
            throw new ToolFailure("TOO_MANY_DRAFTS", "Close/restart the development client to clear draft sessions");
        }
        drafts.put(draft.id, draft);
    }

    /**
     * Reports up to 4096 workspace .fx files, the effect IDs Photon already knows at runtime, and
     * the IDs of all open drafts, including unsaved ones.
     */
    private Object list() throws Exception {
        var workspace = new ArrayList<>();
        var assets = files.path(ROOT);
        if (Files.isDirectory(assets)) {
            try (var stream = Files.walk(assets)) {
                for (var file : stream.filter(path -> Files.isRegularFile(path) && path.toString().endsWith(".fx")).limit(4096).toList()) {
                    // The ID is rebuilt by stripping ROOT, splitting at the first "/fx/" and
                    // dropping the three-character ".fx" suffix, so "arcana/fx/spells/fire.fx"
                    // yields "arcana:spells/fire"; files not under an fx folder are skipped.
                    var relative = files.relative(file).substring(ROOT.length());
                    var split = relative.split("/fx/", 2);
                    if (split.length != 2) {
                        continue;
                    }
                    workspace.add(Map.of(
                            "id", split[0] + ":" + split[1].substring(0, split[1].length() - 3),
                            "path", files.relative(file), "sha256", files.hash(file), "bytes", Files.size(file)));
                }
            }
        }
        return Map.of(
                "workspace", workspace,
                "runtime", FXHelper.listAllFX().stream().map(Object::toString).toList(),
                "drafts", drafts.keySet());
    }

    /**
     * Fails if the ID is taken by a draft or by a file, then builds a one-emitter effect with
     * preset values chosen by the tool name. The result is an unsaved draft and is not written to
     * disk.
     */
    private Object create(String name, JsonObject args) throws Exception {
        var id = id(args);
        if (drafts.containsKey(id) || Files.exists(files.path(path(id)))) {
            throw new ToolFailure("ALREADY_EXISTS", "Effect ID is already used");
        }
        String type = switch (name) {
            case "create_effect" -> text(args, "type");
            // Only create_effect reads an explicit type; otherwise names containing "beam" or
            // "trail" pick those emitters, and create_burst, create_aura, create_charge_effect and
            // create_impact_effect all get a particle emitter.
            default -> name.contains("beam") ? "beam" : name.contains("trail") ? "trail" : "particle";
        };
        var fx = new FX();
        var emitter = newEmitter(type);
        emitter.setName(args.has("emitter") ? name(text(args, "emitter")) : "main");
        if (emitter instanceof ParticleEmitter particle) {
            // Burst and impact presets emit 12 per tick for 4 ticks once, at speed 2 in world
            // space. The other particle presets loop every 40 ticks, emitting 2 per tick at speed
            // 0.15 in local space. create_aura alone widens the spawn sphere from 0.14 to 0.7.
            boolean burst = name.contains("burst") || name.contains("impact");
            particle.config.setDuration(burst ? 4 : 40);
            particle.config.setLooping(!burst);
            particle.config.setMaxParticles(256);
            particle.config.setStartLifetime(NumberFunction.constant(burst ? 16 : 20));
            particle.config.setStartSpeed(NumberFunction.constant(burst ? 2.0 : 0.15));
            particle.config.setStartSize(new NumberFunction3(0.08, 0.08, 0.08));
            particle.config.setStartColor(NumberFunction.color(0xFF55CCFF));
            particle.config.setSimulationSpace(burst ? ParticleConfig.Space.World : ParticleConfig.Space.Local);
            particle.config.emission.setEmissionRate(NumberFunction.constant(burst ? 12 : 2));
            var sphere = new Sphere();
            sphere.setRadius(name.equals("create_aura") ? 0.7f : 0.14f);
            particle.config.shape.setShape(sphere);
        } else if (emitter instanceof BeamEmitter beam) {
            beam.getConfig().setDuration(8);
            beam.getConfig().setLooping(false);
        }
        fx.getFxData().objects().add(emitter);
        // An empty disk hash marks an effect with no saved file. The new FX is used as both
        // original and baseline, so the merged tag equals the FX until it is first saved.
        var draft = new Draft(id, path(id), serialize(fx), fx, "");
        draft.dirty = true;
        // A dry run describes the draft it would create without storing it, so the ID stays free.
        if (!flag(args, "dryRun")) {
            add(draft);
        }
        return Map.of("dryRun", flag(args, "dryRun"), "draft", describe(draft));
    }

    private static IFXObject newEmitter(String type) {
        return switch (type) {
            case "particle" -> new ParticleEmitter();
            case "beam" -> new BeamEmitter();
            case "trail" -> new TrailEmitter();
            default -> throw new ToolFailure("INVALID_EMITTER_TYPE", "Use particle, beam or trail");
        };
    }

    /**
     * The reported nativeSnbt is the merged tag, so it also carries objects kept from the file
     * that this editor cannot load as emitters.
     */
    private Map<String, Object> describe(Draft draft) {
        return Map.of(
                "id", draft.id, "path", draft.path, "revision", draft.revision, "dirty", draft.dirty,
                "diskSha256", draft.diskHash,
                "emitters", draft.fx.getFxData().objects().stream().map(object -> Map.of(
                        "name", object.getName(), "type", object.name(), "transformId", object.transform().id().toString())).toList(),
                "nativeSnbt", combined(draft).toString(), "formatVersion", FXProject.VERSION);
    }

    /**
     * Throws on hard errors (no emitters, more than 128, duplicate names, a particle cap above
     * 100,000, a failed round trip) and returns soft problems as warnings: textures the resource
     * manager cannot find and objects preserved unedited from the file.
     */
    private Map<String, Object> validate(Draft draft) {
        if (draft.fx.getFxData().objects().isEmpty()) {
            throw new ToolFailure("EMPTY_EFFECT", "Add an emitter before saving or previewing");
        }
        if (draft.fx.getFxData().objects().size() > 128) {
            throw new ToolFailure("TOO_MANY_EMITTERS", "Editor limit is 128 native objects");
        }
        var names = new HashSet<String>();
        var warnings = new ArrayList<String>();
        for (var object : draft.fx.getFxData().objects()) {
            if (!names.add(object.getName())) {
                throw new ToolFailure("DUPLICATE_EMITTER", "Emitter names must be unique");
            }
            if (object instanceof ParticleEmitter particle && particle.config.getMaxParticles() > 100_000) {
                throw new ToolFailure("INVALID_EMITTER", "Particle limit exceeds native bounds");
            }
            for (var material : materials(object)) {
                if (material.getMaterial() instanceof TextureMaterial texture && client.getResourceManager().getResource(texture.getTexture()).isEmpty()) {
                    warnings.add("Texture not loaded: " + texture.getTexture());
                }
            }
        }
        // The draft must survive a serialize/deserialize cycle unchanged
        var copy = serialize(draft.fx);
        var reloaded = new FX();
        reloaded.deserializeNBT(Platform.getFrozenRegistry(), copy);
        // Compares the first serialization with one taken after a fresh deserialize; any
        // difference means some part of the draft would not survive being written and read back.
        if (!copy.equals(serialize(reloaded))) {
            throw new ToolFailure("NATIVE_ROUNDTRIP_FAILED", "Photon serialization changed this supported draft");
        }
        // NBT list type 10 is the compound tag, so this counts every object entry in the merged
        // tag and subtracts those the FX holds; for example 5 entries against 3 emitters reports 2
        // preserved objects.
        int preserved = combined(draft).getCompound("fxData").getList("fxObjects", 10).size() - draft.fx.getFxData().objects().size();
        if (preserved > 0) {
            warnings.add(preserved + " unknown object(s) are preserved without editing");
        }
        return Map.of("valid", true, "revision", draft.revision, "objects", draft.fx.getFxData().objects().size(),
                "preservedUnknownObjects", preserved, "warnings", warnings);
    }

    /**
     * Load may itself fail on a conflict; then the caller's expected revision is checked and the
     * draft validated before anything is written. For an existing file, both the caller's
     * expectedSha256 and the hash recorded when the draft was loaded must match the disk.
     */
    private Object save(JsonObject args) throws Exception {
        var draft = load(id(args));
        revision(draft, args);
        validate(draft);
        var target = files.path(draft.path);
        boolean existing = Files.exists(target);
        if (existing) {
            files.expect(target, text(args, "expectedSha256"));
            if (!draft.diskHash.equals(files.hash(target))) {
                throw new ToolFailure("EDIT_CONFLICT", "Effect changed on disk");
            }
        }
        var tag = combined(draft);
        // The format version is stamped on every write, which keeps the version check in load
        // satisfied on the next read.
        tag.putInt("version", FXProject.VERSION);
        var bytes = new ByteArrayOutputStream();
        NbtIo.writeCompressed(tag, bytes);
        // A new file needs no expected hash, so null is passed; files.write receives the dry-run
        // flag and returns the backup ID reported to the caller.
        String backup = files.write(draft.path, bytes.toByteArray(), existing ? text(args, "expectedSha256") : null, flag(args, "dryRun"));
        if (!flag(args, "dryRun")) {
            // After a real write the saved tag becomes the new original and the current FX the new
            // baseline, so later merges start from what is on disk; the hash is refreshed and the
            // revision advanced.
            draft.original = tag;
            draft.baseline = serialize(draft.fx);
            draft.diskHash = files.hash(target);
            draft.dirty = false;
            draft.revision++;
        }
        return Map.of("dryRun", flag(args, "dryRun"), "backupId", backup, "id", draft.id, "revision", draft.revision,
                "sha256", draft.diskHash, "bytes", bytes.size());
    }

    /**
     * Works only on saved files, and fails if the ID has a draft with unsaved edits. Rename and
     * delete also check the caller's expectedSha256, and duplicate and rename need a newId that is
     * neither a file nor an open draft. Source and destination are backed up before any change,
     * and a rename is a copy followed by a delete.
     */
    private Object fileOperation(String name, JsonObject args) throws Exception {
        var id = id(args);
        clean(id);
        var source = files.path(path(id));
        if (!Files.isRegularFile(source)) {
            throw new ToolFailure("NOT_FOUND", "Saved effect missing");
        }
        boolean duplicate = name.equals("duplicate_effect");
        boolean delete = name.equals("delete_effect");
        if (!duplicate) {
            files.expect(source, text(args, "expectedSha256"));
        }
        var destination = delete ? null : files.path(path(text(args, "newId")));
        if (destination != null && (Files.exists(destination) || drafts.containsKey(text(args, "newId")))) {
            throw new ToolFailure("ALREADY_EXISTS", "Destination exists");
        }
        if (flag(args, "dryRun")) {
            return Map.of("dryRun", true, "operation", name, "id", id);
        }
        var paths = new ArrayList<Path>();
        paths.add(source);
        if (destination != null) {
            paths.add(destination);
        }
        String backup = files.backup(paths);
        if (destination != null) {
            Files.createDirectories(destination.getParent());
            Files.copy(source, destination);
        }
        if (!duplicate) {
            Files.delete(source);
            // Rename and delete drop the source draft so it cannot later be saved back to the
            // removed file.
            drafts.remove(id);
        }
        return Map.of("operation", name, "backupId", backup, "referencesUpdated", false);
    }

    /**
     * Throws when the ID's draft has unsaved edits; a missing or clean draft passes.
     */
    private void clean(String id) {
        var draft = drafts.get(id);
        if (draft != null && draft.dirty) {
            throw new ToolFailure("UNSAVED_DRAFT", "Save the draft before this operation");
        }
    }

    /**
     * Every edit needs the current revision and an emitter name. The change is applied to a fresh
     * FX deserialized from the draft, so a failing step throws before the stored draft is touched.
     */
    private Object edit(String name, JsonObject args) throws Exception {
        var draft = load(id(args));
        revision(draft, args);
        var fx = new FX();
        fx.deserializeNBT(Platform.getFrozenRegistry(), serialize(draft.fx));
        var emitterName = name(text(args, "emitter"));
        if (name.equals("emitter.create")) {
            if (fx.getFxData().objects().stream().anyMatch(object -> object.getName().equals(emitterName))) {
                throw new ToolFailure("ALREADY_EXISTS", "Emitter name is already used");
            }
            var created = newEmitter(text(args, "type"));
            created.setName(emitterName);
            fx.getFxData().objects().add(created);
        } else {
            var emitter = emitter(fx, emitterName);
            switch (name) {
                case "emitter.delete" -> {
                    // Deletion is refused while the effect has any timeline entries or the emitter
                    // has a transform parent or children, since removing it would leave those
                    // references dangling.
                    if (!fx.getFxData().timeline().isEmpty() || !emitter.transform()._getInternalChildID().isEmpty() || emitter.transform()._getInternalParentID() != null) {
                        throw new ToolFailure("REFERENCED_EMITTER", "Detach transform hierarchy and timeline references in Photon before deletion");
                    }
                    fx.getFxData().objects().remove(emitter);
                }
                case "emitter.update" -> {
                    if (args.has("name")) {
                        var next = name(text(args, "name"));
                        if (fx.getFxData().objects().stream().anyMatch(object -> object != emitter && object.getName().equals(next))) {
                            throw new ToolFailure("DUPLICATE_EMITTER", "Emitter name is already used");
                        }
                        emitter.setName(next);
                    }
                    if (args.has("position")) {
                        // Each position component must lie within -256..256.
                        emitter.transform().localPosition(vector(args, "position", -256, 256));
                    }
                    // Duration is 1..72,000 ticks; particle, beam and trail emitters accept it,
                    // and any other object type throws.
                    if (args.has("durationTicks")) duration(emitter, (int) number(args, "durationTicks", 1, 72_000));
                    if (args.has("looping")) loop(emitter, flag(args, "looping"));
                }
                case "emitter.set_shape" -> {
                    var config = particle(emitter).config;
                    switch (text(args, "shape")) {
                        case "sphere" -> {
                            var shape = new Sphere();
                            // A sphere gets radius 0.5 when none is given, while a cone keeps its
                            // own defaults for any value left out.
                            shape.setRadius(args.has("radius") ? number(args, "radius", 0, 32) : 0.5f);
                            config.shape.setShape(shape);
                        }
                        case "cone" -> {
                            var shape = new Cone();
                            if (args.has("radius")) shape.setRadius(number(args, "radius", 0, 32));
                            if (args.has("angleDegrees")) shape.setAngle(number(args, "angleDegrees", 0, 90));
                            config.shape.setShape(shape);
                        }
                        // A box is always added with its default size, since no dimensions are
                        // read.
                        case "box" -> config.shape.setShape(new Box());
                        default -> throw new ToolFailure("INVALID_SHAPE", "Use sphere, cone or box");
                    }
                }
                case "emitter.set_spawn_rate" -> particle(emitter).config.emission.setEmissionRate(NumberFunction.constant(number(args, "perTick", 0, 128)));
                case "emitter.set_lifetime" -> particle(emitter).config.setStartLifetime(NumberFunction.constant(number(args, "ticks", 1, 1200)));
                case "emitter.set_velocity" -> particle(emitter).config.setStartSpeed(NumberFunction.constant(number(args, "speed", -100, 100)));
                case "emitter.set_rotation" -> particle(emitter).config.setStartRotation(function3(vector(args, "degrees", -3600, 3600)));
                case "emitter.set_size" -> particle(emitter).config.setStartSize(function3(vector(args, "size", 0.001f, 64)));
                // This sets a fixed colour: the start colour for particles, and the whole colour
                // of a beam or trail.
                case "emitter.set_color" -> color(emitter, NumberFunction.color(argb(text(args, "argb"))), false);
                case "emitter.set_gravity" -> {
                    var physics = particle(emitter).config.physics;
                    physics.setGravity(NumberFunction.constant(number(args, "gravity", -10, 10)));
                    // Physics is switched on whenever gravity is set, so the value takes effect at
                    // once.
                    physics.setEnable(true);
                }
                case "emitter.set_collision" -> {
                    var physics = particle(emitter).config.physics;
                    physics.setHasCollision(flag(args, "enabled"));
                    physics.setEnable(true);
                    if (args.has("removeOnImpact")) physics.setRemovedWhenCollided(flag(args, "removeOnImpact"));
                }
                case "emitter.set_noise" -> {
                    var noise = particle(emitter).config.noise;
                    noise.setEnable(flag(args, "enabled"));
                    if (args.has("frequency")) noise.setFrequency(number(args, "frequency", 0, 100));
                    // The strength vector, 0..10 per axis, is stored as the noise position amount.
                    if (args.has("strength")) noise.setPosition(function3(vector(args, "strength", 0, 10)));
                }
                case "emitter.set_simulation_space" -> {
                    var config = particle(emitter).config;
                    config.setSimulationSpace(switch (text(args, "space")) {
                        case "LOCAL" -> ParticleConfig.Space.Local;
                        case "WORLD" -> ParticleConfig.Space.World;
                        default -> throw new ToolFailure("INVALID_SPACE", "Use LOCAL or WORLD");
                    });
                }
                case "renderer.set_texture" -> {
                    var materials = materials(emitter);
                    // Slot defaults to 0, must be 0..15, must exist on the emitter and must hold a
                    // TextureMaterial; other materials are refused.
                    int slot = args.has("slot") ? (int) number(args, "slot", 0, 15) : 0;
                    if (slot >= materials.size() || !(materials.get(slot).getMaterial() instanceof TextureMaterial material)) {
                        throw new ToolFailure("UNSUPPORTED_MATERIAL", "Selected slot is not a TextureMaterial");
                    }
                    material.setTexture(ResourceLocation.parse(text(args, "texture")));
                }
                case "renderer.set_beam" -> {
                    if (!(emitter instanceof BeamEmitter beam)) {
                        throw new ToolFailure("WRONG_EMITTER_TYPE", "Select a beam emitter");
                    }
                    // The beam's end vector is changed in place, each component within -128..128.
                    if (args.has("end")) beam.getConfig().getEnd().set(vector(args, "end", -128, 128));
                    if (args.has("width")) beam.getConfig().setWidth(NumberFunction.constant(number(args, "width", 0.001f, 16)));
                }
                case "renderer.set_trail" -> {
                    if (!(emitter instanceof TrailEmitter trail)) {
                        throw new ToolFailure("WRONG_EMITTER_TYPE", "Select a trail emitter");
                    }
                    if (args.has("width")) trail.config.setWidthOverTrail(NumberFunction.constant(number(args, "width", 0.001f, 16)));
                    if (args.has("pointLifetimeTicks")) trail.config.setTime((int) number(args, "pointLifetimeTicks", 1, 1200));
                }
                // Create and update do the same thing: the whole colour is replaced, and for
                // particles colour over lifetime is also switched on.
                case "gradient.create", "gradient.update" -> color(emitter, gradient(args.getAsJsonArray("stops")), true);
                case "curve.create", "curve.update" -> curve(emitter, args);
                default -> throw new ToolFailure("UNKNOWN_TOOL", "Unsupported Photon edit operation: " + name);
            }
        }
        // The new Draft keeps the original tag and disk hash. Its constructor sets the baseline
        // from the edited FX, so the old baseline is copied back; without this, combined would
        // treat the edited state as unchanged and the edits would be lost on save.
        var updated = new Draft(draft.id, draft.path, draft.original, fx, draft.diskHash);
        updated.baseline = draft.baseline;
        updated.revision = draft.revision + 1;
        updated.dirty = true;
        // Validation is skipped once the last emitter is gone, so that emitter can still be
        // deleted; save and preview still reject an empty effect.
        if (!fx.getFxData().objects().isEmpty()) {
            validate(updated);
        }
        if (!flag(args, "dryRun")) {
            drafts.put(updated.id, updated);
        }
        // A dry run reports the unchanged revision, since the draft was not replaced.
        return Map.of("id", draft.id, "revision", flag(args, "dryRun") ? draft.revision : updated.revision,
                "dryRun", flag(args, "dryRun"), "saved", false, "emitter", emitterName);
    }

    /**
     * The gradient's default points are cleared, then each stop adds an alpha point and an RGB
     * point at its t. For example "#80FF0000" at t 0.5 adds alpha (0.5, 128/255 ≈ 0.502) and
     * colour (0.5, 1, 0, 0).
     */
    private static Gradient gradient(JsonArray stops) {
        ordered(stops);
        var gradient = new Gradient();
        gradient.getGradientColor().getAP().clear();
        gradient.getGradientColor().getRgbP().clear();
        for (var element : stops) {
            var stop = element.getAsJsonObject();
            float position = number(stop, "t", 0, 1);
            int value = argb(text(stop, "argb"));
            gradient.getGradientColor().getAP().add(new Vector2f(position, (value >>> 24) / 255.0f));
            gradient.getGradientColor().getRgbP().add(new Vector4f(position, ((value >>> 16) & 0xFF) / 255.0f,
                    ((value >>> 8) & 0xFF) / 255.0f, (value & 0xFF) / 255.0f));
        }
        return gradient;
    }

    /**
     * The allowed value range depends on the target property; every point value must lie between 0
     * and that maximum, and the points become one straight Bezier segment per neighbouring pair.
     */
    private static void curve(IFXObject emitter, JsonObject args) {
        var points = args.getAsJsonArray("points");
        ordered(points);
        String target = text(args, "property");
        float maximum = switch (target) {
            case "emissionRate" -> 128;
            case "lifetime" -> 1200;
            case "speed" -> 100;
            case "width" -> 16;
            default -> throw new ToolFailure("INVALID_PROPERTY", "Unsupported curve target");
        };
        // Each segment is a straight cubic Bezier: control points sit at one and two thirds
        var coordinates = new float[(points.size() - 1) * 8];
        for (int i = 0; i < points.size() - 1; i++) {
            var first = points.get(i).getAsJsonObject();
            var second = points.get(i + 1).getAsJsonObject();
            float x = number(first, "t", 0, 1);
            float y = number(first, "value", 0, maximum);
            float x2 = number(second, "t", 0, 1);
            float y2 = number(second, "value", 0, maximum);
            int offset = i * 8;
            coordinates[offset] = x;
            coordinates[offset + 1] = y;
            // With points (0, 0) and (1, 120) the segment is (0, 0), (0.333, 40), (0.667, 80), (1,
            // 120), so the curve stays a straight line.
            coordinates[offset + 2] = x + (x2 - x) / 3;
            coordinates[offset + 3] = y + (y2 - y) / 3;
            coordinates[offset + 4] = x + 2 * (x2 - x) / 3;
            coordinates[offset + 5] = y + 2 * (y2 - y) / 3;
            coordinates[offset + 6] = x2;
            coordinates[offset + 7] = y2;
        }
        // The value range 0..maximum and the 0..1 age range are passed together with the axis
        // labels, the target name being the value label.
        var curve = new Curve(0, maximum, 0, 1, "normalized age", target, new ECBCurves(coordinates));
        if (emitter instanceof ParticleEmitter particle) {
            switch (target) {
                case "emissionRate" -> particle.config.emission.setEmissionRate(curve);
                case "lifetime" -> particle.config.setStartLifetime(curve);
                case "speed" -> particle.config.setStartSpeed(curve);
                // Only beams and trails take a width curve; a particle emitter with any other
                // target throws here.
                default -> throw new ToolFailure("WRONG_EMITTER_TYPE", "Particle width uses size");
            }
        } else if (target.equals("width") && emitter instanceof BeamEmitter beam) {
            beam.getConfig().setWidth(curve);
        } else if (target.equals("width") && emitter instanceof TrailEmitter trail) {
            trail.config.setWidthOverTrail(curve);
        } else {
            throw new ToolFailure("WRONG_EMITTER_TYPE", "Curve target does not match emitter type");
        }
    }

    /**
     * Needs a player in a world and a saved, unmodified effect, which syncResource copies into the
     * build resources. Previews whose status is missing or has an end reason are pruned before the
     * 32-preview limit is checked. Lifetime defaults to 200 ticks and the entity to the player.
     */
    private Object preview(JsonObject args) throws Exception {
        if (client.player == null) {
            throw new ToolFailure("NO_WORLD", "Enter a test world first");
        }
        var id = id(args);
        clean(id);
        syncResource(id);
        previews.entrySet().removeIf(entry -> PhotonVFXService.INSTANCE.status(entry.getValue().effect()).map(status -> status.endReason() != null).orElse(true));
        if (previews.size() >= 32) {
            throw new ToolFailure("TOO_MANY_PREVIEWS", "Stop old previews first");
        }
        int lifetime = args.has("lifetimeTicks") ? (int) number(args, "lifetimeTicks", 1, 72_000) : 200;
        var entity = args.has("entityId") ? client.level.getEntity((int) number(args, "entityId", 0, Integer.MAX_VALUE)) : client.player;
        if (entity == null) {
            throw new ToolFailure("ENTITY_NOT_FOUND", "Choose a loaded entity");
        }
        var options = EffectOptions.lasting(lifetime);
        var attachment = args.has("attachment") ? text(args, "attachment") : "WORLD";
        var point = args.has("position") ? vector(args, "position", -30_000_000, 30_000_000) : null;
        var transform = point == null ? EffectTransform.identity() : EffectTransform.at(new Vec3(point.x, point.y, point.z));
        EffectHandle effect = switch (attachment) {
            // In WORLD mode without a position the effect plays one block above the entity's
            // position; with one it plays at that absolute world point. ENTITY and BONE use the
            // position, if given, as the transform passed along with the entity.
            case "WORLD" -> PhotonVFXService.INSTANCE.play(id, point == null ? EffectTransform.at(entity.position().add(0, 1, 0)) : transform, options);
            case "ENTITY" -> PhotonVFXService.INSTANCE.attachToEntity(entity, id, transform, options);
            case "BONE" -> {
                if (!(entity instanceof LivingEntity living)) {
                    throw new ToolFailure("INVALID_BONE_ENTITY", "Bone attachments require a living entity");
                }
                yield PhotonVFXService.INSTANCE.attachToBone(living, text(args, "bone"), id, transform, options);
            }
            default -> throw new ToolFailure("INVALID_ATTACHMENT", "Use WORLD, ENTITY or BONE");
        };
        // The arguments are copied so that preview.reload can replay the same request later.
        previews.put(effect.instanceId(), new Preview(effect, args.deepCopy()));
        return Map.of("handle", effect.instanceId().toString(), "id", id, "attachment", attachment, "lifetimeTicks", lifetime);
    }

    /**
     * The handle is removed from tracking whether or not the service stops it; an unknown handle
     * reports false.
     */
    private Object stop(JsonObject args) {
        var handle = UUID.fromString(text(args, "handle"));
        var preview = previews.remove(handle);
        return Map.of("stopped", preview != null && PhotonVFXService.INSTANCE.stop(preview.effect()));
    }

    /**
     * Re-copies the saved file, stops the old instance and starts a new preview from the stored
     * arguments, so the response carries a new handle.
     */
    private Object reloadPreview(JsonObject args) throws Exception {
        var preview = previews.get(UUID.fromString(text(args, "handle")));
        if (preview == null) {
            throw new ToolFailure("NOT_FOUND", "Preview handle is not active");
        }
        clean(preview.effect().effectId());
        syncResource(preview.effect().effectId());
        stop(args);
        return preview(preview.arguments());
    }

    /**
     * A namespace the resource manager does not yet know cannot be previewed without a full
     * reload. The saved file is copied to the same relative path under
     * build/resources/main/assets, Photon's cache is cleared, and the effect is loaded once to
     * confirm Photon can read it.
     */
    private void syncResource(String id) throws Exception {
        var resource = ResourceLocation.parse(id);
        if (!client.getResourceManager().getNamespaces().contains(resource.getNamespace())) {
            throw new ToolFailure("RESOURCE_RELOAD_REQUIRED", "New namespaces require a full Minecraft resource reload before preview");
        }
        var source = files.path(path(id));
        if (!Files.isRegularFile(source)) {
            throw new ToolFailure("NOT_FOUND", "Save the effect before preview");
        }
        var target = files.path("build/resources/main/assets/" + id.replace(":", "/fx/") + ".fx");
        Files.createDirectories(target.getParent());
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        FXHelper.clearCache();
        if (FXHelper.getFX(resource, false) == null) {
            throw new ToolFailure("RESOURCE_LOAD_FAILED", "Photon could not load the saved native effect");
        }
    }

    private static CompoundTag serialize(FX fx) {
        return fx.serializeNBT(Platform.getFrozenRegistry());
    }

    /**
     * Merges three tags: the one read from or last written to disk, the FX serialization at that
     * time, and the current FX, so data this editor does not model is kept.
     */
    private static CompoundTag combined(Draft draft) {
        return NativeTagEdits.apply(draft.original, draft.baseline, serialize(draft.fx));
    }

    /**
     * expectedRevision is required; any value other than the draft's revision means the caller
     * worked from an older state.
     */
    private static void revision(Draft draft, JsonObject args) {
        if ((int) number(args, "expectedRevision", 0, Integer.MAX_VALUE) != draft.revision) {
            throw new ToolFailure("EDIT_CONFLICT", "Read the latest draft revision");
        }
    }

    /**
     * Exactly one object must carry the name; both a missing name and a duplicated one fail.
     */
    private static IFXObject emitter(FX fx, String name) {
        var matches = fx.getFxData().objects().stream().filter(object -> object.getName().equals(name)).toList();
        if (matches.size() != 1) {
            throw new ToolFailure("EMITTER_NOT_FOUND", "Expected one native emitter named " + name);
        }
        return matches.getFirst();
    }

    private static ParticleEmitter particle(IFXObject emitter) {
        if (emitter instanceof ParticleEmitter particle) {
            return particle;
        }
        throw new ToolFailure("WRONG_EMITTER_TYPE", "Select a particle emitter");
    }

    /**
     * Object types other than particle, beam and trail have no materials here, so validate skips
     * them and renderer.set_texture rejects them.
     */
    private static List<MaterialSetting> materials(IFXObject object) {
        if (object instanceof ParticleEmitter particle) {
            return particle.config.renderer.getMaterials();
        }
        if (object instanceof BeamEmitter beam) {
            return beam.getConfig().renderer.getMaterials();
        }
        if (object instanceof TrailEmitter trail) {
            return trail.config.renderer.getMaterials();
        }
        return List.of();
    }

    private static void duration(IFXObject object, int ticks) {
        if (object instanceof ParticleEmitter p) p.config.setDuration(ticks);
        else if (object instanceof BeamEmitter b) b.getConfig().setDuration(ticks);
        else if (object instanceof TrailEmitter t) t.config.setDuration(ticks);
        else throw new ToolFailure("WRONG_EMITTER_TYPE", "Emitter duration is unsupported");
    }

    private static void loop(IFXObject object, boolean value) {
        if (object instanceof ParticleEmitter p) p.config.setLooping(value);
        else if (object instanceof BeamEmitter b) b.getConfig().setLooping(value);
        else if (object instanceof TrailEmitter t) t.config.setLooping(value);
        else throw new ToolFailure("WRONG_EMITTER_TYPE", "Emitter looping is unsupported");
    }

    private static void color(IFXObject object, NumberFunction value, boolean lifetime) {
        if (object instanceof ParticleEmitter particle) {
            if (lifetime) {
                particle.config.colorOverLifetime.setColor(value);
                particle.config.colorOverLifetime.setEnable(true);
            } else {
                particle.config.setStartColor(value);
            }
        } else if (object instanceof BeamEmitter b) {
            b.getConfig().setColor(value);
        } else if (object instanceof TrailEmitter t) {
            t.config.setColorOverTrail(value);
        } else {
            throw new ToolFailure("WRONG_EMITTER_TYPE", "Emitter color is unsupported");
        }
    }

    /**
     * Requires 2 to 32 points with strictly increasing t running from exactly 0 to exactly 1. For
     * example [0, 0.5, 1] passes, [0, 0.5, 0.5, 1] fails on the repeat, and [0.1, 1] fails the
     * span; starting previous at -1 lets a first t of 0 through.
     */
    private static void ordered(JsonArray stops) {
        if (stops == null || stops.size() < 2 || stops.size() > 32) {
            throw new ToolFailure("INVALID_STOPS", "Use 2..32 ordered points");
        }
        float previous = -1;
        for (var element : stops) {
            float time = number(element.getAsJsonObject(), "t", 0, 1);
            if (time <= previous) {
                throw new ToolFailure("INVALID_STOPS", "Point times must be strictly increasing");
            }
            previous = time;
        }
        if (number(stops.get(0).getAsJsonObject(), "t", 0, 1) != 0 || previous != 1) {
            throw new ToolFailure("INVALID_STOPS", "Points must span 0 to 1");
        }
    }

    private static NumberFunction3 function3(Vector3f value) {
        return new NumberFunction3(value.x, value.y, value.z);
    }

    private static Vector3f vector(JsonObject args, String name, float minimum, float maximum) {
        var vector = args.getAsJsonObject(name);
        if (vector == null) {
            throw new ToolFailure("INVALID_ARGUMENT", "Expected vector: " + name);
        }
        return new Vector3f(number(vector, "x", minimum, maximum), number(vector, "y", minimum, maximum), number(vector, "z", minimum, maximum));
    }

    /**
     * Limits are inclusive, and NaN or infinite values are rejected even when no range check would
     * catch them.
     */
    private static float number(JsonObject args, String name, float minimum, float maximum) {
        if (!args.has(name)) {
            throw new ToolFailure("INVALID_ARGUMENT", "Missing number: " + name);
        }
        float value = args.get(name).getAsFloat();
        if (!Float.isFinite(value) || value < minimum || value > maximum) {
            throw new ToolFailure("INVALID_ARGUMENT", name + " is outside " + minimum + ".." + maximum);
        }
        return value;
    }

    /**
     * Only a JSON string is accepted; numbers, booleans, objects and null all fail.
     */
    private static String text(JsonObject args, String name) {
        if (!args.has(name) || !args.get(name).isJsonPrimitive() || !args.get(name).getAsJsonPrimitive().isString()) {
            throw new ToolFailure("INVALID_ARGUMENT", "Expected string: " + name);
        }
        return args.get(name).getAsString();
    }

    /**
     * An absent flag counts as false.
     */
    private static boolean flag(JsonObject args, String name) {
        return args.has(name) && args.get(name).getAsBoolean();
    }

    private static String id(JsonObject args) {
        return Identifiers.requireId(text(args, "id"));
    }

    /**
     * Emitter names are 1 to 80 letters, digits, underscores, dots or hyphens.
     */
    private static String name(String value) {
        if (!value.matches("[A-Za-z0-9_.-]{1,80}")) {
            throw new ToolFailure("INVALID_EMITTER_NAME", "Use a simple unique emitter name");
        }
        return value;
    }

    /**
     * Accepts an optional "#" followed by exactly eight hex digits. Parsing as a long and
     * narrowing keeps the bit pattern, so "#FF000000" becomes the int -16777216; gradient reads
     * its channels with unsigned shifts.
     */
    private static int argb(String value) {
        String hex = value.startsWith("#") ? value.substring(1) : value;
        if (!hex.matches("[0-9a-fA-F]{8}")) {
            throw new ToolFailure("INVALID_COLOR", "Use #AARRGGBB");
        }
        return (int) Long.parseLong(hex, 16);
    }

    /**
     * original is the tag last read or written, baseline is the FX serialization taken at that
     * point, fx is the current editable model, and diskHash is "" until the effect exists on disk.
     */
    private static final class Draft {
        final String id;
        final String path;
        CompoundTag original;
        CompoundTag baseline;
        FX fx;
        String diskHash;
        int revision;
        boolean dirty;

        Draft(String id, String path, CompoundTag original, FX fx, String diskHash) {
            this.id = id;
            this.path = path;
            this.original = original;
            this.fx = fx;
            this.baseline = serialize(fx);
            this.diskHash = diskHash;
        }
    }

    /**
     * Pairs a playing effect handle with a copy of the request that started it, for replay by
     * preview.reload.
     */
    private record Preview(EffectHandle effect, JsonObject arguments) {
    }
}
