/*
 * Builds and registers the two Kraken entity types and two items during RegisterEvent, storing
 * each in a static field that stays null until then. The spawn egg reads KRAKEN only through a
 * supplier. Both entity types then get their attribute sets, and the egg and heart go into one
 * creative tab.
 */
package dev.arcana.magic.kraken;

import dev.arcana.magic.server.MagicContent;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registers the Kraken, its tentacle, its spawn egg and the Heart of the Deep.
 */
@EventBusSubscriber(modid = "arcana")
public final class KrakenContent {
    /**
     * Null until register runs; attributes and the egg's supplier read it afterwards.
     */
    public static EntityType<Kraken> KRAKEN;
    public static EntityType<KrakenTentacle> TENTACLE;

    public static Item EGG;

    public static Item HEART;

    private KrakenContent() {
    }

    /* Registration. */

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, helper -> {
            // 4 by 4 blocks; clientTrackingRange counts chunks, and updateInterval 1 sends
            // position updates every tick.
            KRAKEN = EntityType.Builder.of(Kraken::new, MobCategory.MONSTER)
                    .sized(4.0f, 4.0f)
                    .eyeHeight(3.0f)
                    // Huge: track it far out so it shows up in range.
                    .clientTrackingRange(20)
                    .updateInterval(1)
                    .fireImmune()
                    .build("arcana:kraken");
            helper.register(MagicContent.id("kraken"), KRAKEN);

            TENTACLE = EntityType.Builder.of(KrakenTentacle::new, MobCategory.MONSTER)
                    .sized(2.0f, 2.0f)
                    .eyeHeight(1.0f)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .fireImmune()
                    .build("arcana:kraken_tentacle");
            helper.register(MagicContent.id("kraken_tentacle"), TENTACLE);
        });

        event.register(Registries.ITEM, helper -> {
            // The lambda reads KRAKEN only when the egg needs it; the two ints are the egg's base
            // and spot colours.
            EGG = new DeferredSpawnEggItem(
                    () -> KRAKEN, 0x2A0610, 0xFF7A2C, new Item.Properties());
            helper.register(MagicContent.id("kraken_spawn_egg"), EGG);

            // The Heart: Epic, fire-proof, stacks to 16.
            HEART = new DeepHeart.HeartItem(new Item.Properties()
                    .rarity(Rarity.EPIC)
                    .stacksTo(16)
                    .fireResistant());
            helper.register(MagicContent.id("heart_of_the_deep"), HEART);
        });
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // Both types must already be registered, which holds because this event comes after
        // registration.
        event.put(KRAKEN, Kraken.attributes().build());
        event.put(TENTACLE, KrakenTentacle.attributes().build());
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Called for every tab being built; only the tab matching this id gets the items.
        if (!event.getTabKey().location().equals(MagicContent.id("arcana")))
            return;

        // List.of rejects nulls, so both items must be registered before tabs are built.
        for (Item item : List.of(EGG, HEART))
            event.accept(item);
    }
}
