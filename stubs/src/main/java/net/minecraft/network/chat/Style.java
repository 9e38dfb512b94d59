// Stand-in for net.minecraft.network.chat.Style, which can't be had here.
package net.minecraft.network.chat;

public class Style {
}
