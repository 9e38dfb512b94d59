// Stand-in for net.minecraft.network.chat.contents.TranslatableContents, which can't be had here.
package net.minecraft.network.chat.contents;

public class TranslatableContents {
}
