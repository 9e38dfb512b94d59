// Stand-in for net.neoforged.neoforge.event.entity.EntityJoinLevelEvent, which can't be had here.
package net.neoforged.neoforge.event.entity;

public class EntityJoinLevelEvent {
}
