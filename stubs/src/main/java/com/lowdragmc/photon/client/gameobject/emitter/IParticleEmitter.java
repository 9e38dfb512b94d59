// Stand-in for Photon's IParticleEmitter: an emitter whose output is tinted by an RGBA colour.
package com.lowdragmc.photon.client.gameobject.emitter;

import org.joml.Vector4f;

public interface IParticleEmitter {
    Vector4f getRGBAColor();

    void setRGBAColor(Vector4f color);
}
