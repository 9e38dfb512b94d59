package dev.arcana.magic.progression;

import dev.arcana.magic.combo.ComboLibrary;
import dev.arcana.magic.combo.ComboRecipe;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicContent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * A spell's own book and the ownership rules around it. Every catalog spell except the unique ones
 * gets a book of its own; unique spells are not for a book to carry.
 */
public final class SpellBooks {

    public static final String PREFIX = "arcana:spell_book/";

    private SpellBooks() {}

    public static String id(String spell) {
        // Only the first colon matters on the way back: "arcana:fireball" becomes
        // "arcana:spell_book/arcana/fireball", and spell() restores just the first slash.
        return PREFIX + spell.replace(':', '/');
    }

    public static String item(MagicCatalog.Rank rank) {
        return "arcana:book_" + rank.name().toLowerCase(java.util.Locale.ROOT);
    }

    /** The spell behind a synthetic book id, or null for any other book. Catalog spells are
     *  checked before combo spells. */
    public static MagicCatalog.Spell spell(MagicCatalog.Data data, String book) {
        if (!book.startsWith(PREFIX)) {
            return null;
        }
        // replaceFirst turns only the first slash back into a colon, so a spell id with its own
        // slashes after the namespace survives the round trip.
        String id = book.substring(PREFIX.length()).replaceFirst("/", ":");
        return data.spells().stream().filter(s -> s.id().equals(id)).findFirst()
                .orElseGet(() -> ComboLibrary.spell(id));
    }

    /** Memoised per data instance, per thread. */
    private record Found(MagicCatalog.Data data, java.util.Map<String, MagicCatalog.Tome> books) {}

    /**
     * Per-thread so client and server threads never share or race on the same HashMap; a new data
     * instance discards the old map.
     */
    private static final ThreadLocal<Found> FOUND = new ThreadLocal<>();

    public static MagicCatalog.Tome find(MagicCatalog.Data data, String id) {
        Found cache = FOUND.get();
        // Identity check: a reloaded catalog is a new instance and starts an empty cache even if
        // equal in content.
        if (cache == null || cache.data() != data) {
            FOUND.set(cache = new Found(data, new java.util.HashMap<>()));
        }
        MagicCatalog.Tome known = cache.books().get(id);
        if (known != null) {
            return known;
        }
        MagicCatalog.Tome book = lookup(data, id);
        // Books holding a combo spell are rebuilt on every call rather than cached.
        if (book != null && book.spells().stream().noneMatch(ComboRecipe::isCombo)) {
            cache.books().put(id, book);
        }
        return book;
    }

    public static MagicCatalog.Tome lookup(MagicCatalog.Data data, String id) {
        // Authored tomes win over generated books with the same id.
        MagicCatalog.Tome legacy = data.tomes().stream().filter(b -> b.id().equals(id)).findFirst().orElse(null);
        if (legacy != null) {
            return legacy;
        }
        MagicCatalog.Spell spell = spell(data, id);
        if (spell == null) {
            return null;
        }
        // Inherit the defeats required by every authored book that already holds this spell.
        java.util.LinkedHashSet<String> defeats = new java.util.LinkedHashSet<>();
        for (MagicCatalog.Tome book : data.tomes()) {
            if (book.spells().contains(spell.id())) {
                defeats.addAll(book.requiresDefeats());
            }
        }
        // One complete book per spell; its mastery grows through use.
        return new MagicCatalog.Tome(
                id, spell.name(), spell.rank().label() + " / " + SpellTypes.of(spell) + " Magic", item(spell.rank()),
                java.util.List.of(spell.description(), "Invocation\n\n" + spell.incantation()
                        + "\n\nOne complete book teaches this spell. Its mastery grows through use."),
                java.util.List.of(spell.id()), java.util.List.of(), spell.rank().ep, 0,
                ComboRecipe.isCombo(spell.id()) ? 0 : 1, 1, java.util.List.copyOf(defeats));
    }

    /** Whether {@code id} names a generated spell book rather than an authored tome. */
    public static boolean written(MagicCatalog.Data data, String id) {
        // True only when no authored tome owns the id and the id resolves to a catalog or combo
        // spell.
        return data.tomes().stream().noneMatch(b -> b.id().equals(id)) && spell(data, id) != null;
    }

    /** The one-line tag under a generated book's name — rank and school; null for authored tomes. */
    @Nullable
    public static net.minecraft.network.chat.Component subtitleText(MagicCatalog.Data data, String id) {
        return written(data, id) ? subtitleText(spell(data, id)) : null;
    }

    public static net.minecraft.network.chat.Component subtitleText(MagicCatalog.Spell spell) {
        return dev.arcana.text.ArcanaText.tr(
                "arcana.spellbook.subtitle",
                dev.arcana.text.ArcanaText.rank(spell.rank()),
                SpellTypes.text(SpellTypes.of(spell)));
    }

    /** A generated book's pages — one of description and one of invocation; null for authored tomes. */
    @Nullable
    public static List<net.minecraft.network.chat.Component> pageTexts(MagicCatalog.Data data, String id) {
        return written(data, id) ? pageTexts(spell(data, id)) : null;
    }

