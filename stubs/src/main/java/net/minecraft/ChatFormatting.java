// Stand-in for net.minecraft.ChatFormatting, which can't be had here.
package net.minecraft;

public class ChatFormatting {
}
