// Stand-in for the player animation library's ExtraAnimationData: named extra values read from an animation file.
package com.zigythebird.playeranimcore.animation;

import java.util.Map;

public record ExtraAnimationData(Map<String, Object> data) {
}
