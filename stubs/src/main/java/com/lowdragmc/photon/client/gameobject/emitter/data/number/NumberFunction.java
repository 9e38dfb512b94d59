// Stand-in for com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction, which can't be had here.
package com.lowdragmc.photon.client.gameobject.emitter.data.number;

public class NumberFunction {
}
