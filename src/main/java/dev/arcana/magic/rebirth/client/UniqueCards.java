package dev.arcana.magic.rebirth.client;

import com.google.gson.JsonObject;

import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.rebirth.RebirthBalance;
import dev.arcana.magic.rebirth.RebirthUi;
import dev.arcana.magic.rebirth.RebirthUnique;
import dev.arcana.magic.rebirth.genesis.GenesisBalance;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * How the cards of rebirth read to the player.
 *
 * <p>Turns the facts {@link dev.arcana.magic.rebirth.RebirthUi} holds into a card's name, icon,
 * description, facets and provenance.
 */
public final class UniqueCards {

    /** The order a casket lays them out in. Soul Memory first; the rolled uniques follow, in
     *  {@code RebirthUnique.ROLLED} order. */
    public static final List<String> ORDER = Stream.concat(Stream.of("arcana:soul_memory",
            "arcana:sovereign_soul", "arcana:genesis"), RebirthUnique.ROLLED.stream()).toList();

    public record Card(String id, String name, String icon, boolean spell, int tier, String description,
                List<String> facets) {}

    private UniqueCards() {}

    /**
     * Which cards a casket shows, in order. A fixed card shows when it is held or once its tier is
     * open: tier 1 after a rebirth, the others after a transcendence. A rolled card shows only while
     * it is held and known to the catalog.
     */
    public static List<String> shown(MagicClient data) {
        // Missing fields read through RebirthUi.number; the casts truncate any fractional count
        // toward zero.
        JsonObject state = RebirthUi.state(data);
        int cycles = (int) RebirthUi.number(state, "count");
        int transcends = (int) RebirthUi.number(state, "transcends");
        ArrayList<String> result = new ArrayList<>();

        for (String id : ORDER) {
            boolean owned = RebirthUi.holds(data, id);
            int tier = RebirthUnique.tierOf(id);
            // Rolled cards need the catalog entry as well as the hold, so a rolled id the catalog
            // has dropped stays hidden even when held. Fixed cards show on hold alone, or once
            // their tier's counter is above zero.
            boolean received = RebirthUnique.isRolled(id)
                    ? owned && data != null && data.spell(id) != null
                    : (owned || (tier == 1 ? cycles > 0 : transcends > 0));

            if (received) {
                result.add(id);
            }
        }
        return result;
    }

    /** Whether to say why the rest of the cards lie sealed: the player has rebirthed but not transcended. */
    public static boolean sealed(MagicClient data) {
        JsonObject state = RebirthUi.state(data);
        // Rebirthed at least once but never transcended; a transcendence count of zero or below
        // reads as none.
        return RebirthUi.number(state, "count") > 0 && RebirthUi.number(state, "transcends") <= 0;
    }

    /**
     * Builds every field of the card in one pass; spell comes from isUniqueSpell, not from whether
     * the catalog knows the id.
     */
    public static Card of(String id, MagicClient data) {
        boolean spell = RebirthUnique.isUniqueSpell(id);
        return new Card(
                id,
                name(id, data),
                icon(id, data),
                spell,
                RebirthUnique.tierOf(id),
                description(id, data),
                facets(id, data));
    }

    /** The card's tagline. */
    public static Component tagline() {
        return Component.translatable(TAGLINE_KEY);
    }

    public static String name(String id, MagicClient data) {
        return nameText(id, data).getString();
    }

    /** A card's display name, taken from the catalog when the id is in it. */
    public static Component nameText(String id, MagicClient data) {
        if (id == null) {
            return Component.empty();
        }
        // Names look in the English catalog, spells before skills, so a spell and a skill sharing
        // an id take the spell's name.
        if (data != null) {
            MagicCatalog.Data catalog = data.englishCatalog();
            for (MagicCatalog.Spell spell : catalog.spells()) {
                if (spell.id().equals(id)) {
                    return ArcanaText.spell(spell);
                }
            }
            for (MagicCatalog.Skill skill : catalog.skills()) {
                if (skill.id().equals(id)) {
                    return ArcanaText.skill(skill);
                }
            }
        }
        // Ids outside the catalog fall back to fixed translation keys; any other id shows as its
        // raw text.
        return switch (id) {
            case "arcana:soul_memory" -> Component.translatable("arcana.screen.unique.card.name.soul_memory");
            case "arcana:sovereign_soul" -> Component.translatable("arcana.screen.unique.card.name.sovereign_soul");
            case "arcana:genesis" -> Component.translatable("arcana.screen.unique.card.name.genesis");
            default -> Component.literal(id);
        };
    }

