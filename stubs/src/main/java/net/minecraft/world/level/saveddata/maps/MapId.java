// Stand-in for Minecraft's MapId: the number of a filled map.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
    public String key() {
        return "map_" + id;
    }
}
