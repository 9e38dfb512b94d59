package dev.arcana.magic.cosmos.devourer;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Tiers;

/** A pickaxe cut from the Devourer's gullet: netherite-hard, fireproof, and quick. */
public final class GulletPickaxeItem extends PickaxeItem {
    public GulletPickaxeItem(Item.Properties properties) {
        // A speed of -2.6 against the plain pickaxe's -2.8 makes it quicker. fireResistant keeps
        // the item from burning.
        super(Tiers.NETHERITE, properties.fireResistant()
                .attributes(PickaxeItem.createAttributes(Tiers.NETHERITE, 1.0F, -2.6F)));
    }
}
