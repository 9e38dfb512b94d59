// Stand-in for Minecraft's Language: translation key -> text, loaded from the en_us.json files on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public abstract class Language {
    public static final String DEFAULT = "en_us";
    private static volatile Language instance;

    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                l = instance;
            }
        }
        return l;
    }

    public abstract String getOrDefault(String key, String fallback);

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public abstract boolean has(String key);

    /**
     * Returns the flattened string as one run in Style.EMPTY, so each part's own style is dropped,
     * whereas Minecraft's default language visits each styled part and keeps its style.
     */
    public FormattedCharSequence getVisualOrder(FormattedText text) { return FormattedCharSequence.forward(text.getString(), Style.EMPTY); }

    /** Reads one flat JSON object of key -> text. */
    public static void loadFromJson(InputStream in, BiConsumer<String, String> output) {
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) output.accept(e.getKey(), e.getValue().getAsString());
    }

    /** English from assets/minecraft/lang/en_us.json, then every other namespace's en_us.json found on the classpath. */
    private static Language loadDefault() {
        Map<String, String> table = new HashMap<>(VANILLA);
        ClassLoader loader = Language.class.getClassLoader();
        TreeSet<String> namespaces = new TreeSet<>();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) namespaces.addAll(namespacesUnder(roots.nextElement()));
        } catch (IOException ignored) {
            // no assets on the classpath
        }
        namespaces.remove("minecraft");
        List<String> order = new ArrayList<>();
        order.add("minecraft");
        order.addAll(namespaces);
        // Merges the en_us.json of every namespace found, minecraft first and the rest in
        // alphabetical order, with a later file's key replacing an earlier one; Minecraft's
        // default language reads only its own English file.
        for (String ns : order) {
            try {
                Enumeration<URL> files = loader.getResources("assets/" + ns + "/lang/" + DEFAULT + ".json");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        loadFromJson(in, table::put);
                    }
                }
            } catch (Exception ignored) {
                // a broken file leaves the keys it would have added out
            }
        }
        Map<String, String> frozen = Map.copyOf(table);
        return new Language() {
            public String getOrDefault(String key, String fallback) {
                String text = frozen.get(key);
                // Minecraft's default language returns the fallback for a missing key, but this
                // gives a title-cased id for vanilla item, block, enchantment, effect and entity
                // keys, e.g. effect.minecraft.night_vision gives Night Vision.
                return text != null ? text : vanillaName(key, fallback);
            }

            public boolean has(String key) { return frozen.containsKey(key); }
        };
    }

    /** The vanilla English the stand-ins' own texts use (vanilla's en_us.json is not on the classpath here). */
    private static final Map<String, String> VANILLA = Map.ofEntries(
            Map.entry("chat.type.text", "<%s> %s"),
            Map.entry("chat.type.text.narrate", "%s says %s"),
            Map.entry("chat.type.announcement", "[%s] %s"),
            Map.entry("chat.type.emote", "* %s %s"),
            Map.entry("item.durability", "Durability: %s / %s"),
            Map.entry("enchantment.level.1", "I"), Map.entry("enchantment.level.2", "II"), Map.entry("enchantment.level.3", "III"),
            Map.entry("enchantment.level.4", "IV"), Map.entry("enchantment.level.5", "V"), Map.entry("enchantment.level.6", "VI"),
            Map.entry("enchantment.level.7", "VII"), Map.entry("enchantment.level.8", "VIII"), Map.entry("enchantment.level.9", "IX"),
            Map.entry("enchantment.level.10", "X"));

    /** A vanilla item/block/enchantment/effect/entity key without a file entry reads as its id in title case ("Diamond Sword"). */
    private static String vanillaName(String key, String fallback) {
        String[] parts = key.split("\\.");
        if (parts.length != 3 || !parts[1].equals("minecraft")) return fallback;
        if (!List.of("item", "block", "enchantment", "effect", "entity").contains(parts[0])) return fallback;
        StringBuilder out = new StringBuilder();
        for (String word : parts[2].split("_")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    private static List<String> namespacesUnder(URL assets) {
        List<String> out = new ArrayList<>();
        try {
            if ("file".equals(assets.getProtocol())) {
                try (Stream<Path> dirs = Files.list(Path.of(assets.toURI()))) {
                    dirs.filter(Files::isDirectory).forEach(p -> out.add(p.getFileName().toString()));
                }
            } else if ("jar".equals(assets.getProtocol())) {
                URLConnection c = assets.openConnection();
                if (c instanceof JarURLConnection jc) {
                    try (JarFile jar = new JarFile(jc.getJarFileURL().getPath())) {
                        jar.stream().map(e -> e.getName()).filter(n -> n.startsWith("assets/") && n.endsWith("/lang/" + DEFAULT + ".json"))
                                .forEach(n -> out.add(n.substring("assets/".length(), n.indexOf('/', "assets/".length()))));
                    }
                }
            }
        } catch (Exception ignored) {
            // unreadable root: no namespaces from it
        }
        return out;
    }
}
