/*
 * Draws the Mend Table menu and forwards its row buttons to the server as menu button clicks. init
 * builds a fixed set of put and clear buttons, one pair per possible wand slot, and renderBg
 * rewrites their visibility, active state and tooltips every frame from the menu's current wand
 * and book. The refusal text from MendTableMenu decides whether a put is allowed, and the same
 * text is shown in the tooltip and status line. renderBg reads the button arrays, so it relies on
 * init having run first.
 */
package dev.arcana.magic.wands.client;

import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.SpellTypes;
import dev.arcana.magic.wands.MendTableMenu;
import dev.arcana.magic.wands.WandContent;
import dev.arcana.magic.wands.WandItem;
import dev.arcana.magic.wands.Wands;
import dev.arcana.text.ArcanaText;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * The Mend Table: a wand slot, a book slot, and one row per wand slot, each with a button to put
 * the book's spell in that slot and one to clear it.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class MendTableScreen extends AbstractContainerScreen<MendTableMenu> {

    /** The most rows shown, and the layout of the row column. */
    private static final int ROWS = 6;
    /**
     * Offsets are relative to leftPos/topPos. Row i sits at ROW_Y + i * ROW_STEP, so row 2 is at
     * topPos + 72. The put button starts at COLUMN + BAR + 2 = 194, and the clear button at 194 +
     * PUT + 2 = 218, ending at 230 inside the 244-wide frame.
     */
    private static final int COLUMN = 58, ROW_Y = 46, ROW_STEP = 13, ROW_H = 12,
            BAR = 134, PUT = 22, CLEAR = 12;

    /** Per-row put and clear buttons. */
    private final ArcanaButton[] put = new ArcanaButton[ROWS], clear = new ArcanaButton[ROWS];

    /**
     * The image size is set before init, because the base screen centres leftPos and topPos from
     * imageWidth and imageHeight there.
     */
    public MendTableScreen(MendTableMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 244;
        imageHeight = 236;
    }

    /** Registers the screen. */
    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        // Links the screen factory to the menu type, so opening that menu on the client builds
        // this screen.
        event.register(WandContent.MENU, MendTableScreen::new);
    }

    @Override
    protected void init() {
        super.init();
        // All ROWS pairs are created up front and hidden in renderBg when the wand has fewer
        // slots. ROWS matches the largest slot count in Wands.
        for (int i = 0; i < ROWS; i++) {
            // A final copy of the index is needed for the click lambdas to capture.
            final int row = i;
            int rowY = topPos + ROW_Y + i * ROW_STEP;
            // The menu button id is the row to put into, or 10 + the row to clear.
            put[i] = addRenderableWidget(new ArcanaButton("mend.put." + i,
                    Component.translatable("arcana.screen.mend_table.put"),
                    leftPos + COLUMN + BAR + 2, rowY, PUT, CLEAR, "",
                    () -> false, () -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, row)));
            clear[i] = addRenderableWidget(new ArcanaButton("mend.clear." + i,
                    "x", leftPos + COLUMN + BAR + PUT + 4, rowY, CLEAR, CLEAR, "",
                    () -> false, () -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 10 + row)));
        }
    }

    /** Trims a line to a width with an ellipsis, so it never draws over the border. */
    private static String fitted(String text, int width) {
        Font font = Minecraft.getInstance().font;
        // When the text fits, it is returned unchanged. Otherwise it is cut to the width left
        // after the ellipsis and trailing spaces are dropped, so the "..." still lands within the
        // given width.
        if (font.width(text) <= width) return text;
        return ArcanaDraw.fit(text, width - font.width("...")).stripTrailing() + "...";
    }

    private static String fitted(Component text, int width) {
        return fitted(text.getString(), width);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partial, int mouseX, int mouseY) {
        // The text width is 244 - 58 - 12 = 174, so text starting at the column stops 12 pixels
        // short of the right edge.
        int x = leftPos, y = topPos, column = x + COLUMN, width = imageWidth - COLUMN - 12;
        MagicCatalog.Data data = MagicClient.INSTANCE.catalog();
        ArcanaDraw.bookFrame(g, x, y, imageWidth, imageHeight);
        ArcanaDraw.text(g, Component.translatable("arcana.screen.mend_table.heading"), x + 12, y + 8, 0xFFDBC18A);
        g.fill(x + 12, y + 18, x + imageWidth - 12, y + 19, 0xFF38303F);
        ArcanaDraw.text(g, Component.translatable("arcana.screen.mend_table.focus"), x + 14, y + 23, 0xFF99929F);
        ArcanaDraw.text(g, Component.translatable("arcana.screen.mend_table.book"), x + 14, y + 20 + 43, 0xFF99929F);
        ArcanaDraw.text(g, Component.translatable("arcana.screen.mend_table.inventory"), x + 42, y + 154 - 11, 0xFF99929F);
        // Each slot frame is 18x18 and starts one pixel up and left, leaving a one-pixel border
        // around the 16-pixel item.
        for (Slot slot : menu.slots) ArcanaDraw.frame(g, x + slot.x - 1, y + slot.y - 1, 18, 18, 0xFF100D18, 0xFF38303F);

        ItemStack wand = menu.wand();
        MagicCatalog.Spell book = MendTableMenu.bookSpell(data, menu.book());
        Component refusal = MendTableMenu.refusalText(data, wand, menu.book());

        // With no wand in the slot, every row button is hidden and three hint lines are drawn
        // instead.
        if (!(wand.getItem() instanceof WandItem item)) {
            for (int i = 0; i < ROWS; i++) { put[i].visible = false; clear[i].visible = false; }
            int line = y + ROW_Y + 4;
            for (String key : new String[] { "arcana.screen.mend_table.hint.1", "arcana.screen.mend_table.hint.2",
                    "arcana.screen.mend_table.hint.3" }) {
                // Only the first line matches the starting y, so it alone gets the highlight
                // colour.
                ArcanaDraw.text(g, fitted(Component.translatable(key), width), column, line,
                        line == y + ROW_Y + 4 ? 0xFFB29AE8 : 0xFF99929F);
                line += 11;
            }
            return;
        }
        // The alpha byte is forced to full so the rank colour draws opaque.
        int rank = 0xFF000000 | SpellTypes.color(item.rank);
        ArcanaDraw.text(g, fitted(item.getName(wand), width), column, y + 23, rank);
        ArcanaDraw.text(g, fitted(Component.translatable("arcana.screen.mend_table.holds",
                ArcanaText.rank(Wands.capacity(item.rank))), width), column, y + 33, 0xFF99929F);
        List<String> slots = Wands.spells(wand);
        for (int i = 0; i < ROWS; i++) {
            boolean shown = i < slots.size();
            put[i].visible = shown;
            clear[i].visible = shown;
            if (!shown) continue;
            int ry = y + ROW_Y + i * ROW_STEP;
            MagicCatalog.Spell spell = slots.get(i).isBlank() ? null : MagicClient.INSTANCE.spell(slots.get(i));
            // True when this slot already holds the book's spell, which disables put for that row.
            boolean here = spell != null && book != null && spell.id().equals(book.id());
            int border = here ? 0xFFDBC18A
                    : spell == null ? 0xFF38303F : 0xFF000000 | SpellTypes.color(spell.rank());
            ArcanaDraw.frame(g, column, ry, BAR, ROW_H, spell == null ? 0xFF100D18 : 0xFF17131F, border);
            ArcanaDraw.text(g, (i + 1) + ".", column + 4, ry + 2, 0xFF99929F);
            if (spell != null) ArcanaDraw.text(g, fitted(spell.name(), BAR - 20), column + 15, ry + 2,
                    0xFF000000 | SpellTypes.color(spell.rank()));
            else ArcanaDraw.text(g, Component.translatable("arcana.screen.mend_table.slot_empty"),
                    column + 15, ry + 2, 0xFF5F5868);
            // Put is enabled only when the menu gives no refusal and the spell is not already in
            // this row. Duplicates in other rows are not checked here.
            put[i].active = refusal == null && !here;
            // The tooltip follows the same order as the active check: refusal first, then
            // already-here, then the put hint with the 1-based row number.
            put[i].setTooltip(Tooltip.create(refusal != null ? detail(refusal, item)
                    : here ? Component.translatable("arcana.screen.mend_table.already_here",
                    Component.literal(book.name()))
                    : Component.translatable("arcana.screen.mend_table.put.tip",
                    Component.literal(book.name()), i + 1)));
            // Clear is enabled only when the slot holds a known spell. A slot whose id is missing
            // from the client catalog counts as empty here.
            clear[i].active = spell != null;
            clear[i].setTooltip(Tooltip.create(spell == null ? Component.translatable("arcana.screen.mend_table.nothing.tip")
                    : Component.translatable("arcana.screen.mend_table.take.tip", Component.literal(spell.name()))));
        }
        // The status line sits just below the last shown row. For four slots that is y + 46 + 52 +
        // 3 = y + 101.
        int line = y + ROW_Y + slots.size() * ROW_STEP + 3;
        // An empty book slot takes precedence over any refusal. If the book holds no spell and
        // there is no refusal, no status line is drawn.
        if (menu.book().isEmpty()) {
            ArcanaDraw.text(g, fitted(Component.translatable("arcana.screen.mend_table.add_book"), width),
                    column, line, 0xFF99929F);
        } else if (refusal != null) {
            ArcanaDraw.text(g, fitted(refusal, width), column, line, 0xFFD58996);
        } else if (book != null) {
            ArcanaDraw.text(g, fitted(book.name(), width), column, line, 0xFFDBC18A);
        }
    }

    /** The refusal, with the too-strong case spelled out with the wand's capacity. */
    private static Component detail(Component refusal, WandItem wand) {
        // The refusal is matched by its translation key, so the too-strong case is caught whatever
        // its arguments. It is then reworded by wand kind with the wand's capacity rank.
        if ("arcana.mend_table.refusal.too_strong".equals(ArcanaText.keyOf(refusal)))
            return Component.translatable(wand.kind == Wands.Kind.STAFF
                            ? "arcana.screen.mend_table.too_strong.staff"
                            : "arcana.screen.mend_table.too_strong.wand",
                    ArcanaText.rank(Wands.capacity(wand.rank)));
        return refusal;
    }

    /**
     * Left empty so the default title and inventory labels are not drawn; renderBg draws its own
     * headings.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {}

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        // Tooltips are drawn after the screen and its widgets so they appear on top.
        renderTooltip(g, mouseX, mouseY);
    }
}
