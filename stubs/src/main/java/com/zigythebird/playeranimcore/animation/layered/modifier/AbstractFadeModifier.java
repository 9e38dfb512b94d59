// Stand-in for com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier, which can't be had here.
package com.zigythebird.playeranimcore.animation.layered.modifier;

public class AbstractFadeModifier {
}
