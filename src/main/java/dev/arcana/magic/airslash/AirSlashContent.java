/*
 * Hooks the air-slash spell into the game through static event subscribers. Common setup queues
 * the spell id's registration with the ability manager, pointing at AirSlash::execute. The
 * registry event adds the four sounds, the slash entity type and a tome item bound to the spell
 * id. Loot table loading appends a chance-based tome pool to four vanilla chest tables. SLASH
 * stays null until the entity-type registry event has run, and the renderer registration reads it
 * from there.
 */
package dev.arcana.magic.airslash;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.server.MagicContent;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class AirSlashContent {
  private AirSlashContent() {}

  public static EntityType<AirSlash> SLASH;

  @SubscribeEvent
  public static void setup(FMLCommonSetupEvent event) {
    // enqueueWork defers the lambda to run on the main thread after parallel mod setup, rather
    // than on the setup worker thread.
    event.enqueueWork(
        () -> AbilityManager.INSTANCE.events().register(AirSlashBalance.SPELL, AirSlash::execute));
  }

  @SubscribeEvent
  public static void register(RegisterEvent event) {
    // Each name in SOUNDS serves as both the registry path and the sound's own id, so adding a
    // sound only means extending that list.
    event.register(
        Registries.SOUND_EVENT,
        helper ->
            AirSlashBalance.SOUNDS.forEach(
                name ->
                    helper.register(
                        MagicContent.id(name),
                        SoundEvent.createVariableRangeEvent(MagicContent.id(name)))));
    event.register(
        Registries.ENTITY_TYPE,
        helper -> {
          // The entity type uses a 0.5 by 0.5 box, an 8-chunk tracking range and position updates
          // every tick. noSave keeps slashes out of saved chunks, so they never persist across
          // unload.
          SLASH =
              EntityType.Builder.of(AirSlash::new, MobCategory.MISC)
                  .sized(0.5F, 0.5F)
                  .clientTrackingRange(8)
                  .updateInterval(1)
                  .fireImmune()
                  .noSave()
                  .build("arcana:air_slash");
          helper.register(MagicContent.id("air_slash"), SLASH);
        });
    event.register(
        Registries.ITEM,
        helper -> helper.register(MagicContent.id("tome_air_slashes"), new MagicContent.TomeItem(AirSlashBalance.SPELL)));
  }

  /**
   * Paths only; the namespace is checked separately in loot().
   */
  private static final Set<String> LOOT =
      Set.of(
          "chests/ancient_city",
          "chests/woodland_mansion",
          "chests/jungle_temple",
          "chests/pillager_outpost");

  @SubscribeEvent
  public static void loot(LootTableLoadEvent event) {
    // Both conditions must hold: namespace "minecraft" and a listed path. Every other table is
    // left unchanged.
    if (!event.getName().getNamespace().equals("minecraft")
        || !LOOT.contains(event.getName().getPath())) {
      return;
    }
    // One roll gated by a 15% chance gives at most one tome per chest. The item is looked up by id
    // when the table loads, which relies on item registration having completed.
    event.getTable()
        .addPool(
            LootPool.lootPool()
                .name("arcana_air_slashes_tome")
                .setRolls(ConstantValue.exactly(1.0F))
                .when(LootItemRandomChanceCondition.randomChance(0.15F))
                .add(
                    LootItem.lootTableItem(
                        BuiltInRegistries.ITEM.get(MagicContent.id("tome_air_slashes"))))
                .build());
  }
}
