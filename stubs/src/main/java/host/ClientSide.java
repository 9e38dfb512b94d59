// The stand-in host's client side (--client): the game client beside its integrated server, ticked with it, and the typed lines that press key mappings and open screens.
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.ClientCommandHandler;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

final class ClientSide {
    private final Minecraft minecraft;
    private final GameProfile profile;
    private ModLoader mod;
    private InputConstants.Key pressed;
    private int held;
    private Screen shown;

    ClientSide(GameProfile profile) {
        this.profile = profile;
        this.minecraft = new Minecraft(FMLPaths.GAMEDIR.get(), profile, 854, 480);
    }

    // The client's loading: FMLClientSetupEvent, what Minecraft takes in from mods (key mappings, menu screens, renderers, HUD layers...), client extensions.
    void load(ModLoader mod) {
        this.mod = mod;
        Game.runEnqueuedWork(ModLoader.post(mod.modBus, new FMLClientSetupEvent()));
        try {
            minecraft.registerModContent(mod.modBus);
        } catch (Throwable t) {
            Failures.report("the client's registration events", t);
        }
        ModLoader.post(mod.modBus, new RegisterClientExtensionsEvent());
    }

    // The integrated server for the world saved in the folder, made before the player joins it.
    MinecraftServer makeServer(java.nio.file.Path world) {
        IntegratedServer server = new IntegratedServer(minecraft, world, world.getFileName().toString());
        minecraft.setSingleplayerServer(server);
        return server;
    }

    // The client joins its server (the payload link is made there, before the login); what the HUD shows goes to the
    // player's session; the client's commands are built.
    Game.Session join(Game game, GameProfile profile) {
        Game.Session session = game.clientSession(profile);
        Gui.setMessageSink(session::shown);
        minecraft.joinSingleplayerServer(profile);
        ClientCommandHandler.init();
        buildCreativeTabs();
        return session;
    }

    // The creative tabs' contents, built as the client builds them on joining: each tab's own items, then NeoForge's
    // BuildCreativeModeTabContentsEvent on the mod bus adds to or takes from them (the operator items tab option is off).
    private void buildCreativeTabs() {
        var parameters = new CreativeModeTab.ItemDisplayParameters(false, minecraft.level.registryAccess());
        for (var entry : BuiltInRegistries.CREATIVE_MODE_TAB.entrySet()) {
            CreativeModeTab tab = entry.getValue();
            tab.buildContents(parameters, (items, search) -> ModLoader.post(mod.modBus,
                    new BuildCreativeModeTabContentsEvent(tab, entry.getKey(), parameters, items, search)));
        }
    }

    void tick(Game.Session session) {
        try {
            minecraft.tick();
        } catch (Throwable t) {
            Failures.report("client tick", t);
        }
        try {
            minecraft.renderFrame();
        } catch (Throwable t) {
            Failures.report("client frame", t);
        }
        if (pressed != null && --held <= 0) {
            input(pressed, InputConstants.RELEASE);
            pressed = null;
        }
        if (minecraft.screen != shown) {
            shown = minecraft.screen;
            String title = shown == null ? "" : shown.getTitle().getString();
            if (shown instanceof MenuAccess<?> access) session.shown(Game.menuLine(access.getMenu(), shown.getTitle()));
            session.shown(shown == null ? "[screen] closed" : "[screen] " + shown.getClass().getName() + (title.isEmpty() ? "" : " \"" + title + "\""));
        }
    }

    // A client command runs here; any other goes to the server, as the game sends it.
    void command(String command) {
        if (!ClientCommandHandler.runCommand(command)) minecraft.player.connection.sendCommand(command);
    }

    void chat(String text) {
        minecraft.player.connection.sendChat(text);
    }

    void handle(String verb, String arg, ModLoader mod) {
        switch (verb) {
            case "keys" -> {
                for (KeyMapping key : minecraft.options.keyMappings) System.out.println("[host]   " + key.getName() + " = " + key.getKey().getName());
            }
            case "key" -> press(arg);
            case "screen" -> open(arg, mod);
            case "config" -> config(arg);
            case "look" -> look(arg);
            case "tab" -> tab(arg);
            default -> System.out.println("[host] unknown line !" + verb + " (try !key, !keys, !screen, !config, !look, !tab, !wait)");
        }
    }

    // The key mapping's key goes down now and up after the next tick, or after the ticks given (through the keyboard or
    // mouse handler, as a real press).
    private void press(String arg) {
        String name = arg.split("\\s+")[0];
        String ticks = arg.substring(name.length()).trim();
        List<KeyMapping> found = Arrays.stream(minecraft.options.keyMappings).filter(k -> k.getName().equals(name)).toList();
        if (found.isEmpty()) found = Arrays.stream(minecraft.options.keyMappings).filter(k -> k.getName().endsWith("." + name)).toList();
        if (found.size() != 1) {
            System.out.println("[host] " + (found.isEmpty() ? "no key mapping " + name + " (see !keys)"
                    : name + " names several key mappings: " + found.stream().map(KeyMapping::getName).toList()));
            return;
        }
        InputConstants.Key key = found.getFirst().getKey();
        if (key.getValue() == -1) {
            System.out.println("[host] key mapping " + found.getFirst().getName() + " is not bound to a key");
            return;
        }
        if (pressed != null) input(pressed, InputConstants.RELEASE);
        input(key, InputConstants.PRESS);
        pressed = key;
        held = ticks.matches("\\d+") ? Integer.parseInt(ticks) : 1;
    }

