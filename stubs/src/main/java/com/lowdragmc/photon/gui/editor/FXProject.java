// Stand-in for com.lowdragmc.photon.gui.editor.FXProject, which can't be had here.
package com.lowdragmc.photon.gui.editor;

public class FXProject {
}
