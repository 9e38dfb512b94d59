/*
 * Keeps a stack of chat bubbles for each sender and draws it above that player. Chat events feed
 * add(), which cleans, wraps and times a message, then pushes it onto the sender's deque. The
 * client tick runs expire() to drop bubbles once their fade has finished. After each player
 * render, draw() places the stack at the name-tag anchor, and panel() paints each bubble. All
 * state lives in the one INSTANCE map, which is emptied on logout.
 */
package dev.arcana.magic.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.client.hud.HudElements;
import dev.arcana.magic.client.hud.HudLayout;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.DisplaySlot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * Chat bubbles above the name tag: a translucent dark panel with a thin border,
 * word-wrapped text revealed typewriter-style, and a pop-in on arrival. Up to three
 * messages stack per player; the newest sits lowest and carries the pointer.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class ChatBubbles {
    /**
     * The static event handlers all forward to this single instance.
     */
    public static final ChatBubbles INSTANCE = new ChatBubbles();

    /**
     * Nothing is drawn beyond 24 blocks.
     */
    private static final double RANGE = 24;
    /**
     * Between 20 and 24 blocks, the bubble's alpha eases down to zero.
     */
    private static final double FADE_FROM = 20;

    // Bubble sizing: width-limited word wrap, height from line count.
    private static final int MAX_WIDTH = 120;
    private static final int MAX_LINES = 4;
    private static final int MAX_STACK = 3;
    private static final int LINE = 11;
    private static final int GAP = 3;
    /**
     * Packed full-bright light, so panels and text ignore world lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    private static final double CHARS_PER_SECOND = 40;
    private static final long POP_MILLIS = 160;           // scale pop-in
    private static final long FADE_MILLIS = 400;          // fade out at the end of life
    private static final float SCALE = 0.025f;            // 1 text px -> 0.025 blocks

    /**
     * Immutable. born and until are Util.getMillis() timestamps, and length is the total character
     * count across the wrapped lines, which drives the typewriter.
     */
    private static final class Bubble {
        final List<String> lines;
        final int width;
        final int length;
        final long born;
        final long until;

        Bubble(List<String> lines, int width, int length, long born, long until) {
            this.lines = lines;
            this.width = width;
            this.length = length;
            this.born = born;
            this.until = until;
        }

        double typed(long now) {
            // Characters typed so far, capped at length. For example, 500 ms after birth at 40 per
            // second gives 20.0. The fractional part fades in the next letter.
            return Math.min(length, (now - born) * CHARS_PER_SECOND / 1000.0);
        }
    }

    /**
     * Keyed by sender UUID. Each deque holds the newest bubble first, with at most MAX_STACK
     * entries.
     */
    private final Map<UUID, Deque<Bubble>> bubbles = new HashMap<>();

    private ChatBubbles() {}

    @SubscribeEvent
    public static void chat(ClientChatReceivedEvent.Player event) {
        Guard.run("Chat bubbles", () ->
                INSTANCE.add(event.getSender(), event.getPlayerChatMessage().decoratedContent().getString()));
    }

    @SubscribeEvent
    public static void render(RenderPlayerEvent.Post event) {
        GuardClient.draw("Chat bubbles", event.getPoseStack(), () ->
                INSTANCE.draw(event.getEntity(), event.getPoseStack(),
                event.getMultiBufferSource(), event.getPartialTick()));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run("Chat bubbles", INSTANCE::expire);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always("Chat bubbles", INSTANCE.bubbles::clear);
    }

    void add(UUID sender, String raw) {
        Font font = Minecraft.getInstance().font;
        // Control characters become spaces before stripping, so a message with no visible text
        // adds nothing. Text is cut to 256 characters before wrapping.
        String text = raw.replaceAll("\\p{Cntrl}", " ").strip();
        if (text.isEmpty()) return;
        if (text.length() > 256) text = text.substring(0, 256);
        var wrapped = font.getSplitter().splitLines(text, MAX_WIDTH, net.minecraft.network.chat.Style.EMPTY);
        List<String> lines = new ArrayList<>();
        for (var line : wrapped) lines.add(line.getString().stripTrailing());
        // On overflow, keep four lines and trim the fourth one character at a time until it plus
        // "..." fits within MAX_WIDTH.
        if (lines.size() > MAX_LINES) {
            lines = new ArrayList<>(lines.subList(0, MAX_LINES));
            String last = lines.get(MAX_LINES - 1);
            while (!last.isEmpty() && font.width(last + "...") > MAX_WIDTH) last = last.substring(0, last.length() - 1);
            lines.set(MAX_LINES - 1, last.stripTrailing() + "...");
        }
        int width = 0;
        int length = 0;
        for (String line : lines) {
            width = Math.max(width, font.width(line));
            length += line.length();
        }
        long now = Util.getMillis();
        long typing = (long) (length * 1000 / CHARS_PER_SECOND);
        // For example, 40 characters take 1000 ms to type and are then held for min(9000, 2500 +
        // 2400) = 4900 ms, so until = now + 5900. The 400 ms fade comes after that.
        long until = now + typing + Math.min(9000, 2500 + 60L * length);
        Deque<Bubble> stack = bubbles.computeIfAbsent(sender, id -> new ArrayDeque<>());
        // addFirst makes the newest bubble lead iteration, and removeLast drops the oldest beyond
        // three.
        stack.addFirst(new Bubble(List.copyOf(lines), width, length, now, until));
        while (stack.size() > MAX_STACK) stack.removeLast();
    }

    private void expire() {
        long now = Util.getMillis();
        var iterator = bubbles.values().iterator();
        while (iterator.hasNext()) {
            Deque<Bubble> stack = iterator.next();
            // A bubble is removed only once its fade-out has also ended. Senders left with an
            // empty deque leave the map.
            stack.removeIf(bubble -> now > bubble.until + FADE_MILLIS);
            if (stack.isEmpty()) iterator.remove();
        }
    }

    /** Draw the bubble stack above one player. */
    public void draw(Player player, PoseStack pose, MultiBufferSource buffers, float partial) {
        Deque<Bubble> stack = bubbles.get(player.getUUID());
        // Invisible players and a hidden bubble HUD element get no bubbles.
        if (stack == null || stack.isEmpty() || player.isInvisible()) return;
        if (!HudLayout.shown(HudElements.CHAT_BUBBLES)) return;
        Minecraft client = Minecraft.getInstance();
        var dispatcher = client.getEntityRenderDispatcher();
        double distance = Math.sqrt(dispatcher.distanceToSqr(player));
        if (distance > RANGE) return;
        Vec3 anchor = player.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0,
                player.getViewYRot(partial));
        if (anchor == null) return;
        // near is 1 up to 20 blocks and falls smoothly to 0 at 24.
        double near = 1.0 - smooth(FADE_FROM, RANGE, distance);

        // When a below-name scoreboard objective is shown, the bubbles sit higher so they clear
        // that extra line.
        double lift = 0.62 + (player.getScoreboard().getDisplayObjective(DisplaySlot.BELOW_NAME) != null
                ? 0.2587500038556754 : 0.0);
        pose.pushPose();
        pose.translate(anchor.x, anchor.y + lift, anchor.z);
        pose.mulPose(dispatcher.cameraOrientation());
        // The negative Y scale makes y grow downward as in GUI space, and one text pixel becomes
        // 0.025 blocks.
        pose.scale(SCALE, -SCALE, SCALE);

        long now = Util.getMillis();
        float baseline = 0;
        boolean active = true;
        // baseline moves upward (negative) by each bubble's height plus GAP, scaled by
        // smooth(pop). A new bubble therefore pushes the older ones up over its 160 ms pop.
        for (Bubble bubble : stack) {
            double age = now - bubble.born;
            double pop = Math.clamp(age / POP_MILLIS, 0, 1);
            // Alpha is the product of a 120 ms fade-in, a fade-out over the final FADE_MILLIS, and
            // the distance factor. At until + 200 ms, the fade-out factor is 0.5.
            double alpha = Math.clamp(age / 120.0, 0, 1)
                    * Math.clamp((bubble.until + FADE_MILLIS - now) / (double) FADE_MILLIS, 0, 1) * near;
            // Adds 5 px of padding on each side of the widest line.
            int width = bubble.width + 10;
            int height = bubble.lines.size() * LINE + 6 + 3;
            // Nearly transparent bubbles are not drawn, but baseline still advances so the stack
            // keeps its layout.
            if (alpha > 0.02) {
                pose.pushPose();
                // backOut rises briefly above 1 before settling, which gives the pop.
                float scale = (float) backOut(pop);
                pose.translate(0, baseline, 0);
                pose.scale(scale, scale, 1f);
                panel(pose.last().pose(), buffers, bubble, width, height, alpha, active, now, client.font);
                pose.popPose();
            }
            // Older bubbles stand a little higher, easing into their place as this
            // one settles — a smooth old-to-new transition when a message lands.
            baseline -= (height + GAP) * (float) smooth(0, 1, pop);
            active = false;
        }
        pose.popPose();
    }

    private static void panel(org.joml.Matrix4f m, MultiBufferSource buffers, Bubble bubble,
            int width, int height, double alpha, boolean active, long now, Font font) {
        // The bubble is centred horizontally with its bottom edge at the current baseline. The
        // pointer rows 0 to 2 hang below it.
        int left = -width / 2;
        int top = -height;
        int fillColor = fade(0xEB100D18, alpha);
        int border = fade(0xFF38303F, alpha);
        VertexConsumer tb = buffers.getBuffer(RenderType.textBackground());
        // Border quads sit 0.01 in front of the fill.
        float z = -0.02f;
        // Fill and border; the border skips the outer corners and fills the inner ones for soft corners.
        fill(tb, m, left + 1, top + 1, left + width - 1, top + height - 1, z, fillColor);
        fill(tb, m, left + 2, top, left + width - 2, top + 1, z + 0.01f, border);
        fill(tb, m, left + 2, top + height - 1, left + width - 2, top + height, z + 0.01f, border);
        fill(tb, m, left, top + 2, left + 1, top + height - 2, z + 0.01f, border);
        fill(tb, m, left + width - 1, top + 2, left + width, top + height - 2, z + 0.01f, border);
        fill(tb, m, left + 1, top + 1, left + 2, top + 2, z + 0.01f, border);
        fill(tb, m, left + width - 2, top + 1, left + width - 1, top + 2, z + 0.01f, border);
        fill(tb, m, left + 1, top + height - 2, left + 2, top + height - 1, z + 0.01f, border);
        fill(tb, m, left + width - 2, top + height - 2, left + width - 1, top + height - 1, z + 0.01f, border);
        // Pointer only on the newest bubble: a three-row wedge at the bottom.
        if (active) {
            for (int row = 0; row < 3; row++) {
                // Pointer row half-widths are 3, 2 and 1, giving widths of 6, 4 and 2 pixels.
                int half = 3 - row;
                fill(tb, m, -half, row, half, row + 1, z + 0.01f, border);
            }
        }

        // Typewriter reveal across wrapped lines; a blinking cursor after the finished text.
        double typed = bubble.typed(now);
        // The typed count is spent line by line. Each full line uses up its length, and the first
        // line that is only partly shown gets the fading letter and the cursor, after which the
        // loop stops.
        int shown = (int) typed;
        double inLetter = typed - shown;
        int textColor = fade(0xFFE4DDD3, alpha);
        float textLeft = left + 5;
        float textTop = top + 5;
        boolean typing = typed < bubble.length;
        for (int i = 0; i < bubble.lines.size(); i++) {
            String line = bubble.lines.get(i);
            int take = Math.min(line.length(), shown);
            shown -= take;
            if (take > 0) {
                font.drawInBatch(line.substring(0, take), textLeft, textTop + i * LINE, textColor,
                        false, m, buffers, Font.DisplayMode.NORMAL, 0, FULL_BRIGHT);
            }
            float caret = textLeft + font.width(line.substring(0, take));
            if (take >= line.length()) {
                // Fully shown line; after the last one the cursor blinks for a moment.
                if (i == bubble.lines.size() - 1 && !typing) {
                    // idle is the time since typing finished. The cursor shows during alternate
                    // 300 ms phases for 1200 ms, so it is visible from 0 to 300 ms and from 600 to
                    // 900 ms.
                    long idle = now - bubble.born - (long) (bubble.length * 1000 / CHARS_PER_SECOND);
                    if (idle < 1200 && (idle / 300) % 2 == 0) {
                        fill(buffers.getBuffer(RenderType.textBackground()), m, caret + 1, textTop + i * LINE - 1,
                                caret + 2, textTop + i * LINE + 8, 0f, fade(0xFFB29AE8, alpha));
                    }
                }
                continue;
            }
            // The current letter fades in.
            int next = fade(0xFFE4DDD3, alpha * inLetter);
            // A letter that has barely started fading in is skipped.
            if (inLetter > 0.05) {
                font.drawInBatch(line.substring(take, take + 1), caret, textTop + i * LINE, next,
                        false, m, buffers, Font.DisplayMode.NORMAL, 0, FULL_BRIGHT);
            }
            if (typing) {
                // The cursor follows the fading letter, sliding across its width as inLetter
                // grows.
                fill(buffers.getBuffer(RenderType.textBackground()), m,
                        caret + font.width(line.substring(take, take + 1)) * (float) inLetter + 1,
                        textTop + i * LINE - 1,
                        caret + font.width(line.substring(take, take + 1)) * (float) inLetter + 2,
                        textTop + i * LINE + 8, 0f, fade(0xFFB29AE8, alpha));
            }
            break;
        }
    }

    /** Flat full-bright quad at depth z. */
    private static void fill(VertexConsumer vc, org.joml.Matrix4f m, float x0, float y0,
            float x1, float y1, float z, int color) {
        // The four corners of the quad, each carrying the same colour and full-bright light.
        vc.addVertex(m, x0, y1, z).setColor(color).setLight(FULL_BRIGHT);
        vc.addVertex(m, x1, y1, z).setColor(color).setLight(FULL_BRIGHT);
        vc.addVertex(m, x1, y0, z).setColor(color).setLight(FULL_BRIGHT);
        vc.addVertex(m, x0, y0, z).setColor(color).setLight(FULL_BRIGHT);
    }

    private static int fade(int argb, double alpha) {
        int a = (int) ((argb >>> 24) * Math.clamp(alpha, 0, 1));
        // Scales the colour's own alpha by the factor but never lets it go below 5. For example,
        // 0xEB (235) at 0.5 gives 117.
        return (Math.max(5, a) << 24) | (argb & 0x00FFFFFF);
    }

    private static double smooth(double from, double to, double value) {
        double clamped = Math.clamp((value - from) / (to - from), 0, 1);
        // Smoothstep: 0 at from, 1 at to, and 0.5 halfway between.
        return clamped * clamped * (3 - 2 * clamped);
    }

    private static double backOut(double t) {
        double overshoot = 1.70158;
        double u = t - 1;
        // Eases from 0 at t=0 to 1 at t=1 with overshoot in between. At t=0.5, u is -0.5 and the
        // result is about 1.088.
        return 1 + (overshoot + 1) * u * u * u + overshoot * u * u;
    }

    /** Debug view of the current bubbles per sender. */
    public java.util.Map<String, Object> snapshot() {
        long now = Util.getMillis();
        var out = new java.util.LinkedHashMap<String, Object>();
        bubbles.forEach((id, stack) -> out.put(id.toString(),
                stack.stream().map(bubble -> java.util.Map.of(
                "lines", bubble.lines, "typed", bubble.typed(now), "length", bubble.length,
                "remainingMillis", bubble.until - now)).toList()));
        return out;
    }
}
