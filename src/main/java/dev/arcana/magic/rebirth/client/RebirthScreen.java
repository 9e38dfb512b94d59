package dev.arcana.magic.rebirth.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.Window;

import dev.arcana.magic.client.ArcanaAudio;
import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.rebirth.RebirthBalance;
import dev.arcana.magic.rebirth.RebirthUi;
import dev.arcana.magic.rebirth.RebirthUnique;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import org.lwjgl.glfw.GLFW;

/**
 * Confirmation page for a rebirth.
 *
 * <p>You see what you are about to lose, then what persists, then the reward it
 * earns you, then you hold a seal until it breaks. Holding is deliberate, and
 * releasing early drains the seal.
 */
public final class RebirthScreen extends Screen {

    public static final String FEATURE = "Rebirth (confirm)";

    /** Hold this long to break the seal. */
    private static final long HOLD_MS = 3000;
    /** A hold that slips drains this much faster than it grew. */
    private static final long DRAIN_FACTOR = 5;

    private static final int BRIGHT = 0xFFF6E7B8;
    private static final int SOFT_RED = 0xFFD58996;

    /** Height of each wrapped continuation row. */
    private static final int LINE = 10;

    private final Screen parent;
    private final MagicClient data = MagicClient.INSTANCE;

    private int x;
    private int y;
    private int w;
    private int h;
    private int bodyX;
    private int bodyY;
    private int leftW;
    private int rightW;

    /** The readable band between the column headers and the seal. */
    private int viewTop;

    private int viewBottom;
    private double scroll;
    private int scrollMax;
    private int tier = 1;
    private String fingerprint = "";
    private boolean sent;

    /** The seal was broken. Proceed after the draw, never inside it. */
    private boolean completing;
    private Seal seal;

    private final long opened = System.nanoTime();

    public RebirthScreen(Screen parent) {
        super(Component.translatable("arcana.screen.rebirth.title"));
        this.parent = parent;
        ArcanaAudio.ui("menu_open");
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        ArcanaAudio.ui("menu_close");
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The book paints its own page.
    }

    @Override
    protected void init() {
        w = Math.min(560, width - 24);
        h = Math.min(332, height - 24);
        x = (width - w) / 2;
        y = (height - h) / 2;

        int pad = 16;
        bodyX = x + pad;
        bodyY = y + 58;
        // Two columns share one body, split two fifths to three fifths.
        int gap = 14;
        int body = w - pad * 2 - gap;
        // Integer split: a 560 wide page gives body 560 - 32 - 14 = 514, so leftW = 205 and rightW
        // = 309.
        leftW = body * 2 / 5;
        rightW = body - leftW;

        /*
         * One readable band between the two column headings and the seal. Both
         * columns clip to the same bottom edge and scroll together.
         */
        viewTop = bodyY + 15;
        // The band stops 78 above the page bottom. That leaves room for the refusal line at h-74,
        // the warning at h-62 and the seal at h-48.
        viewBottom = y + h - 78;

        // Tier is held at 1 or more, whatever RebirthUi reports.
        tier = Math.max(1, RebirthUi.tier(data));

        addRenderableWidget(new ArcanaButton("rebirth.back",
                Component.translatable(parent == null ? "arcana.screen.rebirth.close" : "arcana.screen.rebirth.back"),
                x + 13, y + 12, 92, 20, "",
                () -> false, this::onClose));
        addRenderableWidget(new ArcanaButton("close", "X", x + w - 30, y + 12, 18, 18, "", () -> false, this::onClose));

        int seal_w = Math.min(278, w - 40);
        seal = addRenderableWidget(new Seal(x + (w - seal_w) / 2, y + h - 48, seal_w, 30));
        /*
         * Disabled, not merely unlit, when the soul is not ready. A player must
         * not hold something they cannot yet receive.
         */
        seal.active = allowed() == null;
        Component why = allowed();
        seal.setTooltip(Tooltip.create(why == null ? Component.translatable("arcana.screen.rebirth.seal.tooltip") : why));

        fingerprint = fingerprint();
    }

    /** Why the seal will not accept this soul yet, or null when it will. */
    private Component allowed() {
        if (sent) {
            return Component.translatable("arcana.rebirth.refusal.in_light");
        }
        JsonObject state = RebirthUi.state(data);
        if (RebirthUi.number(state, "cTier") > 0) {
            return Component.translatable("arcana.rebirth.refusal.in_light");
        }
        return RebirthBalance.refusalText((int) data.number("knowledge"), (int) data.number("ep"), tier);
    }

