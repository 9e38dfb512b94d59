// Stand-in for net.neoforged.neoforge.event.entity.EntityMobGriefingEvent, which can't be had here.
package net.neoforged.neoforge.event.entity;

public class EntityMobGriefingEvent {
}
