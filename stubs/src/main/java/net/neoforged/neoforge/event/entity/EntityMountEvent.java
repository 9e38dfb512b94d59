// Stand-in for net.neoforged.neoforge.event.entity.EntityMountEvent, which can't be had here.
package net.neoforged.neoforge.event.entity;

public class EntityMountEvent {
}
