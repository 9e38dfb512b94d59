// Stand-in for Minecraft's MinecraftServer: the levels by key, the player list, the tick count and the server thread's task queue.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer implements CommandSource, Executor {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(MinecraftServer.class);
    private final Path worldPath;
    private final PrimaryLevelData worldData;
    private final RegistryAccess.Frozen registryAccess;
    private final GameRules gameRules = new GameRules();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Commands commands;
    private final net.minecraft.server.network.ServerConnectionListener connection = new net.minecraft.server.network.ServerConnectionListener(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();
    private final ServerScoreboard scoreboard = new ServerScoreboard(this);
    private final ResourceManager resourceManager;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final boolean dedicated;
    private Thread serverThread;
    private boolean runningTask;
    private boolean running = true;
    private boolean stopped;
    private boolean pvp = true;
    // The server settings that keep animals and villagers in its levels (on, as a server starts by default).
    private boolean spawnAnimals = true;
    private boolean spawnNpcs = true;
    private boolean usesAuthentication = true;
    private int tickCount;

    // A server over the world folder, with an overworld, a nether and an end; resources are read from the classpath.
    public MinecraftServer(Path worldPath, String levelName, boolean dedicated) {
        this.worldPath = worldPath;
        this.worldData = new PrimaryLevelData(levelName);
        this.dedicated = dedicated;
        this.registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        this.resourceManager = new ResourceManager.ClasspathResourceManager(getClass().getClassLoader(), "data");
        this.commands = new Commands(Commands.CommandSelection.ALL);
        reloadableRegistries.load(resourceManager, registryAccess);
        this.playerList = new PlayerList(this);
        this.serverThread = Thread.currentThread();
        long seed = levelName.hashCode();
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, DimensionType.OVERWORLD, seed, flat(Biomes.PLAINS,
                Blocks.BEDROCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(), Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState())));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, DimensionType.NETHER, seed, flat(Biomes.NETHER_WASTES,
                Blocks.BEDROCK.defaultBlockState(), Blocks.NETHERRACK.defaultBlockState(), Blocks.NETHERRACK.defaultBlockState())));
        levels.put(Level.END, new ServerLevel(this, Level.END, DimensionType.END, seed, flat(Biomes.THE_END,
                Blocks.END_STONE.defaultBlockState(), Blocks.END_STONE.defaultBlockState(), Blocks.END_STONE.defaultBlockState())));
        loadDataPackDimensions(seed);
        for (ServerLevel level : levels.values()) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Load(level));
    }

    // A superflat generator: the given layers from the level's bottom up, in one biome.
    private ChunkGenerator flat(ResourceKey<Biome> biome, BlockState... layers) {
        return new FlatLevelSource(new FixedBiomeSource(registryAccess.registryOrThrow(Registries.BIOME).getHolderOrThrow(biome)), List.of(layers));
    }

    // The data pack's dimensions: each data/<ns>/dimension/<path>.json ({"type": dimension type id, "generator": {"type": generator
    // kind, ...}}) becomes the level <ns>:<path>. Generator kinds are those in the chunk generator registry (the mod's, filled at
    // RegisterEvent, and vanilla's flat and noise), biome source kinds vanilla's fixed and checkerboard; a file that can't be read
    // is logged and left out, as one level less.
    private void loadDataPackDimensions(long seed) {
        register(BuiltInRegistries.CHUNK_GENERATOR, "flat", FlatLevelSource.CODEC);
        register(BuiltInRegistries.CHUNK_GENERATOR, "noise", net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator.CODEC);
        register(BuiltInRegistries.BIOME_SOURCE, "fixed", FixedBiomeSource.CODEC);
        register(BuiltInRegistries.BIOME_SOURCE, "checkerboard", net.minecraft.world.level.biome.CheckerboardColumnBiomeSource.CODEC);
        var ops = net.minecraft.resources.RegistryOps.create(com.mojang.serialization.JsonOps.INSTANCE, registryAccess);
        resourceManager.listResources("dimension", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path.substring("dimension/".length(), path.length() - ".json".length())));
            if (levels.containsKey(key)) return;
            try (java.io.Reader reader = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                DimensionType type = dimensionType(ResourceLocation.parse(json.get("type").getAsString()));
                ChunkGenerator generator = ChunkGenerator.CODEC.parse(ops, json.get("generator")).getOrThrow();
                levels.put(key, new ServerLevel(this, key, type, seed, generator));
            } catch (java.io.IOException | RuntimeException e) {
                LOGGER.error("Couldn't load dimension {} from {}", key.location(), file, e);
            }
        });
    }

    private static <T> void register(net.minecraft.core.Registry<T> registry, String vanillaId, T value) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(vanillaId);
        if (!registry.containsKey(id)) net.minecraft.core.Registry.register(registry, id, value);
    }

    // A vanilla dimension type by id, else data/<ns>/dimension_type/<path>.json.
    private DimensionType dimensionType(ResourceLocation id) throws java.io.IOException {
        if (id.getNamespace().equals("minecraft")) {
            switch (id.getPath()) {
                case "overworld", "overworld_caves": return DimensionType.OVERWORLD;
                case "the_nether": return DimensionType.NETHER;
                case "the_end": return DimensionType.END;
                default: break;
            }
        }
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "dimension_type/" + id.getPath() + ".json");
        try (java.io.Reader reader = resourceManager.getResourceOrThrow(file).openAsReader()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            return new DimensionType(json.has("fixed_time") ? java.util.OptionalLong.of(json.get("fixed_time").getAsLong()) : java.util.OptionalLong.empty(),
                    json.get("has_skylight").getAsBoolean(), json.get("has_ceiling").getAsBoolean(), json.get("ultrawarm").getAsBoolean(),
                    json.get("coordinate_scale").getAsDouble(), json.get("bed_works").getAsBoolean(), json.get("respawn_anchor_works").getAsBoolean(),
                    json.get("min_y").getAsInt(), json.get("height").getAsInt(), json.get("logical_height").getAsInt());
        }
    }

    // ---- levels

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.getId()).normalize(); }
    public WorldData getWorldData() { return worldData; }
    public RegistryAccess.Frozen registryAccess() { return registryAccess; }
    public GameRules getGameRules() { return gameRules; }
    public PlayerList getPlayerList() { return playerList; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public Commands getCommands() { return commands; }
    public net.minecraft.server.network.ServerConnectionListener getConnection() { return connection; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return recipeManager; }
    public ServerScoreboard getScoreboard() { return scoreboard; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public int getTickCount() { return tickCount; }
    public boolean isDedicatedServer() { return dedicated; }
    public boolean isPvpAllowed() { return pvp; }
    public boolean isSpawningAnimals() { return spawnAnimals; }
    // A dedicated server doesn't let players fly unless they may; a game's own server does.
    public boolean isFlightAllowed() { return !dedicated; }
    public boolean areNpcsEnabled() { return spawnNpcs; }
    public void setUsesAuthentication(boolean uses) { this.usesAuthentication = uses; }
    public boolean isRunning() { return running; }
    public boolean isStopped() { return stopped; }

    // Messages to the server itself go to its log.
    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }

    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return true; }

    // The host of a game that is not a dedicated server: its first player.
    public boolean isSingleplayerOwner(com.mojang.authlib.GameProfile profile) {
        return !dedicated && !playerList.getPlayers().isEmpty() && playerList.getPlayers().get(0).getGameProfile().getId().equals(profile.getId());
    }

    // A dedicated server's spawn protection (server.properties' spawn-protection, 16 unless set; the stand-in reads no such file):
    // players who are not operators may not change the overworld within that many blocks of its spawn. A game's own server has none.
    public boolean isUnderSpawnProtection(ServerLevel level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player) {
        if (!dedicated || level.dimension() != Level.OVERWORLD || playerList.isOp(player.getGameProfile())) return false;
        net.minecraft.core.BlockPos spawn = level.getSharedSpawnPos();
        return Math.max(Math.abs(pos.getX() - spawn.getX()), Math.abs(pos.getZ() - spawn.getZ())) <= 16;
    }

    // Operators get level 4, everyone else 0.
    public int getProfilePermissions(com.mojang.authlib.GameProfile profile) {
        return playerList.isOp(profile) ? 4 : 0;
    }

    // ---- the server thread and its tasks

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    // Runs now when called on the server thread outside a queued task; else queues it for the next task run.
    @Override
    public void execute(Runnable task) {
        if (isSameThread() && !runningTask && !stopped) {
            task.run();
        } else {
            synchronized (tasks) {
                tasks.add(task);
            }
        }
    }

    public void tell(TickTask task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    // Queued for the server thread; called on it, the task runs at once.
    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        if (isSameThread()) return CompletableFuture.completedFuture(task.get());
        CompletableFuture<V> future = new CompletableFuture<>();
        synchronized (tasks) {
            tasks.add(() -> {
                try {
                    future.complete(task.get());
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                }
            });
        }
        return future;
    }

    // Runs the queued tasks (those queued while running wait for the next call); returns how many ran.
    public int runAllTasks() {
        int count;
        synchronized (tasks) {
            count = tasks.size();
        }
        int ran = 0;
        for (; ran < count; ran++) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) break;
            runningTask = true;
            try {
                task.run();
            } finally {
                runningTask = false;
            }
        }
        return ran;
    }

    // One server tick on the calling thread (which becomes the server thread): tasks, levels, players, with NeoForge's
    // ServerTickEvent around it and LevelTickEvent around each level's tick.
    public void tickServer(BooleanSupplier hasTimeLeft) {
        serverThread = Thread.currentThread();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.ServerTickEvent.Pre(hasTimeLeft, this));
        tickCount++;
        runAllTasks();
        for (ServerLevel level : List.copyOf(levels.values())) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.LevelTickEvent.Pre(hasTimeLeft, level));
            level.tick(hasTimeLeft);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.LevelTickEvent.Post(hasTimeLeft, level));
        }
        for (net.minecraft.server.level.ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            if (player.connection != null && !player.hasDisconnected()) player.connection.tick();
        }
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.ServerTickEvent.Post(hasTimeLeft, this));
    }

    // Stops: the players and each level are saved (its chunks, LevelEvent.Save, its saved data) and unloaded (LevelEvent.Unload).
    public void stopServer() {
        running = false;
        connection.stop();
        playerList.saveAll();
        for (ServerLevel level : levels.values()) {
            if (level.noSave()) continue;
            level.saveChunks();
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Save(level));
            level.getDataStorage().save();
        }
        for (ServerLevel level : levels.values()) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Unload(level));
        stopped = true;
    }
}
