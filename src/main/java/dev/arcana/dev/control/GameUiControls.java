/*
 * Builds a snapshot of the live client for debugging and drives the open screen with synthetic
 * input. The snapshot covers the open screen, its widgets, any container slots, the world border
 * and the debug output of many magic client systems. inspect gathers everything into one ordered
 * map. click, text and key act on whichever screen is open at the moment of the call, and request
 * skips the screen and hands a magic action straight to the magic client. All of them read the
 * single shared Minecraft client, so each call sees the client's state at that instant. Hub
 * screens are recognised by package name; they may add their own debug data and also accept text.
 */
package dev.arcana.dev.control;

import com.google.gson.JsonObject;

import dev.arcana.magic.antimagic.client.AntiMagicPage;
import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaFireballRenderer;
import dev.arcana.magic.client.ArcanaScreen;
import dev.arcana.magic.client.ArcanaWorldEffects;
import dev.arcana.magic.client.AuraSight;
import dev.arcana.magic.client.BubbleClient;
import dev.arcana.magic.client.ChatBubbles;
import dev.arcana.magic.client.EarthDrillClient;
import dev.arcana.magic.client.EarthMovementClient;
import dev.arcana.magic.client.FlightClient;
import dev.arcana.magic.client.FlightEffects;
import dev.arcana.magic.client.LightClient;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.client.MendingClient;
import dev.arcana.magic.client.Revelations;
import dev.arcana.magic.client.ScentClient;
import dev.arcana.magic.client.ShieldClient;
import dev.arcana.magic.client.SmeltClient;
import dev.arcana.magic.client.TornadoClient;
import dev.arcana.magic.client.WildShapeClient;
import dev.arcana.magic.combo.client.ComboScreen;
import dev.arcana.magic.longtalk.client.TalkScreen;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.progression.SpellBooks;
import dev.arcana.magic.rifttravel.client.RiftTravelScreen;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.server.WaterBubble;
import dev.arcana.race.client.RaceScreen;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.border.WorldBorder;

/**
 * Debug controls over the live game's open screen.
 *
 * inspect reports the open screen and the client's magic state, click and key feed input through the
 * screen's own handlers, text writes or types into the focused field, request sends a magic action
 * packet. Widgets are identified by their ArcanaButton id, by an own id() method, or by the English
 * text they render.
 */
final class GameUiControls {

    /**
     * Fetched once when the class loads; every method reads the screen, window, player, level and
     * connection through this one instance.
     */
    private static final Minecraft CLIENT = Minecraft.getInstance();

