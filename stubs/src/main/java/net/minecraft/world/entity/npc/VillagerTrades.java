// Stand-in for net.minecraft.world.entity.npc.VillagerTrades, which can't be had here.
package net.minecraft.world.entity.npc;

public class VillagerTrades {
    public interface ItemListing {
    }
    public static class TreasureMapForEmeralds {
    }
}
