// Stand-in for Minecraft's ComponentContents: what a text component holds (plain text, a translation, a key name).
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The contents as plain text, translations resolved through the current Language. */
    String resolve();
}
