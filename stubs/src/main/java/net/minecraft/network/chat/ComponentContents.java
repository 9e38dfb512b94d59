// Stand-in for net.minecraft.network.chat.ComponentContents, which can't be had here.
package net.minecraft.network.chat;

public class ComponentContents {
}
