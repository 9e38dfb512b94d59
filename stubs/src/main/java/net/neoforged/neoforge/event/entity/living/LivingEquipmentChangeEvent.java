// Stand-in for net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent, which can't be had here.
package net.neoforged.neoforge.event.entity.living;

public class LivingEquipmentChangeEvent {
}
