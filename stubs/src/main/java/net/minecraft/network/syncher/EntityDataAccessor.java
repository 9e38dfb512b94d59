// Stand-in for Minecraft's EntityDataAccessor: the id and serializer of one synced data slot of an entity class.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
