// Stand-in for net.neoforged.neoforge.registries.DeferredHolder, which can't be had here.
package net.neoforged.neoforge.registries;

public class DeferredHolder {
}
