/*
 * Shows a page for one aura and reads that aura's entry from MagicClient's state on every render,
 * so the values follow the latest state without rebuilding widgets. The constructor keeps the
 * aura's activations in AuraRules.ACTIVATIONS order. init lays out one button per activation, a
 * "none" button and a back button, and the first two kinds send an AURA_ACTIVATION action through
 * MagicClient. render draws the level, progress, integrity, cap and notes, and enables each
 * activation button only once the level reaches it. Closing returns to the parent screen.
 */
package dev.arcana.magic.deflectingaura.client;

import com.google.gson.JsonObject;

import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.AuraRules;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The aura's own page. It shows the level, the aura's experience, its integrity,
 * what it stops, and lets the player choose one activation.
 */
public final
class AuraScreen extends Screen {

    private final Screen parent;
    private final String aura;
    private final List<ArcanaButton> choices = new ArrayList<>();
    /**
     * Index-aligned with choices: render pairs choices.get(i) with activations.get(i) to check the
     * unlock level.
     */
    private final List<AuraRules.Activation> activations;

    /**
     * Panel rectangle, computed in init and used by render for every drawn position.
     */
    private int x;
    private int y;
    private int w;
    private int h;

    public AuraScreen(Screen parent, String aura) {
        super(Component.translatable("arcana.screen.aura.title"));
        this.parent = parent;
        this.aura = aura;
        this.activations = AuraRules.ACTIVATIONS.stream()
                                                .filter(a -> a.aura().equals(aura)).toList();
    }

    @Override
    protected
    void init() {
        // The size is capped at 330 x 232 but keeps an 8 px margin on small windows; a width of
        // 300 gives w 284 and x 8.
        w = Math.min(330, width - 16);
        h = Math.min(232, height - 16);
        x = (width - w) / 2;
        y = (height - h) / 2;

        /** One button per activation of this aura. */
        choices.clear();
        // Buttons stack up from 40 px above the panel bottom on a 22 px pitch; with three
        // activations and h 232, top is y + 126. choices is cleared first because init can run
        // again, which would otherwise leave stale buttons in it.
        int top = y + h - 40 - activations.size() * 22;
        for (int i = 0; i < activations.size(); i++) {
            AuraRules.Activation a = activations.get(i);
            // The first lambda checks whether this id is the activation stored in the live entry;
            // the second sends this id for the aura.
            ArcanaButton button = addRenderableWidget(new ArcanaButton("aura.activation." + a.id(),
                    Component.translatable("arcana.screen.aura.activation",
                            activationText(a, false), ArcanaText.num(a.level())), x + 14, top + i * 22, w - 28, 20, "",
                    () -> a.id().equals(string(entry(), "activation")),
                    () -> MagicClient.INSTANCE.send(MagicPackets.Action.AURA_ACTIVATION, aura, 0, a.id())));
            button.setTooltip(Tooltip.create(Component.translatable("arcana.screen.aura.activation.tip",
                    activationText(a, false), activationText(a, true))));
            choices.add(button);
        }

        /** Clears the chosen activation. */
        ArcanaButton none = addRenderableWidget(new ArcanaButton("aura.activation.none",
                Component.translatable("arcana.screen.aura.none"), x + 14, y + h - 16 - 2, 70, 14, "",
                () -> string(entry(), "activation").isEmpty(),
                () -> MagicClient.INSTANCE.send(MagicPackets.Action.AURA_ACTIVATION, aura, 0, "")));
        none.setTooltip(Tooltip.create(Component.translatable("arcana.screen.aura.none.tip")));

        // The back button's check always returns false, and pressing it runs onClose.
        addRenderableWidget(new ArcanaButton("back", Component.translatable("arcana.screen.aura.back"), x + w - 82,
                y + 10, 70, 18, "", () -> false, this::onClose));
    }

    @Override
    public
    void onClose() {
        // Returns to the screen that opened this page instead of closing every screen.
        minecraft.setScreen(parent);
    }

    @Override
    public
    boolean isPauseScreen() {
        return false;
    }

    /**
     * Left empty so the default background is not drawn; render paints its own translucent fill
     * instead.
     */
    @Override
    public
    void renderBackground(GuiGraphics g, int mx, int my, float partial) {
    }

