// Stand-in for net.minecraft.client.Options, which can't be had here.
package net.minecraft.client;

public class Options {
}
