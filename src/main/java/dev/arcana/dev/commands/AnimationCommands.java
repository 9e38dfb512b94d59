/*
 * Registers a client-only development command tree under /arcana anim, plus /arcana debug
 * animation, which drives PalAnimationService for the local player. Play commands start a playback
 * and store its handle in the static field last. Cancel, stop, speed, firstperson and status then
 * act on that handle. Bone commands switch the bone capture debug overlay and report the latest
 * sampled transform. The debug flag gates the logging listeners. Logging out clears both last and
 * debug.
 */
package dev.arcana.dev.commands;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;
import com.zigythebird.playeranim.animation.PlayerAnimResources;

import dev.arcana.animation.api.AnimationDefinition;
import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.api.BoneTransform;
import dev.arcana.animation.api.PlaybackHandle;
import dev.arcana.animation.api.PlaybackSnapshot;
import dev.arcana.animation.pal.BoneCaptureLayer;
import dev.arcana.animation.pal.BoneTransformService;
import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.util.Guard;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class AnimationCommands {
  private static final PalAnimationService SERVICE = PalAnimationService.INSTANCE;
  private static final String TEST = "arcana:casting_test_tp";
  /**
   * The handle that the follow-up commands target. It is null before any play and after logout,
   * and in that state those commands report a generic failure.
   */
  private static PlaybackHandle last;
  /**
   * Read by the listeners each time they fire, so toggling it needs no re-registration.
   */
  private static boolean debug;
  /**
   * Never reset, including on logout, so the listeners stay attached for the lifetime of the JVM.
   */
  private static boolean listenersRegistered;

  /**
   * Lets code in this package make a handle the target of the follow-up commands, replacing
   * whatever play last stored.
   */
  static void track(PlaybackHandle handle) {
    last = handle;
  }

  @SubscribeEvent
  public static void register(RegisterClientCommandsEvent event) {
    // Only available when the JVM runs with -Darcana.dev=true
    if (!Boolean.getBoolean("arcana.dev")) {
      return;
    }
    // Listeners are attached once; later registrations only rebuild the command tree
    if (!listenersRegistered) {
      SERVICE.events().onCue(cue -> {
        if (debug) {
          LogUtils.getLogger().info("[Arcana] Animation cue {} {} tick={} instance={}", cue.type(), cue.name(),
              cue.animationTick(), cue.playback().instanceId());
        }
      });
      SERVICE.events().onEnded(snapshot -> {
        if (debug) {
          LogUtils.getLogger().info("[Arcana] Animation ended {} reason={}", snapshot.handle().instanceId(),
              snapshot.endReason());
        }
      });
      listenersRegistered = true;
    }
    // Plain play and the loop and mirror variants all use TEST at 1x. Suggestions cover only
    // arcana-namespace ids that PAL has loaded, but any id can still be typed in.
    var animations = literal("anim")
        .then(literal("play")
            .executes(ctx -> play(ctx.getSource(), TEST, 1F, false, false))
            .then(argument("animation", ResourceLocationArgument.id())
                .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(
                    PlayerAnimResources.getAnimations().keySet().stream()
                        .filter(id -> id.getNamespace().equals("arcana")), builder))
                .executes(ctx -> play(ctx.getSource(),
                    ResourceLocationArgument.getId(ctx, "animation").toString(), 1F, false, false))
                .then(argument("speed", FloatArgumentType.floatArg(.1F, 4F))
                    .executes(ctx -> play(ctx.getSource(),
                        ResourceLocationArgument.getId(ctx, "animation").toString(),
                        FloatArgumentType.getFloat(ctx, "speed"), false, false)))))
        .then(literal("loop").executes(ctx -> play(ctx.getSource(), TEST, 1F, true, false)))
        .then(literal("mirror").executes(ctx -> play(ctx.getSource(), TEST, 1F, false, true)))
        .then(literal("bone").then(argument("name", StringArgumentType.word())
            .executes(ctx -> bone(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
        .then(literal("cancel").executes(ctx -> result(ctx.getSource(), last != null && SERVICE.cancel(last),
            "Animation cancellation started.")))
        .then(literal("stop").executes(ctx -> result(ctx.getSource(), last != null && SERVICE.stop(last),
            "Animation stopped.")))
        .then(literal("speed").then(argument("value", FloatArgumentType.floatArg(.1F, 4F))
            .executes(ctx -> result(ctx.getSource(),
                last != null && SERVICE.setSpeed(last, FloatArgumentType.getFloat(ctx, "value")),
                "Playback speed updated."))))
        .then(literal("firstperson").then(argument("enabled", BoolArgumentType.bool())
            .executes(ctx -> result(ctx.getSource(),
                last != null && SERVICE.firstPerson(last, BoolArgumentType.getBool(ctx, "enabled")),
                "First-person rendering updated without restarting playback."))))
        .then(literal("status").executes(ctx -> status(ctx.getSource())));
    event.getDispatcher().register(
        literal("arcana")
            .then(animations)
            .then(literal("debug").then(literal("animation").then(argument("enabled", BoolArgumentType.bool())
                .executes(ctx -> {
                  // This toggle always reports success. It affects only logging, not playback.
                  debug = BoolArgumentType.getBool(ctx, "enabled");
                  return result(ctx.getSource(), true,
                      "Animation event logging " + (debug ? "enabled." : "disabled."));
                }))))
    );
  }

  /**
   * A null player fails through result, so the user sees the generic failure text rather than a
   * message about a missing player.
   */
  private static int play(CommandSourceStack source, String id, float speed, boolean loop, boolean mirrored) {
    LocalPlayer player = Minecraft.getInstance().player;
    if (player == null) {
      return result(source, false, "");
    }
    try {
      // An id with no registered definition gets a shared one first, so any PAL animation id can
      // be played without prior setup.
      if (SERVICE.definitions().stream().noneMatch(definition -> definition.id().equals(id))) {
        SERVICE.register(AnimationDefinition.shared(id));
      }
      // If play throws, this assignment never happens, and last keeps pointing at the previous
      // playback.
      last = SERVICE.play(player, id,
          AnimationOptions.builder().speed(speed).loop(loop).mirrored(mirrored).build());
      LogUtils.getLogger().info("[Arcana] Service playback id={} instance={} speed={} loop={} mirrored={}",
          id, last.instanceId(), speed, loop, mirrored);
      return result(source, true,
          "Playing " + id + " at " + speed + "x" + (loop ? " looping." : "."));
    } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException failure) {
      // Sends the exception's own message, bypassing result and its fixed failure text.
      source.sendFailure(Component.literal(failure.getMessage()));
      return 0;
    }
  }

  private static int status(CommandSourceStack source) {
    // An empty status result is treated the same as no playback, giving "no recent playback".
    PlaybackSnapshot snapshot = last == null ? null : SERVICE.status(last).orElse(null);
    // The asset check always tests TEST, whichever animation last played. Progress is scaled to a
    // percentage and rounded, so 0.456 shows as 46%.
    String status = "PAL asset=" + PlayerAnimResources.hasAnimation(ResourceLocation.parse(TEST))
        + (snapshot == null ? "; no recent playback" : "; " + snapshot.animationId()
            + " active=" + snapshot.playing() + " progress=" + Math.round(snapshot.progress() * 100F)
            + "% speed=" + snapshot.speed() + " reason=" + snapshot.endReason());
    return result(source, true, status);
  }

  private static int bone(CommandSourceStack source, String name) {
    // The word "off" is reserved to clear the tracked bone, so a bone literally named off cannot
    // be tracked.
    if (name.equals("off")) {
      BoneCaptureLayer.debug(null);
      return result(source, true, "Bone debug disabled.");
    }
    BoneCaptureLayer.debug(name);
    // The sample is read right after the bone is set. It may be empty until an animation
    // containing that marker has been captured, which is why the fallback message tells the user
    // to play one.
    Optional<BoneTransform> sample = BoneTransformService.INSTANCE.latest(
        Minecraft.getInstance().player, name);
    String message = sample.map(value -> "Tracking " + name + " world=" + value.position()
            + " orientation=" + value.orientation() + " firstPerson=" + value.firstPerson())
        .orElse("Tracking " + name + ". Play an animation containing that marker to see the yellow box and axes.");
    LogUtils.getLogger().info("[Arcana] {}", message);
    return result(source, true, message);
  }

  /**
   * The message is shown only on success. Every failure shows the same fixed text, and the
   * returned 1 or 0 becomes the command's result count.
   */
  private static int result(CommandSourceStack source, boolean success, String message) {
    if (success) {
      source.sendSuccess(() -> Component.literal(message), false);
    } else {
      source.sendFailure(Component.literal("No eligible active animation."));
    }
    return success ? 1 : 0;
  }

  @SubscribeEvent
  public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
    // Clears per-session state so the next session's commands never act on a handle from the
    // previous one.
    Guard.always("Dev commands", () -> {
      last = null;
      debug = false;
    });
  }
}
