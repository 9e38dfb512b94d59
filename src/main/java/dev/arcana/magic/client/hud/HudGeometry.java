package dev.arcana.magic.client.hud;

import java.util.List;
import java.util.Locale;

public final class HudGeometry
{
    private HudGeometry() {}

    public enum Anchor {
        TOP_LEFT(0f, 0f),
        TOP(0.5f, 0f),
        TOP_RIGHT(1f, 0f),
        LEFT(0f, 0.5f),
        CENTER(0.5f, 0.5f),
        RIGHT(1f, 0.5f),
        BOTTOM_LEFT(0f, 1f),
        BOTTOM(0.5f, 1f),
        BOTTOM_RIGHT(1f, 1f),
        /** Placed relative to the top of the status-bar stack. */
        ABOVE_BARS(0.5f, 1f);

        private final float fx;
        private final float fy;

        Anchor(float fx, float fy) {
            this.fx = fx;
            this.fy = fy;
        }

        /** Unit fraction X (0 left … 1 right). */
        public float fx() { return fx; }

        /** Unit fraction Y (0 top … 1 bottom). */
        public float fy() { return fy; }

        /** {@code fx} scaled to the current screen width. */
        public float sx(float screenW) { return fx * screenW; }

        /** {@code fy} scaled to the current screen height; {@code ABOVE_BARS} uses {@code statusTop}. */
        public float sy(float screenH, float statusTop) {
            return this == ABOVE_BARS ? statusTop : fy * screenH;
        }

        public String id() { return name().toLowerCase(Locale.ROOT); }

        /** Parse an anchor by name (as written by {@link #id()}); {@code null} when unknown. */
        public static Anchor parse(String id) {
            if (id == null) return null;
            // Matching ignores case and surrounding whitespace, so " Top_Left " parses the same as
            // the id "top_left".
            for (Anchor a : values()) if (a.name().equalsIgnoreCase(id.trim())) return a;
            return null;
        }
    }

    /** An axis-aligned box in screen pixels: top-left {@code (x, y)} and size {@code (w, h)}. */
    public record Box(float x, float y, float w, float h) {
        public float right() { return x + w; }
        public float bottom() { return y + h; }
        public float cx() { return x + w / 2f; }
        public float cy() { return y + h / 2f; }

        /** Absolute pixel at a unit fraction across the box ({@code px(0f)} = left edge). */
        public float px(float fx) { return x + fx * w; }
        /** Absolute pixel at a unit fraction down the box ({@code py(0f)} = top edge). */
        public float py(float fy) { return y + fy * h; }

        /** Whether the point {@code (px, py)} is inside the box (right/bottom edges exclusive). */
        public boolean contains(double px, double py) {
            // Edges are half-open so adjacent boxes sharing an edge never both contain the same
            // point.
            return px >= x && px < x + w && py >= y && py < y + h;
        }

        /** Translate by a pixel offset, keeping the size. */
        public Box offset(float dx, float dy) { return new Box(x + dx, y + dy, w, h); }

        /** Area in pixels; never negative. */
        public float area() { return Math.max(0f, w) * Math.max(0f, h); }
    }

    /** A uniform scale plus translation ({@code p' = p * scale + (tx, ty)}). */
    public record Transform(float scale, float tx, float ty) {

        public static final Transform IDENTITY = new Transform(1f, 0f, 0f);

        /** Map one point ({@code x * scale + tx}, {@code y * scale + ty}). */
        public float[] apply(float x, float y) {
            return new float[]{x * scale + tx, y * scale + ty};
        }

        /** Map a box (corner translated, size scaled by {@code scale}). */
        public Box apply(Box b) {
            return new Box(b.x() * scale + tx, b.y() * scale + ty, b.w() * scale, b.h() * scale);
        }

