/*
 * Shows a race browser and evolution preview inside a book-styled panel. Before a race is chosen
 * the player steps through the base races, picks an element where one is needed and sends a
 * choice; afterwards the screen shows the player's own race and its evolution paths. Button clicks
 * go through submit, which marks the screen pending until the server answers through changed or
 * tick gives up after five seconds. Every state change calls rebuild, which re-runs init so the
 * layout and buttons match the new fields. All drawing and hit tests use logical coordinates
 * divided by uiScale.
 */
package dev.arcana.race.client;

import dev.arcana.magic.client.ArcanaAudio;
import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.race.RaceCatalog;
import dev.arcana.race.RacePackets;
import dev.arcana.text.ArcanaText;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.PlayerModelPart;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/** Race browser and evolution preview. */
public final class RaceScreen extends Screen {
    /**
     * Screen restored by onClose; it is also the condition for showing the back button.
     */
    private final Screen parent;
    private int x;
    private int y;
    private int w;
    private int h;
    private int left;
    private int right;
    private int detailsWidth;
    private int detailsTop;
    private int detailsBottom;
    private int stageHeight;
    /**
     * Position in RaceCatalog.BASE while no race is chosen. Once a race exists, current ignores
     * it.
     */
    private int index;
    /**
     * Pixels the details column is scrolled down, kept between 0 and maxScroll.
     */
    private int scroll;
    /**
     * Height of the details text, measured by a drawing-free pass of details on each frame.
     */
    private int contentHeight;
    private boolean evolution;
    /**
     * Set by the first click on the action button, so that the second click sends.
     */
    private boolean confirming;
    /**
     * True from submit until a reply arrives or five seconds pass. While set, most buttons are
     * disabled.
     */
    private boolean pending;
    private boolean noticeError;
    private boolean turning;
    /**
     * Millisecond timestamp read by tick for the reply timeout.
     */
    private long sentAt;
    /**
     * When the notice was set; the footer shows it for eight seconds after this.
     */
    private long noticeAt;
    private Component notice;
    /**
     * Yaw of the portrait model in degrees, changed by dragging and by the mouse wheel.
     */
    private float rotation = -25f;
    /**
     * Ratio from logical to GUI-scaled coordinates, set in init.
     */
    private float uiScale = 1f;
    private RemotePlayer portrait;
    /**
     * Last race seen from the server. changed compares against it to detect a new race.
     */
    private ResourceLocation observedRace;
    /**
     * Index into RaceCatalog.ELEMENTS for the element preview before choosing.
     */
    private int element;
    /**
     * Selected evolution path. It is unbounded, so every read wraps it with floorMod.
     */
    private int path;

    /**
     * Takes the current race from RaceClient, so a later state with the same race does not reset
     * the tabs. It also asks the server for fresh state.
     */
    public RaceScreen(Screen parent) {
        super(Component.translatable("arcana.screen.race.title"));
        this.parent = parent;
        if (RaceClient.self() != null) observedRace = RaceClient.self().race();
        ArcanaAudio.ui("page_turn");
        RaceClient.send(RacePackets.Action.REFRESH, "", false);
    }

    @Override public boolean isPauseScreen() { return false; }
    /**
     * Escape only works after a race is chosen, so the player cannot leave before choosing.
     */
    @Override public boolean shouldCloseOnEsc() { return chosen(); }

    /** Scale applied to this screen's logical coordinates. */
    public float uiScale() { return uiScale; }

    /**
     * Left empty on purpose; render paints its own dim overlay over the whole window.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float partial) {}

    @Override public void onClose() {
        if (chosen()) minecraft.setScreen(parent);
    }

    /**
     * Clears the race preview and drops the portrait entity so that neither outlives the screen.
     */
    @Override public void removed() {
        RaceClient.endPreview();
        portrait = null;
        super.removed();
    }

