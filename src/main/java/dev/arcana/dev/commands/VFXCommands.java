/*
 * Registers client-side developer commands under /arcana fx and /arcana debug vfx. They play,
 * loop, attach, scale, pause, stop and self-test Photon effects around the local player. The most
 * recent effect handle, its transform and any casting-animation handle live in static fields. Each
 * new play, attach or cast stops the earlier ones first, and scale, pause, stop and status act on
 * that latest effect. Every command body goes through run, which turns its returned string into
 * chat feedback. Logging out clears the remembered state.
 */
package dev.arcana.dev.commands;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;

import dev.arcana.animation.api.AnimationDefinition;
import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.api.PlaybackHandle;
import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.dev.VFXRuntimeChecks;
import dev.arcana.integration.ClientPresentationBridge;
import dev.arcana.util.Guard;
import dev.arcana.vfx.api.EffectHandle;
import dev.arcana.vfx.api.EffectOptions;
import dev.arcana.vfx.api.EffectTransform;
import dev.arcana.vfx.api.ParticleParameters;
import dev.arcana.vfx.photon.PhotonVFXService;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class VFXCommands {
private static final PhotonVFXService SERVICE = PhotonVFXService.INSTANCE;
/**
 * Handle of the latest effect; null before any command and after logout. It is handed as is to the
 * service's stop, pause, status and updateTransform calls.
 */
private static EffectHandle last;
/**
 * The transform the latest effect was created with, kept so scale can rebuild it with a new scale
 * while keeping its position and rotation.
 */
private static EffectTransform lastTransform;
/**
 * The animation handle from the latest cast. stopLast clears it; the cancel command reads it but
 * leaves it set.
 */
private static PlaybackHandle lastCast;

@SubscribeEvent
public static void register(RegisterClientCommandsEvent event) {
	// Boolean.getBoolean reads a JVM system property and is true only for -Darcana.dev=true, so
	// without it no command is registered at all.
	if (!Boolean.getBoolean("arcana.dev")) return;
	// play runs once ahead of the player, loop repeats ahead of the player, and entity attaches a
	// looping effect to the player; attach and cast bind to animation bones instead.
	var effects = Commands.literal("fx")
		.then(playCommand("play", false, false))
		.then(playCommand("loop", false, true))
		.then(playCommand("entity", true, true))
		.then(Commands.literal("attach").then(Commands.argument("effect", ResourceLocationArgument.id())
			.then(Commands.argument("bone", StringArgumentType.word()).executes(ctx -> run(ctx.getSource(),
				() -> attach(ResourceLocationArgument.getId(ctx, "effect").toString(), StringArgumentType.getString(ctx,
					"bone")))))))
		.then(Commands.literal("cast").executes(ctx -> run(ctx.getSource(), () -> cast(false, false)))
			.then(Commands.literal("world").executes(ctx -> run(ctx.getSource(), () -> cast(true, false))))
			.then(Commands.literal("mirror").executes(ctx -> run(ctx.getSource(), () -> cast(false, true)))))
		.then(Commands.literal("cancel").executes(ctx -> run(ctx.getSource(),
			() -> lastCast != null && PalAnimationService.INSTANCE.cancel(lastCast)
				? "Casting cancelled; attached effect follows playback cleanup."
				: "No active casting probe.")))
		.then(Commands.literal("stop").executes(ctx -> run(ctx.getSource(),
			() -> stopLast() ? "Effect stopped." : "No active effect.")))
		.then(Commands.literal("pause").then(Commands.argument("paused", BoolArgumentType.bool()).executes(ctx ->
			run(ctx.getSource(), () -> SERVICE.pause(last, BoolArgumentType.getBool(ctx, "paused"))
				? "Effect pause updated."
				: "No active effect, or this effect uses a timeline that cannot pause."))))
		.then(Commands.literal("scale").then(Commands.argument("value", FloatArgumentType.floatArg(0.01F, 20F))
			.executes(ctx -> run(ctx.getSource(), () -> scale(FloatArgumentType.getFloat(ctx, "value"))))))
		.then(Commands.literal("status").executes(ctx -> run(ctx.getSource(), () -> "Active effects: "
			+ SERVICE.activeCount() + ". "
			+ SERVICE.status(last).map(Object::toString).orElse("No recent effect."))))
		.then(Commands.literal("verify").executes(ctx -> run(ctx.getSource(), VFXCommands::verify)));
	// The fx subtree is nested under arcana, so full paths read /arcana fx play <effect> or
	// /arcana debug vfx <enabled>.
	event.getDispatcher().register(Commands.literal("arcana")
		.then(effects).then(Commands.literal("debug").then(Commands.literal("vfx")
			.then(Commands.argument("enabled", BoolArgumentType.bool()).executes(ctx -> run(
				ctx.getSource(), () -> {
					SERVICE.debug(BoolArgumentType.getBool(ctx, "enabled"));
					return "VFX event logging updated.";
				}))))));
}

/**
 * Builds the node "<command> <effect>". Completions come from each id in SERVICE.effects(), parsed
 * with ResourceLocation.parse, and the entity and loop flags are fixed per node.
 */
private static LiteralArgumentBuilder<CommandSourceStack> playCommand(String command, boolean entity, boolean loop) {
	return Commands.literal(command)
		.then(Commands.argument("effect", ResourceLocationArgument.id())
			.suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(
				SERVICE.effects().stream().map(ResourceLocation::parse), builder))
			.executes(ctx -> run(ctx.getSource(),
				() -> play(ResourceLocationArgument.getId(ctx, "effect").toString(), entity, loop))));
}

