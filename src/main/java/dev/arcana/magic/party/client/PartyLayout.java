package dev.arcana.magic.party.client;

/** Geometry shared by the party screen and HUD. */
public final class PartyLayout {
    public static final int HUD_ROW_HEIGHT = 34;
    public static final int HUD_ROW_DRAWN = 28;

    private PartyLayout() {
    }

    public static int rows(int panelHeight) {
        // Subtracts a fixed 133 pixel header and fits 48 pixel rows, never fewer than one.
        return Math.max(1, (panelHeight - 133) / 48);
    }

    /** Rows fitting between top and a safe bottom, capped at four and at the member count. */
    public static int hudRows(int screenHeight, int top, int members) {
        // Bottom is the lower of just under half the screen and 96 pixels above the edge; at
        // height 480 that is 232.
        int safeBottom = Math.min((int) (screenHeight * 0.49) - 3, screenHeight - 96);
        return Math.max(0, Math.min(Math.max(0, members), Math.min(4, (safeBottom - top) / HUD_ROW_HEIGHT)));
    }

    /**
     * At the default placement the safe bottom applies; otherwise rows fill the room
     * down to the screen edge, counting only the drawn height of the last row.
     */
    public static int hudRows(int screenHeight, int top, int members, boolean atDefault) {
        if (atDefault) return hudRows(screenHeight, top, members);
        // Adding a row step then subtracting the drawn height lets the last row need only 28
        // pixels: 62 pixels of room gives two rows.
        int room = (screenHeight - top + HUD_ROW_HEIGHT) - HUD_ROW_DRAWN;
        return Math.max(0, Math.min(Math.max(0, members), Math.min(4, room / HUD_ROW_HEIGHT)));
    }

    public static int offset(int requested, int available) {
        return Math.max(0, Math.min(requested, Math.max(0, available - 1)));
    }

    public static int lastOffset(int pageSize, int visibleRows) {
        // Rounds the last index down to a page start: size 10 with 4 rows gives 8.
        return Math.max(0, pageSize - 1) / Math.max(1, visibleRows) * Math.max(1, visibleRows);
    }
}
