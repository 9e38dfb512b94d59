/*
 * Lets the player rearrange the HUD while the game keeps drawing behind the screen. It outlines
 * every listed movable element, lets the player drag them, nudge them with the arrow keys, scale
 * them with the wheel, hide them with right-click or Delete and reset them with R. Each change
 * goes straight to HudLayout.set, so the layout updates while the player edits it. A snapshot
 * taken at construction lets Cancel roll everything back, while Done or closing saves. A second
 * mode, the effects panel, swaps the toolbar for a scrolling list of show/hide toggles and opacity
 * sliders. init builds the widgets for whichever mode is on, so every mode switch goes through
 * rebuildWidgets.
 */
package dev.arcana.magic.client.hud;

import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

public final class HudLayoutScreen extends Screen {
    /**
     * Snap distance handed to HudGeometry.snapDrop on each drag step; holding shift skips snapping
     * entirely.
     */
    private static final float SNAP = 6f;

    /**
     * Line and fill colours; drawBox picks one per element state, and GUIDE is used for the snap
     * lines in renderBackground.
     */
    private static final int OUTLINE = 0xB0B48CFF;
    private static final int PLACEHOLDER_FILL = 0x26B48CFF;
    private static final int PLACEHOLDER_LINE = 0x80B48CFF;
    private static final int GHOST = 0x90A09AA8;
    private static final int HOVER = 0xFFFFD27A;
    private static final int SELECTED = 0xFFFFE9B0;
    private static final int GUIDE = 0xA0FFD27A;

    /**
     * Height of one panel row; panelWidgets and drawPanel both step by it from the same start, so
     * widgets and drawn names line up only while both use this value.
     */
    private static final int ROW_H = 22;

    /**
     * Static, so the show-all choice carries over to later instances of this screen while the
     * class stays loaded.
     */
    private static boolean everything;

    @Nullable
    private final Screen parent;
    /**
     * Layout captured when the screen opens; cancel hands it to HudLayout.restore to drop every
     * change made since.
     */
    private final Map<String, HudLayoutStore.Override> snapshot;
    /**
     * Set by done and cancel before they switch screens, so removed does not save a second time;
     * leaving any other way saves quietly.
     */
    private boolean finished;

    /**
     * True while the effects panel is showing. Any change must be followed by rebuildWidgets,
     * because init builds widgets for one mode only.
     */
    private boolean panel;
    /**
     * Index of the first panel row on screen; clamped against the row count in panelWidgets and
     * mouseScrolled.
     */
    private int panelScroll;
    /**
     * Every button made by button(). Panel widgets are not added here, so hit and toolbarHovered
     * only step aside for toolbar buttons.
     */
    private final List<ArcanaButton> toolbar = new ArrayList<>();
    private int toolbarTop;
    /**
     * Toggled with H; hides the toolbar and replaces the hint block with a one-line notice at the
     * top.
     */
    private boolean barHidden;
    /**
     * At most three wrapped hint lines, drawn stacked above the toolbar.
     */
    private List<FormattedCharSequence> hintLines = List.of();
    /**
     * Height reserved above the toolbar for text: 14 plus 12 per hint line, recomputed on each
     * toolbar build.
     */
    private int textH = 26;

    /**
     * selected receives arrow nudges and shows the info line; hovered is recomputed every frame in
     * renderBackground.
     */
    @Nullable private HudElement selected;
    @Nullable private HudElement hovered;

    /**
     * Element under a left-button press; stays set until the button is released, even when no
     * movement happens.
     */
    @Nullable private HudElement dragging;
    /**
     * Pointer position at the press; drag measures every step from here.
     */
    private double dragX, dragY;
    /**
     * Displayed box at the press; each drag step offsets from it, so snapping never accumulates
     * error across steps.
     */
    private HudGeometry.Box dragStart;
    /**
     * False until the pointer moves two pixels, so a plain click only selects.
     */
    private boolean dragMoved;
    /**
     * NaN means no guide line on that axis.
     */
    private float guideX = Float.NaN;
    private float guideY = Float.NaN;

    /**
     * Message set by say; render shows it until Util.getMillis passes flashUntil, so it never
     * needs clearing.
     */
    private Component flash;
    private long flashUntil;

    public HudLayoutScreen(@Nullable final Screen parent) {
        super(ArcanaText.tr("arcana.screen.hud_layout.title"));
        this.parent = parent;
        // Taken before any edit so Cancel can undo everything, including Reset all.
        this.snapshot = HudLayout.snapshot();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running behind the screen.
        return false;
    }

    @Override
    protected void init() {
        // button() appends to toolbar, so without this each resize or rebuild would leave stale
        // buttons in the hit and hover checks.
        toolbar.clear();
        if (panel) {
            panelWidgets();
        } else {
            toolbarWidgets();
        }
    }

