// Stand-in for net.neoforged.api.distmarker.Dist, which can't be had here.
package net.neoforged.api.distmarker;

public class Dist {
}
