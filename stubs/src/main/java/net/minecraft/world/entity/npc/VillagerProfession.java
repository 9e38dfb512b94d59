// Stand-in for Minecraft's VillagerProfession: a villager's trade, by name.
package net.minecraft.world.entity.npc;

/**
 * Name only here, while Minecraft's also holds job sites and a work sound.
 */
public record VillagerProfession(String name) {
    public static final VillagerProfession NONE = new VillagerProfession("none");
    public static final VillagerProfession CARTOGRAPHER = new VillagerProfession("cartographer");
    public static final VillagerProfession CLERIC = new VillagerProfession("cleric");
    public static final VillagerProfession LIBRARIAN = new VillagerProfession("librarian");

    @Override
    public String toString() { return name; }
}
