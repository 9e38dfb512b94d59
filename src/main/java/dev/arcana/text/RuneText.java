package dev.arcana.text;

/**
 * Obscures text by replacing each non-ASCII letter or digit with a deterministic ASCII letter, one per code point;
 * everything else is kept in place.
 */
public final class RuneText {

    private RuneText() {}

    public static String obscure(String text) {
        if (text == null || text.isEmpty()) return "";
        StringBuilder out = new StringBuilder(text.length());
        // ASCII is always kept, so markup, spaces and English punctuation survive; surrogate pairs
        // map to a single letter.
        text.codePoints().forEach(cp -> out.appendCodePoint(cp >= 0x80 && Character.isLetterOrDigit(cp) ? runeWrite(cp) : cp));
        return out.toString();
    }

    /** Deterministic ASCII letter for a code point: golden-ratio scatter over its value, picking case and letter. */
    private static int runeWrite(int cp) {
        // Multiplication wraps on overflow, which the scatter relies on.
        int h = cp * (int) 0x9E3779B1;
        // floorMod over the unsigned shift gives 0..25, so 'a' through 'z'.
        int f = 97 + Math.floorMod(h >>> 11, 26);
        // Bit 7 picks the case; subtracting 32 gives the upper-case letter.
        return (h >>> 7 & 1) == 0 ? f : f - 32;
    }
}
