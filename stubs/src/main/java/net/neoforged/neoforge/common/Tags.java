// Stand-in for net.neoforged.neoforge.common.Tags, which can't be had here.
package net.neoforged.neoforge.common;

public class Tags {
    public static class Biomes {
    }
    public static class Blocks {
    }
    public static class EntityTypes {
    }
    public static class Items {
    }
}
