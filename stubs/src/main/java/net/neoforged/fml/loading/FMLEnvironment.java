// Stand-in for net.neoforged.fml.loading.FMLEnvironment, which can't be had here.
package net.neoforged.fml.loading;

public class FMLEnvironment {
}
