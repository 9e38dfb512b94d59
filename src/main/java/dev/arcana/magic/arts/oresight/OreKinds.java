package dev.arcana.magic.arts.oresight;

import dev.arcana.magic.beginner.BeginnerData;
import dev.arcana.magic.beginner.OrePing;
import dev.arcana.text.ArcanaText;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The ore kinds Ore Sight can highlight. Six ores are chosen by default; any ore the player has
 * discovered is offered too. Which ones are currently shown is {@link #chosen(ServerPlayer)} — a
 * per-player choice stored on the player.
 */
public final class OreKinds {
    /** A standard ore kind: tag, display label and marker colour (0xRRGGBB). */
    public record Kind(String id, String label, int color) {
        /** The ore's name as a localized chat component ("arcana.ore.&lt;name&gt;"). */
        public Component text() {
            // Only the part after the last slash names the key, so "c:ores/gold" becomes
            // "arcana.ore.gold"; a tag without a slash uses the whole id.
            return ArcanaText.tr(
                    "arcana.ore." + id.substring(id.lastIndexOf('/') + 1));
        }
    }

    /** The standard ores Ore Sight ships with. */
    public static final List<Kind> STANDARD = List.of(
            new Kind("c:ores/diamond", "Diamond", 0x5FF3FF),
            new Kind("c:ores/emerald", "Emerald", 0x3DFF78),
            new Kind("c:ores/gold", "Gold", 0xFFD23F),
            new Kind("c:ores/netherite_scrap", "Ancient debris", 0xD08CFF),
            new Kind("c:ores/redstone", "Redstone", 0xFF3B3B),
            new Kind("c:ores/lapis", "Lapis", 0x4A74FF),
            // The everyday ores start unselected; a player opts in via the menu.
            // Diamond·Emerald·Gold·Ancient·Lapis·Starcore stay on by default.
            new Kind("c:ores/iron", "Iron", 0xE8B99A),
            new Kind("c:ores/copper", "Copper", 0xFF8A40),
            new Kind("c:ores/coal", "Coal", 0xA8A8BA),
            new Kind("c:ores/quartz", "Quartz", 0xF6F1E2),
            // The celestial/materia ores — all but Starcore off by default, opted into from the menu.
            new Kind("c:ores/starcore", "Starcore", 0xFFF2B0),
            new Kind("c:ores/moonsilver", "Moonsilver", 0x9FC2FF),
            new Kind("c:ores/meteoric_iron", "Meteoric iron", 0xE07A5F),
            new Kind("c:ores/selenite", "Selenite", 0xF0E6FF),
            new Kind("c:ores/wraithsilver", "Wraithsilver", 0xB8FFB0),
            new Kind("c:ores/soulglass", "Soulglass", 0x6FFFE0));

    /** The ores highlighted by default — these six; everything else is opt-in. */
    public static final Set<String> DEFAULTS = Set.of(
            "c:ores/diamond", "c:ores/emerald", "c:ores/gold",
            "c:ores/netherite_scrap", "c:ores/lapis", "c:ores/starcore");

    /** Persistent key holding the player's chosen ore tags, comma-separated. */
    private static final String KEY = "arcana_ore_sight";

    private OreKinds() {
    }

    /** A readable label for any ore tag: the standard label, or OrePing's label otherwise. */
    public static String label(String id) {
        for (Kind kind : STANDARD) {
            if (kind.id.equals(id)) return kind.label;
        }
        return OrePing.label(id);
    }

    /** The label as a localized component, for chat menus. */
    public static Component labelText(String id) {
        for (Kind kind : STANDARD) {
            if (kind.id.equals(id)) return kind.text();
        }
        return Component.literal(OrePing.label(id));
    }

    /** A marker colour for any ore tag — the standard colour, or a stable hashed hue otherwise. */
    public static int color(String id) {
        for (Kind kind : STANDARD) {
            if (kind.id.equals(id)) return kind.color;
        }
        // The low 10 bits of the hash give one of 1024 hue steps in [0, 1); the same tag always
        // maps to the same hue, e.g. a masked value of 512 gives hue 0.5.
        float hue = (id.hashCode() & 0x3FF) / 1024.0F;
        // HSBtoRGB packs alpha into the top byte, so masking to 24 bits yields plain 0xRRGGBB like
        // the standard colours.
        return Color.HSBtoRGB(hue, 0.55F, 1.0F) & 0xFFFFFF;
    }

    /** Every ore tag offered in the menu: the standard kinds, then any ores the player discovered. */
    public static List<String> offered(ServerPlayer p) {
        var out = new ArrayList<String>();
        for (Kind kind : STANDARD) out.add(kind.id);
        var found = new ArrayList<>(BeginnerData.get(p.server).player(p.getUUID()).ores);
        // Discovered tags that match a standard kind are removed so each tag is offered once and
        // standard kinds keep their fixed order at the top.
        found.removeIf(out::contains);
        // Sort the discovered extras by their readable label.
        found.sort((a, b) -> label(a).compareToIgnoreCase(label(b)));
        out.addAll(found);
        return out;
    }

    /** The ore tags currently highlighted for {@code p} — the default six, or the saved choice. */
    public static List<String> chosen(ServerPlayer p) {
        CompoundTag data = p.getPersistentData();
        Set<String> picked;
        // A missing key means the player never saved a choice, so the defaults apply; a saved
        // empty string is a real choice and yields no ores.
        if (!data.contains(KEY)) {
            picked = DEFAULTS;
        } else {
            picked = new LinkedHashSet<>();
            // Blank pieces from leading, trailing or doubled commas are skipped, and surrounding
            // whitespace is trimmed before matching.
            for (String part : data.getString(KEY).split(",")) {
                if (!part.isBlank()) picked.add(part.trim());
            }
        }
        // Order the chosen kinds by their position in the offered list.
        var out = new ArrayList<String>();
        // Saved tags no longer offered are silently dropped here, so a choice naming an ore the
        // player lost track of shows nothing for it.
        for (String id : offered(p)) if (picked.contains(id)) out.add(id);
        return out;
    }

    /** Saves the chosen ore tags, keeping the menu's offered order. */
    static void choose(ServerPlayer p, Set<String> ids) {
        List<String> offered = offered(p);
        var kept = new ArrayList<String>();
        // Only offered tags are saved; ids outside the menu are discarded, and an empty set saves
        // an empty string rather than removing the key.
        for (String id : offered) if (ids.contains(id)) kept.add(id);
        p.getPersistentData().putString(KEY, String.join(",", kept));
    }
}
