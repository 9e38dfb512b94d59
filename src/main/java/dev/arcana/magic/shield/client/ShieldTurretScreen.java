/*
 * Shows a shield turret's three stat upgrades, its evolve step and its fuel use, and sends the
 * player's purchases through ShieldTurretContent.upgrade. The block entity at pos is looked up
 * again on every use and never cached. init builds the buttons from the turret's current levels
 * and form and records them in shown. tick compares that record with the live turret and rebuilds
 * the widgets when they differ, so labels, tooltips and disabled states follow purchases without
 * reopening the screen.
 */
package dev.arcana.magic.shield.client;

import dev.arcana.magic.client.ArcanaAudio;
import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.shield.ShieldTurretBlockEntity;
import dev.arcana.magic.shield.ShieldTurretContent;
import dev.arcana.magic.shield.ShieldTurrets;
import dev.arcana.text.ArcanaText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * The turret's upgrade screen: three bought stats, the form to evolve, and the fuel
 * the current form uses.
 *
 * <p>It reads the turret's block entity at {@code pos} directly and closes once the
 * turret is gone or the player walks more than ten blocks away.
 */
public final class ShieldTurretScreen extends Screen {
    /**
     * Vertical spacing between stat rows. init places the buttons at y + 52 + stat * ROW and
     * render draws the row text at y + 50 + stat * ROW, so the two stay aligned only while both
     * use this constant.
     */
    private static final int ROW = 32;

    private final BlockPos pos;
    /** Screen-space bounds of the open panel, set in init. */
    private int x, y, w, h;
    /** The turret state the widgets were built from; a change rebuilds them. */
    private String shown = "";

    /**
     * Package-private, so it is opened from within this package; the open sound plays as soon as
     * the screen is constructed.
     */
    ShieldTurretScreen(BlockPos pos) {
        super(Component.translatable("arcana.screen.shield_turret.title"));
        this.pos = pos;
        ArcanaAudio.ui("menu_open");
    }