    private void toolbarWidgets() {
        // Only the show-all button reports an on state; the others pass a supplier that is always
        // false.
        final List<ArcanaButton> row1 = List.of(
                button("hud.effects", "arcana.screen.hud_layout.effects",
                        () -> false, () -> { panel = true; panelScroll = 0; rebuildWidgets(); }),
                button("hud.show_all", "arcana.screen.hud_layout.show_all",
                        () -> everything, () -> {
                            // The rebuild is needed because toolbarPlace counts listed() elements
                            // as obstacles, and that set changes with show-all.
                            everything = !everything;
                            say(ArcanaText.tr(everything
                                    ? "arcana.screen.hud_layout.every_on"
                                    : "arcana.screen.hud_layout.every_off"));
                            rebuildWidgets();
                        }),
                button("hud.unhide_all", "arcana.screen.hud_layout.unhide_all",
                        () -> false, this::unhideAll));
        final List<ArcanaButton> row2 = List.of(
                button("hud.reset_all", "arcana.screen.hud_layout.reset_all",
                        () -> false, () -> {
                            // Applied at once; Cancel can still undo it through the opening
                            // snapshot.
                            HudLayout.resetAll();
                            say(ArcanaText.tr("arcana.screen.hud_layout.reset_done"));
                        }),
                button("hud.done", "arcana.screen.hud_layout.done",
                        () -> false, this::done),
                button("hud.cancel", "arcana.screen.hud_layout.cancel",
                        () -> false, this::cancel));
        // fitRow shrinks each row to fit the screen and returns its final width; the wider row
        // sets barW.
        final int barW = Math.max(fitRow(row1), fitRow(row2));
        // Wrap width is at least 300 (or barW if larger) but no more than the screen minus 16;
        // with width 400 and barW 250 that gives min(384, 300) = 300.
        final List<FormattedCharSequence> hint =
                ArcanaDraw.lines(ArcanaText.tr("arcana.screen.hud_layout.hint"),
                        Math.min(width - 16, Math.max(barW, 300)));
        // Lines past the third are dropped.
        hintLines = hint.subList(0, Math.min(3, hint.size()));
        // Three hint lines give 14 + 36 = 50.
        textH = 14 + 12 * hintLines.size();
        int blockW = barW;
        // The block used for placement spans the bar and every hint line, with 6 pixels of padding
        // around the text.
        for (final FormattedCharSequence line : hintLines) blockW = Math.max(blockW, font.width(line) + 6);
        toolbarTop = toolbarPlace(blockW);
        layoutRow(row1, toolbarTop);
        layoutRow(row2, toolbarTop + 24);
        // render resets visibility every frame as well; setting it here keeps the first frame
        // right.
        for (final ArcanaButton b : toolbar) b.visible = !barHidden;
    }

    /**
     * Each button starts at 0,0 because layoutRow positions it later. Its width is the label plus
     * 16, never below 54. Adding it to toolbar here means every toolbar button is tracked for
     * hover and hit tests.
     */
    private ArcanaButton button(final String id, final String key,
                                final BooleanSupplier on, final Runnable action) {
        final MutableComponent label = ArcanaText.tr(key);
        final ArcanaButton b = new ArcanaButton(id, label, 0, 0,
                Math.max(54, font.width(label) + 16), 20, "", on, action);
        toolbar.add(b);
        return b;
    }

    /**
     * The shrink factor is the screen width less 16 and the gaps, divided by the summed button
     * widths, capped at 1, so buttons never grow. With three 100-wide buttons on a 250-wide
     * screen: (234 - 8) / 300 = 0.753, so each becomes 75 and the row 233. Each width is floored
     * at 24, so the returned width can exceed the screen.
     */
    private int fitRow(final List<ArcanaButton> row) {
        final int gap = 4;
        int total = -gap;
        for (final ArcanaButton b : row) total += b.getWidth() + gap;
        final float shrink = Math.min(1f, (width - 16f - gap * (row.size() - 1))
                / Math.max(1, total - gap * (row.size() - 1)));
        int x = -gap;
        for (final ArcanaButton b : row) {
            b.setWidth(Math.max(24, (int) (b.getWidth() * shrink)));
            x += b.getWidth() + gap;
        }
        return x;
    }

    /**
     * Measures the row, centres it, positions each button and registers it, so buttons draw and
     * take clicks only after this runs. A 233-wide row on a 300-wide screen starts at x 33.
     */
    private void layoutRow(final List<ArcanaButton> row, final int y) {
        final int gap = 4;
        int x = -gap;
        for (final ArcanaButton b : row) x += b.getWidth() + gap;
        x = (width - x) / 2;
        for (final ArcanaButton b : row) {
            b.setX(x);
            b.setY(y);
            addRenderableWidget(b);
            x += b.getWidth() + gap;
        }
    }

    // Tries four spots for the toolbar block and keeps the one that covers the least
    // of the hotbar, the status bars, the crosshair and the live elements.
    private int toolbarPlace(final int blockW) {
        final float w = width, h = height;
        // Hint text above the rows plus two 20-high rows placed 24 apart: 44.
        final int blockH = textH + 44;
        // lo keeps the hint text below the top edge, hi keeps both rows above the bottom 46
        // pixels, and the max stops hi from falling below lo on tiny screens.
        final int lo = textH + 2, hi = Math.max(lo, height - 46);
        // Toolbar tops to try, in order of preference: below the crosshair with room for the text,
        // above the centre, at the top, at the bottom.
        final int[] candidates = {
                height / 2 + 14 + textH,
                height / 2 - 14 - 44,
                textH + 4,
                height - 46,
        };
        final ArrayList<HudGeometry.Box> obstacles = new ArrayList<>();
        // Hotbar strip at the bottom centre.
        obstacles.add(new HudGeometry.Box(w / 2f - 91, h - 22, 182, 22)); // hotbar
        final float st = HudLayout.statusTop(h);
        // Status-bar area from statusTop down to the hotbar; height 0 when statusTop lies below
        // it.
        obstacles.add(new HudGeometry.Box(w / 2f - 91, st, 182, Math.max(0, h - 22 - st)));
        obstacles.add(new HudGeometry.Box(w / 2f - 8, h / 2f - 8, 16, 16)); // crosshair
        // Placeholders and hidden elements do not count as obstacles.
        for (final HudElement e : listed())
            if (HudLayout.live(e) && !HudLayout.hiddenByPlayer(e))
                obstacles.add(HudLayout.displayedBox(e));

        // Defaults to the first candidate, so if every spot covers nothing the spot below the
        // crosshair wins.
        int best = Math.clamp(candidates[0], lo, hi);
        float bestCover = Float.MAX_VALUE;
        for (int top : candidates) {
            top = Math.clamp(top, lo, hi);
            final HudGeometry.Box block = new HudGeometry.Box((w - blockW) / 2f, top - textH, blockW, blockH);
            float cover = 0;
            for (final HudGeometry.Box o : obstacles) cover += overlap(block, o);
            // A later candidate must cover at least half a pixel less, so near-ties keep the
            // earlier spot.
            if (cover < bestCover - 0.5f) {
                bestCover = cover;
                best = top;
            }
        }
        return best;
    }

