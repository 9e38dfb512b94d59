package dev.arcana.text.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.arcana.magic.server.WildShape;
import dev.arcana.magic.server.WildShapeForms;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.CatalogKeys;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/**
 * Substitutes local-language names and descriptions into a copy of the synced catalogue.
 *
 * <p>A field is replaced only when the server's value equals the English its key resolves to; any other text is
 * kept as sent.
 */
public final class CatalogLocalizer {

    private CatalogLocalizer() {}

    public static JsonObject localize(@Nullable JsonObject serverCatalog) {
        // A missing catalogue localizes to an empty object rather than null.
        if (serverCatalog == null) return new JsonObject();
        // Works on a copy so the synced catalogue keeps the server's text for later comparisons.
        JsonObject out = serverCatalog.deepCopy();
        Language local = Language.getInstance();

        each(out, "spells", spell -> {
            String id = string(spell, "id");
            if (id == null) return;

            field(spell, "name", CatalogKeys.spell(id, "name"), local);
            field(spell, "description", CatalogKeys.spell(id, "description"), local);

            JsonObject rite = object(spell, "ascension");
            if (rite != null) {
                // Only these two ascension stages are looked up; others are left as sent.
                for (String stage : new String[] {"master", "maximum"}) {
                    JsonObject effect = object(rite, stage);
                    if (effect != null) field(effect, "description", CatalogKeys.ascension(id, stage), local);
                }
            }

            each(spell, "variants", variant -> {
                String vid = string(variant, "id");
                if (vid == null) return;
                // named is false both when nothing matched and when the local language lacks the
                // key and showed English.
                boolean named = field(variant, "name", CatalogKeys.variant(id, vid, "name"), local);
                field(variant, "description", CatalogKeys.variant(id, vid, "description"), local);
                // A wild shape variant the language file does not name may still show the creature's local name.
                if (!named && "arcana:wild_shape".equals(id)) localizeCreature(variant, vid);
            });
        });
        each(out, "tomes", tome -> {
            String id = string(tome, "id");
            if (id == null) return;
            field(tome, "name", CatalogKeys.tome(id, "name"), local);
            field(tome, "subtitle", CatalogKeys.tome(id, "subtitle"), local);
            // Pages are keyed by their one-based position.
            JsonElement pages = tome.get("pages");
            if (pages instanceof JsonArray list) {
                for (int i = 0; i < list.size(); i++) {
                    String sent = text(list.get(i));
                    String shown = shown(sent, CatalogKeys.tomePage(id, i + 1), local);
                    // Only strings matching the page's English are replaced; other elements are
                    // kept.
                    if (shown != null) list.set(i, new JsonPrimitive(shown));
                }
            }
        });
        each(out, "skills", skill -> {
            String id = string(skill, "id");
            if (id == null) return;
            field(skill, "name", CatalogKeys.skill(id, "name"), local);
            field(skill, "description", CatalogKeys.skill(id, "description"), local);
            JsonObject upgrade = object(skill, "upgrade");
            if (upgrade != null) {
                field(upgrade, "name", CatalogKeys.skillUpgrade(id, "name"), local);
                field(upgrade, "description", CatalogKeys.skillUpgrade(id, "description"), local);
            }
        });
        each(out, "research", project -> {
            String id = string(project, "id");
            if (id == null) return;
            field(project, "name", CatalogKeys.research(id, "name"), local);
            field(project, "description", CatalogKeys.research(id, "description"), local);
        });
        return out;
    }

    /**
     * Replaces the field with its local-language text when the received value equals the key's English.
     *
     * @return {@code false} when nothing was replaced; otherwise whether the local language has the key.
     */
    private static boolean field(JsonObject holder, String name, String key, Language local) {
        String shown = shown(text(holder.get(name)), key, local);
        if (shown == null) return false;

        holder.addProperty(name, shown);
        // Replacing with the English fallback still counts as unnamed, letting callers try another
        // source.
        return local.has(key);
    }

    /** The local-language word for {@code sent}, or {@code null} when {@code sent} is not the key's English and
     *  so may not be substituted. */
    @Nullable
    private static String shown(@Nullable String sent, String key, Language local) {
        if (sent == null) return null;
        String english = ArcanaText.englishOf(key);
        // Text the server changed from the key's English is kept, since the local file cannot
        // translate it.
        if (english == null || !english.equals(sent)) return null;
        return local.getOrDefault(key, english);
    }

    /** Replaces a variant's name with its creature's local name when the received name is that creature's English
     *  name and the local language translates it. */
    private static void localizeCreature(JsonObject crystal, String variant) {
        String name = string(crystal, "name");
        EntityType<?> of = creatureOf(variant);
        if (name == null || of == null) return;

        Component noun = of.getDescription();
        // The creature name is only swapped when the server sent that creature's English name
        // unchanged.
        if (!name.equals(ArcanaText.english(noun))) return;

        String localName = noun.getString();
        // Blank text or the raw key means the local language has no translation, so the name
        // stays.
        if (!localName.isBlank() && !localName.equals(ArcanaText.keyOf(noun))) {
            crystal.addProperty("name", localName);
        }
    }

    /** The entity a variant id names, either directly as an entity id or through the wild shape form of that
     *  name. */
    @Nullable
    private static EntityType<?> creatureOf(String variant) {
        // A plain id such as "wolf" parses under the default namespace before the form lookup is
        // tried.
        ResourceLocation key = ResourceLocation.tryParse(variant);
        EntityType<?> type = key == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(key).orElse(null);
        if (type != null) return type;

        WildShape.Form named = WildShapeForms.named(variant);
        ResourceLocation bound = named == null || named.entity == null
            ? null : ResourceLocation.tryParse(named.entity);
        return bound == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(bound).orElse(null);
    }

    private static void each(JsonObject owner, String name, Consumer<JsonObject> body) {
        JsonElement section = owner.get(name);
        if (!(section instanceof JsonArray list)) return;
        for (JsonElement e : list) {
            // Non-object entries are skipped silently.
            if (e instanceof JsonObject o) body.accept(o);
        }
    }

    @Nullable
    private static JsonObject object(JsonObject owner, String name) {
        return owner.get(name) instanceof JsonObject o ? o : null;
    }

    @Nullable
    private static String string(JsonObject owner, String name) {
        return text(owner.get(name));
    }

    @Nullable
    private static String text(@Nullable JsonElement element) {
        // Numbers and booleans are not text here; only JSON strings count.
        return element instanceof JsonPrimitive p && p.isString() ? p.getAsString() : null;
    }
}
