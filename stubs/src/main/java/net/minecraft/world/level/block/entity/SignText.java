// Stand-in for Minecraft's SignText: the four lines on one face of a sign (immutable; setMessage gives a new one).
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.network.chat.Component;

public class SignText {
    private final Component[] messages;

    public SignText() {
        this(new Component[]{Component.empty(), Component.empty(), Component.empty(), Component.empty()});
    }

    private SignText(Component[] messages) {
        this.messages = messages;
    }

    public SignText setMessage(int line, Component message) {
        Component[] copy = Arrays.copyOf(messages, messages.length);
        copy[line] = message;
        return new SignText(copy);
    }
}