    /**
     * A null id takes the default icon rather than failing in the switch below.
     */
    public static String icon(String id, MagicClient data) {
        if (id == null) {
            return "star";
        }
        // Catalog spells and skills use their own icon when they have one.
        MagicCatalog.Spell spell = data == null ? null : data.spell(id);
        // A blank catalog icon counts as none, so the search falls through to the next source.
        if (spell != null && !spell.icon().isBlank()) {
            return spell.icon();
        }
        MagicCatalog.Skill skill = skill(id, data);
        if (skill != null && !skill.icon().isBlank()) {
            return skill.icon();
        }
        // GenesisBalance.ABILITY is a compile-time constant, which lets it serve as a case label.
        return switch (id) {
            case "arcana:sovereign_soul" -> "soul_anchor";
            case GenesisBalance.ABILITY -> "day";
            default -> "star";
        };
    }

    /** A card's one-line description. Catalog cards reuse their catalog description. */
    public static String description(String id, MagicClient data) {
        return descriptionText(id, data).getString();
    }

    /** A card's one-line description. Catalog cards reuse their catalog description. */
    public static Component descriptionText(String id, MagicClient data) {
        if (id == null) {
            return Component.empty();
        }
        // Unlike nameText, descriptions read data.spell and the catalog() skills rather than
        // englishCatalog, so they can differ in language.
        MagicCatalog.Spell spell = data == null ? null : data.spell(id);
        if (spell != null) {
            return catalogText(spell.description());
        }
        MagicCatalog.Skill skill = skill(id, data);
        if (skill != null) {
            return catalogText(skill.description());
        }
        return switch (id) {
            case "arcana:soul_memory" -> Component.translatable("arcana.screen.unique.card.description.soul_memory");
            case "arcana:sovereign_soul" -> Component.translatable("arcana.screen.unique.card.description.sovereign_soul");
            case "arcana:genesis" -> Component.translatable("arcana.screen.unique.card.description.genesis");
            default -> Component.empty();
        };
    }

    /** What a card grants today, as plain strings. */
    public static List<String> facets(String id, MagicClient data) {
        return facetTexts(id, data).stream().map(Component::getString).toList();
    }

