// The stand-in host's start: loads the mod as NeoForge would, runs a server with one player at 20 ticks a second (with --client the client side too) and takes typed lines from standard input.
package host;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.util.profiling.InactiveProfiler;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class Launcher {
    private static final String EOF = new String("end of input");
    private static final long TICK_NANOS = 50_000_000L;

    private final boolean client;
    private final GameProfile profile;
    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    private ModLoader mod;
    private ClientSide clientSide;
    private MinecraftServer server;
    private ServerPlayer player;
    private Connection terminal;
    private int waitTicks;

    private Launcher(boolean client, String name) {
        this.client = client;
        this.profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    public static void main(String[] args) throws Exception {
        boolean client = false;
        String name = "Dev";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--client" -> client = true;
                case "--name" -> name = args[++i];
                default -> {
                    System.out.println("usage: host.Launcher [--client] [--name PLAYER]   (the game directory is the working directory)");
                    System.exit(args[i].equals("--help") ? 0 : 2);
                }
            }
        }
        Launcher launcher = new Launcher(client, name);
        launcher.start();
        launcher.run();
        launcher.stop();
        System.exit(0);
    }

    // Loading as NeoForge does it: mods are built, then registries, attributes, payloads and setup (the client's part last); then the server starts and the player joins.
    private void start() throws Exception {
        Dist dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        FMLEnvironment.dist = dist;
        BuiltInRegistries.bootStrap();
        NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.key(); // NeoForge's own registries exist before mods load
        if (client) clientSide = new ClientSide(profile);
        mod = ModLoader.load(dist);
        for (Registry<?> registry : registrationOrder()) ModLoader.post(mod.modBus, new RegisterEvent(registry.key(), registry));
        ModLoader.post(mod.modBus, new EntityAttributeCreationEvent());
        ModLoader.post(mod.modBus, new RegisterTicketControllersEvent());
        ModLoader.post(mod.modBus, new RegisterPayloadHandlersEvent());
        ModLoader.post(mod.modBus, new FMLCommonSetupEvent());
        if (client) clientSide.load(mod);
        ServerPlayer.setMessageSink(Launcher::show);
        server = client ? clientSide.makeServer("world") : new MinecraftServer(FMLPaths.GAMEDIR.get().resolve("world"), "world", true);
        server.getPlayerList().op(profile);
        startServer();
        player = client ? clientSide.join() : join();
        System.out.println("[host] " + profile.getName() + " joined " + player.level().dimension().location() + " at " + player.blockPosition().toShortString()
                + (client ? " (client side loaded)" : "") + "; levels: " + server.levelKeys().stream().map(k -> k.location().toString()).toList());
        usage();
    }

    // Built-in registries, each once; what items and blocks refer to (attributes, sounds, fluids, effects, blocks, entity types) comes first.
    private static List<Registry<?>> registrationOrder() {
        List<Registry<?>> all = new ArrayList<>();
        for (Map.Entry<? extends ResourceKey<?>, Registry<?>> e : BuiltInRegistries.REGISTRY.entrySet()) all.add(e.getValue());
        List<ResourceKey<?>> first = List.of(Registries.ATTRIBUTE, Registries.SOUND_EVENT, Registries.FLUID, Registries.BLOCK,
                Registries.MOB_EFFECT, Registries.ENTITY_TYPE, Registries.ITEM);
        all.sort((a, b) -> Integer.compare(rank(first, a), rank(first, b)));
        return all;
    }

    private static int rank(List<ResourceKey<?>> first, Registry<?> registry) {
        int i = first.indexOf(registry.key());
        return i < 0 ? first.size() : i;
    }

    // The server's data reload (the mod's listeners read its data files from the classpath), then the start events.
    private void startServer() {
        AddReloadListenerEvent reload = ModLoader.post(mod.gameBus, new AddReloadListenerEvent(server.registryAccess()));
        for (PreparableReloadListener listener : reload.getListeners()) {
            try {
                listener.reload(CompletableFuture::completedFuture, server.getResourceManager(), InactiveProfiler.INSTANCE,
                        InactiveProfiler.INSTANCE, Runnable::run, Runnable::run).join();
            } catch (Throwable t) {
                Failures.report("reload listener " + listener.getName(), t instanceof java.util.concurrent.CompletionException && t.getCause() != null ? t.getCause() : t);
            }
        }
        System.out.println("[host] " + reload.getListeners().size() + " reload listener(s) applied to the data on the classpath");
        lifecycle("ServerAboutToStart", () -> ServerLifecycleHooks.handleServerAboutToStart(server));
        lifecycle("ServerStarting", () -> ServerLifecycleHooks.handleServerStarting(server));
        lifecycle("ServerStarted", () -> ServerLifecycleHooks.handleServerStarted(server));
    }

    private static void lifecycle(String what, Runnable step) {
        try {
            step.run();
        } catch (Throwable t) {
            Failures.report(what, t);
        }
    }

    // The dedicated server's player: a connection whose far end is this terminal (titles are printed, the rest of what the server sends is not shown).
    private ServerPlayer join() {
        terminal = new Connection(PacketFlow.CLIENTBOUND);
        Connection serverEnd = new Connection(PacketFlow.SERVERBOUND);
        Connection.link(terminal, serverEnd);
        terminal.setListener(titlePrinter());
        ServerPlayer joining = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        server.getPlayerList().placeNewPlayer(serverEnd, joining, CommonListenerCookie.createInitial(profile, false));
        return joining;
    }

    // The terminal's packet listener: titles and subtitles are printed, other packets dropped.
    private static ClientGamePacketListener titlePrinter() {
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> "the player's terminal";
                };
            }
            if (args != null && args.length == 1) {
                if (args[0] instanceof ClientboundSetTitleTextPacket title) show("[title] " + title.text().getString());
                if (args[0] instanceof ClientboundSetSubtitleTextPacket subtitle) show("[subtitle] " + subtitle.text().getString());
            }
            return method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
        };
        return (ClientGamePacketListener) Proxy.newProxyInstance(Launcher.class.getClassLoader(), new Class<?>[] {ClientGamePacketListener.class}, handler);
    }

    // What a player is shown, one line each.
    static void show(String text) {
        System.out.println(text.replace("\r", "").replace("\n", " | "));
    }

    private void usage() {
        System.out.println("[host] type a line and press enter:");
        System.out.println("[host]   /<command>       runs the command as " + profile.getName() + " (what it sends back is printed)");
        System.out.println("[host]   <text>           says it in chat");
        System.out.println("[host]   !wait <ticks>    waits that many ticks (20 a second) before the next line");
        if (client) {
            System.out.println("[host]   !key <name>      presses the key mapping (e.g. key.jump, or the part after the last dot) for one tick");
            System.out.println("[host]   !keys            lists the key mappings");
            System.out.println("[host]   !screen <class>  opens the screen (class name, or the simple name of a mod class); !screen alone closes it");
        }
        System.out.println("[host]   end of input (Ctrl-D) stops the server");
    }

    // 20 ticks a second; one typed line before each tick (a !wait holds the next ones back).
    private void run() throws InterruptedException {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (Exception e) {
                Failures.report("reading standard input", e);
            }
            input.add(EOF);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        boolean stopping = false;
        while (!stopping) {
            if (waitTicks > 0) {
                waitTicks--;
            } else {
                String line = input.poll();
                if (line == EOF) stopping = true;
                else if (line != null) handle(line.strip());
            }
            tick();
            next += TICK_NANOS;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            else if (sleep < -2_000_000_000L) next = System.nanoTime();
        }
    }

    private void tick() {
        long deadline = System.nanoTime() + TICK_NANOS;
        try {
            server.tickServer(() -> System.nanoTime() < deadline);
        } catch (Throwable t) {
            Failures.report("server tick", t);
        }
        if (client) clientSide.tick();
    }

    private void handle(String line) {
        try {
            handleLine(line);
        } catch (Throwable t) {
            Failures.report("the line " + line, t);
        }
    }

    private void handleLine(String line) {
        if (line.isEmpty()) return;
        if (line.startsWith("/")) {
            if (client) clientSide.command(line.substring(1));
            else terminal.send(new ServerboundChatCommandPacket(line.substring(1)));
        } else if (line.startsWith("!") && !line.startsWith("!!")) {
            String[] parts = line.substring(1).split("\\s+", 2);
            String arg = parts.length > 1 ? parts[1].strip() : "";
            if (parts[0].equals("wait")) {
                try {
                    waitTicks = Integer.parseInt(arg);
                } catch (NumberFormatException e) {
                    System.out.println("[host] !wait takes a number of ticks");
                }
            } else if (!client) {
                System.out.println("[host] unknown line " + line + " (keys and screens need --client)");
            } else {
                clientSide.handle(parts[0], arg, mod);
            }
        } else {
            String text = line.startsWith("!!") ? line.substring(1) : line;
            if (client) clientSide.chat(text);
            else terminal.send(new ServerboundChatPacket(text));
        }
    }

    // End of input: the player leaves (the client first), then the server stops.
    private void stop() {
        if (client) clientSide.leave(player);
        lifecycle("player leaving", () -> server.getPlayerList().remove(player));
        lifecycle("ServerStopping", () -> ServerLifecycleHooks.handleServerStopping(server));
        lifecycle("stopping the server", server::stopServer);
        lifecycle("ServerStopped", () -> ServerLifecycleHooks.handleServerStopped(server));
        System.out.println("[host] server stopped");
        Failures.summary();
        System.out.flush();
    }
}
