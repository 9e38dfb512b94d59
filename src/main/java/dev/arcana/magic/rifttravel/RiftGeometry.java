package dev.arcana.magic.rifttravel;

import net.minecraft.world.phys.Vec3;

/** Pure Rift Travel shape math, independent of live world state. */
public final class RiftGeometry {
    private RiftGeometry() { }

    /** Horizontal travel/facing direction for an entity-yaw angle. */
    public static Vec3 facing(float yaw) {
        // Yaw 0 faces +z and yaw 90 faces -x, so the vector always has unit length and zero
        // height.
        double radians = Math.toRadians(yaw);
        return new Vec3(-Math.sin(radians), 0.0, Math.cos(radians));
    }

    /** Smoothstep ease, clamped to [0, 1]; NaN counts as 0. */
    public static double ease(double t) {
        // Written as a negated comparison so that NaN and anything at or below zero both return 0.
        if (!(t > 0.0)) return 0.0;
        if (t >= 1.0) return 1.0;
        // 3t² - 2t³ has zero slope at both ends; t = 0.5 gives 0.5 and t = 0.25 gives 0.15625.
        return t * t * (3.0 - 2.0 * t);
    }

    /** Back-out easing that overshoots slightly before settling at 1. */
    public static double backOut(double t) {
        // Unclamped: t = 0 gives 0 and t = 1 gives 1, and values in between can rise above 1.
        double c = 1.70158;
        double u = t - 1.0;
        return 1.0 + (c + 1.0) * u * u * u + c * u * u;
    }

    /**
     * Interpolates from a to b along the eased curve, so t outside [0, 1] stays pinned to a or to
     * b.
     */
    public static Vec3 along(Vec3 a, Vec3 b, double t) {
        double e = ease(t);
        return new Vec3(a.x + (b.x - a.x) * e, a.y + (b.y - a.y) * e, a.z + (b.z - a.z) * e);
    }

    /** Origin mouth starts one gate-depth ahead of the standing position. */
    public static Vec3 originGate(Vec3 stand, float yaw) {
        return stand.add(facing(yaw).scale(RiftTravelBalance.GATE_DISTANCE));
    }

    /** Arrival mouth starts one gate-depth behind the landing's entry direction. */
    public static Vec3 exitGate(Vec3 arrival, float yaw) {
        // Subtracts the facing, which puts the mouth behind the arrival point and has the
        // crawl-out move forward along the yaw.
        return arrival.subtract(facing(yaw).scale(RiftTravelBalance.GATE_DISTANCE));
    }

    /** Point just inside an origin mouth where crawl-in runs. */
    public static Vec3 crawlInEnd(Vec3 gate, float yaw) {
        return gate.add(facing(yaw).scale(RiftTravelBalance.DEPTH_IN));
    }

    /** Point behind an exit mouth where crawl-out begins. */
    public static Vec3 crawlOutStart(Vec3 gate, float yaw) {
        // Sits 1.3 blocks further behind the exit mouth, which is 2.2 blocks behind the arrival
        // point in total.
        return gate.subtract(facing(yaw).scale(RiftTravelBalance.DEPTH_OUT));
    }

    /** True inside the mouth's frame/threshold volume. */
    public static boolean mouth(Vec3 gate, float yaw, float width, Vec3 feet) {
        if (gate == null || feet == null) return false;
        Vec3 f = facing(yaw);
        double dx = feet.x - gate.x;
        double dy = feet.y - gate.y;
        double dz = feet.z - gate.z;
        // Distance behind the mouth plane; positive is behind.
        double front = -(dx * f.x + dz * f.z);
        // Signed lateral offset, measured along the facing rotated a quarter turn.
        double side = dx * f.z - dz * f.x;
        // Only a 0.45-block slab behind the plane counts, with feet from 0.3 below to 0.6 above
        // the gate base.
        return front >= 0.0 && front <= 0.45
            // Stay within the frame's sides, leaving a small margin.
            && Math.abs(side) <= width / 2.0f - 0.1
            && dy >= -0.3 && dy <= 0.6;
    }

    /**
     * Phase 1 always hides, phase 0 hides from HIDE_FROM ticks on, and phases 2 and 4 hide until
     * SHOW_FROM; any other phase stays visible.
     */
    public static boolean hidden(int phase, double age) {
        return switch (phase) {
            case 0 -> age >= RiftTravelBalance.HIDE_FROM;
            case 1 -> true;
            case 2, 4 ->
                age < RiftTravelBalance.SHOW_FROM;
            default -> false;
        };
    }

    /**
     * Phases with no timed length, and unknown phases, give 0.
     */
    public static int phaseLength(int phase) {
        return switch (phase) {
            case 0 -> RiftTravelBalance.CRAWL_IN;
            case 1 -> RiftTravelBalance.TRANSIT;
            case 2 -> RiftTravelBalance.CRAWL_OUT;
            case 4 -> RiftTravelBalance.RETREAT;
            default -> 0;
        };
    }
}
