// Stand-in for Minecraft's Advancement: parent, display, criteria names and which of them must be done.
package net.minecraft.advancements;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** requirements: every inner list needs at least one of its criteria done. */
public record Advancement(Optional<ResourceLocation> parent, Optional<DisplayInfo> display, List<String> criteria,
                          List<List<String>> requirements) {

    /** Reads an advancement file (parent, display{icon{id,count},title,description,frame,...}, criteria, requirements). */
    public static Advancement fromJson(JsonObject json) {
        Optional<ResourceLocation> parent = json.has("parent") ? Optional.of(ResourceLocation.parse(json.get("parent").getAsString())) : Optional.empty();
        Optional<DisplayInfo> display = Optional.empty();
        if (json.has("display")) {
            JsonObject d = json.getAsJsonObject("display");
            ItemStack icon = ItemStack.EMPTY;
            if (d.has("icon")) {
                JsonObject i = d.getAsJsonObject("icon");
                // An icon whose id or item does not parse, or is not a registered item, leaves the
                // icon empty in this stub, where Minecraft's codec fails to read the advancement.
                ResourceLocation id = ResourceLocation.tryParse(i.has("id") ? i.get("id").getAsString() : i.has("item") ? i.get("item").getAsString() : "");
                if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                    icon = new ItemStack(BuiltInRegistries.ITEM.get(id), i.has("count") ? i.get("count").getAsInt() : 1);
                }
            }
            display = Optional.of(new DisplayInfo(icon, text(d.get("title")), text(d.get("description")),
                    d.has("background") ? Optional.of(ResourceLocation.parse(d.get("background").getAsString())) : Optional.empty(),
                    AdvancementType.byName(d.has("frame") ? d.get("frame").getAsString() : "task"),
                    !d.has("show_toast") || d.get("show_toast").getAsBoolean(),
                    !d.has("announce_to_chat") || d.get("announce_to_chat").getAsBoolean(),
                    d.has("hidden") && d.get("hidden").getAsBoolean()));
        }
        List<String> criteria = new ArrayList<>(json.has("criteria") ? json.getAsJsonObject("criteria").keySet() : List.of());
        List<List<String>> requirements = new ArrayList<>();
        if (json.has("requirements")) {
            for (JsonElement group : json.getAsJsonArray("requirements")) {
                List<String> any = new ArrayList<>();
                for (JsonElement name : group.getAsJsonArray()) any.add(name.getAsString());
                requirements.add(any);
            }
        } else {
            for (String c : criteria) requirements.add(List.of(c));
        }
        return new Advancement(parent, display, List.copyOf(criteria), List.copyOf(requirements));
    }

    private static Component text(JsonElement e) {
        return e == null ? Component.empty() : Component.Serializer.fromJson(e.toString(), null);
    }
}
