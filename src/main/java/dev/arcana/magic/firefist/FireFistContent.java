/*
 * Wires Fire Fist into the mod lifecycle through three static handlers picked up by the event bus
 * subscription. Common setup hands the spell's hooks to the fire passives. Registration adds one
 * sound event per name in the balance list, plus the tome item. Loot table loading appends a tome
 * pool to selected vanilla chest tables, looking the item up by the same id the item registration
 * uses, so the two ids must stay in step.
 */
package dev.arcana.magic.firefist;

import dev.arcana.magic.fire.FirePassives;
import dev.arcana.magic.server.MagicContent;

import java.util.Map;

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
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Fire Fist's setup, registry entries and tome loot. */
@EventBusSubscriber(modid = "arcana")
public final class FireFistContent {
  /**
   * Keyed by loot table path only, because the namespace is checked separately in the loot
   * handler. Each value is the chance that the single roll yields the tome, so 0.25F gives it in
   * about one chest in four.
   */
  private static final Map<String, Float> LOOT = Map.of(
      "chests/nether_bridge", 0.25F,
      "chests/ruined_portal", 0.25F,
      "chests/bastion_other", 0.25F,
      "chests/village/village_weaponsmith", 0.25F);

  private FireFistContent() {}

  @SubscribeEvent
  public static void setup(FMLCommonSetupEvent event) {
    // Deferred with enqueueWork so the hook handoff runs on the main thread rather than on a
    // parallel setup worker.
    event.enqueueWork(() -> FirePassives.fist(FireFist.HOOKS));
  }

  @SubscribeEvent
  public static void register(RegisterEvent event) {
    event.register(Registries.SOUND_EVENT, helper -> {
      for (String sound : FireFistBalance.SOUNDS) {
        // The same id serves as both the registry key and the sound event's location.
        ResourceLocation id = MagicContent.id(sound);
        helper.register(id, SoundEvent.createVariableRangeEvent(id));
      }
    });
    event.register(Registries.ITEM, helper ->
        helper.register(MagicContent.id("tome_fire_fist"), new MagicContent.TomeItem("arcana:fire_fist")));
  }

  @SubscribeEvent
  public static void loot(LootTableLoadEvent event) {
    // Tables outside the minecraft namespace are skipped, so another mod's table with an identical
    // path gets no tome.
    if (!event.getName().getNamespace().equals("minecraft")) return;
    Float chance = LOOT.get(event.getName().getPath());
    // Tables absent from LOOT get no extra pool.
    if (chance == null) return;
    // The pool always rolls once and yields the tome only when the random chance passes, for
    // example 0.25 for a nether fortress chest. It is added beside the table's existing pools.
    event.getTable().addPool(LootPool.lootPool()
        .name("arcana_fire_fist_tome")
        .setRolls(ConstantValue.exactly(1.0F))
        .when(LootItemRandomChanceCondition.randomChance(chance))
        .add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(MagicContent.id("tome_fire_fist"))))
        .build());
  }
}