    /**
     * Uses an insertion-ordered map so the report keys stay in the order they are put.
     * Screen-specific entries appear only when the open screen has that type. "screen" is an empty
     * string rather than absent when no screen is open, so the key is always present.
     */
    static Object inspect() {
        Map<String, Object> inspection = new LinkedHashMap<>();
        Screen screen = CLIENT.screen;
        inspection.put("screen", screen == null ? "" : screen.getClass().getSimpleName());
        if (screen instanceof ArcanaScreen arcana) {
            inspection.put("navigation", arcana.navigation());
        }
        if (screen instanceof TalkScreen talk) {
            inspection.put("longDistanceTalk", talk.debug());
        }
        if (screen instanceof RiftTravelScreen riftTravel) {
            inspection.put("riftTravelMenu", riftTravel.debug());
        }
        // The bounds arrays are boxed into Lists so they come out as plain number lists. A null
        // array leaves the key out entirely, on any screen.
        if (screen instanceof ArcanaScreen arcanaScreen && arcanaScreen.outputMeterBounds() != null) {
            inspection.put("epOutputMeter", Arrays.stream(arcanaScreen.outputMeterBounds()).boxed().toList());
        }
        if (screen instanceof ArcanaScreen arcanaScreen && arcanaScreen.spellOutputBounds() != null) {
            inspection.put("spellOutputSlider", Arrays.stream(arcanaScreen.spellOutputBounds()).boxed().toList());
        }
        if (screen instanceof ComboScreen combo) {
            inspection.put("comboEditor", combo.debug());
        }
        if (screen instanceof AntiMagicPage antiMagic) {
            inspection.put("antiMagicPage", antiMagic.debug());
        }
        // screenDebug gives null for non-hub screens and for failed reflective calls, so this key
        // exists only when a hub screen answers.
        Object screenOwned = screenDebug(screen);
        if (screenOwned != null) {
            inspection.put("screenDebug", screenOwned);
        }
        inspection.put("playerBends", dev.arcana.animation.pal.PlayerBendIsolation.debug());
        inspection.put("width", CLIENT.getWindow().getGuiScaledWidth());
        inspection.put("height", CLIENT.getWindow().getGuiScaledHeight());
        // Tab-list names need both a connection and a player, so the key is missing on menus
        // outside a world. Without a custom tab display name, "display" falls back to the profile
        // name and "styled" is an empty string.
        if (CLIENT.getConnection() != null && CLIENT.player != null) {
            inspection.put("tabNames", ((dev.arcana.magic.mixin.PlayerTabAccess) CLIENT.gui.getTabList())
                    .arcana$listedPlayers().stream().map(info -> {
                        Component displayName = info.getTabListDisplayName();
                        return Map.of("player", info.getProfile().getName(),
                                "rank", dev.arcana.magic.titles.client.TitlesClient.rank(info.getProfile().getId()),
                                "display", displayName == null ? info.getProfile().getName() : displayName.getString(),
                                "styled", displayName == null ? "" : Component.Serializer.toJson(displayName,
                                        CLIENT.level.registryAccess()));
                    }).toList());
        }
        inspection.put("debugInfo", Map.of(
                "shown", CLIENT.getDebugOverlay().showDebugScreen(),
                "reduced", CLIENT.showOnlyReducedInfo()));
        inspection.put("magic", MagicClient.INSTANCE.state());
        MagicClient arcanaNotice = MagicClient.INSTANCE;
        // The translation key is reported only when the shown notice string equals the rendered
        // text of noticeText. If the two differ, noticeKey is null and comes out as an empty
        // string rather than the key of a different text.
        String noticeKey = arcanaNotice.notice.equals(arcanaNotice.noticeText.getString()) ? ArcanaText.keyOf(arcanaNotice.noticeText) : null;
        inspection.put("notice", arcanaNotice.noticeEnglish());
        inspection.put("noticeShown", arcanaNotice.notice);
        inspection.put("noticeKey", noticeKey == null ? "" : noticeKey);
        inspection.put("auras", AuraSight.INSTANCE.debug());
        inspection.put("surges", AuraSight.INSTANCE.surges());
        inspection.put("prepares", ArcanaWorldEffects.INSTANCE.renderedPrepares());
        inspection.put("bubbles", ChatBubbles.INSTANCE.snapshot());
        inspection.put("flight", FlightClient.INSTANCE.debug());
        inspection.put("flightEffects", FlightEffects.INSTANCE.debug());
        inspection.put("shadowFlight", dev.arcana.magic.client.ShadowFlightEffects.INSTANCE.debug());
        inspection.put("light", LightClient.INSTANCE.debug());
        inspection.put("shapes", WildShapeClient.INSTANCE.debug());
        inspection.put("scent", ScentClient.INSTANCE.debug());
        inspection.put("waterBubbles", BubbleClient.INSTANCE.debug());
        inspection.put("smelting", SmeltClient.INSTANCE.debug());
        inspection.put("guard", dev.arcana.util.Guard.debug());
        inspection.put("floatingItems", dev.arcana.magic.floatitem.client.FloatItemClient.debug());
        inspection.put("waterRipples", dev.arcana.magic.waterutility.client.WaterRippleClient.debug());
        inspection.put("fallMagic", dev.arcana.magic.fallmagic.client.FallMagicClient.debug());
        inspection.put("tornadoes", TornadoClient.INSTANCE.debug());
        inspection.put("drills", EarthDrillClient.INSTANCE.debug());
        inspection.put("mending", MendingClient.INSTANCE.debug());
        // The integrated server exists only in singleplayer. WaterBubble::debug is submitted to
        // run on the server thread, and this thread waits at most two seconds for it. A timeout,
        // an interruption or an exception inside the task is stored as the failure's toString
        // under the same key, so the rest of the inspection still completes.
        var integratedServer = CLIENT.getSingleplayerServer();
        if (integratedServer != null) {
            try {
                inspection.put("waterBubblesServer",
                        integratedServer.submit(WaterBubble::debug).get(2, TimeUnit.SECONDS));
            } catch (Exception failure) {
                inspection.put("waterBubblesServer", failure.toString());
            }
        }
        inspection.put("circles", ArcanaWorldEffects.INSTANCE.renderedCircles());
        inspection.put("shields", ShieldClient.INSTANCE.debug());
        inspection.put("earthMovement", EarthMovementClient.INSTANCE.debug());
        inspection.put("thunderStorm", dev.arcana.magic.thunderstorm.client.ThunderStormClient.debug());
        inspection.put("enchanter", dev.arcana.magic.localenchanter.client.LocalEnchanterClient.debug());
        inspection.put("revelations", Revelations.debug());
        inspection.put("fireballLaunches", ArcanaFireballRenderer.launches());
        inspection.put("playerSummon", dev.arcana.magic.playersummon.client.PlayerSummonClient.debug());
        inspection.put("riftTravel", dev.arcana.magic.rifttravel.client.RiftTravelClient.debug());
        inspection.put("riftTravelCover", dev.arcana.magic.rifttravel.client.RiftCover.debug());
        inspection.put("fire", dev.arcana.magic.fire.client.FireDebug.snapshot());
        inspection.put("spiritRituals", dev.arcana.magic.phenomena.client.PhenomenaClient.debug());
        inspection.put("races", dev.arcana.race.client.RaceClient.debug());
        inspection.put("realmHurt", dev.arcana.magic.realms.client.RealmHurtVisuals.debug());
        inspection.put("team", dev.arcana.magic.team.client.TeamClient.state());
        inspection.put("naming", dev.arcana.magic.naming.client.NamingClient.state());
        inspection.put("namingCollars", dev.arcana.magic.naming.client.NamingClient.debug());
        inspection.put("disguise", dev.arcana.magic.arts.client.disguise.DisguiseClient.debug());
        inspection.put("party", dev.arcana.magic.party.client.PartyClient.state());
        inspection.put("partyWaypoints", dev.arcana.magic.party.client.PartyWaypointHud.debug());
        inspection.put("trailLight", dev.arcana.magic.traillight.client.TrailLightClient.debug());
        inspection.put("skyCastleMana", dev.arcana.magic.skycastle.client.SkyCastleManaClient.debug());
        inspection.put("meditation", dev.arcana.magic.client.MeditationClient.debug());
        inspection.put("shadowTrainingBodies", dev.arcana.magic.arts.client.shadowtraining.ShadowTrainingClient.debug());
        inspection.put("cultivation", dev.arcana.magic.cultivation.client.CultivationClient.debug());
        inspection.put("mobSpells", dev.arcana.magic.mobspells.client.MobSpellClient.debug());
        inspection.put("kingVisuals", dev.arcana.magic.king.client.KingClient.debug());
        inspection.put("saintVisuals", dev.arcana.magic.saint.client.SaintClient.debug());
        inspection.put("butterflyVisuals", dev.arcana.magic.butterfly.client.ButterflyClient.debug());
        inspection.put("beginnerVisuals", dev.arcana.magic.beginner.client.BeginnerClient.debug());
        inspection.put("blockMimicry", dev.arcana.magic.client.BlockMimicClient.debug());
        inspection.put("timeStop", dev.arcana.magic.client.TimeStopClient.debug());
        inspection.put("rebirth", dev.arcana.magic.rebirth.client.RebirthClient.debug());
        inspection.put("genesis", dev.arcana.magic.rebirth.genesis.client.GenesisClient.debug());
        inspection.put("prison", dev.arcana.magic.prison.client.PrisonCaptureClient.debug());
        inspection.put("prisonCave", dev.arcana.magic.prison.client.PrisonCaveClient.debug());
        inspection.put("prisonWard", dev.arcana.magic.prison.client.PrisonWardClient.debug());
        inspection.put("liftGround", dev.arcana.magic.liftground.client.LiftGroundClient.debug());
        inspection.put("hudLayout", dev.arcana.magic.client.hud.HudLayout.debug());
        // The world border is read only while a level is loaded.
        if (CLIENT.level != null) {
            WorldBorder border = CLIENT.level.getWorldBorder();
            // size is where the border stands now, lerpTarget is where it is moving to — when they
            // match, the border has stopped moving.
            inspection.put("worldBorder", Map.of(
                    "dimension", CLIENT.level.dimension().location().toString(),
                    "size", border.getSize(),
                    "lerpTarget", border.getLerpTarget(),
                    "minX", border.getMinX(),
                    "maxX", border.getMaxX()));
        }
        // Creative data is added only while the creative inventory is open. The Arcana tab is
        // looked up by its registry id; each stack in it gives its item id, what SpellBooks.stored
        // reports and its hover name.
        if (screen instanceof CreativeModeInventoryScreen inventory) {
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(MagicContent.id("arcana"));
            inspection.put("arcanaItems", tab.getDisplayItems().stream()
                    .map(stack -> Map.of(
                            "item", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),
                            "book", SpellBooks.stored(stack),
                            "name", stack.getHoverName().getString()))
                    .toList());
            // The items the creative screen currently lists.
            inspection.put("creativeItems", inventory.getMenu().items.stream()
                    .map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString())
                    .toList());
            // Every tab, not only the Arcana one.
            inspection.put("creativeTabs", CreativeModeTabs.tabs().stream()
                    .map(each -> Map.of(
                            "id", BuiltInRegistries.CREATIVE_MODE_TAB.getKey(each).toString(),
                            "label", each.getDisplayName().getString(),
                            "items", each.getDisplayItems().size()))
                    .toList());
        }
        // Any container screen, creative included, also gets its menu, slot positions and item
        // contents.
        if (screen instanceof AbstractContainerScreen<?> container) {
            inspection.put("container", container(container));
        }
        if (screen != null) {
            List<Map<String, Object>> buttons = new ArrayList<>();
            // RaceScreen geometry is multiplied by its uiScale so the reported positions are in
            // the same space click uses for the cursor; every other screen uses a factor of 1. For
            // example, a widget at x=100 on a RaceScreen with scale 1.5 reports x=150.0.
            float renderScale = screen instanceof RaceScreen race ? race.uiScale() : 1f;
            // Only children that are AbstractWidgets are listed; other listeners, such as plain
            // containers of widgets, are skipped.
            for (GuiEventListener child : screen.children()) {
                if (child instanceof AbstractWidget widget) {
                    String english = ArcanaText.english(widget.getMessage());
                    // The id is chosen inline: the ArcanaButton id, otherwise "incantation" for an
                    // EditBox (or its English message on ComboScreen), otherwise the English
                    // label. "label" is the English text and "labelShown" is the text as currently
                    // rendered in the player's language.
                    buttons.add(Map.of(
                            "id", child instanceof ArcanaButton button ? button.id
                                    : child instanceof EditBox ? (screen instanceof ComboScreen ? english : "incantation")
                                    : english,
                            "label", english,
                            "labelShown", widget.getMessage().getString(),
                            "x", widget.getX() * renderScale,
                            "y", widget.getY() * renderScale,
                            "width", widget.getWidth() * renderScale,
                            "height", widget.getHeight() * renderScale,
                            "active", widget.active,
                            "visible", widget.visible));
                }
            }
            inspection.put("widgets", buttons);
        }
        return inspection;
    }

    /**
     * Reports the menu's class, container id, screen origin, the cursor-held stack and one entry
     * per slot in menu order.
     */
    private static Map<String, Object> container(AbstractContainerScreen<?> screen) {
        AbstractContainerMenu menu = screen.getMenu();
        Map<String, Object> inspection = new LinkedHashMap<>();
        inspection.put("menu", menu.getClass().getSimpleName());
        inspection.put("containerId", menu.containerId);
        inspection.put("left", screen.getGuiLeft());
        inspection.put("top", screen.getGuiTop());
        inspection.put("carried", stack(menu.getCarried()));
        List<Map<String, Object>> slots = new ArrayList<>();
        for (Slot slot : menu.slots) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("index", slot.index);
            // Slot positions are relative to the container's top-left and the item area is 16
            // pixels square, so adding the origin and 8 gives the slot's centre in screen
            // coordinates. For example, left 100 and slot x 8 give x=116.
            entry.put("x", screen.getGuiLeft() + slot.x + 8);
            entry.put("y", screen.getGuiTop() + slot.y + 8);
            entry.put("active", slot.isActive());
            // The stack fields are merged into the slot entry, so each slot is one flat map
            // holding index, position, active flag, item, count and enchantments.
            entry.putAll(stack(slot.getItem()));
            slots.add(entry);
        }
        inspection.put("slots", slots);
        return inspection;
    }

    /**
     * An empty stack reports an empty item string and a count of 0. Enchantment names use the
     * holder's registry location when it has a key, and fall back to its registered name
     * otherwise; the value is the enchantment level.
     */
    private static Map<String, Object> stack(ItemStack stack) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("item", stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        result.put("count", stack.getCount());
        Map<String, Integer> enchantments = new LinkedHashMap<>();
        for (var entry : EnchantmentHelper.getEnchantmentsForCrafting(stack).entrySet()) {
            enchantments.put(entry.getKey().unwrapKey()
                    .map(key -> key.location().toString())
                    .orElse(entry.getKey().getRegisteredName()), entry.getIntValue());
        }
        result.put("enchantments", enchantments);
        return result;
    }

    // An ArcanaButton is identified by its id, a widget with its own id() method by that id, an
    // EditBox by "incantation" (or its English message on ComboScreen), and anything else by the
    // English text it renders.
    private static String widgetId(Screen screen, AbstractWidget widget) {
        if (widget instanceof ArcanaButton button) return button.id;
        // A public id() method is checked before the EditBox rule, so a text field that exposes
        // its own id is found by that id instead of "incantation".
        String own = ownId(widget);
        if (own != null) return own;
        if (widget instanceof EditBox) return screen instanceof ComboScreen ? ArcanaText.english(widget.getMessage())
                : "incantation";
        return ArcanaText.english(widget.getMessage());
    }

    /**
     * getMethod finds only public methods, inherited ones included. A missing method, a non-String
     * return type or a failing call all give null, and so does an id() that itself returns null;
     * in each case widgetId falls through to its later rules.
     */
    private static String ownId(Object widget) {
        try {
            java.lang.reflect.Method m = widget.getClass().getMethod("id");
            return m.getReturnType() == String.class ? (String) m.invoke(widget) : null;
        } catch (ReflectiveOperationException | RuntimeException none) {
            return null;
        }
    }

    // Hub screens are not known to this class, so they are recognised by their package name.
    private static boolean hubScreen(Screen screen) {
        // A null screen is never a hub screen, which also keeps text from calling getFocused on a
        // missing screen.
        return screen != null && screen.getClass().getName().startsWith("dev.exampledev.arcanahub.");
    }

    // The hub screen's own debug() data, when it offers one; null for any other screen or when the
    // call fails.
    private static Object screenDebug(Screen screen) {
        // Non-hub screens return at once without any reflective lookup.
        if (!hubScreen(screen)) return null;
        try {
            return screen.getClass().getMethod("debug").invoke(screen);
        } catch (ReflectiveOperationException | RuntimeException none) {
            return null;
        }
    }

    /**
     * Sends one press and release to the open screen, either at explicit coordinates or at the
     * centre of a widget found by id. The mouse button defaults to 0 when absent and must be 0, 1
     * or 2.
     */
    static Object click(JsonObject args) {
        Screen screen = CLIENT.screen;
        if (screen == null) throw new IllegalStateException("No game menu is open");
        int button = args.has("button") ? args.get("button").getAsInt() : 0;
        if (button < 0 || button > 2) throw new IllegalArgumentException("Mouse button must be 0, 1 or 2");

        // When both x and y are given, the coordinates take precedence and any id argument is
        // ignored.
        if (args.has("x") && args.has("y")) {
            double x = args.get("x").getAsDouble();
            double y = args.get("y").getAsDouble();
            // isFinite rejects NaN and infinities. The upper bounds are exclusive, so on a screen
            // 427 wide x=426.9 is accepted and x=427 is rejected.
            if (!Double.isFinite(x) || !Double.isFinite(y) || x < 0 || y < 0
                    || x >= screen.width || y >= screen.height) {
                throw new IllegalArgumentException("Click must be within the current menu");
            }
            // The release goes to the same point right after the press. Only the press handler's
            // result is returned as "clicked".
            boolean handled = screen.mouseClicked(x, y, button);
            screen.mouseReleased(x, y, button);
            return Map.of("clicked", handled, "x", x, "y", y);
        }

        String id = args.get("id").getAsString();
        // Children are searched in their screen order and the first widget whose widgetId matches
        // wins. When several widgets share an id, such as two buttons with the same English label,
        // only the earliest one can be reached this way.
        AbstractWidget target = screen.children().stream().filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast)
                .filter(widget -> id.equals(widgetId(screen, widget)))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Visible widget not found: " + id));
        // Active and visible are checked only on that first match, after lookup.
        if (!target.active || !target.visible) throw new IllegalStateException("Widget is disabled or hidden: " + id);
        // Aims at the widget's centre in its own coordinates. For example, x=10 and width 51 give
        // 10 + 25.5 = 35.5.
        double x = target.getX() + target.getWidth() / 2.0;
        double y = target.getY() + target.getHeight() / 2.0;
        // A screen that draws scaled widgets at natural coordinates: the widget reports the
        // natural geometry, but the cursor lives in scaled space — convert on the way in.
        if (screen instanceof dev.arcana.race.client.RaceScreen s) {
            x *= s.uiScale();
            y *= s.uiScale();
        }
        // Same press-then-release order as the coordinate path; the reply carries the id instead
        // of the position.
        boolean handled = screen.mouseClicked(x, y, button);
        screen.mouseReleased(x, y, button);
        return Map.of("clicked", handled, "id", id);
    }

    /**
     * Writes into the focused EditBox, either by replacing its value or by typing one character at
     * a time through the screen. Only the listed Arcana screens and hub screens are accepted.
     */
    static Object text(JsonObject args) {
        boolean acceptsText = CLIENT.screen instanceof dev.arcana.magic.naming.client.NamingScreen
                || CLIENT.screen instanceof dev.arcana.magic.combo.client.ComboScreen
                || CLIENT.screen instanceof dev.arcana.magic.client.ArcanaScreen
                || CLIENT.screen instanceof dev.arcana.magic.team.client.TeamScreen
                || CLIENT.screen instanceof dev.arcana.magic.party.client.PartyScreen
                || CLIENT.screen instanceof dev.arcana.magic.beginner.client.BeginnerMenuScreen
                || CLIENT.screen instanceof dev.arcana.magic.playersummon.client.PlayerSummonScreen
                || CLIENT.screen instanceof dev.arcana.magic.rifttravel.client.RiftTravelScreen
                || CLIENT.screen instanceof dev.arcana.magic.client.ScrollScreen
                || CLIENT.screen instanceof dev.arcana.magic.client.MasteryScreen
                || CLIENT.screen instanceof dev.arcana.magic.rebirth.client.UniqueScreen
                || CLIENT.screen instanceof dev.arcana.magic.longtalk.client.TalkScreen
                || CLIENT.screen instanceof dev.arcana.magic.client.ShieldLayersScreen
                || CLIENT.screen instanceof dev.arcana.magic.client.ShieldSettingsScreen
                || hubScreen(CLIENT.screen);
        // When no screen is open every instanceof test is false and hubScreen returns false, so
        // the short-circuit skips getFocused and gives the same error as a screen without a
        // focused field.
        if (!acceptsText || !(CLIENT.screen.getFocused() instanceof EditBox box)) {
            throw new IllegalStateException("Focus an Arcana text field first");
        }
        String value = args.get("text").getAsString();
        // The limit counts UTF-16 chars, so a character outside the Basic Multilingual Plane uses
        // two of the 160.
        if (value.length() > 160) throw new IllegalArgumentException("Text too long");
        // In typing mode each char goes through the screen's charTyped with modifiers 0, so it
        // reaches whatever the screen routes typed characters to. Otherwise the box's whole value
        // is replaced with setValue.
        if (args.has("type") && args.get("type").getAsBoolean()) {
            for (char character : value.toCharArray()) CLIENT.screen.charTyped(character, 0);
        } else {
            box.setValue(value);
        }
        // "written" is the input length, not the length the field ended up holding.
        return Map.of("written", value.length());
    }

    /**
     * Sends one key press and release to the open screen using the GLFW key code, scan code and
     * modifier bits that Screen.keyPressed takes. Scan code and modifiers default to 0 when
     * absent.
     */
    static Object key(JsonObject args) {
        Screen screen = CLIENT.screen;
        if (screen == null) throw new IllegalStateException("Open a game menu first");
        int key = args.get("key").getAsInt();
        int scan = args.has("scan") ? args.get("scan").getAsInt() : 0;
        int modifiers = args.has("modifiers") ? args.get("modifiers").getAsInt() : 0;
        // Only the press handler's result is returned; the release result is dropped.
        boolean handled = screen.keyPressed(key, scan, modifiers);
        screen.keyReleased(key, scan, modifiers);
        return Map.of("handled", handled);
    }

    static Object request(JsonObject args) {
        // valueOf matches the enum constant name exactly, case included, and throws
        // IllegalArgumentException for an unknown name before anything is sent.
        MagicPackets.Action action = MagicPackets.Action.valueOf(args.get("action").getAsString());
        // Absent arguments default to an empty id, an empty text and slot 0.
        String id = args.has("id") ? args.get("id").getAsString() : "";
        String text = args.has("text") ? args.get("text").getAsString() : "";
        int slot = args.has("slot") ? args.get("slot").getAsInt() : 0;
        MagicClient.INSTANCE.send(action, id, slot, text);
        // "sent" only means send returned without throwing; no reply from the server is awaited.
        return Map.of("sent", true);
    }
}
