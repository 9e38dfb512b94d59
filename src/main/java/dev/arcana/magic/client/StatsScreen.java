/*
 * Draws four stat rows inside a centred book frame, each with its level, an effect line, a
 * progress bar and a raise button that sends a STAT action. init fixes the geometry and creates
 * one button per stat, kept in the raise map. render then rereads the client state every frame and
 * recomputes each row's level, cost, button state and tooltip. It also appends the spell bonuses
 * that SpellProtection reports. The hover tooltip is picked up during the row loop and drawn after
 * super.render, so it sits above the widgets.
 */
package dev.arcana.magic.client;

import com.google.gson.JsonObject;

import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.stats.StatBalance;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** The stat allocation screen: raise a stat for Insight, with tooltips explaining what each raise changes. */
public final class StatsScreen extends Screen {

    /**
     * Every Stat value needs an entry here, because render unboxes COLORS.get(stat) into an int
     * and a missing stat would throw.
     */
    private static final Map<StatBalance.Stat, Integer> COLORS = new EnumMap<>(Map.of(
            StatBalance.Stat.HEALTH, 0xFFE8707A,
            StatBalance.Stat.DEFENSE, 0xFFB4C4DC,
            StatBalance.Stat.DAMAGE, 0xFFB79CFF,
            StatBalance.Stat.SPEED, 0xFF86DCFF));
    private static final int GREEN = 0xFF8FDB8A;

    private final Screen parent;
    /**
     * Filled by init, then read by render, which resets each button's active flag, label and
     * tooltip on every frame.
     */
    private final Map<StatBalance.Stat, ArcanaButton> raise = new EnumMap<>(StatBalance.Stat.class);

    /**
     * Panel origin, size and per-row height, set in init and shared with render so that both place
     * row i at y + 40 + i * row.
     */
    private int x, y, w, h, row;

    public StatsScreen(Screen parent) {
        super(Component.translatable("arcana.screen.stats.title"));
        this.parent = parent;
    }

    /**
     * A missing "stats" object or key gives 0, and a stored value is clamped into 0..stat.max, so
     * a stored 12 with max 10 reads as 10.
     */
    private static int level(StatBalance.Stat stat) {
        JsonObject stats = MagicClient.INSTANCE.state().getAsJsonObject("stats");
        return stats != null && stats.has(stat.key)
                ? Math.clamp(stats.get(stat.key).getAsInt(), 0, stat.max) : 0;
    }

