// Stand-in for Minecraft's ServerLevel: a server-side world kept in memory, ticked by the stand-in server.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkDataEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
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
    private final java.nio.file.Path chunkFolder;
    private final StructureManager structureManager;
    private final ServerLevelData levelData;
    private final EndDragonFight dragonFight;
    public boolean noSave;
    private int emptyTime;
    private int generating;
    // The chunk each player's view was last centred on.
    private final java.util.Map<ServerPlayer, net.minecraft.world.level.ChunkPos> viewCentres = new java.util.HashMap<>();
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
        this.chunkFolder = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                .resolve("chunks").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        this.structureManager = new StructureManager(this);
        this.levelData = dimension == Level.OVERWORLD ? server.getWorldData().overworldData()
                : new DerivedLevelData(server.getWorldData(), server.getWorldData().overworldData());
        this.dragonFight = dimension == Level.END ? new EndDragonFight(this) : null;
        // The spawn point is the first free block above the ground the generator makes at the world's centre (players stand in it).
        setDefaultSpawnPos(new BlockPos(0, generator.getBaseHeight(0, 0, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                this, chunkSource.randomState()), 0), 0.0F);
    }

    // A chunk comes in: read back from its file when it was saved (its blocks, block entities and entities), else made by the
    // level's generator. NeoForge hears of it (ChunkDataEvent.Load for a read one, then ChunkEvent.Load).
    @Override
    protected void onChunkCreated(LevelChunk chunk) {
        chunk.fillBiomesFromNoise(chunkSource.getGenerator().getBiomeSource(), chunkSource.randomState().sampler());
        java.nio.file.Path file = chunkFile(chunk.getPos());
        if (java.nio.file.Files.exists(file)) {
            CompoundTag tag;
            try {
                tag = NbtIo.readCompressed(file, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException("Couldn't read chunk " + file, e);
            }
            readChunk(chunk, tag);
            chunk.setUnsaved(false);
            chunk.setLoaded(true);
            NeoForge.EVENT_BUS.post(new ChunkDataEvent.Load(chunk, this, tag));
            NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, false));
            // Entities come back from the chunk's own file here; Minecraft keeps them apart from
            // chunk data, in separate entities region files.
            ListTag entities = tag.getList("entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < entities.size(); i++) {
                Entity entity = EntityType.loadEntityRecursive(entities.getCompound(i), this, e -> e);
                if (entity != null) entity.getSelfAndPassengers().forEach(e -> addEntity(e, true));
            }
            return;
        }
        ChunkGenerator generator = chunkSource.getGenerator();
        generating++;
        try {
            // Generation here is fillFromNoise then buildSurface; Minecraft's also places
            // structures, carves caves, adds features such as ores and trees, lights the chunk and
            // spawns its first mobs.
            generator.fillFromNoise(Blender.empty(), chunkSource.randomState(), structureManager, chunk).join();
            generator.buildSurface(new WorldGenRegion(this), structureManager, chunkSource.randomState(), chunk);
        } finally {
            generating--;
        }
        chunk.setUnsaved(false);
        chunk.setLoaded(true);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, true));
    }

    // While a chunk is being generated, reads of chunks not made yet see air (so generation never cascades into its neighbours).
    @Override
    protected boolean loadsChunksOnRead() {
        return generating == 0;
    }

    private java.nio.file.Path chunkFile(net.minecraft.world.level.ChunkPos pos) {
        // One GZip-compressed NBT file per chunk; Minecraft packs chunks into region .mca files of
        // 32 by 32 chunks.
        return chunkFolder.resolve("c." + pos.x + "." + pos.z + ".dat");
    }

    // Sections that hold more than air: {Y: section index, palette: [block states], data: [palette index per block]}.
    private CompoundTag writeChunk(LevelChunk chunk) {
        CompoundTag tag = new CompoundTag();
        ListTag sections = new ListTag();
        for (int i = 0; i < chunk.getSections().length; i++) {
            var section = chunk.getSection(i);
            if (section.hasOnlyAir()) continue;
            List<BlockState> palette = new ArrayList<>();
            java.util.Map<BlockState, Integer> index = new java.util.HashMap<>();
            int[] data = new int[4096];
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        BlockState state = section.getBlockState(x, y, z);
                        // Each block is stored as an int palette index at y*256 + z*16 + x (x 1, y
                        // 2, z 3 is index 561), not in Minecraft's bit-packed long arrays under
                        // block_states; biomes, light and heightmaps aren't written.
                        data[(y << 8) | (z << 4) | x] = index.computeIfAbsent(state, st -> {
                            palette.add(st);
                            return palette.size() - 1;
                        });
                    }
            CompoundTag entry = new CompoundTag();
            entry.putInt("Y", i);
            ListTag states = new ListTag();
            for (BlockState state : palette) states.add(NbtUtils.writeBlockState(state));
            entry.put("palette", states);
            if (palette.size() > 1) entry.putIntArray("data", data);
            sections.add(entry);
        }
        tag.put("sections", sections);
        ListTag blockEntities = new ListTag();
        for (BlockEntity be : chunk.getBlockEntities().values()) {
            CompoundTag entry = be.saveWithoutMetadata(registryAccess());
            entry.putInt("x", be.getBlockPos().getX());
            entry.putInt("y", be.getBlockPos().getY());
            entry.putInt("z", be.getBlockPos().getZ());
            blockEntities.add(entry);
        }
        tag.put("block_entities", blockEntities);
        return tag;
    }

    private void readChunk(LevelChunk chunk, CompoundTag tag) {
        var blocks = net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup();
        ListTag sections = tag.getList("sections", Tag.TAG_COMPOUND);
        for (int n = 0; n < sections.size(); n++) {
            CompoundTag entry = sections.getCompound(n);
            ListTag states = entry.getList("palette", Tag.TAG_COMPOUND);
            BlockState[] palette = new BlockState[states.size()];
            for (int i = 0; i < palette.length; i++) palette[i] = NbtUtils.readBlockState(blocks, states.getCompound(i));
            int[] data = entry.getIntArray("data");
            var section = chunk.getSection(entry.getInt("Y"));
            for (int i = 0; i < 4096; i++) section.setBlockState(i & 15, i >> 8, (i >> 4) & 15, palette[data.length == 0 ? 0 : data[i]]);
        }
        ListTag blockEntities = tag.getList("block_entities", Tag.TAG_COMPOUND);
        for (int n = 0; n < blockEntities.size(); n++) {
            CompoundTag entry = blockEntities.getCompound(n);
            BlockPos pos = new BlockPos(entry.getInt("x"), entry.getInt("y"), entry.getInt("z"));
            BlockState state = chunk.getBlockState(pos);
            if (!(state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock block)) continue;
            BlockEntity be = block.newBlockEntity(pos, state);
            if (be == null) continue;
            be.loadWithComponents(entry, registryAccess());
            chunk.setBlockEntity(be);
        }
    }

    // Writes the chunks that changed since they were made or read, or hold block entities or entities, or had a file already
    // (NeoForge's ChunkDataEvent.Save hears each); players are saved by the player list.
    public void saveChunks() {
        java.util.Map<Long, ListTag> entities = new java.util.HashMap<>();
        for (Entity e : getAllEntities()) {
            if (e instanceof net.minecraft.world.entity.player.Player) continue;
            CompoundTag entry = new CompoundTag();
            if (!e.save(entry)) continue;
            getChunkAt(e.blockPosition());
            entities.computeIfAbsent(net.minecraft.world.level.ChunkPos.asLong(e.blockPosition()), k -> new ListTag()).add(entry);
        }
        for (LevelChunk chunk : new ArrayList<>(loadedChunks())) {
            ListTag inChunk = entities.getOrDefault(chunk.getPos().toLong(), new ListTag());
            java.nio.file.Path file = chunkFile(chunk.getPos());
            if (!chunk.isUnsaved() && chunk.getBlockEntities().isEmpty() && inChunk.isEmpty() && !java.nio.file.Files.exists(file)) continue;
            CompoundTag tag = writeChunk(chunk);
            tag.put("entities", inChunk);
            NeoForge.EVENT_BUS.post(new ChunkDataEvent.Save(chunk, this, tag));
            try {
                java.nio.file.Files.createDirectories(chunkFolder);
                NbtIo.writeCompressed(tag, file);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException("Couldn't write chunk " + file, e);
            }
            chunk.setUnsaved(false);
        }
    }

    // Maps are saved data of the overworld, whichever level they show.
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
    @Override public int getSeaLevel() { return chunkSource.getGenerator().getSeaLevel(); }

    // Within the world border, and outside the server's spawn protection for the player.
    @Override
    public boolean mayInteract(net.minecraft.world.entity.player.Player player, BlockPos pos) {
        return !server.isUnderSpawnProtection(this, pos, player) && getWorldBorder().isWithinBounds(pos);
    }

    // NeoForge's VanillaGameEvent is posted; no listener in the stand-in world hears the event after it.
    @Override
    public void gameEvent(net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event, net.minecraft.world.phys.Vec3 pos,
            net.minecraft.world.level.gameevent.GameEvent.Context context) {
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.VanillaGameEvent(this, event, pos, context));
    }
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
        // A fresh list from all entities on each call; Minecraft returns the level's own live list
        // of players.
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
        // Only structure starts the structure manager already holds are searched, and
        // skipKnownStructures is ignored; Minecraft asks the chunk generator, which also finds
        // structures in chunks not yet generated and can skip already-explored ones.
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
        // The rain and thunder levels jump at once here; Minecraft only sets the level data and
        // lets its tick move them 0.01 a tick toward the new weather.
        setRainLevel(raining ? 1.0F : 0.0F);
        setThunderLevel(thundering ? 1.0F : 0.0F);
    }

    // ---- keeping the players' clients in step: chunks in view, block changes, entities

    @Override
    public void sendBlockUpdated(BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
            net.minecraft.world.level.block.state.BlockState newState, int flags) {
        // Only the chunk is marked; syncClients resends the whole chunk next tick, where Minecraft
        // sends just the changed blocks in block or section update packets.
        changedChunks.add(net.minecraft.world.level.ChunkPos.asLong(pos));
    }

    // Every player in the level sees every entity in it: each is shown the newcomer (and a joining player everything), and
    // NeoForge's PlayerEvent.StartTracking fires for each pair.
    @Override
    protected void onEntityAdded(Entity entity) {
        // Minecraft tracks an entity only for players within its type's tracking range and their
        // view distance, not for every player in the level.
        if (entity instanceof ServerPlayer joined) {
            updatePlayerView(joined);
            for (Entity other : getAllEntities()) if (other != joined) startTracking(joined, other);
        }
        for (ServerPlayer p : players()) if (p != entity) startTracking(p, entity);
        shownAt.put(entity.getId(), entity.position());
    }

    private void startTracking(ServerPlayer player, Entity entity) {
        send(player, new net.minecraft.network.protocol.game.ClientboundAddEntityPacket(entity));
        entity.startSeenByPlayer(player);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.StartTracking(player, entity));
    }

    // An entity leaving is no longer seen by the players here (and a leaving player no longer sees the rest).
    @Override
    public void removeEntityFromStore(Entity entity) {
        super.removeEntityFromStore(entity);
        for (ServerPlayer p : players()) if (p != entity) entity.stopSeenByPlayer(p);
        if (entity instanceof ServerPlayer leaving) for (Entity other : getAllEntities()) other.stopSeenByPlayer(leaving);
    }

    // Sends the player the chunks within the view distance that it has not had yet, and forgets those out of view.
    public void updatePlayerView(ServerPlayer player) {
        viewCentres.put(player, player.chunkPosition());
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
        // Chunks that left the view are only dropped from the record; Minecraft also sends the
        // client a packet to forget each one.
        sent.retainAll(inView);
    }

    // Once a tick: changed chunks are sent again to the players that have them, and moved entities are shown where they are.
    private void syncClients() {
        sentChunks.keySet().removeIf(p -> p.level() != this || p.hasDisconnected());
        viewCentres.keySet().removeIf(p -> p.level() != this || p.hasDisconnected());
        // Players that moved into another chunk get the chunks of their new view.
        for (ServerPlayer p : players()) {
            net.minecraft.world.level.ChunkPos at = p.chunkPosition();
            if (!at.equals(viewCentres.get(p))) updatePlayerView(p);
        }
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
                // Each move goes out as a full teleport plus motion; Minecraft mostly sends small
                // relative move packets, with a full position only now and then.
                send(p, new net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket(e));
                send(p, new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(e));
            }
        }
    }

    // Animals go when the server keeps none, villagers when it keeps no NPCs.
    boolean shouldDiscardEntity(Entity entity) {
        // Minecraft also discards water animals when animals are off, and tests the Npc interface
        // rather than AbstractVillager for the NPC case.
        return !server.isSpawningAnimals() && entity instanceof net.minecraft.world.entity.animal.Animal
                || !server.areNpcsEnabled() && entity instanceof net.minecraft.world.entity.npc.AbstractVillager;
    }

    // An entity's tick as NeoForge guards it: EntityTickEvent.Pre (cancelled: no tick) and Post around it; then its passengers ride.
    private void tickNonPassenger(Entity entity) {
        if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(entity)).isCanceled()) {
            entity.tick();
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(entity));
        }
        for (Entity passenger : List.copyOf(entity.getPassengers())) tickPassenger(entity, passenger);
    }

    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            passenger.stopRiding();
            return;
        }
        if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(passenger)).isCanceled()) {
            passenger.rideTick();
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(passenger));
        }
        for (Entity rider : List.copyOf(passenger.getPassengers())) tickPassenger(passenger, rider);
    }

    private static void send(ServerPlayer player, net.minecraft.network.protocol.Packet<?> packet) {
        if (player.connection != null) player.connection.send(packet);
    }

    // Particles sent to the players: nothing is drawn here; the count of players reached is given back.
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double xd, double yd, double zd, double speed) {
        // Nothing is sent and every player in the level counts; Minecraft sends a particle packet
        // to each player within 32 blocks and returns how many got one.
        return players().size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, double x, double y, double z, int count, double xd, double yd, double zd, double speed) {
        // Only the level is checked and nothing is sent; Minecraft also needs the player within 32
        // blocks, or 512 when forced, and then sends the packet.
        return player.level() == this;
    }

    // One game tick: time moves on, weather follows the level data, entities and block entities tick.
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        if (getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_DAYLIGHT)) dayTime++;
        setRainLevel(levelData.isRaining() ? Math.min(1.0F, rainLevel + 0.01F) : Math.max(0.0F, rainLevel - 0.01F));
        setThunderLevel(levelData.isThundering() ? Math.min(1.0F, thunderLevel + 0.01F) : Math.max(0.0F, thunderLevel - 0.01F));
        // Minecraft stops ticking entities once a level has had no players and no forced chunks
        // for 300 ticks; here emptyTime is only counted, and entities tick regardless.
        emptyTime = players().isEmpty() ? emptyTime + 1 : 0;
        for (Entity e : getAllEntities()) {
            if (e.isRemoved() || e.isPassenger()) continue;
            if (shouldDiscardEntity(e)) e.discard();
            else tickNonPassenger(e);
        }
        purgeRemoved();
        runScheduledTicks(this);
        getWorldBorder().tick();
        if (levelData instanceof net.minecraft.world.level.storage.PrimaryLevelData primary) primary.tickWeather();
        syncClients();
        for (LevelChunk chunk : List.copyOf(tickingChunks())) chunk.tickBlockEntities();
    }
}