    private boolean chosen() { return RaceClient.self() != null && RaceClient.self().race() != null; }
    /**
     * After choosing, shows the player's own race; before that, the browsed base race.
     */
    private RaceCatalog.Definition current() { return chosen() ? RaceCatalog.find(RaceClient.self().race()) : RaceCatalog.BASE.get(index); }
    private List<RaceCatalog.Evolution> evolutions() { return RaceCatalog.evolutionsOf(current().id()); }
    /**
     * Returns null when the current race has no evolutions. For example, with two paths and path =
     * -1, floorMod gives index 1.
     */
    private RaceCatalog.Evolution evolution() { var paths = evolutions(); return paths.isEmpty() ? null : paths.get(Math.floorMod(path, paths.size())); }
    /**
     * Progress values from the server form one flat list across all paths of the current race.
     * This sums the requirement counts of the paths before the selected one. For example, with
     * paths of 2 and 3 requirements and path 1, the offset is 2, so path 1 reads entries 2 to 4.
     */
    private int offset() {
        var paths = evolutions();
        int offset = 0;
        for (int i = 0; i < Math.floorMod(path, Math.max(1, paths.size())); i++) offset += paths.get(i).requirements().size();
        return offset;
    }
    /**
     * On the evolution tab with a path available, shows the target race; otherwise shows the
     * current one.
     */
    private RaceCatalog.Definition shown() { var next = evolution(); return evolution && next != null ? next.to() : current(); }
    /**
     * Returns "" for races without elements. The player's own race keeps its stored variant; any
     * other race previews the element picked with the element button.
     */
    private String variant() {
        if (!RaceCatalog.needsVariant(shown().id())) return "";
        if (chosen() && shown().id().equals(RaceClient.self().race())) return RaceClient.self().variant();
        return RaceCatalog.ELEMENTS.get(element);
    }

    /**
     * True only when the selected path starts from the player's current race, EP meets the path's
     * cost, and every requirement's progress reaches its target. A progress list shorter than the
     * offset plus the requirement count counts as not met.
     */
    private boolean ready() {
        var state = RaceClient.self();
        var next = evolution();
        if (state == null || next == null || !next.from().id().equals(state.race()) || state.ep() < next.ep()) return false;
        int offset = offset();
        for (int i = 0; i < next.requirements().size(); i++) {
            if (offset + i >= state.progress().size()
                    || state.progress().get(offset + i) < next.requirements().get(i).target()) return false;
        }
        return true;
    }

    private void rebuild() {
        // Skipped before the screen has been initialised, when there are no widgets to rebuild.
        if (minecraft != null) { clearWidgets(); init(); }
    }

    /**
     * Applies a server state update. A race change returns to the current tab with the first path
     * and the top of the page. A non-empty message becomes the footer notice. The pending flag is
     * always cleared.
     */
    void changed(RacePackets.State state) {
        if (!Objects.equals(observedRace, state.race())) {
            observedRace = state.race();
            evolution = false;
            confirming = false;
            scroll = 0;
            path = 0;
        }
        if (!state.message().isEmpty()) {
            notice = state.messageText();
            noticeError = state.error();
            noticeAt = net.minecraft.Util.getMillis();
        }
        pending = false;
        rebuild();
    }

    private void browse(int direction) {
        // Wraps in both directions. For example, with 5 base races, index 0 and direction -1 gives
        // 4.
        index = Math.floorMod(index + direction, RaceCatalog.BASE.size());
        confirming = false;
        scroll = 0;
        rebuild();
    }

    /**
     * Marks the screen pending before sending, and rebuilds so that the buttons show the wait
     * label and become inactive.
     */
    private void submit(RacePackets.Action action, String target, boolean enabled) {
        pending = true;
        sentAt = net.minecraft.Util.getMillis();
        confirming = false;
        RaceClient.send(action, target, enabled);
        rebuild();
    }