    /** Everything the page depends on; the page is rebuilt only when this changes. */
    private String fingerprint() {
        JsonObject state = RebirthUi.state(data);
        return tier + "/" + RebirthUi.flag(state, "ready") + "/" + RebirthUi.number(state, "cTier") + "/"
                + (int) data.number("knowledge") + "/" + data.list("spells").size()
                + "/" + data.list("books").size() + "/" + data.list("skills").size() + "/" + (int) data.number("ep");
    }

    /** What this cycle takes. */
    private List<Component> losses() {
        List<Component> out = new ArrayList<>();

        // Unique spells and skills are not counted as lost.
        int spells = (int) data.list("spells").stream().filter(id -> !RebirthUnique.isUniqueSpell(id)).count();
        int skills = (int) data.list("skills").stream().filter(id -> !RebirthUnique.isUniqueSkill(id)).count();
        int research = sum("research");
        int book = data.list("books").size();
        int awakened = count("ascensions", 1);
        int confirmed = count("ascensions", 2);

        out.add(ArcanaText.plural("arcana.screen.rebirth.lose.spells", spells));
        out.add(ArcanaText.plural("arcana.screen.rebirth.lose.tomes", book));
        out.add(ArcanaText.plural("arcana.screen.rebirth.lose.skills", skills));
        if (research > 0) {
            out.add(ArcanaText.plural("arcana.screen.rebirth.lose.research_levels", research));
        }
        if (awakened > 0) {
            out.add(ArcanaText.plural("arcana.screen.rebirth.lose.master", awakened));
        }
        if (confirmed > 0) {
            out.add(ArcanaText.plural("arcana.screen.rebirth.lose.maximum", confirmed));
        }
        out.add(Component.translatable("arcana.screen.rebirth.lose.insight", RebirthUi.count(data.number("knowledge"))));
        out.add(Component.translatable("arcana.screen.rebirth.lose.magicule", RebirthUi.count(data.number("maxMagicule"))));
        out.add(Component.translatable("arcana.screen.rebirth.lose.stats"));
        out.add(Component.translatable("arcana.screen.rebirth.lose.forms"));
        return out;
    }

    private List<Component> keeps() {
        List<Component> out = new ArrayList<>();

        // Keep values are computed for the next cycle, which is the current one plus one.
        int cycle = RebirthUi.cycle(data) + 1;
        int held = (int) data.number("ep");
        int kept = RebirthBalance.retainedEp(held, tier);

        // The rank shown is the one the retained EP reaches, counting this transcendence.
        int earned = (int) RebirthClient.number("transcends") + (tier == 2 ? 1 : 0);
        int reserve = (int) RebirthBalance.echoReserve(cycle, tier);
        out.add(Component.translatable("arcana.screen.rebirth.keep.ep",
                ArcanaText.num(Math.round(RebirthBalance.epKept(tier) * 100)), RebirthUi.count(kept)));
        out.add(Component.translatable("arcana.screen.rebirth.keep.rank",
                ArcanaText.rank(MagicCatalog.Rank.at(kept, earned))));
        // The pool shown is a base of 100 plus the echo reserve for the next cycle.
        out.add(Component.translatable("arcana.screen.rebirth.keep.pool", RebirthUi.count(100 + reserve)));
        out.add(ArcanaText.plural("arcana.screen.rebirth.keep.recall", RebirthBalance.recallCharges(cycle)));
        out.add(Component.translatable("arcana.screen.rebirth.keep.insight",
                ArcanaText.dec(RebirthBalance.karmic(cycle), 1)));
        out.add(Component.translatable("arcana.screen.rebirth.keep.ep_gain",
                ArcanaText.dec(RebirthBalance.epGain(cycle), 1)));

        // Stated on every tier.
        out.add(Component.translatable("arcana.screen.rebirth.keep.deeds"));
        out.add(Component.translatable("arcana.screen.rebirth.keep.world"));
        return out;
    }

    private List<Component> rewards() {
        List<Component> out = new ArrayList<>();
        // A soul that already holds the memory is told it keeps it.
        boolean promised = RebirthUi.holds(data, "arcana:soul_memory");
        out.add(Component.translatable(promised
                ? "arcana.screen.rebirth.reward.soul_memory.kept"
                : "arcana.screen.rebirth.reward.soul_memory"));
        if (tier == 2) {
            out.add(Component.translatable("arcana.screen.rebirth.reward.sovereign_soul"));
            out.add(Component.translatable("arcana.screen.rebirth.reward.genesis"));
        }
        // Shown only when at least one rolled unique exists in the catalog and is not yet held.
        if (RebirthUnique.ROLLED.stream()
                .anyMatch(id -> data.spell(id) != null && !RebirthUi.holds(data, id))) {
            out.add(Component.translatable("arcana.screen.rebirth.reward.rolled"));
        }
        return out;
    }

