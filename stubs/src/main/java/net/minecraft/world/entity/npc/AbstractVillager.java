// Stand-in for Minecraft's AbstractVillager: a trader with its offers and the player trading with it.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends AgeableMob {
    protected MerchantOffers offers;
    private Player tradingPlayer;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    public MerchantOffers getOffers() {
        // Minecraft's getOffers throws when called on the client, while this stub fills offers
        // anywhere.
        if (offers == null) {
            offers = new MerchantOffers();
            updateTrades();
        }
        return offers;
    }

    protected abstract void updateTrades();

    public void setTradingPlayer(Player player) { this.tradingPlayer = player; }

    // A trade was made: the offer counts a use and the villager remembers it.
    public void notifyTrade(net.minecraft.world.item.trading.MerchantOffer offer) {
        offer.increaseUses();
        rewardTradeXp(offer);
    }

    protected void rewardTradeXp(net.minecraft.world.item.trading.MerchantOffer offer) { }

    public Player getTradingPlayer() { return tradingPlayer; }

    public boolean isTrading() { return tradingPlayer != null; }
}
