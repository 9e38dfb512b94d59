package dev.arcana.magic.mixin;

import dev.arcana.magic.blockmimic.BlockMimicry;
import dev.arcana.util.Guard;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applies the Block Mimicry movement constraint after every handled movement packet. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class BlockMimicMovementMixin {
    @Shadow public ServerPlayer player;
    @Shadow private int aboveGroundTickCount;

    @Inject(method = "handleMovePlayer", at = @At("RETURN"))
    private void arcana$mimicMovement(CallbackInfo ci) {
        // Runs after vanilla has accepted the move, so the constraint can correct the final
        // position; Guard contains any failure.
        Guard.run("Block Mimicry", () -> BlockMimicry.constrain(player));
    }

    /** Resets vanilla's airborne counter so a rooted mimic is not kicked for flying. */
    @Inject(method = "tick()V", at = @At("HEAD"))
    private void arcana$mimicFloats(CallbackInfo ci) {
        // Runs before vanilla's tick checks the counter, so the flying kick never triggers.
        if (BlockMimicry.rooted(player)) aboveGroundTickCount = 0;
    }
}
