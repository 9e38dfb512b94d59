// Stand-in for the loader's Mixin service: class bytes and classes from the class path, the side set by the agent, the transformer Mixin offers.
package host.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    /** The loader of the class being transformed on this thread (bytes are looked up there first). */
    static final ThreadLocal<ClassLoader> LOADER = new ThreadLocal<>();
    private IMixinTransformerFactory factory;

    static IMixinTransformer transformer() {
        return ((Service) MixinService.getService()).factory.createTransformer();
    }

    private static ClassLoader loader() {
        ClassLoader loader = LOADER.get();
        return loader != null ? loader : ClassLoader.getSystemClassLoader();
    }

    @Override public String getName() { return "arcana stand-in host"; }
    /**
     * Always valid in this stub, while Mixin's own ModLauncher service reports itself valid only
     * when ModLauncher's launcher can be reached.
     */
    @Override public boolean isValid() { return true; }
    @Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_22; }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory f) factory = f;
        super.offer(internal);
    }

    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public List<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }

    @Override
    public InputStream getResourceAsStream(String name) {
        InputStream in = loader().getResourceAsStream(name);
        return in != null ? in : ClassLoader.getSystemResourceAsStream(name);
    }

    @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, loader()); }
    @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, loader()); }
    @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, loader()); }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    /**
     * runTransformers is ignored here, so the node is always parsed from the raw bytes on the
     * class path. A loader's real provider runs its class transformers first when that flag is
     * true.
     */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        String path = name.replace('.', '/') + ".class";
        try (InputStream in = getResourceAsStream(path)) {
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, readerFlags);
            return node;
        }
    }

    @Override
    protected ILogger createLogger(String name) {
        return new Log(name);
    }

    /** Mixin's messages through slf4j (standard error with slf4j-simple), never standard output, which is the player's. */
    private static final class Log extends LoggerAdapterAbstract {
        private final org.slf4j.Logger log;

        Log(String name) {
            super(name);
            log = org.slf4j.LoggerFactory.getLogger(name);
        }

        private static org.slf4j.event.Level of(Level level) {
            return switch (level) {
                case FATAL, ERROR -> org.slf4j.event.Level.ERROR;
                case WARN -> org.slf4j.event.Level.WARN;
                case INFO -> org.slf4j.event.Level.INFO;
                case DEBUG -> org.slf4j.event.Level.DEBUG;
                case TRACE -> org.slf4j.event.Level.TRACE;
            };
        }

        @Override public String getType() { return "slf4j"; }
        @Override public void catching(Level level, Throwable t) { log.atLevel(of(level)).setCause(t).log("Catching"); }
        @Override public void log(Level level, String message, Object... params) { log.atLevel(of(level)).log(message, params); }
        @Override public void log(Level level, String message, Throwable t) { log.atLevel(of(level)).setCause(t).log(message); }
        @Override public <T extends Throwable> T throwing(T t) { log.atLevel(org.slf4j.event.Level.WARN).setCause(t).log("Throwing"); return t; }
    }
}
