// Stand-in for Photon's FXHelper: loads effects from assets/<namespace>/fx/<path>.fx (compressed NBT) on the classpath, with a cache.
package com.lowdragmc.photon.client.fx;

import com.lowdragmc.lowdraglib2.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public final class FXHelper {
    private static final Map<ResourceLocation, FX> CACHE = new HashMap<>();

    private FXHelper() {}

    public static FX getFX(ResourceLocation location) {
        return getFX(location, true);
    }

    /** The effect at the location, or null; without the cache it is read again from the resources. */
    public static FX getFX(ResourceLocation location, boolean useCache) {
        if (useCache && CACHE.containsKey(location)) return CACHE.get(location);
        FX fx = load(location);
        if (fx != null) CACHE.put(location, fx);
        return fx;
    }

    public static void clearCache() {
        CACHE.clear();
    }

    /** Every effect file found under assets/&lt;namespace&gt;/fx/ on the classpath. */
    public static List<ResourceLocation> listAllFX() {
        List<ResourceLocation> found = new ArrayList<>();
        try {
            Enumeration<URL> roots = loader().getResources("assets");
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
            throw new IllegalStateException("Could not list Photon effects", e);
        }
        return found;
    }

    private static void add(List<ResourceLocation> found, String relative) {
        String[] parts = relative.split("/fx/", 2);
        if (parts.length == 2 && !parts[0].contains("/") && parts[1].endsWith(".fx"))
            found.add(ResourceLocation.fromNamespaceAndPath(parts[0], parts[1].substring(0, parts[1].length() - 3)));
    }

    private static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : FXHelper.class.getClassLoader();
    }

    private static FX load(ResourceLocation location) {
        String path = "assets/" + location.getNamespace() + "/fx/" + location.getPath() + ".fx";
        try (InputStream in = loader().getResourceAsStream(path)) {
            if (in == null) return null;
            CompoundTag tag = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
            FX fx = new FX();
            fx.setFxLocation(location);
            fx.deserializeNBT(Platform.getFrozenRegistry(), tag);
            return fx;
        } catch (IOException e) {
            throw new IllegalStateException("Could not read Photon effect " + location, e);
        }
    }
}
