/*
 * A NeoForge global loot modifier that edits generated chest loot. For every table it first
 * removes stacks for which SpellBooks.legacySpells is non-empty. For recognised vanilla tables and
 * arcana tables it also removes retired reward items, then rolls for at most one spell book and at
 * most one bonus item. The table path picks a Pool (chance, per-rank weights, favoured spell
 * types, elite flag) from policy or castlePolicy, and choose draws a rank and then a spell from
 * MagicCatalog. A per-level Ledger saved as "arcana_book_rolls" keeps spell book rolls to one per
 * ticket; the bonus item roll is not gated by it.
 */
package dev.arcana.magic.progression;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.rebirth.RebirthUnique;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.sins.Sins;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Global loot modifier that adds spell books and study items to vanilla and castle chests. */
@EventBusSubscriber(modid = "arcana")
public final class ProgressionLoot extends LootModifier {
    /**
     * The codec carries only the loot conditions; all behaviour is fixed in code.
     */
    public static final MapCodec<ProgressionLoot> CODEC = RecordCodecBuilder.mapCodec(
            instance -> codecStart(instance).apply(instance, ProgressionLoot::new));
    public ProgressionLoot(LootItemCondition[] conditions) { super(conditions); }
    @Override protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generated,
            LootContext context) {
        // This runs before the table check, so it applies to every table, including one with no
        // id.
        generated.removeIf(stack -> !SpellBooks.legacySpells(stack).isEmpty());
        var table = context.getQueriedLootTableId();
        if (table == null) return generated;
        // Tables in the arcana namespace go to the castle policy, minecraft tables to the vanilla
        // policy; any other namespace gets no pool.
        boolean castle = table.getNamespace().equals("arcana");
        var pool = castle ? castlePolicy(table.getPath())
                : table.getNamespace().equals("minecraft")
                        ? policy(table.getPath()) : null;
        if (pool == null) return generated;
        // Retired reward items are dropped; the ledger-backed roll below replaces them.
        generated.removeIf(ProgressionLoot::legacyReward);
        var level = context.getLevel();
        var origin = context.getParamOrNull(LootContextParams.ORIGIN);
        // Without an origin there is no position to build a ticket from, so the roll is skipped.
        if (origin == null) return generated;
        var pos = BlockPos.containing(origin);
        String legacyTicket = ticket(level, pos);
        // A non-castle ticket appends the pool's weights, for example "…:band:[65, 30, 5, 0, 0, 0,
        // 0]". The roll key stays the plain location ticket, and claim refuses the book if that
        // key is already recorded.
        String ticket = legacyTicket + ":band:"
                + Arrays.toString(pool.weights());
        String roll;
        if (castle) {
            // Each castle chest gets its own ticket; the roll key is per structure and table.
            ticket = castleTicket(legacyTicket, table.getPath(), pos);
            roll = castleTicket(legacyTicket, table.getPath());
        } else
            roll = legacyTicket;
        // Trial vault rewards are claimed once per opener.
        if (table.getPath().equals("chests/trial_chambers/reward")
                || table.getPath().equals("chests/trial_chambers/reward_ominous")) {
            var opener = context.getParamOrNull(LootContextParams.THIS_ENTITY);
            // The ticket is keyed by vault position and opener UUID. Without an opener the suffix
            // is empty, so every opener-less roll at that vault shares one ticket.
            ticket = "vault:" + pos.asLong() + ":" + (opener == null ? "" : opener.getUUID());
            roll = ticket;
        }
        // Loaded from or created in this level's data storage, so tickets are separate for each
        // dimension.
        var ledger = level.getDataStorage().computeIfAbsent(Ledger.FACTORY, "arcana_book_rolls");
        var random = context.getRandom();
        // claim runs first and short-circuits, so the ticket is used up even when the chance roll
        // that follows fails.
        if (ledger.claim(ticket, roll) && random.nextDouble() < Sins.rare(context, pool.chance())) {
            var spell = choose(pool, MagicCatalog.INSTANCE.data(), random);
            // choose returns null when no rank or spell has positive weight, and then no book is
            // added.
            if (spell != null) generated.add(SpellBooks.stack(spell));
        }
        // Bonus item roll, independent of the spell book roll above.
        double item = random.nextDouble();
        if (item < 0.15) {
            add(generated, "research_fragment", 1 + random.nextInt(2));
        } else if (item < 0.18) {
            // Elite pools get the second study item, other pools the first.
            add(generated, ProgressionContent.STUDY_ITEMS[pool.elite() ? 1 : 0], 1);
        } else if (item >= 0.18 && item < 0.185 && pool.elite()) {
            add(generated, "mastery_codex", 1);
        } else if (item >= 0.185 && item < 0.195 && pool.weights()[3] > 0) {
            add(generated, "master_scroll", 1);
        } else if (item >= 0.195 && item < 0.197 && pool.elite()) {
            add(generated, "maximum_scroll", 1);
        } else if (item >= 0.197 && item < 0.21 && pool.weights()[3] > 0) {
            add(generated, "skill_upgrader", 1);
        }

        return generated;
    }

    /** Matches retired Arcana reward items that are removed from generated loot. */
    private static boolean legacyReward(ItemStack stack) {
        var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Items from other namespaces are never treated as retired rewards.
        if (!id.getNamespace().equals("arcana")) return false;
        String path = id.getPath();
        return path.startsWith("tome_") || path.startsWith("book_")
                || path.equals("master_scroll")
                || path.equals("maximum_scroll")
                || path.equals("skill_upgrader");
    }

    public static Pool ruinPolicy(int theme, int ruin) {
        // The first two ruins use chance 1.0 with one table per theme; theme 1 favours Water and
        // Wind, and theme 2 is elite.
        if (ruin < 2) {
            return new Pool(1.0, theme == 0 ? new int[]{65, 30, 5, 0, 0, 0, 0}
                    : theme == 1 ? new int[]{0, 20, 55, 25, 0, 0, 0}
                    : new int[]{0, 0, 10, 25, 40, 23, 2},
                    theme == 1 ? Set.of("Water", "Wind") : Set.of(), theme == 2);
        }
        // Any theme other than 0 or 1 falls to the elite default.
        return switch (theme) {
            case 0 -> pool(1, false, 0, 20, 60, 18, 2, 0, 0);
            case 1 -> new Pool(1, new int[]{0, 10, 55, 30, 5, 0, 0}, Set.of("Water", "Wind"), false);
            default -> pool(1, true, 0, 0, 100, 250, 400, 249, 1);
        };
    }

    private static Pool pool(double chance, boolean elite, int... weights) {
        // Builds a pool with no favoured spell types.
        return new Pool(chance, weights, Set.of(), elite);
    }

    public static Pool policy(String path) {
        // Vanilla table paths map to pools; null means the table is left without a spell or bonus
        // roll.
        if (path.startsWith("chests/village/") || path.equals("chests/igloo_chest")) {
            return pool(.05, false, 90, 10, 0, 0, 0, 0, 0);
        }
        if (path.startsWith("chests/shipwreck_") || path.startsWith("chests/underwater_ruin_")
                || path.equals("chests/buried_treasure")) {
            return new Pool(.05, new int[]{70, 30, 0, 0, 0, 0, 0}, Set.of("Water", "Wind"), false);
        }
        if (Set.of("chests/simple_dungeon", "chests/abandoned_mineshaft",
                "chests/pillager_outpost", "chests/desert_pyramid",
                "chests/jungle_temple", "chests/ruined_portal").contains(path)) {
            return pool(.05, false, 65, 30, 5, 0, 0, 0, 0);
        }
        if (path.equals("chests/nether_bridge")) {
            return new Pool(.05, new int[]{25, 40, 30, 5, 0, 0, 0}, Set.of("Fire", "Summoning"), false);
        }
        if (path.equals("chests/stronghold_library") || path.equals("chests/woodland_mansion")
                || path.startsWith("chests/bastion_")) {
            return pool(.08, false, 0, 25, 45, 25, 5, 0, 0);
        }
        if (path.equals("chests/stronghold_corridor") || path.equals("chests/stronghold_crossing")) {
            return pool(.05, false, 0, 75, 25, 0, 0, 0, 0);
        }
        // The exact reward paths come before the general trial_chambers prefix, which also
        // excludes reward paths itself.
        if (path.equals("chests/trial_chambers/reward_ominous")) {
            return pool(.1, true, 0, 0, 40, 45, 15, 0, 0);
        }
        if (path.equals("chests/trial_chambers/reward")) {
            return pool(.08, false, 0, 50, 40, 10, 0, 0, 0);
        }
        if (path.startsWith("chests/trial_chambers/") && !path.contains("reward")) {
            return pool(.05, false, 85, 15, 0, 0, 0, 0, 0);
        }
        if (path.equals("chests/ancient_city") || path.equals("chests/end_city_treasure")) {
            return pool(.1, true, 0, 0, 400, 350, 200, 49, 1);
        }
        return null;
    }

    public static Pool castlePolicy(String path) {
        // Arcana castle tables, with chances from 0.25 to 1; the last two are elite.
        return switch (path) {
            case "chests/sky_castle_supply" -> pool(.25, false, 10, 50, 35, 5, 0, 0, 0);
            case "chests/sky_castle_study" -> pool(.35, false, 0, 40, 45, 15, 0, 0, 0);
            case "chests/sky_castle_treasury" -> pool(.6, true, 0, 25, 50, 22, 3, 0, 0);
            case "chests/sky_castle_final" -> pool(1, true, 0, 20, 50, 25, 5, 0, 0);
            default -> null;
        };
    }

    /** Per-structure de-duplication ticket for castle tables. */
    static String castleTicket(String structure, String table) {
        // Per-structure key for a castle table; the three-argument form adds the chest position.
        return structure + ":castle:" + table;
    }

    static String castleTicket(String structure, String table, BlockPos pos) {
        return castleTicket(structure, table) + ":chest:" + pos.asLong();
    }

    public static MagicCatalog.Spell choose(Pool pool, MagicCatalog.Data data, RandomSource random) {
        // A rank is eligible only if its weight is positive and it has at least one spell that is
        // not rebirth-unique, so the draw never lands on an empty rank.
        List<MagicCatalog.Rank> ranks = new ArrayList<>();
        int totalRank = 0;
        for (var rank : MagicCatalog.Rank.values()) {
            if (pool.weight(rank) <= 0 || data.spells().stream().noneMatch(
                    spell -> spell.rank() == rank && !RebirthUnique.isUniqueSpell(spell.id()))) continue;
            ranks.add(rank);
            totalRank += pool.weight(rank);
        }
        if (totalRank == 0) return null;
        int roll = random.nextInt(totalRank);
        var rank = ranks.getLast();
        // Cumulative subtraction picks the rank. Example: weights 65, 30, 5 and roll 80 give 80 −
        // 65 = 15, then 15 − 30 < 0, so the second rank. Because roll < totalRank, the getLast
        // default is a fallback only.
        for (var candidate : ranks) if ((roll -= pool.weight(candidate)) < 0) {
            rank = candidate;
            break;
        }
        List<MagicCatalog.Spell> spells = new ArrayList<>();
        int totalSpell = 0;
        for (MagicCatalog.Spell spell : data.spells()) {
            if (spell.rank() != rank || RebirthUnique.isUniqueSpell(spell.id())) continue;
            spells.add(spell);
            // Spells are filtered by the same rules and weighted by spellWeight, so the second
            // draw works the same way.
            totalSpell += spellWeight(pool, spell);
        }
        if (totalSpell == 0) return null;
        int spellRoll = random.nextInt(totalSpell);
        for (MagicCatalog.Spell spell : spells) if ((spellRoll -= spellWeight(pool, spell)) < 0) return spell;
        return spells.getLast();
    }

    /** Flight spells are rarer; spells matching the pool's types weigh double. */
    private static int spellWeight(Pool pool, MagicCatalog.Spell spell) {
        boolean flight = spell.id().equals("arcana:wind_flight")
                || spell.id().equals("arcana:shadow_flight");
        // Weight is 1 for the two flight spells and 5 otherwise, doubled when the spell's type is
        // in the pool's types: 10 for a matching non-flight spell.
        return (flight ? 1 : 5) * (pool.types().contains(SpellTypes.of(spell)) ? 2 : 1);
    }

    @Override public MapCodec<? extends IGlobalLootModifier> codec() { return CODEC; }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // Registers the codec under the "progression" id so data-driven loot modifier entries can
        // refer to it.
        event.register(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS,
                helper -> helper.register(MagicContent.id("progression"), CODEC));
    }

    private static void add(List<ItemStack> generated, String path, int count) {
        generated.add(new ItemStack(BuiltInRegistries.ITEM.get(MagicContent.id(path)), count));
    }

    private static String ticket(ServerLevel level, BlockPos pos) {
        // Keyed to the first valid structure start, else to the container position.
        for (var structure : level.structureManager().getAllStructuresAt(pos).keySet()) {
            var start = level.structureManager().getStructureAt(pos, structure);
            if (start.isValid()) {
                return level.registryAccess().registryOrThrow(Registries.STRUCTURE).getKey(structure)
                        + ":" + start.getChunkPos().toLong();
            }
        }
        // Loot outside any structure is de-duplicated per container position.
        return "container:" + pos.asLong();
    }

    public record Pool(double chance, int[] weights, Set<String> types, boolean elite) {
        public int weight(MagicCatalog.Rank rank) {
            // weights is indexed by Rank ordinal; ranks past the end of the array weigh 0.
            return rank.ordinal() < weights.length ? weights[rank.ordinal()] : 0;
        }
    }

    /** World-saved set of claimed loot tickets. */
    public static final class Ledger extends SavedData {
        static final SavedData.Factory<Ledger> FACTORY = new SavedData.Factory<>(Ledger::new, Ledger::load);
        /**
         * Every claimed ticket stays in this set and is saved with the level.
         */
        private final Set<String> used = new HashSet<>();
        boolean claim(String ticket) {
            // A duplicate ticket is refused; a new one marks the data dirty so it gets saved.
            if (!used.add(ticket)) return false;
            setDirty();
            return true;
        }
        /** Claims the current ticket unless the legacy ticket was already claimed. */
        boolean claim(String ticket, String legacy) {
            // Only checks the legacy key; it does not record it.
            if (used.contains(legacy)) return false;
            return claim(ticket);
        }
        static Ledger load(CompoundTag tag, HolderLookup.Provider provider) {
            var ledger = new Ledger();
            var saved = tag.getList("used", Tag.TAG_STRING);
            // Rebuilds the set from the saved "used" string list.
            for (int i = 0; i < saved.size(); i++) ledger.used.add(saved.getString(i));
            return ledger;
        }
        @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            var saved = new ListTag();
            used.forEach(ticket -> saved.add(StringTag.valueOf(ticket)));
            tag.put("used", saved);
            return tag;
        }
    }
}
