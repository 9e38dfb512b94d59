package dev.arcana.magic.mixin;

import dev.arcana.magic.timestop.TimeStop;

import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While a player is frozen, the server discards their movement and action packets on the
 * server thread and keeps the player constrained in place.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class TimeStopPacketMixin {

    @Shadow public ServerPlayer player;
    @Shadow private int aboveGroundTickCount;

    /**
     * Runs every connection tick, before vanilla's floating check reads the counter.
     */
    @Inject(method = "tick()V", at = @At("HEAD"))
    private void arcana$noFloatingKick(CallbackInfo ci) {

        // A frozen player may hang in the air; keep the floating counter at zero so
        // they are not kicked for flying.
        if (TimeStop.frozen(player)) {
            aboveGroundTickCount = 0;
            // Re-applied each tick so the player stays pinned even without incoming packets.
            TimeStop.constrain(player);
        }
    }

    /** Discards movement, interaction and inventory actions from a frozen player. */
    @Inject(method = {"handleMovePlayer", "handleMoveVehicle", "handlePlayerAction", "handleUseItemOn",
            "handleUseItem", "handleInteract", "handleContainerClick", "handlePlayerInput",
            "handlePlayerCommand", "handleAnimate", "handleSetCreativeModeSlot",
            "handleContainerButtonClick", "handlePlaceRecipe", "handlePickItem",
            "handlePlayerAbilities"}, at = @At("HEAD"), cancellable = true)
    private void arcana$denyFrozenAction(CallbackInfo ci) {

        // Packets first arrive on the network thread and vanilla hands them to the server thread.
        // The check is left to that second pass, where the frozen state is read on the server
        // thread.
        if (!player.server.isSameThread()) return;
        if (TimeStop.frozen(player)) {
            TimeStop.constrain(player);
            // Cancelling drops the packet outright; it is not queued for replay after the player
            // thaws.
            ci.cancel();
        }
    }

    /** Refuses a hotbar slot change from a frozen player and sends the current selected
     *  slot back to the client. */
    @Inject(method = "handleSetCarriedItem", at = @At("HEAD"), cancellable = true)
    private void arcana$holdSelectedItem(CallbackInfo ci) {

        if (!player.server.isSameThread()) return;
        if (TimeStop.frozen(player)) {
            TimeStop.constrain(player);
            // The client has already changed slot locally, so the server's selected slot is resent
            // to undo that change.
            player.connection.send(new ClientboundSetCarriedItemPacket(player.getInventory().selected));
            ci.cancel();
        }
    }
}
