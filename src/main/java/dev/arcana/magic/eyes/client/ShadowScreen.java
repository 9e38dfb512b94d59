/*
 * Shows a menu of three shadow modes for one entity, with the current mode highlighted. Picking a
 * mode sends a request carrying the chosen index and the entity id, records the choice locally and
 * closes the screen.
 */
package dev.arcana.magic.eyes.client;

import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.eyes.EyePackets;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Lets the player pick the shadow mode for an entity. */
public final class ShadowScreen extends Screen {
    private final int entity;
    /**
     * Index into the modes array in init; starts at the value passed in and is updated on each
     * pick.
     */
    private int mode;

    public ShadowScreen(int entity, int mode) {
        super(Component.translatable("arcana.screen.eye_shadow.title"));
        this.entity = entity;
        this.mode = mode;
    }

    @Override
    protected void init() {
        int x = width / 2 - 105;
        int y = height / 2 - 20;
        String[] modes = {"mirror", "command", "meditate"};
        for (int i = 0; i < modes.length; i++) {
            // A copy of i, because the lambdas need an effectively final value.
            int selected = i;
            addRenderableWidget(new ArcanaButton("shadow.mode." + i, Component.translatable("arcana.screen.eye_shadow.mode." + modes[i]),
                x, y + i * 28, 210, 24, "", () -> mode == selected, () -> {
                EyePackets.send(new EyePackets.Request(11, 0, "", selected, entity));
                mode = selected;
                onClose();
            }));
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // Dims everything behind the menu, draws the frame and title, then lets super.render draw
        // the buttons on top.
        g.fill(0, 0, width, height, 0xB0100B1A);
        ArcanaDraw.frame(g, width / 2 - 120, height / 2 - 64, 240, 154, 0xF51B1827, 0xFF38303F);
        g.drawCenteredString(font, title, width / 2, height / 2 - 48, 0xFFDBC18A);
        super.render(g, mx, my, partial);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this menu is open.
        return false;
    }
}
