package dev.arcana.magic.server;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.WildShape.Form;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Wild Shape form registry. Arcana's own forms come first; forms added by
 * other mods follow, sorted by id, and are spliced into the
 * {@code arcana:wild_shape} spell's options by {@link #extend}.
 */
@EventBusSubscriber(modid = "arcana")
public final class WildShapeForms {
    /** Arcana's own seven forms, always numbered first. */
    private static final List<Form> BUILT_IN = List.of(
            Form.HUMAN, Form.WOLF, Form.CAT, Form.ZOMBIE, Form.PHANTOM, Form.CREEPER, Form.WARDEN);

    /**
     * Forms added by other mods, kept sorted by id; changed only under the register lock.
     */
    private static final List<Form> ADDED = new ArrayList<>();

    /** Rebuilt only during registration, then published as one immutable list. */
    private static volatile List<Form> all = BUILT_IN;

    /**
     * Set once a server starts and never reset, so registration stays closed for the rest of the
     * process.
     */
    private static volatile boolean closed;

    static {
        // Registered in the static initializer so these forms exist before the first use of the
        // class.
        VanillaWildShapes.register();
        CreatureWildShapes.register();
    }

    private WildShapeForms() {
    }

    /** Adds a mod's form; only allowed before a server starts. */
    public static synchronized void register(Form form) {
        if (closed) {
            throw new IllegalStateException("Wild Shape forms are registered while the game loads: " + form.id);
        }
        // Built-in forms have a non-negative ordinal; only forms outside them, with a negative
        // one, may be added.
        if (form.ordinal() >= 0) {
            throw new IllegalArgumentException("Arcana's own forms are already there: " + form.id);
        }
        for (Form other : all) {
            if (other.id.equals(form.id)) {
                throw new IllegalArgumentException("A Wild Shape form with this id exists: " + form.id);
            }
        }
        ADDED.add(form);
        // Sorting by id keeps numbering independent of registration order.
        ADDED.sort(Comparator.comparing(f -> f.id));
        ArrayList<Form> next = new ArrayList<>(BUILT_IN);
        for (Form added : ADDED) {
            // Every added form is renumbered after each insert, so a later id can shift earlier
            // numbers; stored numbers stay meaningful only once registration closes.
            added.number = next.size();
            next.add(added);
        }
        // Published as one immutable list so readers never see a half-built one.
        all = List.copyOf(next);
    }

    /** Closes registration once a server is about to start. */
    @SubscribeEvent
    public static void starting(ServerAboutToStartEvent event) {
        closed = true;
    }

    public static List<Form> all() {
        return all;
    }

    /** Forms beyond Arcana's seven - the ones {@code extend} actually adds. */
    public static List<Form> added() {
        // With no added forms this is an empty view.
        return all.subList(BUILT_IN.size(), all.size());
    }

    /** The form for a stored number, clamped to Human so a stale one means no form. */
    public static Form of(int number) {
        List<Form> forms = all;
        // Zero, negative or out-of-range numbers all map to Human, as does Human's own index 0.
        return number > 0 && number < forms.size() ? forms.get(number) : Form.HUMAN;
    }

    /** The form other than Human with this id, or null when none is registered under it. */
    public static Form named(String id) {
        for (Form form : all) {
            // Human is never returned by id, so lookups treat it as no form.
            if (form != Form.HUMAN && form.id.equals(id)) {
                return form;
            }
        }
        return null;
    }

    /**
     * The catalog with every added form appended as an option of
     * {@code arcana:wild_shape}, unless the data already has an option with its id.
     */
    public static MagicCatalog.Data extend(MagicCatalog.Data data) {
        List<Form> added = added();
        if (added.isEmpty()) {
            return data;
        }
        ArrayList<MagicCatalog.Spell> spells = new ArrayList<>(data.spells().size());
        for (MagicCatalog.Spell spell : data.spells()) {
            if (!spell.id().equals("arcana:wild_shape")) {
                spells.add(spell);
                continue;
            }
            ArrayList<MagicCatalog.Variant> variants = new ArrayList<>(spell.variants());
            LinkedHashSet<String> ids = new LinkedHashSet<>();
            for (MagicCatalog.Variant variant : variants) {
                ids.add(variant.id());
            }
            for (Form form : added) {
                // An option the data already has keeps its authored entry.
                if (!ids.add(form.id)) {
                    continue;
                }
                // Texts are clipped to 48, 400 and 20 characters; a null becomes empty.
                variants.add(new MagicCatalog.Variant(form.id, clip(form.title, 48),
                        clip(form.description, 400), clip(form.icon, 20), form.tier, form.level));
            }
            spells.add(new MagicCatalog.Spell(spell.id(), spell.name(), spell.description(),
                    spell.rank(), spell.kind(), spell.ability(), spell.incantation(), spell.manaCost(),
                    spell.chantTicks(), spell.upkeepPerSecond(), spell.icon(), spell.summon(),
                    spell.repeatWhileHeld(), spell.ascension(), List.copyOf(variants)));
        }
        return new MagicCatalog.Data(List.copyOf(spells), data.tomes(), data.skills(), data.research());
    }