    private void confirm() {
        // Two-step action: the first call only arms confirming and relabels the button; the second
        // call sends.
        if (!confirming) { confirming = true; rebuild(); return; }
        String target = shown().id().toString();
        // A first choice of a race with elements carries the element as id#element. Evolution
        // sends the id alone.
        if (!chosen() && RaceCatalog.needsVariant(shown().id())) target += '#' + variant();
        submit(chosen() ? RacePackets.Action.EVOLVE : RacePackets.Action.CHOOSE, target, true);
    }

    private ArcanaButton button(String id, Component label, int bx, int by, int bw, Runnable action) {
        // All buttons here are 18 high and are never drawn as selected; the tabs build their own
        // buttons to get a selection predicate.
        return addRenderableWidget(new ArcanaButton(id, label, bx, by, bw, 18, "", () -> false, action));
    }

    @Override protected void init() {
        double guiScale = minecraft.getWindow().getGuiScale();
        // Above GUI scale 2, shrinks drawing by (scale - 1) / scale. For example, scale 3 gives
        // 2/3, so the panel appears at an effective scale of 2, and scale 4 gives 0.75, for an
        // effective scale of 3.
        uiScale = guiScale > 2.0 ? (float) ((guiScale - 1.0) / guiScale) : 1f;
        // width and height are replaced with logical sizes, so that the layout below fits the
        // scaled-down view.
        width = (int) (minecraft.getWindow().getGuiScaledWidth() / uiScale);
        height = (int) (minecraft.getWindow().getGuiScaledHeight() / uiScale);
        w = Math.min(320, width - 24);
        // The panel is at most 320 by 218 and keeps a margin on small windows. It is centred by
        // the two lines after this one.
        h = Math.min(218, height - 20);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // left is the width of the portrait column; right is the x where the details column
        // starts.
        left = 88;
        right = x + left + 24;
        detailsWidth = w - left - 36;
        // With a race chosen, the details start lower to leave room for the tab row at y + 40.
        detailsTop = y + (chosen() ? 64 : 40);
        detailsBottom = y + h - 62;
        // Before choosing, the portrait stage is 24 shorter so that the previous and next buttons
        // fit under it.
        stageHeight = h - 102 - (chosen() ? 0 : 24);
        if (chosen() && parent != null) button("race.back", Component.literal("<"), x + 10, y + 9, 18, this::onClose);
        if (chosen()) button("close", Component.literal("X"), x + w - 28, y + 9, 18, () -> minecraft.setScreen(null));
        if (chosen()) {
            // Splits the details width into two tabs with a 5-pixel gap; the second tab takes any
            // odd pixel.
            int half = (detailsWidth - 5) / 2;
            addRenderableWidget(new ArcanaButton("race.tab.current", Component.translatable("arcana.screen.race.tab.current"),
                    right, y + 40, half, 18, "", () -> !evolution, () -> {
                        evolution = false;
                        confirming = false;
                        scroll = 0;
                        rebuild();
                    }));
            addRenderableWidget(new ArcanaButton("race.tab.evolution", Component.translatable("arcana.screen.race.tab.evolution"),
                    right + half + 5, y + 40, detailsWidth - half - 5, 18, "", () -> evolution, () -> {
                        evolution = true;
                        confirming = false;
                        scroll = 0;
                        rebuild();
                    }));
        }
        if (!chosen()) {
            button("race.previous", Component.translatable("arcana.screen.race.previous"), x + 12, detailsBottom - 18,
                    (left - 4) / 2, () -> browse(-1)).active = !pending;
            button("race.next", Component.translatable("arcana.screen.race.next"), x + 12 + (left + 4) / 2,
                    detailsBottom - 18, (left - 4) / 2, () -> browse(1)).active = !pending;
            if (RaceCatalog.needsVariant(shown().id())) {
                // Reserves a 22-pixel row under the details for the element button, shrinking the
                // scroll area.
                detailsBottom -= 22;
                button("race.element", Component.translatable("arcana.screen.race.element_cycle",
                        RaceCatalog.elementText(variant())), right, detailsBottom + 4, detailsWidth, () -> {
                    // Cycles through the elements and wraps to the first after the last.
                    element = (element + 1) % RaceCatalog.ELEMENTS.size();
                    confirming = false;
                    rebuild();
                }).active = !pending;
            }
        }
        if (chosen() && evolution && evolutions().size() > 1) {
            var paths = evolutions();
            // A path selector only appears when there is more than one path, and it also takes a
            // 22-pixel row.
            detailsBottom -= 22;
            // Shows the 1-based path number, the path count and the target race's name.
            button("race.path", Component.translatable("arcana.screen.race.path", ArcanaText.num(Math.floorMod(path, paths.size()) + 1L), ArcanaText.num(paths.size()), evolution().to().nameText()),
                    right, detailsBottom + 4, detailsWidth, () -> {
                        path = Math.floorMod(path + 1, evolutions().size());
                        confirming = false;
                        scroll = 0;
                        rebuild();
                    }).active = !pending;
        }
        if (chosen()) {
            var state = RaceClient.self();
            // Vampire passives cannot be switched, so the button reads "always" and stays
            // inactive.
            boolean vampire = RaceCatalog.VAMPIRE.id().equals(state.race());
            button("race.passives", Component.translatable(vampire ? "arcana.screen.race.passives.always"
                    : state.passives() ? "arcana.screen.race.passives.on" : "arcana.screen.race.passives.off"),
                    x + 12, y + h - 28, left, () -> submit(RacePackets.Action.PASSIVES,
                            "", !RaceClient.self().passives())).active = !pending && !vampire;
            var action = button("race.confirm", pending ? Component.translatable("arcana.screen.race.wait")
                    : confirming ? Component.translatable("arcana.screen.race.confirm_evolution")
                    : evolution && evolution() != null ? Component.translatable("arcana.screen.race.evolve", shown().nameText())
                    : Component.translatable("arcana.screen.race.confirmed"), right, y + h - 28, detailsWidth, this::confirm);
            // Evolving is only possible on the evolution tab once ready() holds.
            action.active = !pending && evolution && ready();
        } else {
            // While confirming, a cancel button takes the left slot and the confirm button shrinks
            // into the details column.
            if (confirming) button("race.cancel", Component.translatable("arcana.screen.race.cancel"), x + 12, y + h - 28,
                        left, () -> { confirming = false; rebuild(); });
            button("race.confirm", pending ? Component.translatable("arcana.screen.race.wait")
                            : Component.translatable(confirming ? "arcana.screen.race.confirm_choice" : "arcana.screen.race.choose", shown().nameText()),
                    confirming ? right : x + 12, y + h - 28, confirming ? detailsWidth : w - 24, this::confirm)
                    .active = !pending && RaceClient.self() != null;
        }
    }