    // Turns the player to the yaw and pitch (degrees) as the mouse does: the cursor moves 1 pixel for each 0.15 degrees.
    private void look(String arg) {
        String[] words = arg.split("\\s+");
        float yaw, pitch;
        try {
            yaw = Float.parseFloat(words[0]);
            pitch = Float.parseFloat(words[words.length - 1]);
        } catch (NumberFormatException e) {
            words = new String[0];
            yaw = pitch = 0;
        }
        if (words.length != 2 || minecraft.player == null) {
            System.out.println("[host] !look takes a yaw and a pitch in degrees (e.g. !look 0 90 looks down)");
            return;
        }
        long window = minecraft.getWindow().getWindow();
        double x = minecraft.mouseHandler.xpos(), y = minecraft.mouseHandler.ypos();
        minecraft.mouseHandler.onMove(window, x, y);
        minecraft.mouseHandler.onMove(window, x + (yaw - minecraft.player.getYRot()) / 0.15, y + (pitch - minecraft.player.getXRot()) / 0.15);
    }

    // A creative tab's items as the creative inventory shows them (their names).
    private void tab(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        CreativeModeTab tab = key == null ? null : BuiltInRegistries.CREATIVE_MODE_TAB.get(key);
        if (tab == null) {
            System.out.println("[host] no creative tab " + id + " (tabs: " + BuiltInRegistries.CREATIVE_MODE_TAB.keySet() + ")");
            return;
        }
        System.out.println("[host] " + id + " \"" + tab.getDisplayName().getString() + "\": "
                + String.join(", ", tab.getDisplayItems().stream().map(stack -> stack.getHoverName().getString()).toList()));
    }

    private void input(InputConstants.Key key, int action) {
        long window = minecraft.getWindow().getWindow();
        if (key.getType() == InputConstants.Type.MOUSE) minecraft.mouseHandler.onPress(window, key.getValue(), action, 0);
        else minecraft.keyboardHandler.keyPress(window, key.getValue(), 0, action, 0);
    }

    // The mod list's Config button: the screen the mod's IConfigScreenFactory makes, over the open screen.
    private void config(String modId) {
        var container = ModList.get().getModContainerById(modId).orElse(null);
        var factory = container == null ? null : container.getCustomExtension(IConfigScreenFactory.class).orElse(null);
        if (factory == null) System.out.println("[host] " + (container == null ? "no mod " + modId : modId + " registered no config screen"));
        else minecraft.setScreen(factory.createScreen(container, minecraft.screen));
    }

    // Opens a screen made with the constructor the launcher can fill: the open screen as parent, a title, the typed words after
    // the class for its String parameters in order (else ""), the client, its player, its level.
    private void open(String line, ModLoader mod) {
        String[] words = line.split("\\s+");
        String name = words[0];
        if (name.isEmpty()) {
            minecraft.setScreen(null);
            return;
        }
        List<String> names = name.contains(".") ? List.of(name) : mod.classesBySimpleName.getOrDefault(name, List.of());
        if (names.size() != 1) {
            System.out.println("[host] " + (names.isEmpty() ? "no mod class " + name + " (give the full class name)" : name + " names several classes: " + names));
            return;
        }
        Class<?> type;
        try {
            type = Class.forName(names.getFirst(), true, ClientSide.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            System.out.println("[host] no class " + names.getFirst());
            return;
        }
        if (!Screen.class.isAssignableFrom(type)) {
            System.out.println("[host] " + type.getName() + " is not a screen");
            return;
        }
        Constructor<?>[] constructors = type.getDeclaredConstructors();
        Arrays.sort(constructors, Comparator.comparingInt(Constructor::getParameterCount));
        for (Constructor<?> constructor : constructors) {
            Class<?>[] params = constructor.getParameterTypes();
            Object[] args = new Object[params.length];
            boolean fits = true;
            int word = 1;
            for (int i = 0; i < params.length && fits; i++) {
                if (params[i] == Screen.class) args[i] = minecraft.screen;
                else if (params[i] == String.class) args[i] = word < words.length ? words[word++] : "";
                else if (params[i] == Component.class) args[i] = Component.literal(type.getSimpleName());
                else if (params[i] == Minecraft.class) args[i] = minecraft;
                else if (minecraft.player != null && params[i].isInstance(minecraft.player)) args[i] = minecraft.player;
                else if (minecraft.level != null && params[i].isInstance(minecraft.level)) args[i] = minecraft.level;
                else fits = false;
            }
            if (!fits) continue;
            try {
                constructor.setAccessible(true);
                minecraft.setScreen((Screen) constructor.newInstance(args));
            } catch (java.lang.reflect.InvocationTargetException e) {
                Failures.report("opening " + type.getName(), e.getCause());
            } catch (Throwable t) {
                Failures.report("opening " + type.getName(), t);
            }
            return;
        }
        System.out.println("[host] no constructor of " + type.getName() + " takes only a parent screen, a title, words, the client, its player or level");
    }

    // The player quits: the client leaves first (LoggingOut), the payload link goes.
    void leave(ServerPlayer player) {
        NetworkRegistry.disconnect(player);
        try {
            minecraft.disconnect(null);
        } catch (Throwable t) {
            Failures.report("client disconnect", t);
        }
    }
}
