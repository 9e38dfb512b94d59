// Stand-in for Minecraft's MobCategory: the spawn groups entity types belong to.
package net.minecraft.world.entity;

/**
 * Fewer categories than Minecraft, and no spawn caps.
 */
public enum MobCategory {
    MONSTER("monster", false), CREATURE("creature", true), AMBIENT("ambient", true), MISC("misc", true);

    private final String name;
    private final boolean friendly;

    MobCategory(String name, boolean friendly) {
        this.name = name;
        this.friendly = friendly;
    }
}
