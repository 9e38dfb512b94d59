// Stand-in for net.minecraft.network.chat.TextColor, which can't be had here.
package net.minecraft.network.chat;

public class TextColor {
}
