/*
 * Draws the client screen for the splitter menu and registers itself as that menu's screen through
 * the client event bus. init adds one button, which sends button id 0 to the menu on the server.
 * Each frame, renderBg reads the menu's input and output slots and the client catalog to pick the
 * status line, the fee text and its colour, and whether the button is active. Everything is drawn
 * in the background layer, and render then adds tooltips over it.
 */
package dev.arcana.magic.splitter.client;

import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.splitter.SpellSplitter;
import dev.arcana.magic.splitter.SplitterContent;
import dev.arcana.magic.splitter.SplitterMenu;
import dev.arcana.text.ArcanaText;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * The Spell Splitter screen: the book and ink to feed in, a status line naming what a split can produce, the
 * fee, and the single Split button.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class SplitterScreen extends AbstractContainerScreen<SplitterMenu> {

    /**
     * Created in init and updated on every renderBg call, so renderBg relies on init having run
     * first.
     */
    private ArcanaButton split;

    public SplitterScreen(SplitterMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Set in the constructor because super.init centres the panel from these sizes when it
        // computes leftPos and topPos.
        imageWidth = 228;
        imageHeight = 225;
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(SplitterContent.MENU, SplitterScreen::new);
    }

    @Override
    protected void init() {
        super.init();
        // Must follow super.init, because the position is taken from leftPos and topPos, which
        // super.init sets.
        split = addRenderableWidget(new ArcanaButton("splitter.split",
                Component.translatable("arcana.screen.splitter.split"),
                leftPos + 33, topPos + 92, 162, 23, "book",
                () -> false,
                () -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0)));
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        ArcanaDraw.bookFrame(graphics, x, y, imageWidth, imageHeight);
        ArcanaDraw.text(graphics, Component.translatable("arcana.screen.splitter.heading"),
                x + 14, y + 14, -2375286);

        // A null source means the current input cannot be split, or there is no input. It drives
        // both the status line and the fee line below.
        MagicCatalog.Spell source = SpellSplitter.source(MagicClient.INSTANCE.catalog(), menu.input());
        // While results are still waiting in the output slots, the status line asks for them to be taken
        // instead of advertising another split.
        boolean blocked = !menu.getSlot(2).getItem().isEmpty()
                || !menu.getSlot(3).getItem().isEmpty();
        Component status;
        // Checked first, so a splittable book still shows the take-books message while either
        // output slot holds an item.
        if (blocked) {
            status = Component.translatable("arcana.screen.splitter.take_books");
        } else if (source == null) {
            // A null source splits into two messages: nothing placed yet, or something placed that
            // has no split.
            status = Component.translatable(menu.input().isEmpty()
                    ? "arcana.screen.splitter.place_book" : "arcana.screen.splitter.cannot_split");
        } else {
            // Names the source's rank and the lower rank a split yields, both as given by
            // SpellSplitter.
            status = Component.translatable("arcana.screen.splitter.ranks",
                    ArcanaText.rank(source.rank()), ArcanaText.rank(SpellSplitter.lower(source.rank())));
        }
        ArcanaDraw.text(graphics, status, x + 14, y + 31, -5072152);

        // Frames drawn by hand around every slot.
        for (Slot slot : menu.slots) {
            // Each frame starts one pixel up and left of the slot and spans 18 by 18, so it
            // surrounds the 16-pixel item with a one-pixel border.
            ArcanaDraw.frame(graphics, x + slot.x - 1, y + slot.y - 1, 18, 18,
                    -15725288, -13094849);
        }
        ArcanaDraw.text(graphics, Component.translatable("arcana.screen.splitter.book"),
                x + 34, y + 43, -6712673);
        ArcanaDraw.text(graphics, Component.translatable("arcana.screen.splitter.ink"),
                x + 66, y + 43, -6712673);
        ArcanaDraw.text(graphics, Component.translatable("arcana.screen.splitter.results"),
                x + 141, y + 43, -6712673);
        ArcanaDraw.text(graphics, ">", x + 105, y + 59, -2375286);

        Component fee = source == null
                ? Component.translatable("arcana.screen.splitter.fee_unknown")
                : ArcanaText.plural("arcana.screen.splitter.fee", SpellSplitter.levelCost(source.rank()));
        // The fee is tinted only when it is known and the player cannot afford it. An unknown fee
        // keeps the plain label colour.
        int feeInk = source != null && !menu.affordable(minecraft.player, MagicClient.INSTANCE.catalog())
                ? -2782826 : -6712673;
        ArcanaDraw.text(graphics, fee, x + 14, y + 78, feeInk);

        ArcanaDraw.text(graphics, Component.translatable("arcana.screen.splitter.inventory"),
                x + 33, y + 120, -6712673);

        // Recomputed every frame, so the button follows slot and level changes without any event.
        split.active = menu.canSplit(MagicClient.INSTANCE.catalog())
                && menu.affordable(minecraft.player, MagicClient.INSTANCE.catalog());
        // Always the level on hand, whether or not that is enough.
        split.setTooltip(Tooltip.create(Component.translatable("arcana.screen.splitter.split.tip",
                minecraft.player.experienceLevel)));
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Everything is drawn by hand in the background layer.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Runs after super.render, so hovered-item tooltips appear above the slots and the drawn
        // panel.
        renderTooltip(graphics, mouseX, mouseY);
    }
}