        /** Compose: apply {@code inner} first, then this ({@code this(inner(p))}). */
        public Transform then(Transform inner) {
            // Translation of the inner transform is scaled by this scale before adding this
            // translation; swapping the operands gives a different result unless one scale is 1.
            return new Transform(scale * inner.scale,
                    inner.tx * scale + tx,
                    inner.ty * scale + ty);
        }

        /** The transform undoing this one; a zero scale is treated as 1. */
        public Transform inverse() {
            // A zero scale has no true inverse; using 1 avoids dividing by zero, so the result
            // only undoes the translation.
            float s = scale == 0f ? 1f : scale;
            return new Transform(1f / s, -tx / s, -ty / s);
        }

        public boolean isIdentity() {
            return Math.abs(scale - 1f) < 1e-6f && Math.abs(tx) < 1e-6f && Math.abs(ty) < 1e-6f;
        }

        /** Round the translation to whole GUI-scaled pixels. */
        public Transform snapped(int guiScale) {
            // guiScale below 1 is treated as 1. Example: tx = 10.3 with g = 2 gives round(20.6) /
            // 2 = 10.5.
            float g = Math.max(1, guiScale);
            return new Transform(scale,
                    Math.round(tx * g) / g,
                    Math.round(ty * g) / g);
        }
    }

    /**
     * The transform that scales a resting box by {@code scale} about its anchor pivot, places that pivot
     * at the anchor's screen point plus the offset, then shifts the scaled box back onto the screen.
     *
     * @param resting   the box as laid out in GUI space, not yet scaled
     * @param anchor    the reference point to place; ABOVE_BARS means the status-bar stack
     * @param dx dy     pixel offset applied after placement, before clamping
     * @param scale     zoom factor about the box's pivot; non-finite or non-positive means 1
     * @param screenW screenH statusTop usable area, and the status bars' top edge
     */
    public static Transform place(Box resting, Anchor anchor, float dx, float dy, float scale,
                                  float screenW, float screenH, float statusTop)
    {
        if (anchor == null) anchor = Anchor.TOP_LEFT;
        // NaN fails scale > 0, so it falls back to 1 along with zero, negative and infinite
        // scales.
        float s = scale > 0f && Float.isFinite(scale) ? scale : 1f;
        // Keep the pivot at the target: offset = target pivot - pivot * scale.
        float pivotX = resting.px(anchor.fx());
        float pivotY = resting.py(anchor.fy());
        // A non-finite offset is dropped to 0 so one bad value cannot turn the whole transform
        // into NaN.
        float targetX = anchor.sx(screenW) + finite(dx);
        float targetY = anchor.sy(screenH, statusTop) + finite(dy);
        // Worked example: pivot 40 at scale 2 with target 100 gives tx = 100 - 80 = 20, so the
        // scaled pivot lands exactly on 100 before clamping.
        float tx = targetX - pivotX * s;
        float ty = targetY - pivotY * s;

        // Clamp per axis so the scaled box stays on screen.
        Box placed = new Transform(s, tx, ty).apply(resting);
        // The shift is added to the translation, not the scale, so the box keeps its zoom and only
        // moves; x and y are clamped independently.
        tx += onScreen(placed.x(), placed.w(), screenW);
        ty += onScreen(placed.y(), placed.h(), screenH);
        return new Transform(s, tx, ty);
    }

    /** The shift keeping a (scaled) span on screen: fully onto it, else flush to the leading edge. */
    static float onScreen(float from, float size, float limit) {
        // Checked first so an oversized span is never pushed toward the trailing edge; e.g. from =
        // 10, size = 300, limit = 200 returns -10, putting the leading edge at 0.
        if (size >= limit) return -from;          // bigger than the screen: show the leading edge
        if (from < 0f) return -from;              // off the leading edge: push onto it
        if (from + size > limit) return limit - (from + size); // off the trailing edge
        return 0f;
    }

    /**
     * The offset of a placed box's anchor pivot from the anchor's screen point, i.e. the
     * {@code dx}/{@code dy} that {@link #place} would need to put the pivot there.
     */
    public static float[] offsetFor(Box placed, Anchor anchor, float screenW, float screenH, float statusTop) {
        return new float[]{
                placed.px(anchor.fx()) - anchor.sx(screenW),
                placed.py(anchor.fy()) - anchor.sy(screenH, statusTop)
        };
    }

