package dev.arcana.magic.eyes;

import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * The face pad's eye layouts: pixel patterns on an 8x8 field. Pixels with x &gt;= 4 belong to
 * side 0, the rest to side 1, unless the layout is a single eye.
 */
public final class EyeLayouts {
    /** The pupils, wherever the layout puts them. */
    public static final int IRIS = 0;

    /** The eye's outline. */
    public static final int RIM = 1;

    /** A closed lid: not counted when finding where an eye sits. */
    public static final int LID = 2;

    /** One pixel of the face pad and its role. */
    public record Pixel(int x, int y, int role) {
    }

    /** One layout: its pixels, and whether it is a single eye. {@code pixels} is copied. */
    public record Layout(int id, String name, String source, List<Pixel> pixels,
                         boolean single) {
        /**
         * Copied so a caller's list can't change a layout afterwards, and so the list handed out
         * is unmodifiable.
         */
        public Layout {
            pixels = List.copyOf(pixels);
        }

        /** The pixels of one eye: x &gt;= 4 for side 0, x &lt; 4 otherwise; all of them for a single eye. */
        public List<Pixel> eye(int side) {
            // Split is on x: for example a pixel at x 5 is side 0, at x 2 side 1. A single eye
            // ignores side and returns all its pixels for either.
            return single ? pixels : pixels.stream().filter(p -> side == 0 ? p.x >= 4 : p.x < 4).toList();
        }

        /** Whether this layout shows no eye at all. */
        public boolean none() {
            return pixels.isEmpty();
        }

        /**
         * Where this eye sits, in the pad's own pixel units: {@code {x, y}}. The mean of its
         * iris pixels, else of its non-lid pixels, else a fixed default.
         */
        public float[] centre(int side) {
            var own = eye(side);
            if (own.isEmpty()) {
                // Default centres sit in the middle of each half of the pad: x 5.5 for side 0, 2.5
                // for side 1, y 4.5.
                return new float[] {side == 0 ? 5.5f : 2.5f, 4.5f};
            }
            float x = 0, y = 0;
            int n = 0;
            for (var p : own) {
                if (p.role == IRIS) {
                    // Adding 0.5 aims at the pixel's middle. For wide(4) side 0 the only iris is
                    // (5,4), giving centre {5.5, 4.5}.
                    x += p.x + 0.5f;
                    y += p.y + 0.5f;
                    n++;
                }
            }
            if (n == 0) {
                // A layout with no pupils still has an eye: aim at where it is, not the pad's middle
                for (var p : own) {
                    // Lids only say where an eye is closed, so they are left out of the fallback
                    // mean.
                    if (p.role != LID) {
                        x += p.x + 0.5f;
                        y += p.y + 0.5f;
                        n++;
                    }
                }
            }
            // Only lid pixels on this side: use the same default as an empty side.
            if (n == 0) {
                return new float[] {side == 0 ? 5.5f : 2.5f, 4.5f};
            }
            return new float[] {x / n, y / n};
        }

        /** The translated name for a known id, else the literal name. */
        public Component nameText() {
            // Ids outside the key list, such as a negative one, fall back to the literal name.
            return id >= 0 && id < NAME_KEYS.size() ? ArcanaText.tr(NAME_KEYS.get(id)) : Component.literal(name);
        }

        /** The source caption, translated where it has a key, else literal. */
        public Component sourceText() {
            var key = SOURCE_KEYS.get(source);
            return key == null ? Component.literal(source) : ArcanaText.tr(key);
        }
    }

    /** One translation key per layout, by id. */
    private static final List<String> NAME_KEYS = List.of(
            "arcana.eye.layout.classic", "arcana.eye.layout.pupils",
            "arcana.eye.layout.tall", "arcana.eye.layout.wide_set_pupils",
            "arcana.eye.layout.tall_low", "arcana.eye.layout.lidded",
            "arcana.eye.layout.low", "arcana.eye.layout.high",
            "arcana.eye.layout.low_pupils", "arcana.eye.layout.high_pupils",
            "arcana.eye.layout.tall_lower", "arcana.eye.layout.lidded_low",
            "arcana.eye.layout.tall_pupils", "arcana.eye.layout.split",
            "arcana.eye.layout.full_low", "arcana.eye.layout.full_tall",
            "arcana.eye.layout.none", "arcana.eye.layout.single");

    /** Translation keys for the source captions written as text. */
    private static final Map<String, String> SOURCE_KEYS = Map.of(
            "4 (14 on the outer layer)", "arcana.eye.layout.source.outer_layer",
            "a pixel of your choosing", "arcana.eye.layout.source.chosen");

    /** Every layout, by id. */
    public static final List<Layout> ALL;

