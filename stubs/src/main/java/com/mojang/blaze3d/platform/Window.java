// Stand-in for com.mojang.blaze3d.platform.Window, which can't be had here.
package com.mojang.blaze3d.platform;

public class Window {
}
