// Stand-in for Minecraft's Fireball: a powered projectile that carries an item to look like.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Fireball extends AbstractHurtingProjectile {
    /**
     * Always empty here, since Minecraft's setter for it is absent.
     */
    private ItemStack item = ItemStack.EMPTY;

    protected Fireball(EntityType<? extends Fireball> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    public ItemStack getItem() { return item; }
}