    public static List<net.minecraft.network.chat.Component> pageTexts(MagicCatalog.Spell spell) {
        // A null description becomes an empty page rather than failing.
        String description = spell.description() == null ? "" : spell.description();
        net.minecraft.network.chat.Component keyed = dev.arcana.text.ArcanaText.hooked(
                description,
                net.minecraft.network.chat.Component.translatableWithFallback(
                        dev.arcana.text.CatalogKeys.spell(spell.id(), "description"),
                        description.replace("%", "%%")));
        return List.of(keyed,
                dev.arcana.text.ArcanaText.tr("arcana.spellbook.page.invocation",
                        dev.arcana.text.ArcanaText.user(spell.incantation())));
    }

    /** Memoised per data instance. */
    private record AllBooks(MagicCatalog.Data data, List<MagicCatalog.Tome> books) {}

    /**
     * Volatile so a list built on one thread is seen whole by others; two threads may both build
     * it, and the last write wins.
     */
    private static volatile AllBooks allBooks;

    /** Every book: authored tomes plus one per non-unique spell. */
    public static List<MagicCatalog.Tome> all(MagicCatalog.Data data) {
        AllBooks cached = allBooks;
        if (cached != null && cached.data() == data) {
            return cached.books();
        }
        // Authored tomes come first, then one generated book per spell in catalog order.
        ArrayList<MagicCatalog.Tome> result = new ArrayList<>(data.tomes());
        for (MagicCatalog.Spell spell : data.spells()) {
            // Unique spells never get a generated book here, matching stack(), which returns empty
            // for them.
            if (!dev.arcana.magic.rebirth.RebirthUnique.isUniqueSpell(spell.id())) {
                result.add(find(data, id(spell.id())));
            }
        }
        List<MagicCatalog.Tome> books = List.copyOf(result);
        allBooks = new AllBooks(data, books);
        return books;
    }

    /**
     * What the inventory carries, as (item|payload) keys. Items that carry no book id are keyed
     * as item|*.
     */
    public static Set<String> held(net.minecraft.world.entity.player.Inventory inventory) {
        HashSet<String> keys = new HashSet<>();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            String item = net.minecraft.core.registries.BuiltInRegistries.ITEM
                    .getKey(stack.getItem()).toString();
            if (stack.getItem() instanceof ProgressionContent.RankedBook) {
                // Ranked books are keyed by their stored id, which may be empty, giving "item|".
                keys.add(item + "|" + stored(stack));
            } else if (stack.getItem() instanceof MagicContent.TomeItem tome) {
                keys.add(item + "|" + tome.book(stack));
            } else {
                // Any other item counts as a plain item, which satisfies every book that names
                // this item.
                keys.add(item + "|*");
            }
        }
        return keys;
    }

    /** Whether a {@link #held} ledger satisfies {@code book}, by exact id or by a plain item. */
    public static boolean held(Set<String> keys, MagicCatalog.Tome book) {
        // Either the exact item and id, or the same item held as a plain item.
        return keys.contains(book.item() + "|" + book.id()) || keys.contains(book.item() + "|*");
    }

    /** The book id a ranked book carries — empty when none is stored. */
    public static String stored(ItemStack stack) {
        // Missing custom data reads as an empty tag, so the result is empty rather than null.
        return stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getString("arcana_tome");
    }

    /**
     * The physical book: the rank's book item, stamped with the spell in its custom data. Unique
     * spells get no book.
     */
    public static ItemStack stack(MagicCatalog.Spell spell) {
        // Callers must handle an empty stack for unique spells.
        if (dev.arcana.magic.rebirth.RebirthUnique.isUniqueSpell(spell.id())) {
            return ItemStack.EMPTY;
        }
        // The item id comes from the rank, e.g. rank INTERMEDIATE gives
        // "arcana:book_intermediate".
        ItemStack stack = new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
                net.minecraft.resources.ResourceLocation.parse(item(spell.rank()))));
        net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
        data.putString("arcana_tome", id(spell.id()));
        data.putString("arcana_spell_name", spell.name());
        data.putString("arcana_school", SpellTypes.of(spell));
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.of(data));
        return stack;
    }

    /** Whether a held stack is this book. */
    public static boolean matches(ItemStack stack, MagicCatalog.Tome book) {
        if (!net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem())
                .toString().equals(book.item())) {
            return false;
        }
        if (stack.getItem() instanceof ProgressionContent.RankedBook) {
            return stored(stack).equals(book.id());
        }
        // An item that is neither a ranked book nor a tome matches on its registry id alone.
        return !(stack.getItem() instanceof MagicContent.TomeItem tome)
                || tome.book(stack).equals(book.id());
    }

    /** The spells a legacy migration reads out of a tome stack — empty for the primer, an unknown
     *  or empty book, or one that holds a unique spell. */
    public static List<MagicCatalog.Spell> legacySpells(ItemStack stack) {
        if (!(stack.getItem() instanceof MagicContent.TomeItem item)) {
            return List.of();
        }
        MagicCatalog.Tome book = MagicCatalog.INSTANCE.tome(item.book(stack));
        if (book == null || book.id().equals("arcana:primer") || book.spells().isEmpty()
                || book.spells().stream().anyMatch(dev.arcana.magic.rebirth.RebirthUnique::isUnique)) {
            return List.of();
        }
        // A Library project's book yields no spells here.
        if (MagicCatalog.INSTANCE.data().research().stream()
                .anyMatch(project -> project.book().equals(book.id()))) {
            return List.of();
        }
        return book.spells().stream()
                .map(MagicCatalog.INSTANCE::spell)
                .filter(java.util.Objects::nonNull)
                .toList();
    }
}
