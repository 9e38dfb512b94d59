/*
 * Registers the anchor block and its block entity type under the same id. The entity type is built
 * from BLOCK, so BLOCK must be assigned before that callback runs; both fields stay null until
 * registration fires.
 */
package dev.arcana.magic.cosmos.gravity;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Registration: the block and the block entity that gives it a memory. */
@EventBusSubscriber(modid = "arcana")
public final class GravityAnchorContent {

    public static Block BLOCK;
    public static BlockEntityType<GravityAnchorBlockEntity> ENTITY;

    private GravityAnchorContent() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            BLOCK = new GravityAnchorBlock(GravityAnchorBlock.settings());
            helper.register(MagicContent.id("gravity_anchor"), BLOCK);
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            // The null argument means the type has no data fixer.
            ENTITY = BlockEntityType.Builder.of(GravityAnchorBlockEntity::new, BLOCK).build(null);
            helper.register(MagicContent.id("gravity_anchor"), ENTITY);
        });
    }
}
