// Stand-in for com.lowdragmc.photon.client.fx.FXRuntime, which can't be had here.
package com.lowdragmc.photon.client.fx;

public class FXRuntime {
}
