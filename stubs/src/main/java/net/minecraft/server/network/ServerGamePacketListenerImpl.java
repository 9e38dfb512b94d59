// Stand-in for Minecraft's ServerGamePacketListenerImpl: a playing player's connection (sending, teleports, and the packets the client sends).
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer player;
    private int aboveGroundTickCount;
    private boolean clientIsFloating;
    private Vec3 awaitingPositionFromClient;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        super(server, connection, cookie);
        this.player = player;
        player.connection = this;
        connection.setListener(this);
    }

    // Puts the player at the position and rotation; the client is told through the connection.
    public void teleport(double x, double y, double z, float yaw, float pitch) {
        // Minecraft sends a player-position packet and ignores the client's moves until it
        // confirms; here the pending position is cleared at once.
        awaitingPositionFromClient = new Vec3(x, y, z);
        player.absMoveTo(x, y, z, yaw, pitch);
        send(new net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket(player));
        player.serverLevel().getChunkSource().move(player);
        awaitingPositionFromClient = null;
    }

    // The values are where the player goes; the relative parts only shape what its client is sent.
    public void teleport(double x, double y, double z, float yaw, float pitch, java.util.Set<net.minecraft.world.entity.RelativeMovement> relative) {
        teleport(x, y, z, yaw, pitch);
    }

    // Once a server tick: the player's own tick, then the check on a player its client keeps floating without being allowed to
    // fly (kicked after 80 ticks; a server that allows flight never counts).
    public void tick() {
        player.doTick();
        if (clientIsFloating && !player.isSleeping() && !player.isPassenger() && !player.isDeadOrDying()) {
            if (++aboveGroundTickCount > 80) {
                org.slf4j.LoggerFactory.getLogger(ServerGamePacketListenerImpl.class).warn("{} was kicked for floating too long!", player.getName().getString());
                disconnect(Component.translatable("multiplayer.disconnect.flying"));
            }
        } else {
            clientIsFloating = false;
            aboveGroundTickCount = 0;
        }
    }

    // The player is sent away with the reason: it is told, and it leaves the server.
    public void disconnect(Component reason) {
        // Minecraft sends a disconnect packet and closes the connection; this stub only messages
        // the player and removes it from the player list.
        if (player.hasDisconnected()) return;
        player.sendSystemMessage(Component.translatable("disconnect.genericReason", reason));
        server.getPlayerList().remove(player);
    }

    // A move sent by the client: the player goes where it says (positions it leaves out stay), unless it moved further than its
    // speed allows (100 blocks squared beyond its motion, 300 gliding), which a singleplayer host may always do.
    @Override
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        if (!server.isSameThread()) {
            server.execute(() -> handleMovePlayer(packet));
            return;
        }
        double x = packet.getX(player.getX()), y = packet.getY(player.getY()), z = packet.getZ(player.getZ());
        double dx = x - player.getX(), dy = y - player.getY(), dz = z - player.getZ();
        double moved = dx * dx + dy * dy + dz * dz, expected = player.getDeltaMovement().lengthSqr();
        // Minecraft multiplies the limit by the move packets received since the last tick; this
        // stub allows one packet's worth.
        if (!player.isChangingDimension() && moved - expected > (player.isFallFlying() ? 300.0 : 100.0) && !isSingleplayerOwner()) {
            org.slf4j.LoggerFactory.getLogger(ServerGamePacketListenerImpl.class).warn("{} moved too quickly! {},{},{}", player.getName().getString(), dx, dy, dz);
            teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
            return;
        }
        player.absMoveTo(x, y, z, packet.getYRot(player.getYRot()), packet.getXRot(player.getXRot()));
        player.setOnGround(packet.isOnGround());
        clientIsFloating = dy >= -0.03125 && !packet.isOnGround() && !server.isFlightAllowed() && !player.mayFly()
                && !player.isSpectator() && !player.isFallFlying();
        player.serverLevel().getChunkSource().move(player);
    }

    // The client picked a hotbar slot: it becomes the selected one (an item being used from the main hand stops).
    @Override
    public void handleSetCarriedItem(net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket packet) {
        if (!server.isSameThread()) {
            server.execute(() -> handleSetCarriedItem(packet));
            return;
        }
        int slot = packet.getSlot();
        if (slot < 0 || slot >= 9) {
            org.slf4j.LoggerFactory.getLogger(ServerGamePacketListenerImpl.class).warn("{} tried to set an invalid carried item", player.getName().getString());
            return;
        }
        if (player.getInventory().selected != slot && player.getUsedItemHand() == net.minecraft.world.InteractionHand.MAIN_HAND) player.stopUsingItem();
        player.getInventory().selected = slot;
    }

    // The client moved the vehicle its player steers: the vehicle goes there (unless that is further than it may go), the
    // player with it.
    @Override
    public void handleMoveVehicle(net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket packet) {
        if (!server.isSameThread()) {
            server.execute(() -> handleMoveVehicle(packet));
            return;
        }
        net.minecraft.world.entity.Entity vehicle = player.getRootVehicle();
        if (vehicle == player || vehicle.getControllingPassenger() != player) return;
        double dx = packet.getX() - vehicle.getX(), dy = packet.getY() - vehicle.getY(), dz = packet.getZ() - vehicle.getZ();
        if (dx * dx + dy * dy + dz * dz - vehicle.getDeltaMovement().lengthSqr() > 100.0 && !isSingleplayerOwner()) {
            org.slf4j.LoggerFactory.getLogger(ServerGamePacketListenerImpl.class).warn("{} (vehicle of {}) moved too quickly! {},{},{}",
                    vehicle.getName().getString(), player.getName().getString(), dx, dy, dz);
            // Minecraft sends the vehicle's position back to the client here; this stub only drops
            // the move.
            return;
        }
        vehicle.absMoveTo(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot());
        vehicle.positionRider(player);
        player.serverLevel().getChunkSource().move(player);
    }

    // Chat: NeoForge's chat event may change or stop the message; else it goes to every player as the sender's chat line.
    @Override
    public void handleChat(ServerboundChatPacket packet) {
        server.execute(() -> {
            Component message = Component.literal(packet.message());
            ServerChatEvent event = new ServerChatEvent(player, player.getGameProfile().getName(), packet.message(), message);
            if (NeoForge.EVENT_BUS.post(event).isCanceled()) return;
            server.getPlayerList().broadcastChatMessage(new net.minecraft.network.chat.PlayerChatMessage(
                    net.minecraft.network.chat.SignedMessageLink.unsigned(player.getUUID()), packet.message(), event.getMessage()), player,
                    net.minecraft.network.chat.ChatType.bind(net.minecraft.network.chat.ChatType.CHAT, server.registryAccess(), player.getDisplayName()));
        });
    }

    @Override
    public void handleChatCommand(ServerboundChatCommandPacket packet) {
        server.execute(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), packet.command()));
    }

    // Breaking a block: the player's game mode starts, finishes or drops it (on the server thread).
    @Override
    public void handlePlayerAction(net.minecraft.network.protocol.game.ServerboundPlayerActionPacket packet) {
        if (!server.isSameThread()) {
            server.execute(() -> handlePlayerAction(packet));
            return;
        }
        // Every action comes here, unlike Minecraft, which handles dropping items, swapping hands
        // and releasing a used item itself.
        player.gameMode.handleBlockBreakAction(packet.getPos(), packet.getAction(), packet.getDirection(), player.level().getMaxBuildHeight());
    }

    // A right click on a block within reach: the player's game mode uses the block or the held item on it.
    @Override
    public void handleUseItemOn(net.minecraft.network.protocol.game.ServerboundUseItemOnPacket packet) {
        if (!server.isSameThread()) {
            server.execute(() -> handleUseItemOn(packet));
            return;
        }
        net.minecraft.world.phys.BlockHitResult hit = packet.getHitResult();
        net.minecraft.core.BlockPos pos = hit.getBlockPos();
        if (pos.getY() >= player.level().getMaxBuildHeight() || !player.canInteractWithBlock(pos, 1.0)) return;
        net.minecraft.world.InteractionResult result = player.gameMode.useItemOn(player, player.serverLevel(),
                player.getItemInHand(packet.getHand()), packet.getHand(), hit);
        if (result.shouldSwing()) player.swing(packet.getHand(), true);
    }

    // A right click in the air: the player turns as the client says, then its game mode uses the held item.
    @Override
    public void handleUseItem(net.minecraft.network.protocol.game.ServerboundUseItemPacket packet) {
        if (!server.isSameThread()) {
            server.execute(() -> handleUseItem(packet));
            return;
        }
        net.minecraft.world.item.ItemStack stack = player.getItemInHand(packet.getHand());
        if (stack.isEmpty()) return;
        player.setYRot(net.minecraft.util.Mth.wrapDegrees(packet.getYRot()));
        player.setXRot(net.minecraft.util.Mth.wrapDegrees(packet.getXRot()));
        net.minecraft.world.InteractionResult result = player.gameMode.useItem(player, player.serverLevel(), stack, packet.getHand());
        if (result.shouldSwing()) player.swing(packet.getHand(), true);
    }

    // A right click on an entity within reach (at a point on it: NeoForge's EntityInteractSpecific; else the player's interactOn),
    // or an attack on it (items, orbs, arrows and the player itself can't be attacked).
    @Override
    public void handleInteract(net.minecraft.network.protocol.game.ServerboundInteractPacket packet) {
        if (!server.isSameThread()) {
            server.execute(() -> handleInteract(packet));
            return;
        }
        net.minecraft.world.entity.Entity target = packet.getTarget(player.serverLevel());
        player.setShiftKeyDown(packet.isUsingSecondaryAction());
        if (target == null || !player.canInteractWithEntity(target.getBoundingBox(), 1.0)) return;
        packet.dispatch(new net.minecraft.network.protocol.game.ServerboundInteractPacket.Handler() {
            @Override
            public void onInteraction(net.minecraft.world.InteractionHand hand) {
                if (player.interactOn(target, hand).shouldSwing()) player.swing(hand, true);
            }

            @Override
            public void onInteraction(net.minecraft.world.InteractionHand hand, Vec3 location) {
                net.minecraft.world.InteractionResult result = net.neoforged.neoforge.common.CommonHooks.onInteractEntityAt(player, target, location, hand);
                if (result != null && result.shouldSwing()) player.swing(hand, true);
            }

            @Override
            public void onAttack() {
                if (target instanceof net.minecraft.world.entity.item.ItemEntity || target instanceof net.minecraft.world.entity.ExperienceOrb
                        || target instanceof net.minecraft.world.entity.projectile.AbstractArrow || target == player) {
                    org.slf4j.LoggerFactory.getLogger(ServerGamePacketListenerImpl.class).warn("Player {} tried to attack an invalid entity", player.getName().getString());
                    // Minecraft also disconnects the player for this; the stub only warns.
                    return;
                }
                player.attack(target);
            }
        });
    }

    @Override
    public void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet) {
        server.execute(() -> {
            if (player.containerMenu.containerId == packet.containerId() && player.containerMenu.stillValid(player)
                    && player.containerMenu.clickMenuButton(player, packet.buttonId())) {
                player.containerMenu.broadcastChanges();
            }
        });
    }

    // NeoForge: whether the client said it understands this payload (the stand-in's client takes every payload).
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return connection.isConnected();
    }
}
