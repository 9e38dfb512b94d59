/*
 * Registers a stackable epic item under the SkillUpgrades.ITEM id and lists it in the mod's
 * "arcana" creative tab. It also adds a one-roll pool that yields the item 12% of the time to four
 * vanilla chest loot tables. Using the item only resyncs magic state and sends a "SKILLS" notice.
 * The item is spent by SkillUpgrades.upgrade, not here.
 */
package dev.arcana.magic.skills;

import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.server.MagicServer;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class SkillUpgradeContent {
    /**
     * These paths are matched only together with the "minecraft" namespace, so a table with the
     * same path in another namespace gets no pool.
     */
    private static final Set<String> CHESTS = Set.of(
        "chests/stronghold_library","chests/ancient_city","chests/end_city_treasure","chests/woodland_mansion");

    private SkillUpgradeContent() {}

    @SubscribeEvent public static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> helper.register(SkillUpgrades.ITEM, new UpgraderItem()));
    }

    @SubscribeEvent public static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey().location().equals(MagicContent.id("arcana")))
            event.accept(BuiltInRegistries.ITEM.get(SkillUpgrades.ITEM));
    }

    @SubscribeEvent public static void loot(LootTableLoadEvent event) {
        if (!event.getName().getNamespace().equals("minecraft") || !CHESTS.contains(event.getName().getPath()))
            return;
        // A single roll gated by a 0.12 chance, so each chest generated from these tables holds
        // one upgrader 12% of the time and none otherwise.
        event.getTable().addPool(LootPool.lootPool().name("arcana_skill_upgrader")
            .setRolls(ConstantValue.exactly(1.0F))
            .when(LootItemRandomChanceCondition.randomChance(0.12F))
            .add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(SkillUpgrades.ITEM))).build());
    }

    public static final class UpgraderItem extends Item {
        public UpgraderItem() {
            super(new Item.Properties().stacksTo(16).rarity(Rarity.EPIC));
        }

        /**
         * The returned stack is the one in hand, unchanged. Only a server-side player gets the
         * sync and notice, and sidedSuccess reports success on the client and consume on the
         * server.
         */
        @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            if (player instanceof ServerPlayer server) {
                MagicServer.INSTANCE.sync(server, true);
                PacketDistributor.sendToPlayer(server, new MagicPackets.Notice("SKILLS", ""));
            }
            return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
        }
    }
}
