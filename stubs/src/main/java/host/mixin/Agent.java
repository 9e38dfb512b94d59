// Stand-in for the part of NeoForge's loader that applies mods' mixins: a Java agent that boots the real Mixin library and hands every class it loads to Mixin's transformer.
package host.mixin;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/** {@code -javaagent:<jar with Premain-Class: host.mixin.Agent>[=client|server]} (default server). */
public final class Agent implements ClassFileTransformer {
    /** Mixin's own classes and what it uses while transforming are never its targets. */
    private static final String[] SKIP = {"java/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/", "com/llamalad7/mixinextras/",
            "host/mixin/", "org/slf4j/"};

    private final IMixinTransformer transformer;
    /** Each config's target class names (live views; Mixin fills them when it prepares the configs, on the first class). */
    private final List<Set<String>> targets = new ArrayList<>();

    private Agent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        String side = args == null || args.isBlank() ? "server" : args.trim();
        if (!side.equals("client") && !side.equals("server")) throw new IllegalArgumentException("host.mixin.Agent: side is client or server, not " + side);
        System.setProperty("mixin.service", Service.class.getName());
        // A mixin that can't apply is left out with a warning, the rest of its target's mixins still apply (see notes/loader.md).
        if (System.getProperty("mixin.env.ignoreRequired") == null) System.setProperty("mixin.env.ignoreRequired", "true");
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(side.equals("client") ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        for (String config : configs()) Mixins.addConfiguration(config);
        Agent agent = new Agent(Service.transformer());
        for (Config config : Mixins.getConfigs()) agent.targets.add(config.getConfig().getTargets());
        MixinExtrasBootstrap.init();
        // The mods are loaded: go on to the phase whose configs apply to the game's classes, as the real loader does.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(agent);
    }

    /** The mixin configs named by the [[mixins]] tables of every META-INF/neoforge.mods.toml on the class path. */
    static List<String> configs() throws Exception {
        List<String> configs = new ArrayList<>();
        for (URL toml : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8))) {
                String table = "";
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.strip();
                    if (line.startsWith("[")) table = line;
                    else if (table.equals("[[mixins]]") && line.startsWith("config") && line.indexOf('=') > 0) configs.add(quoted(line));
                }
            }
        }
        return configs;
    }

    private static String quoted(String line) {
        String value = line.substring(line.indexOf('=') + 1).strip();
        // Only a double-quoted value written on the same line as a key starting with config is
        // read, where FML parses the whole TOML file.
        return value.substring(1, value.indexOf('"', 1));
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || loader == ClassLoader.getPlatformClassLoader() || redefined != null || name == null) return null;
        for (String prefix : SKIP) if (name.startsWith(prefix)) return null;
        String dotted = name.replace('/', '.');
        // Only the mixins' targets go through Mixin (once it knows them): reading every class would add seconds to each start.
        boolean known = false, target = false;
        for (Set<String> names : targets) {
            known |= !names.isEmpty();
            target |= names.contains(dotted);
        }
        if (known && !target) return null;
        ClassLoader outer = Service.LOADER.get();
        Service.LOADER.set(loader);
        try {
            byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
            return out == bytes ? null : out;
        } catch (Throwable failure) {
            // The JVM would load the class unchanged without a word; say so (the real loader stops the game here).
            System.err.println("[mixin] " + dotted + " loads WITHOUT its mixins: " + failure);
            for (Throwable cause = failure.getCause(); cause != null; cause = cause.getCause()) System.err.println("[mixin]   caused by " + cause);
            return null;
        } finally {
            Service.LOADER.set(outer);
        }
    }
}
