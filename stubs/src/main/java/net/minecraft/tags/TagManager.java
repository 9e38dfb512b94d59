// Stand-in for Minecraft's TagManager: loads data/<ns>/tags/<registry>/**.json (and NeoForge's common tags) into the registries' tags on each data reload.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.LoggerFactory;

public class TagManager implements PreparableReloadListener {
    // One tag file: whether it replaces what came before, and its entries ("ns:id" or "#ns:tag").
    private record TagFile(boolean replace, List<String> values) {}

    @Override
    public CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepareProfiler,
            ProfilerFiller applyProfiler, Executor backgroundExecutor, Executor gameExecutor) {
        return CompletableFuture.supplyAsync(() -> read(manager), backgroundExecutor)
                .thenCompose(barrier::wait)
                .thenAcceptAsync(TagManager::bind, gameExecutor);
    }

    // Registries whose key is minecraft:x keep their tags under tags/x, others under tags/<ns>/<path>.
    public static String tagsDir(ResourceKey<? extends Registry<?>> key) {
        ResourceLocation id = key.location();
        return "tags/" + (id.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE) ? id.getPath() : id.getNamespace() + "/" + id.getPath());
    }

    private static Map<Registry<?>, Map<ResourceLocation, TagFile>> read(ResourceManager manager) {
        Map<Registry<?>, Map<ResourceLocation, TagFile>> out = new HashMap<>();
        for (Registry<?> registry : BuiltInRegistries.all().toList()) {
            String dir = tagsDir(registry.key());
            Map<ResourceLocation, TagFile> files = new HashMap<>();
            // listResources gives one file per tag id, so the same tag's files from lower packs
            // are lost here, unlike Minecraft, which merges a tag's files from every pack.
            manager.listResources(dir, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
                String path = file.getPath();
                ResourceLocation tag = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path.substring(dir.length() + 1, path.length() - 5));
                try (Reader reader = resource.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    List<String> values = new ArrayList<>();
                    for (JsonElement e : json.getAsJsonArray("values")) {
                        // Only the "id" of an object entry is read, and its "required" flag is
                        // ignored.
                        values.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString());
                    }
                    files.put(tag, new TagFile(json.has("replace") && json.get("replace").getAsBoolean(), values));
                } catch (IOException | RuntimeException e) {
                    LoggerFactory.getLogger(TagManager.class).error("Couldn't read tag {} of {} from {}", tag, registry.key().location(), file, e);
                }
            });
            // NeoForge's common tags go under the classpath's files of the same name.
            var neoForge = net.neoforged.neoforge.common.Tags.dataPack().get(registry.key().location().getPath());
            if (neoForge != null && registry.key().location().getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE)) {
                neoForge.forEach((name, values) -> {
                    ResourceLocation tag = ResourceLocation.parse(name);
                    TagFile file = files.get(tag);
                    List<String> all = new ArrayList<>(values);
                    if (file != null) all.addAll(file.values());
                    files.put(tag, new TagFile(file != null && file.replace(), all));
                });
            }
            if (!files.isEmpty()) out.put(registry, files);
        }
        return out;
    }

    private static void bind(Map<Registry<?>, Map<ResourceLocation, TagFile>> all) {
        all.forEach(TagManager::bindAll);
    }

    private static <T> void bindAll(Registry<T> registry, Map<ResourceLocation, TagFile> files) {
        Map<ResourceLocation, Set<Holder<T>>> resolved = new HashMap<>();
        for (ResourceLocation tag : files.keySet()) resolve(registry, files, tag, resolved, new HashSet<>());
        resolved.forEach((tag, members) -> ((MappedRegistry<T>) registry).bindTag(TagKey.create(registry.key(), tag), members));
    }

    // A file's entries on top of what the registry already binds (unless it replaces); tag references are followed, unknown ids skipped.
    private static <T> Set<Holder<T>> resolve(Registry<T> registry, Map<ResourceLocation, TagFile> files, ResourceLocation tag,
            Map<ResourceLocation, Set<Holder<T>>> resolved, Set<ResourceLocation> visiting) {
        Set<Holder<T>> done = resolved.get(tag);
        if (done != null) return done;
        Set<Holder<T>> members = new LinkedHashSet<>();
        TagFile file = files.get(tag);
        if (file == null || !file.replace()) registry.getTag(TagKey.create(registry.key(), tag)).ifPresent(set -> set.forEach(members::add));
        if (file == null) return members;
        if (!visiting.add(tag)) throw new IllegalStateException("Tag " + tag + " of " + registry.key().location() + " includes itself");
        for (String value : file.values()) {
            if (value.startsWith("#")) {
                members.addAll(resolve(registry, files, ResourceLocation.parse(value.substring(1)), resolved, visiting));
            } else {
                // Unknown ids are skipped silently, whether required or not. Minecraft instead
                // logs an error and drops a tag whose required entry is missing.
                registry.getHolder(ResourceLocation.parse(value)).ifPresent(members::add);
            }
        }
        visiting.remove(tag);
        resolved.put(tag, members);
        return members;
    }
}
