// Stand-in for Minecraft's ServerChunkCache: a server level's chunks; tickets load the chunks around them.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();
    private final List<Ticket<?>> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        this.randomState = new RandomState(level.getSeed());
        this.chunkMap = new ChunkMap(level);
        // Before any chunk is made, the generator gets the level's seed (and the structure sets).
        generator.createState(level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE_SET), randomState, level.getSeed());
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public ThreadedLevelLightEngine getLightEngine() {
        return lightEngine;
    }

    // The chunk if it is loaded, without loading it.
    @Override
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.getChunkIfLoaded(chunkX, chunkZ);
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return level.hasChunk(chunkX, chunkZ);
    }

    // A ticket loads the chunks within the radius around its chunk, and holds them while it stands.
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        // Chunks load here at once on the calling thread; Minecraft's ticket only schedules their
        // loading.
        tickets.add(new Ticket<>(type, pos, radius, value));
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) level.getChunk(pos.x + dx, pos.z + dz);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        // Nothing unloads here; in Minecraft, chunks that no ticket holds may then unload.
        tickets.removeIf(t -> t.type == type && t.pos.equals(pos) && t.radius == radius && java.util.Objects.equals(t.value, value));
    }

    // Sends the packet to the players near the entity (the stand-in's players all watch every entity in their level).
    public void broadcast(Entity entity, Packet<?> packet) {
        for (ServerPlayer p : level.players()) if (p != entity) p.connection.send(packet);
    }

    // A player moved: the chunks in view around it are loaded, and its client gets those it lacks.
    public void move(ServerPlayer player) {
        level.updatePlayerView(player);
    }

    private record Ticket<T>(TicketType<T> type, ChunkPos pos, int radius, T value) {
    }
}
