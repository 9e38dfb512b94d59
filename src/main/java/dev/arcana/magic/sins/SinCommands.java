/*
 * Registers the sins branch under /arcana and turns each subcommand into calls on the world-wide
 * SinData store. player resolves the typed name or UUID to a GameProfile, and sin parses the class
 * argument. Each command that changes ownership calls Sins.changed for the affected player only
 * after the store has changed, then reports success. Failures are raised as command exceptions
 * built by error, so Brigadier shows them to the sender.
 */
package dev.arcana.magic.sins;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.arcana.text.ArcanaText;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /arcana sins}: grant, take, release, list and info for the sin
 * classes. Each class has at most one holder across the whole world.
 */
@EventBusSubscriber(modid = "arcana")
public final class SinCommands {
    /** Wraps a message as a command failure. */
    private static CommandSyntaxException error(Component text) {
        // A new exception type is created on each call, carrying the given message as a command
        // failure.
        return new SimpleCommandExceptionType(text).create();
    }

    /**
     * Resolves the target: a player online right now, a UUID, a name in the
     * profile cache, or the stored name of a current holder.
     */
    private static GameProfile player(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        // Lookup order matters: online players come first, then a UUID, then the profile cache by
        // name, and last the names stored with current holders.
        String name = StringArgumentType.getString(c, "player");
        MinecraftServer server = c.getSource().getServer();
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if (online != null) return online.getGameProfile();
        try {
            // UUID.fromString throws IllegalArgumentException for anything that is not a UUID,
            // which sends plain names to the catch branch below.
            UUID id = UUID.fromString(name);
            // For a UUID that the cache does not know, the profile uses the typed text itself as
            // its name.
            return server.getProfileCache() == null
                    ? new GameProfile(id, name)
                    : server.getProfileCache().get(id).orElse(new GameProfile(id, name));
        } catch (IllegalArgumentException e) {
            Optional<GameProfile> cached = server.getProfileCache() == null
                    ? Optional.empty() : server.getProfileCache().get(name);
            if (cached.isPresent()) return cached.get();
            // Fall back to the name recorded with a current holder.
            for (Sin sin : Sin.values()) {
                SinData.Holder h = SinData.get(server).holder(sin);
                // Matching ignores case, so an offline holder missing from the cache can still be
                // targeted by the name stored at grant time.
                if (h != null && h.name().equalsIgnoreCase(name)) return new GameProfile(h.player(), h.name());
            }
            throw error(ArcanaText.tr("arcana.command.sins.unknown_account"));
        }
    }

    private static Sin sin(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        // A null from Sin.parse becomes the unknown-sin failure, so callers always get a class.
        Sin sin = Sin.parse(StringArgumentType.getString(c, "sin"));
        if (sin == null) throw error(ArcanaText.tr("arcana.command.sins.unknown_sin"));
        return sin;
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("sins")
                .then(Commands.literal("grant").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .then(Commands.argument("sin", StringArgumentType.word())
                                        .suggests((c, b) -> {
                                            // Suggests only class ids that start with what has
                                            // been typed so far, in lower case.
                                            for (Sin sin : Sin.values())
                                                if (sin.id().startsWith(b.getRemainingLowerCase())) b.suggest(sin.id());
                                            return b.buildFuture();
                                        })
                                        .executes(c -> {
                                            GameProfile p = player(c);
                                            Sin sin = sin(c);
                                            try {
                                                // An IllegalStateException from the grant, such as
                                                // when the class or the player is already taken,
                                                // becomes a command failure, and Sins.changed is
                                                // skipped.
                                                SinData.get(c.getSource().getServer()).grant(sin, p.getId(), p.getName());
                                            } catch (IllegalStateException e) {
                                                throw error(ArcanaText.of(e));
                                            }
                                            Sins.changed(c.getSource().getServer(), p.getId());
                                            // The true flag also sends this message to other
                                            // operators. The message echoes the sin argument as
                                            // typed rather than its title.
                                            c.getSource().sendSuccess(() -> ArcanaText.tr("arcana.command.sins.granted",
                                                    ArcanaText.user(StringArgumentType.getString(c, "sin")), ArcanaText.user(p.getName())), true);
                                            return 1;
                                        }))))
                .then(Commands.literal("take").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(c -> {
                                    GameProfile p = player(c);
                                    // take also records a debt when a Wrath holder is stripped
                                    // during rage, so this path can leave a debt behind.
                                    Sin taken = SinData.get(c.getSource().getServer()).take(p.getId());
                                    if (taken == null) throw error(ArcanaText.tr("arcana.command.sins.no_sin"));
                                    Sins.changed(c.getSource().getServer(), p.getId());
                                    c.getSource().sendSuccess(() -> ArcanaText.tr("arcana.command.sins.removed",
                                            Sins.titleText(taken), ArcanaText.user(p.getName())), true);
                                    return 1;
                                })))
                .then(Commands.literal("release").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("sin", StringArgumentType.word())
                                .executes(c -> {
                                    Sin sin = sin(c);
                                    SinData data = SinData.get(c.getSource().getServer());
                                    SinData.Holder holder = data.holder(sin);
                                    if (holder == null) throw error(ArcanaText.tr("arcana.command.sins.already_unassigned"));
                                    // Removes by the holder's UUID, because take works per player
                                    // rather than per class.
                                    data.take(holder.player());
                                    Sins.changed(c.getSource().getServer(), holder.player());
                                    c.getSource().sendSuccess(() -> ArcanaText.tr("arcana.command.sins.released", Sins.titleText(sin)), true);
                                    return 1;
                                })))
                .then(Commands.literal("list").requires(s -> s.hasPermission(2))
                        .executes(c -> {
                            SinData data = SinData.get(c.getSource().getServer());
                            for (Sin sin : Sin.values()) {
                                SinData.Holder h = data.holder(sin);
                                // Sends one line per class, unassigned ones included; h is
                                // declared inside the loop, so each lambda captures its own
                                // holder.
                                c.getSource().sendSuccess(() -> h == null
                                        ? ArcanaText.tr("arcana.command.sins.list.unassigned", Sins.titleText(sin))
                                        : ArcanaText.tr("arcana.command.sins.list.held", Sins.titleText(sin), ArcanaText.user(h.name()), h.player().toString()), false);
                            }
                            return 7;
                        }))
                .then(Commands.literal("info")
                .executes(c -> info(c, c.getSource().getPlayerOrException().getUUID()))
                .then(Commands.argument("player", StringArgumentType.word())
                        .requires(s -> s.hasPermission(2))
                        .executes(c -> info(c, player(c).getId()))));
        event.getDispatcher().register(Commands.literal("arcana").then(root));
    }

    private static int info(CommandContext<CommandSourceStack> c, UUID id) {
        // Reports nothing about debts, only the class the UUID currently holds.
        Sin sin = SinData.get(c.getSource().getServer()).held(id);
        c.getSource().sendSuccess(() -> sin == null ? ArcanaText.tr("arcana.command.sins.info.none")
                : ArcanaText.tr("arcana.command.sins.info", Sins.titleText(sin), Sins.descriptionText(sin)), false);
        return 1;
    }
}
