// Stand-in for Minecraft's Villager: a villager with a profession, whose offers come from NeoForge's trade event.
package net.minecraft.world.entity.npc;

import java.util.ArrayList;
import java.util.List;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;

public class Villager extends AbstractVillager {
    private final VillagerProfession profession = VillagerProfession.NONE;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    // Level-1 offers: whatever NeoForge's trade event lists for this profession.
    @Override
    protected void updateTrades() {
        Int2ObjectOpenHashMap<List<VillagerTrades.ItemListing>> trades = new Int2ObjectOpenHashMap<>();
        for (int i = 1; i <= 5; i++) trades.put(i, new ArrayList<>());
        NeoForge.EVENT_BUS.post(new VillagerTradesEvent(trades, profession));
        for (VillagerTrades.ItemListing listing : trades.get(1)) {
            MerchantOffer offer = listing.getOffer(this, random);
            if (offer != null) offers.add(offer);
        }
    }
}
