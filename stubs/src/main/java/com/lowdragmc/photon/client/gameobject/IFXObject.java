// Stand-in for Photon's IFXObject: a named object of an effect (an emitter or the effect root) with a transform, saved to NBT by type.
package com.lowdragmc.photon.client.gameobject;

import com.lowdragmc.photon.client.gameobject.emitter.beam.BeamEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.trail.TrailEmitter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public interface IFXObject {
    String getName();

    void setName(String name);

    /** The object's type name, as saved in its NBT wrapper. */
    String name();

    Transform transform();

    CompoundTag serializeNBT();

    void deserializeNBT(CompoundTag tag);

    default CompoundTag serializeWrapper() {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", name());
        tag.put("data", serializeNBT());
        return tag;
    }

    /** The object a wrapper tag describes, or null when its type is unknown or its data can't be read. */
    static IFXObject deserializeWrapper(Tag tag) {
        if (!(tag instanceof CompoundTag wrapper)) return null;
        IFXObject object = switch (wrapper.getString("type")) {
            case "particle" -> new ParticleEmitter();
            case "beam" -> new BeamEmitter();
            case "trail" -> new TrailEmitter();
            default -> null;
        };
        if (object == null) return null;
        try {
            object.deserializeNBT(wrapper.getCompound("data"));
            return object;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
