// Stand-in for net.minecraft.network.chat.ComponentSerialization, which can't be had here.
package net.minecraft.network.chat;

public class ComponentSerialization {
}