    /**
     * No reply within 5000 ms clears pending, shows an error notice and re-enables the buttons.
     */
    @Override public void tick() {
        // Stop waiting for a server reply after five seconds.
        if (pending && net.minecraft.Util.getMillis() - sentAt > 5000) {
            pending = false;
            notice = Component.translatable("arcana.screen.race.no_reply");
            noticeError = true;
            noticeAt = net.minecraft.Util.getMillis();
            rebuild();
        }
    }

    @Override public void render(GuiGraphics g, int mx, int my, float partial) {
        // Drawn before scaling, over the full GUI-scaled window, so the dim covers everything.
        g.fill(0, 0, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight(), 0x88090710);
        // Widgets and hit tests use logical coordinates, which is why the mouse position is
        // divided by the scale.
        int pointerX = (int) (mx / uiScale), pointerY = (int) (my / uiScale);
        g.pose().pushPose();
        g.pose().scale(uiScale, uiScale, 1f);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        Component title = Component.translatable(chosen() ? "arcana.screen.race.heading.yours"
                : "arcana.screen.race.heading.choose");
        ArcanaDraw.text(g, title, x + (w - font.width(title)) / 2, y + 14, 0xffdbc18a);
        g.fill(x + 12, y + 32, x + w - 12, y + 33, 0xff38303f);

        ArcanaDraw.frame(g, x + 12, y + 40, left, stageHeight, 0xee1b1827, 0xff38303f);
        portrait(g, stageHeight);
        Component drag = Component.translatable("arcana.screen.race.drag");
        ArcanaDraw.text(g, drag, x + 12 + (left - font.width(drag)) / 2, y + 40 + stageHeight - 12, 0xff99929f);

        // First pass with no graphics only measures the text height. Scroll is clamped against it
        // before the drawing pass.
        contentHeight = details(null, 0);
        scroll = Math.clamp(scroll, 0, maxScroll());
        // Flushes before changing the scissor, so that earlier draws are not clipped.
        g.flush();
        clip(g, right, detailsTop, right + detailsWidth, detailsBottom);
        details(g, detailsTop - scroll);
        g.flush();
        g.disableScissor();
        if (maxScroll() > 0) {
            int track = detailsBottom - detailsTop;
            // Thumb size is proportional to the visible fraction, at least 10. For example, a
            // track of 100 with content of 250 gives a thumb of 40 and maxScroll 150. A scroll of
            // 75 then puts the thumb at top + 75 × 60 / 150 = top + 30.
            int thumb = Math.max(10, track * track / contentHeight);
            g.fill(right + detailsWidth - 3, detailsTop, right + detailsWidth - 2, detailsBottom, 0xff38303f);
            int thumbY = detailsTop + scroll * (track - thumb) / maxScroll();
            g.fill(right + detailsWidth - 3, thumbY, right + detailsWidth - 1, thumbY + thumb, 0xffb29ae8);
        }
        g.fill(x + 12, y + h - 57, x + w - 12, y + h - 56, 0xff38303f);

        // Footer priority: the confirmation prompt, then a notice younger than eight seconds, then
        // the default hint.
        var footer = confirming ? Component.translatable("arcana.screen.race.footer.confirm", shown().nameText())
                : notice != null && net.minecraft.Util.getMillis() - noticeAt < 8000 ? notice
                : Component.translatable(chosen() ? "arcana.screen.race.footer.chosen"
                : "arcana.screen.race.footer.choose");
        ArcanaDraw.wrap(g, footer, x + 12, y + h - 50, w - 24, confirming ? 0xffdbc18a
                : noticeError && net.minecraft.Util.getMillis() - noticeAt < 8000 ? 0xffd58996 : 0xff99929f, 2);
        super.render(g, pointerX, pointerY, partial);
        g.flush();
        g.pose().popPose();
        // The tooltip is drawn unscaled, at the raw mouse position.
        if (maxScroll() > 0 && pointerX >= right + detailsWidth - 6 && pointerX < right + detailsWidth
                && pointerY >= detailsTop && pointerY < detailsBottom) {
            g.renderTooltip(font, Component.translatable("arcana.screen.race.scroll"), mx, my);
        }
    }

