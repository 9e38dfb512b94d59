/*
 * Keeps the server-wide library of combo spells as saved data on the overworld, keyed by recipe id
 * in creation order. New combos come in through add, which enforces a library cap and a
 * per-creator cap. The static find and spell methods let other code turn a combo id into a catalog
 * spell without holding a library reference. visible filters entries down to those a player
 * created or knows, and forget detaches the creator. save and load store each entry as a JSON
 * string inside NBT.
 */
package dev.arcana.magic.combo;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.SpellBooks;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Shared permanent combo creations. Recipes and icons are immutable; lifecycle/state is not. */
public final class ComboLibrary extends SavedData {
  /**
   * Uses the no-arg constructor for a fresh library and load for an existing save.
   */
  private static final SavedData.Factory<ComboLibrary> FACTORY =
      new SavedData.Factory<>(ComboLibrary::new, ComboLibrary::load);

  /**
   * LinkedHashMap keeps creation order, which decides which 96 entries visible returns and the
   * order in which entries are saved.
   */
  private final Map<String, Entry> entries = new LinkedHashMap<>();

  public static ComboLibrary get(MinecraftServer server) {
    return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "arcana_combos");
  }

  /**
   * Returns null for non-combo ids and whenever no server or overworld is available, so every
   * caller must handle null.
   */
  public static Entry find(String id) {
    if (!ComboRecipe.isCombo(id)) return null;
    MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
    return server == null || server.overworld() == null ? null : get(server).entries.get(id);
  }

  public static MagicCatalog.Spell spell(String id) {
    Entry entry = find(id);
    return entry == null ? null : entry.spell();
  }

  public Entry entry(String id) {
    return entries.get(id);
  }

  /**
   * Identical recipes hash to the same id, so a duplicate returns the stored entry unchanged,
   * including its first creator. The caps are 8192 entries in total and 32 per creator. The icon
   * comes from the catalog spell of the first step.
   */
  public Entry add(ServerPlayer player, ComboRecipe recipe) {
    ComboBalance.Quote quote = ComboBalance.quote(player, recipe);
    Entry existing = entries.get(recipe.id());
    if (existing != null) return existing;
    if (entries.size() >= 8192
        || entries.values().stream().filter(e -> e.creator.equals(player.getUUID())).count() >= 32)
      throw Refusal.of("arcana.combo.library_full");
    MagicCatalog.Spell first =
        MagicCatalog.INSTANCE.spell(recipe.steps().getFirst().spell());
    Entry entry =
        new Entry(recipe, quote.rank(), quote.cost(), first.icon(), player.getUUID());
    entries.put(recipe.id(), entry);
    setDirty();
    return entry;
  }

  /**
   * Known ids come from the player's profile plus any spell books in the inventory. For example, a
   * stored arcana:spell_book/arcana/combo/x loses its prefix and has its first slash turned into a
   * colon, giving arcana:combo/x. Results keep library order and stop at 96.
   */
  public List<Entry> visible(ServerPlayer player) {
    HashSet<String> known =
        new HashSet<>(MagicServer.INSTANCE.profile(player).spells);
    for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
      String book = SpellBooks.stored(player.getInventory().getItem(slot));
      if (book.startsWith("arcana:spell_book/"))
        known.add(book.substring("arcana:spell_book/".length()).replaceFirst("/", ":"));
    }
    return entries.values().stream()
        .filter(e -> e.creator.equals(player.getUUID()) || known.contains(e.recipe.id()))
        .limit(96)
        .toList();
  }

  /**
   * Only the creator may archive. The entry stays in the library with only the creator field
   * replaced, so its id still resolves through find and spells built from it keep working.
   */
  public void forget(ServerPlayer p, String id) {
    Entry entry = entries.get(id);
    if (entry != null && entry.creator.equals(p.getUUID())) {
      entries.put(
          id,
          new Entry(
              entry.recipe, entry.rank, entry.cost, entry.icon, new UUID(0L, 0L)));
      setDirty();
      return;
    }
    throw Refusal.of("arcana.combo.archive_not_creator");
  }

  /**
   * Each entry becomes one compound row that holds the whole record as a JSON string under entry.
   */
  @Override
  public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
    ListTag list = new ListTag();
    for (Entry entry : entries.values()) {
      CompoundTag row = new CompoundTag();
      row.putString("entry", MagicCatalog.JSON.toJson(entry));
      list.add(row);
    }
    tag.put("recipes", list);
    return tag;
  }

  /**
   * Reads only compound rows and stops at 8192 entries. It skips JSON longer than 16000 characters
   * and revalidates each recipe. The map key is recomputed from the recipe content, and rows
   * missing creator, rank or icon are dropped.
   */
  public static ComboLibrary load(CompoundTag tag, HolderLookup.Provider registries) {
    ComboLibrary result = new ComboLibrary();
    for (Tag element : tag.getList("recipes", 10)) {
      if (result.entries.size() >= 8192) break;
      try {
        String json = ((CompoundTag) element).getString("entry");
        if (json.length() > 16_000) continue;
        Entry entry = MagicCatalog.JSON.fromJson(json, Entry.class);
        entry.recipe.validate();
        if (entry.creator != null && entry.rank != null && entry.icon != null)
          result.entries.put(entry.recipe.id(), entry);
      } catch (RuntimeException ignored) {
        // A damaged/tampered single record must not erase the shared library.
      }
    }
    return result;
  }

  public record Entry(
      ComboRecipe recipe,
      MagicCatalog.Rank rank,
      int cost,
      String icon,
      UUID creator) {
    public Component descriptionText() {
      // Cooldown is shown in seconds to one decimal with a root locale; for example, 70 ticks
      // gives 3.5.
      return ArcanaText.plural("arcana.combo.description", recipe.steps().size(), String.format(Locale.ROOT, "%.1f", recipe.cooldownTicks() / 20.0));
    }

    public MagicCatalog.Spell spell() {
      // The description is rendered in English. length is 0 when every step releases at tick 0, so
      // the duration is clamped to 1.
      String description = ArcanaText.english(descriptionText());
      return new MagicCatalog.Spell(
          recipe.id(),
          recipe.name(),
          description,
          rank,
          MagicCatalog.Kind.ACTIVE,
          recipe.id(),
          recipe.name() + ".",
          cost,
          Math.max(1, recipe.length()),
          0.0,
          icon,
          null,
          false,
          null,
          List.of());
    }
  }
}
