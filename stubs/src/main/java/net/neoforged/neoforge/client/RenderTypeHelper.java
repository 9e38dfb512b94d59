// Stand-in for net.neoforged.neoforge.client.RenderTypeHelper, which can't be had here.
package net.neoforged.neoforge.client;

public class RenderTypeHelper {
}
