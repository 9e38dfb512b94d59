// Stand-in for Minecraft's client: the one instance holding the player, level, open screen, options, font and the client's managers; it renders nothing.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.nio.file.Path;
import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.util.profiling.InactiveProfiler;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import java.util.concurrent.CompletableFuture;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.HitResult;

import java.util.function.Function;

public class Minecraft implements Executor {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
    private static volatile Minecraft instance;

    public final Path gameDirectory;
    public final Options options;
    public final Font font;
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    public final ParticleEngine particleEngine;
    public final MouseHandler mouseHandler;
    public final KeyboardHandler keyboardHandler;
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public HitResult hitResult;

    private final Window window;
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final RenderTarget mainRenderTarget;
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager;
    private final GameProfile user;
    private final LevelStorageSource levelSource;
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ItemRenderer itemRenderer;
    private final ModelManager modelManager = new ModelManager();
    private final SkinManager skinManager = new SkinManager();
    private final BlockColors blockColors = new BlockColors();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    private IntegratedServer singleplayerServer;
    private Overlay overlay;
    private boolean pause;
    private volatile boolean running = true;

    /** Made once, on the thread that then runs the client's ticks, for the given local user; resources are read from the classpath's assets; the window has the given size in pixels. */
    public Minecraft(Path gameDirectory, GameProfile user, int windowWidth, int windowHeight) {
        instance = this;
        com.mojang.blaze3d.systems.RenderSystem.initRenderThread();
        this.gameDirectory = gameDirectory;
        this.user = user;
        this.levelSource = new LevelStorageSource(gameDirectory.resolve("saves"));
        this.resourceManager = new ResourceManager.ClasspathResourceManager(Minecraft.class.getClassLoader(), "assets");
        this.window = new Window(windowWidth, windowHeight);
        this.mainRenderTarget = new RenderTarget(windowWidth, windowHeight);
        this.options = new Options(this, gameDirectory);
        this.font = new Font();
        this.gui = new Gui(this);
        this.levelRenderer = new LevelRenderer(this);
        this.particleEngine = new ParticleEngine();
        this.mouseHandler = new MouseHandler(this);
        this.keyboardHandler = new KeyboardHandler(this);
        this.entityRenderDispatcher = new EntityRenderDispatcher(this);
        this.blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(this);
        this.itemRenderer = new ItemRenderer(new BlockEntityWithoutLevelRenderer(blockEntityRenderDispatcher, entityModels));
        this.gameRenderer = new GameRenderer(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** One client tick (inside NeoForge's ClientTickEvent.Pre/Post): queued tasks run, the pause state follows the screen, gui, sounds, camera, input and screen tick. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        runAllTasks();
        // Only a pause screen with a singleplayer server pauses in this stub, unlike Minecraft,
        // where a pausing overlay also pauses and a server opened to LAN never pauses.
        pause = singleplayerServer != null && screen != null && screen.isPauseScreen();
        timer.advanceTime(System.currentTimeMillis(), pause);
        gui.tick(pause);
        soundManager.tick(pause);
        gameRenderer.tick();
        if (screen == null && player != null && gameMode != null) handleKeybinds();
        if (level != null && !pause) level.tick();
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One frame (inside NeoForge's RenderFrameEvent.Pre/Post): the mouse turns the player, then the level, the HUD layers and the open screen run; nothing is drawn. */
    public void renderFrame() {
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(timer));
        mouseHandler.turnPlayer(System.nanoTime() / 1.0E9);
        if (level != null) gameRenderer.renderLevel(timer);
        GuiGraphics graphics = new GuiGraphics(this, renderBuffers.bufferSource());
        if (level != null && !options.hideGui) gui.render(graphics, timer);
        if (screen != null) {
            int mouseX = (int) (mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
            int mouseY = (int) (mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
            float partial = timer.getGameTimeDeltaPartialTick(false);
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, graphics, mouseX, mouseY, partial)).isCanceled()) {
                screen.render(graphics, mouseX, mouseY, partial);
                NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, partial));
            }
        }
        graphics.flush();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(timer));
    }

    /**
     * Client start-up for the loaded mods: posts NeoForge's client registration events on the mod bus and takes in what
     * they register (key mappings, menu screens, entity and block entity renderers, HUD layers, dimension effects, extra
     * models, shaders, reload listeners), then makes the renderers and lets mods add their render layers.
     */
    public void registerModContent(IEventBus modBus) {
        List<KeyMapping> keys = new ArrayList<>(List.of(options.keyMappings));
        modBus.post(new RegisterKeyMappingsEvent(keys));
        options.keyMappings = keys.toArray(KeyMapping[]::new);
        options.load();
        RegisterMenuScreensEvent menus = modBus.post(new RegisterMenuScreensEvent());
        MenuScreens.registerAll(menus.getScreens());
        EntityRenderersEvent.RegisterRenderers renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        EntityRenderers.registerAll(renderers.getEntityRenderers());
        BlockEntityRenderers.registerAll(renderers.getBlockEntityRenderers());
        RegisterGuiLayersEvent layers = modBus.post(new RegisterGuiLayersEvent(gui.vanillaLayers()));
        gui.setLayers(layers.getLayers());
        modBus.post(new RegisterDimensionSpecialEffectsEvent(DimensionSpecialEffects.EFFECTS));
        Set<ModelResourceLocation> models = new LinkedHashSet<>();
        modBus.post(new ModelEvent.RegisterAdditional(models));
        modelManager.registerAdditional(models);
        List<Pair<ShaderInstance, Consumer<ShaderInstance>>> shaders = new ArrayList<>();
        modBus.post(new RegisterShadersEvent(resourceManager, shaders));
        for (Pair<ShaderInstance, Consumer<ShaderInstance>> shader : shaders) shader.getSecond().accept(shader.getFirst());
        reloadListeners.addAll(modBus.post(new RegisterClientReloadListenersEvent()).getListeners());
        reloadResourcePacks().join();
        modBus.post(new EntityRenderersEvent.AddLayers(entityRenderDispatcher.getRenderers(), entityRenderDispatcher.getSkinMap(),
                entityRenderDispatcher.context()));
    }

    /** The attack and use keys' clicks act on what the crosshair picked (while an item is in use they are dropped); the attack key let go stops a breaking. */
    private void handleKeybinds() {
        // While an item is in use this stub only drops the clicks, unlike Minecraft, which also
        // stops using the item once the use key is let go. A held use key does not repeat the use
        // here, and the pick-block key is not handled.
        if (player.isUsingItem()) {
            while (options.keyAttack.consumeClick()) { }
            while (options.keyUse.consumeClick()) { }
        } else {
            while (options.keyAttack.consumeClick()) startAttack();
            while (options.keyUse.consumeClick()) startUseItem();
        }
        // Holding the attack key does not keep breaking the block in this stub, unlike Minecraft,
        // which goes on with the breaking each tick while the key is held and the crosshair stays
        // on a block.
        if (!options.keyAttack.isDown()) gameMode.stopDestroyBlock();
    }

    /** NeoForge's InteractionKeyMappingTriggered first (cancelled: nothing but the swing); then the entity looked at is attacked, or the block's breaking starts. */
    private void startAttack() {
        // Every attack click acts in this stub, unlike Minecraft, which ignores clicks during a
        // cooldown after a missed swing. When nothing is picked, Minecraft also logs an error.
        if (hitResult == null) return;
        var click = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered(
                0, options.keyAttack, net.minecraft.world.InteractionHand.MAIN_HAND, true, false));
        if (!click.isCanceled()) {
            if (hitResult instanceof net.minecraft.world.phys.EntityHitResult hit) gameMode.attack(player, hit.getEntity());
            else if (hitResult instanceof net.minecraft.world.phys.BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                    && !level.getBlockState(hit.getBlockPos()).isAir()) gameMode.startDestroyBlock(hit.getBlockPos(), hit.getDirection());
            else player.resetAttackStrengthTicker();
        }
        if (click.shouldSwingHand()) player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
    }

    /**
     * For each hand in turn (NeoForge's InteractionKeyMappingTriggered first): the entity looked at is used (at the point,
     * then as a whole), or the block face looked at; else the held item in the air. The first use that takes the action ends it.
     */
    private void startUseItem() {
        // This stub sets no delay before the next use and does not check whether the player's
        // hands are busy, unlike Minecraft, which waits four ticks between uses and skips the use
        // while the hands are busy.
        if (gameMode.isDestroying()) return;
        for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
            var click = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered(1, options.keyUse, hand, false, true));
            if (click.isCanceled()) {
                if (click.shouldSwingHand()) player.swing(hand);
                return;
            }
            net.minecraft.world.InteractionResult result = net.minecraft.world.InteractionResult.PASS;
            if (hitResult instanceof net.minecraft.world.phys.EntityHitResult hit) {
                result = gameMode.interactAt(player, hit.getEntity(), hit, hand);
                if (!result.consumesAction()) result = gameMode.interact(player, hit.getEntity(), hand);
            } else if (hitResult instanceof net.minecraft.world.phys.BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                result = gameMode.useItemOn(player, hand, hit);
                if (result == net.minecraft.world.InteractionResult.FAIL) return;
            }
            if (!result.consumesAction() && !player.getItemInHand(hand).isEmpty()) result = gameMode.useItem(player, hand);
            if (result.consumesAction()) {
                if (result.shouldSwing() && click.shouldSwingHand()) player.swing(hand);
                return;
            }
        }
    }

    private void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Shows a screen (null closes the open one): the old screen is told it was removed, the new one is sized and built. */
    public void setScreen(Screen next) {
        if (screen != null && next != screen) screen.removed();
        // Null here always just closes the screen, unlike Minecraft, which opens the title screen
        // when there is no level and the death screen when the player is dead. NeoForge's
        // ScreenEvent.Opening and ScreenEvent.Closing are not posted in this stub.
        screen = next;
        if (next != null) {
            mouseHandler.releaseMouse();
            KeyMapping.releaseAll();
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        } else {
            mouseHandler.grabMouse();
        }
    }

    /** Whether an entity is drawn with the glowing outline. */
    public boolean shouldEntityAppearGlowing(Entity entity) {
        // Only the entity's own glowing counts in this stub, unlike Minecraft, which also outlines
        // players while a spectator holds the spectator outlines key.
        return entity.isCurrentlyGlowing();
    }

    public boolean isPaused() {
        return pause;
    }

    public Entity getCameraEntity() {
        // This is always the local player in this stub, unlike Minecraft, which returns a camera
        // entity that can be switched, for example while spectating.
        return player;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(IntegratedServer server) {
        this.singleplayerServer = server;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    /** Starts the world saved under saves/<levelName> on an integrated server and joins it as the given player. */
    public void doWorldLoad(String levelName, GameProfile profile) {
        singleplayerServer = new IntegratedServer(this, levelSource.getBaseDir().resolve(levelName), levelName);
        joinSingleplayerServer(profile);
    }

    /**
     * Joins the singleplayer server as the given player: the two ends of a connection are linked in memory, the client
     * gets its level, player and game mode, the payload channel is linked (so payloads sent at login arrive), then the
     * server places its player and NeoForge hears the client logged in.
     */
    public void joinSingleplayerServer(GameProfile profile) {
        IntegratedServer server = singleplayerServer;
        Connection clientSide = new Connection(PacketFlow.CLIENTBOUND);
        Connection serverSide = new Connection(PacketFlow.SERVERBOUND);
        Connection.link(clientSide, serverSide);
        ClientPacketListener listener = new ClientPacketListener(this, clientSide, profile);
        clientSide.setListener(listener);
        ServerPlayer serverPlayer = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        ServerLevel at = serverPlayer.serverLevel();
        level = new ClientLevel(listener, at.dimension(), at.dimensionType(), at.registryAccess(), at.getGameRules());
        gameMode = new MultiPlayerGameMode(this, listener);
        player = new LocalPlayer(this, level, listener);
        player.setId(serverPlayer.getId());
        NetworkRegistry.connect(new NetworkRegistry.ClientLink(serverPlayer, server, player, this, at.registryAccess()));
        server.getPlayerList().placeNewPlayer(serverSide, serverPlayer, CommonListenerCookie.createInitial(profile, false));
        player.moveTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
        level.addEntity(player);
        setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(gameMode, player, clientSide));
    }

    /** Makes the renderers again from what is registered and runs every reload listener against the resources. */
    public CompletableFuture<Void> reloadResourcePacks() {
        entityRenderDispatcher.reload();
        blockEntityRenderDispatcher.reload();
        CompletableFuture<?>[] reloads = reloadListeners.stream()
                .map(listener -> listener.reload(CompletableFuture::completedFuture, resourceManager, InactiveProfiler.INSTANCE,
                        InactiveProfiler.INSTANCE, Runnable::run, this::execute))
                .toArray(CompletableFuture[]::new);
        return CompletableFuture.allOf(reloads);
    }

    /** The saves folder, <gameDir>/saves. */
    public LevelStorageSource getLevelSource() {
        return levelSource;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this);
    }

    /** Leaves the world: the level and player are dropped and the given screen shown. */
    public void disconnect(Screen next) {
        // The integrated server is neither stopped nor cleared in this stub, unlike Minecraft,
        // which halts it when leaving a singleplayer world.
        if (player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(gameMode, player, player.connection.getConnection()));
        level = null;
        player = null;
        gameMode = null;
        hitResult = null;
        setScreen(next);
    }

    public void stop() {
        running = false;
    }

    public boolean showOnlyReducedInfo() {
        // Only the option counts in this stub, unlike Minecraft, which also reduces the debug info
        // when the player has the reduced debug info flag.
        return options.reducedDebugInfo().get();
    }

    public GameProfile getGameProfile() {
        return user;
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        return textureManager.getAtlas(atlas)::getSprite;
    }
}
