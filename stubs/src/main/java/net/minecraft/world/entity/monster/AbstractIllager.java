// Stand-in for net.minecraft.world.entity.monster.AbstractIllager, which can't be had here.
package net.minecraft.world.entity.monster;

public class AbstractIllager {
    public static class IllagerArmPose {
    }
}
