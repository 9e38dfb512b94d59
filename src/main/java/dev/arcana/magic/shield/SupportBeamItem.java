package dev.arcana.magic.shield;

import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/**
 * A support beam in item form: placed inside a dome the player may tend, it stands as a pylon
 * linked to that dome's core. A beam whose core lets it go drops back as this item.
 */
public final class SupportBeamItem extends BlockItem {
    public SupportBeamItem(final Block pylon, final Item.Properties properties) {
        super(pylon, properties);
    }

    @Override
    public InteractionResult place(final BlockPlaceContext context) {
        // The server places and links; the client only shows the swing.
        if (!(context.getPlayer() instanceof final ServerPlayer player)) {
            // The client shows the swing. On the server, a placement with no player behind it
            // fails.
            return context.getLevel().isClientSide ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        }
        ServerLevel level = player.serverLevel();
        BlockPos pos = context.getClickedPos();
        try {
            if (!context.canPlace()) throw Refusal.of("arcana.shield.beam.no_room");
            BlockPos floor = pos.below();
            if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) {
                throw Refusal.of("arcana.shield.beam.solid_ground");
            }
            // The same rules as the Support Beam spell: a tendable dome covers the site, with room
            // for another pylon.
            ShieldCoreBlockEntity core = ShieldSpells.home(player, pos);
            ShieldSpells.mayBuild(player, pos, getBlock().defaultBlockState());
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(pos, getBlock().defaultBlockState(), 3);
            if (!(level.getBlockEntity(pos) instanceof final ShieldPylonBlockEntity pylon)) {
                throw Refusal.of("arcana.shield.beam.failed");
            }
            // The pylon and the core each keep the other's packed position.
            pylon.link(core.getBlockPos().asLong());
            core.addPylon(level, pos.asLong());
            // The item is used up only after a successful link, and never with instabuild.
            if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
            Vec3 at = pos.getCenter();
            level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_CLUSTER_PLACE, SoundSource.BLOCKS, 1.5F, 0.8F);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.0F, 1.6F);
            return InteractionResult.CONSUME;
        } catch (IllegalStateException refused) {
            MagicServer.notice(player, "ERROR", ArcanaText.of(refused));
            return InteractionResult.FAIL;
        }
    }
}
