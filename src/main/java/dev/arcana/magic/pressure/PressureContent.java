/*
 * Registers the pressure spells' content when the game's registries are built: one projectile
 * entity type for the anvil spell, one tome item per id in PressureBalance.SPELLS, and a fixed set
 * of sound events. The entity type is kept in a static field so PressureSpells can build anvil
 * projectiles at cast time; that field stays null until the entity-type registry event has run.
 */
package dev.arcana.magic.pressure;

import dev.arcana.magic.server.MagicContent;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class PressureContent
{
    public static EntityType<AnvilSpellProjectile> ANVIL;

    private PressureContent() {}

    @SubscribeEvent
    public static void register(RegisterEvent event)
    {
        event.register(Registries.ENTITY_TYPE, helper ->
        {
            // noSave keeps spawned anvils out of saved chunk data, and updateInterval(1) sends
            // tracking updates every tick for this fast, short-lived projectile.
            ANVIL =
                EntityType.Builder
                    .<AnvilSpellProjectile>of(
                        AnvilSpellProjectile::new,
                        MobCategory.MISC)
                    .sized(0.9F, 1.0F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .fireImmune()
                    .noSave()
                    .build("arcana:spell_anvil");
            helper.register(
                MagicContent.id("spell_anvil"),
                ANVIL);
        });

        event.register(Registries.ITEM, helper ->
        {
            for (String spell : PressureBalance.SPELLS)
            {
                // substring(7) drops the seven-character namespace prefix, so "arcana:anvil"
                // becomes "tome_anvil"; every spell id is expected to start with "arcana:".
                helper.register(MagicContent.id(
                    "tome_" + spell.substring(7)),
                    new MagicContent.TomeItem(spell));
            }
        });

        event.register(Registries.SOUND_EVENT, helper ->
        {
            for (String name : List.of(
                "pressure_gather",
                "anvil_summon",
                "anvil_shatter",
                "anvil_impact",
                "gravity_release",
                "gravity_pressure",
                "force_drop_release",
                "force_drop_clatter",
                "lesser_wall_release"))
            {
                ResourceLocation id =
                    MagicContent.id(name);
                // The same id serves as both the registry key and the sound's location.
                helper.register(id,
                    SoundEvent.createVariableRangeEvent(id));
            }
        });
    }
}
