// Stand-in for Minecraft's Abilities: what a player may do (fly, build, take damage) and how fast it flies and walks.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
    private float flyingSpeed = 0.05f;
    /**
     * With no getter or setter, only the save data reads or writes walking speed here, unlike in
     * Minecraft's Abilities.
     */
    private float walkingSpeed = 0.1f;

    public float getFlyingSpeed() { return flyingSpeed; }

    public void setFlyingSpeed(float speed) { this.flyingSpeed = speed; }

    public void addSaveData(CompoundTag tag) {
        CompoundTag a = new CompoundTag();
        a.putBoolean("invulnerable", invulnerable);
        a.putBoolean("flying", flying);
        a.putBoolean("mayfly", mayfly);
        a.putBoolean("instabuild", instabuild);
        a.putBoolean("mayBuild", mayBuild);
        a.putFloat("flySpeed", flyingSpeed);
        a.putFloat("walkSpeed", walkingSpeed);
        tag.put("abilities", a);
    }

    public void loadSaveData(CompoundTag tag) {
        if (!tag.contains("abilities", 10)) return;
        CompoundTag a = tag.getCompound("abilities");
        invulnerable = a.getBoolean("invulnerable");
        flying = a.getBoolean("flying");
        mayfly = a.getBoolean("mayfly");
        instabuild = a.getBoolean("instabuild");
        if (a.contains("mayBuild", 1)) mayBuild = a.getBoolean("mayBuild");
        if (a.contains("flySpeed", 99)) {
            flyingSpeed = a.getFloat("flySpeed");
            walkingSpeed = a.getFloat("walkSpeed");
        }
    }
}
