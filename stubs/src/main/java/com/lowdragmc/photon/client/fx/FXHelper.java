// Stand-in for com.lowdragmc.photon.client.fx.FXHelper, which can't be had here.
package com.lowdragmc.photon.client.fx;

public class FXHelper {
}
