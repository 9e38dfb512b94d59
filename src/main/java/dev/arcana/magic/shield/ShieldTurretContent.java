/*
 * Registers the turret block, its block entity type and the support beam item, and adds the item
 * to the arcana creative tab. It also carries turret upgrade requests from client to server. The
 * client calls upgrade, which sends an Upgrade payload. On the server the handler checks the
 * sender and kind, then on the main thread applies ShieldTurrets.upgrade and reports any
 * IllegalStateException refusal back to the player as a notice.
 */
package dev.arcana.magic.shield;

import dev.arcana.magic.server.MagicContent;
import dev.arcana.util.Guard;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Turret block and upgrade packet wiring. */
@EventBusSubscriber(modid = "arcana")
public final class ShieldTurretContent {
    /**
     * These statics are set inside the registration callbacks and stay null until they run.
     */
    public static Block TURRET;
    public static BlockEntityType<ShieldTurretBlockEntity> TURRET_ENTITY;

    public static Item SUPPORT_BEAM;

    private ShieldTurretContent() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            TURRET = new ShieldTurretBlock(ShieldTurretBlock.settings());
            helper.register(MagicContent.id("shield_turret"), TURRET);
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            // The type is built from TURRET, so the block callback must already have run.
            TURRET_ENTITY = BlockEntityType.Builder.of(
                    ShieldTurretBlockEntity::new, TURRET).build(null);
            helper.register(MagicContent.id("shield_turret"), TURRET_ENTITY);
        });
        event.register(Registries.ITEM, helper -> {
            SUPPORT_BEAM = new SupportBeamItem(ShieldContent.PYLON,
                    new Item.Properties().rarity(Rarity.RARE).stacksTo(16));
            helper.register(MagicContent.id("support_beam"), SUPPORT_BEAM);
        });
    }

    /** Adds the support beam to the Arcana creative tab. */
    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey().location().equals(MagicContent.id("arcana"))) {
            event.accept(SUPPORT_BEAM);
        }
    }

    public static void upgrade(BlockPos pos, int kind, int expected) {
        // The position travels packed as a long. kind and expected are passed through unchanged.
        PacketDistributor.sendToServer(new Upgrade(pos.asLong(), kind, expected));
    }

    @SubscribeEvent
    public static void packets(RegisterPayloadHandlersEvent event) {
        // Upgrade is registered as a client-to-server payload only, under registrar version "1".
        event.registrar("1").playToServer(Upgrade.TYPE, Upgrade.CODEC,
                (value, context) -> context.enqueueWork(() -> {
                    // Senders that are not server players are dropped, as are kinds outside 0..3,
                    // the range raise accepts.
                    if (!(context.player() instanceof ServerPlayer player)
                            || value.kind() < 0 || value.kind() > 3) return;
                    Guard.run("Shield Turret", player, () -> {
                        // The client's request is only a request; refusals are reported to the player.
                        try {
                            ShieldTurrets.upgrade(player, BlockPos.of(value.pos()),
                                    value.kind(), value.expected());
                        } catch (IllegalStateException refused) {
                            // Only IllegalStateException is turned into an error notice. Any other
                            // failure is left to Guard.run.
                            dev.arcana.magic.server.MagicServer.notice(
                                    player, "ERROR", dev.arcana.text.ArcanaText.of(refused));
                        }
                    });
                }));
    }

    public record Upgrade(long pos, int kind, int expected)
            implements CustomPacketPayload {
        public static final Type<Upgrade> TYPE =
                new Type<>(MagicContent.id("shield_turret_upgrade"));
        /**
         * Fields are written as var-ints in pos, kind, expected order, matching the record
         * constructor.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Upgrade> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_LONG, Upgrade::pos,
                        ByteBufCodecs.VAR_INT, Upgrade::kind,
                        ByteBufCodecs.VAR_INT, Upgrade::expected,
                        Upgrade::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
