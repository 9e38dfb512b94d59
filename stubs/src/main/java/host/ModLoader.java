// The stand-in host's mod loading, FML's part: finds the mod's @Mod and @EventBusSubscriber classes in its classpath entry, builds its container and registers its listeners.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.NeoForge;

final class ModLoader {
    private static final String MOD_PACKAGE = "dev/arcana";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_ANNOTATION = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    final Dist dist;
    final ModContainer container;
    final IEventBus modBus;
    final IEventBus gameBus = NeoForge.EVENT_BUS;
    // Every class of the mod's classpath entry by simple name (for typed lines that name a class).
    final Map<String, List<String>> classesBySimpleName = new TreeMap<>();
    private int modClasses, subscribers, modBusListeners, gameBusListeners, unloadable;

    private ModLoader(Dist dist, ModContainer container) {
        this.dist = dist;
        this.container = container;
        this.modBus = container.getEventBus();
    }

    // Reads the mod's metadata, adds its container to the mod list, then constructs its @Mod classes and registers its subscribers.
    static ModLoader load(Dist dist) throws IOException {
        ClassLoader loader = ModLoader.class.getClassLoader();
        List<Path> roots = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources(MOD_PACKAGE))) roots.add(rootOf(url));
        // The mod file is the entry that also holds its metadata (not, say, a test classes folder with the same package).
        List<Path> withMetadata = roots.stream().filter(root -> Files.exists(root.resolve("META-INF/neoforge.mods.toml"))).toList();
        if (!withMetadata.isEmpty()) roots = withMetadata;
        if (roots.isEmpty()) Failures.report("finding the mod", new IllegalStateException("no " + MOD_PACKAGE + " on the classpath: none of the mod's classes are built"));
        List<String> mods = new ArrayList<>(), subscriberClasses = new ArrayList<>();
        Map<String, List<String>> bySimpleName = new TreeMap<>();
        for (Path root : roots) {
            List<Path> classFiles;
            try (Stream<Path> files = Files.walk(root)) {
                classFiles = files.filter(p -> p.toString().endsWith(".class")).toList();
            }
            for (Path file : classFiles) {
                String name = root.relativize(file).toString().replace('\\', '/').replace('/', '.').replaceAll("\\.class$", "");
                String simple = name.substring(Math.max(name.lastIndexOf('.'), name.lastIndexOf('$')) + 1);
                bySimpleName.computeIfAbsent(simple, k -> new ArrayList<>()).add(name);
                String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                // FML finds @Mod and @EventBusSubscriber classes from its annotation scan data,
                // while this stub searches each class file's raw bytes for the annotation
                // descriptor, so a class whose bytes hold that text for any other reason is also
                // loaded and checked.
                if (bytes.contains(MOD_ANNOTATION)) mods.add(name);
                if (bytes.contains(SUBSCRIBER_ANNOTATION)) subscriberClasses.add(name);
            }
        }
        String[] info = modInfo(loader);
        ModContainer container = new ModContainer(info[0], info[1]);
        ModList.get().add(container);
        ModLoader mod = new ModLoader(dist, container);
        mod.classesBySimpleName.putAll(bySimpleName);
        for (String name : mods) mod.construct(name, loader);
        for (String name : subscriberClasses) mod.subscribe(name, loader);
        System.out.println("[host] mod " + info[0] + " (" + info[1] + ") loaded for " + dist + ": " + mod.modClasses + " @Mod class(es), "
                + mod.subscribers + " subscriber classes, " + mod.modBusListeners + " listeners on the mod bus, " + mod.gameBusListeners
                + " on the game bus" + (mod.unloadable > 0 ? "; " + mod.unloadable + " classes could not be loaded (reported)" : ""));
        return mod;
    }

    // The classpath entry (a directory or a jar) that holds the mod's package.
    private static Path rootOf(URL url) throws IOException {
        String text = url.toString();
        if (text.startsWith("jar:")) {
            URI jar = URI.create(text.substring(0, text.indexOf("!/")));
            try {
                return FileSystems.newFileSystem(jar, Map.of()).getPath("/");
            } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                return FileSystems.getFileSystem(jar).getPath("/");
            }
        }
        Path dir = Path.of(URI.create(text));
        for (int i = 0; i < MOD_PACKAGE.split("/").length; i++) dir = dir.getParent();
        return dir;
    }

    // Mod id and display name from the [[mods]] table of META-INF/neoforge.mods.toml (the mod's own metadata).
    private static String[] modInfo(ClassLoader loader) throws IOException {
        // Without a META-INF/neoforge.mods.toml, FML does not load the file as a mod, while this
        // stub still loads it under these fallback id and name values.
        String id = "arcana", name = "arcana";
        try (InputStream in = loader.getResourceAsStream("META-INF/neoforge.mods.toml")) {
            if (in == null) {
                System.out.println("[host] no META-INF/neoforge.mods.toml on the classpath; mod id " + id);
                return new String[] {id, name};
            }
            String toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            int mods = toml.indexOf("[[mods]]");
            // Unlike FML's full TOML parser, only the text between [[mods]] and the next line that
            // opens a table is searched, and only for double-quoted single-line modId and
            // displayName values.
            String table = mods < 0 ? toml : toml.substring(mods + 8).split("\\n\\s*\\[")[0];
            Matcher m = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]*)\"").matcher(table);
            if (m.find()) id = name = m.group(1);
            m = Pattern.compile("(?m)^\\s*displayName\\s*=\\s*\"([^\"]*)\"").matcher(table);
            if (m.find()) name = m.group(1);
        }
        return new String[] {id, name};
    }

    private Class<?> load(String name, ClassLoader loader) {
        try {
            return Class.forName(name, false, loader);
        } catch (Throwable t) {
            unloadable++;
            Failures.report("loading class " + name, t);
            return null;
        }
    }

    // Builds an @Mod class for this side with the arguments FML hands its constructor (the mod bus, the container, the side), in the order it declares them.
    private void construct(String name, ClassLoader loader) {
        Class<?> type = load(name, loader);
        if (type == null) return;
        Mod mod = type.getAnnotation(Mod.class);
        if (mod == null || !Arrays.asList(mod.dist()).contains(dist)) return;
        try {
            for (Constructor<?> constructor : type.getDeclaredConstructors()) {
                Object[] args = new Object[constructor.getParameterCount()];
                Class<?>[] params = constructor.getParameterTypes();
                boolean fits = true;
                for (int i = 0; i < params.length; i++) {
                    if (params[i] == IEventBus.class) args[i] = modBus;
                    else if (params[i].isAssignableFrom(ModContainer.class)) args[i] = container;
                    else if (params[i] == Dist.class) args[i] = dist;
                    else fits = false;
                }
                if (!fits) continue;
                constructor.setAccessible(true);
                constructor.newInstance(args);
                modClasses++;
                return;
            }
            // When FML finds no constructor it can fill, it fails the mod's loading, while this
            // stub only reports the problem, leaves the class unbuilt and goes on to the next
            // class.
            Failures.report("constructing " + name, new IllegalStateException("no constructor taking only IEventBus, ModContainer, Dist"));
        } catch (InvocationTargetException e) {
            Failures.report("constructing " + name, e.getCause());
        } catch (Throwable t) {
            Failures.report("constructing " + name, t);
        }
    }

    // Registers each static @SubscribeEvent method of a subscriber class for this side, one listener per method.
    private void subscribe(String name, ClassLoader loader) {
        Class<?> type = load(name, loader);
        if (type == null) return;
        EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
        if (subscriber == null || !Arrays.asList(subscriber.value()).contains(dist)) return;
        Method[] methods;
        try {
            methods = type.getDeclaredMethods();
        } catch (Throwable t) {
            unloadable++;
            Failures.report("reading the listeners of " + name, t);
            return;
        }
        subscribers++;
        for (Method method : methods) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            if (annotation == null) continue;
            String where = name + "." + method.getName();
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                Failures.report("registering " + where, new IllegalArgumentException("an @EventBusSubscriber listener must be static and take one event"));
                continue;
            }
            try {
                listen(method.getParameterTypes()[0].asSubclass(Event.class), method, annotation, where);
            } catch (Throwable t) {
                Failures.report("registering " + where, t);
            }
        }
    }

    // Mod-bus events (IModBusEvent) go to the mod's bus, the rest to NeoForge's; a listener that throws is reported and the event goes on.
    private <T extends Event> void listen(Class<T> eventType, Method method, SubscribeEvent annotation, String where) {
        boolean onModBus = IModBusEvent.class.isAssignableFrom(eventType);
        method.setAccessible(true);
        (onModBus ? modBus : gameBus).addListener(annotation.priority(), annotation.receiveCanceled(), eventType, event -> {
            try {
                method.invoke(null, event);
            } catch (InvocationTargetException e) {
                Failures.report(where + " on " + eventName(event), e.getCause());
            } catch (Throwable t) {
                Failures.report(where + " on " + eventName(event), t);
            }
        });
        if (onModBus) modBusListeners++;
        else gameBusListeners++;
    }

    private static String eventName(Event event) {
        String name = event.getClass().getName();
        return name.substring(name.lastIndexOf('.') + 1).replace('$', '.');
    }

    // Posts an event; what escapes the listeners (e.g. from a listener the mod added itself) is reported.
    static <T extends Event> T post(IEventBus bus, T event) {
        // Unlike IEventBus.post, which lets an exception from a listener reach its caller, this
        // method catches and reports it and always returns the event.
        try {
            bus.post(event);
        } catch (Throwable t) {
            Failures.report("posting " + event.getClass().getName(), t);
        }
        return event;
    }
}