    /** Snap a box to the nearest anchor by bucketing its center into the 3x3 grid. */
    public static Anchor nearestAnchor(Box placed, float screenW, float screenH) {
        int col = third(placed.cx(), screenW);
        int row = third(placed.cy(), screenH);
        // Relies on declaration order: the first nine constants form the 3x3 grid row by row, so
        // row * 3 + col is 0..8 and never yields ABOVE_BARS. Reordering or inserting a constant
        // before BOTTOM_RIGHT breaks this mapping.
        return Anchor.values()[row * 3 + col];
    }

    private static int third(float v, float size) {
        // A zero or negative screen size puts every box in the first column or row.
        if (size <= 0f) return 0;
        return v < size / 3f ? 0 : v < size * 2f / 3f ? 1 : 2;
    }

    /** Clamp a scale to 0.5-2.0 and round it to steps of {@code 1 / guiScale}. */
    public static float snapScale(float scale, int guiScale) {
        int g = Math.max(1, guiScale);
        float s = Float.isFinite(scale) ? Math.clamp(scale, 0.5f, 2.0f) : 1f;
        // With guiScale 3, a scale of 1.4 becomes round(4.2) = 4 steps, returned as 4 / 3 ≈ 1.333.
        int steps = Math.round(s * g);
        // 0.5 * g can land a hair above a whole number in float, and ceil would then give one step
        // too many; the small bias keeps e.g. g = 2 at min = 1.
        int min = (int) Math.ceil(0.5f * g - 1e-4f); // guard against float slop
        int max = 2 * g;
        return Math.clamp(steps, min, max) / (float) g;
    }

    /**
     * The residual placement offset that snaps a dropped box's edges/centers onto a nearby guide box
     * (within {@code threshold}); {@code dx}/{@code dy} are 0 on an axis with no near guide. The nearest
     * qualifying line wins per axis.
     */
    public static float[] snapDrop(Box moving, List<Box> guides, float threshold) {
        float bestX = Float.MAX_VALUE;
        float bestY = Float.MAX_VALUE;
        float[] mine = {moving.x(), moving.cx(), moving.right()};
        float[] mineY = {moving.y(), moving.cy(), moving.bottom()};
        if (guides != null) {
            for (Box g : guides) {
                if (g == null) continue;
                for (float m : mine) {
                    for (float t : new float[]{g.x(), g.cx(), g.right()}) {
                        float d = t - m;
                        // Strict < keeps the first candidate found on a tie, so guide order
                        // decides between equally near lines; bestX starts at MAX_VALUE so any
                        // in-threshold distance wins.
                        if (Math.abs(d) <= threshold && Math.abs(d) < Math.abs(bestX)) bestX = d;
                    }
                }
                for (float m : mineY) {
                    for (float t : new float[]{g.y(), g.cy(), g.bottom()}) {
                        float d = t - m;
                        if (Math.abs(d) <= threshold && Math.abs(d) < Math.abs(bestY)) bestY = d;
                    }
                }
            }
        }
        // The sentinel maps to 0, so an axis with no guide inside threshold, a null list or an
        // empty list leaves that axis unmoved. A negative threshold never matches.
        return new float[]{bestX == Float.MAX_VALUE ? 0f : bestX,
                bestY == Float.MAX_VALUE ? 0f : bestY};
    }

    /** Shift a box just enough to keep it fully on screen; a box bigger than the screen is moved to the top-left edge. */
    public static Box clampOnScreen(Box b, float screenW, float screenH) {
        return b.offset(onScreen(b.x(), b.w(), screenW), onScreen(b.y(), b.h(), screenH));
    }

    private static float finite(float v) {
        return Float.isFinite(v) ? v : 0f;
    }
}
