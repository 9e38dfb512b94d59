/*
 * Adds at most one wand, with spells already written into it, to the loot of the vanilla tables
 * listed in SOURCES. doApply looks up the table's path and rolls that table's chance. roll then
 * picks a rank by weight and a kind by coin flip. preset fills the wand's first rows with distinct
 * spells, drawn by weight from the catalogue.
 */
package dev.arcana.magic.wands;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.arcana.magic.combo.ComboRecipe;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.rebirth.RebirthUnique;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.util.Guard;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * A global loot modifier that may add a wand, with spells already written into it, to vanilla chests.
 * The rarer the chest, the higher the wand's rank tends to be.
 */
@EventBusSubscriber(modid = "arcana")
public final class WandLoot extends LootModifier {
  /** The chance a wand is added at all, and rank weights in the catalogue's rank order, lowest first. */
  public record Source(double chance, int... weights) {}

  /**
   * Keys are table paths without their namespace. Each weight list has seven entries, matched by
   * position to the rank order, and a zero removes that rank from the draw.
   */
  public static final Map<String, Source> SOURCES =
      Map.ofEntries(
          Map.entry("chests/simple_dungeon", new Source(0.08, 60, 30, 10, 0, 0, 0, 0)),
          Map.entry("chests/abandoned_mineshaft", new Source(0.05, 60, 32, 8, 0, 0, 0, 0)),
          Map.entry("chests/igloo_chest", new Source(0.10, 50, 40, 10, 0, 0, 0, 0)),
          Map.entry("chests/village/village_temple", new Source(0.10, 55, 35, 10, 0, 0, 0, 0)),
          Map.entry("chests/desert_pyramid", new Source(0.07, 40, 40, 18, 2, 0, 0, 0)),
          Map.entry("chests/jungle_temple", new Source(0.09, 35, 40, 22, 3, 0, 0, 0)),
          Map.entry("chests/shipwreck_treasure", new Source(0.05, 40, 40, 18, 2, 0, 0, 0)),
          Map.entry("chests/ruined_portal", new Source(0.05, 40, 40, 18, 2, 0, 0, 0)),
          Map.entry("chests/pillager_outpost", new Source(0.08, 30, 45, 22, 3, 0, 0, 0)),
          Map.entry("chests/buried_treasure", new Source(0.08, 20, 40, 30, 10, 0, 0, 0)),
          Map.entry("chests/stronghold_corridor", new Source(0.05, 10, 35, 40, 13, 2, 0, 0)),
          Map.entry("chests/stronghold_library", new Source(0.20, 0, 20, 45, 28, 7, 0, 0)),
          Map.entry("chests/nether_bridge", new Source(0.07, 0, 15, 40, 33, 12, 0, 0)),
          Map.entry("chests/bastion_other", new Source(0.05, 0, 15, 45, 30, 10, 0, 0)),
          Map.entry("chests/woodland_mansion", new Source(0.15, 0, 10, 35, 35, 17, 3, 0)),
          Map.entry("chests/bastion_treasure", new Source(0.18, 0, 0, 20, 40, 30, 10, 0)),
          Map.entry("chests/ancient_city", new Source(0.10, 0, 0, 10, 35, 35, 17, 3)),
          Map.entry("chests/end_city_treasure", new Source(0.12, 0, 0, 0, 20, 45, 28, 7)));

  /**
   * The codec reads and writes only the modifier's conditions; the table list and weights live in
   * SOURCES.
   */
  public static final MapCodec<WandLoot> CODEC =
      RecordCodecBuilder.mapCodec(instance -> codecStart(instance).apply(instance, WandLoot::new));

  public WandLoot(LootItemCondition[] conditions) {
    super(conditions);
  }

  @Override
  public MapCodec<? extends IGlobalLootModifier> codec() {
    return CODEC;
  }