    /**
     * Scissor coordinates ignore the pose scale, so the bounds are scaled here. Floor and ceil
     * round outward, so edge pixels are not cut.
     */
    private void clip(GuiGraphics g, int left, int top, int right, int bottom) {
        g.enableScissor((int) Math.floor(left * uiScale), (int) Math.floor(top * uiScale),
                (int) Math.ceil(right * uiScale), (int) Math.ceil(bottom * uiScale));
    }

    /**
     * With g null, it measures only; otherwise it draws. Both passes walk the same paragraphs and
     * return the y after the last line. Callers pass the top minus the scroll, so the result minus
     * the start is the content height.
     */
    private int details(GuiGraphics g, int line) {
        var race = shown();
        line = paragraph(g, race.nameText(), line, 0xffdbc18a) + 5;
        line = paragraph(g, race.descriptionText(), line, 0xffe4ddd3) + 7;
        line = paragraph(g, race.benefitText(), line, 0xffb29ae8) + 5;
        line = paragraph(g, race.hasDrawback() ? race.drawbackText()
                : Component.translatable("arcana.screen.race.no_drawbacks"),
                line, race.hasDrawback() ? 0xffd58996 : 0xff99929f) + 7;
        if (RaceCatalog.needsVariant(race.id())) {
            String form = variant();
            // The Primordial race gets an attunement text naming the ability key. Other element
            // races list their element and its weakness, with a permanent wording before choosing.
            line = paragraph(g, race.id().equals(RaceCatalog.PRIMORDIAL.id())
                    ? Component.translatable("arcana.screen.race.attuned",
                            RaceCatalog.elementText(form), Component.keybind("key.arcana.race_ability"))
                    : Component.translatable(chosen() ? "arcana.screen.race.element_info"
                            : "arcana.screen.race.element_info.permanent", RaceCatalog.elementText(form),
                            RaceCatalog.elementText(RaceCatalog.weakness(form))), line, 0xffdbc18a) + 7;
        }
        if (evolution && evolution() != null) {
            var state = RaceClient.self();
            var next = evolution();
            line = paragraph(g, Component.translatable("arcana.screen.race.requirements"), line, 0xffdbc18a) + 4;
            line = paragraph(g, Component.translatable("arcana.screen.race.requirement.ep",
                            ArcanaText.num(state.ep()), ArcanaText.num(next.ep())), line,
                            state.ep() >= next.ep() ? 0xffdbc18a : 0xff99929f) + 2;
            int offset = offset();
            for (int i = 0; i < next.requirements().size(); i++) {
                var requirement = next.requirements().get(i);
                // Reads the progress slot for this path using the same flat offset as ready(). A
                // missing slot counts as 0, and the displayed value is capped at the target.
                int have = offset + i < state.progress().size() ? state.progress().get(offset + i) : 0;
                line = paragraph(g, Component.translatable("arcana.screen.race.requirement",
                                requirement.labelText(), ArcanaText.num(Math.min(have, requirement.target())), ArcanaText.num(requirement.target())),
                                line, have >= requirement.target() ? 0xffdbc18a : 0xff99929f) + 2;
            }
            line = paragraph(g, ArcanaText.join(Component.translatable("arcana.screen.race.evolve_note"),
                    hint(next.to())), line + 3, 0xff99929f);
        } else if (evolution) {
            line = paragraph(g, Component.translatable("arcana.screen.race.no_evolutions"), line, 0xff99929f);
        } else {
            var names = RaceCatalog.evolutionsOf(race.id()).stream().map(e -> e.to().nameText()).toList();
            if (!names.isEmpty()) {
                Component either = names.get(0);
                // Joins the names by nesting the or template. For example, A, B and C become
                // or(or(A, B), C).
                for (int i = 1; i < names.size(); i++) either = Component.translatable("arcana.screen.race.or", either, names.get(i));
                line = paragraph(g, names.size() > 1 ? Component.translatable("arcana.screen.race.evolves_into.paths", either)
                        : Component.translatable("arcana.screen.race.evolves_into", either), line, 0xff99929f);
            }
        }
        return line;
    }

