/*
 * Lets an outside driver control a running game client with JSON: call() maps an action name and
 * its JSON arguments to client operations, world and multiplayer setup, or probes run on the
 * integrated server through serverCall, and returns plain maps and lists. tick() has to be called
 * once per client tick: it advances the tick counter, keeps or releases simulated key presses
 * recorded in held, and runs due sequence steps back through call(). frame() writes the
 * screenshots that capture queued. chat() and sound() fill bounded buffers that status and audio
 * read back. The sound buffers are guarded by the object's monitor; the other state is not.
 */
package dev.arcana.dev.control;

import com.google.gson.JsonObject;

import dev.arcana.animation.api.AnimationDefinition;
import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.api.PlaybackHandle;
import dev.arcana.animation.pal.BoneTransformService;
import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.dev.photon.PhotonDevTools;
import dev.arcana.magic.airwalk.AirWalk;
import dev.arcana.magic.airwalk.client.AirWalkClient;
import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.client.ArtsClient;
import dev.arcana.magic.arts.client.newspells.ConcordAvatar;
import dev.arcana.magic.blockblow.BlockBlow;
import dev.arcana.magic.blockblow.client.BlockBlowClient;
import dev.arcana.magic.cosmic.CosmicSpells;
import dev.arcana.magic.cosmic.client.CosmicClient;
import dev.arcana.magic.earthmovement.EarthMovement;
import dev.arcana.magic.eyes.DemonEyeExpansionChecks;
import dev.arcana.magic.eyes.EyeService;
import dev.arcana.magic.eyes.HeavenEyeChecks;
import dev.arcana.magic.eyes.HeavenEyeExpansionChecks;
import dev.arcana.magic.eyes.client.EyeClient;
import dev.arcana.magic.fountain.client.FountainClient;
import dev.arcana.magic.greenwork.GreenworkSpells;
import dev.arcana.magic.greenwork.client.GreenworkClient;
import dev.arcana.magic.king.RuptureSummons;
import dev.arcana.magic.liftground.LiftGround;
import dev.arcana.magic.localenchanter.LocalEnchanter;
import dev.arcana.magic.mixin.DevMouseScrollAccessor;
import dev.arcana.magic.playersummon.PlayerSummoning;
import dev.arcana.magic.pressure.PressureSpells;
import dev.arcana.magic.pressure.client.PressureClient;
import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.prison.PrisonPackets;
import dev.arcana.magic.prison.PrisonProbe;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.radiation.RadiationSpells;
import dev.arcana.magic.radiation.client.RadiationClient;
import dev.arcana.magic.rebirth.Rebirth;
import dev.arcana.magic.rebirth.genesis.Genesis;
import dev.arcana.magic.rifttravel.RiftTravel;
import dev.arcana.magic.scouter.ScouterService;
import dev.arcana.magic.scouter.client.ScouterClient;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MobSoul;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.shield.ShieldLayers;
import dev.arcana.magic.telekinesis.Telekinesis;
import dev.arcana.magic.thunderstorm.ThunderStorm;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.magic.utility.UtilitySpells;
import dev.arcana.magic.utility.client.FarsightClient;
import dev.arcana.magic.utility.client.UtilityClient;
import dev.arcana.magic.wizard.client.WizardArmorClient;
import dev.arcana.magic.worldutility.WorldUtilitySpells;
import dev.arcana.magic.worldutility.client.WorldUtilityClient;
import dev.arcana.magic.worldutility.client.WorldUtilitySkyClient;
import dev.arcana.race.RacePackets;
import dev.arcana.vfx.photon.PhotonVFXService;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.ToggleKeyMapping;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.client.ClientCommandHandler;

/**
 * Holds per-client state: simulated key holds, a queued step sequence, pending and finished
 * screenshots, recent chat and sounds, live animation probes, and the loopback port opened by
 * host.
 */
