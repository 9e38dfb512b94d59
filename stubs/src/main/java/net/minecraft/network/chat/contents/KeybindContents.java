// Stand-in for net.minecraft.network.chat.contents.KeybindContents, which can't be had here.
package net.minecraft.network.chat.contents;

public class KeybindContents {
}
