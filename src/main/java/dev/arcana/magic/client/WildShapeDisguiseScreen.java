/*
 * Lets the player pick a disguise from a list the server supplies, filtered by a search box and
 * shown six per page. open() shows the screen and sends a Request with an empty id to ask for
 * choices; the reply arrives through receive(), which fills this screen or creates one. Picking a
 * row sends a Request with that choice's id and returns to the parent screen. Each keystroke or
 * page change rebuilds the widgets from the stored query and page.
 */
package dev.arcana.magic.client;

import dev.arcana.magic.server.WildShapeDisguisePackets;
import dev.arcana.text.ArcanaText;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Searchable disguise picker. */
public final class WildShapeDisguiseScreen extends Screen {
    /**
     * May be null when receive() created the picker while no screen was open; closing then leaves
     * no screen shown.
     */
    private final Screen parent;
    private List<WildShapeDisguisePackets.Choice> choices = List.of();
    private int page;
    private String query = "";
    /**
     * Set once choices arrive, so an empty list reads as having no disguises rather than still
     * loading.
     */
    private boolean received;

    private WildShapeDisguiseScreen(Screen parent) {
        super(Component.translatable("arcana.screen.wild_shape_disguise.title"));
        this.parent = parent;
    }

    public static void open(Screen parent) {
        var screen = new WildShapeDisguiseScreen(parent);
        Minecraft.getInstance().setScreen(screen);
        PacketDistributor.sendToServer(new WildShapeDisguisePackets.Request(""));
    }

    /**
     * New choices replace the old list and paging restarts at page 0. If the picker isn't open, a
     * new one wraps the current screen and setScreen runs its init; an open picker only rebuilds
     * its widgets.
     */
    public static void receive(WildShapeDisguisePackets.Choices packet) {
        var minecraft = Minecraft.getInstance();
        var screen = minecraft.screen instanceof WildShapeDisguiseScreen current
                ? current : new WildShapeDisguiseScreen(minecraft.screen);
        screen.choices = packet.choices();
        screen.received = true;
        screen.page = 0;
        if (minecraft.screen != screen) minecraft.setScreen(screen);
        else screen.rebuildWidgets();
    }

    /**
     * Case-insensitive substring match using the root locale; a blank query keeps every choice.
     */
    private List<WildShapeDisguisePackets.Choice> filtered() {
        return choices.stream().filter(choice -> choice.name()
                .toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))).toList();
    }

    @Override
    protected void init() {
        int x = width / 2 - 130;
        int y = Math.max(35, height / 2 - 105);
        var search = new EditBox(font, x, y, 260, 20,
                Component.translatable("arcana.screen.wild_shape_disguise.search"));
        search.setValue(query);
        // Each edit stores the query, restarts at page 0 and rebuilds; setValue above writes the
        // query back into the new box.
        search.setResponder(value -> { query = value; page = 0; rebuildWidgets(); });
        addRenderableWidget(search);
        setInitialFocus(search);

        var rows = filtered();
        // The page count rounds up and is at least 1: 13 matches give (13 + 5) / 6 = 3 pages, the
        // last holding only index 12. The clamp keeps page valid after a search shrinks the list.
        int pages = Math.max(1, (rows.size() + 5) / 6);
        page = Math.clamp(page, 0, pages - 1);
        // Rows on the current page sit 23 pixels apart below the search box.
        for (int index = page * 6; index < Math.min(rows.size(), page * 6 + 6); index++) {
            var choice = rows.get(index);
            addRenderableWidget(Button.builder(ArcanaText.user(choice.name()), button -> {
                PacketDistributor.sendToServer(new WildShapeDisguisePackets.Request(choice.id().toString()));
                onClose();
            }).bounds(x, y + 28 + (index - page * 6) * 23, 260, 20).build());
        }

        var previous = addRenderableWidget(Button.builder(Component.literal("<"), button -> {
            page--; rebuildWidgets();
        }).bounds(x, y + 170, 30, 20).build());
        previous.active = page > 0;
        var next = addRenderableWidget(Button.builder(Component.literal(">"), button -> {
            page++; rebuildWidgets();
        }).bounds(x + 230, y + 170, 30, 20).build());
        next.active = page + 1 < pages;
        addRenderableWidget(Button.builder(Component.translatable("arcana.screen.wild_shape_disguise.back"),
                button -> onClose()).bounds(x + 65, y + 170, 130, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        super.render(graphics, mouseX, mouseY, partial);
        int y = Math.max(35, height / 2 - 105);
        graphics.drawCenteredString(font, title, width / 2, y - 23, 0xE0CCFF);
        // The loading or empty message depends on the full server list, not the filtered one, so a
        // search that matches nothing shows neither.
        if (choices.isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable(received
                    ? "arcana.screen.wild_shape_disguise.empty"
                    : "arcana.screen.wild_shape_disguise.loading"), width / 2, y + 62, 0xCCCCCC);
            graphics.drawCenteredString(font, Component.translatable("arcana.screen.wild_shape_disguise.note"),
                    width / 2, y + 82, 0xAFA0C5);
        }
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }

    @Override
    public boolean isPauseScreen() { return false; }
}
