// Stand-in for NeoForgeMod: the attributes NeoForge adds to players (creative flight, swim speed), registered under neoforge:, and the fluid types of vanilla's fluids.
package net.neoforged.neoforge.common;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.neoforge.fluids.FluidType;

public class NeoForgeMod {
    public static final Holder<Attribute> SWIM_SPEED = Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE,
            ResourceLocation.fromNamespaceAndPath("neoforge", "swim_speed"), new RangedAttribute("neoforge.swim_speed", 1.0, 0.0, 1024.0));
    public static final Holder<Attribute> CREATIVE_FLIGHT = Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE,
            ResourceLocation.fromNamespaceAndPath("neoforge", "creative_flight"), new BooleanAttribute("neoforge.creative_flight", false));

    /**
     * Unlike NeoForge, which registers these fluid types under neoforge:, they are unregistered
     * direct holders here with few properties set.
     */
    public static final Holder<FluidType> EMPTY_TYPE = Holder.direct(new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.air").canSwim(false)));
    public static final Holder<FluidType> WATER_TYPE = Holder.direct(new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.water")));
    public static final Holder<FluidType> LAVA_TYPE = Holder.direct(new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.lava")));
}
