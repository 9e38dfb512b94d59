/*
 * Registers an operator-only command, /arcana progression preview <look> [eye], that plays one of
 * five effects around the calling player so they can be seen on demand. Each look builds an effect
 * through ArtsVisuals with a fresh random seed, and most send it at once. The "draw" look starts a
 * live effect instead and stores its id in RELEASES with a due game time. The server tick handler
 * later finishes that effect, so RELEASES is the state the command and the tick handler share.
 */
package dev.arcana.magic.progression;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.eyes.Eyes;
import dev.arcana.text.ArcanaText;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class ActiveProgressionPreview {
    /**
     * Maps a live effect's id to the game time at which it should be finished. The "draw" preview
     * adds entries and tick removes them once the overworld's game time reaches that value.
     */
    private static final Map<UUID, Long> RELEASES = new HashMap<>();

    private ActiveProgressionPreview() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The look argument is one word. The optional eye argument is greedy, so it takes the rest
        // of the line, spaces included. Without it, preview receives an empty string.
        event.getDispatcher().register(Commands.literal("arcana")
                .then(Commands.literal("progression")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("preview")
                                .then(Commands.argument("look", StringArgumentType.word())
                                        .suggests((context, builder) -> {
                                            // These are only suggestions. Any other word still
                                            // reaches preview and falls into its default branch.
                                            for (String look : List.of("distill", "ore", "eye", "draw", "drink")) {
                                                builder.suggest(look);
                                            }
                                            return builder.buildFuture();
                                        })
                                        .executes(context -> preview(context,
                                                StringArgumentType.getString(context, "look"), ""))
                                        .then(Commands.argument("eye", StringArgumentType.greedyString())
                                                .executes(context -> preview(context,
                                                        StringArgumentType.getString(context, "look"),
                                                        StringArgumentType.getString(context, "eye"))))))));
    }

    private static int preview(CommandContext<CommandSourceStack> context, String look, String eye)
            throws CommandSyntaxException {
        // Throws when the source is not a player, such as the console or a command block, so only
        // players can run the preview.
        ServerPlayer player = context.getSource().getPlayerOrException();
        ServerLevel level = player.serverLevel();
        // Each run draws a new seed and passes it to whichever effect is built.
        int seed = level.random.nextInt();
        switch (look) {
            case "distill" -> ArtsVisuals.make(level, 1701)
                    .owner(player).target(player).at(player.position())
                    .radius(1.0D).duration(70).seed(seed).send();
            case "ore" -> {
                // Targets the point the player is looking at, up to 6 blocks away, without
                // stopping at fluids. If nothing is hit, the location is the far end of the
                // 6-block ray.
                Vec3 hit = player.pick(6.0D, 1.0F, false).getLocation();
                ArtsVisuals.make(level, 1702)
                        .owner(player).target(player).at(hit)
                        .vector(new Vec3(0.5D, 0.95D, 0.92D))
                        .radius(0.3D).duration(30).seed(seed).send();
            }
            case "eye" -> {
                // A blank eye gives no kind. In that case, or when Eyes.get yields null, the fixed
                // fallback colours below are used.
                Eyes.Kind kind = eye.isBlank() ? null : Eyes.get(eye);
                int colour = kind == null ? 0xe0b75d : kind.color();
                int deep = kind == null ? 0x675020 : kind.deep();
                ArtsVisuals.make(level, 1703)
                        .owner(player).target(player).at(player.position())
                        .part(0).vector(EyeSacrificeMagicule.rgb(colour))
                        .points(List.of(EyeSacrificeMagicule.rgb(deep)))
                        .duration(64).seed(seed).send();
            }
            case "draw" -> {
                // A live effect, finished later by the tick handler.
                ArtsVisuals.Effect effect = ArtsVisuals.make(level, 1704)
                        .owner(player).target(player)
                        .at(player.position().add(3.0D, 2.0D, 0.0D))
                        .radius(7.0D).part(0).duration(100).seed(seed).live();
                // Due 40 ticks after now, while the effect's own duration is 100. For example, a
                // call at game time 1000 is finished on the first server tick where the time is at
                // least 1040.
                RELEASES.put(effect.id(), level.getGameTime() + 40L);
            }
            // Uses the same effect number as "draw" but with part 1 and a shorter duration. It is
            // sent outright, so nothing is queued for release.
            case "drink" -> {
                ArtsVisuals.make(level, 1704)
                        .owner(player).target(player)
                        .at(player.position().add(3.0D, 2.0D, 0.0D))
                        .radius(7.0D).part(1).duration(64).seed(seed).send();
            }
            // An unknown look reports the list of looks and returns 0, with no success message.
            default -> {
                context.getSource().sendFailure(ArcanaText.tr("arcana.progression.preview.looks"));
                return 0;
            }
        }
        // Passing false keeps the message from being broadcast to other operators.
        context.getSource().sendSuccess(() -> ArcanaText.tr("arcana.progression.preview.shown", look), false);
        return 1;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Skips reading the clock on the many ticks when nothing is waiting.
        if (RELEASES.isEmpty()) {
            return;
        }
        long now = event.getServer().overworld().getGameTime();
        // Removing through the entry set's removeIf drops finished entries in place while
        // iterating. Entries that are not yet due return false and stay for a later tick.
        RELEASES.entrySet().removeIf(entry -> {
            if (now < entry.getValue()) {
                return false;
            }
            ArtsVisuals.finish(entry.getKey(), 16);
            return true;
        });
    }
}
