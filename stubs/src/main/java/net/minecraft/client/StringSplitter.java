// Stand-in for net.minecraft.client.StringSplitter, which can't be had here.
package net.minecraft.client;

public class StringSplitter {
}