private static String play(String id, boolean attach, boolean loop) {
	LocalPlayer player = Minecraft.getInstance().player;
	if (player == null) throw new IllegalStateException("Enter a world first");
	// Stops the previous effect and cast before last is overwritten, so their handles are not lost
	// while still running.
	stopLast();
	// Attached effects get the fixed vector (0, 1.2, 0) rather than a world point. Free effects
	// sit two blocks along the look direction: eyes at (10, 65.6, 0) looking along +x give (12,
	// 65.6, 0).
	lastTransform = EffectTransform.at(attach ? new Vec3(0, 1.2, 0)
		: player.getEyePosition().add(player.getLookAngle().scale(2)));
	// Looping effects get 600 with LOOP and one-shots get 100 with ONCE; both use the authored
	// simulation space.
	var options = new EffectOptions(loop ? 600 : 100,
		loop ? EffectOptions.LoopMode.LOOP : EffectOptions.LoopMode.ONCE, EffectOptions.SimulationSpace.AUTHORED);
	last = attach ? SERVICE.attachToEntity(player, id, lastTransform, options)
		: SERVICE.play(id, lastTransform, options);
	LogUtils.getLogger().info("[Arcana] VFX command {} entity={} loop={} instance={}",
		id, attach, loop, last.instanceId());
	return "Playing " + id + (attach ? " on your entity. Use F5 to inspect it." : " two blocks ahead.");
}

private static String attach(String id, String bone) {
	LocalPlayer player = Minecraft.getInstance().player;
	if (player == null) throw new IllegalStateException("Enter a world first");
	stopLast();
	lastTransform = EffectTransform.identity();
	// The bone name is not checked here; it is passed straight to the service with an identity
	// transform.
	last = SERVICE.attachToBone(player, bone, id, lastTransform, EffectOptions.lasting(600));
	return "Attached " + id + " to " + bone
		+ ". The marker must appear in a rendered animation within two seconds.";
}

/**
 * Plays the shared casting animation on the player at half speed, looping and optionally mirrored.
 * It then binds the probe_charge effect to its spell_origin bone, in world or local simulation
 * space.
 */
private static String cast(boolean worldSpace, boolean mirrored) {
	LocalPlayer player = Minecraft.getInstance().player;
	if (player == null) throw new IllegalStateException("Enter a world first");
	stopLast();
	var animations = PalAnimationService.INSTANCE;
	String id = "arcana:casting_blender_tp";
	// The definition is registered on every cast before play uses the id.
	animations.register(AnimationDefinition.shared(id));
	lastCast = animations.play(player, id,
		AnimationOptions.builder()
			.speed(0.5F)
			.loop(true)
			.mirrored(mirrored)
			.build());
	// Hands the playback to AnimationCommands as well, so it knows about this cast.
	AnimationCommands.track(lastCast);
	lastTransform = EffectTransform.identity();
	try {
		last = ClientPresentationBridge.bindings().attach(lastCast, player, "spell_origin",
			"arcana:probe_charge", lastTransform,
			new EffectOptions(0, EffectOptions.LoopMode.LOOP, worldSpace
				? EffectOptions.SimulationSpace.WORLD : EffectOptions.SimulationSpace.LOCAL));
	} catch (RuntimeException failure) {
		// If binding the effect fails, the just-started animation is stopped before the exception
		// propagates, so no casting loop runs without its effect.
		animations.stop(lastCast);
		throw failure;
	}
	LogUtils.getLogger().info("[Arcana] Bone VFX cast worldSpace={} mirrored={} animation={} effect={}",
		worldSpace, mirrored, lastCast.instanceId(), last.instanceId());
	return "Blender casting probe with " + (worldSpace ? "world" : "local") + "-space Photon sparks. Use "
		+ "/arcana fx cancel when finished.";
}