    @Override
    protected void init() {
        // The panel is at most 360 by 236 and keeps an 8 px margin on each side in smaller
        // windows.
        w = Math.min(360, width - 16);
        h = Math.min(236, height - 16);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // The four stat rows share the space between header and footer, at least 30 px each.
        row = Math.max(30, (h - 84) / 4);
        // init can run again, for example on a resize, and clearing keeps the map to the buttons
        // created in this pass.
        raise.clear();
        // Button width is at most 96 or a third of the panel; render recomputes the same value to
        // size the text column.
        int bw = Math.min(96, w / 3);
        for (int i = 0; i < StatBalance.Stat.values().length; i++) {
            StatBalance.Stat stat = StatBalance.Stat.values()[i];
            // With h = 236, row is (236 - 84) / 4 = 38, so the third row (i = 2) starts at y +
            // 116.
            int ry = y + 40 + i * row;
            // The button is centred vertically in its row by (row - 22) / 2. A click sends only
            // the stat key, and the shown level changes once the client state reports a new value.
            raise.put(stat, addRenderableWidget(new ArcanaButton("stat." + stat.key,
                    Component.translatable("arcana.screen.stats.raise"),
                    x + w - 14 - bw, ry + (row - 22) / 2, bw, 22, "", () -> false,
                    () -> MagicClient.INSTANCE.send(MagicPackets.Action.STAT, stat.key))));
        }
        addRenderableWidget(new ArcanaButton("back",
                Component.translatable("arcana.screen.stats.back"), x + w - 82, y + h - 34, 70, 24,
                "", () -> false, this::onClose));
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Left empty so that super.render, called after the frame and rows are drawn, doesn't paint a
     * background over them.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partialTick) {
        // The dim is drawn in render instead.
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        MagicClient data = MagicClient.INSTANCE;
        int insight = (int) data.number("knowledge");
        // The translucent dim covers the whole window and is drawn before everything else.
        g.fill(0, 0, width, height, 0xA8090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        ArcanaDraw.text(g, Component.translatable("arcana.screen.stats.heading"), x + 14, y + 14, 0xFFDBC18A);
        Component held = Component.translatable("arcana.screen.stats.insight", insight);
        ArcanaDraw.text(g, held, x + w - 14 - font.width(held), y + 14, 0xFFB29AE8);

        int bw = Math.min(96, w / 3);
        int textW = w - 28 - bw - 10;
        // Read once per frame and shared by every row. It is null when there is no player, and
        // then extras and details both return empty lists.
        SpellProtection.Summary live = minecraft.player == null ? null : SpellProtection.read(minecraft.player);
        List<Component> tip = List.of();
        for (int i = 0; i < StatBalance.Stat.values().length; i++) {
            StatBalance.Stat stat = StatBalance.Stat.values()[i];
            int level = level(stat);
            int ry = y + 40 + i * row;
            int color = COLORS.get(stat);
            boolean capped = level >= stat.max;
            // Cost of the next raise, based on the current level.
            int cost = StatBalance.cost(level);
            ArcanaDraw.text(g, stat.labelText(), x + 14, ry + 2, color);
            Component shown = capped
                    ? Component.translatable("arcana.screen.stats.level_highest", level)
                    : Component.literal(String.valueOf(level));
            ArcanaDraw.text(g, shown, x + 14 + textW - font.width(shown), ry + 2, 0xFFE4DDD3);
            // The effect line, followed by what running spells add on top of it, as far as it fits.
            List<Extra> extra = extras(stat, live);
            // Total width of the notes including their 6 px gaps. The effect text gets the
            // remaining width but never less than 40 px, so the loop below may cut notes.
            int extraW = extra.stream().mapToInt(e -> font.width(e.text()) + 6).sum();
            // At level 0 with no spell bonuses the row shows what one step would give, instead of
            // an empty effect.
            Component effect = level == 0 && extra.isEmpty()
                    ? Component.translatable("arcana.screen.stats.nothing_yet", StatBalance.stepText(stat))
                    : StatBalance.effectText(stat, level);
            String shownEffect = ArcanaDraw.fit(effect, Math.max(40, textW - extraW));
            ArcanaDraw.text(g, shownEffect, x + 14, ry + 14, 0xFF99929F);
            int ex = x + 14 + font.width(shownEffect) + 6;
            for (Extra part : extra) {
                // Stops at the first note that doesn't fit, so later notes are dropped even if
                // they are shorter.
                if (ex + font.width(part.text()) > x + 14 + textW) break; // no room left in the row
                ArcanaDraw.text(g, part.text(), ex, ry + 14, part.color());
                ex += font.width(part.text()) + 6;
            }
            // Hovering a row lists where its spell bonuses come from.
            if (mx >= x + 14 && mx < x + 14 + textW && my >= ry && my < ry + 30) tip = details(stat, live);
            // The fill is level / max, so level 3 of 10 fills 0.3 of the bar.
            ArcanaDraw.bar(g, x + 14, ry + 26, textW, 3, (double) level / stat.max, color);
            ArcanaButton button = raise.get(stat);
            // At the cap the button stays disabled and its tooltip explains that the stat is at
            // its highest.
            if (capped) {
                button.active = false;
                button.setMessage(Component.translatable("arcana.screen.stats.highest"));
                button.setTooltip(Tooltip.create(withNote(
                        Component.translatable("arcana.screen.stats.highest.tip", stat.labelText()), stat)));
            } else {
                // Enabled only when Insight covers the cost; with 4 Insight and a cost of 5 it is
                // disabled and the tooltip gains a line showing what the player has.
                button.active = insight >= cost;
                button.setMessage(Component.translatable("arcana.screen.stats.raise_cost", cost));
                MutableComponent statTip = Component.translatable("arcana.screen.stats.raise.tip",
                        stat.labelText(), level + 1, cost, StatBalance.stepText(stat))
                        .append("\n").append(Component.translatable("arcana.screen.stats.raise.tip.then",
                                StatBalance.effectText(stat, level + 1)));
                // withNote appends to statTip in place, so its return value isn't needed here.
                withNote(statTip, stat);
                if (insight < cost) statTip.append("\n").append(
                        Component.translatable("arcana.screen.stats.you_have", insight));
                button.setTooltip(Tooltip.create(statTip));
            }
        }
        // The footer appears only when the panel is at least 220 px tall, leaving room below the
        // last row.
        if (h >= 220) ArcanaDraw.text(g, ArcanaDraw.fit(Component.translatable("arcana.screen.stats.footer"), w - 110),
                x + 14, y + h - 26, 0xFF99929F);

        super.render(g, mx, my, partialTick);
        // Drawn after super.render so the hover list overlays the buttons.
        if (!tip.isEmpty()) g.renderComponentTooltip(font, tip, mx, my);
    }

    private record Extra(Component text, int color) {}

    /** Short notes on what running spells add on top of a row, shown after its effect line. */
    private static List<Extra> extras(StatBalance.Stat stat, SpellProtection.Summary p) {
        // Empty when no summary exists, and also for rows other than Defense and Health.
        ArrayList<Extra> out = new ArrayList<>();
        if (p == null) return out;
        switch (stat) {
            case DEFENSE -> {
                // A positive armor bonus is shown in green and a negative one in the red shade.
                if (p.armor() != 0) out.add(new Extra(Component.translatable("arcana.screen.stats.extra.bonus",
                        SpellProtection.signed(p.armor())), p.armor() > 0 ? GREEN : 0xFFD58996));
                // cut is the combined fraction removed; 0.36 is shown as 36.
                if (p.cut() > 0) out.add(new Extra(Component.translatable("arcana.screen.stats.extra.protection",
                        Math.round(p.cut() * 100)), GREEN));
                // Situational protections are only counted here; details lists them one by one.
                if (!p.situational().isEmpty()) out.add(new Extra(Component.translatable("arcana.screen.stats.extra.more",
                        p.situational().size()), GREEN));
            }
            case HEALTH -> {
                if (p.hearts() != 0) out.add(new Extra(Component.translatable("arcana.screen.stats.extra.bonus",
                        SpellProtection.signed(p.hearts())), p.hearts() > 0 ? GREEN : 0xFFD58996));
                if (p.absorption() > 0) out.add(new Extra(Component.translatable("arcana.screen.stats.extra.absorption",
                        SpellProtection.number(p.absorption())), GREEN));
            }
            default -> {}
        }
        return out;
    }

    /** Tooltip lines naming each source of a row's spell bonus, or nothing when nothing is running. */
    private static List<Component> details(StatBalance.Stat stat, SpellProtection.Summary p) {
        if (p == null) return List.of();
        // Situational protections are only listed under Defense.
        List<SpellProtection.Part> flat = stat == StatBalance.Stat.DEFENSE ? p.defense()
                : stat == StatBalance.Stat.HEALTH ? p.health() : List.of();
        // Only the Defense row gets the situational section.
        List<SpellProtection.Part> names = stat == StatBalance.Stat.DEFENSE ? p.situational() : List.of();
        if (flat.isEmpty() && names.isEmpty()) return List.of();
        ArrayList<Component> lines = new ArrayList<>();
        lines.add(Component.translatable(stat == StatBalance.Stat.DEFENSE
                        ? "arcana.screen.stats.details.defense" : "arcana.screen.stats.details.health")
                .withColor(0xFFDBC18A));
        for (SpellProtection.Part part : flat) lines.add(line(part));
        // The combined line appears only when two or more reductions were merged, since with one
        // it would repeat that part. Example: 20% and 20% give 1 - 0.8 * 0.8 = 0.36, shown as 36.
        if (p.cuts() > 1 && stat == StatBalance.Stat.DEFENSE) lines.add(
                Component.translatable("arcana.screen.stats.details.together", Math.round(p.cut() * 100))
                        .withColor(GREEN));
        if (!names.isEmpty()) {
            lines.add(Component.translatable("arcana.screen.stats.details.situational").withColor(0xFF99929F));
            for (SpellProtection.Part part : names) lines.add(line(part));
        }
        return lines;
    }

    private static Component line(SpellProtection.Part part) {
        MutableComponent gives = part.gives().copy().withColor(GREEN);
        // Parts with a remaining time use the timed format, with the time in grey after the green
        // bonus.
        MutableComponent text = part.left() == null
                ? Component.translatable("arcana.screen.stats.part.line", part.source(), gives)
                : Component.translatable("arcana.screen.stats.part.line_timed", part.source(), gives,
                        Component.translatable("arcana.screen.stats.part.time", part.left()).withColor(0xFF99929F));
        return text.withColor(0xFFE4DDD3);
    }

    /**
     * Appends the stat's notes to the given tooltip and returns that same object, so it can be
     * used inline or called just for its effect.
     */
    private static MutableComponent withNote(MutableComponent tip, StatBalance.Stat stat) {
        switch (stat) {
            case DEFENSE -> tip.append("\n").append(Component.translatable("arcana.screen.stats.note.defense.spells"))
                    .append("\n").append(Component.translatable("arcana.screen.stats.note.defense.armor", 30));
            case SPEED -> tip.append("\n").append(Component.translatable("arcana.screen.stats.note.speed"));
            default -> {}
        }
        return tip;
    }
}
