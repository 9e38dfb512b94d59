// Stand-in for NeoForge's ClientCommandHandler: the client's own command tree (filled by RegisterClientCommandsEvent) and running a typed command through it.
package net.neoforged.neoforge.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec2;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ClientCommandHandler {
    private static CommandDispatcher<CommandSourceStack> commands;

    // Builds the client command tree; mods add their commands through RegisterClientCommandsEvent.
    public static void init() {
        commands = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));
    }

    // True when the command is a client command (it then ran here, errors going to the chat); false sends it on to the server,
    // as for a command the client tree doesn't know or can't parse whole.
    public static boolean runCommand(String command) {
        if (commands == null || Minecraft.getInstance().player == null) return false;
        CommandSourceStack source = getSource();
        try {
            commands.execute(commands.parse(command, source));
        } catch (CommandSyntaxException e) {
            if (e.getType() == CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                    || e.getType() == CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument()) return false;
            source.sendFailure(Component.literal(e.getMessage()));
        }
        return true;
    }

    private static CommandSourceStack getSource() {
        LocalPlayer player = Minecraft.getInstance().player;
        CommandSource chat = new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                Minecraft.getInstance().gui.getChat().addMessage(message);
            }

            @Override
            public boolean acceptsSuccess() {
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }

            @Override
            public boolean shouldInformAdmins() {
                return false;
            }
        };
        return new CommandSourceStack(chat, player.position(), new Vec2(player.getXRot(), player.getYRot()), null, 0,
                player.getName().getString(), player.getDisplayName(), null, player);
    }
}
