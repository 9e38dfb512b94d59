// Stand-in for Minecraft's ServerLevel: a server-side world kept in memory, ticked by the stand-in server.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.ServerLevelData;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final StructureManager structureManager;
    private final ServerLevelData levelData;
    private final EndDragonFight dragonFight;
    public boolean noSave;
    private int emptyTime;
    // What each player's client has been sent: the chunks in its view, and where each entity was last shown.
    private final java.util.Map<ServerPlayer, java.util.Set<Long>> sentChunks = new java.util.HashMap<>();
    private final java.util.Set<Long> changedChunks = new java.util.HashSet<>();
    private final java.util.Map<Integer, net.minecraft.world.phys.Vec3> shownAt = new java.util.HashMap<>();
    private final net.minecraft.world.entity.ai.village.poi.PoiManager poiManager = new net.minecraft.world.entity.ai.village.poi.PoiManager();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType, long seed, ChunkGenerator generator) {
        super(dimension, dimensionType, server.registryAccess(), false, server.getGameRules());
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, generator);
        this.dataStorage = new DimensionDataStorage(server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                .resolve("data").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath()), registryAccess());
        this.structureManager = new StructureManager(this);
        this.levelData = dimension == Level.OVERWORLD ? server.getWorldData().overworldData()
                : new DerivedLevelData(server.getWorldData(), server.getWorldData().overworldData());
        this.dragonFight = dimension == Level.END ? new EndDragonFight(this) : null;
        // The spawn point is the top block of the ground the generator makes at the world's centre (players stand on it).
        setDefaultSpawnPos(new BlockPos(0, generator.getFirstOccupiedHeight(0, 0, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                this, chunkSource.randomState()), 0), 0.0F);
    }

    // New chunks are filled by the level's generator.
    @Override
    protected void onChunkCreated(LevelChunk chunk) {
        ChunkGenerator generator = chunkSource.getGenerator();
        generator.fillFromNoise(Blender.empty(), chunkSource.randomState(), structureManager, chunk).join();
        generator.buildSurface(new WorldGenRegion(this), structureManager, chunkSource.randomState(), chunk);
    }

    // Maps are saved data of the overworld, whichever level they show.
    @Override
    public net.minecraft.world.level.saveddata.maps.MapItemSavedData getMapData(net.minecraft.world.level.saveddata.maps.MapId id) {
        return server.overworld().getDataStorage().get(new net.minecraft.world.level.saveddata.SavedData.Factory<>(
                () -> { throw new IllegalStateException("Maps are made with createFresh"); }, net.minecraft.world.level.saveddata.maps.MapItemSavedData::load), id.key());
    }

    @Override
    public void setMapData(net.minecraft.world.level.saveddata.maps.MapId id, net.minecraft.world.level.saveddata.maps.MapItemSavedData data) {
        server.overworld().getDataStorage().set(id.key(), data);
    }

    @Override
    public net.minecraft.world.level.saveddata.maps.MapId getFreeMapId() {
        return server.overworld().getDataStorage().computeIfAbsent(net.minecraft.world.level.saveddata.maps.MapIndex.factory(),
                net.minecraft.world.level.saveddata.maps.MapIndex.FILE_NAME).getFreeAuxValueForMap();
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public net.minecraft.world.scores.Scoreboard getScoreboard() { return server.getScoreboard(); }
    @Override public ServerLevel getLevel() { return this; }
    @Override public long getSeed() { return seed; }
    @Override public ServerChunkCache getChunkSource() { return chunkSource; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public StructureManager structureManager() { return structureManager; }
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return server.getRecipeManager(); }
    public ServerLevelData getLevelData() { return levelData; }
    public EndDragonFight getDragonFight() { return dragonFight; }
    public boolean noSave() { return noSave; }
    public net.minecraft.world.entity.ai.village.poi.PoiManager getPoiManager() { return poiManager; }

    // A player enters this level (joining the server, respawning, changing level).
    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }
    public void resetEmptyTime() { emptyTime = 0; }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> list = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p) list.add(p);
        return list;
    }

    public List<? extends EnderDragon> getDragons() {
        List<EnderDragon> list = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof EnderDragon d && d.isAlive()) list.add(d);
        return list;
    }

    // The nearest start of a structure in the tag within the radius (in chunks) of pos, or null.
    public BlockPos findNearestMapStructure(net.minecraft.tags.TagKey<net.minecraft.world.level.levelgen.structure.Structure> tag, BlockPos pos,
            int radius, boolean skipKnownStructures) {
        var registry = registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.STRUCTURE);
        BlockPos best = null;
        for (var start : structureManager.getStarts()) {
            if (!registry.wrapAsHolder(start.getStructure()).is(tag)) continue;
            BlockPos at = start.getChunkPos().getMiddleBlockPosition(pos.getY());
            if (Math.abs(start.getChunkPos().x - (pos.getX() >> 4)) > radius || Math.abs(start.getChunkPos().z - (pos.getZ() >> 4)) > radius) continue;
            if (best == null || at.distSqr(pos) < best.distSqr(pos)) best = at;
        }
        return best;
    }

    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            T t = test.tryCast(e);
            if (t != null && predicate.test(t)) found.add(t);
        }
        return found;
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        levelData.setClearWeatherTime(clearTime);
        levelData.setRainTime(weatherTime);
        levelData.setThunderTime(weatherTime);
        levelData.setRaining(raining);
        levelData.setThundering(thundering);
        setRainLevel(raining ? 1.0F : 0.0F);
        setThunderLevel(thundering ? 1.0F : 0.0F);
    }

    // ---- keeping the players' clients in step: chunks in view, block changes, entities

    @Override
    public void sendBlockUpdated(BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
            net.minecraft.world.level.block.state.BlockState newState, int flags) {
        changedChunks.add(net.minecraft.world.level.ChunkPos.asLong(pos));
    }

    @Override
    protected void onEntityAdded(Entity entity) {
        if (entity instanceof ServerPlayer joined) {
            updatePlayerView(joined);
            for (Entity other : getAllEntities()) if (other != joined) send(joined, new net.minecraft.network.protocol.game.ClientboundAddEntityPacket(other));
        }
        for (ServerPlayer p : players()) if (p != entity) send(p, new net.minecraft.network.protocol.game.ClientboundAddEntityPacket(entity));
        shownAt.put(entity.getId(), entity.position());
    }

    // Sends the player the chunks within the view distance that it has not had yet, and forgets those out of view.
    public void updatePlayerView(ServerPlayer player) {
        java.util.Set<Long> sent = sentChunks.computeIfAbsent(player, p -> new java.util.HashSet<>());
        int view = server.getPlayerList().getViewDistance();
        net.minecraft.world.level.ChunkPos at = new net.minecraft.world.level.ChunkPos(player.blockPosition());
        java.util.Set<Long> inView = new java.util.HashSet<>();
        for (int dx = -view; dx <= view; dx++)
            for (int dz = -view; dz <= view; dz++) {
                LevelChunk chunk = getChunk(at.x + dx, at.z + dz);
                long key = chunk.getPos().toLong();
                inView.add(key);
                if (sent.add(key)) send(player, new net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket(chunk, chunkSource.getLightEngine(), null, null));
            }
        sent.retainAll(inView);
    }

    // Once a tick: changed chunks are sent again to the players that have them, and moved entities are shown where they are.
    private void syncClients() {
        sentChunks.keySet().removeIf(p -> p.level() != this || p.hasDisconnected());
        for (long key : changedChunks) {
            LevelChunk chunk = getChunkIfLoaded(net.minecraft.world.level.ChunkPos.getX(key), net.minecraft.world.level.ChunkPos.getZ(key));
            if (chunk == null) continue;
            for (var entry : sentChunks.entrySet()) {
                if (entry.getValue().contains(key)) send(entry.getKey(), new net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket(chunk, chunkSource.getLightEngine(), null, null));
            }
        }
        changedChunks.clear();
        shownAt.keySet().removeIf(id -> getEntity(id) == null);
        for (Entity e : getAllEntities()) {
            // A player pushed by the server (hit, knocked back) is told its new motion, as its own client moves it.
            if (e instanceof ServerPlayer pushed && pushed.hurtMarked) {
                pushed.hurtMarked = false;
                send(pushed, new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(pushed));
            }
            net.minecraft.world.phys.Vec3 last = shownAt.get(e.getId());
            if (last != null && last.equals(e.position())) continue;
            shownAt.put(e.getId(), e.position());
            for (ServerPlayer p : players()) {
                if (p == e) continue;
                send(p, new net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket(e));
                send(p, new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(e));
            }
        }
    }

    private static void send(ServerPlayer player, net.minecraft.network.protocol.Packet<?> packet) {
        if (player.connection != null) player.connection.send(packet);
    }

    // Particles sent to the players: nothing is drawn here; the count of players reached is given back.
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double xd, double yd, double zd, double speed) {
        return players().size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, double x, double y, double z, int count, double xd, double yd, double zd, double speed) {
        return player.level() == this;
    }

    // One game tick: time moves on, weather follows the level data, entities and block entities tick.
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        if (getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_DAYLIGHT)) dayTime++;
        setRainLevel(levelData.isRaining() ? Math.min(1.0F, rainLevel + 0.01F) : Math.max(0.0F, rainLevel - 0.01F));
        setThunderLevel(levelData.isThundering() ? Math.min(1.0F, thunderLevel + 0.01F) : Math.max(0.0F, thunderLevel - 0.01F));
        emptyTime = players().isEmpty() ? emptyTime + 1 : 0;
        for (Entity e : getAllEntities()) {
            if (!e.isRemoved() && !e.isPassenger()) e.tick();
        }
        purgeRemoved();
        runScheduledTicks(this);
        getWorldBorder().tick();
        if (levelData instanceof net.minecraft.world.level.storage.PrimaryLevelData primary) primary.tickWeather();
        syncClients();
        for (LevelChunk chunk : new ArrayList<>(loadedChunks())) {
            for (BlockEntity be : new ArrayList<>(chunk.getBlockEntities().values())) {
                if (!be.isRemoved()) chunk.tickBlockEntity(be);
            }
        }
    }
}
