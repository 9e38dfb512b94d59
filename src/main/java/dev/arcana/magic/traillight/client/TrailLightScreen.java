/*
 * Lets the player pick a Trail Light destination variant and save a waypoint. init builds one
 * button per catalog variant, and each sends a VARIANT action carrying that variant's id. The save
 * button sends the same action with "save_waypoint", and back returns to the parent screen.
 * Highlighting reads the selected variant from the client state JSON, and render draws a dimmed
 * overlay and book frame under the widgets.
 */
package dev.arcana.magic.traillight.client;

import com.google.gson.JsonObject;

import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.network.MagicPackets;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

// Picks the Trail Light destination variant and saves a waypoint.
public final class TrailLightScreen extends Screen {
    private final Screen parent;
    private int x;
    private int y;
    private int w;
    private int h;

    public TrailLightScreen(Screen parent) {
        super(Component.translatable("arcana.screen.trail_light.title"));
        this.parent = parent;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // No default background; render draws its own overlay.
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    /**
     * Returns true only when the state's variants object has a Trail Light entry whose selected
     * value equals id.
     */
    private boolean chosen(String id) {
        JsonObject all = MagicClient.INSTANCE.state().getAsJsonObject("variants");
        return all != null && all.has("arcana:trail_light")
                && all.getAsJsonObject("arcana:trail_light").get("selected").getAsString().equals(id);
    }

    @Override
    protected void init() {
        // The panel is at most 310 by 220 pixels, keeps a margin on small windows and is centred.
        w = Math.min(310, width - 20);
        h = Math.min(220, height - 12);
        x = (width - w) / 2;
        y = (height - h) / 2;
        MagicClient data = MagicClient.INSTANCE;
        MagicCatalog.Spell spell = data.spell("arcana:trail_light");
        if (spell == null) {
            return;
        }
        // Row height is capped at 25 and shrinks so five rows fit the space left after header and
        // footer. With h = 220 that is min(25, 129 / 5) = 25, and with h = 150 it is 11.
        int row = Math.min(25, (h - 91) / 5);
        int index = 0;
        for (MagicCatalog.Variant option : spell.variants()) {
            ArcanaButton button = addRenderableWidget(new ArcanaButton("trail.destination." + option.id(),
                    option.name(), x + 14, y + 43 + index++ * row, w - 28, row - 2, option.icon(),
                    () -> chosen(option.id()),
                    () -> data.send(MagicPackets.Action.VARIANT, "arcana:trail_light", 0, option.id())));
            // A locked variant's tooltip uses switch_master when the unlocked tier already reaches
            // the variant, otherwise requires_master. A missing description becomes empty text.
            button.active = data.tier("arcana:trail_light") >= option.tier();
            Component description = Component.literal(Objects.requireNonNullElse(option.description(), ""));
            button.setTooltip(Tooltip.create(button.active ? description : Component.translatable(
                    data.unlocked("arcana:trail_light") >= option.tier()
                            ? "arcana.screen.trail_light.switch_master" : "arcana.screen.trail_light.requires_master",
                    description)));
        }
        ArcanaButton save = addRenderableWidget(new ArcanaButton("trail.save",
                Component.translatable("arcana.screen.trail_light.save"), x + 14, y + h - 46,
                w - 99, 19, "", () -> false,
                () -> data.send(MagicPackets.Action.VARIANT, "arcana:trail_light", 0, "save_waypoint")));
        // Saving a waypoint needs at least tier 1 of the spell.
        save.active = data.tier("arcana:trail_light") >= 1;
        addRenderableWidget(new ArcanaButton("trail.back",
                Component.translatable("arcana.screen.trail_light.back"), x + w - 79, y + h - 46,
                65, 19, "", () -> false, this::onClose));
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // Translucent full-screen fill, drawn here because renderBackground is left empty.
        g.fill(0, 0, width, height, 0x85090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        ArcanaDraw.text(g, Component.translatable("arcana.screen.trail_light.title"), x + 14, y + 12, 0xFFDBC18A);
        ArcanaDraw.small(g, Component.translatable("arcana.screen.trail_light.choose"), x + 14, y + 28, 0xFF99929F);
        // Widgets are drawn after the frame and headings so they appear on top.
        super.render(g, mx, my, partial);
        MagicClient data = MagicClient.INSTANCE;
        // A pending notice replaces the entrance hint until the client tick reaches noticeUntil.
        Component note = data.tick < data.noticeUntil ? data.noticeShown()
                : Component.translatable("arcana.screen.trail_light.entrance_hint");
        ArcanaDraw.wrap(g, note, x + 14, y + h - 23, w - 28, 0xFF99929F, 2);
    }
}
