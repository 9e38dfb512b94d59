// Stand-in for Minecraft's CreativeModeTabs: lists the registered creative tabs.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;

public final class CreativeModeTabs {
    private CreativeModeTabs() {}

    public static List<CreativeModeTab> tabs() { return BuiltInRegistries.CREATIVE_MODE_TAB.stream().toList(); }
}
