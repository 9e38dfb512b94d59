/*
 * Fills two static fields during registry events: the Heartroot block, then a block entity type
 * built from that block, both registered under MagicContent.id("heartroot"). The block event must
 * run first, because the builder reads HEARTROOT; both fields stay null until their events fire.
 */
package dev.arcana.magic.arts.unique;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Registers the Heartroot block and its block entity. */
@EventBusSubscriber(modid = "arcana")
public final class HeartUnboundContent {
    public static Block HEARTROOT;
    public static BlockEntityType<HeartrootBlockEntity> HEARTROOT_ENTITY;

    private HeartUnboundContent() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, registry -> {
            HEARTROOT = new HeartrootBlock(HeartrootBlock.settings());
            registry.register(MagicContent.id("heartroot"), HEARTROOT);
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, registry -> {
            // Uses HEARTROOT as this type's only valid block.
            HEARTROOT_ENTITY = BlockEntityType.Builder.of(HeartrootBlockEntity::new, HEARTROOT).build(null);
            registry.register(MagicContent.id("heartroot"), HEARTROOT_ENTITY);
        });
    }
}
