// Stand-in for Minecraft's PortalProcessor: which portal an entity stands in, where it entered, and for how long.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Portal;

public class PortalProcessor {
    private final Portal portal;
    private BlockPos entryPosition;
    private int portalTime;
    private boolean insidePortalThisTick;

    public PortalProcessor(Portal portal, BlockPos entryPosition) {
        this.portal = portal;
        this.entryPosition = entryPosition;
        this.insidePortalThisTick = true;
    }

    public boolean isSamePortal(Portal other) { return portal == other; }

    public void updateEntryPosition(BlockPos pos) { this.entryPosition = pos; }

    public void setAsInsidePortalThisTick(boolean inside) { this.insidePortalThisTick = inside; }

    // Counts time inside the portal up, and down while outside; false once it has run out.
    public boolean tick() {
        if (insidePortalThisTick) {
            portalTime++;
        } else {
            portalTime = Math.max(portalTime - 4, 0);
        }
        insidePortalThisTick = false;
        return portalTime > 0;
    }
}
