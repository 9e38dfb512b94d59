// Stand-in for net.neoforged.fml.loading.FMLPaths, which can't be had here.
package net.neoforged.fml.loading;

public class FMLPaths {
}
