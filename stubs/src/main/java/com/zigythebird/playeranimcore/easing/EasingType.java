// Stand-in for com.zigythebird.playeranimcore.easing.EasingType, which can't be had here.
package com.zigythebird.playeranimcore.easing;

public class EasingType {
}
