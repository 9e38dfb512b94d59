/*
 * Changes how the server handles player movement for magic movement. Two HEAD hooks on
 * handleMovePlayer can reject a move before vanilla sees it. One undoes rises above a Demon Eyes
 * gravity allowance. The other holds a flying or space-dimension player until the chunks along the
 * move are loaded. Both reject by teleporting the player to their current position and cancelling.
 * The tick hook zeroes the airborne counter for exempt players, and the redirect makes vanilla's
 * singleplayer-owner test pass for them. The feature checks in those two are wrapped so one that
 * throws is reported through Guard and counts as not exempt.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.airdash.AirDash;
import dev.arcana.magic.arts.rapture.HomingRapture;
import dev.arcana.magic.earthmovement.EarthMovement;
import dev.arcana.magic.eyes.DemonEyeExpansion;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.server.ArcanaTornado;
import dev.arcana.magic.server.WindFlight;
import dev.arcana.magic.server.WindFlightChunkGuard;
import dev.arcana.magic.shield.ShieldBarrier;
import dev.arcana.race.RaceAbilities;
import dev.arcana.util.Guard;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Server-side movement handling for flight, gravity and other magic movement. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class WindFlightServerMixin extends ServerCommonPacketListenerImpl {
    @Shadow public ServerPlayer player;
    /**
     * Vanilla's count of ticks spent airborne, checked to kick players for flying; the tick hook
     * resets it.
     */
    @Shadow private int aboveGroundTickCount;
    /**
     * Non-null while the server waits for the client to confirm a teleport; both HEAD hooks then
     * leave the packet to vanilla instead of adding another teleport.
     */
    @Shadow private Vec3 awaitingPositionFromClient;

    /**
     * Called with the player's own position and a look direction, it sends a position correction
     * and leaves the server-side location where it was.
     */
    @Shadow
    public abstract void teleport(double x, double y, double z, float yaw, float pitch);

    private WindFlightServerMixin(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        super(server, connection, cookie);
    }

    /** Demon Eyes gravity: a move that rises more than the allowed amount is undone. */
    @Inject(method = "handleMovePlayer", at = @At("HEAD"), cancellable = true)
    private void arcana$eyeGravity(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        // Acts only on the server thread, for packets that carry a position, and not for riders or
        // players changing dimension.
        if (!player.server.isSameThread() || !packet.hasPosition() || awaitingPositionFromClient != null
                || player.isPassenger() || player.isChangingDimension()) {
            return;
        }
        int level = DemonEyeExpansion.gravity(player);
        if (level == 0) return;
        double y = packet.getY(player.getY());
        // Level 2 allows almost no rise (0.001 blocks per packet), any other nonzero level 0.125.
        // Example: at level 1, a packet moving from y 64.0 to 64.5 rises 0.5, so the player is
        // sent back to 64.0 and the packet dropped; a 0.1 step passes.
        double allowance = level == 2 ? 0.001D : 0.125D;
        // A non-finite y is left for vanilla to handle, and drops or small rises pass through
        // untouched.
        if (!Double.isFinite(y) || y - player.getY() <= allowance) return;
        teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        ci.cancel();
    }

    /** Holds a flying player in place until the chunks along the move are loaded. */
    @Inject(method = "handleMovePlayer", at = @At("HEAD"), cancellable = true)
    private void arcana$waitForFlightChunks(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        // Besides the same guards as the gravity hook, this applies only while Wind Flight is
        // active or the player is in the space dimension.
        if (!player.server.isSameThread() || !packet.hasPosition() || awaitingPositionFromClient != null
                || player.isPassenger() || player.isChangingDimension()
                || !(WindFlight.active(player) || player.level().dimension().equals(RealmTravel.SPACE))) {
            return;
        }

        // The packet gives absolute targets; their differences from the current position are the
        // move checked below.
        double packetX = packet.getX(player.getX());
        double packetY = packet.getY(player.getY());
        double packetZ = packet.getZ(player.getZ());
        if (!Double.isFinite(packetX) || !Double.isFinite(packetY) || !Double.isFinite(packetZ)) return;

        ServerChunkCache chunkSource = player.serverLevel().getChunkSource();
        // ready receives the current box, the move delta and a test that reports whether a chunk
        // is already loaded, using getChunkNow so nothing is loaded by the check; if ready,
        // vanilla processes the packet normally.
        if (WindFlightChunkGuard.ready(player.getBoundingBox(), packetX - player.getX(), packetY - player.getY(),
                packetZ - player.getZ(), (x, z) -> chunkSource.getChunkNow(x, z) != null)) {
            return;
        }

        // Position is held but the packet's new yaw and pitch are kept, so the player can still
        // look around while waiting; non-finite angles leave the packet to vanilla.
        float yaw = packet.getYRot(player.getYRot());
        float pitch = packet.getXRot(player.getXRot());
        if (!Float.isFinite(yaw) || !Float.isFinite(pitch)) return;
        teleport(player.getX(), player.getY(), player.getZ(), yaw, pitch);
        ci.cancel();
    }

    @Inject(method = "tick()V", at = @At("HEAD"))
    private void arcana$windFlightFloats(CallbackInfo ci) {
        // Resetting the hover counter keeps exempt players from being kicked for flying.
        if (player.level().dimension().equals(RealmTravel.SPACE)) aboveGroundTickCount = 0;

        // Each rule resets the counter on its own; if one throws, Guard.rule records it and its
        // empty fallback leaves the counter as it was.
        Guard.rule("Wind Flight (checks)",
                () -> { if (WindFlight.exemptFromMovementChecks(player)) aboveGroundTickCount = 0; }, () -> {});
        Guard.rule("Tornado (checks)",
                () -> { if (ArcanaTornado.holds(player)) aboveGroundTickCount = 0; }, () -> {});
        Guard.rule("Homing Rapture (checks)",
                () -> { if (HomingRapture.carries(player)) aboveGroundTickCount = 0; }, () -> {});
        Guard.rule("Protection Shield (checks)",
                () -> { if (ShieldBarrier.restingOnShell(player)) aboveGroundTickCount = 0; }, () -> {});
        Guard.rule("Earth Movement (checks)",
                () -> { if (EarthMovement.exempt(player)) aboveGroundTickCount = 0; }, () -> {});
        Guard.rule("Races (fairy flutter)",
                () -> { if (RaceAbilities.fluttering(player)) aboveGroundTickCount = 0; }, () -> {});
    }

    /** Treats exempt players like the singleplayer owner, which skips vanilla's movement checks. */
    @Redirect(method = "handleMovePlayer",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;isSingleplayerOwner()Z"))
    private boolean arcana$windFlightSpeed(ServerGamePacketListenerImpl self) {
        // A real singleplayer owner keeps vanilla's true without asking any feature.
        if (isSingleplayerOwner()) return true;
        boolean flight;
        boolean moved;
        try {
            flight = WindFlight.exemptFromMovementChecks(player);
        } catch (Throwable t) {
            Guard.recovered("Wind Flight (checks)", t, player);
            flight = false;
        }
        try {
            moved = ArcanaTornado.holds(player);
        } catch (Throwable t) {
            Guard.recovered("Tornado (checks)", t, player);
            moved = false;
        }
        try {
            // The || means HomingRapture is asked only when the tornado is not holding the player;
            // if it throws, moved keeps the tornado result.
            moved = moved || HomingRapture.carries(player);
        } catch (Throwable t) {
            Guard.recovered("Homing Rapture (checks)", t, player);
        }
        boolean dashGrace;
        try {
            dashGrace = AirDash.exempt(player);
        } catch (Throwable t) {
            Guard.recovered("Air Dash (checks)", t, player);
            dashGrace = false;
        }
        // Any single exemption is enough; e.g. an active air-dash grace alone returns true and
        // vanilla skips its movement checks for this packet.
        return flight || moved || dashGrace;
    }
}