    /**
     * Returning false keeps a singleplayer world running while the panel is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        ArcanaAudio.ui("menu_close");
        super.onClose();
    }

    /**
     * Left empty so the default background is not drawn; render paints its own full-screen tint
     * instead.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
    }

    /**
     * Returns null when there is no client level or the block at pos is no longer a turret; every
     * caller treats null as the turret being gone.
     */
    private ShieldTurretBlockEntity turret() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.level.getBlockEntity(pos) instanceof ShieldTurretBlockEntity t ? t : null;
    }

    /**
     * Packs the three stat levels and the form into one string, for example levels 2, 0 and 5 with
     * form 1 give "2,0,5,1".
     */
    private static String signature(ShieldTurretBlockEntity t) {
        return t.level(0) + "," + t.level(1) + "," + t.level(2) + "," + t.form();
    }

    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        ShieldTurretBlockEntity t = turret();
        // The 100.0 is 10 blocks squared, compared against the squared distance to the block
        // centre; a missing turret closes the screen on the next tick.
        if (t == null || mc.player == null || mc.player.distanceToSqr(pos.getCenter()) > 100.0) {
            onClose();
            return;
        }
        // rebuildWidgets clears the widgets and runs init again, which also stores the new
        // signature in shown.
        if (!signature(t).equals(shown)) rebuildWidgets();
    }

    @Override
    protected void init() {
        // The panel is at most 300 by 228 and shrinks to keep a 12-pixel margin on small windows;
        // a 280-wide window gives w = 256 and x = 12.
        w = Math.min(300, width - 24);
        h = Math.min(228, height - 24);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // Added before the turret check so the screen can still be closed while the turret is
        // missing.
        addRenderableWidget(new ArcanaButton("close", "X", x + w - 26, y + 8, 18, 18, "", () -> false, this::onClose));

        ShieldTurretBlockEntity t = turret();
        if (t == null) return;
        shown = signature(t);
        int bw = 74;
        for (int stat = 0; stat < 3; stat++) {
            int level = t.level(stat);
            // Copied because the lambda below cannot capture the loop variable stat, which changes
            // on each pass.
            int kind = stat;
            // Level 5 is the cap: the button shows the highest label, is disabled and gets no
            // tooltip, matching the five pips drawn in render.
            boolean top = level >= 5;
            // The click sends the level seen when the widgets were built; once the turret changes,
            // the rebuild refreshes this value.
            ArcanaButton b = addRenderableWidget(new ArcanaButton("turret.upgrade." + stat,
                    Component.translatable(top ? "arcana.screen.shield_turret.highest" : "arcana.screen.shield_turret.upgrade"),
                    x + w - 12 - bw, y + 52 + stat * ROW, bw, 18, "", () -> false,
                    () -> ShieldTurretContent.upgrade(pos, kind, level)));
            b.active = !top;
            if (!top) b.setTooltip(Tooltip.create(Component.translatable("arcana.screen.shield_turret.tip",
                    cost(ShieldTurrets.statMagicule(level), ShieldTurrets.statCrystals(level)), next(stat, level))));
        }

        // The evolve button sits below the stat rows, set apart from them.
        int form = t.form();
        // Form 2 is the last; forms run 0 to 2, and willFire and brief map any other value to the
        // seeker keys.
        boolean last = form >= 2;
        // For example y + 52 + 96 + 10 = y + 158, ten pixels below where a fourth stat row would
        // start.
        int fy = y + 52 + 3 * ROW + 10;
        ArcanaButton f = addRenderableWidget(new ArcanaButton("turret.form",
                Component.translatable(last ? "arcana.screen.shield_turret.last_form" : "arcana.screen.shield_turret.evolve"),
                x + w - 12 - bw, fy, bw, 18, "", () -> false, () -> ShieldTurretContent.upgrade(pos, 3, form)));
        f.active = !last;
        // The tooltip describes the form being bought (form + 1), not the current one.
        if (!last) f.setTooltip(Tooltip.create(Component.translatable("arcana.screen.shield_turret.tip",
                cost(ShieldTurrets.formMagicule(form), ShieldTurrets.formCrystals(form)),
                willFire(form + 1))));
    }

    /**
     * Uses the plural key, with the crystal count first, only when crystals are needed; otherwise
     * it shows the magicule cost alone.
     */
    private static Component cost(int magicule, int crystals) {
        return crystals > 0
                ? ArcanaText.plural("arcana.screen.shield_turret.cost_crystals", crystals, magicule)
                : Component.translatable("arcana.screen.shield_turret.cost", magicule);
    }

    private static Component willFire(int form) {
        return Component.translatable(switch (form) {
            case 1 -> "arcana.screen.shield_turret.will_fire.lance";
            case 2 -> "arcana.screen.shield_turret.will_fire.ray";
            default -> "arcana.screen.shield_turret.will_fire.seeker";
        });
    }

    private static Component brief(int form) {
        return Component.translatable(switch (form) {
            case 1 -> "arcana.screen.shield_turret.brief.lance";
            case 2 -> "arcana.screen.shield_turret.brief.ray";
            default -> "arcana.screen.shield_turret.brief.seeker";
        });
    }

    /**
     * Range is truncated to whole blocks, and damage also depends on the form. Speed is 20.0
     * divided by the interval, so an interval of 10 shows 2.0.
     */
    private static Component value(int stat, int level, int form) {
        return switch (stat) {
            case 0 -> Component.translatable("arcana.screen.shield_turret.range", (int) ShieldTurrets.range(level));
            case 1 -> Component.translatable("arcana.screen.shield_turret.damage", ArcanaText.dec(ShieldTurrets.damage(level, form), 1));
            default -> Component.translatable("arcana.screen.shield_turret.speed", ArcanaText.dec(20.0 / ShieldTurrets.interval(level), 1));
        };
    }

    private Component next(int stat, int level) {
        ShieldTurretBlockEntity t = turret();
        // Reads the turret again for its form and uses form 0 if the turret is gone.
        return Component.translatable("arcana.screen.shield_turret.next", value(stat, level + 1, t == null ? 0 : t.form()));
    }

    /**
     * Returns the text unchanged when it fits. Otherwise it cuts the text to the width minus the
     * ellipsis, trims trailing spaces and appends "...". The local shown hides the field of the
     * same name.
     */
    private static String fitted(Component value, int width) {
        Font font = Minecraft.getInstance().font;
        String shown = value.getString();
        if (font.width(shown) <= width) return shown;
        return ArcanaDraw.fit(shown, width - font.width("...")).stripTrailing() + "...";
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        g.fill(0, 0, width, height, 0xA8090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        ShieldTurretBlockEntity t = turret();
        int left = x + 14;
        int text = w - 28;
        ArcanaDraw.text(g, Component.translatable("arcana.screen.shield_turret.title"), left, y + 12, 0xFF8FD8FF);
        // With no turret only the title and the close button are drawn.
        if (t == null) {
            super.render(g, mouseX, mouseY, partial);
            return;
        }
        Component state = Component.translatable(t.awake() ? "arcana.screen.shield_turret.watching" : "arcana.screen.shield_turret.resting",
                ArcanaText.user(t.ownerName()));
        ArcanaDraw.small(g, fitted(state, text - 20), left, y + 26, t.awake() ? 0xFF99929F : 0xFFDBC18A);
        g.fill(left, y + 40, x + w - 14, y + 41, 0xFF38303F);

        int form = t.form();
        for (int stat = 0; stat < 3; stat++) {
            int ry = y + 50 + stat * ROW;
            int level = t.level(stat);
            ArcanaDraw.text(g, ShieldTurrets.statText(stat), left, ry, 0xFFDBC18A);
            ArcanaDraw.small(g, fitted(value(stat, level, form), 120), left + 52, ry, 0xFFE4DDD3);
            // Five framed pips, one per bought level.
            for (int i = 0; i < 5; i++) {
                // Each pip is 9 by 5 pixels, 12 apart, with a one-pixel dark frame; it is lit when
                // i < level.
                int px = left + i * 12;
                int py = ry + 13;
                g.fill(px, py, px + 9, py + 5, 0xFF100D18);
                g.fill(px + 1, py + 1, px + 8, py + 4, i < level ? 0xFF8FD8FF : 0xFF2A2638);
            }
            // At the cap the price line is left out.
            if (level < 5) {
                int crystals = ShieldTurrets.statCrystals(level);
                Component price = crystals > 0
                        ? ArcanaText.plural("arcana.screen.shield_turret.stat_cost_crystals", crystals, ShieldTurrets.statMagicule(level))
                        : Component.translatable("arcana.screen.shield_turret.stat_cost", ShieldTurrets.statMagicule(level));
                // The width runs up to the button column; with w = 300 it is (x + 210) - (x + 80)
                // = 130 pixels.
                ArcanaDraw.small(g, fitted(price, x + w - 90 - (left + 66)), left + 66, ry + 12, 0xFF99929F);
            }
        }

        // Two pixels above the init value fy, matching the offset of the stat rows.
        int fy = y + 50 + 3 * ROW + 10;
        g.fill(left, fy - 8, x + w - 14, fy - 7, 0xFF38303F);
        ArcanaDraw.text(g, Component.translatable("arcana.screen.shield_turret.form"), left, fy, 0xFFDBC18A);
        ArcanaDraw.small(g, fitted(Component.translatable("arcana.screen.shield_turret.form_line", ShieldTurrets.formText(form), brief(form)), text - 120), left + 40, fy, 0xFFE4DDD3);
        // Before the last form, a second line names the next form and its cost.
        if (form < 2) {
            ArcanaDraw.small(g, fitted(Component.translatable("arcana.screen.shield_turret.next_form",
                    ShieldTurrets.formText(form + 1), ShieldTurrets.formMagicule(form), ShieldTurrets.formCrystals(form)), text - 90), left, fy + 13, 0xFF99929F);
        }
        // Fuel depends on the form and on the level of stat 1, and is anchored 40 pixels above the
        // panel's bottom edge.
        ArcanaDraw.wrap(g, Component.translatable("arcana.screen.shield_turret.fuel", ArcanaText.dec(ShieldTurrets.fuel(form, t.level(1)), 1)),
                left, y + h - 40, text, 0xFF99929F, 3);
        // Widgets are drawn last so they sit above the panel art.
        super.render(g, mouseX, mouseY, partial);
    }
}
