package dev.arcana.magic.rifttravel;

import dev.arcana.text.ArcanaText;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * What the coordinate prompt accepts, and how it says no.
 *
 * <p>Two grammars: bare numbers, and the F3+C copy of a teleport command. Relative arguments are
 * refused rather than guessed at, since there is no anchor to apply them to.
 */
public final class RiftCoordinates {
    public static final String RELATIVE = "arcana.rift_travel.coords.relative";

    public static final String JUNK = "arcana.rift_travel.coords.junk";
    public static final String RANGE = "arcana.rift_travel.coords.range";
    public static final String COUNT = "arcana.rift_travel.coords.count";
    /** Refused before the grammar runs. */
    public static final String LONG = "arcana.rift_travel.coords.long";

    public static final String CEILING_SURFACE = "arcana.rift_travel.coords.ceiling_surface";
    public static final String CEILING = "arcana.rift_travel.coords.ceiling";
    public static final String DIMENSION = "arcana.rift_travel.coords.dimension";
    public static final String HEIGHT = "arcana.rift_travel.coords.height";

    /**
     * A destination as written. {@code surface} means no height was given, so {@code y} is a
     * placeholder. {@code dimension} is set only by the command form, and {@code yaw} is
     * {@link Float#NaN} unless that form supplied rotations.
     */
    public record Point(double x, double y, double z, boolean surface, String dimension, float yaw) {}

    /**
     * {@code errorText} is null on success; {@link #error()} gives its English text.
     */
    public record Parsed(Point point, Component errorText) {
        public Parsed(Point point, String error) {
            this(point, error == null ? null : Component.literal(error));
        }

        public boolean ok() {
            return point != null;
        }

        public String error() {
            return errorText == null ? null : dev.arcana.text.ArcanaText.english(errorText);
        }
    }

    /** Plain or signed, at most 8 integer digits, at most 3 decimals. */
    private static final Pattern NUMBER = Pattern.compile("[+-]?\\d{1,8}(\\.\\d{1,3})?");

    /** {@code /execute in <dim> run tp @s <args>}, with or without the leading slash. */
    private static final Pattern F3C = Pattern.compile(
            "^/?execute\\s+in\\s+(\\S+)\\s+run\\s+(?:tp|teleport)\\s+@s\\s+(.*)$", Pattern.CASE_INSENSITIVE);

    private RiftCoordinates() {}

