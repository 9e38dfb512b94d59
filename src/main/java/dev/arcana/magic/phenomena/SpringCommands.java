/*
 * Registers the operator command tree /arcana spring with the status, here and dry subcommands,
 * all needing permission level 2. Each subcommand gets the executing player, which throws for
 * sources that are not players, and works in that player's level. The NaturalSprings work runs
 * inside Guard.always. Its result comes back through a one-element array, because the lambda
 * cannot assign a local. A missing result then becomes a failure message and a return of 0.
 * Success returns 1.
 */
package dev.arcana.magic.phenomena;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Operator commands to inspect, raise and dry the natural springs of {@link NaturalSprings} around a player. */
@EventBusSubscriber(modid = "arcana")
public final class SpringCommands {
    public static final String FEATURE = "Spring commands";

    private SpringCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // requires sits on the spring node, so the permission check covers all three subcommands.
        event.getDispatcher().register(Commands.literal("arcana")
                .then(Commands.literal("spring").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("status").executes(SpringCommands::status))
                        .then(Commands.literal("here").executes(SpringCommands::here))
                        .then(Commands.literal("dry").executes(SpringCommands::dry))));
    }

    /** Rounds ticks up so five and a half minutes speak as six (never "0"). */
    private static Component minutes(long ticks) {
        // There are 1200 ticks per minute. For 6600 ticks, (6600 + 1199) / 1200 = 6. For 1 tick
        // the result is 1, and zero or negative ticks are clamped to 1 by max.
        long m = Math.max(1, (ticks + 1199) / 1200);
        return m == 1 ? ArcanaText.tr("arcana.spring.time.minute")
                : ArcanaText.tr("arcana.spring.time.minutes", ArcanaText.num(m));
    }

    private static int status(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        ServerLevel level = player.serverLevel();
        if (NaturalSprings.barren(level)) {
            context.getSource().sendFailure(ArcanaText.tr("arcana.spring.barren"));
            return 0;
        }
        ChunkPos chunk = player.chunkPosition();
        // Regions are 24 × 24 chunks. floorDiv sends chunk -1 to region -1, where plain division
        // would give 0; chunk 30 lands in region 1.
        int rx = Math.floorDiv(chunk.x, 24), rz = Math.floorDiv(chunk.z, 24);
        long now = level.getGameTime();
        // Stays null unless the guarded block assigns a message, and the return of 0 further down
        // relies on that.
        Component[] line = new Component[1];
        Guard.always("Spring commands", player, () -> {
            Optional<NaturalSprings.Spring> flowing = NaturalSprings.flowing(level, rx, rz);
            if (flowing.isPresent()) {
                BlockPos g = flowing.get().ground();
                // Reports the block above the spring's ground position.
                line[0] = ArcanaText.tr("arcana.spring.status.flowing", g.getX(), g.getY() + 1, g.getZ(),
                        minutes(flowing.get().ends() - now));
                return;
            }
            // A recorded spring that was drunk and has not yet expired explains why none flows now.
            NaturalSprings.Spring known = NaturalSprings.records(level).springs.get(ChunkPos.asLong(rx, rz));
            // The drunk message needs a record for this region that is marked drunk and whose end
            // tick is still in the future; otherwise the none message is used.
            MutableComponent why = ArcanaText.tr(known != null && known.drunk() && now < known.ends()
                    ? "arcana.spring.status.drunk" : "arcana.spring.status.none");
            long seed = NaturalSprings.seed(level);
            // Look ahead minute by minute, up to three hours, for the next spring to start.
            for (long t = now + 1200L; t < now + 216000L; t += 1200L) {
                long at = t; // the loop variable itself can't be captured by the lambda
                Optional<NaturalSprings.Plan> next = NaturalSprings.plan(seed, rx, rz, at)
                        .filter(p -> p.flowing(at) && p.starts() > now);
                if (next.isPresent()) {
                    ChunkPos c = next.get().chunk();
                    line[0] = ArcanaText.tr("arcana.spring.status.next", why,
                            minutes(next.get().starts() - now), c.getMiddleBlockX(), c.getMiddleBlockZ());
                    return;
                }
            }
            line[0] = ArcanaText.tr("arcana.spring.status.dry", why);
        });
        if (line[0] == null) return 0;
        // false keeps this reply to the caller only, while here and dry broadcast theirs.
        context.getSource().sendSuccess(() -> line[0], false);
        return 1;
    }

    private static int here(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        ServerLevel level = player.serverLevel();
        if (NaturalSprings.barren(level)) {
            context.getSource().sendFailure(ArcanaText.tr("arcana.spring.barren"));
            return 0;
        }
        NaturalSprings.Spring[] raised = new NaturalSprings.Spring[1];
        // raise works from the player's block X and Z. A null result, or a block that never
        // assigns one, is reported as refused.
        Guard.always("Spring commands", player, () ->
                raised[0] = NaturalSprings.raise(level, player.getBlockX(), player.getBlockZ()));
        if (raised[0] == null) {
            context.getSource().sendFailure(ArcanaText.tr("arcana.spring.here.refused"));
            return 0;
        }
        // As in status, the reported Y is one above the ground block.
        BlockPos g = raised[0].ground();
        // broadcastToAdmins: other operators see it as well
        context.getSource().sendSuccess(() -> ArcanaText.tr("arcana.spring.here.raised",
                g.getX(), g.getY() + 1, g.getZ()), true);
        return 1;
    }

    /**
     * Unlike status and here, dry makes no barren check before searching.
     */
    private static int dry(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        ServerLevel level = player.serverLevel();
        boolean[] dried = new boolean[1];
        // Of the springs that nearby(player, 8) returns, the one whose centre is nearest by
        // squared distance is passed to dry. dried stays false both when that list is empty and
        // when dry returns false, and both cases give the same failure, whose argument is the
        // fixed 128.
        Guard.always("Spring commands", player, () -> NaturalSprings.nearby(player, 8).stream()
                .min(Comparator.comparingDouble(s -> s.center().distanceToSqr(player.position())))
                .ifPresent(spring -> dried[0] = NaturalSprings.dry(level, spring)));
        if (!dried[0]) {
            context.getSource().sendFailure(ArcanaText.tr("arcana.spring.dry.none", 128));
            return 0;
        }
        context.getSource().sendSuccess(() -> ArcanaText.tr("arcana.spring.dry.done"), true);
        return 1;
    }
}
