package dev.arcana.magic.candy.client;

import dev.arcana.magic.candy.CandyCritter;
import dev.arcana.magic.candy.GingerbreadMan;
import dev.arcana.magic.candy.GummyBear;
import dev.arcana.magic.candy.Mallow;

/**
 * The per-kind settings of the four candy critters: size, shadow, death clip, speed thresholds
 * and how many crumbs they burst into.
 */
record CandyKind(String id, float scale, float shadow, int deathClip, double walk, double hurry,
        double hurrySpeed, int crumbCount) {

    static final CandyKind GUMMY_BEAR = new CandyKind("gummy_bear", 1.0F, 0.3F, 24, 0.10D, 0.17D, 1.45D, 12);
    static final CandyKind GINGERBREAD_MAN = new CandyKind("gingerbread_man", 1.0F, 0.3F, 28, 0.11D, 0.20D, 1.30D, 14);
    static final CandyKind MALLOW = new CandyKind("mallow", 1.2F, 0.4F, 24, 0.09D, 0.14D, 1.35D, 12);
    // a slow crawl
    static final CandyKind PEPPERMINT_SNAIL = new CandyKind("peppermint_snail", 1.0F, 0.35F, 24, 0.03D, 1.0D, 1.0D, 12);

    /**
     * Not read in these files.
     */
    static final int FADE = 14;

    private static final int[][] GUMMY = {
        {0xC41E30, 0xE43A46, 0xF66C70},   // red
        {0xE87618, 0xF89830, 0xFFBE64},   // orange
        {0xECC41E, 0xFADE46, 0xFFF082},   // yellow
        {0x3CB840, 0x64D65A, 0x96EC82},   // green
        {0x246ED2, 0x4696EC, 0x7EC0FA},   // blue
        {0x8C40C4, 0xB068E0, 0xCE98F0},   // purple
    };

    /** Biscuit browns, icing white, and candy red and green. */
    private static final int[] GINGERBREAD = {0xB86A30, 0x8C4A1E, 0xC8803E, 0xFFF8F0, 0xD62834, 0x3CC45A};

    /** Soft whites. */
    private static final int[] MARSHMALLOW = {0xFFFFFF, 0xF6F1F3, 0xECE4E8, 0xFCE4EC};

    /** Toasted browns with a little pale left. */
    private static final int[] TOASTED = {0xC88A4E, 0x9A6232, 0xE8C090, 0xF6EEE6};

    private static final int[] PEPPERMINT = {0xDE2432, 0xF04A54, 0xFFFFFF, 0xF8F7FA, 0x80CEAA};

    /**
     * Anything not one of the first three kinds is treated as the snail.
     */
    static CandyKind of(CandyCritter critter) {
        return critter instanceof GummyBear ? GUMMY_BEAR
                : critter instanceof GingerbreadMan ? GINGERBREAD_MAN
                : critter instanceof Mallow ? MALLOW
                : PEPPERMINT_SNAIL;
    }

    /** The crumb palette of a critter; a toasted or burning mallow uses the toasted one. */
    static int[] crumbs(CandyCritter critter) {
        if (critter instanceof GummyBear bear) {
            // The bear's colour indexes the six rows, so it must stay within 0 to 5.
            return GUMMY[bear.colour()];
        }
        if (critter instanceof GingerbreadMan) {
            return GINGERBREAD;
        }
        if (critter instanceof Mallow) {
            // A mallow past half toasted, or burning as it dies, crumbles brown.
            return CandyLook.of(critter).toast > 0.5D || critter.isOnFire() ? TOASTED : MARSHMALLOW;
        }
        return PEPPERMINT;
    }
}
