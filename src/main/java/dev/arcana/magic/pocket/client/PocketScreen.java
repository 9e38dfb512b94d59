/*
 * Client screen for the pocket container menu, showing one page of up to 54 storage cells (9 by 6)
 * above the player's inventory, on an animated nebula-and-star panel with a rift emblem. Paging
 * and enlarge/exit clicks go to the server-side menu as inventory button ids through request.
 * Whenever an enlarge click is sent, request records the client tick and the current notice
 * deadline. hasEnlargeError later compares MagicClient's notice state against that snapshot to
 * decide whether to show an error, and the enlarge button's tooltip is built from the same check.
 * updateButtons runs on every render so button states follow the menu. All animation uses seconds
 * measured from construction.
 */
package dev.arcana.magic.pocket.client;

import dev.arcana.magic.buffs.BuffEffects;
import dev.arcana.magic.client.ArcanaAudio;
import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.pocket.PocketMenu;
import dev.arcana.magic.pocket.PocketMenus;
import dev.arcana.text.ArcanaText;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class PocketScreen extends AbstractContainerScreen<PocketMenu> {
    /**
     * Construction time in nanoseconds, from which every animation measures its elapsed seconds.
     */
    private final long opened = System.nanoTime();
    private ArcanaButton previous;
    private ArcanaButton next;
    private ArcanaButton enlarge;
    /**
     * Client tick of the last enlarge click, or -1 when none has been sent.
     */
    private long enlargeRequested = -1L;
    /**
     * Notice deadline captured at the click, so only a notice raised afterwards counts as the
     * reply.
     */
    private long noticeBeforeRequest;
    /**
     * Last tooltip text applied to the enlarge button, kept to avoid rebuilding the tooltip every
     * frame.
     */
    private Component enlargeHint;

    public PocketScreen(PocketMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Set before init so the base class centres leftPos and topPos on this panel size.
        imageWidth = 316;
        imageHeight = 230;
        ArcanaAudio.ui("menu_open");
    }

    @SubscribeEvent
    public static void register(RegisterMenuScreensEvent event) {
        event.register(PocketMenus.TYPE, PocketScreen::new);
    }

    @Override
    protected void init() {
        // Must run first because it computes leftPos and topPos, which every button position below
        // uses.
        super.init();
        // Button ids sent to the menu: 0 previous page, 1 next page, 2 enlarge / exit.
        previous = addRenderableWidget(new ArcanaButton("page.pocket.previous", "<",
                leftPos + 207, topPos + 117, 20, 19, "", () -> false, () -> request(0)));
        next = addRenderableWidget(new ArcanaButton("page.pocket.next", ">",
                leftPos + 283, topPos + 117, 20, 19, "", () -> false, () -> request(1)));
        // Enlarge and visitors buttons exist only when menu.maximum() is true; otherwise enlarge
        // stays null, which updateButtons checks for.
        if (menu.maximum()) {
            // The label switches between exit and enlarge, but both send id 2.
            Component label = Component.translatable(menu.inside()
                    ? "pocket.exit" : "arcana.screen.pocket.enlarge");
            enlarge = addRenderableWidget(new ArcanaButton(
                    menu.inside() ? "pocket.exit" : "pocket.enlarge", label,
                    leftPos + 201, topPos + 189, 103, 23, "",
                    () -> false, () -> request(2)));
            enlarge.active = menu.canEnlarge();
            // Clearing the cache makes updateButtons attach a tooltip to this newly created
            // button, since init builds fresh widgets each time it runs.
            enlargeHint = null;
            ArcanaButton visitors = addRenderableWidget(new ArcanaButton(
                    "pocket.visitors", Component.translatable("arcana.screen.pocket.visitors"),
                    leftPos + 201, topPos + 165, 103, 20, "", () -> false,
                    () -> { if (minecraft != null) minecraft.setScreen(new PocketVisitorsScreen(this)); }));
            visitors.setTooltip(Tooltip.create(Component.translatable("arcana.screen.pocket.visitors.tip")));
        }
        updateButtons();
    }

    /**
     * For id 2 the tick and notice snapshot are recorded before sending, even if no gameMode is
     * available to send the click.
     */
    private void request(int id) {
        if (id == 2) {
            enlargeRequested = MagicClient.INSTANCE.tick;
            noticeBeforeRequest = MagicClient.INSTANCE.noticeUntil;
        }
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    /**
     * True only within 120 ticks of an enlarge click, while a notice raised after it is still
     * showing and is of kind ERROR. Example: click at tick 1000 with snapshot 900, then an error
     * notice lasting until 1060 gives true at tick 1050 and false from tick 1060 on.
     */
    private boolean hasEnlargeError() {
        MagicClient client = MagicClient.INSTANCE;
        return enlargeRequested >= 0L && client.tick < enlargeRequested + 120L
                && client.noticeUntil > noticeBeforeRequest && client.noticeUntil > client.tick
                && client.noticeKind.equals("ERROR");
    }

    /**
     * Priority order is a recent error, then the not-owner hint, then the reopen hint when inside,
     * then the cost hint. The cost is 60 times the player's mana multiplier, or 1 with no player,
     * so a multiplier of 0.75 shows 45.0.
     */
    private Component enlargeTooltip() {
        if (hasEnlargeError()) return MagicClient.INSTANCE.noticeShown();
        if (!menu.canEnlarge()) return Component.translatable("arcana.screen.pocket.enlarge.not_owner");
        double multiplier = minecraft == null || minecraft.player == null
                ? 1D : BuffEffects.manaMultiplier(minecraft.player);
        double cost = 60D * multiplier;
        return menu.inside()
                ? Component.translatable("arcana.screen.pocket.enlarge.reopen_tip")
                : Component.translatable("arcana.screen.pocket.enlarge.tip", ArcanaText.dec(cost, 1));
    }

    private void updateButtons() {
        // Paging buttons are hidden on a single page, and the end buttons are disabled at either
        // bound, so with 3 pages next is inactive on page index 2.
        previous.visible = next.visible = menu.pages() > 1;
        previous.active = menu.page() > 0;
        next.active = menu.page() < menu.pages() - 1;
        if (enlarge != null) {
            Component hint = enlargeTooltip();
            // Tooltips are rebuilt only when the text actually changes.
            if (!Objects.equals(enlargeHint, hint)) {
                enlargeHint = hint;
                enlarge.setTooltip(Tooltip.create(enlargeHint));
            }
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Refreshed on every frame so page, ownership and error changes appear without reopening.
        updateButtons();
        super.render(g, mouseX, mouseY, partial);
        renderTooltip(g, mouseX, mouseY);
        // Mouse position relative to the storage grid origin, which is 24 pixels in from the panel
        // corner; the grid covers 162 by 108, that is 9 by 6 cells of 18.
        int x = mouseX - leftPos - 24;
        int y = mouseY - topPos - 24;
        // Only shown while nothing is held on the cursor.
        if (menu.getCarried().isEmpty() && x >= 0 && x < 162 && y >= 0 && y < 108) {
            // Example: page 1 with the mouse at x 40 and y 20 gives row 1 and column 2, so index
            // 54 + 9 + 2 = 65, which is past a capacity of 60 and gets the tooltip.
            int index = menu.page() * 54 + (y / 18) * 9 + x / 18;
            if (index >= menu.capacity()) {
                g.renderTooltip(font, Component.translatable(
                        menu.maximum() ? "arcana.screen.pocket.slot.beyond" : "arcana.screen.pocket.slot.locked"),
                        mouseX, mouseY);
            }
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Dims the whole screen, then draws the panel on top of it.
        g.fill(0, 0, width, height, 0xAA050611);
        renderBg(g, partial, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partial, int mouseX, int mouseY) {
        double time = (System.nanoTime() - opened) / 1_000_000_000D;
        ArcanaDraw.bookFrame(g, leftPos, topPos, imageWidth, imageHeight);
        // The scissor clips the 8-pixel nebula blocks and the stars to the area inside the book
        // frame.
        g.enableScissor(leftPos + 3, topPos + 3, leftPos + imageWidth - 3, topPos + imageHeight - 3);
        g.fill(leftPos + 3, topPos + 3, leftPos + imageWidth - 3, topPos + imageHeight - 3, 0xFF080B18);
        nebula(g, time);
        stars(g, time);
        g.disableScissor();

        // Thin vertical divider between the slot area and the side panel.
        g.fill(leftPos + 194, topPos + 17, leftPos + 195, topPos + imageHeight - 16, 0x885D496F);
        // Cells whose index on this page is past the capacity are drawn in the unavailable style.
        for (int i = 0; i < 54; i++) {
            int slotX = leftPos + 24 + i % 9 * 18;
            int slotY = topPos + 24 + i / 9 * 18;
            boolean available = menu.page() * 54 + i < menu.capacity();
            slot(g, slotX, slotY, available, false);
        }
        // Three inventory rows start at y 144, and the hotbar sits separately at y 202.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++)
            slot(g, leftPos + 24 + col * 18, topPos + 144 + row * 18, true, true);
        for (int col = 0; col < 9; col++) slot(g, leftPos + 24 + col * 18, topPos + 202, true, true);

        rift(g, leftPos + 252, topPos + 62, time);
        centered(g, Component.translatable("arcana.screen.pocket.spaces", menu.capacity()),
                leftPos + 252, topPos + 101, 0xFFE4DDD3);
        if (menu.pages() > 1)
            centered(g, (menu.page() + 1) + " / " + menu.pages(), leftPos + 254, topPos + 123, 0xFF99929F);

        if (menu.maximum()) {
            // Shows up to two wrapped lines of the error notice, and otherwise draws a slowly
            // turning seal in the same spot.
            if (hasEnlargeError()) {
                // At most two wrapped lines of the error notice.
                int line = 0;
                for (FormattedCharSequence row : font.split(MagicClient.INSTANCE.noticeShown(), 100)) {
                    if (line == 2) break;
                    g.drawString(font, row, leftPos + 203, topPos + 142 + line++ * 10, 0xFFD58996, false);
                }
            } else {
                ArcanaDraw.seal(g, leftPos + 252, topPos + 151, 11, 0x886D5994, time * -0.13);
            }
        }

        // Fade-in cover: alpha starts at 190 and falls quadratically to 0 at 0.32 seconds, for
        // example 47 at 0.16 seconds.
        double reveal = Math.clamp(time / 0.32D, 0D, 1D);
        if (reveal < 1D) {
            // Shifts alpha into the top byte of the ARGB colour.
            int alpha = (int) (190D * Math.pow(1D - reveal, 2D)) << 24;
            g.fill(leftPos + 3, topPos + 3, leftPos + imageWidth - 3, topPos + imageHeight - 3,
                    alpha | 0x080B18);
        }
    }

    /**
     * Samples the panel on an 8-pixel grid. Brightness falls off with a bell curve around a wavy
     * line near y 122, multiplied by a drifting sine. Cells below 0.11 are skipped, and peak cells
     * reach alpha 38.
     */
    private void nebula(GuiGraphics g, double time) {
        for (int x = 5; x < imageWidth - 5; x += 8) for (int y = 5; y < imageHeight - 5; y += 8) {
            double ridge = y - (122D + 40D * Math.sin(x * 0.018 + time * 0.06));
            double cloud = Math.exp(-ridge * ridge / 2000D)
                    * (0.5 + 0.5 * Math.sin(x * 0.037 + y * 0.025 + time * 0.09));
            if (cloud < 0.11D) continue;
            int a = (int) (cloud * 38D);
            g.fill(leftPos + x, topPos + y, leftPos + x + 8, topPos + y + 8, (a << 24) | 0x7346B0);
        }
    }

    /**
     * Positions come from fixed quadratic formulas folded into the panel's inside, so the 78 stars
     * keep their places from frame to frame. Each one twinkles between alpha 70 and 155. Stars 0,
     * 19, 38, 57 and 76 get extra arms that form a plus shape.
     */
    private void stars(GuiGraphics g, double time) {
        for (int i = 0; i < 78; i++) {
            int x = 7 + Math.floorMod(i * 109 + i * i * 13, imageWidth - 14);
            int y = 7 + Math.floorMod(i * 83 + i * i * 7, imageHeight - 14);
            int alpha = (int) (70D + 85D * (0.5 + 0.5 * Math.sin(time * (0.5 + i % 4 * .16) + i * 2.37)));
            int color = alpha << 24 | (i % 4 == 0 ? 0xDCBCFF : 0xBBD5FF);
            g.fill(leftPos + x, topPos + y, leftPos + x + 1, topPos + y + 1, color);
            if (i % 19 == 0) {
                g.fill(leftPos + x - 1, topPos + y, leftPos + x + 2, topPos + y + 1, color);
                g.fill(leftPos + x, topPos + y - 1, leftPos + x + 1, topPos + y + 2, color);
            }
        }
    }

    private void rift(GuiGraphics g, int cx, int cy, double time) {
        // Cubic ease-out over 0.65 seconds that widens the emblem horizontally from a vertical
        // line.
        double open = 1D - Math.pow(1D - Math.clamp(time / 0.65D, 0D, 1D), 3D);
        // Layers are drawn from the outside in, so the opaque inner ring ends up on top of the
        // fainter outer ones; layer 4 has alpha 28 and layer 1 has alpha 64.
        for (int layer = 4; layer >= 0; layer--) {
            int radius = 24 + layer * 2;
            int color = layer == 0 ? 0xFFD7C4FF : ((76 - layer * 12) << 24) | 0x9771EB;
            for (int i = 0; i < 72; i++) {
                double angle = Math.PI * 2D * i / 72D;
                // A 2.5 percent ripple with 5 lobes that rotates over time.
                double wave = 1D + .025D * Math.sin(angle * 5D + time * 1.4D);
                int x = cx + (int) (Math.cos(angle) * radius * .72D * open * wave);
                int y = cy + (int) (Math.sin(angle) * radius * wave);
                g.fill(x, y, x + (layer == 0 ? 2 : 3), y + 2, color);
            }
        }
        // Each speck sits 2.399 radians past the previous one with a radius 1.35 larger, forming a
        // slowly turning spiral inside the ring.
        for (int i = 0; i < 13; i++) {
            double angle = i * 2.399D + time * (.12 + i % 3 * .025);
            double r = 3D + i * 1.35D;
            int x = cx + (int) (Math.cos(angle) * r * .72D * open);
            int y = cy + (int) (Math.sin(angle) * r);
            g.fill(x, y, x + 1, y + 1, i % 3 == 0 ? 0xFFDBC18A : 0xFFB4B0F4);
        }
        // Four markers circle a fixed 27 by 35 ellipse that does not depend on the opening ease.
        for (int i = 0; i < 4; i++) {
            double angle = time * .16D + i * Math.PI / 2D;
            int x = cx + (int) (Math.cos(angle) * 27D);
            int y = cy + (int) (Math.sin(angle) * 35D);
            g.fill(x - 1, y - 1, x + 2, y + 2, 0xFFDBC18A);
        }
    }

    /**
     * Unavailable cells are a dark square with a centre dot and skip the frame. Available cells
     * get an 18-pixel frame and a top highlight, with separate palettes for the inventory and
     * storage areas.
     */
    private static void slot(GuiGraphics g, int x, int y, boolean available, boolean inventory) {
        if (!available) {
            g.fill(x, y, x + 16, y + 16, 0x68060A17);
            g.fill(x + 7, y + 7, x + 9, y + 9, 0x663E355A);
            return;
        }
        ArcanaDraw.frame(g, x - 1, y - 1, 18, 18,
                inventory ? 0xDE10121D : 0xDC121126, inventory ? 0xFF3D3549 : 0xFF594665);
        g.fill(x, y, x + 16, y + 1, inventory ? 0x88484255 : 0x886E5682);
    }

    /**
     * Centres text by shifting left half its rendered width.
     */
    private void centered(GuiGraphics g, String text, int x, int y, int color) {
        g.drawString(font, text, x - font.width(text) / 2, y, color, false);
    }

    private void centered(GuiGraphics g, Component text, int x, int y, int color) {
        g.drawString(font, text, x - font.width(text) / 2, y, color, false);
    }

    /**
     * Coordinates are relative to the panel, since the base class draws labels already offset by
     * leftPos and topPos.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, 24, 9, 0xFFDBC18A, false);
        g.drawString(font, playerInventoryTitle, 24, 133, 0xFF99929F, false);
    }

    /**
     * Plays the close sound before the base class closes the screen.
     */
    @Override public void onClose() { ArcanaAudio.ui("menu_close"); super.onClose(); }
}
