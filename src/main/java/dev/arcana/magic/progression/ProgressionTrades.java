/*
 * Adds magic offers to the librarian, cleric and cartographer trade tables and wraps every rare
 * wandering-trader listing. Each offer is a RareTrade that ignores the random source it is given
 * and instead seeds one from the merchant's UUID and the offer key, so a given merchant always
 * gets the same yes-or-no for that offer and the same contents. The book, material and map helpers
 * build the inner listings, and price draws an inclusive emerald range. A listing that returns
 * null produces no offer.
 */
package dev.arcana.magic.progression;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.ritual.RitualContent;
import dev.arcana.magic.ritual.RitualLoot;
import dev.arcana.magic.server.MagicContent;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;
import net.neoforged.neoforge.event.village.WandererTradesEvent;

/**
 * Villager and wandering-trader offers kept beside the rest of progression.
 */
@EventBusSubscriber(modid = "arcana")
public final class ProgressionTrades {
    private ProgressionTrades() {
    }

    /**
     * Each named offer owns its rarity and stably contributes at most one recipe to each
     * villager.
     */
    @SubscribeEvent
    public static void villagers(VillagerTradesEvent event) {
        // Arguments to add are trade level (1 to 5), percent chance of appearing, the stable key
        // that seeds the roll, and the inner listing. For example, the scroll line offers 2 blank
        // scrolls for 3 to 5 emeralds, with stock 8 and 2 experience.
        if (event.getType() == VillagerProfession.LIBRARIAN) {
            add(event, 1, 10, "librarian_scrolls", material("blank_scroll", 2, 3, 5, 8, 2));
            add(event, 2, 8, "librarian_beginner", book(MagicCatalog.Rank.BEGINNER, 16, 24, 2, 10));
            add(event, 3, 6, "librarian_intermediate", book(MagicCatalog.Rank.INTERMEDIATE, 28, 36, 1, 20));
            add(event, 5, 4, "librarian_advanced", book(MagicCatalog.Rank.ADVANCED, 48, 64, 1, 30));
        } else if (event.getType() == VillagerProfession.CLERIC) {
            add(event, 1, 8, "cleric_amethyst", material("minecraft:amethyst_shard", 4, 3, 5, 8, 2));
            add(event, 2, 10, "cleric_ink", material("arcane_ink", 2, 6, 8, 6, 10));
            add(event, 3, 6, "cleric_beginner", book(MagicCatalog.Rank.BEGINNER, 18, 26, 2, 20));
            add(event, 4, 6, "cleric_crystal", material("magicule_crystal", 1, 12, 16, 4, 30));
            // r here is the merchant-seeded source handed on by RareTrade, so the 1-in-4 choice
            // between a ritual heart and an advanced book is fixed per merchant. The book branch
            // keeps drawing from that same sequence.
            add(event, 5, 4, "cleric_master", (t, r) -> {
                if (r.nextInt(4) == 0) {
                    // The heart costs 32 emeralds plus 8 blaze powder and has stock 1, 30
                    // experience and a 0.2 price multiplier.
                    return new MerchantOffer(new ItemCost(Items.EMERALD, 32), Optional.of(new ItemCost(Items.BLAZE_POWDER, 8)), new ItemStack(RitualContent.item(RitualLoot.chooseHeartType(r))), 1, 30, .2F);
                }
                return book(MagicCatalog.Rank.ADVANCED, 48, 64, 1, 30).getOffer(t, r);
            });
        } else if (event.getType() == VillagerProfession.CARTOGRAPHER) {
            // These map listings charge a fixed emerald price and return null outside the
            // Overworld, so they are skipped in other dimensions.
            add(event, 2, 12, "cartographer_archive", map("buried_archive", 20, 10));
            add(event, 3, 8, "cartographer_library", map("drowned_library", 28, 20));
            add(event, 4, 6, "cartographer_stillness", map("stillness_vault", 32, 30));
            add(event, 5, 4, "cartographer_sanctum", map("sealed_sanctum", 48, 30));
        }
    }

    /**
     * Wraps every rare wandering-trader listing so that the magic offer, when it rolls,
     * takes the listing's place; otherwise the original offer is used.
     */
    @SubscribeEvent
    public static void wanderers(WandererTradesEvent event) {
        // One instance is shared by every wrapped listing. Its roll depends only on the trader's
        // UUID and "wanderer_magic", so for a given trader every rare slot rolls the same way and,
        // when the roll passes, builds the same offer.
        var magic = wanderingTrade();
        // replaceAll needs the event's list to be mutable. The fallback calls the original listing
        // with the caller's own random, not the seeded one.
        event.getRareTrades().replaceAll(original -> (trader, random) -> {
            var offer = magic.getOffer(trader, random);
            return offer != null ? offer : original.getOffer(trader, random);
        });
    }

    static RareTrade wanderingTrade() {
        // The roll passes at 8%. Inside it, the ten buckets give amethyst 2/10, scrolls 3/10, ink
        // 2/10, beginner book 2/10 and intermediate book 1/10. All of these give 0 experience.
        return new RareTrade("wanderer_magic", 8, (trader, random) -> switch (random.nextInt(10)) {
            case 0, 1 -> material("minecraft:amethyst_shard", 4, 5, 7, 4, 0).getOffer(trader, random);
            case 2, 3, 4 -> material("blank_scroll", 2, 5, 7, 4, 0).getOffer(trader, random);
            case 5, 6 -> material("arcane_ink", 2, 8, 10, 3, 0).getOffer(trader, random);
            case 7, 8 -> book(MagicCatalog.Rank.BEGINNER, 20, 28, 1, 0).getOffer(trader, random);
            default -> book(MagicCatalog.Rank.INTERMEDIATE, 36, 44, 1, 0).getOffer(trader, random);
        });
    }

