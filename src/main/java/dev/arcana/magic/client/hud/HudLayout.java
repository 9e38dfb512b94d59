package dev.arcana.magic.client.hud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.magic.arts.client.newspells.ConcordClient;
import dev.arcana.magic.cultivation.client.CultivationClient;
import dev.arcana.magic.rifttravel.client.RiftCover;
import dev.arcana.util.Guard;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central authority for every Arcana HUD element's anchor, position, scale and visibility.
 *
 * <p>Elements that draw in a fixed box open a frame with {@link #at} and draw inside the returned
 * {@link Scope}; content-sized elements ask {@link #place} where to draw. Attached elements follow their
 * parent's transform unless the player detached them.
 *
 * <pre>{@code
 * try (var f = HudLayout.at(g, ELEMENT, kx, hy, kw, kh)) {
 *     if (!f.shown()) return;
 *     // draw in the box's own coordinates
 * }
 * }</pre>
 *
 * <p>The layout is cosmetic, so geometric queries are guarded: a failure is reported to {@link Guard}
 * and falls back to drawing unmoved.
 */
public final class HudLayout {

    private static final Logger LOG = LoggerFactory.getLogger("Arcana");

    /** The layout file name in the config directory. */
    public static final String FILE_NAME = "arcana-hud.json";

    /** Skips both the load and the save of the layout file. */
    public static final boolean DEFAULTS_ONLY = Boolean.getBoolean("arcana.hud.defaults");

    /** Feature name reported to {@link Guard} when a layout query fails. */
    static final String FEATURE = "HUD layout";

    /** Guard feature that gates the Rift Travel cover hiding the HUD. */
    private static final String RIFT_COVER_FEATURE = "Rift Travel (cover HUD)";

    private HudLayout() {}

    /** The result of {@link #at}: whether the element is shown, and the means to close its frame. */
    public interface Scope extends AutoCloseable {

        /** True when the element should draw. */
        boolean shown();

        /** Unwinds whatever the open frame pushed. Safe to call more than once. */
        @Override
        void close();
    }

    /** Where an owned element sits now, in the same pixels {@link #place} was given. */
    public record Placement(int x, int y) {}

    /** Player overrides keyed by element id. */
    private static final Map<String, HudLayoutStore.Override> OVERRIDES = new HashMap<>();

    /** The global scale, multiplied into every MOVE element's scale. */
    private static float globalScale = 1;

    /** File content kept as loaded so a save writes it back. */
    private static Map<String, JsonElement> raw = new LinkedHashMap<>();
    /**
     * Top-level content kept alongside raw, passed back unchanged when the file is saved.
     */
    private static JsonObject extra = new JsonObject();

    /** What the last recording frame saw of one element. */
    static final class Seen {
        /** The frame this reading was written in; {@code Long.MIN_VALUE} marks a slot never written. */
        long frame = Long.MIN_VALUE;
        /** The element's box in local units. */
        HudGeometry.Box local;
        /** The transform of the frames enclosing the element. */
        HudGeometry.Transform base = HudGeometry.Transform.IDENTITY;
        /** The element's absolute transform. */
        HudGeometry.Transform abs = HudGeometry.Transform.IDENTITY;
        /** Whether the element was shown. */
        boolean shown;
    }

    /** Per-element readings keyed by identity. */
    private static final Map<HudElement, Seen> SEEN = new IdentityHashMap<>();

    /** Flow ends marked per group: {frame, next Y}. */
    private static final Map<HudElement, long[]> MARKS = new IdentityHashMap<>();

    /** One entry per open frame: the element, its absolute transform and its base transform. */
    private record Frame(HudElement element, HudGeometry.Transform abs, HudGeometry.Transform base) {}

    /**
     * The frames currently open, innermost last. Cleared at both the start and the end of each
     * frame.
     */
    private static final List<Frame> STACK = new ArrayList<>();

    /** Frame counter, advanced by {@link #beginFrame}. */
    private static long frame;
    /** Status bar heights from the last frame, used by {@link #statusTop(int)}. */
    private static int lastLeft = 39;
    /**
     * 39 is the starting height until the first endFrame reports real heights.
     */
    private static int lastRight = 39;

    /* === Gating and drawing === */

    /**
     * Opens a frame for an element drawn in the given box, applying its placement to the pose. The
     * returned scope must be closed when drawing is done. A failure falls back to a shown, unmoved frame.
     */
    public static Scope at(GuiGraphics g, HudElement e, float x, float y, float w, float h) {
        // Remember the stack depth before opening, so a throw partway through can drop exactly the
        // frames this call pushed and no more.
        int depth = STACK.size();
        try {
            return open(g, e, new HudGeometry.Box(x, y, w, h));
        } catch (Throwable failure) {
            while (STACK.size() > depth) STACK.removeLast();
            Guard.caught(FEATURE, failure);
            // The fallback scope has no pose, so closing it touches only the frame stack. It
            // reports shown, so a failing layout never hides an element.
            return new Opened(true, null, null, depth);
        }
    }

    /**
     * Resolves where a content-sized element should draw, in the caller's coordinates, or {@code null}
     * when it must not draw. Only a player anchor moves it; no scale is applied. A failure returns the
     * given position.
     */
    @Nullable
    public static Placement place(GuiGraphics g, HudElement e, int x, int y, int w, int h) {
        try {
            Frame top = top();
            HudGeometry.Transform outer = top == null ? HudGeometry.Transform.IDENTITY : top.abs();
            HudGeometry.Transform base = top == null ? HudGeometry.Transform.IDENTITY : top.base();
            HudGeometry.Box box = new HudGeometry.Box(x, y, w, h);
            boolean shown = shown(e);
            HudLayoutStore.Override o = OVERRIDES.get(e.id);
            HudGeometry.Transform abs = base;                    // no override: drawn where given
            // The box measured this frame is placed directly. The previous placed position is
            // never reused, so the placement cannot drift.
            if (o != null && o.anchor() != null) {               // the resting box here is the measured one; the placed box is never fed back
                HudGeometry.Box resting = base.apply(box);
                // Scale 1 is passed because content-sized elements are only moved, never scaled.
                abs = HudGeometry.place(resting, o.anchor(), o.x(), o.y(), 1, screenW(), screenH(), statusTop(screenH())).then(base);
                // Snapping at 1 keeps the result on whole GUI pixels, so the rounded Placement
                // matches.
                abs = abs.snapped(1);
            }
            record(e, box, base, abs, shown);
            if (!shown) return null;
            // An identity comparison is enough here, because abs is only reassigned when an anchor
            // override exists.
            if (abs == base) return new Placement(x, y);         // no override: drawn where given
            // The absolute transform is mapped back into the caller's coordinates, because the
            // pose already has the outer frame applied.
            float[] placed = outer.inverse().then(abs).apply(x, y);
            return new Placement(Math.round(placed[0]), Math.round(placed[1]));
        } catch (Throwable failure) {
            Guard.caught(FEATURE, failure);
            return new Placement(x, y);
        }
    }

    /** Whether the element draws: not hidden by F1 or a cinematic, nor by the player on it or an
     *  attached ancestor. */
    public static boolean shown(HudElement e) {
        // A null element is treated as always shown.
        if (e == null) return true;
        try {
            return !blockedGlobally() && !hiddenByPlayer(e);
        } catch (Throwable failure) {
            Guard.caught(FEATURE, failure);
            return true;
        }
    }

    /** Effect opacity: 0 when hidden, else the per-element override, else full. */
    public static float opacity(HudElement e) {
        if (!shown(e)) return 0;
        HudLayoutStore.Override o = OVERRIDES.get(e.id);
        return o == null ? 1 : o.opacity();
    }

    /** Whether the element takes space in its flow: shown and not detached from its parent. */
    public static boolean inFlow(HudElement e) {
        return shown(e) && !detached(e);
    }

    /** Whether this element has no player position anywhere in its parent chain. */
    public static boolean isDefault(HudElement e) {
        if (e == null) return true;
        HudLayoutStore.Override o = OVERRIDES.get(e.id);
        if (o != null && o.positioned()) return false;
        // A global scale moves root MOVE elements off their defaults.
        if (e.kind == HudElement.Kind.MOVE && e.parent == null && globalScale != 1) return false;
        return e.parent == null || isDefault(e.parent);
    }

    /** Records the next flow Y of a group for this frame. */
    public static void mark(HudElement group, int nextY) {
        MARKS.put(group, new long[]{frame, nextY});
    }

    /** The group's marked flow end if marked this frame or the last, else {@code fallback}. */
    public static int flowEnd(HudElement group, int fallback) {
        long[] m = MARKS.get(group);
        // A mark from the previous frame still counts. This lets a group that marks after its
        // readers draw still supply a value one frame late.
        return m != null && frame - m[0] <= 1 ? (int) m[1] : fallback;
    }

    /** Maps a point from the element's local coordinates to the screen. */
    public static float[] toScreen(HudElement e, float x, float y) {
        try {
            return absNow(e, 0).apply(x, y);
        } catch (Throwable failure) {
            Guard.caught(FEATURE, failure);
            return new float[]{x, y};
        }
    }

    /**
     * Runs {@code body} in screen space, undoing the open frame's transform. Identity frames run it
     * directly.
     */
    public static void screenSpace(GuiGraphics g, Runnable body) {
        Frame top = top();
        if (top == null || top.abs().isIdentity()) {
            body.run();
            return;
        }
        PoseStack pose = g.pose();
        PoseStack.Pose before = pose.last();
        pose.pushPose();
        HudGeometry.Transform inverse = top.abs().inverse();
        pose.translate(inverse.tx(), inverse.ty(), 0);
        pose.scale(inverse.scale(), inverse.scale(), 1);
        try {
            body.run();
        } finally {
            while (pose.last() != before && !pose.clear()) pose.popPose();
        }
    }

    /** Whether any screen other than the layout editor is open. */
    public static boolean screenBlocks() {
        Screen screen = Minecraft.getInstance().screen;
        return screen != null && !(screen instanceof HudLayoutScreen);
    }

    /** The top of the status bars above the hotbar for the given gui height. */
    public static int statusTop(int guiHeight) {
        return guiHeight - Math.max(lastLeft, lastRight);
    }

    /** Whether the layout editor is open. */
    public static boolean editing() {
        return Minecraft.getInstance().screen instanceof HudLayoutScreen;
    }

    /** Debug snapshot: the layout state, and for each element whether and why it is shown and where it is. */
    public static Map<String, Object> debug() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("defaultsOnly", DEFAULTS_ONLY);
        out.put("file", file().toString());
        out.put("editing", editing());
        out.put("frame", frame);
        out.put("statusTop", statusTop(screenH()));
        out.put("scale", globalScale);
        LinkedHashMap<String, Object> elements = new LinkedHashMap<>();
        for (HudElement e : HudElements.all()) {
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            row.put("kind", e.kind.name());
            row.put("shown", shown(e));
            row.put("hiddenReason", hiddenReason(e));
            Seen seen = SEEN.get(e);
            // -1 means the element has never been recorded.
            row.put("drawnFramesAgo", seen == null ? -1 : frame - seen.frame);
            if (e.kind.movable()) {
                row.put("resting", boxMap(restingBox(e)));
                row.put("placed", boxMap(displayedBox(e)));
                row.put("scale", scaleOf(e));
                row.put("default", isDefault(e));
            }
            if (e.kind == HudElement.Kind.EFFECT) row.put("opacity", opacity(e));
            HudLayoutStore.Override override = OVERRIDES.get(e.id);
            if (override != null) row.put("override", HudLayoutStore.write(override).toString());
            elements.put(e.id, row);
        }
        out.put("elements", elements);
        return out;
    }

    /* === Internals === */

    private static Scope open(GuiGraphics g, HudElement e, HudGeometry.Box box) {
        Frame top = top();
        HudGeometry.Transform outer = top == null ? HudGeometry.Transform.IDENTITY : top.abs();
        HudGeometry.Transform base = top == null ? HudGeometry.Transform.IDENTITY : top.base();
        int depth = STACK.size();
        boolean shown = shown(e);
        // A hidden element still records a reading and pushes a frame, so its attached children
        // resolve against it. The frame pushed is the enclosing frame's transform, so nothing
        // moves.
        if (!shown) {
            HudGeometry.Transform[] r = resolve(e, box, outer, base, top);
            record(e, box, r[1], r[0], false);
            STACK.add(new Frame(e, outer, base));
            return new Opened(false, null, null, depth);
        }
        var r = resolve(e, box, outer, base, top);
        HudGeometry.Transform abs = r[0];
        HudGeometry.Transform frameBase = r[1];
        record(e, box, frameBase, abs, true);
        // The pose already carries the enclosing frame's transform, so only the difference is
        // pushed. With outer scale 2 and abs scale 3, the pushed scale is 1.5.
        HudGeometry.Transform m = outer.inverse().then(abs);
        PoseStack pose = null;
        PoseStack.Pose before = null;
        // An identity delta pushes nothing, and the scope then gets a null pose.
        if (!m.isIdentity()) {
            pose = g.pose();
            before = pose.last();
            pose.pushPose();
            pose.translate(m.tx(), m.ty(), 0);
            pose.scale(m.scale(), m.scale(), 1);
        }
        // The frame is pushed only after the pose is set up, so a throw before this point leaves
        // the stack at its old depth.
        STACK.add(new Frame(e, abs, frameBase));
        return new Opened(true, pose, before, depth);
    }

    /** An opened frame's scope; closing restores the pose it pushed and the frame stack. */
    private static final class Opened implements Scope {
        private final boolean shown;
        @Nullable private final PoseStack pose;
        @Nullable private final PoseStack.Pose before;
        private final int depth;
        private boolean closed;

        Opened(boolean shown, @Nullable PoseStack pose, @Nullable PoseStack.Pose before, int depth) {
            this.shown = shown;
            this.pose = pose;
            this.before = before;
            this.depth = depth;
        }

        @Override public boolean shown() { return shown; }

        @Override public void close() {
            if (closed) return;
            closed = true;
            // Compares pose identity with the one captured before the push. This pops pushes that
            // nested drawing left open and never pops below the caller's pose.
            if (pose != null) while (pose.last() != before && !pose.clear()) pose.popPose();
            // Unwind anything a throwing child left open, so one bad frame never poisons the rest.
            while (STACK.size() > depth) STACK.removeLast();
        }
    }

    /** Returns {absolute, base} transforms: an attached element rides its parent, any other gets its own. */
    private static HudGeometry.Transform[] resolve(HudElement e, HudGeometry.Box box,
                                                   HudGeometry.Transform outer, HudGeometry.Transform base,
                                                   @Nullable Frame top) {
        HudLayoutStore.Override o = OVERRIDES.get(e.id);
        if (attached(e, o)) {
            // The parent may be drawn outside this frame, for example when it draws later or
            // through a different path. In that case the parent's last reading stands in for its
            // live frame.
            if (!onStack(e.parent)) {
                Seen parentSeen = SEEN.get(e.parent);    // the parent's last reading
                // With no reading for the parent, the caller's base is used as the fallback.
                return new HudGeometry.Transform[]{absNow(e.parent, 0), parentSeen == null ? base : parentSeen.base};
            }
            // The parent is open on the stack, so the child draws in the enclosing frame
            // unchanged.
            return new HudGeometry.Transform[]{outer, base};
        }
        return new HudGeometry.Transform[]{own(e, o, base.apply(box), base), base};
    }

    /**
     * An element's own transform from its resting box: the player's anchor when set, else scaled about
     * its default anchor. Unscaled elements without an anchor do not move.
     */
    private static HudGeometry.Transform own(HudElement e, @Nullable HudLayoutStore.Override o,
                                             HudGeometry.Box resting, HudGeometry.Transform base) {
        float s = scaleOf(e);
        float w = screenW();
        float h = screenH();
        float st = statusTop((int) h);
        HudGeometry.Transform t;
        if (o != null && o.anchor() != null) {    // positioned by the player
            t = HudGeometry.place(resting, o.anchor(), o.x(), o.y(), s, w, h, st);
        } else {
            // Returning base itself, and not an equal copy, keeps the identity comparison in
            // place() meaningful for callers further along.
            if (s == 1) return base;                         // anchored at its laid-out spot, unscaled: no movement
            HudGeometry.Anchor a = e.anchor;
            // The offset is the resting box's current distance from its default anchor. Placing it
            // there at scale s leaves the anchor point fixed and scales the box about it.
            t = HudGeometry.place(resting, a, resting.px(a.fx()) - a.sx(w), resting.py(a.fy()) - a.sy(h, st),
                    s, w, h, st);
        }
        // Snapping to the GUI scale keeps the transform on whole device pixels.
        return t.then(base).snapped(guiScale());
    }

    /** The element's current absolute transform from its last reading, or from its hint box when it has
     *  none. Attached elements answer with their parent's. */
    private static HudGeometry.Transform absNow(HudElement e, int depth) {
        // The depth cap stops a parent cycle from recursing without end. Past 8 levels the
        // identity transform is returned.
        if (depth > 8) return HudGeometry.Transform.IDENTITY;
        HudLayoutStore.Override o = OVERRIDES.get(e.id);
        if (attached(e, o)) return absNow(e.parent, depth + 1);
        Seen seen = SEEN.get(e);
        HudGeometry.Box local = seen != null && seen.local != null ? seen.local
                : e.hintBox(screenW(), screenH(), statusTop(screenH()));
        HudGeometry.Transform base = seen != null ? seen.base : HudGeometry.Transform.IDENTITY;
        // PLACE elements are never scaled, so only a player anchor moves them.
        if (e.kind == HudElement.Kind.PLACE) {
            if (o == null || o.anchor() == null) return base;
            return HudGeometry.place(base.apply(local), o.anchor(), o.x(), o.y(), 1,
                    screenW(), screenH(), statusTop(screenH())).then(base);
        }
        return own(e, o, base.apply(local), base);
    }

    private static void record(HudElement e, HudGeometry.Box local, HudGeometry.Transform base,
                               HudGeometry.Transform abs, boolean shown) {
        Seen seen = SEEN.computeIfAbsent(e, k -> new Seen());
        seen.frame = frame;
        seen.local = local;
        seen.base = base;
        seen.abs = abs;
        seen.shown = shown;
    }

    @Nullable
    private static Frame top() {
        return STACK.isEmpty() ? null : STACK.getLast();
    }

    private static boolean onStack(HudElement e) {
        for (int i = STACK.size() - 1; i >= 0; i--) if (STACK.get(i).element() == e) return true;
        return false;
    }

    /** Whether the element follows its parent: it has one and was not detached by the player. */
    private static boolean attached(HudElement e, @Nullable HudLayoutStore.Override o) {
        return e.parent != null && (o == null || !o.detached());
    }

    /** Whether the element has a parent but was detached from it by the player. */
    static boolean detached(HudElement e) {
        HudLayoutStore.Override o = OVERRIDES.get(e.id);
        return e.parent != null && o != null && o.detached();
    }

    /** Whether the whole Arcana HUD is hidden: F1 outside the layout editor, or a cinematic. */
    static boolean blockedGlobally() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui && !editing()) return true;
        return cinematic();
    }

    /** Whether a cinematic covers the screen: Concord, cultivation, or the Rift Travel cover. */
    static boolean cinematic() {
        try {
            if (ConcordClient.cinematicActive()) return true;

            if (CultivationClient.on()) return true;

            // The Guard check comes last, so the feature gate is consulted only while the cover is
            // mostly opaque.
            return RiftCover.cover() > 0.5f && !Guard.off(RIFT_COVER_FEATURE);
        } catch (Throwable ignored) {
            // A failing check never hides the HUD.
            return false;   // a failing check never hides the HUD
        }
    }

    static boolean hiddenByPlayer(HudElement e) {
        // The walk stops after 8 levels so a parent cycle cannot loop forever. It also stops at
        // the first detached element, because a detached child no longer inherits its parent's
        // visibility.
        for (int i = 0; e != null && i < 8; i++, e = e.parent) {
            HudLayoutStore.Override o = OVERRIDES.get(e.id);
            // Only hideable elements honour a hidden flag. A hidden flag on a non-hideable element
            // is ignored.
            if (e.hideable && o != null && o.hidden()) return true;
            if (!attached(e, o)) break;       // an attached child inherits the visibility it draws with
        }
        return false;
    }

    /** The first gate that hides the element: F1 ("f1"), a live cinematic ("cinematic"), its own flag
     *  ("hidden"), or a hidden ancestor ("parent_hidden"); empty when it is shown. */
    static String hiddenReason(HudElement e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui && !editing()) return "f1";
        if (cinematic()) return "cinematic";
        HudLayoutStore.Override o = OVERRIDES.get(e.id);
        if (e.hideable && o != null && o.hidden()) return "hidden";
        // This result is only reached when the element's own flag did not hide it, so a hit here
        // means an attached ancestor is hidden.
        if (hiddenByPlayer(e)) return "parent_hidden";
        return "";
    }

    /** The GUI scale rounded to a whole number, at least 1. */
    static int guiScale() {
        // Fractional GUI scales are rounded to a whole number. The result is never below 1, so
        // snapping never divides by zero.
        return Math.max(1, (int) Math.round(Minecraft.getInstance().getWindow().getGuiScale()));
    }

    static float screenW() {
        return Minecraft.getInstance().getWindow().getGuiScaledWidth();
    }

    static float screenH() {
        return Minecraft.getInstance().getWindow().getGuiScaledHeight();
    }

    /** Float overload of {@link #statusTop(int)}. */
    static float statusTop(float guiHeight) {
        return statusTop((int) guiHeight);
    }

    /** The element's effective scale: for MOVE elements the global scale times its override, snapped
     *  for crispness; attached children carry their parent's instead. Other kinds are unscaled. */
    static float scaleOf(HudElement e) {
        if (e.kind != HudElement.Kind.MOVE) return 1;
        HudLayoutStore.Override o = OVERRIDES.get(e.id);
        // An attached child reads its parent's scale, so both always scale together.
        if (attached(e, o)) return scaleOf(e.parent);       // rides its parent's scale
        float raw = (o == null ? 1 : o.scale()) * globalScale;
        // A raw scale of exactly 1 skips snapping, so the default stays exactly 1.
        return raw == 1 ? 1 : HudGeometry.snapScale(raw, guiScale());
    }

    /** The resting box in screen coordinates WITHOUT the element's own transform; the enclosing
     *  frames' base transform still applies. */
    static HudGeometry.Box restingBox(HudElement e) {
        Seen seen = SEEN.get(e);
        if (seen != null && seen.local != null) return seen.base.apply(seen.local);
        return e.hintBox(screenW(), screenH(), statusTop(screenH()));
    }

    /** Where the element is shown now, clamped on screen. An attached child with no reading yet
     *  follows its parent's transform. */
    static HudGeometry.Box displayedBox(HudElement e) {
        Seen seen = SEEN.get(e);
        HudGeometry.Box local = seen != null && seen.local != null ? seen.local
                : e.hintBox(screenW(), screenH(), statusTop(screenH()));
        // Only an attached child with no reading at all takes this path. The parent's base is
        // removed so the hint box, which is in screen terms, is carried only by the parent's own
        // motion.
        if (seen == null && e.parent != null && attached(e, OVERRIDES.get(e.id))) {
            Seen parentSeen = SEEN.get(e.parent);            // no own reading yet: ride the parent's motion
            HudGeometry.Transform parentBase = parentSeen == null ? HudGeometry.Transform.IDENTITY : parentSeen.base;
            return absNow(e.parent, 0).then(parentBase.inverse()).apply(local);
        }
        return HudGeometry.clampOnScreen(absNow(e, 0).apply(local), screenW(), screenH());
    }

    /** The element's box carried by its parent's current transform, or its displayed box when it has
     *  no parent. */
    static HudGeometry.Box attachedBox(HudElement e) {
        if (e.parent == null) return displayedBox(e);
        Seen seen = SEEN.get(e);
        Seen parentSeen = SEEN.get(e.parent);
        HudGeometry.Transform parentBase = parentSeen == null ? HudGeometry.Transform.IDENTITY : parentSeen.base;
        HudGeometry.Box local = seen != null && seen.local != null ? seen.local
                : parentBase.inverse().apply(e.hintBox(screenW(), screenH(), statusTop(screenH())));
        return absNow(e.parent, 0).apply(local);
    }

    /** Whether the element was recorded this frame or the last. */
    static boolean live(HudElement e) {
        Seen seen = SEEN.get(e);
        return seen != null && frame - seen.frame <= 1;
    }

    @Nullable
    static HudLayoutStore.Override override(HudElement e) {
        return OVERRIDES.get(e.id);
    }

    /** The element's override, or the default one when there is none. */
    static HudLayoutStore.Override overrideOrDefault(HudElement e) {
        HudLayoutStore.Override o = OVERRIDES.get(e.id);
        return o == null ? HudLayoutStore.Override.DEFAULT : o;
    }

    static void set(HudElement e, @Nullable HudLayoutStore.Override o) {
        // Default overrides are removed instead of stored, so the map holds only real changes and
        // isDefault stays accurate.
        if (o == null || o.isDefault()) OVERRIDES.remove(e.id);
        else OVERRIDES.put(e.id, o);
    }

    /** The global HUD scale. */
    static float globalScale() {
        return globalScale;
    }

    static Map<String, HudLayoutStore.Override> snapshot() {
        // A shallow copy, so later set() calls do not change the snapshot's map.
        return new HashMap<>(OVERRIDES);
    }

    /** Replaces the overrides with a snapshot; null leaves none. */
    static void restore(Map<String, HudLayoutStore.Override> snapshot) {
        OVERRIDES.clear();
        if (snapshot != null) OVERRIDES.putAll(snapshot);
    }

    /** Removes the overrides of every registered element. */
    static void resetAll() {
        // Overrides for ids that are not registered stay in the map, so they are still written
        // back on save.
        for (HudElement e : HudElements.all()) OVERRIDES.remove(e.id);
    }

    /* === Persistence === */

    /** The layout file path for this install. */
    static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    /** Loads overrides, reporting an unreadable file that was renamed. Replaces all override state
     *  (scale included: defaults-only forces scale 1), so a repeat call never inherits a prior load's
     *  values. Returns the number of overrides loaded. */
    static int load() {
        // All state is reset before the defaults-only check, so that mode starts from nothing even
        // after an earlier load.
        OVERRIDES.clear();
        raw = new LinkedHashMap<>();
        extra = new JsonObject();
        globalScale = 1;
        if (DEFAULTS_ONLY) return 0;
        HudLayoutStore.Loaded loaded = HudLayoutStore.load(file());
        globalScale = loaded.scale();
        OVERRIDES.putAll(loaded.elements());
        raw = loaded.raw();
        extra = loaded.extra();
        if (loaded.broken() != null) {
            LOG.warn("[Arcana] The HUD layout file was unreadable and was renamed to {}", loaded.broken().getFileName());
        }
        return OVERRIDES.size();
    }

    /** Writes to disk, keeping the file's content as loaded. Returns true when a file was written. */
    static boolean save() throws IOException {
        if (DEFAULTS_ONLY) return false;
        // The raw and extra data go back to the store so that content this class does not model
        // survives a save.
        HudLayoutStore.save(file(), globalScale, OVERRIDES, raw, extra);
        return true;
    }

    /* === Per-frame driving === */

    /** Starts a new frame: advances the frame counter and drops any frames left open. */
    static void beginFrame() {
        frame++;
        // Frames left open by the previous frame are dropped, so stale parents are never found on
        // the stack.
        STACK.clear();
    }

    /**
     * Records the status bar heights for {@link #statusTop(int)} and drops every frame an early return
     * left open, so the next frame starts from a clean stack.
     */
    static void endFrame(int leftHeight, int rightHeight) {
        // Negative heights are clamped to 0 so statusTop never sits below the screen height.
        lastLeft = Math.max(0, leftHeight);
        lastRight = Math.max(0, rightHeight);
        STACK.clear();
    }

    /**
     * Whether a GUI layer should be suppressed because every Arcana element registered on it is hidden.
     * Layers with no registered element are never suppressed, so other content on them is untouched.
     */
    static boolean layerHidden(ResourceLocation layer) {
        boolean any = false;
        for (HudElement e : HudElements.all()) {
            if (!layer.equals(e.layer)) continue;
            any = true;
            if (shown(e)) return false;
        }
        // A layer with no registered elements returns false. A layer with at least one shown
        // element returns false at the first one found.
        return any;
    }

    private static Map<String, Object> boxMap(HudGeometry.Box b) {
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        m.put("x", b.x());
        m.put("y", b.y());
        m.put("w", b.w());
        m.put("h", b.h());
        return m;
    }
}
