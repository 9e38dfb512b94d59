package dev.arcana.magic.sins;

import java.util.Locale;

/**
 * The seven sin classes. The order is shared with the client: packets and effect parts carry the
 * ordinal.
 */
public enum Sin {
    /**
     * Reordering or inserting constants changes the ordinals the client reads.
     */
    WRATH(0xd8343a),
    GREED(0xe8c04a),
    PRIDE(0xffe5a3),
    ENVY(0x4fbf6a),
    SLOTH(0xd9beec),
    LUST(0xe36fb2),
    GLUTTONY(0xd98a3c);

    /** The sin's RGB colour, without alpha. */
    public final int color;

    Sin(int color) {
        this.color = color;
    }

    /** The lower-case name used in commands and saved data, e.g. "wrath". */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The sin with this id, ignoring case, or null for any other text. */
    public static Sin parse(String id) {
        if (id == null) return null;
        for (Sin sin : values()) {
            // Spaces around the input are ignored.
            if (sin.id().equalsIgnoreCase(id.trim())) return sin;
        }
        return null;
    }
}
