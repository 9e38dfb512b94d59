// Stand-in for Minecraft's ResourceManager: the files under ROOT/NAMESPACE/PATH (ROOT "data" or "assets"), here read from the classpath.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    default Resource getResourceOrThrow(ResourceLocation location) throws java.io.FileNotFoundException {
        return getResource(location).orElseThrow(() -> new java.io.FileNotFoundException(location.toString()));
    }

    Set<String> getNamespaces();

    // Every file under ROOT/NAMESPACE/path/ whose location passes the filter, keyed by NAMESPACE:path/rest.
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    // The files of one root ("data" or "assets") as the class loader sees them, in directories and jars alike.
    class ClasspathResourceManager implements ResourceManager {
        private final ClassLoader loader;
        private final String root;

        public ClasspathResourceManager(ClassLoader loader, String root) {
            this.loader = loader;
            this.root = root;
        }

        @Override
        public Optional<Resource> getResource(ResourceLocation location) {
            String name = root + "/" + location.getNamespace() + "/" + location.getPath();
            URL url = loader.getResource(name);
            return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
        }

        @Override
        public Set<String> getNamespaces() {
            Set<String> namespaces = new TreeSet<>();
            for (String entry : entries()) {
                int slash = entry.indexOf('/');
                if (slash > 0) namespaces.add(entry.substring(0, slash));
            }
            return namespaces;
        }

        @Override
        public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
            Map<ResourceLocation, Resource> found = new TreeMap<>();
            for (String entry : entries()) {
                int slash = entry.indexOf('/');
                if (slash <= 0 || entry.endsWith("/")) continue;
                String namespace = entry.substring(0, slash), rest = entry.substring(slash + 1);
                if (!rest.startsWith(path + "/") || !ResourceLocation.isValidNamespace(namespace) || !ResourceLocation.isValidPath(rest)) continue;
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, rest);
                if (!filter.test(id)) continue;
                String name = root + "/" + entry;
                found.put(id, new Resource(() -> {
                    URL url = loader.getResource(name);
                    if (url == null) throw new IOException("Gone from the classpath: " + name);
                    return url.openStream();
                }));
            }
            return found;
        }

        // Paths below the root ("NAMESPACE/..."), from every classpath entry that has the root.
        private Set<String> entries() {
            Set<String> out = new TreeSet<>();
            try {
                Enumeration<URL> roots = loader.getResources(root);
                while (roots.hasMoreElements()) {
                    URL url = roots.nextElement();
                    // Unlike Minecraft's pack-based listing, only directory and jar classpath
                    // roots are read here; a root reached through any other URL protocol adds no
                    // entries.
                    if ("file".equals(url.getProtocol())) {
                        Path dir = Path.of(url.toURI());
                        try (Stream<Path> files = Files.walk(dir)) {
                            files.filter(Files::isRegularFile).forEach(f -> out.add(dir.relativize(f).toString().replace('\\', '/')));
                        }
                    } else if ("jar".equals(url.getProtocol())) {
                        JarURLConnection connection = (JarURLConnection) url.openConnection();
                        connection.setUseCaches(false);
                        try (JarFile jar = connection.getJarFile()) {
                            Enumeration<JarEntry> jarEntries = jar.entries();
                            while (jarEntries.hasMoreElements()) {
                                String name = jarEntries.nextElement().getName();
                                if (name.startsWith(root + "/") && !name.endsWith("/")) out.add(name.substring(root.length() + 1));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
            return out;
        }
    }
}
