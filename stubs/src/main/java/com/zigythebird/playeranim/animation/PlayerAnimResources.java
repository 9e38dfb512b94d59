// Stand-in for the player animation library's PlayerAnimResources: the player animations in assets/<namespace>/player_animations/*.json on the classpath, keyed namespace:clip name.
package com.zigythebird.playeranim.animation;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.loading.AnimationLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimResources {
    private static Map<ResourceLocation, Animation> animations;

    private PlayerAnimResources() {}

    /** All animations, read from the classpath on first use. */
    public static Map<ResourceLocation, Animation> getAnimations() {
        // The stub reads the classpath once and keeps the map. The library fills its map on each
        // game resource reload instead, so there a resource pack reload changes the animations,
        // but here it does not.
        if (animations == null) animations = load();
        return animations;
    }

    public static boolean hasAnimation(ResourceLocation id) {
        return getAnimations().containsKey(id);
    }

    public static Animation getAnimation(ResourceLocation id) {
        return getAnimations().get(id);
    }

    private static Map<ResourceLocation, Animation> load() {
        Map<ResourceLocation, Animation> result = new LinkedHashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = PlayerAnimResources.class.getClassLoader();
        for (String file : files(loader)) {
            String namespace = file.substring(0, file.indexOf('/'));
            try (InputStream in = loader.getResourceAsStream("assets/" + file)) {
                if (in == null) continue;
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                AnimationLoader.read(json).forEach((name, animation) -> result.put(ResourceLocation.fromNamespaceAndPath(namespace, name), animation));
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Unreadable player animation assets/" + file, e);
            }
        }
        return result;
    }

    /** Paths below assets/ of every &lt;namespace&gt;/player_animations/*.json on the classpath. */
    private static List<String> files(ClassLoader loader) {
        List<String> found = new ArrayList<>();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    Path assets = Path.of(root.toURI());
                    try (Stream<Path> files = Files.walk(assets)) {
                        for (Path file : files.filter(Files::isRegularFile).toList())
                            add(found, assets.relativize(file).toString().replace('\\', '/'));
                    }
                } else if (root.getProtocol().equals("jar")) {
                    String jar = root.getPath().substring("file:".length(), root.getPath().indexOf('!'));
                    try (JarFile file = new JarFile(jar)) {
                        for (Enumeration<JarEntry> entries = file.entries(); entries.hasMoreElements(); ) {
                            String name = entries.nextElement().getName();
                            if (name.startsWith("assets/")) add(found, name.substring("assets/".length()));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not list player animations", e);
        }
        return found;
    }

    private static void add(List<String> found, String relative) {
        String[] parts = relative.split("/", 3);
        if (parts.length == 3 && parts[1].equals("player_animations") && parts[2].endsWith(".json")) found.add(relative);
    }
}
