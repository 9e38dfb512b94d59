// Stand-in for com.lowdragmc.photon.client.gameobject.emitter.data.EmissionSetting, which can't be had here.
package com.lowdragmc.photon.client.gameobject.emitter.data;

public class EmissionSetting {
    public static class Burst {
    }
}
