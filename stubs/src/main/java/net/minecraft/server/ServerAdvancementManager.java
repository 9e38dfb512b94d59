// Stand-in for Minecraft's ServerAdvancementManager: the advancements read from data/NAMESPACE/advancement/*.json, by id.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public class ServerAdvancementManager extends SimpleJsonResourceReloadListener {
    private Map<ResourceLocation, AdvancementHolder> advancements = Map.of();

    public ServerAdvancementManager() {
        super(new Gson(), "advancement");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, AdvancementHolder> read = new HashMap<>();
        // A file that fails to parse throws out of this whole reload, where Minecraft logs and
        // skips it; no advancement tree is built.
        files.forEach((id, json) -> read.put(id, new AdvancementHolder(id, Advancement.fromJson(json.getAsJsonObject()))));
        advancements = Map.copyOf(read);
    }

    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }
}
