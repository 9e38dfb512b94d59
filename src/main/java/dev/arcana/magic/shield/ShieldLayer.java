package dev.arcana.magic.shield;

import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * What the player decides to do with one slot of a dome.
 *
 * @param percent of the outer dome this layer stands at, clamped to the kind's range
 * @param option  the affinity of an AFFINITY layer, or what a SPELL layer casts; empty for the
 *                other kinds
 * @param tier    clamped to the kind's maximum tier
 */
public record ShieldLayer(LayerKind kind, int percent, String option, int tier) {

    /** The most layers a stored list keeps. */
    public static final int MAX = 4;

    /** The affinities an AFFINITY layer can take. */
    public static final List<String> AFFINITIES =
        List.of("Fire", "Water", "Earth", "Wind", "Lightning", "Light",
            "Shadow", "Space", "Time", "Radiation", "Nature", "Arcane");

    /** A colour per affinity, in the same order. */
    private static final int[] AFFINITY_COLORS = {
        0xFF7A2E, 0x5FB8FF, 0xC29A62, 0xC8F2E6,
        0xFFF06A, 0xFFE9A8, 0x7A58B0, 0x8E7CFF,
        0xE6D28A, 0x9BFF4A, 0x6FD36F, 0xC59BFF
    };

    public ShieldLayer {
        if (kind == null) {
            throw new IllegalArgumentException("A layer needs a kind");
        }
        // Stored or synced values are untrusted until clamped.
        percent = Math.clamp(percent, kind.min, kind.max);
        // Options are capped at 64 characters before the affinity check, so an over-long name
        // becomes the first affinity.
        option = option == null ? "" : option.length() > 64 ? option.substring(0, 64) : option;
        if (kind == LayerKind.AFFINITY && !AFFINITIES.contains(option)) {
            option = AFFINITIES.getFirst();
        }
        // Kinds other than AFFINITY and SPELL never keep an option, whatever was passed in.
        if (kind != LayerKind.AFFINITY && kind != LayerKind.SPELL) {
            option = "";
        }
        tier = Math.clamp(tier, 0, kind.maxTier);
    }

    /** A layer opened at the start of its range, at tier 0. */
    public static ShieldLayer fresh(LayerKind kind, String option) {
        return new ShieldLayer(kind, kind.start, option, 0);
    }

    public ShieldLayer withPercent(int value) {
        return new ShieldLayer(kind, value, option, tier);
    }

    public ShieldLayer withOption(String value) {
        return new ShieldLayer(kind, percent, value, tier);
    }

    public ShieldLayer withTier(int value) {
        return new ShieldLayer(kind, percent, option, value);
    }

    /** The blocks this layer stands at on a dome of {@code dome} radius. */
    public double radius(double dome) {
        // Worked example: a 40-block dome with a layer at 25 percent gives a 10-block radius.
        return dome * percent / 100.0;
    }

    /**
     * The layer's own colour: the kind's colour, or the affinity's for an AFFINITY layer.
     *
     * <p>An unknown affinity falls back to the first colour rather than throwing.
     */
    public int color() {
        if (kind != LayerKind.AFFINITY) {
            return kind.color;
        }
        int i = AFFINITIES.indexOf(option);
        // indexOf gives -1 for an unknown name; max(0, i) maps it to the first colour.
        return AFFINITY_COLORS[Math.max(0, i)];
    }

    /**
     * An affinity as the player reads it: translated when known, shown as stored otherwise.
     */
    public static Component affinityText(String affinity) {
        return affinity != null && AFFINITIES.contains(affinity)
            ? ArcanaText.tr("arcana.shield.affinity." + affinity.toLowerCase(Locale.ROOT))
            : Component.literal(affinity == null ? "" : affinity);
    }

    /** The line shown for this layer. */
    public Component titleText() {
        return ShieldLayers.titleText(this);
    }

    /** {@link #titleText()} flattened for the places that genuinely need a {@code String}. */
    public String title() {
        return ArcanaText.english(titleText());
    }

    public CompoundTag write() {
        var tag = new CompoundTag();
        tag.putString("kind", kind.id());
        tag.putInt("percent", percent);
        tag.putString("option", option);
        tag.putInt("tier", tier);
        return tag;
    }

    /**
     * @return the layer, or {@code null} when the tag names a kind this version does not know, so
     *         one unknown layer is dropped rather than failing the whole load.
     */
    public static ShieldLayer read(CompoundTag tag) {
        var kind = LayerKind.of(tag.getString("kind"));
        return kind == null ? null : new ShieldLayer(kind, tag.getInt("percent"),
            tag.getString("option"), tag.getInt("tier"));
    }

    public static ListTag save(List<ShieldLayer> layers) {
        var list = new ListTag();
        for (ShieldLayer layer : layers) {
            list.add(layer.write());
        }
        return list;
    }

    public static List<ShieldLayer> load(ListTag list) {
        var out = new ArrayList<ShieldLayer>();
        // Stops after MAX kept layers; skipped or unknown entries do not count towards the cap.
        for (int i = 0; i < list.size() && out.size() < MAX; i++) {
            // Non-compound entries are skipped rather than read as empty tags.
            if (list.get(i).getId() != Tag.TAG_COMPOUND) {
                continue;
            }
            var layer = read(list.getCompound(i));
            if (layer != null) {
                out.add(layer);
            }
        }
        // The returned list is immutable.
        return List.copyOf(out);
    }
}
