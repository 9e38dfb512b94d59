/*
 * Registers the Block Mimicry tome item and its two sounds, and adds the tome to four vanilla
 * chest loot tables. The loot handler looks the tome up by the same id that register uses, so it
 * depends on that registration having run.
 */
package dev.arcana.magic.blockmimic;

import dev.arcana.magic.server.MagicContent;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Block Mimicry's registrations: the tome item and its two sounds.
 */
@EventBusSubscriber(modid = "arcana")
public final class BlockMimicContent {
    private BlockMimicContent() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ITEM, h -> h.register(
                MagicContent.id("tome_block_mimicry"),
                new MagicContent.TomeItem(BlockMimicry.SPELL)));
        event.register(Registries.SOUND_EVENT, h -> {
            // Each name is used both as the registry key and as the sound's own location, with
            // variable range.
            for (String sound : Set.of("block_mimic_on", "block_mimic_off")) {
                ResourceLocation sid = MagicContent.id(sound);
                h.register(sid, SoundEvent.createVariableRangeEvent(sid));
            }
        });
    }

    // ---- the tome turns up in dungeon loot ----------------------------

    private static final Set<String> CHESTS = Set.of(
            "chests/simple_dungeon",
            "chests/abandoned_mineshaft",
            "chests/woodland_mansion",
            "chests/stronghold_library");

    @SubscribeEvent
    public static void loot(LootTableLoadEvent event) {
        // Tables outside the minecraft namespace, or with paths not in CHESTS, are left unchanged.
        if (!event.getName().getNamespace().equals("minecraft")
                || !CHESTS.contains(event.getName().getPath())) return;
        // Adds a separate pool beside the table's own pools: one roll gated by a 0.2 chance, so
        // about 1 chest in 5 of these types gains a tome.
        event.getTable().addPool(LootPool.lootPool()
                .name("arcana_block_mimicry_tome")
                .setRolls(ConstantValue.exactly(1f))
                .when(LootItemRandomChanceCondition.randomChance(0.2f))
                .add(LootItem.lootTableItem(
                        BuiltInRegistries.ITEM.get(MagicContent.id("tome_block_mimicry"))))
                .build());
    }
}
