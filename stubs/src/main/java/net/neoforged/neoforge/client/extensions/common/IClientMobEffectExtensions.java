// Stand-in for net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions, which can't be had here.
package net.neoforged.neoforge.client.extensions.common;

public class IClientMobEffectExtensions {
}
