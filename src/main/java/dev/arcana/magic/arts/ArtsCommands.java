package dev.arcana.magic.arts;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The simulator: {@code /artsdev fire <id> <practice> <tier>} releases a spell
 * through {@link ArtsSpells#fire} with the given Practice and Tier, and
 * {@code /artsdev cooldowns} clears every spell cooldown.
 */
@EventBusSubscriber(modid = "arcana")
public final class ArtsCommands {
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Dev tooling, not a player feature: a cast released out of thin air can
        // hurt other players, so it is only registered with -Darcana.dev=true.
        if (!Boolean.getBoolean("arcana.dev")) return;
        // Permission level 2 keeps the command to operators even on a dev server; the practice
        // range is 0 to 10 and the tier range 0 to 2, and an omitted practice or tier is passed as
        // 0.
        event.getDispatcher().register(Commands.literal("artsdev")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("cooldowns").executes(ArtsCommands::cooldowns))
                .then(Commands.literal("fire")
                        .then(Commands.argument("spell", ResourceLocationArgument.id())
                                .executes(c -> fire(c, 0, 0))
                                .then(Commands.argument("practice", IntegerArgumentType.integer(0, 10))
                                        .executes(c -> fire(c, IntegerArgumentType.getInteger(c, "practice"), 0))
                                        .then(Commands.argument("tier", IntegerArgumentType.integer(0, 2))
                                                .executes(c -> fire(c,
                                                        IntegerArgumentType.getInteger(c, "practice"),
                                                        IntegerArgumentType.getInteger(c, "tier")))))))
        );
    }

    /**
     * Clear every spell cooldown and re-sync, so a harness firing spells in quick
     * succession is not held up by cooldowns. Mana and everything else stay as
     * they are.
     */
    private static int cooldowns(CommandContext<CommandSourceStack> c) {
        try {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Only cooldowns of spells listed by ArtsSpells.all() are cleared; a cooldown kept
            // under another id survives.
            for (Art a : ArtsSpells.all()) ManaPool.clearCooldown(p, a.id());
            // Re-syncing after clearing keeps the client from still showing the cleared cooldowns.
            MagicServer.INSTANCE.sync(p, false);
            c.getSource().sendSuccess(() -> ArcanaText.tr("arcana.command.artsdev.cooldowns_cleared"), false);
            return 1;
        } catch (Exception e) {
            // An exception with no message would render as an empty failure, so its toString
            // (class name) is shown instead.
            c.getSource().sendFailure(e.getMessage() == null
                    ? Component.literal(e.toString())
                    : ArcanaText.of(e));
            return 0;
        }
    }

    /**
     * Returns 1 on a successful release and 0 on any failure, including a console source with no
     * player.
     */
    private static int fire(CommandContext<CommandSourceStack> c, int practice, int tier) {
        try {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // The id is passed on as its full "namespace:path" string, so "foo" reaches fire as
            // "minecraft:foo".
            String spell = ResourceLocationArgument.getId(c, "spell").toString();
            ArtsSpells.fire(p, spell, practice, tier);
            c.getSource().sendSuccess(() -> ArcanaText.tr("arcana.command.artsdev.released",
                    spell, practice, tier), false);
            return 1;
        } catch (Exception e) {
            // A refusal is reported with its own message.
            c.getSource().sendFailure(e.getMessage() == null
                    ? Component.literal(e.toString())
                    : ArcanaText.of(e));
            return 0;
        }
    }

    private ArtsCommands() {}
}
