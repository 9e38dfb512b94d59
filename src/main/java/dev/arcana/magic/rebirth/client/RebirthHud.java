package dev.arcana.magic.rebirth.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.client.hud.HudElements;
import dev.arcana.magic.client.hud.HudLayout;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.rebirth.RebirthBeat;
import dev.arcana.magic.rebirth.RebirthPackets;
import dev.arcana.magic.rebirth.RebirthUi;
import dev.arcana.magic.server.WildShape;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.GuardClient;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The client side of the Rebirth ceremony: the veils and flashes drawn over the world for each beat,
 * the counted-down insight, the Roman cycle number, and the reward cards that follow it. Outside the
 * ceremony a small rune cue on the HUD marks a player who holds a Rebirth tier.
 * <p>
 * While the hollow grips, {@link #hide} strips the vanilla HUD layers and the quick-slot strip.
 * {@link #clear} drops every queued card and resets the ceremony state.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class RebirthHud {
    private static final String FEATURE = "Rebirth (HUD)";

    private static final int GOLD = 0xFFD9A8, PALE_GOLD = 0xFFF2D6, WHITE = 0xFFFFFF;
    private static final int ASH = 0xB9B0C4, MUTED = 0x8E8699;
    /** How long a card holds before it fades, counted from its step onto the stage. */
    private static final long CARD_HOLD = 4200L, CARD_EXIT = 500L;

    /** Layers the hollow strips away: health, food, air, armour, the exp bar and level, the hotbar,
     *  the held-item name, the vehicle health, the jump meter, the crosshair and our quick-slot strip. */
    private static final Set<ResourceLocation> HIDDEN = Set.of(
            VanillaGuiLayers.PLAYER_HEALTH,
            VanillaGuiLayers.FOOD_LEVEL,
            VanillaGuiLayers.AIR_LEVEL,
            VanillaGuiLayers.ARMOR_LEVEL,
            VanillaGuiLayers.EXPERIENCE_BAR,
            VanillaGuiLayers.EXPERIENCE_LEVEL,
            VanillaGuiLayers.HOTBAR,
            VanillaGuiLayers.SELECTED_ITEM_NAME,
            VanillaGuiLayers.VEHICLE_HEALTH,
            VanillaGuiLayers.JUMP_METER,
            VanillaGuiLayers.CROSSHAIR,
            ResourceLocation.fromNamespaceAndPath("arcana", "quick_slots"));

    /** One reward card, queued by {@link #reveal} and shown once it steps onto the stage. */
    private static final class Card {
        /** 0 skill, 1 spell, 2 rebirth awaits, 3 transcendence awaits — palette and sound follow it. */
        final int kind;
        final Component label, name, detail;
        final String icon;
        /** Won't show during the ceremony until the naming beat has begun. */
        final boolean awaitNaming;
        long start = -1L, exitAt;
        boolean flashed;

        Card(int kind, Component label, Component name, Component detail, String icon, boolean awaitNaming) {
            this.kind = kind;
            this.label = label;
            this.name = name;
            this.detail = detail;
            this.icon = icon;
            this.awaitNaming = awaitNaming;
        }

        int colour() {
            return kind == 3 ? 0xE8ECF5 : kind == 2 ? PALE_GOLD : GOLD;
        }

        int pale() {
            return kind == 3 ? WHITE : PALE_GOLD;
        }
    }

    private static final ArrayDeque<Card> QUEUE = new ArrayDeque<>();
    private static Card card;

    private static long lastChime;
    /** When the counted-insight moment began (-1 until it begins). */
    private static long insightStart = -1L;
    /** The insight the count starts from. */
    private static int insightFrom;
    private static int chimes;
    private static int cardsShown;

    /** The highest rebirth count seen while the ceremony plays; the number the naming shows. */
    private static int namedCycle;

    private RebirthHud() {}

    /** A reward card is on the stage right now. */
    public static boolean showingCard() {
        return card != null && HudLayout.shown(HudElements.REBIRTH_CARD);
    }

    // ---- the rune cue: shown while the player holds a tier and no ceremony plays ----

    public static void cue(GuiGraphics g, MagicClient data, int y) {
        cue(g, data, y, 71);
    }

    public static void cue(GuiGraphics g, MagicClient data, int y, int right) {
        cue(g, data, y, right, y + 27, y + 27);
    }

    /** A small glowing badge under the HUD rows, pulsing in gold; <code>right</code> is the x where the
     *  slot row ends, <code>from</code> the top of the rows and <code>end</code> their measured bottom.
     *  If the badge would run past the bottom of the screen it shrinks to a lone rune beside the slots. */
    public static void cue(GuiGraphics g, MagicClient data, int y, int right, int from, int end) {
        GuardClient.draw(FEATURE, g.pose(), () -> {
            int tier = (int) RebirthClient.number("tier");
            if (tier <= 0) return;
            if (RebirthClient.ceremonial()) return; // the full picture is its own show
            // Below the riding health strips and the wild shape's bar.
            int below = 0;
            if (data.flag("ridingWarden") || data.flag("ridingWither")) below = 24;
            LocalPlayer me = Minecraft.getInstance().player;
            if (me != null && WildShape.shaped(me)) below = Math.max(below, 28);
            int top = Math.max(from + below, end) + 24;
            int height = g.guiHeight();
            // Tight when the badge's 15-pixel height would cross the 24-pixel bottom margin. The
            // badge then moves beside the slot row as a lone rune.
            boolean tight = top + 15 > height - 24;
            // Millisecond clock: the pulse period is 2π * 620, about 3.9 s, with the pulse
            // swinging between 0.1 and 1.0.
            long t = Util.getMillis();
            float pulse = 0.55f + 0.45f * Mth.sin(t / 620f);
            int accent = tier >= 2 ? mix(PALE_GOLD, WHITE, pulse) : mix(GOLD, PALE_GOLD, pulse);
            PoseStack pose = g.pose();
            // Slots past the sixth that hold a spell widen the slot row.
            boolean extra = false;
            // The slot list is scanned only in tight mode, where the rune's x depends on how wide
            // the slot row is.
            if (tight) {
                List<String> slots = data.list("slots");
                for (int i = 6; i < slots.size(); i++) {
                    if (data.spell(slots.get(i)) != null) {
                        extra = true;
                        break;
                    }
                }
            }
            // The lone rune sits at least 3 pixels right of the slot row, never left of 74 (144 if
            // a seventh or later slot holds a spell).
            int x = tight ? Math.max(extra ? 144 : 74, right + 3) : 5;
            int top0 = tight ? y - 3 : top;
            try (HudLayout.Scope hud = HudLayout.at(g, HudElements.REBIRTH_CUE, tight ? x - 10f : x,
                    tight ? top0 - 10f : top0, tight ? 33f : 66f, tight ? 33f : 15f)) {
                if (!hud.shown()) return;
                pose.pushPose();
                pose.translate(x, top0, 0);
                if (tight) {
                    sprite(g, "light_orb", -3f, -3f, 26f, 26f, accent, 0.35f * pulse, true);
                    spin(g, "sigil", 8f + 1.5f * pulse, t * 0.0009f, accent, 0.95f, true);
                } else {
                    ArcanaDraw.frame(g, 0, 0, 66, 15, 0xE6100E19, (int) (255f * (0.45f + 0.35f * pulse)) << 24 | accent);
                    pose.pushPose();
                    pose.translate(9f, 8f, 0f);
                    sprite(g, "light_orb", -9f, -9f, 18f, 18f, accent, 0.4f * pulse, true);
                    spin(g, "sigil", 5.5f, (t * 0.0009f), accent, 0.95f, true);
                    pose.popPose();
                    text(g, Component.translatable(tier >= 2 ? "arcana.hud.rebirth.cue.transcend" : "arcana.hud.rebirth.cue.rebirth"),
                            18, 4, accent, 0.6f + 0.4f * pulse);
                }
                pose.popPose();
            }
        });
    }

    // ---- the ceremony ----

    /** Resets the insight count outside the ceremony and records the cycle number inside it. */
    static void tick() {
        if (!RebirthClient.ceremonial()) {
            insightStart = -1L;
            chimes = 0;
            return;
        }
        int cycle = (int) RebirthClient.number("count");
        // The count only rises while the ceremony plays, so a lower value arriving mid-ceremony
        // does not lower the number the naming shows.
        if (cycle > namedCycle) namedCycle = cycle;
    }

    static void clear() {
        QUEUE.clear();
        card = null;
        insightStart = -1L;
        chimes = 0;
        namedCycle = 0;
    }

    // ---- the reward cards ----

    /**
     * A reveal arrived: queue a card for it — a "rebirth awaits" or "transcendence awaits" card with
     * its cost, or a card for a kept skill or spell. The queue is capped at six.
     */
    static void reveal(RebirthPackets.Reveal reveal) {
        Card next = switch (reveal.kind()) {
            case 2 -> new Card(2, Component.translatable("arcana.hud.rebirth.card.rebirth_awaits.label"),
                    Component.translatable("arcana.hud.rebirth.card.cost",
                            RebirthUi.count(50000.0), RebirthUi.count(50000.0)),
                    Component.translatable("arcana.hud.rebirth.card.rebirth_awaits.detail"), "soul_anchor", false);
            case 3 -> new Card(3, Component.translatable("arcana.hud.rebirth.card.transcendence_awaits.label"),
                    Component.translatable("arcana.hud.rebirth.card.cost",
                            RebirthUi.count(100000.0), RebirthUi.count(100000.0)),
                    Component.translatable("arcana.hud.rebirth.card.transcendence_awaits.detail"),
                    "star", false);
            default -> reward(reveal);
        };
        // Cards from reward() are never null, so the null check only guards the switch result.
        // Once six cards wait, later reveals are dropped rather than replacing older ones.
        if (next == null || QUEUE.size() >= 6) return;
        QUEUE.add(next);
    }

    private static Card reward(RebirthPackets.Reveal reveal) {
        boolean spell = reveal.kind() == 1;
        // Names and icons come from the English catalogue; an id it doesn't carry is shown prettified.
        MagicCatalog.Data catalog = MagicClient.INSTANCE.englishCatalog();
        String name = reveal.id(), icon = "star";
        Component described = null;
        if (spell) {
            MagicCatalog.Spell s = catalog.spells().stream()
                    .filter(x -> x.id().equals(reveal.id())).findFirst().orElse(null);
            if (s != null) { name = s.name(); icon = s.icon(); described = ArcanaText.spell(s); }
        } else {
            MagicCatalog.Skill s = catalog.skills().stream()
                    .filter(x -> x.id().equals(reveal.id())).findFirst().orElse(null);
            if (s != null) { name = s.name(); icon = s.icon(); described = ArcanaText.skill(s); }
        }
        // The prettified id is used both when the catalogue lacks the id and when a found entry's
        // name equals its own id.
        if (name.equals(reveal.id()) || described == null) {
            described = Component.literal(pretty(reveal.id()));
        }
        // Genesis has its own line beneath it; anything else says it is kept.
        Component detail = Component.translatable(
                "arcana:genesis".equals(reveal.id())
                        ? "arcana.hud.rebirth.card.unique.genesis"
                        : "arcana.hud.rebirth.card.unique.kept");
        return new Card(spell ? 1 : 0,
                Component.translatable(spell
                        ? "arcana.hud.rebirth.card.unique_spell.label"
                        : "arcana.hud.rebirth.card.unique_skill.label"),
                described, detail, icon, true);
    }

    // ---- the overlay ----

    @SubscribeEvent
    public static void layers(RegisterGuiLayersEvent event) {
        // Above every other layer; with a screen open the screen hook below draws instead.
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("arcana", "rebirth"), (g, d) -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.screen != null || mc.options.hideGui) return;
            GuardClient.draw(FEATURE, g.pose(), () -> draw(g, true));
        });
    }

    /** With a screen open the cards still show, drawn over the screen without the ceremony veil. */
    @SubscribeEvent
    public static void screen(ScreenEvent.Render.Post event) {
        GuiGraphics g = event.getGuiGraphics();
        GuardClient.draw(FEATURE, g.pose(), () -> {
            g.pose().pushPose();
            g.pose().translate(0f, 0f, 460f);
            draw(g, false);
            g.pose().popPose();
        });
    }

    /**
     * HIGH priority lets this cancel run ahead of normal-priority listeners on the same layer
     * event.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hide(RenderGuiLayerEvent.Pre event) {
        // Strip the HUD while the hollow grips hard.
        if (hollow() > 0.35f && HIDDEN.contains(event.getName())) event.setCanceled(true);
    }

    // ---- drawing ----

    /**
     * The hollow's grip, 0..1 — ramping in over the start of the emptiness beat and loosening before
     * its end. Zero outside that beat.
     */
    private static float hollow() {
        if (!RebirthClient.ceremonial() || RebirthClient.beat() != RebirthBeat.EMPTINESS) return 0f;
        RebirthClient.Show show = RebirthClient.local();
        double at = show == null ? 0.5 : show.within(RebirthClient.clock());
        // Grip ramps in over the first 18% of the beat and loosens over the last 22%, taking the
        // smaller of the two ramps, capped at 1. At 0.09 it is 0.5, at 0.5 it is 1, and at 0.89 it
        // is 0.5. With no local show it is taken from the midpoint, so it is at full grip.
        return (float) Math.min(1.0, Math.min(at / 0.18, (1.0 - at) / 0.22));
    }

    private static void draw(GuiGraphics g, boolean veil) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        long t = Util.getMillis();
        int width = g.guiWidth();
        int height = g.guiHeight();
        // The finally block restores colour and blend state even if a drawing step throws, so the
        // following HUD layers are not drawn tinted or additively.
        try {
            if (veil) ceremony(g, t, width, height);
            // The next card steps on once the current one has left and it is ready.
            if (card == null && !QUEUE.isEmpty() && ready(QUEUE.peek())) {
                card = QUEUE.poll();
                // The start time is stamped when the card steps on, not when it is queued, so hold
                // and fade always run from the moment it is first drawn.
                card.start = t;
                card.exitAt = t + CARD_HOLD;
                cardsShown++;
                opening(card);
            }
            // card() returns false once age passes the hold plus CARD_EXIT (4200 + 500 = 4700 ms).
            // Clearing here lets the next card step on in a later frame.
            if (card != null && !card(g, card, t, width, height)) card = null;
        } finally {
            // Leave no tint or blend state behind for the rest of the frame's HUD.
            g.setColor(1f, 1f, 1f, 1f);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    private static boolean ready(Card next) {
        if (next == null || !next.awaitNaming) return true;
        // During the ceremony a kept-gain card waits for the naming beat.
        return !RebirthClient.ceremonial() || RebirthClient.beat().ordinal() >= RebirthBeat.NAMING.ordinal();
    }

    // ---- the ceremony's full-screen beats ----

    private static void ceremony(GuiGraphics g, long t, int width, int height) {
        if (!RebirthClient.ceremonial()) return;
        RebirthBeat beat = RebirthClient.beat();
        RebirthClient.Show show = RebirthClient.local();
        double at = show == null ? 0.5 : show.within(RebirthClient.clock());
        boolean absolution = RebirthClient.localTier() >= 2;
        switch (beat) {
            case READING -> insight(g, t, width, height, at);
            case SHATTER -> {
                if (absolution) {
                    // The blackout rises between 0.45 and 0.57 of the beat and lifts linearly over
                    // the final 5% (0.95 to 1.0).
                    float w = (float) Math.min(1.0, Math.max(0.0, (at - 0.45) / 0.12))
                            * (at > 0.95 ? (float) Math.max(0.0, 1 - (at - 0.95) / 0.05) : 1f);
                    fill(g, width, height, 0x000000, w); // a blackout that lifts at the very end
                } else {
                    // The flash peaks at 0.35 and is gone once the distance reaches 1/22 (about
                    // 0.045), so it is lit only between about 0.305 and 0.395 of the beat.
                    fill(g, width, height, WHITE,                // a brief white flash
                            (float) Math.max(0.0, 1 - Math.abs(at - 0.35) * 22.0));
                }
            }
            case EMPTINESS -> {
                float grip = hollow();
                fill(g, width, height, absolution ? 0x000000 : 0x05040A, grip * (absolution ? 0.94f : 0.82f));
                // A faint orb pulsing in the middle of the dark.
                float rune = (float) Math.pow(Math.max(0, Math.sin(RebirthClient.clock() * 0.13)), 8);
                sprite(g, "light_orb", width / 2f - 90 * rune, height / 2f - 90 * rune, 180 * rune, 180 * rune,
                        0x6E5A8C, grip * rune * 0.35f, true);
            }
            case NAMING -> { // dawn light fading out over the start of the beat
                // The dawn light drops to zero by at = 1/2.2, about 0.45 of the beat.
                float dawn = (float) Math.max(0.0, 1 - at * 2.2);
                fill(g, width, height, absolution ? WHITE : PALE_GOLD, dawn * (absolution ? 0.95f : 0.6f));
            }
            case DESCENT -> named(g, width, height, at);
            default -> {
            }
        }
    }

    /** The counted insight: the remembered figure draining to zero over four seconds, with chimes. */
    private static void insight(GuiGraphics g, long t, int width, int height, double at) {
        // The start time and starting figure are taken only on the first frame of the beat. tick()
        // and clear() set insightStart back to -1 so the next ceremony starts fresh.
        if (insightStart < 0) {
            insightStart = t;
            insightFrom = RebirthClient.rememberedInsight();
            chimes = 0;
        }
        // Move runs 0..1 over the 4000 ms count. The shown value is insightFrom * (1 -
        // easeOut(move)), so it ends at 0. For example, with insightFrom 1200 and move 1, the
        // value is round(1200 * 0) = 0.
        float move = Mth.clamp((t - insightStart) / 4000f, 0f, 1f);
        int value = Math.round(insightFrom * (1f - (float) RebirthGeometry.easeOut(move)));
        // Fades in over a breath; once the count lands the figure holds briefly and fades.
        float au = Math.min(1f, (t - insightStart) / 400f) * (move >= 1f
                ? Math.max(0f, 1f - (t - insightStart - 4000L) / 900f) : 1f);
        if (au <= 0.01f) return;
        Font font = Minecraft.getInstance().font;
        String figure = String.format(Locale.ROOT, "%,d", Math.max(0, value));
        var pose = g.pose();
        pose.pushPose();
        pose.translate(width / 2f, height * 0.34f, 0f);
        sprite(g, "light_orb", -110f, -34f, 220f, 68f, GOLD, 0.16f * au, true);
        spin(g, "sigil", 22f + 6f * (1f - move), t * 0.0007f, GOLD, 0.35f * au, true);
        pose.pushPose();
        pose.scale(2.2f, 2.2f, 1f);
        text(g, figure, -font.width(figure) / 2f, -4f, mix(PALE_GOLD, 0x6E5A8C, move), au);
        pose.popPose();
        Component caption = Component.translatable("arcana.hud.rebirth.insight");
        text(g, caption, -font.width(caption) / 2f, 22f, MUTED, au * 0.8f);
        pose.popPose();
        // Up to five chimes fire, the n-th once move passes n * 0.19 (0, 0.19, 0.38, 0.57, 0.76).
        // Pitch rises 0.18 per chime, and a 90 ms gap stops two chimes from landing in the same
        // moment.
        if (chimes < 5 && move > chimes * 0.19f && t - lastChime > 90L) {
            sound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.1f + 0.18f * chimes++, 0.50f);
            lastChime = t;
        }
    }

    /** The naming: the cycle as a Roman number, with a "second life" or cycle line beneath it. */
    private static void named(GuiGraphics g, int width, int height, double at) {
        // The naming fades in smoothly over the first 30% of the beat and fades out linearly over
        // the last 30%. Between 0.3 and 0.7 it is at full strength.
        float au = (float) Math.min(RebirthGeometry.smooth(at / 0.3), Math.max(0.0, 1.0 - (at - 0.7) / 0.3));
        if (au <= 0.01f) return;
        Font font = Minecraft.getInstance().font;
        // Zero or a negative count is shown as I; roman() also clamps to 3999.
        String number = roman(Math.max(1, namedCycle));
        var pose = g.pose();
        pose.pushPose();
        pose.translate(width / 2f, height * 0.38f, 0f);
        pose.scale(2.6f, 2.6f, 1f);
        text(g, number, -font.width(number) / 2f, -4f, PALE_GOLD, au);
        pose.popPose();
        // Cycle 1 (or a count never seen) reads as the second life; higher cycles use the numbered
        // line with the same Roman figure.
        Component timeline = namedCycle <= 1
                ? Component.translatable("arcana.hud.rebirth.named.second_life")
                : Component.translatable("arcana.hud.rebirth.named.cycle", number);
        text(g, timeline, width / 2f - font.width(timeline) / 2f, height * 0.38f + 22f, ASH, au * 0.85f);
    }

    /** The step onto the stage: one chord per kind. */
    private static void opening(Card c) {
        switch (c.kind) {
            case 0, 1 -> {
                sound(SoundEvents.BEACON_ACTIVATE, 1.5f, 0.50f);
                sound(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8f, 0.60f);
            }
            case 2 -> {
                sound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.1f, 0.50f);
                sound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.5f, 0.45f);
            }
            default -> {
                sound(SoundEvents.BEACON_DEACTIVATE, 0.6f, 0.55f);
                sound(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.55f, 0.60f);
            }
        }
    }

    /**
     * One card: it blooms near the upper middle of the screen on a dark veil, holds, then rises,
     * shrinks and fades out. Returns false once it has finished.
     */
    private static boolean card(GuiGraphics g, Card c, long t, int width, int height) {
        float age = t - c.start;
        float exit = c.exitAt - c.start;
        if (age > exit + CARD_EXIT) return false;

        Font font = Minecraft.getInstance().font;
        // Small windows get the same card scaled down rather than cropped by the edge.
        float obligation = Math.min(1f, (height / 2f - 28f) / 150f);
        float cx = width / 2f;
        // Cy sits at 32% of the height but is kept both high enough for the top of the card and
        // low enough to leave room for its lower half.
        float cy = Math.max(24f + 70f * obligation, Math.min(height * 0.32f, height / 2f - 8f - 82f * obligation));
        float appear = backOut(Mth.clamp(age / 340f, 0f, 1f));
        float leave = age > exit ? easeIn(Mth.clamp((age - exit) / CARD_EXIT, 0f, 1f)) : 0f;
        float au = 1f - leave;
        int accent = c.colour(), paleAccent = c.pale();
        // The flash sound plays once per card, at 240 ms, which is when the icon's bloom begins.
        if (!c.flashed && age >= 240f) {
            c.flashed = true;
            sound(c.kind == 1 ? SoundEvents.RESPAWN_ANCHOR_CHARGE : SoundEvents.PLAYER_LEVELUP,
                    c.kind == 3 ? 0.7f : 1.2f, 0.50f);
        }
        // The HUD layout may move the card; follow its placement.
        int left = Math.round(cx - 100f * obligation), top = Math.round(cy - 76f * obligation);
        HudLayout.Placement free = HudLayout.place(g, HudElements.REBIRTH_CARD,
                left, top, Math.round(200f * obligation), Math.round(152f * obligation));
        // With no placement the element is hidden but the card keeps aging, so it still leaves on
        // time.
        if (free == null) return true;
        // Whatever offset the layout gives the card's box is applied to its centre, so everything
        // drawn about cx and cy moves with it.
        cx += free.x() - left;
        cy += free.y() - top;

        var pose = g.pose();
        pose.pushPose();
        pose.translate(cx, cy - 46f * leave, 0f);
        float scale = (1f - 0.18f * leave) * obligation;
        pose.scale(scale, scale, 1f);

        // The reading veil: dark for the card to be read against.
        float veil = au * Math.min(1f, age / 220f);
        sprite(g, "light_orb", -190f, -108f, 380f, 216f, 0, 0.95f * veil, false);
        sprite(g, "light_orb", -120f, -84f, 240f, 168f, 0, 0.80f * veil, false);

        // The glow, the rays and the turning rune wheels around the icon.
        sprite(g, "light_orb", -82f * appear, -82f * appear, 164f * appear, 164f * appear, accent, 0.30f * au, true);
        for (int i = 0; i < 16; i++) {
            pose.pushPose();
            pose.mulPose(Axis.ZP.rotation((float) (i * Math.PI * 2 / 16 + age * 0.0002)));
            float length = (66f + 26f * Mth.sin(i * 1.9f + age * 0.0016f)) * appear;
            pose.scale(i % 2 == 0 ? 1.7f : 1f, 1f, 1f); // alternate wide and narrow rays
            // Each ray fades from a 66 * au alpha near the centre to fully transparent at its tip.
            g.fillGradient(-1, 10, 1, 10 + (int) length, (int) (66 * au) << 24 | paleAccent, paleAccent & 0xFFFFFF);
            pose.popPose();
        }
        spin(g, "sigil", 38f * appear, age * 0.0004f, accent, 0.9f * au, true);
        spin(g, "ring", 50f * appear, -age * 0.00026f, paleAccent, 0.5f * au, true);

        // The icon pops in with an overshoot.
        float stamped = Mth.clamp((age - 200f) / 280f, 0f, 1f);
        if (stamped > 0f) {
            float punch = backOut(stamped);
            pose.pushPose();
            pose.scale(punch, punch, 1f);
            sprite(g, RebirthGeometry.art("icon_" + c.icon, "icon_star"), -20f, -20f, 40f, 40f, WHITE, au, false);
            pose.popPose();
        }
        // The icon's bloom of light, widening and thinning as it travels.
        if (age >= 240f && age < 700f) {
            float flash = (age - 240f) / 460f;
            float bloom = 30f + 140f * (float) RebirthGeometry.easeOut(flash);
            sprite(g, "light_orb", -bloom / 2f, -bloom / 2f, bloom, bloom, WHITE, (float) Math.pow(1f - flash, 2) * au, true);
            spin(g, "ring", 22f + 80f * (float) RebirthGeometry.easeOut(flash), 0f, WHITE, 0.75f * (1f - flash) * au, true);
        }

        // ---- typography: a small label, a larger centred name, a faint detail ----
        float words = Mth.clamp((age - 260f) / 320f, 0f, 1f);
        if (words > 0f) {
            text(g, c.label, -font.width(c.label) / 2f, -70f, paleAccent, words * au);
            pose.pushPose();
            pose.scale(1.5f, 1.5f, 1f);
            // The name starts white and settles into the pale accent.
            int nameColour = mix(paleAccent, WHITE, Math.max(0f, 1f - (age - 300f) / 400f));
            text(g, c.name, -font.width(c.name) / 2f, 26f, nameColour, words * au);
            pose.popPose();
            float detail = Mth.clamp((age - 520f) / 360f, 0f, 1f);
            if (detail > 0f) {
                text(g, c.detail, -font.width(c.detail) / 2f, 62f, ASH, detail * au);
            }
        }
        pose.popPose();
        return true;
    }

    // ---- primitives (blend state restored by draw's finally) ----

    /** Flat full-screen veil. */
    private static void fill(GuiGraphics g, int width, int height, int rgb, float strength) {
        int alpha = (int) (255 * Mth.clamp(strength, 0f, 1f));
        // Alpha of 2 or less is skipped, since such a veil would not be seen.
        if (alpha <= 2) return;
        g.fill(0, 0, width, height, alpha << 24 | rgb & 0xFFFFFF);
    }

    /** A tinted sprite, additive or normally blended. */
    private static void sprite(GuiGraphics g, String name, float x, float y, float width, float height,
            int tint, float alpha, boolean additive) {
        if (alpha <= 0.01f || width <= 0.5f || height <= 0.5f) return;
        RenderSystem.enableBlend();
        if (additive) RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        else RenderSystem.defaultBlendFunc();
        g.setColor((tint >> 16 & 0xFF) / 255f, (tint >> 8 & 0xFF) / 255f, (tint & 0xFF) / 255f, Math.min(1f, alpha));
        var pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 0);
        // Textures are drawn as 64-unit quads with the whole texture mapped, then scaled to the
        // requested size.
        pose.scale(width / 64f, height / 64f, 1f);
        g.blit(ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/" + name + ".png"),
                0, 0, 64, 64, 0f, 0f, 1, 1, 1, 1);
        pose.popPose();
        g.setColor(1f, 1f, 1f, 1f);
        RenderSystem.defaultBlendFunc();
    }

    /** A sprite turning about its centre. */
    private static void spin(GuiGraphics g, String name, float half, float angle, int tint, float alpha, boolean additive) {
        if (half <= 0.5f) return;
        var pose = g.pose();
        pose.pushPose();
        pose.mulPose(Axis.ZP.rotation(angle));
        sprite(g, name, -half, -half, half * 2f, half * 2f, tint, alpha, additive);
        pose.popPose();
    }

    private static void text(GuiGraphics g, String value, float x, float y, int rgb, float alpha) {
        text(g, Component.literal(value), x, y, rgb, alpha);
    }

    private static void text(GuiGraphics g, Component value, float x, float y, int rgb, float alpha) {
        int a = (int) (255 * Math.min(1f, alpha));
        if (a < 5) return;
        var pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 0);
        g.drawString(Minecraft.getInstance().font, value, 0, 0, a << 24 | rgb & 0xFFFFFF, true);
        pose.popPose();
    }

    private static void sound(SoundEvent sound, float pitch, float volume) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    /** Best-effort name for an id the catalogue doesn't carry: the path, title-cased, underscores to spaces. */
    private static String pretty(String id) {
        // A missing colon gives indexOf -1, so the whole id is used. Empty parts from doubled
        // underscores are skipped. For example, "arcana:deep_mind" becomes "Deep Mind".
        String[] words = id.substring(id.indexOf(':') + 1).split("_");
        StringBuilder out = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /** 1..3999 as Roman numerals. */
    private static String roman(int n) {
        int[] value = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] glyph = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        n = Math.clamp(n, 1, 3999);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length; i++) {
            // Greedy subtraction from the largest value. For example, 14 gives X then IV, so
            // "XIV".
            while (n >= value[i]) {
                out.append(glyph[i]);
                n -= value[i];
            }
        }
        return out.toString();
    }

    /** Overshoots then settles. */
    private static float backOut(float t) {
        float c = 1.70158f, u = t - 1f;
        // The overshoot constant 1.70158 peaks at about 1.1 before settling to exactly 1 at t = 1,
        // and backOut(0) is 0.
        return 1f + (c + 1f) * u * u * u + c * u * u;
    }

    private static float easeIn(float t) {
        return t * t * t;
    }

    private static int mix(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        int r = (int) Mth.lerp(t, a >> 16 & 0xFF, b >> 16 & 0xFF);
        int g = (int) Mth.lerp(t, a >> 8 & 0xFF, b >> 8 & 0xFF);
        int bl = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        // Channels are mixed separately and alpha is dropped, so callers shift their own alpha in.
        return r << 16 | g << 8 | bl;
    }

    /** The live client ceremony state: the card on stage, the queue, the hollow, the insight and the naming. */
    static Map<String, Object> debug() {
        var out = new LinkedHashMap<String, Object>();
        if (card != null) {
            var shown = new LinkedHashMap<String, Object>();
            shown.put("kind", card.kind);
            shown.put("label", ArcanaText.english(card.label));
            shown.put("name", ArcanaText.english(card.name));
            shown.put("age", Util.getMillis() - card.start);
            out.put("card", shown);
        }
        out.put("queued", QUEUE.stream().map(q -> ArcanaText.english(q.name)).toList());
        out.put("cardsShown", cardsShown);
        out.put("hollow", hollow());
        out.put("insightFrom", insightFrom);
        out.put("namedCycle", namedCycle);
        return out;
    }
}