    /** Grammar only; height bounds are checked by {@link #parse}. */
    public static Parsed syntax(String text) {
        if (text == null) {
            return fail(COUNT);
        }
        String s = text.trim();
        if (s.isEmpty()) {
            return fail(COUNT);
        }
        if (s.length() > 128) {
            return fail(LONG);
        }

        String dimension = null;
        String args = s;

        Matcher f3c = F3C.matcher(s);
        if (f3c.matches()) {
            ResourceLocation id = ResourceLocation.tryParse(f3c.group(1).toLowerCase(java.util.Locale.ROOT));
            // Shape-checked only, not looked up in a registry; the id is stored lowercase.
            if (id == null || id.toString().length() > 128) {
                return fail(DIMENSION);
            }
            dimension = id.toString();
            args = f3c.group(2).trim();
        } else if (s.toLowerCase(java.util.Locale.ROOT).startsWith("/")
                || s.toLowerCase(java.util.Locale.ROOT).startsWith("execute")) {
            // A command other than the accepted one: relative if it uses ~ or ^, otherwise junk.
            if (s.indexOf('~') < 0 && s.indexOf('^') < 0) {
                return fail(JUNK);
            }
            return fail(RELATIVE);
        }

        // Relative (~) and local (^) coordinates have no anchor here and are refused.
        if (args.indexOf('~') >= 0 || args.indexOf('^') >= 0) {
            return fail(RELATIVE);
        }

        // A leading separator leaves an empty first token, which is then skipped.
        String[] tok = args.isEmpty() ? new String[0] : args.split("[\\s,]+");
        int start = tok.length > 0 && tok[0].isEmpty() ? 1 : 0;
        int n = tok.length - start;

        // Math.max guards the array size, although n is never negative here.
        double[] v = new double[Math.max(0, n)];
        for (int i = 0; i < n; i++) {
            String t = tok[start + i];
            if (!NUMBER.matcher(t).matches()) {
                return fail(JUNK);
            }
            v[i] = Double.parseDouble(t);
        }

        double x;
        double y;
        double z;
        boolean surface;
        float yaw = Float.NaN;
        if (dimension != null) {
            // A dimension line needs either 3 or 5 values. With 5, the fifth value, the pitch, is
            // dropped.
            if (n == 3) {
                x = v[0];
                y = v[1];
                z = v[2];
                surface = false;
            } else if (n == 5) {
                // Three position values and two rotations; only the yaw is kept.
                x = v[0];
                y = v[1];
                z = v[2];
                surface = false;
                // wrap is the only place where the yaw is set, so yaw stays NaN for every other
                // form.
                yaw = (float) wrap(v[3]);
            } else {
                return fail(COUNT);
            }
        } else if (n == 3) {
            x = v[0];
            y = v[1];
            z = v[2];
            surface = false;
        } else if (n == 2) {
            x = v[0];
            // A y of 0 here means nothing, because surface tells the caller to choose the height.
            y = 0;
            z = v[1];
            surface = true;
        } else {
            return fail(COUNT);
        }

        // This is the horizontal limit. NUMBER allows up to 8 digits, so values up to 99,999,999
        // reach this check.
        if (Math.abs(x) > 29_999_984 || Math.abs(z) > 29_999_984) {
            return fail(RANGE);
        }
        // With NUMBER's digit limits these values are always finite, so this check is only a
        // backstop.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return fail(JUNK);
        }
        return new Parsed(new Point(x, y, z, surface, dimension, yaw), (Component) null);
    }

    public static Component boundsText(
            Point point, int minY, int maxY, boolean ceiling, int logicalTop) {
        if (point == null) {
            return dev.arcana.text.ArcanaText.tr(COUNT);
        }
        if (point.surface()) {
            return ceiling
                    ? dev.arcana.text.ArcanaText.tr(CEILING_SURFACE)
                    : null;
        }
        // The height must leave two blocks of headroom. With minY -64 and maxY 320, the y values
        // from -64 to 318 pass.
        if (point.y() < minY || point.y() > maxY - 2) {
            return dev.arcana.text.ArcanaText.tr(
                    HEIGHT, String.valueOf(minY), String.valueOf(maxY - 2));
        }
        if (ceiling && point.y() > logicalTop - 2) {
            return dev.arcana.text.ArcanaText.tr(CEILING);
        }
        return null;
    }

    public static String bounds(Point point, int minY, int maxY, boolean ceiling, int logicalTop) {
        Component message = boundsText(point, minY, maxY, ceiling, logicalTop);
        return message == null ? null : dev.arcana.text.ArcanaText.english(message);
    }

    /**
     * Grammar plus height bounds; a line that names a dimension skips the bounds check.
     */
    public static Parsed parse(String text, int minY, int maxY, boolean ceiling, int logicalTop) {
        Parsed syntactic = syntax(text);
        // Lines that name a dimension skip the height checks, because those bounds belong to the
        // current level.
        if (!syntactic.ok() || syntactic.point().dimension() != null) {
            return syntactic;
        }
        Component message = boundsText(syntactic.point(), minY, maxY, ceiling, logicalTop);
        return message == null ? syntactic : new Parsed(null, message);
    }

    private static Parsed fail(String key) {
        return new Parsed(null, dev.arcana.text.ArcanaText.tr(key));
    }

    /** Normalises degrees to {@code [-180, 180)}. */
    private static double wrap(double degrees) {
        // Java's % keeps the sign of the dividend, so negative angles are adjusted afterwards. For
        // example, 540 becomes -180 and -190 becomes 170.
        double d = degrees % 360.0;
        if (d >= 180.0) {
            d -= 360.0;
        }
        if (d < -180.0) {
            d += 360.0;
        }
        return d;
    }
}
