// The stand-in game, started once per JVM as NeoForge would start it (the mod loaded, a server, optionally the client): its players, their typed lines and what they were shown, and ticks. The launcher and the tests drive it.
package host;

import com.mojang.authlib.GameProfile;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.util.profiling.InactiveProfiler;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class Game {
    private static Game instance;

    private final boolean client;
    private final boolean echo;
    private final Map<UUID, Session> sessions = new LinkedHashMap<>();
    private ModLoader mod;
    private ClientSide clientSide;
    private MinecraftServer server;
    private Session first;
    private boolean stopped;

    private Game(boolean client, boolean echo) {
        this.client = client;
        this.echo = echo;
    }

    // The game of this JVM, started on first use with the player Dev in a fresh world (client side too when the system
    // property host.client is true).
    public static synchronized Game get() {
        if (instance == null) {
            try {
                start(Boolean.getBoolean("host.client"), "Dev", false, java.nio.file.Files.createTempDirectory("arcana-world"));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return instance;
    }

    // Starts the game of this JVM with its first player and the world saved in the given folder; echo prints what players
    // are shown as it comes.
    static synchronized Game start(boolean client, String firstPlayer, boolean echo, java.nio.file.Path world) {
        if (instance != null) throw new IllegalStateException("the game of this JVM is already started");
        instance = new Game(client, echo);
        instance.load(firstPlayer, world);
        return instance;
    }

    // Loading as NeoForge does it: mods are built, then registries, attributes, payloads and setup (the client's part last);
    // then the server starts and the first player joins.
    private void load(String firstPlayer, java.nio.file.Path world) {
        Dist dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        FMLEnvironment.dist = dist;
        BuiltInRegistries.bootStrap();
        NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.key(); // NeoForge's own registries exist before mods load
        GameProfile profile = profile(firstPlayer);
        if (client) clientSide = new ClientSide(profile);
        try {
            mod = ModLoader.load(dist);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        for (Registry<?> registry : registrationOrder()) ModLoader.post(mod.modBus, new RegisterEvent(registry.key(), registry));
        ModLoader.post(mod.modBus, new EntityAttributeCreationEvent());
        ModLoader.post(mod.modBus, new RegisterTicketControllersEvent());
        ModLoader.post(mod.modBus, new RegisterPayloadHandlersEvent());
        runEnqueuedWork(ModLoader.post(mod.modBus, new FMLCommonSetupEvent()));
        if (client) clientSide.load(mod);
        // What the server shows a player; the client's own player is shown it by its client's chat.
        ServerPlayer.setMessageSink((player, message, overlay) -> session(player).filter(s -> s.terminal != null)
                .ifPresent(s -> s.shown(message, overlay ? "[action bar] " : "")));
        NetworkRegistry.setClientboundObserver((player, payload) -> session(player).ifPresent(s -> s.payloads.add(payload)));
        server = client ? clientSide.makeServer(world) : new MinecraftServer(world, "world", true);
        // The first player is made an operator, so its commands pass permission checks that a
        // fresh dedicated server would refuse to a joining player.
        server.getPlayerList().op(profile);
        startServer();
        first = client ? clientSide.join(this, profile) : join(firstPlayer);
    }

    // Built-in registries, each once; what items and blocks refer to (attributes, sounds, fluids, effects, blocks, entity types) comes first.
    private static List<Registry<?>> registrationOrder() {
        List<Registry<?>> all = new ArrayList<>();
        for (Map.Entry<? extends ResourceKey<?>, Registry<?>> e : BuiltInRegistries.REGISTRY.entrySet()) all.add(e.getValue());
        List<ResourceKey<?>> firsts = List.of(Registries.ATTRIBUTE, Registries.SOUND_EVENT, Registries.FLUID, Registries.BLOCK,
                Registries.MOB_EFFECT, Registries.ENTITY_TYPE, Registries.ITEM);
        all.sort((a, b) -> Integer.compare(rank(firsts, a), rank(firsts, b)));
        return all;
    }

    private static int rank(List<ResourceKey<?>> firsts, Registry<?> registry) {
        int i = firsts.indexOf(registry.key());
        return i < 0 ? firsts.size() : i;
    }

    // FML runs what a setup event's listeners queued once every listener has seen it; what fails is reported.
    static void runEnqueuedWork(ParallelDispatchEvent event) {
        for (Throwable failure : event.runEnqueuedWork()) Failures.report(event.getClass().getSimpleName() + " enqueued work", failure);
    }

    // The server's data reload from the classpath, as the server's resources are loaded: its own listeners (advancements),
    // then those added in AddReloadListenerEvent (NeoForge's and the mod's); then the start events.
    private void startServer() {
        AddReloadListenerEvent reload = ModLoader.post(mod.gameBus, new AddReloadListenerEvent(server.registryAccess()));
        List<PreparableReloadListener> listeners = new ArrayList<>();
        listeners.add(server.getAdvancements());
        listeners.addAll(reload.getListeners());
        for (PreparableReloadListener listener : listeners) {
            try {
                // Each listener's preparation and application run on the calling thread and are
                // joined one listener at a time, whereas the real server starts all listeners
                // together, with preparation on background threads and a barrier before applying.
                listener.reload(CompletableFuture::completedFuture, server.getResourceManager(), InactiveProfiler.INSTANCE,
                        InactiveProfiler.INSTANCE, Runnable::run, Runnable::run).join();
            } catch (Throwable t) {
                Failures.report("reload listener " + listener.getName(), t instanceof CompletionException && t.getCause() != null ? t.getCause() : t);
            }
        }
        if (echo) System.out.println("[host] " + listeners.size() + " reload listener(s) applied to the data on the classpath");
        step("ServerAboutToStart", () -> ServerLifecycleHooks.handleServerAboutToStart(server));
        step("ServerStarting", () -> ServerLifecycleHooks.handleServerStarting(server));
        step("ServerStarted", () -> ServerLifecycleHooks.handleServerStarted(server));
    }

    private static void step(String what, Runnable step) {
        try {
            step.run();
        } catch (Throwable t) {
            Failures.report(what, t);
        }
    }

    static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    private java.util.Optional<Session> session(ServerPlayer player) {
        return java.util.Optional.ofNullable(sessions.get(player.getUUID()));
    }

    public boolean client() {
        return client;
    }

    public MinecraftServer server() {
        return server;
    }

    // The client (null unless the client side runs).
    public Minecraft minecraft() {
        return client ? Minecraft.getInstance() : null;
    }

    // The first player (with the client side, the client's own).
    public Session player() {
        return first;
    }

    // One more player joins (PlayerLoggedInEvent, EntityJoinLevelEvent): a connection whose far end keeps what it is shown.
    public Session join(String name) {
        GameProfile profile = profile(name);
        if (sessions.containsKey(profile.getId())) throw new IllegalArgumentException(name + " has already joined");
        Connection terminal = new Connection(PacketFlow.CLIENTBOUND);
        Connection serverEnd = new Connection(PacketFlow.SERVERBOUND);
        Connection.link(terminal, serverEnd);
        Session session = new Session(profile, terminal);
        terminal.setListener(titles(session));
        sessions.put(profile.getId(), session);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        server.getPlayerList().placeNewPlayer(serverEnd, player, CommonListenerCookie.createInitial(profile, false));
        return session;
    }

    // The client's own player, joined by the client (ClientSide).
    Session clientSession(GameProfile profile) {
        Session session = new Session(profile, null);
        sessions.put(profile.getId(), session);
        return session;
    }

    // A terminal's packet listener: titles, subtitles and opened menus are kept, other packets dropped.
    private static ClientGamePacketListener titles(Session session) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> "terminal of " + session.name();
                };
            }
            if (args != null && args.length == 1) {
                if (args[0] instanceof ClientboundSetTitleTextPacket title) session.shown(title.text(), "[title] ");
                if (args[0] instanceof ClientboundSetSubtitleTextPacket subtitle) session.shown(subtitle.text(), "[subtitle] ");
                if (args[0] instanceof ClientboundOpenScreenPacket open) session.shown(menuLine(session.player().containerMenu, open.title()));
            }
            return method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
        };
        return (ClientGamePacketListener) Proxy.newProxyInstance(Game.class.getClassLoader(), new Class<?>[] {ClientGamePacketListener.class}, handler);
    }

    // The line shown when the server opens a menu for a player.
    static String menuLine(AbstractContainerMenu menu, Component title) {
        return "[menu] " + menu.getClass().getName() + " \"" + title.getString() + "\"";
    }

    // The joined player of that name, or null.
    private Session named(String name) {
        return sessions.values().stream().filter(s -> s.name().equals(name)).findFirst().orElse(null);
    }

    // n ticks, one after the other without waiting: the server's, then (with the client side) the client's.
    public void tick(int n) {
        for (int i = 0; i < n && !stopped; i++) {
            try {
                // The supplier always reports time left, so work the real server would put off to
                // a later tick in a busy tick is done in this one.
                server.tickServer(() -> true);
            } catch (Throwable t) {
                Failures.report("server tick", t);
            }
            if (client) clientSide.tick(first);
        }
    }

    // Every player leaves (the client first), then the server stops.
    public void stop() {
        if (stopped) return;
        for (Session session : List.copyOf(sessions.values())) session.leave();
        step("ServerStopping", () -> ServerLifecycleHooks.handleServerStopping(server));
        step("stopping the server", server::stopServer);
        step("ServerStopped", () -> ServerLifecycleHooks.handleServerStopped(server));
        stopped = true;
    }

    // A joined player: its typed lines and what it was shown.
    public final class Session {
        private final GameProfile profile;
        private final Connection terminal;
        private final List<String> messages = new ArrayList<>();
        private final List<Component> components = new ArrayList<>();
        private final List<CustomPacketPayload> payloads = new ArrayList<>();

        private Session(GameProfile profile, Connection terminal) {
            this.profile = profile;
            this.terminal = terminal;
        }

        public String name() {
            return profile.getName();
        }

        public ServerPlayer player() {
            return server.getPlayerList().getPlayer(profile.getId());
        }

        // What it was shown (system, command and chat messages, action bar, titles, screens), one line each, in order.
        public List<String> messages() {
            return List.copyOf(messages);
        }

        // The Components behind the server's messages and titles to it, in order (their keys and arguments, where the
        // text shows only a key).
        public List<Component> components() {
            return List.copyOf(components);
        }

        // The payloads sent to it.
        public List<CustomPacketPayload> payloads() {
            return List.copyOf(payloads);
        }

        public void clearMessages() {
            messages.clear();
            components.clear();
            payloads.clear();
        }

        private void shown(Component message, String mark) {
            components.add(message);
            shown(mark + message.getString());
        }

        void shown(String text) {
            String line = text.replace("\r", "").replace("\n", " | ");
            messages.add(line);
            if (echo) System.out.println(first == null || this == first ? line : name() + ": " + line);
        }

        // A typed line: /command, !wait <ticks>, !respawn, !join/!as/!leave (other players), !button <n>, !shift <slot>, !slot <n>, for a
        // player with no client !use and !attack, for the client's !key <name>, !keys, !screen [class], !config <modid>,
        // !look <yaw> <pitch>, !tab <tab id>; anything else is chat (!! for a leading !).
        public void line(String line) {
            line = line.strip();
            try {
                if (line.isEmpty()) return;
                if (line.startsWith("/")) command(line.substring(1));
                else if (line.startsWith("!") && !line.startsWith("!!")) special(line);
                else chat(line.startsWith("!!") ? line.substring(1) : line);
            } catch (Throwable t) {
                Failures.report(name() + "'s line " + line, t);
            }
        }

        // A left click on a block as the client sends it (START_DESTROY_BLOCK): the server's game mode posts NeoForge's
        // LeftClickBlock and, unless it is cancelled, breaks the block in creative or when one tick's progress does it.
        public void leftClick(BlockPos pos, Direction face) {
            blockAction(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, face);
        }

        // The held click let go (STOP_DESTROY_BLOCK): the block breaks if the ticks since leftClick were enough.
        public void stopBreaking(BlockPos pos, Direction face) {
            blockAction(ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, pos, face);
        }

        // A right click with the main hand on the face of a block, at the face's centre, as the client sends it
        // (ServerboundUseItemOnPacket): NeoForge's RightClickBlock, then the block or the held item is used.
        public void useOn(BlockPos pos, Direction face) {
            Vec3 at = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
            send(new ServerboundUseItemOnPacket(InteractionHand.MAIN_HAND, new BlockHitResult(at, face, pos, false)));
        }

        // A right click with the main hand's item in the air, as the client sends it (ServerboundUseItemPacket): NeoForge's
        // RightClickItem, then the item's use.
        public void use() {
            send(new ServerboundUseItemPacket(InteractionHand.MAIN_HAND, player().getYRot(), player().getXRot()));
        }

        // A right click with the main hand on an entity's middle, as the client sends it when the use of the point passes
        // (ServerboundInteractPacket at the point, then plain): NeoForge's EntityInteractSpecific, then EntityInteract and the
        // entity's and the held item's interaction.
        public void useOn(Entity target) {
            boolean sneaking = player().isShiftKeyDown();
            send(ServerboundInteractPacket.createInteractionPacket(target, sneaking, InteractionHand.MAIN_HAND, new Vec3(0.0, target.getBbHeight() / 2.0, 0.0)));
            send(ServerboundInteractPacket.createInteractionPacket(target, sneaking, InteractionHand.MAIN_HAND));
        }

        // An attack on an entity, as the client sends it (ServerboundInteractPacket): NeoForge's AttackEntityEvent, then the hit.
        public void attack(Entity target) {
            send(ServerboundInteractPacket.createAttackPacket(target, player().isShiftKeyDown()));
        }

        private void blockAction(ServerboundPlayerActionPacket.Action action, BlockPos pos, Direction face) {
            send(new ServerboundPlayerActionPacket(action, pos, face));
        }

        private void send(Packet<?> packet) {
            if (terminal != null) terminal.send(packet);
            else Minecraft.getInstance().getConnection().send(packet);
        }

        private void command(String command) {
            if (terminal != null) terminal.send(new ServerboundChatCommandPacket(command));
            else clientSide.command(command);
        }

        private void chat(String text) {
            if (terminal != null) terminal.send(new ServerboundChatPacket(text));
            else clientSide.chat(text);
        }

        private void special(String line) {
            String[] parts = line.substring(1).split("\\s+", 2);
            String arg = parts.length > 1 ? parts[1].strip() : "";
            if (parts[0].equals("wait")) {
                tick(Integer.parseInt(arg));
            } else if (parts[0].equals("respawn")) {
                respawn();
            } else if (parts[0].equals("join") || parts[0].equals("as") || parts[0].equals("leave")) {
                players(parts[0], arg);
            } else if (parts[0].equals("button")) {
                send(new ServerboundContainerButtonClickPacket(player().containerMenu.containerId, Integer.parseInt(arg)));
            } else if (parts[0].equals("shift")) {
                shiftClick(Integer.parseInt(arg));
            } else if (parts[0].equals("slot")) {
                // The hotbar's number key: slot n (1 to 9) is held, as the client tells the server.
                int slot = Integer.parseInt(arg) - 1;
                if (terminal == null) Minecraft.getInstance().player.getInventory().selected = slot;
                send(new net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket(slot));
            } else if (terminal != null && (parts[0].equals("use") || parts[0].equals("attack"))) {
                hand(parts[0].equals("use"), arg);
            } else if (terminal != null) {
                System.out.println("[host] unknown line " + line + " (keys and screens are the client's player's, with the client side)");
            } else {
                clientSide.handle(parts[0], arg, mod);
            }
        }

        // !join <name> brings another player in (server side only), !as <name> <line> types the line as that player, !leave <name> takes them out.
        private void players(String verb, String arg) {
            String[] words = arg.split("\\s+", 2);
            Session other = named(words[0]);
            if (verb.equals("join")) {
                if (other == null) join(words[0]);
                System.out.println("[host] " + words[0] + (other == null ? " joined" : " has already joined"));
            } else if (other == null) {
                System.out.println("[host] no player " + words[0] + " (!join " + words[0] + " brings one in)");
            } else if (verb.equals("as")) {
                other.line(words.length > 1 ? words[1] : "");
            } else {
                other.leave();
                System.out.println("[host] " + words[0] + " left");
            }
        }

        // A shift-click on a slot of the open menu, as the server does it for the client's click: the stack moves (quickMoveStack).
        private void shiftClick(int slot) {
            ServerPlayer player = player();
            // Unlike the server's handling of a click packet, this skips the check of the menu's
            // id and state and the stillValid test, so it also acts on a menu the player could no
            // longer use.
            player.containerMenu.clicked(slot, 0, ClickType.QUICK_MOVE, player);
            player.containerMenu.broadcastChanges();
        }

        // !use alone: the held item in the air; !use or !attack <x> <y> <z> [face]: on that block's face (up when left out);
        // else on the entity the words name (see entity).
        private void hand(boolean use, String arg) {
            String[] words = arg.isEmpty() ? new String[0] : arg.split("\\s+");
            if (words.length == 0) {
                if (use) use();
                else System.out.println("[host] !attack takes <x> <y> <z> [face] or an entity");
                return;
            }
            if (words.length == 3 || words.length == 4) {
                try {
                    BlockPos pos = new BlockPos(Integer.parseInt(words[0]), Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                    Direction face = words.length == 4 ? Direction.valueOf(words[3].toUpperCase(java.util.Locale.ROOT)) : Direction.UP;
                    if (use) useOn(pos, face);
                    else leftClick(pos, face);
                    return;
                } catch (IllegalArgumentException notABlock) {
                    // not x y z [face]: an entity's name
                }
            }
            Entity target = entity(arg);
            if (target == null) System.out.println("[host] no entity " + arg + " in " + name() + "'s level (give its id, name or type)");
            else if (use) useOn(target);
            else attack(target);
        }

        // An entity of the player's level by its id, else the nearest other one whose name or type (minecraft:zombie, zombie) is the given one.
        private Entity entity(String name) {
            ServerPlayer self = player();
            if (name.matches("\\d+")) return self.serverLevel().getEntity(Integer.parseInt(name));
            Entity nearest = null;
            for (Entity e : self.serverLevel().getAllEntities()) {
                net.minecraft.resources.ResourceLocation type = net.minecraft.world.entity.EntityType.getKey(e.getType());
                boolean named = e.getName().getString().equalsIgnoreCase(name) || type.toString().equals(name) || type.getPath().equals(name);
                if (e != self && named && (nearest == null || e.distanceToSqr(self) < nearest.distanceToSqr(self))) nearest = e;
            }
            return nearest;
        }

        // The death screen's respawn: the server makes the player anew at its respawn point (player() is then the new one).
        private void respawn() {
            ServerPlayer player = player();
            if (player == null || !(player.isDeadOrDying() || player.isRemoved())) {
                System.out.println("[host] " + name() + " is alive: nothing to respawn");
                return;
            }
            server.getPlayerList().respawn(player, false, net.minecraft.world.entity.Entity.RemovalReason.KILLED);
        }

        // The player quits: its client leaves first, if it has one; then the server drops it (PlayerLoggedOutEvent).
        public void leave() {
            if (!sessions.containsValue(this)) return;
            ServerPlayer player = player();
            if (terminal == null) clientSide.leave(player);
            if (player != null) step(name() + " leaving", () -> server.getPlayerList().remove(player));
            sessions.remove(profile.getId());
        }
    }
}
