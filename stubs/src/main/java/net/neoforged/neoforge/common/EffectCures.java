// Stand-in for net.neoforged.neoforge.common.EffectCures, which can't be had here.
package net.neoforged.neoforge.common;

public class EffectCures {
}
