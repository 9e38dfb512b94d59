// Stand-in for Minecraft's AttributeMap: a living entity's attribute instances, made on demand from its supplier.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, a -> supplier.createInstance(a));
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute) != null || supplier.hasAttribute(attribute);
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance inst = attributes.get(attribute);
        return inst != null ? inst.getValue() : supplier.getValue(attribute);
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance inst = attributes.get(attribute);
        return inst != null ? inst.getBaseValue() : supplier.getBaseValue(attribute);
    }

    public Collection<AttributeInstance> getInstances() {
        for (Holder<Attribute> a : supplier.attributes()) getInstance(a);
        return attributes.values();
    }

    public void assignAllValues(AttributeMap other) {
        // Calling getInstances on other first creates an instance in other for each attribute its
        // supplier has, so untouched defaults get copied too. Vanilla copies only the instances
        // other already holds.
        for (AttributeInstance inst : other.getInstances()) {
            AttributeInstance mine = getInstance(inst.getAttribute());
            if (mine != null) mine.replaceFrom(inst);
        }
    }
}
