// Stand-in for net.minecraft.world.level.portal.PortalForcer, which can't be had here.
package net.minecraft.world.level.portal;

public class PortalForcer {
}
