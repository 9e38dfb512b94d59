// Stand-in for net.minecraft.network.chat.FormattedText, which can't be had here.
package net.minecraft.network.chat;

public class FormattedText {
}
