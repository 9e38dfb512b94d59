// Stand-in for NeoForge's FluidType: what kind of fluid a fluid is for entities in it (its name, and whether they can swim in it).
package net.neoforged.neoforge.fluids;

import net.minecraft.world.entity.Entity;

public class FluidType {
    public static final class Properties {
        private String descriptionId = "fluid";
        private boolean canSwim = true;

        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties descriptionId(String descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        public Properties canSwim(boolean canSwim) {
            this.canSwim = canSwim;
            return this;
        }
    }

    private final String descriptionId;
    private final boolean canSwim;

    public FluidType(Properties properties) {
        this.descriptionId = properties.descriptionId;
        this.canSwim = properties.canSwim;
    }

    public boolean canSwim(Entity entity) {
        return canSwim;
    }

    @Override
    public String toString() {
        return "FluidType[" + descriptionId + "]";
    }
}
