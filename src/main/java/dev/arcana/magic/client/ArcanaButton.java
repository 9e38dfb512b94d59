/*
 * A themed GUI button that draws its own frame, eased hover animation and selection marks, and
 * picks one of several glyph styles from its id. It also takes an optional right-click action. The
 * constructor fixes the id, label, icon and selected supplier, and the chainable setters
 * onRightClick, blue and favoriteIndicator adjust the button afterwards. Each renderWidget call
 * advances a time-based hover value that drives the border, fill and underline. Click sounds go
 * through playDownSound, which chooses a mod sound from the id.
 */
package dev.arcana.magic.client;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

public final class ArcanaButton extends Button {
    public final String id;
    private final BooleanSupplier selected;
    private final String icon;
    private Runnable rightClick;
    /**
     * Defaults to never showing the favourite star until favoriteIndicator replaces it.
     */
    private BooleanSupplier favorite = () -> false;
    private boolean blue;
    /**
     * Eased hover amount between 0 and 1, advanced once per rendered frame.
     */
    private double hover;
    /**
     * Time of the previous renderWidget call in nanoseconds, used to measure the frame gap for the
     * hover easing.
     */
    private long frame = System.nanoTime();

    public ArcanaButton(String id, String label, int x, int y, int w, int h, String icon, BooleanSupplier selected, Runnable action) {
        this(id, Component.literal(label), x, y, w, h, icon, selected, action);
    }

    public ArcanaButton(String id, Component label, int x, int y, int w, int h, String icon, BooleanSupplier selected, Runnable action) {
        super(x, y, w, h, label, button -> action.run(), DEFAULT_NARRATION);
        this.id = id;
        this.selected = selected;
        this.icon = icon;
        // The drawn label is trimmed to fit, so a label wider than the usable width gets a tooltip
        // with the full text. The usable width is the button width minus 12, or minus 30 when an
        // icon takes space.
        if (Minecraft.getInstance().font.width(label) > w - (icon.isBlank() ? 12 : 30)) {
            setTooltip(Tooltip.create(label));
        }
    }

    public ArcanaButton onRightClick(Runnable action) {
        rightClick = action;
        return this;
    }

    public ArcanaButton blue() {
        blue = true;
        return this;
    }