    /**
     * Maps a target race path to its hint key; any other race gets an empty component.
     */
    private static Component hint(RaceCatalog.Definition to) {
        String key = switch (to.id().getPath()) {
            case "vampire" -> "arcana.screen.race.hint.vampire";
            case "nekomata" -> "arcana.screen.race.hint.nekomata";
            case "werewolf" -> "arcana.screen.race.hint.werewolf";
            case "metascroom" -> "arcana.screen.race.hint.metascroom";
            case "titan" -> "arcana.screen.race.hint.titan";
            case "tidecaller" -> "arcana.screen.race.hint.tidecaller";
            case "wraith" -> "arcana.screen.race.hint.wraith";
            case "archon" -> "arcana.screen.race.hint.archon";
            case "siren" -> "arcana.screen.race.hint.siren";
            case "seraph" -> "arcana.screen.race.hint.seraph";
            case "shadowcat" -> "arcana.screen.race.hint.shadowcat";
            case "fenrir" -> "arcana.screen.race.hint.fenrir";
            case "sporemother" -> "arcana.screen.race.hint.sporemother";
            case "geode_sentinel" -> "arcana.screen.race.hint.geode_sentinel";
            case "krakenborn" -> "arcana.screen.race.hint.krakenborn";
            case "banshee" -> "arcana.screen.race.hint.banshee";
            case "primordial" -> "arcana.screen.race.hint.primordial";
            case "naga" -> "arcana.screen.race.hint.naga";
            case "rat_lord" -> "arcana.screen.race.hint.rat_lord";
            case "pixie_trickster" -> "arcana.screen.race.hint.pixie_trickster";
            case "torn_cactorian" -> "arcana.screen.race.hint.torn_cactorian";
            default -> null;
        };
        return key == null ? Component.empty() : Component.translatable(key);
    }

