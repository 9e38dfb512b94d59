// Stand-in for net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent, which can't be had here.
package net.neoforged.neoforge.event.entity;

public class EntityAttributeCreationEvent {
}
