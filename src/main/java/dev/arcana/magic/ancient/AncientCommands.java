/*
 * Adds developer commands that spawn or steer the Ancient City guardians on demand. The revenants
 * and moths subcommands find a target block with looked(), a 24-block ray from the player's eyes,
 * then hand it to AncientCity.pack or AncientCity.swarm with the COMMAND spawn reason. The wail
 * command drives revenants directly, mark calls AncientCity.mark, and info prints
 * AncientCity.debug. Each branch replies with a count and also returns that count as the command
 * result.
 */
package dev.arcana.magic.ancient;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Dev-only {@code /ancientdev} commands for the Ancient City guardians. Registered only
 * when the {@code arcana.dev} system property is set, and they need permission level 2.
 */
@EventBusSubscriber(modid = "arcana")
public final class AncientCommands {

    private AncientCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Boolean.getBoolean is true only when the JVM property holds "true", ignoring case.
        // Otherwise nothing is registered, so the commands do not exist at all.
        if (!Boolean.getBoolean("arcana.dev")) {
            return;
        }
        // The requires check sits on the root literal, so every subcommand needs permission level
        // 2. Defaults are 3 revenants and 5 moths, and explicit counts are bounded to
        // 1..MOST_REVENANTS (6) and 1..12.
        event.getDispatcher().register(Commands.literal("ancientdev")
                .requires(source -> source.hasPermission(2))

                // /ancientdev revenants [count] — a pack, looked at.
                .then(Commands.literal("revenants")
                        .executes(c -> revenants(c.getSource(), 3))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, AncientCity.MOST_REVENANTS))
                                .executes(c -> revenants(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "count")))))

                // /ancientdev moths [count] — a swarm, looked at.
                .then(Commands.literal("moths")
                        .executes(c -> moths(c.getSource(), 5))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 12))
                                .executes(c -> moths(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "count")))))

                // /ancientdev wail <revenants> <player> — make the given revenants wail at the player.
                .then(Commands.literal("wail")
                        .then(Commands.argument("revenants", EntityArgument.entities())
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(c -> {
                                            ServerPlayer player = EntityArgument.getPlayer(c, "player");
                                            // Only selected entities that are SculkRevenants and
                                            // whose wailAt returns true are counted. Any other
                                            // selected entities are skipped without a message.
                                            int n = 0;
                                            for (var e : EntityArgument.getEntities(c, "revenants")) {
                                                if (e instanceof SculkRevenant r && r.wailAt(player)) {
                                                    n++;
                                                }
                                            }
                                            // The counter is copied into a final local because the
                                            // reply lambda cannot capture n, which changes inside
                                            // the loop.
                                            int count = n;
                                            c.getSource().sendSuccess(() -> dev.arcana.text.ArcanaText.tr(
                                                    "arcana.command.ancientdev.wailed",
                                                    dev.arcana.text.ArcanaText.num(count)), false);
                                            return n;
                                        }))))

                // /ancientdev mark <player> — mark the player as if a moth had.
                .then(Commands.literal("mark")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> {
                                    ServerPlayer player = EntityArgument.getPlayer(c, "player");
                                    // The moth is created but never added to the world here. It
                                    // exists only as the effect source that mark passes to
                                    // addEffect. If create returns null, the command reports 0 and
                                    // marks nobody.
                                    EchoMoth moth = AncientCity.MOTH.create(player.serverLevel());
                                    if (moth == null) {
                                        return 0;
                                    }
                                    // The moth is placed at the player so that it has a real
                                    // position as the source.
                                    moth.moveTo(player.getX(), player.getY(), player.getZ());
                                    AncientCity.mark(player, moth);
                                    c.getSource().sendSuccess(() -> dev.arcana.text.ArcanaText.tr(
                                            "arcana.command.ancientdev.marked", player.getName()), false);
                                    return 1;
                                })))

                // /ancientdev info — debug state around the calling player.
                .then(Commands.literal("info")
                        .executes(c -> {
                            // This throws a syntax exception when the source is not a player, such
                            // as the server console.
                            ServerPlayer player = c.getSource().getPlayerOrException();
                            // The LinkedHashMap keeps its insertion order, so the text lists keys
                            // in the order debug added them.
                            String info = AncientCity.debug(player).toString();
                            c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(info), false);
                            return 1;
                        })));
    }

    /** Where the player is looking, as a standing block. */
    private static net.minecraft.core.BlockPos looked(ServerPlayer player) {
        // The ray stops at block colliders and ignores fluids, so the player can aim through
        // water.
        var eye = player.getEyePosition();
        var end = eye.add(player.getLookAngle().scale(24.0D));
        var hit = player.level().clip(new net.minecraft.world.level.ClipContext(eye, end,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        if (hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS) {
            // On a miss, the block containing the ray's end is returned, which may be open air.
            return net.minecraft.core.BlockPos.containing(end);
        }
        // On a hit, the result is the neighbour on the struck face. For example, looking at the
        // top of a floor block at y 64 gives y 65, the space standing on it.
        return hit.getBlockPos().relative(hit.getDirection());
    }

    private static int revenants(CommandSourceStack source, int count) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // The first revenant goes exactly on this block. Later ones try up to 8 standable spots
        // within 2 blocks of it, and the near-player cap used by natural spawning does not apply.
        var pack = AncientCity.pack(player.serverLevel(), looked(player), count,
                net.minecraft.world.entity.MobSpawnType.COMMAND);
        source.sendSuccess(() -> dev.arcana.text.ArcanaText.tr(
                "arcana.command.ancientdev.revenants", dev.arcana.text.ArcanaText.num(pack.size())), false);
        return pack.size();
    }

    private static int moths(CommandSourceStack source, int count) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // swarm centres moths on the middle of its block, so raising the nest one block keeps the
        // swarm off the surface the player looked at.
        var swarm = AncientCity.swarm(player.serverLevel(), looked(player).above(), count,
                net.minecraft.world.entity.MobSpawnType.COMMAND);
        source.sendSuccess(() -> dev.arcana.text.ArcanaText.tr(
                "arcana.command.ancientdev.moths", dev.arcana.text.ArcanaText.num(swarm.size())), false);
        return swarm.size();
    }
}
