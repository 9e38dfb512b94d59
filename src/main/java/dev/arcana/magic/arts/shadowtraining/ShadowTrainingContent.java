/*
 * Creates the arena's two blocks and the two entity types inside the matching RegisterEvent
 * callbacks and stores them in public static fields, which stay null until those callbacks run.
 * The attribute event then pairs each entity type with the attribute set its class builds, so it
 * relies on registration having filled SHADOW and BODY first. ShadowRealm lays FLOOR and RUNE when
 * it cuts a disc, and MeditatingBody.sit spawns its bodies through BODY.
 */
package dev.arcana.magic.arts.shadowtraining;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The content shadow training registers: the arena's floor and rune blocks, the training shadow
 * and the meditating body, with their attributes.
 */
@EventBusSubscriber(modid = "arcana")
public final class ShadowTrainingContent {
    public static Block FLOOR;
    public static Block RUNE;

    public static EntityType<TrainingShadow> SHADOW;
    public static EntityType<MeditatingBody> BODY;

    private ShadowTrainingContent() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            // The rune block glows; the plain floor does not.
            FLOOR = new Block(stone().lightLevel(state -> 0));
            // Light level 9 makes the rune a light source. Emissive rendering also draws it fully
            // lit whatever the surrounding light, so the pattern shows against the dark floor.
            RUNE = new Block(stone().lightLevel(state -> 9)
                    .emissiveRendering((state, level, pos) -> true));
            helper.register(MagicContent.id("shadow_floor"), FLOOR);
            helper.register(MagicContent.id("shadow_rune"), RUNE);
        });
        event.register(Registries.ENTITY_TYPE, helper -> {
            // The shadow sends position updates every 2 ticks, the body only every 20. The body
            // never moves, since its movement speed attribute is 0.
            SHADOW = EntityType.Builder.of(TrainingShadow::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F).eyeHeight(1.62F)
                    .clientTrackingRange(10).updateInterval(2)
                    .build("arcana:training_shadow");
            BODY = EntityType.Builder.of(MeditatingBody::new, MobCategory.MISC)
                    .sized(0.7F, 1.05F).eyeHeight(0.9F)
                    .clientTrackingRange(10).updateInterval(20)
                    .build("arcana:meditating_body");
            helper.register(MagicContent.id("training_shadow"), SHADOW);
            helper.register(MagicContent.id("meditating_body"), BODY);
        });
    }

    /** Unbreakable, blast-proof stone that drops nothing, cannot be pushed and spawns nothing. */
    private static BlockBehaviour.Properties stone() {
        // A hardness of -1 makes the block unbreakable. PushReaction.BLOCK stops pistons from
        // moving it.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_BLACK)
                .strength(-1.0F, 3_600_000.0F)
                .noLootTable()
                .sound(SoundType.DEEPSLATE_TILES)
                .pushReaction(PushReaction.BLOCK)
                .isValidSpawn((state, level, pos, type) -> false);
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // Every living entity type needs an attribute supplier before it can be created. These
        // entries supply the health, speed and knockback values the two classes define.
        event.put(SHADOW, TrainingShadow.attributes().build());
        event.put(BODY, MeditatingBody.attributes().build());
    }
}
