// Stand-in for net.neoforged.neoforge.common.extensions.IMenuTypeExtension, which can't be had here.
package net.neoforged.neoforge.common.extensions;

public class IMenuTypeExtension {
}
