package dev.arcana.magic.antimagic.client;

import dev.arcana.magic.antimagic.AntiMagicPackets;
import dev.arcana.magic.antimagic.LuciferVision;
import dev.arcana.util.Guard;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The bargain screen: a question with three answers over the dimmed world.
 * It closes when its time runs out or its vision is ending; the chosen answer
 * is sent to the server once.
 */
public final class BargainScreen extends Screen {
    private static final int BLACK = 0xF0070407;
    private static final int EDGE = 0xFF8E0F1C;
    private static final int RED = 0xFFE0283A;
    private static final int DIM = 0xFF9A6A70;
    private static final int PALE = 0xFFF0D6D8;
    private final int vision;     // entity id of the vision, negative for none
    private final int seconds;    // how long the offer waits, in seconds
    private final long opened;    // level time the screen appeared
    private boolean answered;
    private Answer hovered;

    BargainScreen(int vision, int seconds) {
        super(Component.translatable("arcana.screen.bargain.title"));
        this.vision = vision;
        this.seconds = seconds;
        // Without a level the start time is 0, but tick closes the screen in that case anyway.
        this.opened = Minecraft.getInstance().level == null ? 0L
                : Minecraft.getInstance().level.getGameTime();
    }

    @Override
    public boolean isPauseScreen() {
        return false; // the game keeps running behind the offer
    }

    @Override
    protected void init() {
        int w = 180, h = 20;
        int x = (width - w) / 2;
        // Below the text block above the centre.
        int y = height / 2 + 6;
        addRenderableWidget(new Answer(x, y, w, h,
                Component.translatable("arcana.screen.bargain.power"), "power",
                Component.translatable("arcana.screen.bargain.power.hint")));
        addRenderableWidget(new Answer(x, y + 26, w, h,
                Component.translatable("arcana.screen.bargain.more"), "more",
                Component.translatable("arcana.screen.bargain.more.hint")));
        addRenderableWidget(new Answer(x, y + 52, w, h,
                Component.translatable("arcana.screen.bargain.nothing"), "nothing",
                Component.translatable("arcana.screen.bargain.nothing.hint")));
    }

    private long left() {
        ClientLevel level = Minecraft.getInstance().level;
        // Remaining time in ticks, never negative; e.g. 10 seconds opened 150 ticks ago leaves 50.
        return level == null ? 0 : Math.max(0, seconds * 20L - (level.getGameTime() - opened));
    }

    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Closes without a level, when the time is up, or when the vision is ending.
        if (level == null || left() <= 0) {
            onClose();
        } else if (vision >= 0 && level.getEntity(vision) instanceof LuciferVision v
                && v.ending()) {
            onClose();
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Dark gradients at the top and bottom, a light film across the middle.
        g.fillGradient(0, 0, width, height / 3, 0xE0050203, 0x00050203);
        g.fillGradient(0, height * 2 / 3, width, height, 0x00050203, 0xE0050203);
        g.fillGradient(0, height / 3, width, height * 2 / 3, 0x30200006, 0x30200006);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Cleared before widgets draw so only an answer hovered this frame sets the hint.
        hovered = null;
        super.render(g, mouseX, mouseY, partial);
        Font font = Minecraft.getInstance().font;
        int cx = width / 2;
        int top = height / 2 - 58;

        g.drawCenteredString(font, Component.translatable("arcana.screen.bargain.heading"),
                cx, top, EDGE);

        // The question itself, italic at double scale.
        g.pose().pushPose();
        g.pose().translate(cx, top + 16, 0);
        g.pose().scale(2f, 2f, 1f);
        MutableComponent question = Component.translatable("arcana.screen.bargain.question")
                .withStyle(s -> s.withItalic(true));
        // Offset is halved width in scaled space, which centres the doubled text on cx.
        g.drawString(font, question, -font.width(question) / 2, 0, RED, true);
        g.pose().popPose();

        // The italic line below the question.
        g.drawCenteredString(font,
                Component.translatable("arcana.screen.bargain.hush")
                        .withStyle(s -> s.withItalic(true)),
                cx, top + 40, DIM);

        // Seconds left before the offer closes.
        long ticks = left();
        g.drawCenteredString(font, Component.translatable("arcana.screen.bargain.waits",
                String.valueOf(ticks / 20)), cx, height / 2 + 86, DIM);

        // The hovered answer's hint, just above the choices.
        if (hovered != null) {
            g.drawCenteredString(font, hovered.hint.copy()
                    .withStyle(s -> s.withItalic(true)), cx, height / 2 - 8, PALE);
        }
    }

    /** Sends the chosen answer to the server, only once, and closes the screen. */
    private void answer(String choice) {
        // Guards against a second press or key event sending another choice before the screen is
        // gone.
        if (answered) return;
        answered = true;
        Guard.run("Anti-Magic (client)", () -> {
            // With no connection the choice is dropped, but the screen still closes.
            if (Minecraft.getInstance().getConnection() != null)
                PacketDistributor.sendToServer(new AntiMagicPackets.Choice(choice));
        });
        onClose();
    }

    /** One of the three answers: dark fill, red edge, its label, and its hint. */
    private final class Answer extends AbstractButton {
        final String choice;
        final Component hint;

        Answer(int x, int y, int w, int h, Component label, String choice, Component hint) {
            super(x, y, w, h, label);
            this.choice = choice;
            this.hint = hint;
        }

        @Override
        public void onPress() {
            answer(choice);
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
            boolean hot = isHoveredOrFocused();
            // Set while the widget renders so render() can draw the hint after super.render().
            if (hot) hovered = this;
            int x = getX(), y = getY(), w = getWidth(), h = getHeight();
            g.fill(x, y, x + w, y + h, hot ? 0xF0200508 : BLACK);
            int edge = hot ? RED : EDGE;
            g.fill(x, y, x + w, y + 1, edge);
            g.fill(x, y + h - 1, x + w, y + h, edge);
            g.fill(x, y, x + 1, y + h, edge);
            g.fill(x + w - 1, y, x + w, y + h, edge);
            g.drawCenteredString(Minecraft.getInstance().font, getMessage(),
                    x + w / 2, y + (h - 8) / 2, hot ? PALE : RED);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
