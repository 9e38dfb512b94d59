// Stand-in for com.lowdragmc.photon.client.gameobject.emitter.beam.BeamEmitter, which can't be had here.
package com.lowdragmc.photon.client.gameobject.emitter.beam;

public class BeamEmitter {
}