    private static String clip(String text, int most) {
        return text == null ? "" : text.length() <= most ? text : text.substring(0, most);
    }

    /** Whether the player has defeated this form's kin creature, if it has one. */
    public static boolean kin(MagicProfile data, String option) {
        Form form = named(option);
        // True when the option has no form or no kin creature, so those options are never blocked
        // here.
        return form == null || form.kin == null || data.defeatedMobs.contains(form.kin);
    }

    /** The English text of the form's kin requirement, or empty when it has none. */
    public static String kinRequirement(String option) {
        Component text = kinRequirementText(option);
        return text == null ? "" : ArcanaText.english(text);
    }

    @Nullable
    public static Component kinRequirementText(String option) {
        Form form = named(option);
        if (form == null || form.kin == null) {
            return null;
        }
        Optional<EntityType<?>> type =
                BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.tryParse(form.kin));
        // Uses the creature's registered name, falling back to the form's own name for an unknown
        // id.
        Component creature = type.<Component>map(t -> t.getDescription())
                .orElseGet(form::nameText);
        // The article is chosen from the English name even when the player reads another language.
        return ArcanaText.tr(vowel(ArcanaText.english(creature))
                ? "arcana.wild_shape.kin.an" : "arcana.wild_shape.kin.a", creature);
    }

    private static boolean vowel(String word) {
        return word != null && !word.isEmpty() && "AEIOUaeiou".indexOf(word.charAt(0)) >= 0;
    }

    /** The options actually open to this player - the ones the picker should offer. */
    static Set<String> open(ServerPlayer player, MagicProfile data) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell("arcana:wild_shape");
        // Empty unless the spell exists in the catalog and the player has learned it.
        if (spell == null || !data.spells.contains("arcana:wild_shape")) {
            return result;
        }
        int tier = data.ascensions.getOrDefault("arcana:wild_shape", 0);
        int level = SpellMastery.level(data.mastery.getOrDefault("arcana:wild_shape", 0));
        for (MagicCatalog.Variant variant : spell.variants()) {
            if (SpellVariants.open(data, spell, variant, tier, level)) {
                result.add(variant.id());
            }
        }
        return result;
    }

    /** Ticks between checks for newly opened options. */
    private static final int WATCH = 40;

    /** Key of the option ids the player has already been told about. */
    private static final String KNOWN = "known";

    /** Tells a player about Wild Shape options that opened since they were last told. */
    @SubscribeEvent
    public static void watch(ServerTickEvent.Post event) {
        if (event.getServer().getTickCount() % WATCH != 0) {
            return;
        }
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            Guard.run("Wild Shape", player, () -> announce(player));
        }
    }

    private static void announce(ServerPlayer player) {
        MagicProfile data = MagicServer.INSTANCE.profile(player);
        if (!data.spells.contains("arcana:wild_shape")) {
            return;
        }
        Set<String> open = open(player, data);
        CompoundTag persistent = player.getPersistentData();
        CompoundTag saved = persistent.getCompound("arcana_wild_shape");
        // A player with no saved list is on their first check.
        boolean first = !saved.contains(KNOWN, Tag.TAG_LIST);
        LinkedHashSet<String> known = new LinkedHashSet<>();
        if (!first) {
            for (Tag entry : saved.getList(KNOWN, Tag.TAG_STRING)) {
                known.add(entry.getAsString());
            }
        }
        // Nothing to announce or save when every open option is already known.
        if (!first && known.containsAll(open)) {
            return;
        }
        // The first check records what is already open without announcing it.
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell("arcana:wild_shape");
        for (String id : open) {
            if (!first && !known.contains(id)) {
                Form form = named(id);
                // Uses the catalog option name when available, else the raw id.
                String title = spell == null ? id
                        : spell.variants().stream().filter(v -> v.id().equals(id))
                                .map(MagicCatalog.Variant::name).findFirst().orElse(id);
                MagicServer.notice(player, "LEARNED", ArcanaText.tr(
                        "arcana.wild_shape.learned",
                        form == null ? Component.literal(title.toLowerCase(Locale.ROOT)) : form.nameText()));
            }
        }
        // Known ids are only added, never removed, so an option that closes and reopens is not
        // announced again.
        known.addAll(open);
        ListTag list = new ListTag();
        for (String id : known) {
            list.add(StringTag.valueOf(id));
        }
        saved.put(KNOWN, list);
        // Written back because a missing compound is a detached fresh tag.
        persistent.put("arcana_wild_shape", saved);
    }
}
