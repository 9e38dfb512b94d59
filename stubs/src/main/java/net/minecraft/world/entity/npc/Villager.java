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
    private final java.util.Map<java.util.UUID, Integer> reputation = new java.util.HashMap<>();

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    // How a player stands with this villager: trading raises it, hurting it lowers it.
    public int getPlayerReputation(net.minecraft.world.entity.player.Player player) { return reputation.getOrDefault(player.getUUID(), 0); }

    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
        if (getTradingPlayer() != null) reputation.merge(getTradingPlayer().getUUID(), 2, Integer::sum);
    }

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        boolean hurt = super.hurt(source, amount);
        if (hurt && source.getEntity() instanceof net.minecraft.world.entity.player.Player player) reputation.merge(player.getUUID(), -25, Integer::sum);
        return hurt;
    }

    // Level-1 offers: whatever NeoForge's trade event lists for this profession.
    @Override
    protected void updateTrades() {
        Int2ObjectOpenHashMap<List<VillagerTrades.ItemListing>> trades = new Int2ObjectOpenHashMap<>();
        for (int i = 1; i <= 5; i++) trades.put(i, new ArrayList<>());
        NeoForge.EVENT_BUS.post(new VillagerTradesEvent(trades, profession));
        // Every level-1 listing becomes an offer, while Minecraft's villager takes two at random
        // from its level's listings.
        for (VillagerTrades.ItemListing listing : trades.get(1)) {
            MerchantOffer offer = listing.getOffer(this, random);
            if (offer != null) offers.add(offer);
        }
    }
}