    /** The layout a fresh eye uses: the classic. */
    public static final int DEFAULT = 0;

    /** The single-eye layout, whose pixel is chosen. */
    public static final int SINGLE;

    /** Where a single-pixel eye sits until moved. */
    public static final int DEFAULT_SPOT = 35;

    /**
     * One cached layout per spot, so {@link #get(int, int)} returns the same value for the
     * same spot.
     */
    private static final Layout[] SPOTS = new Layout[64];

    static {
        // Each layout's id is its index, taken from all.size() before it is added, so the order of
        // these lines fixes every id and must match NAME_KEYS.
        var all = new ArrayList<Layout>();
        all.add(layout(all, "Classic", "0", wide(4)));
        all.add(layout(all, "Pupils", "1", pupils(4)));
        all.add(layout(all, "Tall", "2", wide(3), wide(4)));
        all.add(layout(all, "Wide-set pupils", "3", List.of(
                new Pixel(1, 4, IRIS), new Pixel(6, 4, IRIS))));
        all.add(layout(all, "Tall, low", "4 (14 on the outer layer)", wide(4), wide(5)));
        all.add(layout(all, "Lidded", "5", lids(3), wide(4)));
        all.add(layout(all, "Low", "6", wide(5)));
        all.add(layout(all, "High", "7", wide(3)));
        all.add(layout(all, "Low pupils", "8", pupils(5)));
        all.add(layout(all, "High pupils", "9", pupils(3)));
        all.add(layout(all, "Tall, lower", "10", wide(5), wide(6)));
        all.add(layout(all, "Lidded, low", "12", lids(4), wide(5)));
        all.add(layout(all, "Tall pupils", "15", pupils(5), pupils(6)));
        all.add(layout(all, "Split", "16", wide(3), wide(5)));
        all.add(layout(all, "Full, low", "17", full(5)));
        all.add(layout(all, "Full, tall", "18", full(5), full(6)));
        // The empty layout: none() is true for it.
        all.add(layout(all, "No eyes shown", "999", List.of()));
        // One layout shared by every single-pixel eye; its pixel is placed per spot
        all.add(new Layout(all.size(), "One eye", "a pixel of your choosing",
                List.of(new Pixel(3, 4, IRIS)), true));
        // The single layout is added last, so SINGLE is the final index, 17.
        SINGLE = all.size() - 1;
        ALL = List.copyOf(all);
    }

    private EyeLayouts() {
    }

    public static Layout get(int id) {
        // Out-of-range ids are clamped to the nearest layout rather than failing, so a bad stored
        // id shows the classic or the single layout.
        return ALL.get(Math.clamp(id, 0, ALL.size() - 1));
    }

    /**
     * The layout for {@code id}, with the spot (0-63, row by row) placed for a single-pixel
     * eye. The same spot always returns the same cached layout.
     */
    public static Layout get(int id, int spot) {
        var layout = get(id);
        if (!layout.single()) {
            return layout;
        }
        // Spots count row by row: spot 35 is x 3, y 4, the same pixel as the shared single layout.
        int at = Math.clamp(spot, 0, 63);
        var placed = SPOTS[at];
        if (placed == null) {
            // The cache is filled lazily without locking; two threads may each build one, but both
            // are equal records.
            SPOTS[at] = placed = new Layout(layout.id(), layout.name(), layout.source(),
                    List.of(new Pixel(at % 8, at / 8, IRIS)), true);
        }
        return placed;
    }

    /**
     * @param rows the layout's pixel rows, joined in order
     */
    @SafeVarargs
    private static Layout layout(List<Layout> all, String name, String source, List<Pixel>... rows) {
        var pixels = new ArrayList<Pixel>();
        for (var row : rows) {
            pixels.addAll(row);
        }
        return new Layout(all.size(), name, source, pixels, false);
    }

    /** A wide eye, sides rimmed so its middle pair reads as pupils. */
    private static List<Pixel> wide(int y) {
        return List.of(new Pixel(1, y, RIM), new Pixel(2, y, IRIS),
                new Pixel(5, y, IRIS), new Pixel(6, y, RIM));
    }

    /** A bare pair of pupils. */
    private static List<Pixel> pupils(int y) {
        return List.of(new Pixel(2, y, IRIS), new Pixel(5, y, IRIS));
    }

    /** A fully open row: the wide eye with its rims as pupils too. */
    private static List<Pixel> full(int y) {
        return List.of(new Pixel(1, y, IRIS), new Pixel(2, y, IRIS),
                new Pixel(5, y, IRIS), new Pixel(6, y, IRIS));
    }

    /** Lids over the eyes. */
    private static List<Pixel> lids(int y) {
        return List.of(new Pixel(2, y, LID), new Pixel(5, y, LID));
    }
}
