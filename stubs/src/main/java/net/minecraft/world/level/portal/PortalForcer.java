// Stand-in for Minecraft's PortalForcer: finds or builds nether portals (the mod only names it, in a check of who placed a block).
package net.minecraft.world.level.portal;

public class PortalForcer {
}
