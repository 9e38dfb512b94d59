// Stand-in for com.lowdragmc.lowdraglib2.Platform, which can't be had here.
package com.lowdragmc.lowdraglib2;

public class Platform {
}