    /**
     * Intersection area, or 0 when the boxes are apart or only touch. Spans overlapping 5 wide and
     * 4 high give 20.
     */
    private static float overlap(final HudGeometry.Box a, final HudGeometry.Box b) {
        final float x = Math.min(a.right(), b.right()) - Math.max(a.x(), b.x());
        final float y = Math.min(a.bottom(), b.bottom()) - Math.max(a.y(), b.y());
        return x > 0 && y > 0 ? x * y : 0;
    }

    /**
     * Exactly one of header or element is set; header rows get no widgets.
     */
    private record Row(@Nullable Component header, @Nullable HudElement element) {
    }

    /**
     * Marker and bar elements come first, then effects, each in HudElements.all order.
     * panelWidgets and drawPanel index the same window of this list, so they must build it alike.
     */
    private List<Row> rows() {
        final ArrayList<Row> out = new ArrayList<>();
        out.add(new Row(ArcanaText.tr("arcana.screen.hud_layout.markers_header"), null));
        for (final HudElement e : HudElements.all())
            if (e.kind == HudElement.Kind.WORLD || e.kind == HudElement.Kind.BAR) out.add(new Row(null, e));
        out.add(new Row(ArcanaText.tr("arcana.screen.hud_layout.effects_header"), null));
        for (final HudElement e : HudElements.all())
            if (e.kind == HudElement.Kind.EFFECT) out.add(new Row(null, e));
        return out;
    }

    /**
     * Panel is at most 380 by 300 and keeps a 10-pixel margin on each side on smaller screens.
     */
    private int panelW() {
        return Math.min(380, width - 20);
    }

    private int panelH() {
        return Math.min(300, height - 20);
    }

    private int panelX() {
        return (width - panelW()) / 2;
    }

    private int panelY() {
        return (height - panelH()) / 2;
    }

    /**
     * 26 pixels go to the title and 34 to the back button. A 300-high panel gives 240 / 22 = 10
     * rows; never fewer than 1.
     */
    private int visibleRows() {
        return Math.max(1, (panelH() - 26 - 34) / ROW_H);
    }

    private void panelWidgets() {
        final List<Row> rows = rows();
        // Clamped again because the row count or the panel height may have changed since the last
        // build.
        panelScroll = Math.clamp(panelScroll, 0, Math.max(0, rows.size() - visibleRows()));
        final int px = panelX(), pw = panelW();
        int y = panelY() + 26;
        // Names get 42% of the inner width. With pw 380: nameW 151, toggleX px+165, sliderX
        // px+229, sliderW 141. drawPanel repeats the same formula.
        final int nameW = (int) ((pw - 20) * 0.42f);
        final int toggleX = px + 10 + nameW + 4;
        final int toggleW = 58;
        final int sliderX = toggleX + toggleW + 6;
        final int sliderW = px + pw - 10 - sliderX;
        // y advances on header rows too, keeping widget rows on the same lines drawPanel draws.
        for (int i = panelScroll; i < Math.min(rows.size(), panelScroll + visibleRows()); i++, y += ROW_H) {
            final HudElement e = rows.get(i).element();
            if (e == null) continue;
            // The label reflects the state at build time; the toggle action rebuilds widgets to
            // refresh it.
            final boolean hidden = HudLayout.overrideOrDefault(e).hidden();
            final String label = ArcanaText.tr(hidden
                    ? "arcana.screen.hud_layout.hidden"
                    : "arcana.screen.hud_layout.shown").getString();
            final ArcanaButton toggle = new ArcanaButton("hud.toggle." + e.path(),
                    label, toggleX, y, toggleW, 20, "",
                    () -> !HudLayout.overrideOrDefault(e).hidden(),
                    () -> {
                        // The override is read fresh on click, so only the hidden flag flips and
                        // other fields are kept.
                        final HudLayoutStore.Override o = HudLayout.overrideOrDefault(e);
                        HudLayout.set(e, o.withHidden(!o.hidden()));
                        rebuildWidgets();
                    });
            // Non-hideable elements still show their state, but the button is inactive.
            toggle.active = e.hideable;
            addRenderableWidget(toggle);
            // Only effects get an opacity slider, and only when at least 40 pixels remain for it.
            if (e.kind == HudElement.Kind.EFFECT && sliderW >= 40) {
                addRenderableWidget(new OpacitySlider(sliderX, y, sliderW, 20, e));
            }
        }
        // Back is centred 28 pixels above the panel bottom and only leaves the panel, not the
        // screen.
        addRenderableWidget(new ArcanaButton("hud.back",
                ArcanaText.tr("arcana.screen.hud_layout.back").getString(),
                px + pw / 2 - 40, panelY() + panelH() - 28, 80, 20, "",
                () -> false, () -> { panel = false; rebuildWidgets(); }));
    }

    /**
     * Slider value runs 0 to 1 and starts from the stored opacity; every move writes straight to
     * the layout.
     */
    private final class OpacitySlider extends AbstractSliderButton {
        private final HudElement element;

        OpacitySlider(final int x, final int y, final int w, final int h, final HudElement element) {
            super(x, y, w, h, Component.empty(),
                    HudLayout.overrideOrDefault(element).opacity());
            this.element = element;
            // Called here because the superclass got an empty message.
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Rounded to whole percent: 0.456 shows as 46.
            setMessage(ArcanaText.tr("arcana.screen.hud_layout.opacity",
                    (int) Math.round(value * 100)));
        }

        @Override
        protected void applyValue() {
            // Reads the override fresh, so only opacity changes.
            HudLayout.set(element,
                    HudLayout.overrideOrDefault(element).withOpacity((float) value));
        }
    }

