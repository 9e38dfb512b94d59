/*
 * Maps a spell type name to an integer colour; unlisted names, Arcane included, get one default
 * colour.
 */
package dev.arcana.magic.king;

public final class KingWorldType {
    private KingWorldType() { }
    public static int color(String type) { return switch (type) { case "Fire" -> 0xFF8C45; case "Water" -> 0x6ADEFF; case "Earth" -> 0xD8B785; case "Wind" -> 0xB6F2D8; case "Lightning" -> 0xEDD4FF; case "Light" -> 0xFFE8A2; case "Nature" -> 0x88EC94; case "Radiation" -> 0xC3ED6E; case "Space" -> 0x9F7EFF; case "Time" -> 0x9AE1D0; case "Enhancement" -> 0xFFBDA2; default -> 0xD99EFF; }; }
}
