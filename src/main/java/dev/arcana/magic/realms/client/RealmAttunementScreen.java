/*
 * Shows celestial and spirit progress, read from the client's synced "realms" JSON, each as a
 * label line over a bar. Hint and bonus lines appear when the panel is tall enough, and a footer
 * when taller still. init sizes and centres the panel and places the back button, render paints
 * every background itself, and closing returns to the parent screen.
 */
package dev.arcana.magic.realms.client;

import com.google.gson.JsonObject;

import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.realms.RealmBalance;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Screen showing the two realm attunement tracks. */
public final class RealmAttunementScreen extends Screen {
    private final Screen parent;
    private int x;
    private int y;
    private int w;
    private int h;

    public RealmAttunementScreen(Screen parent) {
        super(Component.translatable("arcana.screen.realm_attunement.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The panel is at most 350x242, keeping at least 10 pixels of margin on every side.
        this.w = Math.min(350, this.width - 20);
        this.h = Math.min(242, this.height - 20);
        this.x = (this.width - this.w) / 2;
        this.y = (this.height - this.h) / 2;
        addRenderableWidget(Button.builder(Component.translatable("arcana.screen.realm_attunement.back"),
                button -> onClose()).bounds(this.x + 12, this.y + this.h - 30, this.w - 24, 20).build());
    }

    @Override
    public void onClose() { this.minecraft.setScreen(this.parent); }
    @Override
    public boolean isPauseScreen() { return false; }
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {}

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // renderBackground is empty, so this translucent dim is the only backdrop.
        g.fill(0, 0, this.width, this.height, 0xB5090710);
        g.fill(this.x, this.y, this.x + this.w, this.y + this.h, 0xFF171320);
        g.renderOutline(this.x, this.y, this.w, this.h, 0xFF51435F);
        line(g, this.title, 14, 0xFFEBD598);
        line(g, Component.translatable("arcana.screen.realm_attunement.subtitle"), 30, 0xFFADA4BD);

        JsonObject state = MagicClient.INSTANCE.state().getAsJsonObject("realms");
        // A missing "realms" object or key reads as 0.
        int celestial = state != null && state.has("celestial") ? state.get("celestial").getAsInt() : 0;
        int spirit = state != null && state.has("spirit") ? state.get("spirit").getAsInt() : 0;
        // Under 216 pixels tall, the hints and bonuses are dropped and the spirit track moves up
        // from 119 to 89.
        boolean compact = this.h < 216;
        track(g, Component.translatable("arcana.screen.realm_attunement.celestial"), celestial,
                compact ? 46 : 52, 0xFFF1D987);
        if (!compact) {
            line(g, Component.translatable("arcana.screen.realm_attunement.celestial_hint"), 83, 0xFFC2B9CE);
            // The bonus figure is the tier times 10.
            line(g, Component.translatable("arcana.screen.realm_attunement.celestial_bonus",
                    RealmBalance.tier(celestial) * 10), 96, 0xFFC2B9CE);
        }
        track(g, Component.translatable("arcana.screen.realm_attunement.spirit"), spirit,
                compact ? 89 : 119, 0xFF9CDFDB);
        if (!compact) {
            line(g, Component.translatable("arcana.screen.realm_attunement.spirit_hint"), 150, 0xFFC2B9CE);
            line(g, Component.translatable("arcana.screen.realm_attunement.spirit_bonus",
                    RealmBalance.tier(spirit) * 10), 163, 0xFFC2B9CE);
        }
        // The footer appears only when the panel is at least 236 pixels tall.
        if (this.h >= 236) {
            line(g, Component.translatable("arcana.screen.realm_attunement.footer"), 187, 0xFFADA4BD);
        }
        super.render(g, mx, my, partial);
    }

    private void track(GuiGraphics g, Component name, int progress, int offset, int color) {
        int tier = RealmBalance.tier(progress);
        int target = RealmBalance.nextThreshold(progress);
        line(g, Component.translatable("arcana.screen.realm_attunement.track", name, tier,
                3, progress, target), offset, color);
        // A 4-pixel background bar 15 pixels below the label, inset 14 pixels on each side.
        g.fill(this.x + 14, this.y + offset + 15, this.x + this.w - 14, this.y + offset + 19, 0xFF30283E);
        // The fill is progress/target, clamped to 0..1: in a 350-wide panel the bar is 322 pixels,
        // so progress 25 of 100 fills 80.
        g.fill(this.x + 14, this.y + offset + 15,
                this.x + 14 + (int) ((this.w - 28) * Math.clamp(progress / (double) target, 0.0, 1.0)),
                this.y + offset + 19, color);
    }

    private void line(GuiGraphics g, Component text, int offset, int color) {
        // Skips any line whose 9-pixel bottom would come within 37 pixels of the panel bottom,
        // keeping text clear of the button 30 pixels up. At h = 242, offsets up to 196 still fit.
        if (this.y + offset + 9 > this.y + this.h - 37) return;
        // Text is cut to the bar's width of w - 28.
        g.drawString(this.font, this.font.plainSubstrByWidth(text.getString(), this.w - 28),
                this.x + 14, this.y + offset, color, false);
    }
}