    /** What a card grants today: live numbers where there are any, the shape of the rule where there
     *  are not. Rolled spells list their master and maximum upgrades. */
    public static List<Component> facetTexts(String id, MagicClient data) {
        if (id == null) {
            return List.of();
        }
        JsonObject state = RebirthUi.state(data);
        ArrayList<Component> lines = new ArrayList<>();
        // The Genesis case uses the same id as arcana:genesis; any id not matched here is treated
        // as a rolled spell.
        switch (id) {
            case "arcana:soul_memory" -> {
                // The ledger facet shows the current count against a fixed 128.
                int ledger = (int) RebirthUi.number(state, "ledger");
                lines.add(Component.translatable("arcana.screen.unique.card.facet.ledger",
                        RebirthUi.count(ledger), String.valueOf(128)));
                lines.add(ArcanaText.plural("arcana.screen.unique.card.facet.recall",
                        (int) RebirthUi.number(state, "recalls"),
                        String.valueOf(RebirthBalance.recallCost(MagicCatalog.Rank.BEGINNER)),
                        String.valueOf(RebirthBalance.recallCost(MagicCatalog.Rank.GOD))));
                // Picks the ready or the gathering line from the echo flag; both receive 45.
                lines.add(Component.translatable(RebirthUi.flag(state, "echo")
                        ? "arcana.screen.unique.card.facet.echo.ready"
                        : "arcana.screen.unique.card.facet.echo.gathering",
                        String.valueOf(45)));
            }
            case "arcana:sovereign_soul" -> {
                int slots = (int) RebirthUi.number(state, "anchorSlots");
                // Kept anchors are counted from the list's size, not from a stored number.
                int kept = RebirthUi.list(state, "anchors").size();
                lines.add(Component.translatable("arcana.screen.unique.card.facet.anchor",
                        String.valueOf(kept), String.valueOf(slots)));
                lines.add(Component.translatable("arcana.screen.unique.card.facet.devoted"));
                lines.add(Component.translatable("arcana.screen.unique.card.facet.full_recall"));
            }
            case GenesisBalance.ABILITY -> {
                int aeon = (int) RebirthUi.number(state, "aeon");
                // With no client data, mastery and mana read as zero, so the lines show the
                // zero-level, zero-mana values.
                int mastered = data == null ? 0 : (int) data.mastery(id, "level");
                // The cost is 90% of max magicule, rounded up: 1000 gives 900, 1001 gives 901.
                int mana = data == null ? 0 : (int) Math.ceil(data.number("maxMagicule") * 0.9);
                lines.add(Component.translatable("arcana.screen.unique.card.facet.genesis.cost", RebirthUi.count(mana)));
                lines.add(Component.translatable("arcana.screen.unique.card.facet.genesis.chant",
                        String.valueOf(256)));
                lines.add(Component.translatable("arcana.screen.unique.card.facet.genesis.unmakes",
                        String.valueOf((int) Math.round(GenesisBalance.radius(mastered, aeon)))));
                lines.add(Component.translatable("arcana.screen.unique.card.facet.genesis.ready",
                        String.valueOf(GenesisBalance.cooldown(aeon) / 1200),
                        String.valueOf(Math.max(1, aeon))));
                // The aeon lines add up: aeon 3 shows both the aeon 2 and the aeon 3 line.
                if (aeon >= 2) {
                    lines.add(Component.translatable("arcana.screen.unique.card.facet.genesis.aeon_2"));
                }
                if (aeon >= 3) {
                    lines.add(Component.translatable("arcana.screen.unique.card.facet.genesis.aeon_3"));
                }
            }
            default -> {
                // A rolled spell lists the descriptions of its master and maximum upgrades.
                MagicCatalog.Spell spell = data == null ? null : data.spell(id);
                if (spell != null && spell.ascension() != null) {
                    MagicCatalog.Upgrade master = spell.ascension().master();
                    MagicCatalog.Upgrade maximum = spell.ascension().maximum();
                    // A null or blank upgrade description leaves out its line instead of showing
                    // an empty facet.
                    if (master != null && master.description() != null && !master.description().isBlank()) {
                        lines.add(Component.translatable("arcana.screen.unique.card.facet.master", catalogText(master.description())));
                    }
                    if (maximum != null && maximum.description() != null && !maximum.description().isBlank()) {
                        lines.add(Component.translatable("arcana.screen.unique.card.facet.maximum", catalogText(maximum.description())));
                    }
                }
            }
        }
        // Returns a copy that cannot be changed, so callers can't alter the card's facets.
        return List.copyOf(lines);
    }

    /** How the player came by this card, followed by the day the current life began when that is known. */
    public static String provenance(String id, MagicClient data) {
        return provenanceText(id, data).getString();
    }

    /** How the player came by this card, as structured text. */
    public static Component provenanceText(String id, MagicClient data) {
        // Turns the start tick into a day at 24000 ticks a day; negatives clamp to day 0.
        long day = Math.max(0L, RebirthVault.lifeStarted() / 24000L);
        Component earned = Component.translatable(RebirthUnique.isRolled(id)
                ? "arcana.screen.unique.card.earned.rolled"
                : RebirthUnique.tierOf(id) == 2
                ? "arcana.screen.unique.card.earned.transcendence"
                : "arcana.screen.unique.card.earned.rebirth");
        // A start of zero or below counts as unknown, and only the way the card was earned is
        // shown.
        if (RebirthVault.lifeStarted() <= 0L) {
            return earned;
        }
        Component since = Component.translatable("arcana.screen.unique.card.life_began", RebirthUi.count(day));
        return ArcanaText.join(earned, since);
    }

    /**
     * Stands in an empty string for null so Component.literal always gets text.
     */
    private static Component catalogText(String text) {
        return Component.literal(text == null ? "" : text);
    }

    private static MagicCatalog.Skill skill(String id, MagicClient data) {
        if (data == null) {
            return null;
        }
        // Searches the catalog() skills, not englishCatalog, so it matches what descriptionText
        // and icon use.
        for (MagicCatalog.Skill value : data.catalog().skills()) {
            if (value.id().equals(id)) {
                return value;
            }
        }
        return null;
    }

    public static final String TAGLINE_KEY = "arcana.screen.unique.card.tagline";
}
