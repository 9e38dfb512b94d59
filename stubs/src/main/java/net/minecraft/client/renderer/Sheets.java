// Stand-in for net.minecraft.client.renderer.Sheets, which can't be had here.
package net.minecraft.client.renderer;

public class Sheets {
}