    /**
     * Wraps the text to the details width minus 8 and advances 11 pixels per wrapped line, whether
     * or not anything is drawn.
     */
    private int paragraph(GuiGraphics g, Component value, int line, int color) {
        for (var text : font.split(value, detailsWidth - 8)) {
            if (g != null) g.drawString(font, text, right, line, color, false);
            line += 11;
        }
        return line;
    }

    private void portrait(GuiGraphics g, int stageHeight) {
        LocalPlayer source = minecraft.player;
        if (source == null || minecraft.level == null) return;
        // Created once per level. It mirrors the local player's skin and visible model parts
        // through the overrides.
        if (portrait == null || portrait.level() != minecraft.level) {
            portrait = new RemotePlayer(minecraft.level, source.getGameProfile()) {
                @Override public PlayerSkin getSkin() { return source.getSkin(); }
                @Override public boolean isModelPartShown(PlayerModelPart part) { return source.isModelPartShown(part); }
            };
        }
        // Equipment is copied every frame, so the portrait follows armour changes while the screen
        // is open.
        for (EquipmentSlot slot : EquipmentSlot.values()) portrait.setItemSlot(slot, source.getItemBySlot(slot).copy());
        portrait.tickCount = source.tickCount;
        // Fixes the body and head facing, so the drawn yaw comes only from the rotation field.
        portrait.yHeadRotO = portrait.yHeadRot = portrait.yBodyRotO = portrait.yBodyRot = 180f;
        portrait.setYRot(180f);
        portrait.setXRot(0f);
        // Model scale fits both width and height, with a floor of 8. For example, left 88 and
        // stage height 116 give min(34, 36) = 34.
        int zoom = Math.max(8, Math.min((left - 20) / 2, (int) ((stageHeight - 26) / 2.5)));
        var dispatcher = minecraft.getEntityRenderDispatcher();
        // Saves the camera orientation and the hitbox setting before rendering. The finally block
        // restores them even if rendering throws.
        var camera = new Quaternionf(dispatcher.cameraOrientation());
        boolean hitboxes = dispatcher.shouldRenderHitBoxes();
        dispatcher.setRenderHitBoxes(false);
        g.flush();
        // Clips one pixel inside the frame and stops above the bottom 16 pixels, where the drag
        // hint is drawn.
        clip(g, x + 13, y + 41, x + 11 + left, y + 40 + stageHeight - 16);
        try {
            // The inventory render call is passed as a callback to RaceClient.preview, together
            // with the shown race and variant. The Z half-turn and the Y turn by the rotation
            // field orient the model.
            RaceClient.preview(portrait, shown().id(), variant(), () -> InventoryScreen.renderEntityInInventory(g,
            x + 12 + left / 2f, y + 40 + (stageHeight - 16) / 2f - 3f, zoom, new Vector3f(0f, portrait.getBbHeight() / 2f + 0.06f, 0), new Quaternionf().rotateZ(3.1415927f).rotateY((float) Math.toRadians(rotation)),
                    new Quaternionf(), portrait));
        } finally {
            dispatcher.overrideCameraOrientation(camera);
            dispatcher.setRenderHitBoxes(hitboxes);
            g.flush();
            g.disableScissor();
        }
    }

