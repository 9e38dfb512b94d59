// Stand-in for net.neoforged.neoforge.client.extensions.common.IClientItemExtensions, which can't be had here.
package net.neoforged.neoforge.client.extensions.common;

public class IClientItemExtensions {
}
