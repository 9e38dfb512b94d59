// Stand-in for Minecraft's GiveCommand: /give <targets> <item> [<count>] puts the items in each target's inventory; what doesn't fit drops at its feet.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GiveCommand {
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_ITEM = new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown item '" + id + "'"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("give").requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("item", ResourceLocationArgument.id())
                                .executes(c -> giveItem(c.getSource(), item(c), EntityArgument.getPlayers(c, "targets"), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(c -> giveItem(c.getSource(), item(c), EntityArgument.getPlayers(c, "targets"),
                                                IntegerArgumentType.getInteger(c, "count")))))));
    }

    /**
     * Only a bare item id is taken here; Minecraft's /give parses an item argument that may carry
     * data components.
     */
    private static Item item(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.getId(context, "item");
        if (!BuiltInRegistries.ITEM.containsKey(id)) throw ERROR_UNKNOWN_ITEM.create(id);
        return BuiltInRegistries.ITEM.get(id);
    }

    // Stacks of at most the item's stack size, up to 100 stacks.
    private static int giveItem(CommandSourceStack source, Item item, Collection<ServerPlayer> targets, int count) {
        ItemStack shown = new ItemStack(item);
        int max = shown.getMaxStackSize();
        if (count > max * 100) {
            source.sendFailure(Component.translatableWithFallback("commands.give.failed.toomanyitems", "Can't give more than %s of %s", max * 100, shown.getDisplayName()));
            return 0;
        }
        for (ServerPlayer player : targets) {
            for (int left = count; left > 0; ) {
                ItemStack stack = new ItemStack(item, Math.min(max, left));
                left -= stack.getCount();
                // When the stack fits whole, Minecraft also spawns a short-lived fake item at the
                // player and plays the pickup sound; this stub moves straight on.
                if (player.getInventory().add(stack) && stack.isEmpty()) continue;
                ItemEntity dropped = player.drop(stack, false);
                if (dropped != null) {
                    dropped.setNoPickUpDelay();
                    dropped.setTarget(player.getUUID());
                }
            }
            player.containerMenu.broadcastChanges();
        }
        if (targets.size() == 1) {
            source.sendSuccess(() -> Component.translatableWithFallback("commands.give.success.single", "Gave %s %s to %s", count, shown.getDisplayName(),
                    targets.iterator().next().getDisplayName()), true);
        } else {
            source.sendSuccess(() -> Component.translatableWithFallback("commands.give.success.multiple", "Gave %s %s to %s players", count,
                    shown.getDisplayName(), targets.size()), true);
        }
        return targets.size();
    }
}
