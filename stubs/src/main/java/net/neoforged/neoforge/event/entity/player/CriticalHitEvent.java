// Stand-in for NeoForge's CriticalHitEvent: decides whether a player's attack is a critical hit and by how much it multiplies.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class CriticalHitEvent extends PlayerEvent {
    private final Entity target;
    /**
     * The vanilla multiplier and flag are stored but never exposed here, unlike NeoForge, which
     * gives handlers getters for both.
     */
    private final float vanillaDmgMultiplier;
    private final boolean isVanillaCritical;
    private float dmgMultiplier;
    private boolean isCriticalHit;

    public CriticalHitEvent(Player player, Entity target, float dmgMultiplier, boolean isCriticalHit) {
        super(player);
        this.target = target;
        this.vanillaDmgMultiplier = dmgMultiplier;
        this.dmgMultiplier = dmgMultiplier;
        this.isVanillaCritical = isCriticalHit;
        this.isCriticalHit = isCriticalHit;
    }

    public Entity getTarget() {
        return target;
    }

    public float getDamageMultiplier() {
        return dmgMultiplier;
    }

    public void setDamageMultiplier(float dmgMultiplier) {
        this.dmgMultiplier = dmgMultiplier;
    }

    public boolean isCriticalHit() {
        return isCriticalHit;
    }

    public void setCriticalHit(boolean isCriticalHit) {
        this.isCriticalHit = isCriticalHit;
    }
}
