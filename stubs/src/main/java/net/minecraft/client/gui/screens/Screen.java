// Stand-in for Minecraft's Screen: a titled GUI page with widgets, input handling and the open/close life cycle; drawing does nothing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/**
 * Only drawing is hooked up here, and other keys and input fall through to the event handler;
 * Minecraft's Screen also handles narration and keyboard focus moves.
 */
public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<NarratableEntry> narratables = new ArrayList<>();
    public final List<Renderable> renderables = new ArrayList<>();
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private boolean initialized;
    private Component deferredTooltip;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** What the narrator reads when the screen opens. */
    public Component getNarrationMessage() {
        return getTitle();
    }

    /** Called when the screen is shown or resized: sets the size and (re)builds the widgets. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        if (!initialized) {
            init();
            setInitialFocus();
        } else {
            rebuildWidgets();
        }
        // Minecraft's Screen also starts narrating the newly shown screen at this point; this stub
        // does not.
        initialized = true;
    }

    protected void init() {
    }

    protected void setInitialFocus() {
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    /** The tooltip to show after this frame's widgets are drawn (drawing does nothing here; the last one set is kept). */
    public void setTooltipForNextRenderPass(Component tooltip) {
        deferredTooltip = tooltip;
    }

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused(null);
        init();
        setInitialFocus();
    }

    public void resize(Minecraft minecraft, int width, int height) {
        init(minecraft, width, height);
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends GuiEventListener & NarratableEntry> T addWidget(T widget) {
        children.add(widget);
        narratables.add(widget);
        return widget;
    }

    protected void removeWidget(GuiEventListener widget) {
        if (widget instanceof Renderable r) renderables.remove(r);
        if (widget instanceof NarratableEntry n) narratables.remove(n);
        children.remove(widget);
        if (getFocused() == widget) setFocused(null);
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
        narratables.clear();
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : List.copyOf(renderables)) renderable.render(graphics, mouseX, mouseY, partialTick);
        if (deferredTooltip != null) {
            graphics.renderTooltip(font, deferredTooltip, mouseX, mouseY);
            deferredTooltip = null;
        }
    }

    /**
     * This is empty here, so nothing is drawn behind the widgets; Minecraft's Screen draws the
     * menu background or a blurred world here.
     */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void tick() {
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == InputConstants.KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Only Escape is handled before passing the key on; Minecraft's Screen also moves focus
        // with Tab and the arrow keys here.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public void added() {
    }

    public void removed() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    private static boolean held(int left, int right) {
        long window = Minecraft.getInstance().getWindow().getWindow();
        return InputConstants.isKeyDown(window, left) || InputConstants.isKeyDown(window, right);
    }

    public static boolean hasShiftDown() {
        return held(InputConstants.KEY_LSHIFT, InputConstants.KEY_RSHIFT);
    }

    /**
     * This always checks the Control keys; Minecraft's Screen checks the Command keys on macOS
     * instead.
     */
    public static boolean hasControlDown() {
        return held(InputConstants.KEY_LCONTROL, InputConstants.KEY_RCONTROL);
    }

    public static boolean hasAltDown() {
        return held(InputConstants.KEY_LALT, InputConstants.KEY_RALT);
    }
}
