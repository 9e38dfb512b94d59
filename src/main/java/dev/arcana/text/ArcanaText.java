package dev.arcana.text;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.mojang.serialization.JsonOps;

import dev.arcana.magic.data.MagicCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The localization vocabulary (docs/localization.md). Player-facing strings go through these builders;
 * the phrasing itself is owned by en_us.json, which {@link EnglishText#get(String)} reads back so the
 * no-translation fallback matches what a build shows.
 *
 * Rules the helpers make easy to follow:
 * - Never concatenate prose. Use {@code tr("key.sentence", args)}; word order belongs to the translator.
 * - Counts use {@link #plural}.
 * - Anything designer-authored (spell/tome/skill/research records, user input) is user content: verbatim,
 *   as a plain literal. Curated catalog vocabulary goes through {@link CatalogKeys}
 *   and {@link #spell}/{@link #tome}/{@link #skill}/{@link #research}.
 * - Never build English by joining translations. Use {@link #list}, which composes Components structurally.
 */
public final class ArcanaText {
    private static final Logger LOG = LoggerFactory.getLogger("Arcana");
    /**
     * Shared by missing keys and by argument types (prefixed "arg:"), so each is logged once per
     * session, across threads.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private ArcanaText() {}

    /**
     * A translatable component whose fallback is the exact en_us.json phrasing.
     */
    public static MutableComponent tr(String key, Object... args) {
        Object[] clean = clean(args);
        String english = EnglishText.get(key);
        if (english != null) {
            // An unloaded language shows the same phrasing (through the fallback) instead of the raw key.
            return Component.translatableWithFallback(key, english, clean);
        }
        // Unknown key: still resolves against any loaded language, and flags the gap once per key.
        if (WARNED.add(key)) {
            LOG.warn("[Arcana] Text key {} has no English in en_us.json (docs/localization.md)", key);
        }
        return Component.translatable(key, clean);
    }

    /** Picks the ".one" or ".other" form of the key, with the formatted count as first argument. */
    public static MutableComponent plural(String key, long n, Object... rest) {
        Object[] full = new Object[rest.length + 1];
        full[0] = num(n);
        System.arraycopy(rest, 0, full, 1, rest.length);
        // Only exactly 1 takes ".one"; 0, negatives and larger counts all take ".other".
        return tr(key + (n == 1 ? ".one" : ".other"), full);
    }

    /** Designer/user content: verbatim, never a translation key. */
    public static MutableComponent user(@Nullable String text) {
        return Component.literal(text == null ? "" : text);
    }

    /**
     * A thrown message as player text: typed failures carry a real component built from their keys, and
     * only foreign exceptions surface their own message — as content, not as a template to translate.
     */
    public static Component of(@Nullable Throwable failure) {
        // Keyed failures keep their translatable component; anything else is shown as a literal,
        // never as a key.
        if (failure instanceof Keyed keyed) {
            return keyed.text();
        }
        String message = failure == null ? null : failure.getMessage();
        return Component.literal(message == null ? "" : message);
    }

    /**
     * A string that was either authored through a key (arrives alongside a component carrying its
     * English) or hand-constructed at run time (raw phrasing). Prefers the component when it matches.
     */
    public static Component hooked(@Nullable String english, @Nullable Component fallback) {
        if (english == null) {
            return fallback == null ? Component.empty() : fallback;
        }
        // When the component's English equals the string, the component is kept so its keys survive.
        if (fallback != null && english.equals(english(fallback))) {
            return fallback;
        }
        return Component.literal(english);
    }

    /** "a, b, and c" composed structurally — no English word ever sits between two values. */
    public static Component list(List<? extends Component> items) {
        if (items == null || items.isEmpty()) {
            return Component.empty();
        }
        if (items.size() == 1) {
            return items.get(0);
        }
        if (items.size() == 2) {
            return tr("arcana.common.list.pair", items.get(0), items.get(1));
        }
        // Three or more items fold left: "more" joins all but the last, then "last" adds the final
        // item, so translators control each joint.
        Component acc = items.get(0);
        for (int i = 1; i < items.size() - 1; i++) {
            acc = tr("arcana.common.list.more", acc, items.get(i));
        }
        return tr("arcana.common.list.last", acc, items.get(items.size() - 1));
    }

    /** Sentences joined through arcana.common.sentences, skipping blank ones. */
    public static Component join(Component... parts) {
        Component acc = null;
        for (Component part : parts) {
            if (blank(part)) {
                continue;
            }
            // Each non-blank part nests the running result, so three parts become
            // sentences(sentences(a, b), c).
            acc = acc == null ? part : tr("arcana.common.sentences", acc, part);
        }
        return acc == null ? Component.empty() : acc;
    }

    /** A count exactly as it reads in running text: "1,234". */
    public static String num(long n) {
        // Locale.ROOT fixes the comma grouping and dot decimal, whatever the default locale: 1234
        // reads "1,234".
        return String.format(Locale.ROOT, "%,d", n);
    }

    /** A number exactly as it reads in running text: thousands-grouped, {@code places} decimals. */
    public static String dec(double value, int places) {
        // Negative places are treated as zero, so the format string stays valid.
        return String.format(Locale.ROOT, "%,." + Math.max(0, places) + "f", value);
    }

    /**
     * Normalises text arguments: null becomes "", components, strings, booleans and integral values pass
     * through, floats and doubles are formatted with one decimal, and anything else is reported once,
     * then flattened to a string so a gap degrades to visible text instead of a crash.
     */
    private static Object[] clean(Object[] args) {
        if (args == null || args.length == 0) {
            return new Object[0];
        }
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            if (a == null) {
                out[i] = "";
            } else if (a instanceof Component || a instanceof String || a instanceof Boolean
                    || a instanceof Integer || a instanceof Long || a instanceof Short || a instanceof Byte) {
                out[i] = a;
            } else if (a instanceof Float || a instanceof Double) {
                // Floats and doubles are preformatted as strings, so 2.25 arrives as "2.3" rather
                // than relying on the translator's formatting.
                out[i] = dec(((Number) a).doubleValue(), 1);
            } else {
                if (WARNED.add("arg:" + a.getClass().getName())) {
                    LOG.warn("[Arcana] Text argument of type {} turned into a string", a.getClass().getName());
                }
                out[i] = String.valueOf(a);
            }
        }
        return out;
    }

    public static Component spell(MagicCatalog.Spell spell) {
        if (spell == null) {
            return Component.empty();
        }
        return catalogText(CatalogKeys.spell(spell.id(), "name"), spell.name());
    }

    public static Component spell(String id) {
        MagicCatalog.Spell spell = id == null ? null : MagicCatalog.INSTANCE.spell(id);
        return spell == null ? Component.literal(id == null ? "" : id) : spell(spell);
    }

    public static Component tome(MagicCatalog.Tome tome) {
        return tome == null ? Component.empty() : catalogText(CatalogKeys.tome(tome.id(), "name"), tome.name());
    }

    public static Component skill(MagicCatalog.Skill skill) {
        return skill == null ? Component.empty() : catalogText(CatalogKeys.skill(skill.id(), "name"), skill.name());
    }

    public static Component research(MagicCatalog.Research research) {
        return research == null ? Component.empty()
                : catalogText(CatalogKeys.research(research.id(), "name"), research.name());
    }

    /**
     * Curated catalog text renders through its key. A text that differs from the curated English is
     * content, not a stale default, and stays literal.
     */
    private static Component catalogText(String key, String live) {
        if (live == null) {
            return Component.empty();
        }
        // Only text equal to the curated English becomes a key; edited text stays literal, so a
        // translation never hides a designer's change.
        return live.equals(EnglishText.get(key))
                ? Component.translatableWithFallback(key, live)
                : Component.literal(live);
    }

    public static Component rank(MagicCatalog.Rank rank) {
        return rank == null ? Component.empty()
                : Component.translatableWithFallback("arcana.rank." + rank.name().toLowerCase(Locale.ROOT),
                        rank.label());
    }

    public static Component school(String type) {
        if (type == null || type.isBlank()) {
            return Component.empty();
        }
        // Runs of non-alphanumerics collapse to one underscore: "Frost / Ice" becomes "frost_ice".
        String slug = type.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
        return Component.translatableWithFallback("arcana.school." + slug, type);
    }

    public static Component dimension(ResourceKey<Level> dim) {
        if (dim == null) {
            return Component.empty();
        }
        ResourceLocation id = dim.location();
        return Component.translatableWithFallback(
                "dimension." + id.getNamespace() + "." + id.getPath().replace('/', '.'),
                humanize(id.getPath()));
    }

    /** An entity type's name from its id, or the id itself when it is unknown or unparsable. */
    public static Component mob(String entityId) {
        ResourceLocation id = entityId == null ? null : ResourceLocation.tryParse(entityId);
        if (id == null) {
            // An unparsable id is shown as given; a valid but unregistered one also falls back to
            // the raw string.
            return Component.literal(entityId == null ? "" : entityId);
        }
        return BuiltInRegistries.ENTITY_TYPE.getOptional(id)
                .<Component>map(t -> t.getDescription())
                .orElseGet(() -> Component.literal(entityId));
    }

    /** Nicety for the no-translation fallback only: "icy_tomes" -> "Icy Tomes". */
    private static String humanize(String path) {
        StringBuilder out = new StringBuilder();
        for (String word : path.substring(path.lastIndexOf('/') + 1).split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /**
     * The English reading of a component: en_us phrasing substituted recursively, siblings appended.
     */
    public static String english(@Nullable Component component) {
        if (component == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        append(component, out, 0);
        return out.toString();
    }

    private static void append(Component c, StringBuilder out, int depth) {
        // A depth bound guards against deeply nested components.
        if (depth > 32) {
            return;
        }
        ComponentContents contents = c.getContents();
        if (contents instanceof PlainTextContents pl) {
            out.append(pl.text());
        } else if (contents instanceof TranslatableContents tr) {
            String pattern = EnglishText.get(tr.getKey());
            // Pattern source order: en_us text, then the component's own fallback, then the loaded
            // language.
            if (pattern == null) {
                pattern = tr.getFallback();
            }
            if (pattern == null) {
                pattern = Language.getInstance().getOrDefault(tr.getKey());
            }
            ArrayList<String> args = new ArrayList<>(tr.getArgs().length);
            for (Object arg : tr.getArgs()) {
                if (arg instanceof Component sub) {
                    StringBuilder nested = new StringBuilder();
                    append(sub, nested, depth + 1);
                    args.add(nested.toString());
                } else {
                    args.add(String.valueOf(arg));
                }
            }
            out.append(EnglishText.format(pattern, args));
        } else if (contents instanceof KeybindContents kb) {
            String key = EnglishText.get(kb.getName());
            out.append(key == null ? kb.getName() : key);
        }
        for (Component sib : c.getSiblings()) {
            append(sib, out, depth + 1);
        }
    }

    /** True when nothing will render — the empty check for joined sentences. */
    public static boolean blank(@Nullable Component component) {
        // Only an empty plain literal with no siblings counts as blank; an empty translatable or
        // empty sibling does not.
        return component == null || (component.getSiblings().isEmpty()
                && component.getContents() instanceof PlainTextContents pl && pl.text().isEmpty());
    }

    /** The translation key of a component, or null for anything else. */
    @Nullable
    public static String keyOf(@Nullable Component component) {
        return component != null && component.getContents() instanceof TranslatableContents tr
                ? tr.getKey() : null;
    }

    // --- Wire form ---------------------------------------------------------
    // Component serialization needs registries: freeze at a seam where they exist, thaw at one where
    // they again do.

    /** Serializes {@code c} as JSON (null -> empty); JSON null if encoding fails. */
    public static JsonElement json(Component c, HolderLookup.Provider registries) {
        return ComponentSerialization.CODEC
                .encodeStart(registries.createSerializationContext(JsonOps.INSTANCE),
                        c == null ? Component.empty() : c)
                .result().orElse(JsonNull.INSTANCE);
    }

    /** Parses {@link #json} output; a primitive or unparsable element reads as plain text. */
    public static Component read(@Nullable JsonElement element, HolderLookup.Provider registries) {
        if (element == null || element.isJsonNull()) {
            return Component.empty();
        }
        // A primitive is read as plain text, so bare strings from other writers still read back.
        if (element.isJsonPrimitive()) {
            return Component.literal(element.getAsString());
        }
        return ComponentSerialization.CODEC
                .parse(registries.createSerializationContext(JsonOps.INSTANCE), element)
                .result().orElseGet(() -> Component.literal(element.toString()));
    }

    /** Registers {@code owner} as a source of English text. */
    public static void registerEnglish(Class<?> owner) {
        EnglishText.register(owner);
    }

    /**
     * A key's English, or null when the key is null or unmapped.
     */
    @Nullable
    public static String englishOf(@Nullable String key) {
        return key == null ? null : EnglishText.get(key);
    }
}
