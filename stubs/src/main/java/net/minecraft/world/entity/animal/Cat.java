// Stand-in for Minecraft's Cat: a tamable cat with a coat.
package net.minecraft.world.entity.animal;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public class Cat extends TamableAnimal {
    private Holder<CatVariant> variant;

    public Cat(EntityType<? extends Cat> type, Level level) {
        super(type, level);
    }

    /**
     * The variant is kept in a plain field here, whereas Minecraft's cat syncs it to clients.
     */
    public void setVariant(Holder<CatVariant> variant) { this.variant = variant; }
}