/**
 * Stops both the latest effect and any cast and returns true if either reported a stop. The |=
 * form always calls the animation stop, even when the effect stop already returned true.
 */
private static boolean stopLast() {
	boolean stopped = SERVICE.stop(last);
	if (lastCast != null) {
		stopped |= PalAnimationService.INSTANCE.stop(lastCast);
		lastCast = null;
	}
	return stopped;
}

private static String scale(float scale) {
	if (lastTransform == null) return "No recent effect.";
	// Scale is uniform, so a value of 2.5 becomes (2.5, 2.5, 2.5); the argument has already
	// limited it to 0.01 to 20.
	lastTransform = new EffectTransform(lastTransform.position(), lastTransform.rotation(), new Vector3f(scale));
	return SERVICE.updateTransform(last, lastTransform) ? "Effect scale updated." : "No active effect.";
}

/**
 * Self-test that starts two instances of the same probe. It checks that they get distinct handles
 * and that pausing or stopping one leaves the other untouched. It also checks that stop returns
 * true once and then false.
 */
private static String verify() {
	LocalPlayer player = Minecraft.getInstance().player;
	if (player == null) throw new IllegalStateException("Enter a world first");
	// Probes spawn well below the player, out of view.
	EffectTransform transform = EffectTransform.at(player.position().add(0, -16, 0));
	EffectHandle first = SERVICE.play("arcana:probe_charge", transform, EffectOptions.lasting(20));
	// Starts as null so the finally block can stop both probes even when the second play fails.
	EffectHandle second = null;
	try {
		second = SERVICE.play("arcana:probe_charge", transform, EffectOptions.lasting(20));
		if (first.equals(second)) throw new IllegalStateException("Instances did not receive distinct handles");
		if (!SERVICE.pause(first, true) || !SERVICE.status(first).orElseThrow().paused())
			throw new IllegalStateException("Pause failed");
		SERVICE.updateTransform(first, EffectTransform.at(player.position().add(0, -18, 0)));
		SERVICE.setParticleParameters(first, "sparks", new ParticleParameters(3F, 0.2F, 8F, 0.04F, 0xFFFFDD55));
		if (SERVICE.status(second).orElseThrow().paused())
			throw new IllegalStateException("Pause leaked to sibling instance");
		// The first stop must succeed and the second must report nothing stopped.
		if (!SERVICE.stop(first) || SERVICE.stop(first)) throw new IllegalStateException("Stop was not idempotent");
		if (!SERVICE.status(second).orElseThrow().playing())
			throw new IllegalStateException("Stopping one instance stopped its sibling");
		LogUtils.getLogger().info(
			"[Arcana] PHOTON_SERVICE_CHECK_OK: independent instances, pause, transforms, parameters, stop");
		// Starts the follow-up checks that report later, after this method has already returned
		// its message.
		VFXRuntimeChecks.start();
		return "Photon service checks passed; engine lifetime and missing-bone checks will finish in about three seconds.";
	} finally {
		// Both probes are stopped on every path, pass or fail; first may already be stopped by the
		// stop check above.
		SERVICE.stop(first);
		SERVICE.stop(second);
	}
}

/**
 * Returns 1 on success and 0 on failure as the brigadier result. Only the three listed exception
 * types become a red failure message and a log warning; any other exception propagates.
 */
private static int run(CommandSourceStack source, Supplier<String> action) {
	try {
		var message = action.get();
		source.sendSuccess(() -> Component.literal(message), false);
		return 1;
	} catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException exception) {
		source.sendFailure(Component.literal(exception.getMessage()));
		LogUtils.getLogger().warn("[Arcana] VFX command failed: {}", exception.getMessage());
		return 0;
	}
}

@SubscribeEvent
public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
	// Only forgets the handles and does not stop them, so nothing from the previous world is
	// reused by later commands.
	Guard.always("Dev commands", () -> { last = null; lastTransform = null; lastCast = null; });
}
}