  @SubscribeEvent
  public static void register(RegisterEvent event) {
    // The codec is registered under the mod's "wands" id in NeoForge's loot modifier serializer
    // registry.
    event.register(
        NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS,
        helper -> helper.register(MagicContent.id("wands"), CODEC));
  }

  @Override
  protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
    // The work runs inside Guard.run under the "Wands" label, and the loot list is returned
    // whether or not a wand was added.
    Guard.run("Wands", () -> {
      ResourceLocation table = context.getQueriedLootTableId();
      // Vanilla's tables only.
      if (table == null || !table.getNamespace().equals("minecraft")) return;
      Source source = SOURCES.get(table.getPath());
      // A table missing from SOURCES adds nothing. Otherwise a draw below the chance goes on to
      // roll a wand, so 0.08 passes about eight chests in a hundred.
      if (source == null || context.getRandom().nextDouble() >= source.chance()) return;
      ItemStack stack = roll(source, context.getRandom());
      if (!stack.isEmpty()) loot.add(stack);
    });
    return loot;
  }

  /** Draws a rank by the source's weights, then a random kind, then fills the wand with spells. */
  public static ItemStack roll(Source source, RandomSource random) {
    int total = 0;
    for (int weight : source.weights()) total += weight;
    // All-zero weights yield no rank and so no wand, and this check keeps nextInt from being
    // called with zero.
    if (total <= 0) return ItemStack.EMPTY;
    int at = random.nextInt(total);
    int r = 0;
    while (at >= source.weights()[r]) at -= source.weights()[r++];
    Wands.Kind kind = random.nextBoolean() ? Wands.Kind.WAND : Wands.Kind.STAFF;
    // The index is used as a rank ordinal. A null item, as at PRIMORDIAL, gives an empty stack.
    WandItem item = WandContent.item(kind, MagicCatalog.Rank.values()[r]);
    return item == null ? ItemStack.EMPTY : preset(item, random);
  }

  /** A wand whose first rows hold spells it can carry, drawn without repeats; combos and unique spells
   *  are left out. */
  public static ItemStack preset(WandItem item, RandomSource random) {
    ItemStack stack = new ItemStack(item);
    List<MagicCatalog.Spell> eligible = new ArrayList<>();
    List<Integer> weights = new ArrayList<>();
    for (MagicCatalog.Spell spell : MagicCatalog.INSTANCE.data().spells()) {
      if (!Wands.holds(item.rank, spell) || ComboRecipe.isCombo(spell.id()) || RebirthUnique.isUniqueSpell(spell.id())) continue;
      // Spells of the wand's own rank weigh most, one rank below half as much, lower ranks least.
      int behind = item.rank.ordinal() - spell.rank().ordinal();
      eligible.add(spell);
      // A spell at the wand's rank or above weighs 4, one rank below weighs 2, and further below
      // weighs 1. Spells the wand can't hold, combos and unique spells were already skipped.
      weights.add(behind <= 0 ? 4 : behind == 1 ? 2 : 1);
    }
    int slots = Wands.slots(item.kind, item.rank);
    // Fills between 30% and 100% of the rows, at least one, capped by how many spells qualify.
    // With 5 rows and a float of 0.5, 5 × 0.65 = 3.25 rounds to 3. With no eligible spells this is
    // 0 and the loop below never runs.
    int write = Math.min(eligible.size(), Math.max(1, Math.round(slots * (0.3f + 0.7f * random.nextFloat()))));
    List<String> spells = new ArrayList<>();
    for (int i = 0; i < slots; i++) spells.add("");
    for (int i = 0; i < write; i++) {
      int total = 0;
      for (int weight : weights) total += weight;
      int at = random.nextInt(total);
      int pick = 0;
      while (at >= weights.get(pick)) at -= weights.get(pick++);
      spells.set(i, eligible.remove(pick).id());
      weights.remove(pick);
    }
    Wands.spells(stack, spells);
    return stack;
  }
}
