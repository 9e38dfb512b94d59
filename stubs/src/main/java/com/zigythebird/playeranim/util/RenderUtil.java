// Stand-in for com.zigythebird.playeranim.util.RenderUtil, which can't be had here.
package com.zigythebird.playeranim.util;

public class RenderUtil {
}
