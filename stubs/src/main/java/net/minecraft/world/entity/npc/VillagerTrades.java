// Stand-in for Minecraft's VillagerTrades: how a trade offer is made for a trader.
package net.minecraft.world.entity.npc;

import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;

public class VillagerTrades {
    public interface ItemListing {
        MerchantOffer getOffer(Entity trader, RandomSource random);
    }

    // Sells a map to the nearest structure of a kind; with no such structure found there is no offer.
    public static class TreasureMapForEmeralds implements ItemListing {
        private final int emeraldCost;
        private final TagKey<Structure> destination;
        private final String displayName;
        private final Holder<MapDecorationType> destinationType;
        private final int maxUses;
        private final int villagerXp;

        public TreasureMapForEmeralds(int emeraldCost, TagKey<Structure> destination, String displayName,
                                      Holder<MapDecorationType> destinationType, int maxUses, int villagerXp) {
            this.emeraldCost = emeraldCost;
            this.destination = destination;
            this.displayName = displayName;
            this.destinationType = destinationType;
            this.maxUses = maxUses;
            this.villagerXp = villagerXp;
        }

        // The stand-in levels generate no structures, so no destination is ever found, as vanilla answers then.
        @Override
        public MerchantOffer getOffer(Entity trader, RandomSource random) { return null; }
    }
}