    public ArcanaButton favoriteIndicator(BooleanSupplier value) {
        favorite = value;
        return this;
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // A right click (button 1) is consumed only when an action is set and the button is
        // active, visible and under the cursor. Anything else, including a left click, falls
        // through to the vanilla handling.
        if (button == 1 && rightClick != null && active && visible && clicked(x, y)) {
            playDownSound(Minecraft.getInstance().getSoundManager());
            rightClick.run();
            return true;
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
        var now = System.nanoTime();
        // The frame gap is capped at 0.1 s so a long pause does not jump the animation in one
        // step.
        var dt = Math.min(0.1, (double) (now - frame) / 1_000_000_000D);
        frame = now;
        // Moves hover toward 1 while hovered or focused and toward 0 otherwise, at a rate that
        // does not depend on frame rate. At 60 fps the step is about 1 - e^-0.25, or 22% of the
        // remaining distance; at the 0.1 s cap it is about 78%.
        hover += ((active && isHoveredOrFocused() ? 1 : 0) - hover) * (1D - Math.exp(-dt * 15D));
        var picked = selected.getAsBoolean();
        var accent = blue ? 0xFF6DBDFF : 0xFFB29AE8;
        var border = picked ? blue ? accent : 0xFFDBC18A : hover > .1 ? accent : blue ? 0xFF2B4A63 : 0xFF38303F;
        // Only the unpicked, non-blue fill is built from hover, blending from RGB 27,24,39 at rest
        // to 40,33,56 when fully hovered.
        var fill = picked ? blue ? 0xFF19384D : 0xFF30263E : blue ? 0xFF101F30 : 0xFF000000
                | (int) (27 + hover * 13) << 16 | (int) (24 + hover * 9) << 8 | (int) (39 + hover * 17);
        ArcanaDraw.frame(g, getX(), getY(), width, height, fill, active ? border : 0xFF292532);
        if (picked) {
            g.fill(getX(), getY() + 3, getX() + 2, getY() + height - 3, blue ? accent : 0xFFDBC18A);
        }
        if (hover > .02) {
            g.fill(getX() + 3, getY() + height - 2, getX() + 3 + (int) ((width - 6) * hover), getY() + height - 1, accent);
        }
        // The id decides the glyph. The favourite toggle gets a centred star, arrow and spell
        // toggles get an 11x10 checkbox (tick when picked, outline when not), narrow buttons
        // without an icon get a centred label, and all others get an icon with trimmed text.
        if (id.equals("favorite.toggle")) {
            star(g, getX() + (width - 9) / 2, getY() + (height - 9) / 2, picked ? 0xFFDBC18A : 0xFF99929F, picked);
        } else if (id.startsWith("arrow.toggle.") || id.startsWith("spell.toggle.")) {
            var x = getX() + 6;
            var y = getY() + 6;
            g.fill(x, y, x + 11, y + 10, 0xFF100D18);
            if (picked) {
                g.fill(x + 2, y + 4, x + 4, y + 7, 0xFFDBC18A);
                g.fill(x + 4, y + 6, x + 6, y + 9, 0xFFDBC18A);
                g.fill(x + 6, y + 3, x + 8, y + 7, 0xFFDBC18A);
                g.fill(x + 8, y + 1, x + 10, y + 5, 0xFFDBC18A);
            } else {
                g.fill(x, y, x + 11, y + 1, 0xFF99929F);
                g.fill(x, y + 9, x + 11, y + 10, 0xFF99929F);
                g.fill(x, y, x + 1, y + 10, 0xFF99929F);
                g.fill(x + 10, y, x + 11, y + 10, 0xFF99929F);
            }
        } else if (width <= 24 && icon.isBlank()) {
            g.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, active ? 0xFFE4DDD3 : 0xFF716B7C);
        } else {
            var inset = 7;
            if (!icon.isBlank()) {
                // The icon is at most 24 px and at least 4 px shorter than the button, and the
                // text starts past it; at height 20 the size is 16 and the inset is 25.
                var size = Math.min(24, height - 4);
                ArcanaDraw.icon(g, icon, getX() + 4, getY() + (height - size) / 2, size, active ? 0xFFDBC18A : 0xFF99929F);
                inset = size + 9;
            }
            if (favorite.getAsBoolean()) {
                star(g, getX() + 17, getY() + height - 11, 0xFFDBC18A, true);
            }
            ArcanaDraw.text(g, ArcanaDraw.fit(getMessage().getString(), width - inset - 5), getX() + inset, getY() + (height - 8) / 2, active ? 0xFFE4DDD3 : 0xFF716B7C);
        }
    }

    // 9x9 star bitmap, one row per entry, bit n is column n.
    private static final int[] STAR = {16, 16, 56, 511, 254, 124, 124, 238, 198};

    /**
     * Draws the star bitmap one pixel at a time. When not filled, a set bit is drawn only on the
     * outer border or where a horizontal or vertical neighbour is clear. The border tests
     * short-circuit before any neighbour lookup outside the table.
     */
    private static void star(GuiGraphics g, int x, int y, int color, boolean filled) {
        for (var row = 0; row < STAR.length; row++) {
            for (var col = 0; col < 9; col++) {
                if ((STAR[row] & 1 << col) == 0) {
                    continue;
                }
                var edge = row == 0 || row == 8 || col == 0 || col == 8
                        || (STAR[row] & 1 << col - 1) == 0 || (STAR[row] & 1 << col + 1) == 0
                        || (STAR[row - 1] & 1 << col) == 0 || (STAR[row + 1] & 1 << col) == 0;
                if (filled || edge) {
                    g.fill(x + col, y + row, x + col + 1, y + row + 1, color);
                }
            }
        }
    }

    @Override
    public void playDownSound(SoundManager manager) {
        // Replaces the vanilla click sound and also runs on right clicks. The close button is
        // silent, navigation ids play the page turn sound, and every other id plays the slot
        // select sound.
        if (!id.equals("close")) {
            ArcanaAudio.ui(id.startsWith("page.") || id.startsWith("tab.") || id.equals("back") || id.equals("character.grimoire") ? "page_turn" : "slot_select");
        }
    }
}