public final class GameControls {
    /**
     * Taken once at construction; every operation goes through this client instance.
     */
    private final Minecraft client=Minecraft.getInstance();
    /**
     * captures is root/.tools/game-captures, where frame() writes PNG files; actions starting with
     * "photon/" are handed to photon.
     */
    private final Path root; private final Path captures; private final PhotonDevTools photon;
    /**
     * Keys pressed by input(), each with the tick until which tick() keeps it held; tick() drops
     * an entry once it is released or left toggled.
     */
    private final Map<KeyMapping,HeldInput> held=new HashMap<>();
    /**
     * Last 80 chat lines fed through chat(), in arrival order, reported by status.
     */
    private final ArrayDeque<String> chat=new ArrayDeque<>();
    /**
     * Up to 128 arcana or warden sonic sound events, guarded by the object's monitor together with
     * stepSounds.
     */
    private final ArrayDeque<Map<String,Object>> sounds=new ArrayDeque<>();
    /**
     * Capture names queued by capture() and drained by frame(); capture() allows at most 8
     * waiting.
     */
    private final ArrayDeque<String> pendingCaptures=new ArrayDeque<>();
    /**
     * Results of written or failed screenshots, trimmed to the newest 128; a new sequence does not
     * clear it.
     */
    private final List<Map<String,Object>> captureResults=new ArrayList<>();
    /**
     * Steps still waiting to run, sorted by the tick they are due.
     */
    private final List<Step> steps=new ArrayList<>();
    /**
     * Playback handles started by animation/play, keyed by instance id so animation/stop can find
     * them.
     */
    private final Map<UUID,PlaybackHandle> animationProbes=new HashMap<>();
    /**
     * One entry per executed step of the current sequence; sequence() clears it when a new one
     * starts.
     */
    private final List<Map<String,Object>> stepResults=new ArrayList<>();
    /**
     * tick counts calls to tick(), so all step, hold and sound ticks are on this counter; sequence
     * is the id of the last sequence started; multiplayerPort is 0 until host opens a listener.
     */
    private long tick; private String sequence=""; private int multiplayerPort;
    /**
     * Throws if the capture directory cannot be created or its real path lies outside root.
     */
    public GameControls(Path root) throws Exception {
        this.root=root; photon=new PhotonDevTools(root); captures=root.resolve(".tools/game-captures");
        // toRealPath follows symbolic links, so a link placed at .tools or game-captures that
        // points elsewhere fails the startsWith check and construction is refused.
        Files.createDirectories(captures); if (!captures.toRealPath().startsWith(root)) throw new IllegalStateException("Capture directory escapes workspace");
        // Keeps the game running while its window is not focused, so scripted input still
        // advances.
        client.options.pauseOnLostFocus=false;
    }
    /**
     * Dispatches one operation by name and returns its result; unknown names throw
     * IllegalArgumentException. The same method also runs sequence steps from tick().
     */
    public Object call(String action, JsonObject args) throws Exception {
        // "photon/" is seven characters, so "photon/x" reaches photon as "x".
        if (action.startsWith("photon/")) return photon.call(action.substring(7),args);
        return switch(action) {
            case "status" -> status();
            // With steps:true returns footstep sounds (ids ending in ".step"), otherwise the
            // filtered arcana and warden sound log.
            case "audio" -> args.has("steps")&&args.get("steps").getAsBoolean()?stepSnapshot():soundSnapshot();
            case "worlds" -> worlds();
            case "world/create" -> create(args);
            case "world/open" -> open(args);
            case "multiplayer/host" -> host(args);
            case "multiplayer/join" -> join(args);
            case "command" -> command(args);
            case "chat" -> {
                // The message must be non-blank, at most 256 characters, a single line and not
                // start with "/"; commands go through the command action instead.
                requirePlayer(); var message=string(args,"message");
                if (message.isBlank()||message.length()>256||message.contains("\n")||message.startsWith("/")) throw new IllegalArgumentException("Expected one plain chat message");
                client.player.connection.sendChat(message); yield Map.of("sent",true);
            }
            case "ui/inspect" -> GameUiControls.inspect();
            case "ui/click" -> GameUiControls.click(args);
            case "ui/text" -> GameUiControls.text(args);
            case "ui/key" -> GameUiControls.key(args);
            // Only queues the reload, so the reply comes before the packs have been reloaded.
            case "resources/reload" -> { client.reloadResourcePacks(); yield Map.of("queued",true); }
            // Toggles the debug screen and reports the state read right after the toggle.
            case "debug/overlay" -> { client.getDebugOverlay().toggleOverlay(); yield Map.of("shown",client.getDebugOverlay().showDebugScreen(),"reduced",client.showOnlyReducedInfo()); }
            case "magic/request" -> GameUiControls.request(args);
            // The action name must match a RacePackets.Action constant exactly, or valueOf throws;
            // target defaults to an empty string and enabled to false.
            case "race/request" -> { requirePlayer(); net.neoforged.neoforge.network.PacketDistributor.sendToServer(new RacePackets.Request(RacePackets.Action.valueOf(string(args,"action")),args.has("target")?string(args,"target"):"",args.has("enabled")&&args.get("enabled").getAsBoolean())); yield Map.of("sent",true); }
            // session and target must be valid UUID strings and page an integer from 0 to
            // 1,000,000.
            case "prison/request" -> { requirePlayer(); net.neoforged.neoforge.network.PacketDistributor.sendToServer(new PrisonPackets.Request(string(args,"action"),UUID.fromString(string(args,"session")),integer(args,"page",0,1_000_000),UUID.fromString(string(args,"target")))); yield Map.of("sent",true); }
            case "entities" -> entities();
            case "animation/play" -> animationPlay(args);
            // Uses the given entity id, or the local player when none is given; an id whose entity
            // is not loaded yields null and falls through to the error below.
            case "animation/bone" -> { requirePlayer(); var e=args.has("entityId")?client.level.getEntity(integer(args,"entityId",0,Integer.MAX_VALUE)):client.player;
                // Reports the latest sampled transform of the named bone, or available:false when
                // there is no sample yet; position, orientation (x, y, z, w quaternion) and scale
                // come back as number lists.
                if (e instanceof LivingEntity l){var sample=BoneTransformService.INSTANCE.latest(l,string(args,"bone"));if(sample.isEmpty())yield Map.of("available",false);var t=sample.get();var q=t.orientation();var s=t.scale();yield Map.of("available",true,"position",List.of(t.position().x,t.position().y,t.position().z),"orientation",List.of(q.x,q.y,q.z,q.w),"scale",List.of(s.x,s.y,s.z),"frame",t.frame(),"firstPerson",t.firstPerson());} throw new IllegalArgumentException("Choose a loaded living entity"); }
            // The probe is removed from the map either way; stopped is true only when the handle
            // was known and the service reported a stop.
            case "animation/stop" -> { var h=animationProbes.remove(UUID.fromString(string(args,"handle"))); yield Map.of("stopped",h!=null&&PalAnimationService.INSTANCE.stop(h)); }
            // Lists every registered key mapping with its name, category, saved key string and
            // current down state; these names are what input takes as key.
            case "controls" -> Arrays.stream(client.options.keyMappings).map(k->Map.of("id",k.getName(),"category",k.getCategory(),"key",k.saveString(),"down",k.isDown())).toList();
            case "input" -> input(args);
            case "scroll" -> {
                // amount is required and is in scroll steps; fractional values are passed through.
                requirePlayer(); var amount=args.get("amount").getAsDouble();
                if(!Double.isFinite(amount)||Math.abs(amount)>64)throw new IllegalArgumentException("Scroll must be finite and within 64 steps");
                ((DevMouseScrollAccessor)client.mouseHandler).arcana$scroll(client.getWindow().getWindow(),0D,amount);
                yield Map.of("scrolled",amount);
            }
            case "look" -> look(args);
            // Closes any open screen; releaseCursor:true also frees the mouse from the game
            // window.
            case "resume" -> { requirePlayer(); client.setScreen(null); if(args.has("releaseCursor")&&args.get("releaseCursor").getAsBoolean())client.mouseHandler.releaseMouse(); yield Map.of("resumed",true); }
            case "capture" -> capture(args);
            case "sequence" -> sequence(args);
            // remaining counts steps not yet run; the lists are copies, so the caller cannot alter
            // the live logs.
            case "sequence/status" -> Map.of("id",sequence,"remaining",steps.size(),"steps",List.copyOf(stepResults),"captures",List.copyOf(captureResults));
            // Each server probe looks up the server-side player with the client player's UUID
            // inside serverCall, so it only works on the integrated server with that player
            // online.
            case "server/rank_splitter_check" -> serverCall(() -> RankSplitterProbe.run(client.getSingleplayerServer().getPlayerList().getPlayer(client.player.getUUID())));
            case "server/rank_advancements_check" -> serverCall(() -> RankSplitterProbe.rankAdvancements(client.getSingleplayerServer().getPlayerList().getPlayer(client.player.getUUID())));
            case "server/titles_check" -> serverCall(() -> TitleProbe.run(client.getSingleplayerServer().getPlayerList().getPlayer(client.player.getUUID())));
            case "server/heaven_eyes_check" -> serverCall(() -> HeavenEyeChecks.run(client.getSingleplayerServer().getPlayerList().getPlayer(client.player.getUUID())));
            case "server/heaven_eye_expansion_check" -> serverCall(() -> HeavenEyeExpansionChecks.run(client.getSingleplayerServer().getPlayerList().getPlayer(client.player.getUUID())));
            // Only schedules the check on the server thread and returns at once; its outcome is
            // read later with server/demon_eye_expansion_result.
            case "server/demon_eye_expansion_check" -> { requirePlayer();IntegratedServer s=client.getSingleplayerServer();var id=client.player.getUUID();if(s==null)throw new IllegalStateException("Use the isolated integrated test server.");s.execute(()->DemonEyeExpansionChecks.start(s.getPlayerList().getPlayer(id)));yield Map.of("started",true);}
            case "server/demon_eye_expansion_result" -> DemonEyeExpansionChecks.latest();
            // Defaults: add is true unless given as false, the offset is (0, 0, 6) and reserve is
            // 20,000.
            case "server/gravity_owner" -> serverCall(() -> DemonEyeExpansionChecks.gravityOwner(client.getSingleplayerServer().getPlayerList().getPlayer(client.player.getUUID()),!args.has("add")||args.get("add").getAsBoolean(),new net.minecraft.world.phys.Vec3(args.has("dx")?args.get("dx").getAsDouble():0,args.has("dy")?args.get("dy").getAsDouble():0,args.has("dz")?args.get("dz").getAsDouble():6),args.has("reserve")?args.get("reserve").getAsInt():20_000));
            case "server/foresight_setup" -> serverCall(() -> HeavenEyeExpansionChecks.setup(client.getSingleplayerServer().getPlayerList().getPlayer(client.player.getUUID())));
            case "server/foresight_hit" -> serverCall(() -> HeavenEyeExpansionChecks.hit(client.getSingleplayerServer().getPlayerList().getPlayer(client.player.getUUID()),args.has("arrow")&&args.get("arrow").getAsBoolean()));
            case "server/heaven_eye_drops_check" -> serverCall(() -> HeavenEyeChecks.drops(client.getSingleplayerServer().getPlayerList().getPlayer(client.player.getUUID())));
            case "server/heaven_eye_altar" -> serverCall(() -> HeavenEyeChecks.altar(client.getSingleplayerServer().getPlayerList().getPlayer(client.player.getUUID()),args.has("demon")&&args.get("demon").getAsBoolean()));
            case "server/state" -> serverCall(this::serverState);
            // Defaults to wall 0 and an amount of 50.
            case "server/shield_wall_hit" -> serverCall(() -> ShieldLayers.debugHit(client.getSingleplayerServer().getPlayerList().getPlayer(client.player.getUUID()), args.has("wall")?args.get("wall").getAsInt():0, args.has("amount")?args.get("amount").getAsDouble():50));
            case "server/shield_layers" -> serverCall(() -> { var p=client.getSingleplayerServer().getPlayerList().getPlayer(client.player.getUUID()); return Map.of("walls",ShieldLayers.debug(p),"regen",ShieldLayers.regenFactor(p),"veiled",ShieldLayers.veiled(p)); });
            // keeper and target are read as raw strings and passed on unchanged.
            case "server/prison_capture" -> serverCall(() -> PrisonProbe.capture(client.getSingleplayerServer(), args.get("keeper").getAsString(), args.get("target").getAsString()));
            case "server/prison_info" -> serverCall(() -> PrisonProbe.info(client.getSingleplayerServer(), args.get("player").getAsString()));
            case "server/blocks" -> serverCall(() -> serverBlocks(args));
            case "server/mob_catalog" -> serverCall(() -> dev.arcana.magic.data.MobExistence.INSTANCE.catalog());
            case "server/command" -> serverCommand(args);
            // Releases held keys and clears the sequence before leaving the world, see disconnect.
            case "disconnect" -> { disconnect(); yield Map.of("savedAndDisconnected",true); }
            // Disconnects first, then asks the client to stop.
            case "quit" -> { disconnect(); client.stop(); yield Map.of("quitting",true); }
            default -> throw new IllegalArgumentException("Unknown game operation: "+action);
        };
    }
    /**
     * Runs once per client tick. Held keys are refreshed or released first, then every step whose
     * tick has come is run through call(), so a step sees the keys as of this tick.
     */
    public void tick() {
        tick++;
        // The iterator is used so entries can be removed while walking the map.
        for (var i=held.entrySet().iterator(); i.hasNext();) {
            // Opening any screen or losing the player counts as an interruption and ends the hold
            // at once.
            var item=i.next(); boolean interrupted=client.player==null||client.screen!=null;
            // Toggle mappings are not pressed again, because setDown(true) on a toggle-mode
            // mapping would flip it. Example: press at tick 100 gives until 103, so ticks 101 and
            // 102 keep the key down and tick 103 releases it.
            if (tick<item.getValue().until()&&!interrupted) { if (!(item.getKey() instanceof ToggleKeyMapping))item.getKey().setDown(true); }
            else { if(interrupted||item.getValue().forceRelease()||!(item.getKey() instanceof ToggleKeyMapping))releaseKey(item.getKey()); i.remove(); }
        }
        while (!steps.isEmpty()&&steps.getFirst().at()<=tick) {
            // Steps are sorted by tick, so only the head needs checking; several due steps run in
            // the same tick in their sorted order.
            var step=steps.removeFirst();
            // Map.of takes no null values, so an action whose result is null would throw here.
            try { stepResults.add(Map.of("tick",tick,"action",step.action(),"success",true,"result",call(step.action(),step.args()))); }
            catch (Exception failure) { stepResults.add(Map.of("tick",tick,"action",step.action(),"success",false,"error",failure.toString())); steps.clear(); release(); }
        }
    }
    /**
     * Writes every queued screenshot from the main render target and records the outcome; a failed
     * write is recorded as an error and the loop goes on.
     */
    public void frame() {
        while (!pendingCaptures.isEmpty()) {
            var name=pendingCaptures.removeFirst();var file=captures.resolve(name+".png");
            // An existing symbolic link at the target name is refused instead of being written
            // through.
            if(Files.isSymbolicLink(file)){captureResults.add(Map.of("file",file.toString(),"error","Capture must not be a symbolic link"));continue;}
            // The NativeImage is closed by try-with-resources after writing.
            try (var image=Screenshot.takeScreenshot(client.getMainRenderTarget())) {
                image.writeToFile(file);captureResults.add(Map.of("file",file.toString(),"tick",tick,"width",image.getWidth(),"height",image.getHeight()));
            } catch(Exception failure) { captureResults.add(Map.of("file",file.toString(),"error",failure.toString())); }
            while(captureResults.size()>128)captureResults.removeFirst();
        }
    }
    /**
     * Keeps only the newest 80 lines.
     */
    public void chat(String message){chat.addLast(message);while(chat.size()>80)chat.removeFirst();}
    /**
     * Synchronized with the two snapshot methods so readers see a consistent buffer.
     */
    public synchronized void sound(SoundInstance sound) {
        var id=sound.getLocation().toString();
        // Footstep sounds go to their own buffer of 64 with position instead of sample details,
        // and are not also logged below.
        if(id.endsWith(".step")){stepSounds.addLast(Map.of("event",id,"tick",tick,"x",sound.getX(),"y",sound.getY(),"z",sound.getZ()));while(stepSounds.size()>64)stepSounds.removeFirst();return;}
        // Other vanilla sounds are ignored; only the arcana namespace and warden sonic boom sounds
        // are kept.
        if(!id.startsWith("arcana:")&&!id.startsWith("minecraft:entity.warden.sonic"))return;
        // sample is the concrete sound file picked for this event, which can differ from the event
        // id.
        sounds.addLast(Map.of("event",id,"sample",sound.getSound().getLocation().toString(),"volume",sound.getVolume(),"pitch",sound.getPitch(),"tick",tick,"category",sound.getSource().getName()));
        while(sounds.size()>128)sounds.removeFirst();
    }
    /**
     * Declared here but initialized with the other fields before the constructor body runs, so
     * sound() can use it.
     */
    private final ArrayDeque<Map<String,Object>> stepSounds=new ArrayDeque<>();
    /**
     * Returns a copy taken under the lock, so the caller's list does not change as new sounds
     * arrive.
     */
    private synchronized Object soundSnapshot(){return List.copyOf(sounds);}
    private synchronized Object stepSnapshot(){return List.copyOf(stepSounds);}
    /**
     * Builds the client-side snapshot in a LinkedHashMap so keys keep this order in the output.
     */
    private Map<String,Object> status() {
        // concordAvatar is only added with a player present, since it is computed from the local
        // player.
        var data=new LinkedHashMap<String,Object>();data.put("tick",tick);data.put("animationInstances",PalAnimationService.INSTANCE.activeCount());data.put("vfxInstances",PhotonVFXService.INSTANCE.activeCount());data.put("worldUtility",WorldUtilityClient.debug());data.put("arts",ArtsClient.debug());if(client.player!=null)data.put("concordAvatar",ConcordAvatar.debug(client.player));data.put("worldUtilitySky",WorldUtilitySkyClient.debug());data.put("airWalk",AirWalkClient.debug());data.put("fountain",FountainClient.debug());data.put("radiationVisuals",RadiationClient.debug());data.put("greenworkVisuals",GreenworkClient.debug());data.put("pressureVisuals",PressureClient.debug());data.put("cosmicVisuals",CosmicClient.debug());data.put("utilityVisuals",UtilityClient.debug());data.put("farsight",FarsightClient.debug());data.put("blockBlowVisuals",BlockBlowClient.debug());data.put("scouter",ScouterClient.debug());data.put("eyes",EyeClient.debug());data.put("wizardArmor",WizardArmorClient.debug());data.put("inWorld",client.level!=null);
        // screen and overlay are simple class names, or an empty string when none is open.
        data.put("paused",client.isPaused());data.put("screen",client.screen==null?"":client.screen.getClass().getSimpleName());data.put("overlay",client.getOverlay()==null?"":client.getOverlay().getClass().getSimpleName());data.put("perspective",client.options.getCameraType().name());data.put("multiplayerPort",multiplayerPort);
        // worldName is empty when not in a singleplayer world, including while joined over the
        // network.
        data.put("worldName",client.getSingleplayerServer()==null?"":client.getSingleplayerServer().getWorldData().getLevelName());
        data.put("chat",List.copyOf(chat));data.put("actionBar",actionBar(client));
        // crosshairBlock is present only when the crosshair is on a block.
        if(client.hitResult instanceof BlockHitResult hit&&hit.getType()==net.minecraft.world.phys.HitResult.Type.BLOCK)data.put("crosshairBlock",List.of(hit.getBlockPos().getX(),hit.getBlockPos().getY(),hit.getBlockPos().getZ()));
        // Player fields, game time, vehicle UUID (empty when not riding) and eye position are
        // added only while a player exists.
        if(client.player!=null){var p=client.player;data.put("player",Map.of("uuid",p.getUUID().toString(),"position",List.of(p.getX(),p.getY(),p.getZ()),"yaw",p.getYRot(),"pitch",p.getXRot(),"health",p.getHealth(),"onGround",p.onGround()));data.put("gameTime",client.level.getGameTime());data.put("vehicle",p.getVehicle()==null?"":p.getVehicle().getUUID().toString());data.put("eye",List.of(p.getEyePosition().x,p.getEyePosition().y,p.getEyePosition().z));}
        return data;
    }
    private Object worlds() throws Exception {
        // Resolves the saves folder to its real path and lists only subfolders holding a regular
        // level.dat file, by folder name.
        var saves=client.getLevelSource().getBaseDir().toRealPath(); try(var list=Files.list(saves)){return list.filter(path->Files.isDirectory(path)&&Files.isRegularFile(path.resolve("level.dat"))).map(path->Map.of("id",path.getFileName().toString())).toList();}
    }
    /**
     * Creates a new creative, peaceful world with commands enabled and a fixed seed of 424242,
     * from the title screen only.
     */
    private Object create(JsonObject args) throws Exception {
        // The arcana_test_ prefix keeps automated worlds apart from other saves.
        requireTitle();String name=worldName(args);if(!name.startsWith("arcana_test_"))throw new IllegalArgumentException("New automated worlds must start with arcana_test_");
        // Refuses an existing folder so an existing save is never replaced.
        if(Files.exists(client.getLevelSource().getBaseDir().resolve(name)))throw new IllegalStateException("World already exists; use world/open");
        // terrain:"normal" picks the normal preset with structures; anything else gives a flat
        // world without structures.
        var rules=new GameRules();var settings=new LevelSettings(name,GameType.CREATIVE,false,Difficulty.PEACEFUL,true,rules,WorldDataConfiguration.DEFAULT);var normal=args.has("terrain")&&args.get("terrain").getAsString().equals("normal");
        // The world loads over the next ticks; the returned map only says loading has started.
        client.createWorldOpenFlows().createFreshLevel(name,settings,new WorldOptions(424242L,normal,false),registries->registries.registryOrThrow(Registries.WORLD_PRESET).getOrThrow(normal?WorldPresets.NORMAL:WorldPresets.FLAT).createWorldDimensions(),new TitleScreen());
        return Map.of("loading",name);
    }
    /**
     * Opens an existing save by folder name, only from the title screen.
     */
    private Object open(JsonObject args) throws Exception {
        // toRealPath throws if the folder does not exist, and resolves links before the
        // containment check below.
        requireTitle();var name=worldName(args);var saves=client.getLevelSource().getBaseDir().toRealPath();var world=saves.resolve(name).toRealPath();
        // Both the saves folder and the world are real paths here, so a linked folder that leads
        // outside saves is refused.
        if(!world.startsWith(saves)||!Files.isRegularFile(world.resolve("level.dat")))throw new IllegalArgumentException("World is not in this client's saves directory");
        // The callback sends the client back to the title screen.
        client.createWorldOpenFlows().openWorld(name,()->client.setScreen(new TitleScreen()));return Map.of("loading",name);
    }
    /**
     * Runs a command as the client player: client-side commands are handled locally, the rest are
     * sent to the server.
     */
    private Object command(JsonObject args){
        // One leading slash is stripped; the rest must be non-blank, at most 2048 characters and a
        // single line.
        requirePlayer();var command=string(args,"command");if(command.startsWith("/"))command=command.substring(1);if(command.isBlank()||command.length()>2048||command.contains("\n"))throw new IllegalArgumentException("Invalid game command");
        // clientCommand reports whether the client command handler took the command; if it did,
        // nothing is sent.
        boolean local=ClientCommandHandler.runCommand(command);if(!local)client.player.connection.sendCommand(command);return Map.of("dispatched",true,"clientCommand",local);
    }
    /**
     * Lists living entities whose boxes meet the player's box grown by 64 blocks each way, with
     * registry ids for type and for main-hand and chest items.
     */
    private Object entities(){requirePlayer();return client.level.getEntitiesOfClass(LivingEntity.class,client.player.getBoundingBox().inflate(64)).stream().map(e->Map.of("entityId",e.getId(),"uuid",e.getUUID().toString(),"name",e.getName().getString(),"type",net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString(),"palCompatible",PalAnimationService.INSTANCE.supports(e),"customName",e.hasCustomName(),"nameVisible",e.isCustomNameVisible(),"mainhand",net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(e.getMainHandItem().getItem()).toString(),"chest",net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(e.getItemBySlot(EquipmentSlot.CHEST).getItem()).toString())).toList();}
    /**
     * Starts an animation on a loaded living entity, the player by default, and remembers its
     * handle.
     */
    private Object animationPlay(JsonObject args) {
        requirePlayer(); var entity=args.has("entityId")?client.level.getEntity(integer(args,"entityId",0,Integer.MAX_VALUE)):client.player;
        if(!(entity instanceof LivingEntity living))throw new IllegalArgumentException("Choose a loaded living entity");
        PalAnimationService service=PalAnimationService.INSTANCE; String id=string(args,"animationId");
        // An unknown animation id is registered as a shared definition before playing, so any id
        // can be tried.
        if(service.definitions().stream().noneMatch(definition->definition.id().equals(id)))service.register(AnimationDefinition.shared(id));
        // Probes whose playback has ended are pruned first, so only live ones count toward the
        // limit of 128.
        animationProbes.values().removeIf(probe->!service.isPlaying(probe));
        if(animationProbes.size()>=128)throw new IllegalStateException("Stop existing animation probes first");
        // speed defaults to 1, loop and mirrored to false.
        var options=AnimationOptions.builder().speed(args.has("speed")?args.get("speed").getAsFloat():1f).loop(args.has("loop")&&args.get("loop").getAsBoolean()).mirrored(args.has("mirrored")&&args.get("mirrored").getAsBoolean()).build();
        // The handle is stored under its instance id, the string animation/stop takes back.
        var handle=service.play(living,id,options); animationProbes.put(handle.instanceId(),handle);
        return Map.of("handle",handle.instanceId().toString(),"entityId",living.getId(),"animationId",id);
    }
    private Object host(JsonObject args) throws Exception {
        // The port must be an integer from 1024 to 65535 and is checked before the server thread
        // is involved.
        int requested=integer(args,"port",1024,65535);if(multiplayerPort!=0)throw new IllegalStateException("A test listener is already open");
        return serverCall(() -> {
            // multiplayerPort is set on the server thread only after the listener started, so a
            // failed bind leaves it at 0 for a retry.
            var server=client.getSingleplayerServer();server.getConnection().startTcpServerListener(InetAddress.getByName("127.0.0.1"),requested);server.setUsesAuthentication(false);multiplayerPort=requested;
            return Map.of("address","127.0.0.1:"+requested,"loopbackOnly",true);
        });
    }
    /**
     * Connects to a listener on this machine at the given port, from the title screen only; the
     * connection proceeds in the background.
     */
    private Object join(JsonObject args){requireTitle();int port=integer(args,"port",1024,65535);var address="127.0.0.1:"+port;ConnectScreen.startConnecting(new TitleScreen(),client,ServerAddress.parseString(address),new ServerData("Arcana local test",address,ServerData.Type.OTHER),false,null);return Map.of("connecting",address);}
    /**
     * Simulates a key mapping by its registered name, in press, hold or release mode; unbound
     * mappings are refused since no key could be clicked.
     */
    private Object input(JsonObject args){
        requirePlayer();var name=string(args,"key");var key=Arrays.stream(client.options.keyMappings).filter(k->k.getName().equals(name)).findFirst().orElseThrow(()->new IllegalArgumentException("Unknown registered key binding: "+name));if(key.isUnbound())throw new IllegalArgumentException("This control is unbound; assign it a key before pressing it");
        var mode=args.has("mode")?string(args,"mode"):"press";
        switch(mode){
            // press marks the key down and counts one click, then lets tick() release it after
            // three ticks; forceRelease is false, so a toggle mapping stays toggled.
            case "press"->{key.setDown(true);KeyMapping.click(key.getKey());held.put(key,new HeldInput(tick+3,false));}
            // hold keeps the key down for 1 to 400 ticks and always releases it at the end, toggle
            // mappings included.
            case "hold"->{int ticks=integer(args,"ticks",1,400);if(!key.isDown())key.setDown(true);held.put(key,new HeldInput(tick+ticks,true));}
            // release lets go at once and forgets any pending hold.
            case "release"->{releaseKey(key);held.remove(key);}
            default->throw new IllegalArgumentException("Input mode must be press, hold or release");
        }
        return Map.of("key",name,"mode",mode);
    }
    /**
     * A toggle mapping that is still down after setDown(false) gets setDown(true), which flips a
     * toggle-mode mapping back off.
     */
    private static void releaseKey(KeyMapping key){key.setDown(false);if(key instanceof ToggleKeyMapping&&key.isDown())key.setDown(true);}
    private Object look(JsonObject args){
        // Yaw may be from -36000 to 36000 degrees and pitch from -90 to 90; both are set directly
        // on the player.
        requirePlayer();float yaw=finite(args,"yaw",-36000F,36000F),pitch=finite(args,"pitch",-90F,90F);client.player.setYRot(yaw);client.player.setXRot(pitch);
        return Map.of("yaw",yaw,"pitch",pitch);
    }
    /**
     * Only queues the name; frame() writes the file later. Names are 1 to 100 letters, digits,
     * underscores or dashes, and without a name one is built from a random UUID.
     */
    private Object capture(JsonObject args){String name=args.has("name")?string(args,"name"):"capture-"+UUID.randomUUID();if(!name.matches("[a-zA-Z0-9_-]{1,100}"))throw new IllegalArgumentException("Invalid capture name");if(pendingCaptures.size()>=8)throw new IllegalStateException("Capture queue full");pendingCaptures.add(name);return Map.of("queued",true,"file",captures.resolve(name+".png").toString());}
    /**
     * Schedules up to 64 steps, each 1 to 1200 ticks after the current tick. Only command, input,
     * look, capture, resume and status are allowed, so steps never reach serverCall or world
     * changes.
     */
    private Object sequence(JsonObject args){
        requirePlayer();if(!steps.isEmpty())throw new IllegalStateException("A sequence is already running");var input=args.getAsJsonArray("steps");if(input==null||input.isEmpty()||input.size()>64)throw new IllegalArgumentException("Provide 1..64 steps");var parsed=new ArrayList<Step>();
        // Each step's tick is relative to now, not to the previous step: steps at ticks 5 and 3
        // run at now+3 then now+5.
        for(var value:input){var step=value.getAsJsonObject();int delay=integer(step,"tick",1,1200);String action=string(step,"action");if(!Set.of("command","input","look","capture","resume","status").contains(action))throw new IllegalArgumentException("Operation not allowed in sequence: "+action);parsed.add(new Step(tick+delay,action,step.has("args")?step.getAsJsonObject("args"):new JsonObject()));}
        // List.sort is stable, so steps due on the same tick keep their input order; a fresh id is
        // issued and old step results cleared.
        parsed.sort(Comparator.comparingLong(Step::at));steps.addAll(parsed);stepResults.clear();sequence=UUID.randomUUID().toString();return Map.of("id",sequence,"steps",steps.size());
    }
    /**
     * Runs a server command as the player with permission level 4 and returns its feedback lines
     * and the game time after it ran.
     */
    private Object serverCommand(JsonObject args) throws Exception {
        // One leading slash is stripped; the command may be up to 8192 characters on a single
        // line.
        var command=string(args,"command");if(command.startsWith("/"))command=command.substring(1);if(command.length()>8192||command.contains("\n"))throw new IllegalArgumentException("Invalid server command");var requested=command;
        return serverCall(() -> {
            // Collects the command's feedback instead of sending it to the player
            var messages=new ArrayList<String>();CommandSource output=new CommandSource(){public void sendSystemMessage(Component text){messages.add(text.getString());}public boolean acceptsSuccess(){return true;}public boolean acceptsFailure(){return true;}public boolean shouldInformAdmins(){return false;}};
            // withSource sends feedback into messages, and performPrefixedCommand takes the
            // command without its slash.
            var server=client.getSingleplayerServer();var player=server.getPlayerList().getPlayer(client.player.getUUID());var source=player.createCommandSourceStack().withSource(output).withPermission(4);server.getCommands().performPrefixedCommand(source,requested);return Map.of("messages",messages,"gameTime",player.level().getGameTime());
        });
    }
    /**
     * Lists non-air blocks in the box between two corners, in any corner order. Volume counts
     * inclusive extents: (0,64,0) to (9,73,9) is 10*10*10 = 1000. Each corner must lie within 128
     * blocks of the player (16384 squared), the box holds at most 8192 blocks, and any unloaded
     * chunk aborts the call.
     */
    private Object serverBlocks(JsonObject args){var player=client.getSingleplayerServer().getPlayerList().getPlayer(client.player.getUUID());var level=player.serverLevel();var min=new BlockPos(integer(args,"x1",-30_000_000,30_000_000),integer(args,"y1",level.getMinBuildHeight(),level.getMaxBuildHeight()-1),integer(args,"z1",-30_000_000,30_000_000));var max=new BlockPos(integer(args,"x2",-30_000_000,30_000_000),integer(args,"y2",level.getMinBuildHeight(),level.getMaxBuildHeight()-1),integer(args,"z2",-30_000_000,30_000_000));long volume=(long)(Math.abs((long)min.getX()-max.getX())+1)*(Math.abs((long)min.getY()-max.getY())+1)*(Math.abs((long)min.getZ()-max.getZ())+1);if(volume>8192||min.distSqr(player.blockPosition())>16384||max.distSqr(player.blockPosition())>16384)throw new IllegalArgumentException("Inspect at most 8192 nearby blocks");var blocks=new ArrayList<Map<String,Object>>();for(var pos:BlockPos.betweenClosed(min,max)){if(!level.hasChunkAt(pos))throw new IllegalArgumentException("Block inspection cannot load chunks");var state=level.getBlockState(pos);if(!state.isAir())blocks.add(Map.of("position",List.of(pos.getX(),pos.getY(),pos.getZ()),"block",BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(),"state",state.toString()));}return Map.of("gameTime",level.getGameTime(),"volume",volume,"blocks",blocks);}
    /**
     * Gathers a server-side snapshot of the player, nearby living entities and each magic system's
     * debug state.
     */
    private Object serverState(){
        var server=client.getSingleplayerServer();var player=server.getPlayerList().getPlayer(client.player.getUUID());
        // Entities come from the player's box grown by 64 blocks, the player left out, living ones
        // only.
        var entities=player.serverLevel().getEntities(player,player.getBoundingBox().inflate(64)).stream().filter(e->e instanceof LivingEntity).map(e->{
            // The BODY slot is left out of the equipment list.
            var l=(LivingEntity)e;var info=new LinkedHashMap<String,Object>();info.put("id",e.getId());info.put("uuid",e.getUUID().toString());info.put("name",e.getName().getString());info.put("type",net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString());info.put("position",List.of(e.getX(),e.getY(),e.getZ()));info.put("health",l.getHealth());info.put("alive",l.isAlive());info.put("tags",e.getTags());info.put("onFire",e.isOnFire());info.put("radiation",dev.arcana.magic.radiation.RadiationEffects.debug(l));info.put("body",List.of(l.getBbWidth(),l.getBbHeight()));info.put("maxHealth",l.getMaxHealth());info.put("baby",l.isBaby());info.put("equipment",Arrays.stream(EquipmentSlot.values()).filter(slot->slot!=EquipmentSlot.BODY).map(slot->{var stack=l.getItemBySlot(slot);return Map.of("slot",slot.getName(),"item",BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),"enchantments",stack.getEnchantments().toString());}).toList());
            // Counters stored in persistent data read as 0 when absent.
            info.put("tier",e.getPersistentData().getInt("arcana_tier"));info.put("attackTicks",e.getPersistentData().getInt("arcana_attack_ticks"));info.put("upkeep",e.getPersistentData().getInt("arcana_upkeep"));info.put("customName",e.hasCustomName());info.put("nameVisible",e.isCustomNameVisible());
            // Summoner fields are read only for entities that SummonAction reports as owned.
            if(SummonAction.owned(e)){var tag=e.getPersistentData();info.put("summoner",tag.getUUID("arcana_owner").toString());info.put("spell",tag.getString("arcana_spell"));info.put("mastery",tag.getInt("arcana_mastery"));info.put("damage",tag.getDouble("arcana_damage"));info.put("emergeStart",tag.getLong("arcana_emerge_start"));info.put("emerging",tag.getBoolean("arcana_emerging"));info.put("returning",SummonAction.departing(e));}
            if(e instanceof MobSoul soul){info.put("ep",soul.arcana$ep());info.put("soulColor",soul.arcana$soulColor());}
            // Wither head targets are listed for indices 0 to 2.
            info.put("passengers",e.getPassengers().stream().map(p->p.getUUID().toString()).toList());info.put("target",e instanceof Mob m&&m.getTarget()!=null?m.getTarget().getUUID().toString():"");if(e instanceof Mob mobDebug){info.put("canAttackPlayer",mobDebug.canAttack(player));if(mobDebug instanceof net.minecraft.world.entity.monster.warden.Warden warden)info.put("canSensePlayer",warden.canTargetEntity(player));if(mobDebug instanceof WitherBoss wither)info.put("headTargets",java.util.stream.IntStream.range(0,3).mapToObj(wither::getAlternativeTarget).toList());}return info;
        }).toList();
        // Map.of takes at most ten pairs, so the first ten go in through it and the rest through
        // put. Projectiles are capped at 64.
        var state=new LinkedHashMap<String,Object>(Map.of("gameTime",player.level().getGameTime(),"mana",dev.arcana.ability.server.ManaPool.refresh(player),"position",List.of(player.getX(),player.getY(),player.getZ()),"health",player.getHealth(),"entities",entities,"magic",MagicServer.INSTANCE.snapshot(player),"armor",player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR),"combat",CombatTrace.snapshot(),"projectiles",player.serverLevel().getEntities(player,player.getBoundingBox().inflate(64)).stream().filter(e->e instanceof net.minecraft.world.entity.projectile.Projectile).limit(64).map(e->Map.of("uuid",e.getUUID().toString(),"type",net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString(),"position",List.of(e.getX(),e.getY(),e.getZ()),"age",e.tickCount)).toList(),"effects",player.getActiveEffects().stream().map(e->net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getKey(e.getEffect().value()).toString()).toList()));state.put("ruptureCreatures",RuptureSummons.debug(player));state.put("shields",ProtectionShields.debug(player));state.put("timeStop",TimeStop.debug(player));state.put("prison",PrisonCapture.debug(player));state.put("prisonRealm",PrisonRealms.debug(player));state.put("liftGround",LiftGround.debug(player));state.put("earthMovement",EarthMovement.debug(player));state.put("thunderStorm",ThunderStorm.debug(player));state.put("rebirth",Rebirth.debug(player));var race=dev.arcana.race.RaceService.ownerState(player);state.put("race",Map.of("race",race.race()==null?"":race.race().toString(),"passives",race.passives(),"blood",race.blood(),"ep",race.ep(),"jump",player.getAttributeValue(Attributes.JUMP_STRENGTH),"speed",player.getAttributeValue(Attributes.MOVEMENT_SPEED),"damage",player.getAttributeValue(Attributes.ATTACK_DAMAGE),"maxHealth",player.getMaxHealth()));state.put("genesis",Genesis.debug(player));state.put("enchanter",LocalEnchanter.debug(player));state.put("playerSummon",PlayerSummoning.debug(player));state.put("riftTravel",RiftTravel.debug(player));state.put("worldUtility",WorldUtilitySpells.debug(player));state.put("arts",ArtsSpells.debug(player));state.put("scouter",ScouterService.debug(player));state.put("eyes",EyeService.debug(player));state.put("airWalk",AirWalk.debug(player));state.put("radiation",RadiationSpells.debug(player));state.put("greenwork",GreenworkSpells.debug(player));state.put("pressure",PressureSpells.debug(player));state.put("telekinesis",Telekinesis.debug(player));state.put("cosmic",CosmicSpells.debug(player));state.put("utility",UtilitySpells.debug(player));state.put("blockBlow",BlockBlow.debug(player));return state;
    }
    // Runs the action on the integrated server thread and waits up to 10 seconds for its result
    private <T>T serverCall(Callable<T> action)throws Exception{requirePlayer();var server=client.getSingleplayerServer();if(server==null)throw new IllegalStateException("This operation requires the local integrated server");var result=new CompletableFuture<T>();server.execute(()->{try{result.complete(action.call());}catch(Exception failure){result.completeExceptionally(failure);}});return result.get(10,TimeUnit.SECONDS);}
    /**
     * Lets go of every held key, forgets the holds and resets toggle keys.
     */
    private void release(){held.keySet().forEach(k->k.setDown(false));held.clear();KeyMapping.resetToggleKeys();}
    /**
     * Clears held keys and steps first so nothing fires against the title screen; multiplayerPort
     * returns to 0, allowing host to open a new listener.
     */
    private void disconnect(){release();steps.clear();if(client.level!=null)client.level.disconnect();client.disconnect(new TitleScreen());multiplayerPort=0;}
    /**
     * Both player and level are checked, since many operations read client.level after this.
     */
    private void requirePlayer(){if(client.player==null||client.level==null)throw new IllegalStateException("No world is open");}
    /**
     * World creation, opening and joining require that no level and no integrated server exist.
     */
    private void requireTitle(){if(client.level!=null||client.getSingleplayerServer()!=null)throw new IllegalStateException("Disconnect before opening another world");}
    // Reads the private action bar fields of Gui; "?" when they cannot be accessed
    private static String actionBar(Minecraft client){
        // Returns the action bar text only while its display time is above 0, else an empty
        // string.
        try{var field=net.minecraft.client.gui.Gui.class.getDeclaredField("overlayMessageString");field.setAccessible(true);var text=field.get(client.gui);var time=net.minecraft.client.gui.Gui.class.getDeclaredField("overlayMessageTime");time.setAccessible(true);return text instanceof Component c&&time.getInt(client.gui)>0?c.getString():"";}catch(ReflectiveOperationException | RuntimeException failure){return "?";}
    }
    /**
     * Folder names are 1 to 80 letters, digits, spaces, underscores or dashes, so no separators or
     * dots can appear.
     */
    private static String worldName(JsonObject args){String name=string(args,"id");if(!name.matches("[a-zA-Z0-9 _-]{1,80}"))throw new IllegalArgumentException("Invalid world folder name");return name;}
    /**
     * Rejects a missing key, a null args object and non-string values such as numbers or objects.
     */
    private static String string(JsonObject args,String key){if(args==null||!args.has(key)||!args.get(key).isJsonPrimitive()||!args.getAsJsonPrimitive(key).isString())throw new IllegalArgumentException("Expected string: "+key);return args.get(key).getAsString();}
    /**
     * The value passes through finite, so the range check comes first; a fractional value like 2.5
     * casts to 2, differs from 2.5 and is refused.
     */
    private static int integer(JsonObject args,String key,int min,int max){float value=finite(args,key,min,max);if(value!=(int)value)throw new IllegalArgumentException("Expected integer: "+key);return (int)value;}
    /**
     * Reads any JSON number as a float and requires it to be finite and within [min, max]; the key
     * must be present.
     */
    private static float finite(JsonObject args,String key,float min,float max){float value=args.get(key).getAsFloat();if(!Float.isFinite(value)||value<min||value>max)throw new IllegalArgumentException("Out of range: "+key);return value;}
    /**
     * Step.at is an absolute tick on the counter; HeldInput.until is the tick a hold ends,
     * forceRelease marks holds that also release toggle mappings.
     */
    private record Step(long at,String action,JsonObject args){} private record HeldInput(long until,boolean forceRelease){}
}
