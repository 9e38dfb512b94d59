package dev.arcana.magic.localenchanter;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.server.MagicContent;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registry-backed content owned together with Local Enchanter: the tome item,
 * the altar entity, its {@code arcana:local_enchanter} menu, the spell's event
 * routing, and the tome's chest loot. The spell itself lives in
 * {@link LocalEnchanter} and {@link LocalEnchanterMenu}.
 */
@EventBusSubscriber(modid = "arcana")
public final class LocalEnchanterContent {
    /**
     * Must stay equal to LocalEnchanterBalance.SPELL, because both name the same spell.
     */
    public static final String SPELL = "arcana:local_enchanter";

    /**
     * Assigned during RegisterEvent; it is null before that and must not be read earlier.
     */
    public static EntityType<EnchanterAltar> ALTAR;
    public static MenuType<LocalEnchanterMenu> MENU;

    /** Vanilla chest loot tables that may hold the tome. */
    private static final Set<String> CHESTS = Set.of(
            "chests/simple_dungeon", "chests/abandoned_mineshaft", "chests/stronghold_library",
            "chests/desert_pyramid", "chests/jungle_temple", "chests/woodland_mansion");

    private LocalEnchanterContent() {
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // Registration is queued with enqueueWork, so it runs on the main thread rather than on a
        // parallel setup thread.
        event.enqueueWork(() -> AbilityManager.INSTANCE.events().register(SPELL, LocalEnchanter::release));
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper ->
                helper.register(MagicContent.id("tome_local_enchanter"),
                        new MagicContent.TomeItem(SPELL)));
        event.register(Registries.ENTITY_TYPE, helper -> {
            // noSave: the altar is conjured only — never saved, never restored.
            ALTAR = EntityType.Builder.of(EnchanterAltar::new, MobCategory.MISC)
                    .sized(1.2F, 2.0F).clientTrackingRange(8).updateInterval(1)
                    .fireImmune().noSave().build("arcana:enchanter_altar");
            helper.register(ResourceLocation.fromNamespaceAndPath("arcana", "enchanter_altar"), ALTAR);
        });
        event.register(Registries.MENU, helper -> {
            MENU = IMenuTypeExtension.create(LocalEnchanterMenu::new);
            helper.register(ResourceLocation.fromNamespaceAndPath("arcana", "local_enchanter"), MENU);
        });
    }

    /**
     * Adds a pool with a 12% chance of the tome to the selected vanilla chest
     * loot tables.
     */
    @SubscribeEvent
    public static void loot(LootTableLoadEvent event) {
        // Matches only the minecraft namespace plus the listed paths, so other mods' tables with
        // the same path are not touched.
        if (!event.getName().getNamespace().equals("minecraft") || !CHESTS.contains(event.getName().getPath())) return;
        event.getTable().addPool(LootPool.lootPool()
                .name("arcana_local_enchanter_tome")
                .setRolls(ConstantValue.exactly(1))
                .when(LootItemRandomChanceCondition.randomChance(0.12F))
                .add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(
                        MagicContent.id("tome_local_enchanter"))))
                .build());
    }
}
