// Stand-in for com.lowdragmc.photon.client.gameobject.emitter.data.number.curve.ECBCurves, which can't be had here.
package com.lowdragmc.photon.client.gameobject.emitter.data.number.curve;

public class ECBCurves {
}
