package dev.arcana.magic.titles;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.text.ArcanaText;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

/**
 * Shared player-title formatting used by the tab list and chat.
 */
public final class TitleStyle {
    // Rank colors, indexed by rank ordinal
    private static final int[] COLORS = {
        0xAAAAAA, 0x55FF55, 0x55FFFF, 0xFFFF55, 0xFFAA00,
        0xFF55FF, 0xFFD66B, 0xA98BFF};

    /**
     * Shared prefix for title lang keys and Eye requirement keys.
     */
    static final String KEY = "arcana.title.";
    /**
     * Built lazily on first use; volatile so other threads see the finished map.
     */
    private static volatile Map<String, String> keys;

    private TitleStyle() {
    }

    /** Translates a known title label; unknown labels stay literal. */
    public static Component title(String label) {
        if (label == null || label.isEmpty()) return Component.empty();
        // Looked up by English label, so only labels equal to a known English form translate.
        String key = keys().get(label);
        return key == null ? Component.literal(label) : ArcanaText.tr(key);
    }

    /** Translates a known requirement; others stay literal. */
    public static Component requirement(String id, String requirement) {
        if (requirement == null || requirement.isEmpty()) return Component.empty();
        String key = requirementKey(id);
        if (key == null) return Component.literal(requirement);
        // Use the key only when its English text matches the given requirement.
        var keyed = Component.translatableWithFallback(key, requirement);
        // Falls back to literal text if the lang entry's English differs, which keeps custom
        // requirement text.
        return requirement.equals(ArcanaText.english(keyed)) ? keyed : Component.literal(requirement);
    }

    /** Lang key for an Eye or Journey requirement, or null. */
    private static String requirementKey(String id) {
        if (id == null || id.isBlank()) return null;
        // Eye ids may arrive with or without the "eye/" prefix.
        String eye = id.startsWith("eye/") ? id.substring(4) : id;
        for (EyeTitles.Entry entry : EyeTitles.all())
            if (entry.id().equals(eye)) return KEY + eye + ".requirement";
        ResourceLocation parsed = ResourceLocation.tryParse(id);
        if (parsed != null && parsed.getPath().startsWith("journey/"))
            return "advancements." + parsed.getNamespace() + "."
                + parsed.getPath().replace('/', '.') + ".description";
        return null;
    }

    private static Map<String, String> keys() {
        Map<String, String> known = keys;
        // Concurrent first calls may each build the map; the results are equal, so either is kept.
        if (known != null) return known;
        // Maps each English label back to its lang key.
        var built = new HashMap<String, String>();
        for (String key : PlayerTitles.LABELS)
            built.putIfAbsent(PlayerTitles.label(key), KEY + key);
        for (EyeTitles.Entry eye : EyeTitles.all())
            built.putIfAbsent(eye.name(), KEY + eye.id());
        return keys = Map.copyOf(built);
    }

    private static MutableComponent tag(Component title, Style style) {
        return ArcanaText.tr("arcana.titles.tag", title).append(" ").setStyle(style);
    }

    /** Colored rank marker rendered from the synced rank. */
    public static MutableComponent rank(MagicCatalog.Rank rank) {
        String label = "[" + rank.label() + "]";
        MutableComponent text = Component.empty();
        // Indexed by ordinal, so the number of ranks cannot exceed the eight colors.
        int c = COLORS[rank.ordinal()];

        for (int i = 0; i < label.length(); i++) {
            boolean base = rank == MagicCatalog.Rank.PRIMORDIAL;
            // The mix runs from 0 at the first character to 1 at the last; emperor and above stop
            // at 0.65, and lower ranks stay solid.
            double mix = base ? (double) i / (label.length() - 1) :
                rank.ordinal() >= MagicCatalog.Rank.EMPEROR.ordinal() ? (double) i / (label.length() - 1) * 0.65
                    : 0;

            int color = base ? 0xFFE2A0 : 0xFFFFFF;

            // Blend the rank color toward white (gold for Primordial) along the label.
            int tc = blend(c, color, mix);

            text.append(Component.literal(label.substring(i, i + 1)).setStyle(
                Style.EMPTY.withColor(tc).withBold(rank.ordinal() >= MagicCatalog.Rank.SAINT.ordinal())));
        }

        return text;
    }

    /** Rank and title prefixed to the name, without Eye titles. */
    public static MutableComponent name(MagicCatalog.Rank rank, String title, int color, Component name) {
        return name(rank, title, color, List.of(), name);
    }

    /** Rank, then each Eye title, then the Journey title, before the name. */
    public static MutableComponent name(MagicCatalog.Rank rank, String title, int color,
                                        List<EyeTitles.Entry> eyes, Component name) {
        MutableComponent text = Component.empty()
            .append(rank(rank))
            .append(Component.literal(" ").setStyle(Style.EMPTY));
        for (EyeTitles.Entry entry : eyes)
            text.append(tag(entry.nameText(), Style.EMPTY.withColor(entry.color()).withBold(entry.bold())));
        if (!title.isBlank())
            text.append(tag(title(title), Style.EMPTY.withColor(color).withBold(false)));
        // The name is copied so appending never mutates the caller's component.
        return text.append(name.copy());
    }

    /** Linear mix of two RGB colors, per channel. */
    private static int blend(int a, int b, double mix) {
        // Truncating to int, so for example a 0.5 mix of 0xFF and 0x00 gives 127.
        int r = (int) ((a >> 16 & 0xFF) * (1.0 - mix) + (b >> 16 & 0xFF) * mix);
        int g = (int) ((a >> 8 & 0xFF) * (1.0 - mix) + (b >> 8 & 0xFF) * mix);
        int bl = (int) ((a & 0xFF) * (1.0 - mix) + (b & 0xFF) * mix);
        return r << 16 | g << 8 | bl;
    }
}
