/*
 * Wires the pocket spell into mod setup: it registers the "arcana:pocket_open" ability event
 * handler and a tome item. It lists the tome in the mod's creative tab and adds it to three
 * vanilla chest loot tables. A cast shows the opening and records a pending opening due 12
 * overworld ticks later. Each server tick drops pending openings whose player is gone, dead, a
 * spectator, in another dimension or not reported as released by AbilityManager. When one falls
 * due, it opens PocketStorage and awards mastery. Pending openings live in a static map that is
 * cleared when the server stops.
 */
package dev.arcana.magic.pocket;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.Refusal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class PocketSpell {
    public static final String ID = "arcana:pocket_dimension";
    /**
     * Records the dimension at cast time and the overworld game tick at which the storage should
     * open.
     */
    private record Opening(ResourceKey<Level> dimension, long tick) {}
    /**
     * Keyed by player UUID, so a new cast replaces any earlier pending opening for that player.
     */
    private static final Map<UUID, Opening> openings = new HashMap<>();

    static boolean pending(UUID player) {
        return openings.containsKey(player);
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // enqueueWork runs the registration on the main thread after parallel setup.
        event.enqueueWork(() -> AbilityManager.INSTANCE.events().register(
            "arcana:pocket_open", PocketSpell::execute));
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> {
            helper.register(MagicContent.id("tome_pocket"),
                new MagicContent.TomeItem("arcana:pocket"));
        });
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // The tome goes only into the mod's own tab.
        if (event.getTabKey().location().equals(MagicContent.id("arcana")))
            event.accept(BuiltInRegistries.ITEM.get(MagicContent.id("tome_pocket")));
    }

    @SubscribeEvent
    public static void loot(LootTableLoadEvent event) {
        // Only vanilla loot tables are changed. Each listed chest gets one roll at its chance, for
        // example 45% in a stronghold library; every other table is left alone.
        if (!event.getName().getNamespace().equals("minecraft")) return;
        float chance = switch (event.getName().getPath()) {
            case "chests/ancient_city" -> .25f;
            case "chests/stronghold_library" -> .45f;
            case "chests/end_city_treasure" -> .5f;
            default -> 0f;
        };
        if (chance <= 0f) return;
        // One roll gated by a random chance, so the added pool yields at most one tome per chest.
        event.getTable().addPool(LootPool.lootPool()
            .name("arcana_pocket_tome")
            .setRolls(ConstantValue.exactly(1))
            .when(LootItemRandomChanceCondition.randomChance(chance))
            .add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(MagicContent.id("tome_pocket"))))
            .build());
    }

    private static void execute(AbilityInstance instance, AbilityDefinition.Action action, int event) {
        ServerPlayer player = instance.caster;
        // Missing the spell and having any container other than the inventory open both give the
        // same refusal.
        if (!MagicServer.INSTANCE.profile(player).spells.contains(ID)
            || player.containerMenu != player.inventoryMenu)
            throw Refusal.of("arcana.pocket.refusal.inventory_open");
        PocketRifts.showOpening(player);
        // The due tick uses overworld time so it compares directly with the now read in tick.
        openings.put(player.getUUID(),
            new Opening(player.level().dimension(),
                player.server.overworld().getGameTime() + 12));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        long now = event.getServer().overworld().getGameTime();
        var pending = openings.entrySet().iterator();
        while (pending.hasNext()) {
            var entry = pending.next();
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            Opening opening = entry.getValue();
            if (player == null || !player.isAlive() || player.hasDisconnected()
                || player.isSpectator() || player.level().dimension() != opening.dimension()) {
                pending.remove();
                continue;
            }
            // The opening is cancelled whenever AbilityManager does not report the player as
            // released.
            if (!AbilityManager.INSTANCE.hasReleased(entry.getKey())) {
                pending.remove();
                continue;
            }
            // Not yet due, so the entry stays for a later tick.
            if (now < opening.tick()) continue;
            // The entry is removed before opening, so each cast opens at most once even if opening
            // fails.
            pending.remove();
            // The inventory and spell checks are repeated because 12 ticks have passed. Mastery
            // and the profile sync happen only when the menu actually opened.
            if (player.containerMenu == player.inventoryMenu
                && MagicServer.INSTANCE.profile(player).spells.contains(ID)
                && PocketStorage.open(player)) {
                SpellMastery.award(player, ID, 7);
                MagicServer.INSTANCE.sync(player, false);
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        openings.clear();
    }
}
