/*
 * Draws a stacked HUD panel of integrity meters, one for each listed aura that the player has as a
 * passive and that has an object entry in the client state's "auras" object. draw runs the work
 * inside Guard.run under a label and returns the y where the next HUD element should start. meters
 * builds each label before measuring it, sizes the panel to the widest meter, and draws only when
 * the HudLayout scope is shown. It moves y down only when the element sits in the layout flow.
 */
package dev.arcana.magic.deflectingaura.client;

import com.google.gson.JsonObject;

import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.client.hud.HudElements;
import dev.arcana.magic.client.hud.HudLayout;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Integrity meters for the auras the player knows. */
public final class AuraHud {

    /**
     * Fixed list order is the top-to-bottom order of the meters, and only these two auras can ever
     * get a meter.
     */
    private static final List<String> AURAS =
            List.of("arcana:deflecting_aura", "arcana:absorbing_aura");

    private AuraHud() {
    }

    public static int draw(GuiGraphics g, MagicClient data, int x, int y) {
        // A one-element array lets the lambda write the result; it starts at y, so y is returned
        // if the lambda never assigns it.
        int[] next = {y};
        Guard.run("Aura integrity HUD", () -> next[0] = meters(g, data, x, y));
        return next[0];
    }

    private static int meters(GuiGraphics g, MagicClient data, int x, int y) {
        JsonObject state = data.state();
        // A missing or non-object "auras" value returns y unchanged, so nothing is drawn and no
        // space is taken.
        if (state == null || !state.has("auras") || !state.get("auras").isJsonObject()) return y;
        JsonObject auras = state.getAsJsonObject("auras");
        Font font = Minecraft.getInstance().font;

        /** Label + numbers are built before measuring so each meter is sized
         *  to its own words; the panel takes the widest one. */
        record Meter(int pool, int max, boolean weak, Component label, int inner) {
        }

        ArrayList<Meter> meters = new ArrayList<>();
        for (String aura : AURAS) {
            if (!data.has("passives", aura)) continue;
            if (!auras.has(aura) || !auras.get(aura).isJsonObject()) continue;
            JsonObject e = auras.getAsJsonObject(aura);
            int pool = e.has("pool") ? e.get("pool").getAsInt() : 0;
            // max is floored at 1 so the pool / max fill below never divides by zero; a missing
            // "max" also gives 1.
            int max = Math.max(1, e.has("max") ? e.get("max").getAsInt() : 1);
            boolean weak = e.has("weak") && e.get("weak").getAsBoolean();
            boolean absorbing = aura.equals("arcana:absorbing_aura");
            Component label = weak
                    ? Component.translatable(absorbing
                            ? "arcana.hud.aura.absorbing.weak" : "arcana.hud.aura.deflecting.weak")
                    : Component
                            .translatable(absorbing ? "arcana.hud.aura.absorbing" : "arcana.hud.aura.deflecting",
                                    ArcanaText.num(pool), ArcanaText.num(max));
            // Inner width is at least 60 px, otherwise the label width plus 2; a label 80 px wide
            // gives 82.
            int inner = Math.max(60, font.width(label) + 2);
            meters.add(new Meter(pool, max, weak, label, inner));
        }
        if (meters.isEmpty()) return y;

        int wide = 0;
        for (Meter m : meters) {
            // Adding 6 leaves 3 px of padding on each side, matching the x + 3 offset of the bar
            // and text.
            wide = Math.max(wide, m.inner + 6);
        }
        // Each meter is 21 px tall with a 2 px gap (pitch 23), less the trailing gap; two meters
        // give 44.
        try (HudLayout.Scope hud = HudLayout.at(g, HudElements.AURA_METERS, x, y, wide, meters.size() * 23 - 2)) {
            if (hud.shown()) {
                int top = y;
                for (Meter m : meters) {
                    // Each frame uses its own meter's width, so narrower meters are not stretched
                    // to the panel width.
                    ArcanaDraw.frame(g, x, top, m.inner + 6, 21, -435155431, m.weak ? -7588794 : -14278354);
                    ArcanaDraw.bar(g, x + 3, top + 3, m.inner, 3, (double) m.pool / m.max,
                            m.weak ? -2782826 : -6301441);
                    ArcanaDraw.text(g, m.label, x + 3, top + 10, m.weak ? -2782826 : -1778221);
                    top += 23;
                }
            }
        }
        // In flow, y moves 23 per meter including the trailing gap (two meters give y + 46);
        // otherwise the panel takes no space in the stack.
        return HudLayout.inFlow(HudElements.AURA_METERS) ? y + meters.size() * 23 : y;
    }
}
