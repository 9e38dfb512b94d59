// Stand-in for net.neoforged.neoforge.entity.PartEntity, which can't be had here.
package net.neoforged.neoforge.entity;

public class PartEntity<T> {
}