    @Override
    public void renderBackground(final GuiGraphics g, final int mouseX, final int mouseY,
                                 final float partial) {
        // The menu background is drawn only with no world loaded; in a world the game stays
        // visible so elements are seen in place.
        if (minecraft != null && minecraft.level == null) super.renderBackground(g, mouseX, mouseY, partial);
        if (panel) {
            // The panel dims the whole screen and returns before any element outline is drawn.
            g.fill(0, 0, width, height, 0xA0080610);
            ArcanaDraw.frame(g, panelX(), panelY(), panelW(), panelH(),
                    0xF0100D18, 0xFF38303F);
            return;
        }
        // While dragging, hovered stays on the dragged element even if the pointer slips off its
        // box.
        hovered = dragging != null ? dragging : hit(mouseX, mouseY);
        for (final HudElement e : listed()) drawBox(g, e);
        // Guide lines show only once the drag has really moved; NaN skips an axis.
        if (dragging != null && dragMoved) {
            if (!Float.isNaN(guideX)) g.fill((int) guideX, 0, (int) guideX + 1, height, GUIDE);
            if (!Float.isNaN(guideY)) g.fill(0, (int) guideY, width, (int) guideY + 1, GUIDE);
        }
    }

    // Outlines one element: placeholders that are not drawing get a faint fill,
    // elements the player hid get a dashed line.
    private void drawBox(final GuiGraphics g, final HudElement e) {
        final HudGeometry.Box b = HudLayout.displayedBox(e);
        final int x = Math.round(b.x()), y = Math.round(b.y());
        // A minimum of 2 keeps zero-sized boxes visible.
        final int w = Math.max(2, Math.round(b.w())), h = Math.max(2, Math.round(b.h()));
        final boolean hidden = HudLayout.hiddenByPlayer(e);
        final boolean live = !hidden && HudLayout.live(e);
        // Colour priority: selected, then hovered, then hidden, then live, then placeholder.
        final int line = e == selected ? SELECTED : e == hovered ? HOVER
                : hidden ? GHOST : live ? OUTLINE : PLACEHOLDER_LINE;
        if (!live && !hidden) g.fill(x, y, x + w, y + h, PLACEHOLDER_FILL);
        if (hidden) dashed(g, x, y, w, h, line);
        else g.renderOutline(x, y, w, h, line);
        // A second, wider outline marks the selection.
        if (e == selected) g.renderOutline(x - 1, y - 1, w + 2, h + 2, 0x60FFE9B0);
        final String label = e.label().getString();
        final int textW = font.width(label);
        // The label goes inside the box when it fits; otherwise only the hovered or
        // selected element shows it above or below the box.
        final int color = hidden ? 0xFFA09AA8
                : e == hovered || e == selected ? HOVER : 0xFFE6DDF2;
        // The label fits inside when its width is at most w - 4 and the box is at least 11 high.
        if (textW <= w - 4 && h >= 11) g.drawString(font, label, x + 2, y + 2, color, true);
        else if (e == hovered || e == selected) {
            // Above the box when there are 11 pixels of room, otherwise below it.
            final int ly = y >= 11 ? y - 10 : y + h + 2;
            // Keeps the label on screen; the max guards screens narrower than the label.
            final int lx = Math.clamp(x, 2, Math.max(2, width - textW - 2));
            g.fill(lx - 2, ly - 1, lx + textW + 2, ly + 9, 0xC0100D18);
            g.drawString(font, label, lx, ly, color, true);
        }
    }

    /**
     * Draws 2-pixel dashes every 4 pixels along each edge; Math.min trims the last dash. A 10-wide
     * edge gets dashes at 0–2, 4–6 and 8–10.
     */
    private static void dashed(final GuiGraphics g, final int x, final int y,
                               final int w, final int h, final int color) {
        for (int i = 0; i < w; i += 4) {
            g.fill(x + i, y, x + Math.min(w, i + 2), y + 1, color);
            g.fill(x + i, y + h - 1, x + Math.min(w, i + 2), y + h, color);
        }
        for (int i = 0; i < h; i += 4) {
            g.fill(x, y + i, x + 1, y + Math.min(h, i + 2), color);
            g.fill(x + w - 1, y + i, x + w, y + Math.min(h, i + 2), color);
        }
    }

    @Override
    public void render(final GuiGraphics g, final int mouseX, final int mouseY,
                       final float partial) {
        // The toolbar steps out of the way while a drag is under way.
        final boolean dragView = dragging != null && dragMoved;
        // Recomputed every frame, overriding what init set.
        for (final ArcanaButton b : toolbar) b.visible = !dragView && !barHidden;
        super.render(g, mouseX, mouseY, partial);
        if (panel) {
            drawPanel(g);
            return;
        }
        // The flash expires by time alone.
        final boolean flashing = flash != null && Util.getMillis() < flashUntil;
        if (barHidden && !dragView) {
            // With the bar hidden, the flash takes the place of the bar-hidden notice at y 4.
            centered(g, flashing ? flash
                            : ArcanaText.tr("arcana.screen.hud_layout.bar_hidden"),
                    4, flashing ? SELECTED : 0xFFA09AA8);
        } else if (!dragView) {
            // The status line sits 13 pixels above the first button row, with the hint lines
            // stacked above it.
            final int y = toolbarTop - 13;
            // The defaults-locked notice outranks the selection info and the empty message.
            if (HudLayout.DEFAULTS_ONLY) {
                centered(g, ArcanaText.tr("arcana.screen.hud_layout.defaults_locked"), y, 0xFFFF9E9E);
            } else if (selected != null) {
                centered(g, info(selected), y, HOVER);
            } else if (!everything && listed().isEmpty()) {
                centered(g, ArcanaText.tr("arcana.screen.hud_layout.empty"), y, HOVER);
            }
            final int lines = hintLines.size();
            // Line i goes at y - 12 × (lines - i), so the last hint line sits 12 pixels above the
            // status line.
            for (int i = 0; i < lines; i++)
                centered(g, hintLines.get(i), y - 12 * (lines - i), 0xFFE6DDF2);
            // The flash goes below both rows when toolbarTop + 48 leaves 10 pixels at the bottom;
            // otherwise it goes above the hint block.
            if (flashing) centered(g, flash,
                    toolbarTop + 48 <= height - 10 ? toolbarTop + 48 : y - 12 * lines - 12, SELECTED);
        }
        // No tooltip during a drag or over a toolbar button.
        if (dragging == null && hovered != null && !toolbarHovered(mouseX, mouseY))
            g.renderComponentTooltip(font, tooltip(hovered), mouseX, mouseY);
    }

