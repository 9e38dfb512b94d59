// Stand-in for Minecraft's ThrownTrident: a thrown trident, hitting harder than an arrow.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class ThrownTrident extends AbstractArrow {
    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
        setBaseDamage(8.0);
    }

    @Override
    protected ItemStack getDefaultPickupItem() { return new ItemStack(Items.TRIDENT); }
}
