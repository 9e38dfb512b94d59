// Stand-in for net.minecraft.network.chat.MutableComponent, which can't be had here.
package net.minecraft.network.chat;

public class MutableComponent {
}
