/*
 * Draws the magic HUD each frame from MagicClient state: wand label, spell slot columns, magicule
 * reserve bar, stacked panels below them, cast or smelting progress at the top centre, and a
 * notice box at the top right. Each element is wrapped in a HudLayout.at block and only draws when
 * that block reports it shown. In-flow elements chain downward through a running y value. The
 * static barTop and barRight values are published for other code in the package. Nothing is drawn,
 * and those statics keep their last values, when there is no player, the GUI is hidden, a screen
 * blocks the HUD, state is empty, or a cinematic runs.
 */
package dev.arcana.magic.client;

import dev.arcana.magic.antimagic.client.AntiMagicClient;
import dev.arcana.magic.arts.client.god.UltraInstinctHud;
import dev.arcana.magic.arts.client.newspells.ConcordClient;
import dev.arcana.magic.client.hud.HudElements;
import dev.arcana.magic.client.hud.HudLayout;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.client.AuraHud;
import dev.arcana.magic.progression.SpellTypes;
import dev.arcana.magic.rebirth.client.RebirthHud;
import dev.arcana.text.ArcanaText;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class ArcanaHud {
    /**
     * Top of the magicule bar and its right edge. {@code barRight} is 0 when the bar
     * is out of the layout flow.
     */
    static int barTop = -1;
    static int barRight = 0;

    /** Translated rank name for a rank label, or the label itself when no rank matches. */
    private static Component rankNamed(String label) {
        for (MagicCatalog.Rank rank : MagicCatalog.Rank.values()) {
            if (rank.label().equals(label)) {
                return ArcanaText.rank(rank);
            }
        }
        return Component.literal(label);
    }

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        MagicClient data = MagicClient.INSTANCE;
        if (mc.player == null || mc.options.hideGui || HudLayout.screenBlocks() || data.state().isEmpty() || ConcordClient.cinematicActive()) {
            return;
        }
        int h = g.guiHeight();
        int w = g.guiWidth();
        // Centres a 194 px block vertically, raised by 6 and never above 8; at height 240 this
        // gives 17.
        int y = Math.max(8, (h - 194) / 2 - 6);
        var slots = data.bar();
        // Counts occupied slots per column before drawing: the first six in column 0 and the rest
        // in column 1. Slots beyond the bar list count as the empty id.
        var rows = new int[]{0, 0};
        for (int i = 0; i < ArcanaKeys.SLOTS.length; i++) {
            if (data.spell(i < slots.size() ? slots.get(i) : "") != null) {
                rows[i >= 6 ? 1 : 0]++;
            }
        }
        // The box is 136 px wide if the second column holds any spell, otherwise 67. Its height is
        // 8 plus 27 per row of the taller column, with at least one row; rows {4, 2} give 116.
        try (var col = HudLayout.at(g, HudElements.SPELL_SLOTS, 0, y - 10, rows[1] > 0 ? 136 : 67, 8 + Math.max(1, Math.max(rows[0], rows[1])) * 27)) {
            var wand = data.wand();
            var wandColor = 0xFFB29AE8;
            if (wand != null) {
                // The rank text must be an exact Rank constant name, or valueOf throws.
                var rank = MagicCatalog.Rank.valueOf(wand.get("rank").getAsString());
                wandColor = 0xFF000000 | SpellTypes.color(rank);
                var staff = "staff".equals(wand.get("kind").getAsString());
                var rankName = ArcanaText.rank(rank);
                // When the wand is not wielded, the line names the rank it needs and is drawn in
                // the warning colour.
                Component wandLine = data.wielding()
                        ? Component.translatable(staff ? "arcana.hud.wand.staff" : "arcana.hud.wand.wand", rankName)
                        : Component.translatable(staff ? "arcana.hud.wand.staff_needs" : "arcana.hud.wand.wand_needs", rankName, rankNamed(wand.get("needs").getAsString()));
                try (var hud = HudLayout.at(g, HudElements.WAND_LABEL, 7, Math.max(0, y - 10), mc.font.width(wandLine), 9)) {
                    if (hud.shown()) {
                        ArcanaDraw.small(g, wandLine, 7, Math.max(0, y - 10), data.wielding() ? wandColor : 0xFFD58996);
                    }
                }
            }
            var shown = new int[]{0, 0};
            // Row counts are still used below when the column is hidden, because the bar position
            // depends on them.
            if (col.shown()) {
                for (int i = 0; i < ArcanaKeys.SLOTS.length; i++) {
                    var selected = i == data.selected();
                    var extra = i >= 6;
                    var id = i < slots.size() ? slots.get(i) : "";
                    var spell = data.spell(id);
                    if (spell != null) {
                        var left = extra ? 76 : 7;
                        // Each column has its own counter, so empty slots leave no gaps; each
                        // spell takes 27 px, a 25 px frame plus 2 px.
                        var top = y + shown[extra ? 1 : 0]++ * 27;
                        var accent = extra ? 0xFF6DBDFF : data.wielding() ? wandColor : 0xFFB29AE8;
                        ArcanaDraw.frame(g, left, top, 60, 25, extra ? 0xE6101D2C : 0xE6100E19, selected ? extra ? accent : 0xFF6E5A43 : extra ? 0xFF2B4A63 : 0xFF26212E);
                        if (spell != null) {
                            ArcanaDraw.icon(g, spell.icon(), left + 2, top + 1, 24, selected ? accent : 0xFFE4DDD3);
                            // Practice meter strip to the left of the frame.
                            g.fill(left - 7, top, left - 1, top + 25, extra ? 0xE6101D2C : 0xE6100E19);
                            g.fill(left - 6, top + 1, left - 2, top + 24, extra ? 0xFF24415C : 0xFF302A40);
                            // A tier above 0 shows a full meter; otherwise it shows the progress
                            // fraction.
                            var practice = data.mastery(id, "tier") > 0 ? 1D : data.mastery(id, "progress");
                            // The fraction is clamped to 0..1 and rounded up over 23 px; a
                            // progress of 0.5 fills 12 px.
                            var fill = (int) Math.ceil(23 * Math.clamp(practice, 0, 1));
                            if (fill > 0) {
                                g.fill(left - 6, top + 24 - fill, left - 2, top + 24, data.masteryColor(id));
                            }
                            // Small accent square marking spells listed as passives, arrow
                            // enchantments or toggles.
                            if (data.has("passives", id) || data.has("arrowEnchantments", id) || data.has("toggles", id)) {
                                g.fill(left + 21, top + 16, left + 24, top + 19, accent);
                            }
                            if (data.cooldown(id) > 0 && !spell.repeatWhileHeld()) {
                                g.fill(left + 14, top + 13, left + 27, top + 24, 0xEB100D18);
                                // Cooldown ticks shown as whole seconds rounded up: 25 ticks show
                                // 2.
                                ArcanaDraw.text(g, "" + (int) Math.ceil(data.cooldown(id) / 20D), left + 16, top + 14, 0xFFE4DDD3);
                            }
                        }
                        // The key label is trimmed to 26 px, and an unbound key shows a dash.
                        ArcanaDraw.small(g, ArcanaKeys.SLOTS[i].isUnbound() ? "-" : ArcanaDraw.fit(ArcanaKeys.label(ArcanaKeys.SLOTS[i]), 26), left + 30, top + 9, selected ? 0xFFE4DDD3 : 0xFF99929F);
                    }
                }
            }
            var overloaded = data.number("magicule") > data.number("maxMagicule");
            var reserveColor = overloaded ? 0xFFFF79BD : 0xFFB29AE8;
            var anti = AntiMagicClient.anti();
            // Under anti-magic the reserve text comes from AntiMagicClient instead of current and
            // maximum magicules.
            var reserve = anti ? AntiMagicClient.reserve() : (int) data.number("magicule") + " / " + (int) data.number("maxMagicule");
            // The bar is at least 60 px wide and widens to fit its text.
            var inner = Math.max(60, mc.font.width(reserve) + 2);
            // A bar wider than the first column also has to clear the second column.
            var right = 5 + inner + 6;
            // With inner 60, right is 71 and the bar sits under the first column only; with inner
            // 64, right is 75 and it sits under the taller column.
            var my = y + (right > 74 ? Math.max(rows[0], rows[1]) : rows[0]) * 27 + 4;
            barTop = my - 3;
            // Other code reads a zero right edge as the bar being out of the flow.
            barRight = HudLayout.inFlow(HudElements.MAGICULE_BAR) ? right : 0;
            try (var bar = HudLayout.at(g, HudElements.MAGICULE_BAR, 5, my - 3, inner + 6, 27)) {
                if (bar.shown()) {
                    if (anti) {
                        AntiMagicClient.drawReserve(g, 5, my, inner, reserve);
                    } else {
                        ArcanaDraw.frame(g, 5, my - 3, inner + 6, 27, 0xE6100E19, overloaded ? 0xFF8C345E : 0xFF26212E);
                        // The maximum is floored at 1 so a zero maximum does not divide by zero.
                        ArcanaDraw.bar(g, 8, my, inner, 4, data.number("magicule") / Math.max(1, data.number("maxMagicule")), reserveColor);
                        ArcanaDraw.text(g, reserve, 8, my + 8, overloaded ? reserveColor : 0xFFE4DDD3);
                    }
                }
            }
            // A bar out of the flow leaves no room for itself in the column below.
            var after = HudLayout.inFlow(HudElements.MAGICULE_BAR) ? my + 27 : my - 3;
            // Each panel takes the next free y and returns the y after itself, so they stack in
            // this order.
            var below = UltraInstinctHud.draw(g, data, 5, after);
            below = AuraHud.draw(g, data, 5, below);
            // Kept as the position before the mount and wild shape panels, for the rebirth cue.
            var afterAuras = below;
            if (data.flag("ridingWarden") || data.flag("ridingWither")) {
                var name = Component.translatable(data.flag("ridingWither") ? "arcana.hud.mount.wither_skull" : "arcana.hud.mount.sonic_boom");
                var cooldown = data.number(data.flag("ridingWither") ? "witherCooldown" : "sonicCooldown");
                // Cooldown ticks become seconds with one decimal in the root locale, so 30 ticks
                // show 1.5 with a dot separator.
                var boom = cooldown > 0
                        ? Component.translatable("arcana.hud.mount.cooldown", name, String.format(Locale.ROOT, "%.1f", cooldown / 20))
                        : Component.translatable("arcana.hud.mount.ready", ArcanaKeys.label(ArcanaKeys.SONIC), name);
                var bw = mc.font.width(boom) + 12;
                try (var mount = HudLayout.at(g, HudElements.MOUNT_ABILITY, 5, below, bw, 21)) {
                    if (mount.shown()) {
                        ArcanaDraw.frame(g, 5, below, bw, 21, 0xE6100E19, 0xFF38303F);
                        ArcanaDraw.text(g, boom, 11, below + 7, 0xFFE4DDD3);
                    }
                }
                // Advances 24 px, the 21 px box plus a gap, only when the mount panel is in the
                // flow.
                if (HudLayout.inFlow(HudElements.MOUNT_ABILITY)) {
                    below += 24;
                }
            }
            below = WildShapeClient.INSTANCE.hud(g, 5, below);
            RebirthHud.cue(g, data, my, right, afterAuras, below);
            // Records the column's final bottom for the layout.
            HudLayout.mark(HudElements.SPELL_SLOTS, below);
        }
        var smelting = SmeltClient.INSTANCE.local();
        var channeling = !data.text("channelSpell").isBlank();
        // Channeling takes priority over smelting when both are active.
        if (smelting != null || channeling) {
            try (var cast = HudLayout.at(g, HudElements.CAST_PROGRESS, (w - 104) / 2 - 8, 9, 120, 26)) {
                if (cast.shown()) {
                    if (smelting != null && !channeling) {
                        var bx = (w - 104) / 2;
                        var by = 14;
                        var done = String.valueOf(smelting.done());
                        var total = String.valueOf(smelting.total());
                        Component label = smelting.held()
                                ? Component.translatable("arcana.hud.cast.smelting_held", done, total, data.holdLabel())
                                : Component.translatable("arcana.hud.cast.smelting", done, total);
                        ArcanaDraw.frame(g, bx - 8, by - 5, 120, 26, 0xE9100D18, 0xFF38303F);
                        g.drawCenteredString(mc.font, label, w / 2, by, 0xFFE4DDD3);
                        // A zero total shows an empty bar instead of dividing by zero.
                        ArcanaDraw.bar(g, bx, by + 12, 104, 3, smelting.total() == 0 ? 0 : (double) smelting.done() / smelting.total(), 0xFFFF9A3C);
                    } else if (!data.text("channelSpell").isBlank()) {
                        var bx = (w - 104) / 2;
                        var by = 14;
                        var progress = data.number("channelProgress");
                        var held = !data.flag("channelAutomatic");
                        var ritual = data.flag("channelRitual");
                        // Ritual labels switch from summoning to rising at two thirds of the
                        // progress. Held casts use the held key variant with the hold key label.
                        var rising = progress >= 2D / 3D;
                        var key = ritual
                                ? rising
                                        ? held ? "arcana.hud.cast.rising_held" : "arcana.hud.cast.rising"
                                        : held ? "arcana.hud.cast.summoning_held" : "arcana.hud.cast.summoning"
                                : held ? "arcana.hud.cast.channeling_held" : "arcana.hud.cast.channeling";
                        Component label = held ? Component.translatable(key, data.holdLabel()) : Component.translatable(key);
                        ArcanaDraw.frame(g, bx - 8, by - 5, 120, 26, 0xE9100D18, 0xFF38303F);
                        g.drawCenteredString(mc.font, label, w / 2, by, 0xFFE4DDD3);
                        ArcanaDraw.bar(g, bx, by + 12, 104, 3, progress, 0xFFB29AE8);
                    }
                }
            }
        }
        // Shown until the notice tick passes and never while channeling. A LEARNED notice also
        // waits while a revelation or rebirth card is on screen.
        if (!channeling && data.noticeUntil > data.tick && !data.notice.isBlank() && !(data.noticeKind.equals("LEARNED") && (Revelations.showingCard() || RebirthHud.showingCard()))) {
            // Move down out of the smelting bar's way only when both elements sit at their defaults.
            var dodge = HudLayout.isDefault(HudElements.MAGIC_NOTICE) && HudLayout.isDefault(HudElements.CAST_PROGRESS) && HudLayout.shown(HudElements.CAST_PROGRESS);
            // At most 218 px wide or 90 px less than the screen, and right-aligned 10 px from the
            // edge.
            var bw = Math.min(218, w - 90);
            var bx = w - bw - 10;
            // Drops to y 40 only when dodging applies, smelting is active and the box reaches
            // within 60 px right of centre. At width 480, 247 is under 300, so it drops; at 640,
            // 407 is not under 380, so it stays at 8.
            var top = dodge && smelting != null && bx - 5 < w / 2 + 60 ? 40 : 8;
            var shownNotice = data.noticeShown();
            // Height follows the lines that will draw, at most two.
            var lines = Math.min(2, mc.font.split(shownNotice, bw).size());
            try (var notice = HudLayout.at(g, HudElements.MAGIC_NOTICE, bx - 5, top, bw + 10, lines * 11 + 9)) {
                if (notice.shown()) {
                    ArcanaDraw.frame(g, bx - 5, top, bw + 10, lines * 11 + 9, 0xEB100D18, 0xFF38303F);
                    // Error notices use the warning colour, and wrapping stops at two lines to
                    // match the box height.
                    ArcanaDraw.wrap(g, shownNotice, bx, top + 5, bw, data.noticeKind.equals("ERROR") ? 0xFFD58996 : 0xFFE4DDD3, 2);
                }
            }
        }
    }
}
