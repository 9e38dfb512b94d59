// Stand-in for Photon's FXProject: the version number of the effect file format.
package com.lowdragmc.photon.gui.editor;

public final class FXProject {
    public static final int VERSION = 1;

    private FXProject() {}
}
