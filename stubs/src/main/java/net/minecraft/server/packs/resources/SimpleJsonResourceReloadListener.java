// Stand-in for Minecraft's SimpleJsonResourceReloadListener: reads every data/NAMESPACE/DIRECTORY/**.json and hands them to apply() by id.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimpleJsonResourceReloadListener extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {
    private final Gson gson;
    private final String directory;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    // NAMESPACE:DIRECTORY/name.json becomes NAMESPACE:name.
    @Override
    protected Map<ResourceLocation, JsonElement> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> out = new HashMap<>();
        manager.listResources(directory, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                    path.substring(directory.length() + 1, path.length() - ".json".length()));
            try (Reader reader = resource.openAsReader()) {
                // An empty file parses to null and is stored here, whereas Minecraft reads through
                // GsonHelper.fromJson, which rejects null data as a parse error.
                JsonElement json = gson.fromJson(reader, JsonElement.class);
                if (out.putIfAbsent(id, json) != null) throw new IllegalStateException("Duplicate data file ignored with ID " + id);
            } catch (IOException | JsonParseException e) {
                org.slf4j.LoggerFactory.getLogger(SimpleJsonResourceReloadListener.class).error("Couldn't parse data file {} from {}", id, file, e);
            }
        });
        return out;
    }
}
