// Stand-in for NeoForge's LootModifierManager: reads the global loot modifiers named in neoforge:loot_modifiers/global_loot_modifiers.json.
package net.neoforged.neoforge.common.loot;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LootModifierManager extends SimpleJsonResourceReloadListener {
    private static final Logger LOG = LoggerFactory.getLogger(LootModifierManager.class);
    private static final ResourceLocation INDEX = ResourceLocation.fromNamespaceAndPath("neoforge", "global_loot_modifiers");
    private Map<ResourceLocation, IGlobalLootModifier> modifiers = Map.of();

    public LootModifierManager() {
        super(new Gson(), "loot_modifiers");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        Codec<IGlobalLootModifier> codec = NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.byNameCodec()
                .dispatchStable(IGlobalLootModifier::codec, Function.identity());
        List<ResourceLocation> order = new ArrayList<>();
        // Only the top pack's index is read, and its replace flag is ignored. NeoForge merges the
        // entries of every pack's index, unless one sets replace.
        JsonElement index = files.get(INDEX);
        if (index != null) {
            for (JsonElement entry : index.getAsJsonObject().getAsJsonArray("entries")) {
                ResourceLocation id = ResourceLocation.parse(entry.getAsString());
                order.remove(id);
                order.add(id);
            }
        }
        Map<ResourceLocation, IGlobalLootModifier> read = new LinkedHashMap<>();
        for (ResourceLocation id : order) {
            JsonElement json = files.get(id);
            if (json == null) {
                LOG.warn("Global loot modifier {} is listed but has no file", id);
                continue;
            }
            var result = codec.parse(JsonOps.INSTANCE, json);
            result.error().ifPresent(error -> LOG.warn("Could not decode global loot modifier {}: {}", id, error.message()));
            result.result().ifPresent(modifier -> read.put(id, modifier));
        }
        modifiers = read;
        LOG.info("Loaded {} global loot modifiers", read.size());
    }

    public Iterable<IGlobalLootModifier> getAllLootMods() {
        return modifiers.values();
    }
}
