// Stand-in for Minecraft's Level: a world kept in memory (its entities, chunks of block states, time, weather).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    // NeoForge: while set, block changes are recorded (and place hooks deferred) for the caller to replay or undo.
    public boolean captureBlockSnapshots;
    public ArrayList<BlockSnapshot> capturedBlockSnapshots = new ArrayList<>();
    public boolean restoringBlockSnapshots;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private final it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<LevelChunk> chunks = new it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<>();
    // The loaded chunks holding block entities that tick (LevelChunk keeps it), so a tick visits only those.
    private final java.util.Set<LevelChunk> tickingChunks = new java.util.LinkedHashSet<>();
    private final net.minecraft.world.ticks.LevelTicks<Block> blockTicks = new net.minecraft.world.ticks.LevelTicks<>();
    private final net.minecraft.world.ticks.LevelTicks<net.minecraft.world.level.material.Fluid> fluidTicks = new net.minecraft.world.ticks.LevelTicks<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final net.minecraft.world.scores.Scoreboard scoreboard = new net.minecraft.world.scores.Scoreboard();
    private final GameRules gameRules;
    private final net.minecraft.world.TickRateManager tickRateManager = new net.minecraft.world.TickRateManager();
    private net.minecraft.world.damagesource.DamageSources damageSources;
    protected long gameTime;
    protected long dayTime;
    public float rainLevel;
    protected float thunderLevel;
    private int skyFlashTime;
    private BlockPos sharedSpawnPos = BlockPos.ZERO;
    private float sharedSpawnAngle;
    private Difficulty difficulty = Difficulty.NORMAL;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess, boolean isClientSide, GameRules gameRules) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        this.gameRules = gameRules;
    }

    // ---- identity

    public ResourceKey<Level> dimension() { return dimension; }
    public DimensionType dimensionType() { return dimensionType; }
    public boolean isClientSide() { return isClientSide; }
    @Override public RegistryAccess registryAccess() { return registryAccess; }
    @Override public MinecraftServer getServer() { return null; }
    @Override public RandomSource getRandom() { return random; }
    public GameRules getGameRules() { return gameRules; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    // The teams and scores this level sees (a server level: its server's).
    public net.minecraft.world.scores.Scoreboard getScoreboard() { return scoreboard; }
    public net.minecraft.world.TickRateManager tickRateManager() { return tickRateManager; }

    public net.minecraft.world.damagesource.DamageSources damageSources() {
        if (damageSources == null) damageSources = new net.minecraft.world.damagesource.DamageSources(registryAccess);
        return damageSources;
    }

    @Override public Difficulty getDifficulty() { return difficulty; }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        int phase = getMoonPhase();
        float moon = phase == 0 ? 1.0F : phase == 4 ? 0.0F : phase < 4 ? 1.0F - phase * 0.25F : (phase - 4) * 0.25F;
        return new DifficultyInstance(difficulty, dayTime, 0L, moon);
    }

    // ---- heights

    @Override public int getMinBuildHeight() { return dimensionType.minY(); }
    @Override public int getHeight() { return dimensionType.height(); }
    // A client's level: vanilla's 63 (a server level's comes from its generator).
    @Override public int getSeaLevel() { return 63; }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && pos.getX() >= -30000000 && pos.getZ() >= -30000000 && pos.getX() < 30000000 && pos.getZ() < 30000000;
    }

    // ---- time and weather

    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { this.dayTime = time; }

    public boolean isDay() { return !dimensionType.hasFixedTime() && getSkyDarken() < 4; }
    public boolean isNight() { return !dimensionType.hasFixedTime() && !isDay(); }

    @Override
    public int getMoonPhase() { return (int) (dayTime / 24000L % 8L + 8L) % 8; }

    // The sun's angle as a fraction of a day: 0 at noon, 0.5 at midnight.
    public float getTimeOfDay(float partialTick) {
        return dimensionType.timeOfDay(dayTime);
    }

    public float getSkyDarken(float partialTick) {
        float angle = getTimeOfDay(partialTick);
        float light = 1.0F - (float) (Math.cos(angle * Math.PI * 2) * 2.0 + 0.2);
        light = Math.max(0.0F, Math.min(1.0F, light));
        light = 1.0F - light;
        light *= 1.0F - getRainLevel(partialTick) * 5.0F / 16.0F;
        light *= 1.0F - getThunderLevel(partialTick) * 5.0F / 16.0F;
        return light * 0.8F + 0.2F;
    }

    /**
     * Worked out afresh from time and weather on each call, where the game caches it once per
     * tick. At noon with clear skies the clamped term is 1 and this gives 0, and at midnight it
     * gives 11. Full rain multiplies the term by 11/16, so noon then gives 3.
     */
    @Override
    public int getSkyDarken() {
        if (dimensionType.hasFixedTime()) return 0;
        double angle = getTimeOfDay(1.0F);
        double d = 1.0 - (Math.cos(angle * Math.PI * 2) * 2.0 + 0.5);
        d = Math.max(0.0, Math.min(1.0, d));
        d = 1.0 - d;
        d *= 1.0 - getRainLevel(1.0F) * 5.0F / 16.0;
        d *= 1.0 - getThunderLevel(1.0F) * 5.0F / 16.0;
        return (int) ((1.0 - d) * 11.0);
    }

    /**
     * The partial tick is ignored because no previous rain or thunder level is kept; the game
     * blends the last tick's level with the current one.
     */
    public float getRainLevel(float partialTick) { return rainLevel; }
    public float getThunderLevel(float partialTick) { return thunderLevel * rainLevel; }
    public void setRainLevel(float level) { rainLevel = Math.max(0.0F, Math.min(1.0F, level)); }
    public void setThunderLevel(float level) { thunderLevel = Math.max(0.0F, Math.min(1.0F, level)); }
    public boolean isRaining() { return rainLevel > 0.2F; }
    public boolean isThundering() { return dimensionType.hasSkyLight() && !dimensionType.hasCeiling() && getThunderLevel(1.0F) > 0.9F; }

    // Rain falls on the spot when it rains, the sky is open above it, and its biome rains (not snows) there.
    public boolean isRainingAt(BlockPos pos) {
        if (!isRaining() || !canSeeSky(pos)) return false;
        if (getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) > pos.getY()) return false;
        Biome biome = getBiome(pos).value();
        return biome.hasPrecipitation() && biome.warmEnoughToRain(pos);
    }

    public int getSkyFlashTime() { return skyFlashTime; }
    public void setSkyFlashTime(int time) { skyFlashTime = time; }

    public BlockPos getSharedSpawnPos() { return sharedSpawnPos; }
    public float getSharedSpawnAngle() { return sharedSpawnAngle; }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        sharedSpawnPos = pos.immutable();
        sharedSpawnAngle = angle;
    }

    // ---- chunks and blocks

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(chunkX, chunkZ), defaultBiome());
            chunks.put(key, chunk);
            onChunkCreated(chunk);
            chunk.setLoaded(true);
        }
        return chunk;
    }

    // A chunk was just made (loaded for the first time); a server level generates its blocks here.
    protected void onChunkCreated(LevelChunk chunk) {
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public LevelChunk getChunk(BlockPos pos) {
        return getChunkAt(pos);
    }

    // The chunk if it has been loaded (created), else null.
    public LevelChunk getChunkIfLoaded(int chunkX, int chunkZ) {
        return chunks.get(ChunkPos.asLong(chunkX, chunkZ));
    }

    public Collection<LevelChunk> loadedChunks() {
        return chunks.values();
    }

    public Collection<LevelChunk> tickingChunks() {
        return tickingChunks;
    }

    public void setChunkTicking(LevelChunk chunk, boolean ticking) {
        if (ticking) tickingChunks.add(chunk);
        else tickingChunks.remove(chunk);
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunks.containsKey(ChunkPos.asLong(chunkX, chunkZ));
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean isLoaded(BlockPos pos) {
        return isInWorldBounds(pos) && hasChunkAt(pos);
    }

    public boolean shouldTickBlocksAt(BlockPos pos) {
        return hasChunkAt(pos);
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return hasChunkAt(pos);
    }

    // A server level loads (makes) the chunk a read asks about; a client's unloaded chunks read as air.
    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState();
        LevelChunk chunk = chunkForRead(pos);
        // A client's unloaded chunk reads as plain air here; the game's empty chunk gives void
        // air, which code testing for void air can tell apart.
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    private LevelChunk chunkForRead(BlockPos pos) {
        LevelChunk chunk = getChunkIfLoaded(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null && loadsChunksOnRead() ? getChunkAt(pos) : chunk;
    }

    // Whether reading blocks in a chunk not loaded yet loads it (a server level, outside its own chunk generation).
    protected boolean loadsChunksOnRead() {
        return false;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        LevelChunk chunk = chunkForRead(pos);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!isOutsideBuildHeight(pos)) getChunkAt(pos).setBlockEntity(blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        LevelChunk chunk = getChunkIfLoaded(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk != null) chunk.removeBlockEntity(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        LevelChunk chunk = getChunkAt(pos);
        // While snapshots are captured, the change is recorded and its neighbour updates are left to whoever captures.
        BlockSnapshot snapshot = captureBlockSnapshots && !isClientSide ? BlockSnapshot.create(dimension, this, pos, flags) : null;
        BlockState old = chunk.setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) return false;
        if (snapshot != null) {
            capturedBlockSnapshots.add(snapshot);
            return true;
        }
        markAndNotifyBlock(pos, chunk, old, state, flags, recursionLeft);
        return true;
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    /**
     * Only the six direct neighbours get shape updates here; the game also runs the old and new
     * states' indirect neighbour shape updates, tells comparators of a block with an analog output
     * and calls the state-change hooks.
     */
    public void markAndNotifyBlock(BlockPos pos, LevelChunk chunk, BlockState oldState, BlockState newState, int flags, int recursionLeft) {
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, oldState, newState, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(pos, oldState.getBlock());
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            for (Direction d : Direction.values()) {
                BlockPos other = pos.relative(d);
                BlockState neighbour = getBlockState(other);
                BlockState updated = neighbour.updateShape(d.getOpposite(), newState, this, other, pos);
                if (updated == neighbour) continue;
                // A neighbour that can no longer stand breaks (and drops, unless suppressed); else it takes its new shape.
                if (updated.isAir()) {
                    if (!isClientSide) destroyBlock(other, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft - 1);
                } else setBlock(other, updated, flags & ~Block.UPDATE_NEIGHBORS, recursionLeft - 1);
            }
        }
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock && !isClientSide) {
            Block.dropResources(state, this, pos, getBlockEntity(pos), entity, net.minecraft.world.item.ItemStack.EMPTY);
        }
        boolean removed = setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
        if (removed) gameEvent(GameEvent.BLOCK_DESTROY, pos, GameEvent.Context.of(entity, state));
        return removed;
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) {
        return destroyBlock(pos, dropBlock, entity, 512);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    // ---- filled maps: numbered, and kept by this level (a server level keeps them in the overworld's saved data)

    private final Map<String, net.minecraft.world.level.saveddata.maps.MapItemSavedData> maps = new HashMap<>();
    private int nextMapId;

    public void setMapData(net.minecraft.world.level.saveddata.maps.MapId id, net.minecraft.world.level.saveddata.maps.MapItemSavedData data) {
        maps.put(id.key(), data);
    }

    public net.minecraft.world.level.saveddata.maps.MapId getFreeMapId() {
        return new net.minecraft.world.level.saveddata.maps.MapId(nextMapId++);
    }

    // ---- scheduled ticks: a block (or fluid) at a position is ticked once the delay has passed

    public net.minecraft.world.ticks.LevelTicks<Block> getBlockTicks() { return blockTicks; }
    public net.minecraft.world.ticks.LevelTicks<net.minecraft.world.level.material.Fluid> getFluidTicks() { return fluidTicks; }

    public void scheduleTick(BlockPos pos, net.minecraft.world.level.material.Fluid fluid, int delay) {
        fluidTicks.schedule(pos.immutable(), fluid, gameTime + delay);
    }

    // Runs the block ticks that are due (a block tick runs only if the block is still there).
    protected void runScheduledTicks(net.minecraft.server.level.ServerLevel server) {
        // Every due tick runs; the game caps each kind at 65536 per tick and leaves the rest for
        // later ticks, so a large backlog behaves differently.
        for (Map.Entry<BlockPos, Block> due : blockTicks.drainDue(gameTime)) {
            BlockState state = getBlockState(due.getKey());
            if (state.is(due.getValue())) state.tick(server, due.getKey(), random);
        }
        // Due fluid ticks spread the fluid still there.
        for (Map.Entry<BlockPos, net.minecraft.world.level.material.Fluid> due : fluidTicks.drainDue(gameTime)) {
            FluidState fluid = getFluidState(due.getKey());
            if (fluid.getType() == due.getValue() && fluid.getType() instanceof net.minecraft.world.level.material.FlowingFluid flowing) {
                flowing.tick(this, due.getKey(), fluid);
            }
        }
    }

    public <T> net.minecraft.core.HolderLookup<T> holderLookup(ResourceKey<? extends net.minecraft.core.Registry<? extends T>> registry) {
        return registryAccess.lookupOrThrow(registry);
    }

    // A block changed at pos: its neighbours hear of it.
    public void blockUpdated(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block);
    }

    // NeoForge posts NeighborNotifyEvent first; cancelled, the neighbours hear nothing.
    public void updateNeighborsAt(BlockPos pos, Block block) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.BlockEvent.NeighborNotifyEvent(
                this, pos, getBlockState(pos), java.util.EnumSet.allOf(Direction.class), false)).isCanceled()) return;
        // Neighbours are told at once, in the order down, up, north, south, west, east; the game
        // goes west, east, down, up, north, south, and a server level queues nested updates
        // instead of recursing.
        for (Direction d : Direction.values()) {
            BlockPos other = pos.relative(d);
            getBlockState(other).handleNeighborChanged(this, other, block, pos, false);
        }
    }

    // The clients watching the block are told of the change (a server level sends them the chunk again).
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    @Override
    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    public boolean containsAnyLiquid(AABB box) {
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.ceil(box.maxX);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.ceil(box.maxY);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.ceil(box.maxZ);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                for (int z = z0; z < z1; z++)
                    if (!getBlockState(cursor.set(x, y, z)).getFluidState().isEmpty()) return true;
        return false;
    }

    // The collision shapes of the blocks overlapping the box, moved to world coordinates.
    public Iterable<net.minecraft.world.phys.shapes.VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        // In a server level these reads can load chunks; the game's collision scan skips cells in
        // unloaded chunks.
        List<net.minecraft.world.phys.shapes.VoxelShape> shapes = new ArrayList<>();
        int x0 = (int) Math.floor(box.minX) - 1, x1 = (int) Math.floor(box.maxX) + 1;
        int y0 = (int) Math.floor(box.minY) - 1, y1 = (int) Math.floor(box.maxY) + 1;
        int z0 = (int) Math.floor(box.minZ) - 1, z1 = (int) Math.floor(box.maxZ) + 1;
        net.minecraft.world.phys.shapes.CollisionContext context = entity == null
                ? net.minecraft.world.phys.shapes.CollisionContext.empty() : net.minecraft.world.phys.shapes.CollisionContext.of(entity);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = getBlockState(pos);
                    if (state.isAir()) continue;
                    net.minecraft.world.phys.shapes.VoxelShape shape = state.getCollisionShape(this, pos, context).move(x, y, z);
                    if (!shape.isEmpty() && shape.intersects(box)) shapes.add(shape);
                }
        return shapes;
    }

    public boolean noCollision(Entity entity, AABB box) {
        // The world border is not checked; the game's noCollision for an entity also fails when
        // the box crosses the border.
        if (getBlockCollisions(entity, box).iterator().hasNext()) return false;
        for (Entity other : getEntities(entity, box, e -> e.canBeCollidedWith())) {
            if (entity == null || !entity.isPassengerOfSameVehicle(other)) return false;
        }
        return true;
    }

    public boolean noBlockCollision(Entity entity, AABB box) {
        return !getBlockCollisions(entity, box).iterator().hasNext();
    }

    public boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    public boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    // The states of the blocks in the box, when all their chunks are loaded (else none).
    public java.util.stream.Stream<BlockState> getBlockStatesIfLoaded(AABB box) {
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ);
        // Only the chunk columns are checked; the game also gives nothing when the box lies wholly
        // above or below the build height, where this returns void air states.
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++)
            for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) if (!hasChunk(cx, cz)) return java.util.stream.Stream.empty();
        List<BlockState> states = new ArrayList<>();
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) states.add(getBlockState(new BlockPos(x, y, z)));
        return states.stream();
    }

    // Whether the state could stand at pos without its collision shape taking in an entity.
    public boolean isUnobstructed(BlockState state, BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        net.minecraft.world.phys.shapes.VoxelShape shape = state.getCollisionShape(this, pos, context);
        if (shape.isEmpty()) return true;
        net.minecraft.world.phys.shapes.VoxelShape placed = shape.move(pos.getX(), pos.getY(), pos.getZ());
        // Spectators are not filtered out here, so a living spectator standing there blocks
        // placement, while the game's lookup skips spectators.
        for (Entity e : getEntities((Entity) null, placed.bounds(), e -> !e.isRemoved() && e.blocksBuilding)) {
            if (placed.intersects(e.getBoundingBox())) return false;
        }
        return true;
    }

    /**
     * Compared with the world-surface heightmap; the game asks whether sky light at the spot is
     * full, so under glass, which lets sky light through, the game says yes and this says no.
     */
    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ());
    }

    // The y just above the highest block of the column that the heightmap type counts.
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Outside the 30,000,000 horizontal limit the game gives sea level plus one; here such a
        // column is looked up like any other.
        LevelChunk chunk = getChunkIfLoaded(x >> 4, z >> 4);
        return chunk == null ? getMinBuildHeight() : chunk.getHeight(type, x & 15, z & 15) + 1;
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    // Light: sky light is full where the sky is seen (less the darkening), block light from emitting blocks nearby.
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // There is no light engine here. Sky light is 15 where canSeeSky holds, else 2 less per
        // block below the surface height (3 below gives 9). Block light is the best emission minus
        // the taxicab distance within 14, through walls too, so a torch (14) three blocks away
        // gives 11; the game's light goes around opaque blocks instead.
        if (layer == LightLayer.SKY) {
            if (!dimensionType.hasSkyLight()) return 0;
            return canSeeSky(pos) ? 15 : Math.max(0, 15 - (getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ()) - pos.getY()) * 2);
        }
        int best = 0;
        for (int dx = -7; dx <= 7; dx++)
            for (int dy = -7; dy <= 7; dy++)
                for (int dz = -7; dz <= 7; dz++) {
                    int dist = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                    if (dist > 14) continue;
                    BlockPos at = pos.offset(dx, dy, dz);
                    if (!hasChunkAt(at)) continue;
                    int emitted = getBlockState(at).getLightEmission() - dist;
                    if (emitted > best) best = emitted;
                }
        return best;
    }

    public int getMaxLocalRawBrightness(BlockPos pos) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - getSkyDarken(), getBrightness(LightLayer.BLOCK, pos));
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return getChunkAt(pos).getNoiseBiome(pos);
    }

    // The biome new chunks start with (a server level then fills them from its generator, a client's from the server):
    // the vanilla dimensions' own, plains elsewhere.
    protected Holder<Biome> defaultBiome() {
        ResourceKey<Biome> key = dimension == NETHER ? Biomes.NETHER_WASTES : dimension == END ? Biomes.THE_END : Biomes.PLAINS;
        return registryAccess.registryOrThrow(Registries.BIOME).getHolderOrThrow(key);
    }

    // ---- entities

    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity, false);
    }

    // An entity joins the level: new, or read back with its chunk (NeoForge's EntityJoinLevelEvent says which).
    protected boolean addEntity(Entity entity, boolean loadedFromDisk) {
        if (entity.isRemoved() || entitiesByUuid.containsKey(entity.getUUID())) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk)).isCanceled()) return false;
        entities.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        getChunkAt(entity.blockPosition());
        entity.onAddedToLevel();
        onEntityAdded(entity);
        return true;
    }

    // An entity joined this level (a server level shows it to the players watching).
    protected void onEntityAdded(Entity entity) {
    }

    // Takes an entity out of this level's store (its removal, or its move to another level); NeoForge hears it left.
    public void removeEntityFromStore(Entity entity) {
        if (entities.remove(entity.getId(), entity)) {
            entitiesByUuid.remove(entity.getUUID());
            entity.onRemovedFromLevel();
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent(entity, this));
        }
    }

    protected void purgeRemoved() {
        for (Entity e : new ArrayList<>(entities.values())) {
            if (e.isRemoved()) removeEntityFromStore(e);
        }
    }

    public Entity getEntity(int id) {
        Entity e = entities.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    public Entity getEntity(UUID uuid) {
        Entity e = entitiesByUuid.get(uuid);
        return e == null || e.isRemoved() ? null : e;
    }

    // Every live entity in this level, in the order they joined.
    public Iterable<Entity> getAllEntities() {
        List<Entity> all = new ArrayList<>();
        for (Entity e : entities.values()) if (!e.isRemoved()) all.add(e);
        return all;
    }

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    @Override
    public List<? extends Player> players() {
        List<Player> list = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p && !e.isRemoved()) list.add(p);
        return list;
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e == except || e.isRemoved()) continue;
            if (e.getBoundingBox().intersects(box) && (predicate == null || predicate.test(e))) found.add(e);
        }
        return found;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, e -> !e.isSpectator());
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e.isRemoved() || !e.getBoundingBox().intersects(box)) continue;
            T t = test.tryCast(e);
            if (t != null && (predicate == null || predicate.test(t))) found.add(t);
        }
        return found;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        return getEntities(EntityTypeTest.forClass(type), box, predicate);
    }

    // Adds the matching entities in the box to the list, up to max of them in all.
    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate, List<? super T> out, int max) {
        for (Entity e : entities.values()) {
            if (out.size() >= max) return;
            if (e.isRemoved() || !e.getBoundingBox().intersects(box)) continue;
            T t = test.tryCast(e);
            if (t != null && predicate.test(t)) out.add(t);
        }
    }

    public abstract net.minecraft.world.level.chunk.ChunkSource getChunkSource();

    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public Player getNearestPlayer(double x, double y, double z, double maxDistance, Predicate<Entity> predicate) {
        Player best = null;
        double bestSqr = -1.0;
        for (Player p : players()) {
            if (predicate != null && !predicate.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((maxDistance < 0.0 || d < maxDistance * maxDistance) && (bestSqr == -1.0 || d < bestSqr)) {
                bestSqr = d;
                best = p;
            }
        }
        return best;
    }

    /**
     * With creativeCounts false, creative players and spectators are left out, and with true only
     * spectators; the game's boolean works the other way round (true leaves creative players out),
     * so the entity overload here skips creative players where the game's counts them.
     */
    public Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativeCounts) {
        return getNearestPlayer(x, y, z, maxDistance, creativeCounts ? (Predicate<Entity>) e -> !e.isSpectator()
                : e -> !e.isSpectator() && !(e instanceof Player p && p.isCreative()));
    }

    public Player getNearestPlayer(Entity entity, double maxDistance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, false);
    }

    public boolean mayInteract(Player player, BlockPos pos) {
        return true;
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    // ---- effects that draw or sound: nothing to do here, but a sound played in the level is posted as NeoForge's
    // PlayLevelSoundEvent (at a position or an entity) first, as the game does before sending it

    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, x, y, z, net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), source, volume, pitch);
    }

    public void playSound(Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.PlayLevelSoundEvent.AtPosition(this, new Vec3(x, y, z), sound, source, volume, pitch));
    }

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.PlayLevelSoundEvent.AtEntity(entity, net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), source, volume, pitch));
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd) {
    }

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double xd, double yd, double zd) {
    }

    public void levelEvent(Player player, int type, BlockPos pos, int data) {
    }

    public void levelEvent(int type, BlockPos pos, int data) {
        levelEvent(null, type, pos, data);
    }

    public void gameEvent(Entity entity, Holder<GameEvent> event, BlockPos pos) {
        gameEvent(event, Vec3.atCenterOf(pos), GameEvent.Context.of(entity));
    }

    public void gameEvent(Entity entity, Holder<GameEvent> event, Vec3 pos) {
        gameEvent(event, pos, GameEvent.Context.of(entity));
    }

    public void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {
        gameEvent(event, Vec3.atCenterOf(pos), context);
    }

    // A client's level hears none (a server level's tells NeoForge).
    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
    }

    // ---- explosions

    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, double x, double y, double z,
            float radius, boolean fire, ExplosionInteraction interaction, ParticleOptions smallParticles, ParticleOptions largeParticles,
            Holder<SoundEvent> sound) {
        // DESTROY_WITH_DECAY is never picked here; the game takes it for BLOCK, MOB and TNT when
        // the matching explosion drop decay rule is on. A MOB blast there asks NeoForge's
        // per-entity grief check rather than reading mobGriefing directly.
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case BLOCK, TNT -> Explosion.BlockInteraction.DESTROY;
            case MOB -> getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING) ? Explosion.BlockInteraction.DESTROY : Explosion.BlockInteraction.KEEP;
            case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK;
        };
        Explosion explosion = new Explosion(this, source, damageSource, calculator, x, y, z, radius, fire, blocks, smallParticles, largeParticles, sound);
        if (net.neoforged.neoforge.event.EventHooks.onExplosionStart(this, explosion)) return explosion;
        explosion.explode();
        explosion.finalizeExplosion(true);
        return explosion;
    }

    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, double x, double y, double z,
            float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, damageSource, calculator, x, y, z, radius, fire, interaction, null, null, null);
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, false, interaction);
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, fire, interaction);
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }
}
