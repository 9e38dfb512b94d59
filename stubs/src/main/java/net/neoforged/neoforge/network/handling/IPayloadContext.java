// Stand-in for NeoForge's IPayloadContext: what a payload handler is told: the player on its side, and how to run work on that side's main thread.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    PacketFlow flow();

    CompletableFuture<Void> enqueueWork(Runnable task);
}