    private boolean toolbarHovered(final int mx, final int my) {
        for (final ArcanaButton b : toolbar)
            if (b.visible && b.isMouseOver(mx, my)) return true;
        return false;
    }

    private void centered(final GuiGraphics g, final Component text, final int y, final int color) {
        // Text wider than the screen minus 8 falls to the wrapped path.
        if (font.width(text) > width - 8) {
            // Too wide for the screen: only the first wrapped line is shown.
            final List<FormattedCharSequence> lines = ArcanaDraw.lines(text, width - 12);
            if (!lines.isEmpty()) centered(g, lines.get(0), y, color);
            return;
        }
        centered(g, text.getVisualOrderText(), y, color);
    }

    private void centered(final GuiGraphics g, final FormattedCharSequence text, final int y, final int color) {
        final int w = font.width(text);
        // Backing box pads 3 pixels at the sides, 2 above and 10 below the line top; halving with
        // integers can lose a pixel on odd widths.
        g.fill(width / 2 - w / 2 - 3, y - 2, width / 2 + w / 2 + 3, y + 10, 0xE0100D18);
        g.drawString(font, text, width / 2 - w / 2, y, color, true);
    }

    /**
     * Widgets are already drawn by super.render; this adds only the title, headers, names and
     * scrollbar.
     */
    private void drawPanel(final GuiGraphics g) {
        final int px = panelX(), py = panelY(), pw = panelW();
        g.drawString(font, ArcanaText.tr("arcana.screen.hud_layout.effects"),
                px + 10, py + 9, 0xFFDBC18A, false);
        final List<Row> rows = rows();
        int y = py + 26;
        final int nameW = (int) ((pw - 20) * 0.42f);
        for (int i = panelScroll; i < Math.min(rows.size(), panelScroll + visibleRows()); i++, y += ROW_H) {
            final Row row = rows.get(i);
            if (row.header() != null) {
                g.drawString(font, row.header(), px + 10, y + 7, 0xFFDBC18A, false);
                g.fill(px + 10, y + 18, px + pw - 10, y + 19, 0xFF38303F);
                continue;
            }
            // Names are cut to nameW so they stop before the toggle column.
            final String name = font.plainSubstrByWidth(row.element().label().getString(), nameW);
            g.drawString(font, name, px + 10, y + 6, 0xFFE4DDD3, false);
        }
        // Scrollbar, drawn only when the list does not fit.
        final int max = Math.max(0, rows.size() - visibleRows());
        if (max > 0) {
            final int track = visibleRows() * ROW_H;
            // The knob is proportional but at least 10. With 10 of 20 rows visible, track 220
            // gives knob 110; at scroll 5 of max 10 it sits 55 pixels down.
            final int knob = Math.max(10, track * visibleRows() / rows.size());
            final int ky = py + 26 + (int) ((track - knob) * ((float) panelScroll / max));
            g.fill(px + pw - 5, py + 26, px + pw - 3, py + 26 + track, 0x40FFFFFF);
            g.fill(px + pw - 5, ky, px + pw - 3, ky + knob, 0xFFB29AE8);
        }
    }

    private Component info(final HudElement e) {
        // Scale 1.25 shows as 125.
        final int percent = Math.round(HudLayout.scaleOf(e) * 100f);
        return ArcanaText.tr("arcana.screen.hud_layout.info", e.label(),
                e.category.label(), percent);
    }

    private List<Component> tooltip(final HudElement e) {
        final ArrayList<Component> lines = new ArrayList<>();
        // Lines: name, category, hidden or not-drawing state, scale for MOVE elements not at 100%,
        // attachment for column children, stored anchor, then an optional warning.
        lines.add(e.label().copy().withStyle((UnaryOperator<Style>) s -> s.withColor(0xFFD27A)));
        lines.add(e.category.label().copy().withStyle((UnaryOperator<Style>) s -> s.withColor(0xA09AA8)));
        final boolean hidden = HudLayout.hiddenByPlayer(e);
        if (hidden) lines.add(ArcanaText.tr("arcana.screen.hud_layout.hidden"));
        else if (!HudLayout.live(e)) lines.add(ArcanaText.tr("arcana.screen.hud_layout.not_drawing"));
        if (e.kind == HudElement.Kind.MOVE && HudLayout.scaleOf(e) != 1f)
            lines.add(ArcanaText.tr("arcana.screen.hud_layout.scale",
                    Math.round(HudLayout.scaleOf(e) * 100f)));
        if (e.parent != null)
            lines.add(ArcanaText.tr(HudLayout.detached(e)
                    ? "arcana.screen.hud_layout.detached"
                    : "arcana.screen.hud_layout.attached"));
        final HudLayoutStore.Override o = HudLayout.override(e);
        if (o != null && o.anchor() != null)
            lines.add(ArcanaText.tr("arcana.screen.hud_layout.anchor",
                    ArcanaText.tr("arcana.hud.anchor." + o.anchor().id())));
        // The warning line appears only when the language has this key, so elements without one
        // add nothing.
        final String warning = "arcana.hud.warning." + e.path();
        if (Language.getInstance().has(warning))
            lines.add(ArcanaText.tr(warning).copy().withStyle((UnaryOperator<Style>) s -> s.withColor(0xFFB37A)));
        return lines;
    }