    /**
     * Sums every value in the named state object. A missing object gives 0, and a value that fails
     * to read as an int ends the guarded rule, which leaves the partial sum.
     */
    private int sum(String map) {
        int[] out = {0};
        // Guarded so a malformed value cannot break the page.
        Guard.rule(FEATURE, () -> {
            JsonObject o = data.state().getAsJsonObject(map);
            if (o == null) {
                return;
            }
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                out[0] += e.getValue().getAsInt();
            }
        }, () -> {
        });
        return out[0];
    }

    /**
     * Counts entries whose value is exactly level. On ascensions, 1 and 2 are counted separately.
     */
    private int count(String map, int level) {
        int[] out = {0};
        Guard.rule(FEATURE, () -> {
            JsonObject o = data.state().getAsJsonObject(map);
            if (o == null) {
                return;
            }
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                if (e.getValue().getAsInt() == level) {
                    out[0]++;
                }
            }
        }, () -> {
        });
        return out[0];
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Any change to the tier, the readiness flags, knowledge, EP or the number of spells,
        // books or skills rebuilds the widgets. Seal progress survives the rebuild unless the tier
        // changed.
        if (!fingerprint.equals(fingerprint())) {
            rebuild();
        }

        // The world recedes around the page.
        g.fill(0, 0, width, height, 0xA8090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        boolean transcend = tier == 2;
        if (transcend) {
            ArcanaDraw.frame(g, x + 4, y + 4, w - 8, h - 8, 0, BRIGHT);
        }

        GuardClient.draw(FEATURE, g.pose(), () -> body(g, transcend));
        super.render(g, mouseX, mouseY, partial);

        // Held, not clicked. Proceed only once the seal has fully broken.
        if (completing) {
            confirm();
        }

        // The page eases in rather than snapping into place.
        double in = Math.clamp((System.nanoTime() - opened) / 240_000_000d, 0, 1);
        if (in < 1) {
            int cover = (int) (210 * Math.pow(1 - in, 2));
            g.fill(x + 3, y + 40, x + w - 3, y + h - 3, (cover << 24) | 0x12101C);
        }
    }

    private void body(GuiGraphics g, boolean transcend) {
        int margin = 16;

        g.drawCenteredString(font, Component.translatable(transcend
                ? "arcana.screen.rebirth.heading.transcendence"
                : "arcana.screen.rebirth.heading.rebirth"), x + w / 2, y + 18, transcend ? BRIGHT : 0xFFDBC18A);

        Component req = Component.translatable("arcana.screen.rebirth.requires",
                RebirthUi.count(RebirthBalance.epRequired(tier)), RebirthUi.count(RebirthBalance.insightRequired(tier)));
        g.drawCenteredString(font, ArcanaDraw.fit(req, w - 40), x + w / 2, y + 32, 0xFF99929F);

        g.fill(bodyX, y + 46, x + w - margin, y + 47, 0xFF38303F);

        int rightX = bodyX + leftW + 14;

        ArcanaDraw.small(g, Component.translatable("arcana.screen.rebirth.column.lose"), bodyX, bodyY, SOFT_RED);
        ArcanaDraw.small(g, Component.translatable("arcana.screen.rebirth.column.keep"), rightX, bodyY, 0xFFDBC18A);

        /*
         * Wrap to the width first: a line longer than its column is clipped just
         * as surely as one that fell off the bottom.
         */
        List<List<String>> lost = wrap(losses(), leftW);
        List<List<String>> kept = wrap(keeps(), rightW);
        List<List<String>> given = wrap(rewards(), rightW);

        // The right column stacks kept, then a gap of 4, then the rewards. Both columns scroll by
        // one shared offset, so the taller one decides how far the page can scroll.
        int content = Math.max(height(lost), height(kept) + 4 + height(given));
        scrollMax = Math.max(0, content - (viewBottom - viewTop));
        // Clamped again after each content change, because a rebuild can shrink scrollMax below
        // the current offset.
        scroll = Math.clamp(scroll, 0, scrollMax);
        int top = viewTop - (int) Math.round(scroll);

        g.enableScissor(x + 2, viewTop, x + w - 2, viewBottom);
        column(g, lost, bodyX, top, 0xFFE4DDD3);
        int after = column(g, kept, rightX, top, 0xFFE4DDD3);
        column(g, given, rightX, after + 4, transcend ? BRIGHT : 0xFFB29AE8);
        g.disableScissor();

        if (scrollMax > 0) {
            scrollBar(g);
        }

        // The warning is drawn below the scrolling band, where it can never be covered.
        g.drawCenteredString(font, ArcanaDraw.fit(Component.translatable("arcana.screen.rebirth.warning"), w - 32),
                x + w / 2, y + h - 62, SOFT_RED);

        // Say why the seal cannot be held yet.
        Component why = allowed();
        if (why != null) {
            g.drawCenteredString(font, ArcanaDraw.fit(why, w - 32), x + w / 2, y + h - 74, 0xFF99929F);
        }
    }

    /** Word-wrap every item of a column once, to the width that column may use. */
    private List<List<String>> wrap(List<Component> items, int columnW) {
        List<List<String>> out = new ArrayList<>();
        StringSplitter split = font.getSplitter();
        for (Component item : items) {
            String line = item.getString();
            /*
             * Continuation rows are indented 6, so they wrap to a width 6
             * narrower than the first row.
             */
            List<FormattedText> head = split.splitLines(line, columnW, Style.EMPTY);
            // An item that splits to nothing adds no rows and takes no height.
            if (head.isEmpty()) {
                continue;
            }
            List<String> rows = new ArrayList<>();
            String first = head.get(0).getString();
            rows.add(first);
            // The rest is cut by the first row's character length and stripped, so the space at
            // the wrap point does not start the indented row.
            String rest = line.substring(Math.min(line.length(), first.length())).strip();
            if (!rest.isEmpty()) {
                // The continuation width never drops below 24, even in a very narrow column.
                for (FormattedText part : split.splitLines(rest, Math.max(24, columnW - 6), Style.EMPTY)) {
                    rows.add(part.getString());
                }
            }
            out.add(rows);
        }
        return out;
    }

    /**
     * Each item takes 12 for its first row plus LINE for each continuation. An item wrapped to
     * three rows takes 12 + 20 = 32. This must match the step used in column().
     */
    private static int height(List<List<String>> columns) {
        int h = 0;
        for (List<String> column : columns) {
            h += 12 + LINE * (column.size() - 1);
        }
        return h;
    }

    /** Paint one column at the given scroll offset and return the offset after it. */
    private int column(GuiGraphics g, List<List<String>> column, int xAt, int start, int ink) {
        int row = start;
        for (List<String> rows : column) {
            for (int i = 0; i < rows.size(); i++) {
                ArcanaDraw.small(g, rows.get(i), i == 0 ? xAt : xAt + 6, row + i * LINE, ink);
            }
            row += 12 + LINE * (rows.size() - 1);
        }
        return row;
    }

    /** Rail and thumb at the right edge, with fades where content continues. */
    private void scrollBar(GuiGraphics g) {
        int height = viewBottom - viewTop;
        int rail = x + w - 12;
        // The thumb is sized by visible over total height. With a band of 100 and scrollMax 100,
        // it is 100*100/200 = 50, and never less than 10.
        int grip = Math.max(10, height * height / (height + scrollMax));
        // Called only when scrollMax > 0, so the division is defined.
        int at = viewTop + (int) Math.round((height - grip) * scroll / scrollMax);
        g.fill(rail, viewTop, rail + 5, viewBottom, 0xFF15121E);
        g.fill(rail + 1, at, rail + 4, at + grip, 0xFFB29AE8);

        // A hard clipped edge reads as data vanishing rather than data below the fold.
        int ink = 0x12101C;
        if (scroll > 0) {
            g.fillGradient(x + 2, viewTop, rail - 2, viewTop + 8, 0xFA12101C, ink);
        }
        if (scroll < scrollMax) {
            g.fillGradient(x + 2, viewBottom - 8, rail - 2, viewBottom, ink, 0xFA12101C);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0 && scrollMax > 0 && mouseX >= x && mouseX < x + w && mouseY >= viewTop && mouseY < viewBottom) {
            // Each wheel notch moves the page 18 pixels. It only applies while the pointer is over
            // the band and there is something to scroll.
            scroll = Math.clamp(scroll - scrollY * 12.0 * 1.5, 0, scrollMax);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Progress and hold state are read before clearWidgets() replaces the seal. They are carried
     * over only when the tier is unchanged, so a hold toward one tier never completes a different
     * one.
     */
    private void rebuild() {
        double held = seal == null ? 0 : seal.progress;
        boolean was = seal != null && seal.holding;
        int prior = tier;
        clearWidgets();
        init();
        if (seal != null && prior == tier) {
            seal.progress = held;
            seal.holding = was;
        }
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // A left release anywhere ends the hold, including outside the seal, where the widget's
        // own onRelease would not run.
        if (seal != null && button == 0) {
            seal.let();
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    /** The seal broke. Leave, and send the soul on. */
    private void confirm() {
        if (sent) {
            return;
        }
        sent = true;
        ArcanaAudio.ui("learned");
        RebirthUi.begin(tier);
        Minecraft.getInstance().setScreen(null);
    }

    private final class Seal extends AbstractWidget {

        private double progress;
        private boolean holding;
        private long frame = System.nanoTime();

        private Seal(int x, int y, int w, int h) {
            super(x, y, w, h, Component.translatable("arcana.screen.rebirth.seal.hold"));
        }

        @Override
        public void onClick(double mouseX, double mouseY, int button) {
            if (button == 0) {
                holding = true;
                frame = System.nanoTime();
            }
        }

        @Override
        public void onRelease(double mouseX, double mouseY) {
            let();
        }

        private void let() {
            holding = false;
        }

        /**
         * Runs once per frame and advances the seal. dt is capped at 0.1 s, so a stalled frame
         * adds at most a tenth of a second of hold instead of breaking the seal in one jump.
         */
        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
            long now = System.nanoTime();
            double dt = Math.min(0.1, (now - frame) / 1e9);
            frame = now;

            // The press counts only while the widget is active, was clicked, the left button is
            // still physically down and the pointer is still over the seal. Sliding off or
            // releasing outside the widget stops the fill even without a release event.
            boolean held = active && holding && down() && isHovered();
            if (!held) {
                // The button came up without going through onRelease.
                holding = false;
            }

            // Fills while held, drains faster once let go.
            progress = Math.clamp(progress + dt * 1000 / (held ? HOLD_MS : -HOLD_MS / DRAIN_FACTOR), 0, 1);

            boolean transcend = RebirthScreen.this.tier == 2;
            int rune = transcend ? BRIGHT : 0xFFDBC18A;
            int off = active ? 0xFF6E5A43 : 0xFF292532;

            ArcanaDraw.frame(g, getX(), getY(), width, height, 0xFF17131F, active ? (progress > 0 ? rune : 0xFF6E5A43) : off);

            // The fill is read as light, not as a bar.
            int fill = (int) Math.round((width - 4) * progress);
            if (fill > 0) {
                g.fill(getX() + 2, getY() + 2, getX() + 2 + fill, getY() + height - 2, (rune & 0x00FFFFFF) | 0x66000000);
            }

            // The sigil turns faster and grows brighter as the hold fills.
            double face = (System.nanoTime() / 1e9) * (0.3 + progress * 2.4);
            int seal_alpha = (int) (60 + 170 * progress);
            ArcanaDraw.seal(g, getX() + width / 2, getY() + height / 2, height / 2 - 2,
                    (rune & 0x00FFFFFF) | (seal_alpha << 24), face);

            Component label = !active ? Component.translatable("arcana.screen.rebirth.seal.not_yet")
                    : progress <= 0 ? getMessage()
                    : progress >= 1
                    ? Component.translatable("arcana.screen.rebirth.seal.let_go")
                    : Component.translatable("arcana.screen.rebirth.seal.letting_go",
                            String.valueOf((int) (progress * 100)));
            g.drawCenteredString(font, label, getX() + width / 2, getY() + (height - 8) / 2,
                    active ? 0xFFE4DDD3 : 0xFF716B7C);

            // Only sets the flag. render() checks it after super.render has drawn every widget, so
            // the screen is switched outside this widget's own draw.
            if (progress >= 1) {
                // Not here. Leaving a screen inside its own draw is undefined.
                completing = true;
            }
        }

        private boolean down() {
            Window window = Minecraft.getInstance().getWindow();
            return GLFW.glfwGetMouseButton(window.getWindow(), GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        }

        @Override
        public void playDownSound(SoundManager sounds) {
            ArcanaAudio.ui("slot_select");
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
