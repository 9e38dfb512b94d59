// Stand-in for Minecraft's ChatComponent: the chat log shown on the HUD, newest message first.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private static final int MAX_MESSAGES = 100;
    private final List<Component> messages = new ArrayList<>();

    public ChatComponent(Minecraft minecraft) {
    }

    public void addMessage(Component message) {
        Gui.messageSink().accept(message.getString());
        messages.addFirst(message);
        while (messages.size() > MAX_MESSAGES) messages.removeLast();
    }
}