    @Override
    public boolean mouseClicked(final double mx, final double my, final int button) {
        // Widgets get the click first, so pressing a button never selects or drags an element.
        if (super.mouseClicked(mx, my, button)) return true;
        if (panel) return false;
        final HudElement hit = hit(mx, my);
        if (button == 0) {
            // A left click on empty space clears the selection and is not consumed.
            selected = hit;
            if (hit == null) return false;
            // Starts a potential drag; dragMoved stays false so a click without movement only
            // selects.
            dragging = hit;
            dragX = mx;
            dragY = my;
            dragStart = HudLayout.displayedBox(hit);
            dragMoved = false;
            return true;
        }
        // A right click on an element toggles its hidden state.
        if (button == 1 && hit != null) {
            selected = hit;
            toggleHidden(hit);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(final double mx, final double my, final int button,
                                final double dx, final double dy) {
        if (dragging != null && button == 0) {
            drag(mx, my);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(final double mx, final double my, final int button) {
        if (dragging != null && button == 0) {
            final HudElement e = dragging;
            // A child moved back over its parent's column is re-attached by clearing its
            // placement; a click without movement never re-attaches.
            if (dragMoved && e.parent != null && overColumn(e)) {
                HudLayout.set(e, HudLayout.overrideOrDefault(e).unplaced());
                say(ArcanaText.tr("arcana.screen.hud_layout.attached"));
            }
            dragging = null;
            dragMoved = false;
            // Clears both guide lines so none stay drawn after the drop.
            guideX = guideY = Float.NaN;
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(final double mx, final double my,
                                 final double scrollX, final double scrollY) {
        // Purely horizontal scrolling is left to the superclass.
        if (scrollY == 0) return super.mouseScrolled(mx, my, scrollX, scrollY);
        if (panel) {
            final int before = panelScroll;
            // Moves one row per notch whatever the scroll amount, and rebuilds only if the row
            // changed.
            panelScroll = Math.clamp(panelScroll - (int) Math.signum(scrollY), 0,
                    Math.max(0, rows().size() - visibleRows()));
            if (panelScroll != before) rebuildWidgets();
            return true;
        }
        // Scales the element under the pointer, or else the selection; only MOVE elements scale,
        // and scrolling up grows them.
        HudElement target = hit(mx, my);
        if (target == null) target = selected;
        if (target != null && target.kind == HudElement.Kind.MOVE) {
            selected = target;
            rescale(target, scrollY > 0 ? 1 : -1);
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(final int key, final int scan, final int modifiers) {
        if (panel) {
            // Escape inside the panel returns to the layout view instead of closing the screen.
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                panel = false;
                rebuildWidgets();
                return true;
            }
            return super.keyPressed(key, scan, modifiers);
        }
        // During a drag no layout keys act; they go to the superclass.
        if (dragging != null) return super.keyPressed(key, scan, modifiers);
        // Delete and R fall back to the hovered element, but arrows need a selection.
        final HudElement target = selected != null ? selected : hovered;
        // Shift moves 8 pixels per press, otherwise 1.
        final int step = hasShiftDown() ? 8 : 1;
        switch (key) {
            // With nothing selected, break leaves the switch so the key goes to the superclass
            // unconsumed.
            case GLFW.GLFW_KEY_UP -> { if (selected != null) nudge(selected, 0, -step); else break; return true; }
            case GLFW.GLFW_KEY_DOWN -> { if (selected != null) nudge(selected, 0, step); else break; return true; }
            case GLFW.GLFW_KEY_LEFT -> { if (selected != null) nudge(selected, -step, 0); else break; return true; }
            case GLFW.GLFW_KEY_RIGHT -> { if (selected != null) nudge(selected, step, 0); else break; return true; }
            case GLFW.GLFW_KEY_DELETE -> { if (target != null) { selected = target; hide(target); } else break; return true; }
            case GLFW.GLFW_KEY_R -> {
                if (target != null) {
                    // Clearing the override returns the element to its defaults.
                    HudLayout.set(target, null);
                    selected = target;
                    say(ArcanaText.tr("arcana.screen.hud_layout.reset_one", target.label()));
                } else break;
                return true;
            }
            // Tab goes forward, shift-Tab back.
            case GLFW.GLFW_KEY_TAB -> { cycle(hasShiftDown() ? -1 : 1); return true; }
            // The rebuild re-lays out the toolbar and applies the new visibility.
            case GLFW.GLFW_KEY_H -> { barHidden = !barHidden; rebuildWidgets(); return true; }
            default -> { }
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public void onClose() {
        // Closing the usual way saves, like Done.
        done();
    }

    @Override
    public void removed() {
        // Runs whenever this screen is replaced; if done or cancel did not run, the layout is
        // saved without a chat message.
        if (!finished) save(false);
        super.removed();
    }

    private void done() {
        // Set before setScreen, which calls removed on this screen; without it the layout would be
        // saved twice.
        finished = true;
        save(true);
        if (minecraft != null) minecraft.setScreen(parent);
    }

    private void cancel() {
        finished = true;
        // Restores the opening layout without saving it.
        HudLayout.restore(snapshot);
        if (minecraft != null) minecraft.setScreen(parent);
    }

    /**
     * The chat message appears only when HudLayout.save returns true, tell is set and a world and
     * gui exist. Exceptions are caught so leaving the screen goes on; a null failure message shows
     * as "null".
     */
    private void save(final boolean tell) {
        try {
            if (HudLayout.save() && tell && minecraft != null
                    && minecraft.level != null && minecraft.gui != null) {
                minecraft.gui.getChat().addMessage(
                        ArcanaText.tr("arcana.screen.hud_layout.saved"));
            }
        } catch (final Exception failure) {
            // A failed save is reported in chat.
            if (minecraft != null && minecraft.gui != null) {
                minecraft.gui.getChat().addMessage(ArcanaText.tr(
                        "arcana.screen.hud_layout.save_failed",
                        String.valueOf(failure.getMessage())));
            }
        }
    }

    /**
     * Walks every element, not just listed ones, and touches only stored overrides that are
     * hidden; elements with no override stay as they are.
     */
    private void unhideAll() {
        for (final HudElement e : HudElements.all()) {
            final HudLayoutStore.Override o = HudLayout.override(e);
            if (o != null && o.hidden()) HudLayout.set(e, o.withHidden(false));
        }
        say(ArcanaText.tr("arcana.screen.hud_layout.shown_all"));
    }

    private void toggleHidden(final HudElement e) {
        // Non-hideable elements only flash their warning key and stay unchanged.
        if (!e.hideable) { say(ArcanaText.tr("arcana.hud." + "warning." + e.path())); return; }
        final HudLayoutStore.Override o = HudLayout.overrideOrDefault(e);
        HudLayout.set(e, o.withHidden(!o.hidden()));
    }

    private void hide(final HudElement e) {
        if (!e.hideable) { say(ArcanaText.tr("arcana.hud.warning." + e.path())); return; }
        // Unlike toggleHidden, this always sets hidden to true.
        HudLayout.set(e, HudLayout.overrideOrDefault(e).withHidden(true));
    }

    private void say(final Component text) {
        flash = text;
        // Replaces any current flash and shows the new one for 3000 ms.
        flashUntil = Util.getMillis() + 3000;
    }

    // Clamps the box on screen and stores it as an offset from the nearest anchor.
    private void placeAt(final HudElement e, final HudGeometry.Box desired) {
        final float w = HudLayout.screenW(), h = HudLayout.screenH();
        final float st = HudLayout.statusTop(h);
        final HudGeometry.Box fixed = HudGeometry.clampOnScreen(desired, w, h);
        HudGeometry.Anchor anchor = HudGeometry.nearestAnchor(fixed, w, h);
        // An element whose default anchor is ABOVE_BARS keeps that anchor rather than plain
        // BOTTOM.
        if (anchor == HudGeometry.Anchor.BOTTOM && e.anchor == HudGeometry.Anchor.ABOVE_BARS)
            anchor = HudGeometry.Anchor.ABOVE_BARS;
        // Two values: x and y offsets from the chosen anchor.
        final float[] offset = HudGeometry.offsetFor(fixed, anchor, w, h, st);
        HudLayoutStore.Override o = HudLayout.overrideOrDefault(e);
        // A column member placed by hand leaves its column and takes its parent's scale.
        if (e.parent != null && !o.detached()) {
            o = o.withDetached(true).withScale(HudLayout.overrideOrDefault(e.parent).scale());
        }
        HudLayout.set(e, o.at(anchor, offset[0], offset[1]));
    }

    // Moves the dragged element once the pointer has gone two pixels; it snaps to
    // the guides unless shift is held.
    private void drag(final double mx, final double my) {
        final HudElement e = dragging;
        // Distance from the press point, not from the previous step.
        final float dx = (float) (mx - dragX), dy = (float) (my - dragY);
        // Dead zone: under 2 pixels on both axes nothing moves; once passed, dragMoved stays true
        // even if the pointer comes back.
        if (!dragMoved && Math.abs(dx) < 2 && Math.abs(dy) < 2) return;
        dragMoved = true;
        HudGeometry.Box desired = dragStart.offset(dx, dy);
        guideX = guideY = Float.NaN;
        if (!hasShiftDown()) {
            final List<HudGeometry.Box> guides = guides(e);
            final float[] adjust = HudGeometry.snapDrop(desired, guides, SNAP);
            desired = desired.offset(adjust[0], adjust[1]);
            // After snapping, finds which edge landed on a guide so the line is drawn at that
            // coordinate.
            if (adjust[0] != 0) guideX = matched(new float[] {desired.x(), desired.cx(), desired.right()}, guides, true);
            if (adjust[1] != 0) guideY = matched(new float[] {desired.y(), desired.cy(), desired.bottom()}, guides, false);
        }
        placeAt(e, desired);
    }

    /**
     * Returns the first box edge (start, centre or end) within 0.01 of any guide's matching edge,
     * or NaN. horizontal true compares x edges.
     */
    private static float matched(final float[] edges, final List<HudGeometry.Box> guides,
                                 final boolean horizontal) {
        for (final HudGeometry.Box g : guides) {
            final float[] targets = horizontal
                    ? new float[] {g.x(), g.cx(), g.right()}
                    : new float[] {g.y(), g.cy(), g.bottom()};
            for (final float edge : edges)
                for (final float t : targets)
                    if (Math.abs(edge - t) < 0.01f) return edge;
        }
        return Float.NaN;
    }

    // Snap targets: the screen, the hotbar and status-bar lines, and every other
    // movable element that is live and not hidden.
    private List<HudGeometry.Box> guides(final HudElement moving) {
        final float w = HudLayout.screenW(), h = HudLayout.screenH();
        final ArrayList<HudGeometry.Box> out = new ArrayList<>();
        // The full screen gives its edges and centre lines as targets.
        out.add(new HudGeometry.Box(0, 0, w, h));
        // Zero-height boxes act as horizontal lines: the hotbar top, the status top and h - 68.
        out.add(new HudGeometry.Box(0, h - 22, w, 0));
        out.add(new HudGeometry.Box(0, HudLayout.statusTop(h), w, 0));
        out.add(new HudGeometry.Box(0, h - 68, w, 0));
        // A band from y 12 to 40 across the screen.
        out.add(new HudGeometry.Box(0, 12, w, 28));
        for (final HudElement e : movable()) {
            if (e == moving) continue;
            // Attached children of the dragged element are not used as guides.
            if (e.parent == moving && !HudLayout.detached(e)) continue;
            if (!HudLayout.live(e) || HudLayout.hiddenByPlayer(e)) continue;
            out.add(HudLayout.displayedBox(e));
        }
        return out;
    }

    // Whether the child's centre lies over its parent's column, with a 4px margin.
    private boolean overColumn(final HudElement child) {
        // The region is the parent's box, the child's attached slot and every other attached, live
        // sibling.
        HudGeometry.Box region = HudLayout.displayedBox(child.parent);
        region = union(region, HudLayout.attachedBox(child));
        for (final HudElement e : HudElements.all())
            if (e.parent == child.parent && e != child && !HudLayout.detached(e)
                    && HudLayout.live(e)) region = union(region, HudLayout.displayedBox(e));
        final HudGeometry.Box b = HudLayout.displayedBox(child);
        // With a region from x 100 to 200, a centre at 203 counts and one at 205 does not.
        return b.cx() >= region.x() - 4 && b.cx() <= region.right() + 4
                && b.cy() >= region.y() - 4 && b.cy() <= region.bottom() + 4;
    }

    /**
     * Smallest box holding both.
     */
    private static HudGeometry.Box union(final HudGeometry.Box a, final HudGeometry.Box b) {
        final float x = Math.min(a.x(), b.x()), y = Math.min(a.y(), b.y());
        return new HudGeometry.Box(x, y,
                Math.max(a.right(), b.right()) - x, Math.max(a.bottom(), b.bottom()) - y);
    }

    // Steps the scale by one GUI pixel, keeping the stored anchor or, without one,
    // the nearest anchor.
    private void rescale(final HudElement e, final int direction) {
        final int gui = HudLayout.guiScale();
        final float now = HudLayout.scaleOf(e);
        // One GUI pixel step: at GUI scale 2, scale 1 becomes 1.5 before snapScale rounds it.
        final float next = HudGeometry.snapScale(now + (float) direction / gui, gui);
        // No change means no write and no flash.
        if (next == now) return;
        final float w = HudLayout.screenW(), h = HudLayout.screenH();
        final float st = HudLayout.statusTop(h);
        final HudGeometry.Box box = HudLayout.displayedBox(e);
        HudLayoutStore.Override o = HudLayout.overrideOrDefault(e);
        HudGeometry.Anchor anchor = o.anchor();
        if (anchor == null) {
            anchor = HudGeometry.nearestAnchor(box, w, h);
            if (anchor == HudGeometry.Anchor.BOTTOM && e.anchor == HudGeometry.Anchor.ABOVE_BARS)
                anchor = HudGeometry.Anchor.ABOVE_BARS;
        }
        // The offset comes from the current box, so the anchored position stays put while the size
        // changes.
        final float[] offset = HudGeometry.offsetFor(box, anchor, w, h, st);
        // A rescaled column child leaves its column.
        if (e.parent != null) o = o.withDetached(true);
        final float global = HudLayout.globalScale();
        // The stored scale is kept relative to globalScale, guarded against 0; with global 2 and
        // next 1.5 it stores 0.75.
        HudLayout.set(e, o.at(anchor, offset[0], offset[1])
                .withScale(next / (global == 0 ? 1 : global)));
        say(ArcanaText.tr("arcana.screen.hud_layout.scale", Math.round(next * 100)));
    }

    private void nudge(final HudElement e, final int dx, final int dy) {
        // Goes through placeAt, so a nudge is clamped on screen and re-anchored like a drag.
        placeAt(e, HudLayout.displayedBox(e).offset(dx, dy));
    }

    private void cycle(final int direction) {
        final List<HudElement> list = listed();
        if (list.isEmpty()) return;
        // With no selection, forward starts at -1 and lands on the first element, backward lands
        // on the last. A selection missing from the list gives index -1, so forward picks index 0
        // and backward picks size - 2.
        int i = selected == null ? (direction > 0 ? -1 : 0) : list.indexOf(selected);
        selected = list.get(Math.floorMod(i + direction, list.size()));
    }

    private static List<HudElement> movable() {
        final ArrayList<HudElement> out = new ArrayList<>();
        for (final HudElement e : HudElements.all()) if (e.kind.movable()) out.add(e);
        return out;
    }

    // Movable elements that are drawing, customised, selected or being dragged;
    // with show-all on, every movable element.
    private List<HudElement> listed() {
        if (everything) return movable();
        final ArrayList<HudElement> out = new ArrayList<>();
        for (final HudElement e : HudElements.all()) {
            if (!e.kind.movable()) continue;
            // The selected and dragged elements stay listed so they do not vanish mid-edit.
            if (HudLayout.live(e) || HudLayout.override(e) != null || e == selected || e == dragging)
                out.add(e);
        }
        return out;
    }

    @Nullable
    private HudElement hit(final double mx, final double my) {
        // Returns null over a visible toolbar button, so the click reaches the button and no
        // tooltip shows.
        if (panel) return null;
        for (final ArcanaButton b : toolbar)
            if (b.visible && b.isMouseOver(mx, my)) return null;
        HudElement best = null;
        float bestArea = Float.MAX_VALUE;
        boolean bestLive = false;
        for (final HudElement e : listed()) {
            final HudGeometry.Box box = HudLayout.displayedBox(e);
            if (!box.contains(mx, my)) continue;
            final boolean live = HudLayout.live(e) && !HudLayout.hiddenByPlayer(e);
            // A live element wins over a placeholder under it; among equals the
            // smallest box wins.
            if (best == null || (live && !bestLive) || (live == bestLive && box.area() < bestArea)) {
                best = e;
                bestArea = box.area();
                bestLive = live;
            }
        }
        return best;
    }
}
