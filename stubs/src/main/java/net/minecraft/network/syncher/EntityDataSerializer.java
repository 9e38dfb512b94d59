// Stand-in for Minecraft's EntityDataSerializer: how a synced value of one type is copied when stored.
package net.minecraft.network.syncher;

/**
 * These serializers only copy values; unlike Minecraft's, they have no codec that writes a value
 * to the network.
 */
public interface EntityDataSerializer<T> {
    default T copy(T value) {
        return value;
    }

    default EntityDataAccessor<T> createAccessor(int id) {
        return new EntityDataAccessor<>(id, this);
    }
}
