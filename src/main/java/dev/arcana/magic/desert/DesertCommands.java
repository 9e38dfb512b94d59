/*
 * Registers a gamemaster-only sandwormdev command, but only when the arcana.dev system property is
 * set, and each of its four branches acts on the player who runs it. summon and info go through
 * DesertWorms for finding a spot, spawning and the debug snapshot. hunt searches the level for
 * living worms itself and provokes the closest one. tremor writes through Tremors. Every branch
 * returns 1 when it acted, and summon and hunt return 0 when nothing happened.
 */
package dev.arcana.magic.desert;

import com.mojang.brigadier.arguments.FloatArgumentType;

import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Dev controls for the worm, gated on {@code -Darcana.dev}: {@code summon}
 * raises one nearby, {@code hunt} sets the nearest on the player,
 * {@code tremor} sets the player's tremor and {@code info} prints the spawn
 * reasoning.
 */
@EventBusSubscriber(modid = "arcana")
public final class DesertCommands {
    private DesertCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Boolean.getBoolean is true only when the property exists and equals "true", ignoring
        // case, as with -Darcana.dev=true; otherwise the whole command tree is never registered,
        // rather than merely refused.
        if (!Boolean.getBoolean("arcana.dev")) {
            return;
        }
        // The requires check at gamemaster level keeps the node hidden from and unusable by
        // players below that permission level.
        event.getDispatcher().register(Commands.literal("sandwormdev")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("summon").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    // Searches 40 to 60 blocks out, closer than the 60 to 90 band the natural
                    // spawn uses, so the summoned worm surfaces within easy sight.
                    Vec3 at = DesertWorms.spot(player.serverLevel(), player.position(), 40.0, 60.0);
                    // A null spot skips spawning entirely, and a refused spawn also leaves worm
                    // null.
                    SandWorm worm = at == null
                            ? null
                            : DesertWorms.spawn(player.serverLevel(), at, MobSpawnType.COMMAND);
                    // Both failure cases share the "no open sand near" text, and the false flag
                    // keeps the message from being relayed to other operators.
                    context.getSource().sendSuccess(
                            () -> Component.literal(worm == null
                                            ? "no open sand near"
                                            : "a worm came under the sand at " + Math.round(at.x) + ", "
                                            + Math.round(at.z)),
                            false);
                    return worm == null ? 0 : 1;
                }))
                .then(Commands.literal("hunt").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    // The search box reaches 160 blocks sideways and 128 up and down, and the
                    // filter keeps only living worms.
                    List<SandWorm> worms = player.serverLevel().getEntitiesOfClass(SandWorm.class,
                            player.getBoundingBox().inflate(160.0, 128.0, 160.0), LivingEntity::isAlive);
                    // Sorting by squared distance puts the nearest worm first without taking
                    // square roots; an empty list sorts harmlessly before the check below.
                    worms.sort(Comparator.comparingDouble(w -> w.distanceToSqr(player)));
                    if (worms.isEmpty()) {
                        return 0;
                    }
                    worms.get(0).provoke(player);
                    context.getSource().sendSuccess(
                            () -> Component.literal("the nearest worm hunts you"), false);
                    return 1;
                }))
                .then(Commands.literal("tremor")
                        .then(Commands.argument("value", FloatArgumentType.floatArg(0, 100)).executes(
                                context -> {
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    float value = FloatArgumentType.getFloat(context, "value");
                                    // Passes the difference between the wanted value and the
                                    // current reading, so a current 30 and a wanted 75 passes 45;
                                    // the argument itself is limited to 0 through 100.
                                    Tremors.add(player, value - Tremors.of(player));
                                    context.getSource().sendSuccess(
                                            () -> Component.literal("tremor " + value), false);
                                    return 1;
                                })))
                .then(Commands.literal("info").executes(context -> {
                    // The debug map is a LinkedHashMap, so its toString prints key=value pairs in
                    // the order they were put, nested lists and maps included.
                    String info = DesertWorms.debug(context.getSource().getPlayerOrException()).toString();
                    context.getSource().sendSuccess(() -> Component.literal(info), false);
                    return 1;
                })));
    }
}
