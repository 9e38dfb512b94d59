// Stand-in for com.lowdragmc.photon.client.fx.IEffectExecutor, which can't be had here.
package com.lowdragmc.photon.client.fx;

public interface IEffectExecutor {
}