    private static void add(VillagerTradesEvent event, int level, int percent, String key, net.minecraft.world.entity.npc.VillagerTrades.ItemListing offer) {
        // Assumes the event's map already holds a list for each level used here (1 to 5).
        event.getTrades().get(level).add(new RareTrade(key, percent, offer));
    }

    /** One stable per-merchant roll decides whether a "rare" offer appears. */
    record RareTrade(String key, int percent, net.minecraft.world.entity.npc.VillagerTrades.ItemListing listing)
            implements net.minecraft.world.entity.npc.VillagerTrades.ItemListing {

        /**
         * nextInt(100) < percent passes for draws 0..percent-1, so a percent of 8 passes on draws
         * 0 to 7. On a pass the same source is returned, so the inner listing continues the same
         * deterministic sequence. null means not offered.
         */
        RandomSource roll(UUID merchant) {
            var random = merchantRandom(merchant, key);
            return random.nextInt(100) < percent ? random : null;
        }

        @Override
        public MerchantOffer getOffer(Entity trader, RandomSource ignored) {
            // The incoming random is discarded on purpose, which keeps the result independent of
            // the trade table and of call order.
            var roll = roll(trader.getUUID());
            return roll == null ? null : listing.getOffer(trader, roll);
        }
    }

    /** SplitMix-style key mix, stable across restarts and independent of table or listener order. */
    static RandomSource merchantRandom(UUID merchant, String key) {
        // Combines the UUID halves (the high half rotated left by 21) with the key's
        // String.hashCode times an odd constant. String.hashCode is fixed by the Java spec, so the
        // seed survives restarts. The next lines are xor-shift-multiply rounds that spread every
        // input bit across the seed.
        long z = merchant.getLeastSignificantBits() ^ Long.rotateLeft(merchant.getMostSignificantBits(), 21)
                ^ (key.hashCode() * -7046029254386353131L);
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        return RandomSource.create(z ^ (z >>> 31));
    }

    /** Deterministic, character-independent random entry from one canonical rank. */
    static MagicCatalog.Spell chooseBook(MagicCatalog.Rank rank, MagicCatalog.Data catalog, RandomSource random) {
        // Builds a one-hot weight array, so only the requested rank can be chosen. For
        // INTERMEDIATE the weights are {0, 1, 0, ...}.
        var weights = new int[MagicCatalog.Rank.values().length];
        weights[rank.ordinal()] = 1;
        return ProgressionLoot.choose(new ProgressionLoot.Pool(1.0, weights, Set.of(), false), catalog, random);
    }

    private static net.minecraft.world.entity.npc.VillagerTrades.ItemListing book(MagicCatalog.Rank rank,
                                                                                    int minimum, int maximum,
                                                                                    int stock, int experience) {
        return (trader, random) -> {
            var spell = chooseBook(rank, MagicCatalog.INSTANCE.data(), random);
            // If no spell is chosen there is no offer, and RareTrade passes that null through.
            if (spell == null) {
                return null;
            }
            // Buyer pays a random emerald price plus one plain book and gets the spell book. Stock
            // and experience come from the caller, with a 0.2 price multiplier.
            return new MerchantOffer(new ItemCost(Items.EMERALD, price(random, minimum, maximum)),
                    Optional.of(new ItemCost(Items.BOOK)), SpellBooks.stack(spell), stock, experience, .2F);
        };
    }

    private static net.minecraft.world.entity.npc.VillagerTrades.ItemListing material(String item,
                                                                                       int amount, int minimum,
                                                                                       int maximum, int stock,
                                                                                       int experience) {
        // A bare name gets the "arcana:" namespace, while "minecraft:amethyst_shard" is used as
        // written. The buyer receives amount items, and the price multiplier is 0.05.
        return (trader, random) -> new MerchantOffer(new ItemCost(Items.EMERALD, price(random, minimum, maximum)),
                new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(item.contains(":") ? item : "arcana:" + item)), amount),
                stock, experience, .05F);
    }

    private static int price(RandomSource random, int minimum, int maximum) {
        // Inclusive range: for minimum 3 and maximum 5 this is 3 + nextInt(3), giving 3 to 5.
        // maximum must not be below minimum, because nextInt needs a positive bound.
        return minimum + random.nextInt(maximum - minimum + 1);
    }

    private static net.minecraft.world.entity.npc.VillagerTrades.ItemListing map(String destination,
                                                                                   int emeralds, int experience) {
        // Built once per map call and reused for every trader. It targets a structure tag in the
        // mod namespace, uses the name key "filled_map.arcana.<destination>" and a red X marker,
        // and has max uses of 1.
        var offer = new net.minecraft.world.entity.npc.VillagerTrades.TreasureMapForEmeralds(emeralds,
                TagKey.create(Registries.STRUCTURE, MagicContent.id(destination)),
                "filled_map.arcana." + destination, MapDecorationTypes.RED_X, 1, experience);
        return (trader, random) -> trader.level().dimension() == Level.OVERWORLD ? offer.getOffer(trader, random) : null;
    }
}
