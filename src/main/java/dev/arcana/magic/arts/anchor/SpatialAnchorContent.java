/*
 * Creates and registers the anchor block and its block entity type during the registry events, and
 * registers SpatialAnchor's ticket controller with NeoForge.
 */
package dev.arcana.magic.arts.anchor;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** The anchor block + its entity, and the NeoForge chunk-ticket controller that keeps its area loaded. */
@EventBusSubscriber(modid = "arcana")
public final class SpatialAnchorContent {

    private SpatialAnchorContent() {
    }

    /**
     * These stay null until the registry callbacks below run, since each object is created inside
     * its registry's callback.
     */
    public static Block BLOCK;
    public static BlockEntityType<SpatialAnchorBlockEntity> ENTITY;

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            BLOCK = new SpatialAnchorBlock(SpatialAnchorBlock.settings());
            helper.register(MagicContent.id("spatial_anchor"), BLOCK);
        });
        // The builder needs BLOCK already assigned, which holds because blocks are registered
        // before block entity types; build(null) passes no data-fixer type.
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            ENTITY = BlockEntityType.Builder.of(SpatialAnchorBlockEntity::new, BLOCK).build(null);
            helper.register(MagicContent.id("spatial_anchor"), ENTITY);
        });
    }

    /**
     * A ticket controller must be registered through this event before it can force chunks.
     */
    @SubscribeEvent
    public static void tickets(RegisterTicketControllersEvent event) {
        event.register(SpatialAnchor.TICKETS);
    }
}
