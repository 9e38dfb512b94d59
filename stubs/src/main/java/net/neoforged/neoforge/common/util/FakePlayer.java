// Stand-in for net.neoforged.neoforge.common.util.FakePlayer, which can't be had here.
package net.neoforged.neoforge.common.util;

public class FakePlayer {
}