    @Override
    public
    void render(GuiGraphics g, int mx, int my, float partial) {
        // entry() never returns null, so any missing key reads as 0 or "" below.
        JsonObject e = entry();
        // level is floored at 1 and max at 1, which keeps the pool / max bar from dividing by
        // zero.
        int level = Math.max(1, number(e, "level"));
        int xp = number(e, "xp");
        // A negative "next" marks the highest level: the progress text switches and the bar is
        // drawn full.
        int next = number(e, "next");
        int pool = number(e, "pool");
        int max = Math.max(1, number(e, "max"));

        g.fill(0, 0, width, height, 0xA8090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);

        var spell = MagicClient.INSTANCE.spell(aura);
        String name = spell == null
                ? Component.translatable("arcana.screen.aura.unnamed").getString()
                : spell.name();
        ArcanaDraw.text(g, Component.translatable("arcana.screen.aura.heading",
                name.toUpperCase(Locale.ROOT)), x + 14, y + 14, -2375286);

        ArcanaDraw.text(g, Component.translatable("arcana.screen.aura.level",
                ArcanaText.num(level), ArcanaText.num(AuraRules.MAX_LEVEL)), x + 14, y + 34, -1778221);

        /** The aura's own experience toward the next level. */
        Component progress = next < 0
                ? Component.translatable("arcana.screen.aura.progress.highest", ArcanaText.num(xp))
                : Component.translatable("arcana.screen.aura.progress", ArcanaText.num(xp), ArcanaText.num(next));
        // Right-aligned by subtracting the text width from the panel's inner right edge at x + w -
        // 14.
        ArcanaDraw.text(g, progress, x + w - 14 - font.width(progress), y + 34,
                next < 0 ? -5072152 : -6712673);
        // With xp 30 and next 120 the bar fills 0.25; when next is 0 the divisor becomes 1.
        ArcanaDraw.bar(g, x + 14, y + 46, w - 28, 3, next < 0 ? 1.0 : (double) xp / Math.max(1, next),
                next < 0 ? -5072152 : -2375286);

        /** Integrity pool of this aura. */
        boolean weak = e.has("weak") && e.get("weak").getAsBoolean();
        ArcanaDraw.text(g,
                Component.translatable(weak ? "arcana.screen.aura.integrity.gone" : "arcana.screen.aura.integrity"),
                x + 14, y + 56, weak ? -2782826 : -1778221);
        String integrity = ArcanaText.num(pool) + " / " + ArcanaText.num(max);
        // A pool at or above max switches the number and bar colour, unless the aura is weak,
        // whose bar colour takes precedence.
        ArcanaDraw.text(g, integrity, x + w - 14 - font.width(integrity), y + 56,
                pool >= max ? -5072152 : -6712673);
        ArcanaDraw.bar(g, x + 14, y + 68, w - 28, 3, (double) pool / max,
                weak ? -2782826 : pool >= max ? -5072152 : -9545149);

        String cap = string(e, "cap");
        boolean deflecting = aura.equals("arcana:deflecting_aura");
        // An empty cap falls back to the ADVANCED rank's label.
        ArcanaDraw.text(g, Component.translatable("arcana.screen.aura.stops",
                rankText(cap.isEmpty() ? MagicCatalog.Rank.ADVANCED.label() : cap)), x + 14, y + 78, -6712673);

        ArcanaDraw.text(g, Component.translatable(weak ? "arcana.screen.aura.weak_note"
                        : deflecting ? "arcana.screen.aura.beams.deflecting" : "arcana.screen.aura.beams.absorbing"),
                x + 14, y + 90, weak ? -2782826 : -6712673);

        String picked = string(e, "activation");
        // A null result from AuraRules.activation shows the "none chosen" text in the muted
        // colour.
        AuraRules.Activation chosen = AuraRules.activation(picked);
        ArcanaDraw.text(g,
                chosen == null
                        ? Component.translatable("arcana.screen.aura.activation.none_chosen")
                        : Component.translatable("arcana.screen.aura.activation.chosen",
                                activationText(chosen, false)), x + 14, y + 104,
                chosen == null ? -6712673 : -2375286);

        /** Locked activations cannot be chosen before the aura reaches them. */
        for (int i = 0; i < choices.size(); i++) {
            // A button becomes active once the level is at least its activation's level and is
            // disabled again if the level drops.
            choices.get(i).active = level >= activations.get(i).level();
        }
        // Widgets are drawn after the panel so the buttons appear on top of it.
        super.render(g, mx, my, partial);
    }

    private
    JsonObject entry() {
        JsonObject state = MagicClient.INSTANCE.state();
        // A missing state or "auras" object yields a fresh empty object, so callers read defaults
        // instead of null.
        if (state == null || !state.has("auras") || !state.get("auras").isJsonObject())
            return new JsonObject();
        JsonObject all = state.getAsJsonObject("auras");
        return all.has(aura) && all.get(aura).isJsonObject() ? all.getAsJsonObject(aura) : new JsonObject();
    }

    private static
    int number(JsonObject e, String key) {
        // A value of the wrong type, such as a non-numeric string, throws inside Gson, is caught
        // and gives 0.
        try {
            return e.has(key) ? e.get(key).getAsInt() : 0;
        } catch (RuntimeException malformed) {
            return 0;
        }
    }

    private static
    String string(JsonObject e, String key) {
        try {
            // Failures give "", which the rest of the screen treats as no activation or no cap.
            return e.has(key) ? e.get(key).getAsString() : "";
        } catch (RuntimeException malformed) {
            return "";
        }
    }

    /** Shows the cap as its rank when it names one, else as plain text. */
    private static
    net.minecraft.network.chat.Component rankText(String rank) {
        // Each rank's label is compared in turn; with no match the raw text is shown as a literal.
        for (MagicCatalog.Rank r : MagicCatalog.Rank.values()) {
            if (r.label().equals(rank)) return ArcanaText.rank(r);
        }
        return net.minecraft.network.chat.Component.literal(rank);
    }

    /**
     * Known ids map to translation keys paired with the activation's own text through
     * ArcanaText.hooked, and any other id shows that text as a literal.
     */
    private static Component activationText(AuraRules.Activation a, boolean description) {
        String english = description ? a.description() : a.name();
        String key = switch (a.id()) {
            case "amplify" -> description
                    ? "arcana.aura.activation.amplify.description" : "arcana.aura.activation.amplify.name";
            case "siphon" -> description
                    ? "arcana.aura.activation.siphon.description" : "arcana.aura.activation.siphon.name";
            case "steal" -> description
                    ? "arcana.aura.activation.steal.description" : "arcana.aura.activation.steal.name";
            case "overflow" -> description
                    ? "arcana.aura.activation.overflow.description" : "arcana.aura.activation.overflow.name";
            case "return" -> description
                    ? "arcana.aura.activation.return.description" : "arcana.aura.activation.return.name";
            case "shatterback" -> description
                    ? "arcana.aura.activation.shatterback.description" : "arcana.aura.activation.shatterback.name";
            default -> null;
        };
        return key == null ? Component.literal(english) : ArcanaText.hooked(english, Component.translatable(key));
    }
}
