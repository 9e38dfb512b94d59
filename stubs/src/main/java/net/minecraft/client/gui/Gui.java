// Stand-in for Minecraft's Gui: the in-game HUD: its state (tick count, action-bar message, title, chat, tab list, NeoForge's left/right HUD heights) and its layers, run in order (drawing does nothing).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.network.chat.Component;

public class Gui {
    /**
     * Minecraft's Gui has no such hook; it starts as a sink that drops every line.
     */
    private static Consumer<String> messageSink = text -> { };
    private final Minecraft minecraft;
    public int leftHeight = 39;
    public int rightHeight = 39;
    private final ChatComponent chat;
    private final PlayerTabOverlay tabList;
    private int tickCount;
    private Component overlayMessageString;
    private int overlayMessageTime;
    private boolean animateOverlayMessageColor;
    private Component title;
    private Component subtitle;
    private int titleTime;
    private int titleFadeInTime = 10;
    private int titleStayTime = 70;
    private int titleFadeOutTime = 20;
    private List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers = List.of();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.chat = new ChatComponent(minecraft);
        this.tabList = new PlayerTabOverlay(minecraft, this);
    }

    public void tick(boolean paused) {
        // These timers count down even while paused; in Minecraft the whole HUD tick, timers
        // included, runs only when not paused.
        if (overlayMessageTime > 0) overlayMessageTime--;
        if (titleTime > 0 && --titleTime <= 0) {
            title = null;
            subtitle = null;
        }
        if (!paused) tickCount++;
    }

    public int getGuiTicks() {
        return tickCount;
    }

    /** Where each text the HUD shows (chat line, action bar, title, subtitle) is also handed, one line each. */
    public static void setMessageSink(Consumer<String> sink) {
        messageSink = sink;
    }

    public static Consumer<String> messageSink() {
        return messageSink;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        messageSink.accept("[action bar] " + message.getString());
        overlayMessageString = message;
        overlayMessageTime = 60;
        animateOverlayMessageColor = animateColor;
    }

    public void setTitle(Component title) {
        messageSink.accept("[title] " + title.getString());
        this.title = title;
        titleTime = titleFadeInTime + titleStayTime + titleFadeOutTime;
    }

    public void setSubtitle(Component subtitle) {
        messageSink.accept("[subtitle] " + subtitle.getString());
        this.subtitle = subtitle;
    }

    public void setTimes(int fadeIn, int stay, int fadeOut) {
        if (fadeIn >= 0) titleFadeInTime = fadeIn;
        if (stay >= 0) titleStayTime = stay;
        if (fadeOut >= 0) titleFadeOutTime = fadeOut;
        if (titleTime > 0) titleTime = titleFadeInTime + titleStayTime + titleFadeOutTime;
    }

    /** Minecraft's own HUD layers in drawing order, for mods to order theirs against (their drawing does nothing here). */
    public List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> vanillaLayers() {
        List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> vanilla = new ArrayList<>();
        // Sixteen layers are listed, fewer than NeoForge's vanilla set, which also has ones such
        // as the title, boss bars and scoreboard.
        for (ResourceLocation id : List.of(VanillaGuiLayers.CAMERA_OVERLAYS, VanillaGuiLayers.CROSSHAIR, VanillaGuiLayers.HOTBAR,
                VanillaGuiLayers.JUMP_METER, VanillaGuiLayers.EXPERIENCE_BAR, VanillaGuiLayers.PLAYER_HEALTH, VanillaGuiLayers.ARMOR_LEVEL,
                VanillaGuiLayers.FOOD_LEVEL, VanillaGuiLayers.VEHICLE_HEALTH, VanillaGuiLayers.AIR_LEVEL, VanillaGuiLayers.SELECTED_ITEM_NAME,
                VanillaGuiLayers.EXPERIENCE_LEVEL, VanillaGuiLayers.EFFECTS, VanillaGuiLayers.DEBUG_OVERLAY, VanillaGuiLayers.CHAT,
                VanillaGuiLayers.TAB_LIST)) {
            vanilla.add(Map.entry(id, id.equals(VanillaGuiLayers.TAB_LIST) ? this::renderTabList : (graphics, delta) -> { }));
        }
        return vanilla;
    }

    /** The tab list shows while the player-list key is held. */
    private void renderTabList(GuiGraphics graphics, DeltaTracker delta) {
        // The list shows whenever the key is held; Minecraft also keeps it hidden in singleplayer
        // with no other players and no list objective.
        tabList.setVisible(minecraft.options.keyPlayerList.isDown());
        tabList.render(graphics, graphics.guiWidth());
    }

    /** Sets the HUD layers, in drawing order (the registered ones). */
    public void setLayers(List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers) {
        this.layers = List.copyOf(layers);
    }

    /** Draws the HUD: each layer in turn, each wrapped in NeoForge's layer events (a cancelled Pre skips the layer). */
    public void render(GuiGraphics graphics, DeltaTracker delta) {
        if (NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, delta)).isCanceled()) return;
        graphics.pose().pushPose();
        for (Map.Entry<ResourceLocation, LayeredDraw.Layer> layer : layers) {
            if (!NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(graphics, delta, layer.getKey(), layer.getValue())).isCanceled()) {
                layer.getValue().render(graphics, delta);
                NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(graphics, delta, layer.getKey(), layer.getValue()));
            }
            graphics.pose().translate(0.0F, 0.0F, LayeredDraw.Z_SEPARATION);
        }
        graphics.pose().popPose();
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, delta));
    }

    public ChatComponent getChat() {
        return chat;
    }

    public PlayerTabOverlay getTabList() {
        return tabList;
    }
}
