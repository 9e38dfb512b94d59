// Stand-in for Minecraft's EntityAttachment: named points on an entity (riders, name tag, the warden's chest), with a fallback spot.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public enum EntityAttachment {
    PASSENGER(false), VEHICLE(true), NAME_TAG(false), WARDEN_CHEST(true);

    private final boolean atMiddleOrFeet;

    EntityAttachment(boolean atMiddleOrFeet) {
        this.atMiddleOrFeet = atMiddleOrFeet;
    }

    public Vec3 fallback(float width, float height) {
        if (this == VEHICLE) return Vec3.ZERO;
        return new Vec3(0.0, atMiddleOrFeet ? height / 2.0 : height, 0.0);
    }
}