    /**
     * Zero when all the text fits, which also hides the scrollbar.
     */
    private int maxScroll() { return Math.max(0, contentHeight - (detailsBottom - detailsTop)); }
    private boolean overPortrait(double mx, double my) {
        return mx >= x + 12 && mx < x + 12 + left && my >= y + 40 && my < y + 40 + stageHeight;
    }

    @Override public void mouseMoved(double mx, double my) {
        super.mouseMoved(mx / uiScale, my / uiScale);
    }

    @Override public boolean mouseClicked(double mx, double my, int button) {
        mx /= uiScale; my /= uiScale;
        // A left click on the portrait starts a drag turn instead of reaching any widget.
        if (button == 0 && overPortrait(mx, my)) { turning = true; return true; }
        return super.mouseClicked(mx, my, button);
    }

    @Override public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        mx /= uiScale; my /= uiScale; dx /= uiScale; dy /= uiScale;
        // Each logical pixel of horizontal drag turns the model 2 degrees.
        if (button == 0 && turning) { rotation += (float) dx * 2f; return true; }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override public boolean mouseReleased(double mx, double my, int button) {
        mx /= uiScale; my /= uiScale;
        // Consumes the release that ends a drag turn.
        if (button == 0 && turning) { turning = false; return true; }
        return super.mouseReleased(mx, my, button);
    }

    @Override public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        mx /= uiScale; my /= uiScale;
        // The wheel turns the portrait 20 degrees per notch over the stage, and scrolls the
        // details 22 pixels per notch over the details column.
        if (overPortrait(mx, my)) { rotation += (float) vertical * 20f; return true; }
        if (mx >= right && mx < right + detailsWidth && my >= detailsTop && my < detailsBottom) {
            scroll = Math.clamp(scroll - (int) (vertical * 22), 0, maxScroll());
            return true;
        }
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // Arrow keys browse races only before choosing and while no request is pending.
        if (!chosen() && !pending && (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT)) {
            browse(key == GLFW.GLFW_KEY_LEFT ? -1 : 1);
            return true;
        }
        if (key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN) {
            // Page keys move 66 pixels, three wheel notches.
            scroll = Math.clamp(scroll + (key == GLFW.GLFW_KEY_PAGE_DOWN ? 66 : -66), 0, maxScroll());
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    /** Snapshot of the screen state for debugging. */
    public java.util.Map<String, Object> debug() {
        // Map.of takes at most ten pairs. This call uses all ten, so path and paths are added
        // afterwards with put.
        var result = new LinkedHashMap<>(java.util.Map.<String, Object>of(
                "shown", shown().id().toString(),
                "variant", variant(),
                "chosen", chosen(),
                "evolution", evolution,
                "ready", ready(),
                "confirming", confirming,
                "pending", pending,
                "rotation", rotation,
                "scroll", scroll,
                "layout", java.util.Map.of("x", x, "y", y, "width", w, "height", h, "detailsTop", detailsTop,
                        "detailsBottom", detailsBottom, "maxScroll", maxScroll(), "portraitHeight", stageHeight,
                        "scale", uiScale, "contentHeight", contentHeight)));
        // Reports the path wrapped the same way the screen uses it.
        result.put("path", Math.floorMod(path, Math.max(1, evolutions().size())));
        result.put("paths", evolutions().stream().map(e -> e.to().id().toString()).toList());
        return result;
    }
}
