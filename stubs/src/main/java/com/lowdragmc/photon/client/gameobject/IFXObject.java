// Stand-in for com.lowdragmc.photon.client.gameobject.IFXObject, which can't be had here.
package com.lowdragmc.photon.client.gameobject;

public class IFXObject {
}
