/*
 * Shows one offer from the server: a title, life and pool stats, a price, and one button per spell
 * option. Only options with state 0 can be clicked; state 1 is labelled as held, and any other
 * state gets a third tooltip. A click sends the choice once through TheOneIWasClient.send and
 * closes the screen. init lays out the panel and buttons, and render draws the backdrop, frame,
 * widgets and text in that order.
 */
package dev.arcana.magic.arts.client.unique;

import dev.arcana.magic.arts.unique.TheOneIWasPackets;
import dev.arcana.magic.client.ArcanaAudio;
import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Lists the spells of a past life with their mastery tier; picking an available one borrows it.
 */
public final class TheOneIWasScreen extends Screen {
    /**
     * The vertical spacing between option buttons, in pixels.
     */
    private static final int ROW = 24;
    /**
     * Labels for the mastery tiers, indexed by the option's tier after it is clamped to 0–2.
     */
    private static final String[] TIERS = {"arcana.mastery.tier.practiced", "arcana.mastery.tier.master",
            "arcana.mastery.tier.maximum"};

    private final TheOneIWasPackets.Offer offer;
    private int x, y, w, h;
    /**
     * Once a choice is sent, this blocks a second send, and init uses it to leave rebuilt buttons
     * inactive.
     */
    private boolean sent;

    TheOneIWasScreen(TheOneIWasPackets.Offer offer) {
        super(Component.translatable("arcana.screen.the_one_i_was.title"));
        this.offer = offer;
        ArcanaAudio.ui("menu_open");
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        ArcanaAudio.ui("menu_close");
        super.onClose();
    }

    /**
     * Left empty so no default background is drawn; render fills its own dim backdrop.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
    }

    @Override
    protected void init() {
        // The panel is at most 320 by 190, with a 12-pixel margin on each side of a smaller
        // window; a 300-wide window gives w 276 and x 12.
        w = Math.min(320, width - 24);
        h = Math.min(190, height - 24);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // The close button sits in the panel's top-right corner.
        add("past.close", "X", x + w - 30, y + 12, 18, 18, this::onClose);
        List<TheOneIWasPackets.Option> options = offer.options();
        for (int i = 0; i < options.size(); i++) {
            var option = options.get(i);
            // Out-of-range tiers are clamped: 5 shows as maximum, and -1 shows as practiced.
            Component tier = Component.translatable(TIERS[Math.clamp(option.tier(), 0, 2)]);
            Component line;
            if (option.state() == 1) {
                line = Component.translatable("arcana.screen.the_one_i_was.option_held", option.nameText(), tier);
            } else {
                line = Component.translatable("arcana.screen.the_one_i_was.option", option.nameText(), tier);
            }
            ArcanaButton button = add("past.spell." + i, line, x + 16,
                    y + 58 + i * ROW, w - 32, 20, () -> borrow(option));
            // Only state-0 options can be clicked; held and other options stay shown but inactive.
            button.active = option.state() == 0 && !sent;
            button.setTooltip(Tooltip.create(Component.translatable(switch (option
                    .state()) {
                case 0 -> "arcana.screen.the_one_i_was.tip_borrow";
                case 1 -> "arcana.screen.the_one_i_was.tip_held";
                default -> "arcana.screen.the_one_i_was.tip_sustained";
            })));
        }
    }

    private void borrow(TheOneIWasPackets.Option option) {
        if (sent) {
            return;
        }
        sent = true;
        // The choice is sent before the screen closes.
        TheOneIWasClient.send(offer.session(), option.id());
        onClose();
    }

    private ArcanaButton add(String id, String label, int bx, int by, int bw, int bh, Runnable action) {
        return add(id, Component.literal(label), bx, by, bw, bh, action);
    }

    private ArcanaButton add(String id, Component label, int bx, int by, int bw, int bh, Runnable action) {
        return addRenderableWidget(new ArcanaButton(id, label, bx, by, bw, bh, "", () -> false, action));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The dim backdrop and frame are drawn first, then the widgets, then the header text on
        // top.
        g.fill(0, 0, width, height, 0xA8090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        super.render(g, mouseX, mouseY, partial);
        // A blank title falls back to a label built from the life number.
        Component title = offer.title().isBlank()
                ? Component.translatable("arcana.screen.the_one_i_was.life", offer.life())
                : offer.titleText();
        // The offer's color is treated as RGB; OR-ing in 0xFF000000 makes the text opaque.
        ArcanaDraw.text(g, title, x + 16, y + 14, 0xFF000000 | offer.color());
        ArcanaDraw.small(g, Component.translatable("arcana.screen.the_one_i_was.stats",
                offer.life(), offer.pool(), offer.poolMax()), x + 16, y + 30, 0xFF99929F);
        ArcanaDraw.small(g, Component.translatable("arcana.screen.the_one_i_was.price", offer.price()), x + 16, y + 42,
                0xFF99929F);
        // With no options, a notice appears near where the first button would sit.
        if (offer.options().isEmpty()) {
            ArcanaDraw.small(g, Component.translatable("arcana.screen.the_one_i_was.empty"), x + 16, y + 64, 0xFFDBC18A);
        }
    }
}
