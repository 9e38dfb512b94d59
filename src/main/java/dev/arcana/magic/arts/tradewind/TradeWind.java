package dev.arcana.magic.arts.tradewind;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * <em>Trade Wind</em>: whatever is in the caster's main hand is offered to the
 * willing merchants in reach, nearest first, and each one that will take it
 * trades at the prices they would give the caster in person.
 *
 * <p>The exchange is performed on real state — the trading player is set, the
 * offers are used and the merchant is notified — and the <em>delivery</em> is
 * shown: each merchant's payment is flown back to the caster, and the exchange
 * packet goes to everyone tracking the caster.
 *
 * <p><b>Gates.</b> Reach is 32 blocks plus 1.6 per mastery level (up to ten),
 * or 96 from tier one. From tier two the hand is topped up from the inventory
 * between trades and a cast may make up to {@link #MAX_TRADES_MAXIMUM} trades
 * instead of {@link #MAX_TRADES}.
 */
public final class TradeWind {
    public static final String SPELL = "arcana:trade_wind";

    public static final String FEATURE = "Trade Wind";

    public static final String EFFECTS = "Trade Wind (effects)";

    public static final int STYLE = 611;

    /** The most trades one cast makes below tier two. */
    private static final int MAX_TRADES = 64;

    /** The most trades one cast makes from tier two. */
    private static final int MAX_TRADES_MAXIMUM = 256;

    /** One cast's customers: the caster's window, not a market square. */
    private static final int MAX_MERCHANTS = 12;

    /**
     * Deliveries leave this many ticks apart: a same-tick volley of items is a
     * pickup storm, not a trade.
     */
    static final int STAGGER = 6;

    /** Blocks per tick a delivery flies. */
    static final double SPEED = 3.2;

    /** The main inventory: these are the goods. */
    private static final int MAIN = 36;

    public static final Art ART = Art.active(
        SPELL, STYLE, Art.Target.NONE, 0.0,
        TradeWind::check, TradeWind::release
    );

    private TradeWind() {}

    /** How far the wind carries: 96 from tier one, otherwise 32 plus 1.6 per mastery level up to ten. */
    public static double reach(final int mastery, final int tier) {
        // Mastery is clamped to 0 to 10, so below tier one reach runs from 32 to 48 blocks; from
        // tier one it is a flat 96.
        return tier >= 1 ? 96.0 : 32.0 + 1.6 * Math.clamp(mastery, 0, 10);
    }

    /** Ticks for a delivery to cross the given distance, between 6 and 30. */
    static int flight(final double distance) {
        // Ceiling of distance over 3.2, held to 6 to 30 ticks: 10 blocks gives 4, raised to 6; 100
        // blocks gives 32, cut to 30.
        return (int) Math.clamp(Math.ceil(distance / SPEED), 6.0, 30.0);
    }

    private static void check(final ServerPlayer player, final ArtsCast cast) {
        final ItemStack offered = player.getMainHandItem();
        if (offered.isEmpty()) {
            throw Refusal.of("arcana.trade_wind.refusal.empty_hand");
        }
        final double reach = reach(cast.mastery, cast.tier);
        for (final AbstractVillager merchant : merchants(player, reach)) {
            if (wouldTake(merchant, player, offered)) {
                return;
            }
        }
        // The refusal reports reach truncated to whole blocks.
        throw Refusal.of("arcana.trade_wind.refusal.no_taker", (int) reach);
    }

    private static void release(final ServerPlayer player, final ArtsCast cast) {
        final ServerLevel level = player.serverLevel();
        final ItemStack offered = player.getMainHandItem();
        if (offered.isEmpty()) {
            // The hand may have emptied since the check.
            throw Refusal.of("arcana.trade_wind.refusal.empty_hand");
        }
        // A one-item copy fixes what the cast is selling, so later checks can tell when the hand
        // has changed to other goods.
        final ItemStack sample = offered.copyWithCount(1);
        final int budget = cast.tier >= 2 ? MAX_TRADES_MAXIMUM : MAX_TRADES;
        final double reach = reach(cast.mastery, cast.tier);
        int trades = 0;
        int shipment = 0;

        for (final AbstractVillager merchant : merchants(player, reach)) {
            // The trade budget is shared across all merchants; each trade call gets only what is
            // left of it.
            if (trades >= budget || shipment >= MAX_MERCHANTS) {
                break;
            }
            // From tier two, top the hand up from the inventory before each
            // merchant, so a stack means a stack and not just the one held.
            if (cast.tier >= 2) {
                refill(player, sample);
            }
            // Stop the whole cast, not just this merchant, once the hand is empty or holds
            // different goods.
            if (player.getMainHandItem().isEmpty()
                || !ItemStack.isSameItemSameComponents(player.getMainHandItem(), sample)) {
                break;
            }

            final Deal deal = trade(level, player, merchant, sample, cast.tier >= 2, budget - trades);
            if (deal == null) {
                continue; // not this one — the next in the window might
            }
            trades += deal.trades;
            // shipment counts only merchants who traded, so deliveries stagger by successful deal
            // and refusals do not add delay.
            send(player, merchant, deal, shipment++);
        }

        if (trades == 0) {
            // Somebody would have taken it at the check; nobody did now.
            throw Refusal.of("arcana.trade_wind.refusal.no_taker_now");
        }
        sound(level, player.position(), SoundEvents.ENDER_EYE_LAUNCH, 0.7F, 1.5F);
        sound(level, player.position(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.8F, 1.3F);
    }

    /**
     * Every trader in reach that could trade right now, nearest first.
     */
    private static List<AbstractVillager> merchants(final ServerPlayer player, final double reach) {
        final AABB box = player.getBoundingBox().inflate(reach);
        final List<AbstractVillager> in = player.serverLevel().getEntitiesOfClass(
            AbstractVillager.class,
            box,
            merchant -> merchant.isAlive()
                && willing(merchant)
                && merchant.distanceToSqr(player) <= reach * reach
        );
        in.sort(Comparator.comparingDouble(merchant -> merchant.distanceToSqr(player)));
        return in;
    }

    /** Not already trading, grown, awake, and with offers on the shelf. */
    private static boolean willing(final AbstractVillager merchant) {
        return !merchant.isTrading()
            && !merchant.isBaby()
            && !(merchant instanceof Villager villager && villager.isSleeping())
            && !merchant.getOffers().isEmpty();
    }

    /**
     * Would this trader take this stack at their current prices — gossip and the
     * hero of the village included — with the other cost the caster carries?
     */
    private static boolean wouldTake(final AbstractVillager merchant, final ServerPlayer player, final ItemStack stack) {
        // Prices are edited before matching so counts are compared against the caster's real
        // discounted cost.
        prices(merchant, player);
        try {
            return offer(merchant, player, stack) != null;
        } finally {
            // The price edits are only for the check; the cast is not a trade yet.
            if (merchant instanceof Villager villager) {
                // Resetting the special price difference undoes what prices added, so repeated
                // checks do not stack discounts.
                villager.getOffers().forEach(MerchantOffer::resetSpecialPriceDiff);
            }
        }
    }

    /**
     * The offer the stack is taken on, and which of the two costs the hand pays.
     */
    private record Payment(MerchantOffer offer, boolean handIsA) {}

    private static Payment offer(final AbstractVillager merchant, final ServerPlayer player, final ItemStack stack) {
        for (final MerchantOffer offer : merchant.getOffers()) {
            if (offer.isOutOfStock()) {
                continue;
            }
            final ItemStack costA = offer.getCostA();
            final Optional<ItemCost> costB = offer.getItemCostB();

            // The hand may pay cost A only if it covers the whole count and any cost B is found
            // elsewhere in the main inventory.
            if (offer.getItemCostA().test(stack)
                && stack.getCount() >= costA.getCount()
                && (costB.isEmpty() || carried(player, costB.get(), offer.getCostB().getCount(), stack))) {
                return new Payment(offer, true);
            }
            // Failing that, the hand may pay cost B while cost A comes from the rest of the
            // inventory.
            if (costB.isPresent()
                && costB.get().test(stack)
                && stack.getCount() >= offer.getCostB().getCount()
                && carried(player, offer.getItemCostA(), costA.getCount(), stack)) {
                return new Payment(offer, false);
            }
        }
        return null;
    }

    /** Does the main inventory, the held stack excluded, carry this cost? */
    private static boolean carried(final ServerPlayer player, final ItemCost cost, final int count, final ItemStack held) {
        int found = 0;
        final Inventory inventory = player.getInventory();
        // Scanning stops once enough is found, so found may exceed count.
        for (int slot = 0; slot < MAIN && found < count; slot++) {
            final ItemStack stack = inventory.getItem(slot);
            // Identity comparison, not equality: only the exact held stack is left out, while
            // other stacks of the same item still count.
            if (stack != held && !stack.isEmpty() && cost.test(stack)) {
                found += stack.getCount();
            }
        }
        return found >= count;
    }

    /** Pulls a cost out of the inventory for real — the trade has been decided. */
    private static void takeCarried(
        final ServerPlayer player,
        final ItemCost cost,
        int count,
        final ItemStack held
    ) {
        final Inventory inventory = player.getInventory();
        for (int slot = 0; slot < MAIN && count > 0; slot++) {
            final ItemStack stack = inventory.getItem(slot);
            if (stack != held && !stack.isEmpty() && cost.test(stack)) {
                final int take = Math.min(count, stack.getCount());
                stack.shrink(take);
                count -= take;
            }
        }
    }

    /**
     * Tops the hand back up with the same wares from the rest of the main
     * inventory.
     */
    private static void refill(final ServerPlayer player, final ItemStack sample) {
        final Inventory inventory = player.getInventory();
        final ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            // Everything was traded: the next matching stack moves into the hand.
            for (int slot = 0; slot < MAIN; slot++) {
                final ItemStack stack = inventory.getItem(slot);
                // The selected slot is skipped so the hand never moves into itself; the whole
                // first match is moved, not split.
                if (slot != inventory.selected && ItemStack.isSameItemSameComponents(stack, sample)) {
                    inventory.setItem(inventory.selected, stack.copy());
                    inventory.setItem(slot, ItemStack.EMPTY);
                    return;
                }
            }
            return;
        }
        if (!ItemStack.isSameItemSameComponents(held, sample)) {
            return;
        }
        // Topping up stops at the stack's maximum size, drawing from slots in order.
        for (int slot = 0; slot < MAIN && held.getCount() < held.getMaxStackSize(); slot++) {
            final ItemStack stack = inventory.getItem(slot);
            if (slot == inventory.selected || !ItemStack.isSameItemSameComponents(stack, sample)) {
                continue;
            }
            final int move = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
            held.grow(move);
            stack.shrink(move);
        }
    }

    /** What one trader gave for one shipment of the cast item. */
    record Deal(ItemStack sold, List<ItemStack> paid, int trades) {}

    /**
     * Trades the caster's main-hand item with one trader — for real, with the
     * hand paying either cost of an offer, and the trader notified of each trade.
     *
     * @return the shipment, or null if this one turned the caster down
     */
    private static Deal trade(
        final ServerLevel level,
        final ServerPlayer player,
        final AbstractVillager merchant,
        final ItemStack sample,
        final boolean maximum,
        final int limit
    ) {
        // Re-checked: the list is a snapshot and the trader may be busy by now.
        if (!willing(merchant)) {
            return null;
        }
        // Prices are applied for the real trade too, and reset only in the finally block, so a
        // thrown exception cannot leave discounts behind.
        prices(merchant, player);
        // Setting the trading player makes isTrading true, so a second cast re-checking willing
        // skips this merchant until the finally block clears it.
        merchant.setTradingPlayer(player);
        int trades = 0;
        int sold = 0;
        // Bundled by kind: one fly-out per kind, not per trade.
        final ArrayList<ItemStack> paid = new ArrayList<>();
        try {
            while (trades < limit) {
                if (maximum) {
                    refill(player, sample);
                }
                final ItemStack held = player.getMainHandItem();
                if (held.isEmpty() || !ItemStack.isSameItemSameComponents(held, sample)) {
                    break; // dry, or a different item by now
                }
                final Payment payment = offer(merchant, player, held);
                if (payment == null) {
                    break; // no offer takes what is left
                }
                final MerchantOffer offer = payment.offer;
                // Only the hand's share is counted as sold; the other cost is taken from the
                // inventory and is not part of the shipment count.
                final int cost = payment.handIsA ? offer.getCostA().getCount() : offer.getCostB().getCount();
                // The other cost comes out of the inventory, then the hand pays its share.
                if (payment.handIsA) {
                    if (offer.getItemCostB().isPresent()) {
                        takeCarried(player, offer.getItemCostB().get(), offer.getCostB().getCount(), held);
                    }
                } else {
                    // The other cost is taken before the hand shrinks, since carried confirmed it
                    // in offer just above.
                    takeCarried(player, offer.getItemCostA(), offer.getCostA().getCount(), held);
                }
                held.shrink(cost);
                sold += cost;
                final ItemStack result = offer.assemble();
                result.onCraftedBy(level, player, result.getCount());
                // Uses, and the trader's XP/price updates for real — later trades
                // in this same cast price off what the ones before them bought.
                merchant.notifyTrade(offer);
                player.awardStat(Stats.TRADED_WITH_VILLAGER);
                merge(paid, result);
                trades++;
            }
        } finally {
            merchant.setTradingPlayer(null);
            // Offers are reset only after a trade; with no trades, the discounts applied above
            // stay in place.
            if (merchant instanceof Villager villager && trades > 0) {
                villager.getOffers().forEach(MerchantOffer::resetSpecialPriceDiff);
            }
        }
        if (trades == 0) {
            return null;
        }
        // sold can exceed one stack when refills carried more than a stack through this loop.
        return new Deal(sample.copyWithCount(sold), paid, trades);
    }

    /**
     * Reputation and the hero of the village priced into a villager's offers,
     * as the merchant menu does.
     */
    private static void prices(final AbstractVillager merchant, final ServerPlayer player) {
        if (!(merchant instanceof Villager villager)) {
            return;
        }
        final int reputation = villager.getPlayerReputation(player);
        if (reputation != 0) {
            for (final MerchantOffer offer : villager.getOffers()) {
                // Positive reputation lowers the price; the discount scales with each offer's
                // price multiplier and is floored.
                offer.addToSpecialPriceDiff(-Mth.floor(reputation * offer.getPriceMultiplier()));
            }
        }
        final MobEffectInstance hero = player.getEffect(MobEffects.HERO_OF_THE_VILLAGE);
        if (hero != null) {
            for (final MerchantOffer offer : villager.getOffers()) {
                // The hero discount is 30% plus 6.25% per amplifier level of the base cost A, and
                // always at least one item: with amplifier 0 and a base cost of 2, floor(0.6) is
                // 0, raised to 1.
                final double share = 0.3 + 0.0625 * hero.getAmplifier();
                offer.addToSpecialPriceDiff(-Math.max((int) Math.floor(share * offer.getBaseCostA().getCount()), 1));
            }
        }
    }

    private static void merge(final List<ItemStack> into, final ItemStack stack) {
        for (final ItemStack held : into) {
            if (ItemStack.isSameItemSameComponents(held, stack)
                && held.getCount() + stack.getCount() <= held.getMaxStackSize()) {
                held.grow(stack.getCount());
                return;
            }
        }
        into.add(stack);
    }

    /**
     * Broadcasts one trader's deal as choreography: the sale leaves the caster's
     * hand, the trader answers, then the payment flies back. The items enter the
     * caster's inventory when the return flight lands.
     */
    private static void send(final ServerPlayer player, final AbstractVillager merchant, final Deal deal, final int shipment) {
        // Each successful merchant starts STAGGER ticks after the one before: the third shipment,
        // index 2, leaves at tick 12.
        final int base = shipment * STAGGER;
        final int hand = flight(player.position().distanceTo(merchant.position()));
        final int paidCount = deal.paid.stream().mapToInt(ItemStack::getCount).sum();
        // One exemplar for the collation; the count tells the rest.
        final ItemStack shown = deal.paid.isEmpty() ? ItemStack.EMPTY : deal.paid.getFirst().copyWithCount(1);

        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            player,
            new TradeWindPackets.Exchange(
                player.getId(),
                merchant.getId(),
                deal.sold.copyWithCount(1),
                deal.sold.getCount(),
                shown,
                paidCount,
                base,
                hand,
                merchant.getRandom().nextInt()
            ),
            new CustomPacketPayload[0]
        );

        // Inventory delivery stays server-side, timed to the arc.
        final ServerLevel level = player.serverLevel();
        final Vec3 chest = merchant.position().add(0.0, merchant.getBbHeight() * 0.6, 0.0);
        final boolean[] delivered = {false};
        // The task lasts two flights and two ticks past the stagger: out to the trader, back to
        // the caster, and a short margin to land.
        ArtsTasks.start(player, TradeWind.SPELL, base + hand * 2 + 2,
            (task, caster, age) -> {
                // Trader sounds play at the halfway age, when the outgoing flight arrives.
                if (age == base + hand) {
                    // The goods reach the trader.
                    sound(level, merchant.position(), SoundEvents.VILLAGER_YES, 0.9F, 1.0F);
                    sound(level, merchant.position(), SoundEvents.VILLAGER_TRADE, 0.7F, 1.0F);
                }
                if (age < base + hand * 2) {
                    return true;
                }
                delivered[0] = true;
                for (final ItemStack stack : deal.paid) {
                    // Items that do not fit in the inventory are dropped at the caster rather than
                    // lost.
                    if (!caster.getInventory().add(stack)) {
                        caster.drop(stack, false);
                    }
                }
                sound(caster.serverLevel(), caster.position(), SoundEvents.ITEM_PICKUP, 0.5F, 1.4F);
                sound(caster.serverLevel(), caster.position(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.5F, 1.6F);
                return false;
            },
            (task, caster, reason) -> {
                // The flag keeps goods already handed over from being spawned again when the task
                // ends after delivery.
                if (delivered[0]) {
                    return;
                }
                // Ended before delivery: the trade stands, the goods were paid
                // for, so they land at the trader rather than in a void.
                for (final ItemStack stack : deal.paid) {
                    task.level.addFreshEntity(new ItemEntity(task.level, chest.x, chest.y, chest.z, stack));
                }
            }
        );
    }

    private static void sound(
        final ServerLevel level,
        final Vec3 at,
        final SoundEvent sound,
        final float volume,
        final float pitch
    ) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    /** Debug snapshot: the held stack, the willing merchants within 96 blocks, and how many would take it. */
    public static Map<String, Object> debug(final ServerPlayer player) {
        final LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        final ItemStack hand = player.getMainHandItem();
        out.put("hand", hand.isEmpty()
            ? ""
            : hand.getCount() + " " + BuiltInRegistries.ITEM.getKey(hand.getItem()));
        int willing = 0;
        int taking = 0;
        // The debug search always uses the 96-block tier-one reach, whatever the caster's tier or
        // mastery.
        for (final AbstractVillager merchant : merchants(player, 96.0)) {
            willing++;
            if (!hand.isEmpty() && wouldTake(merchant, player, hand)) {
                taking++;
            }
        }
        out.put("merchantsIn96", willing);
        out.put("takingHand", taking);
        return out;
    }
}
