// Stand-in for com.mojang.logging.LogUtils, which can't be had here.
package com.mojang.logging;

public class LogUtils {
}
