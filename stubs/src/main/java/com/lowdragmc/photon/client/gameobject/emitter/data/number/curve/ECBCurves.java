// Stand-in for Photon's ECBCurves: a chain of cubic Bezier segments (x0 y0, c1, c2, x1 y1 per 8 floats) read as y over x.
package com.lowdragmc.photon.client.gameobject.emitter.data.number.curve;

public class ECBCurves {
    private final float[] coordinates;

    public ECBCurves(float[] coordinates) {
        this.coordinates = coordinates.clone();
    }

    public float[] getCoordinates() {
        return coordinates.clone();
    }

    public float getCurveY(float x) {
        int segments = coordinates.length / 8;
        if (segments == 0) return 0;
        if (x <= coordinates[0]) return coordinates[1];
        for (int s = 0; s < segments; s++) {
            int o = s * 8;
            if (x > coordinates[o + 6] && s + 1 < segments) continue;
            // Finds the Bezier parameter whose x matches, by bisection (x grows along a segment).
            float lo = 0, hi = 1;
            for (int i = 0; i < 30; i++) {
                float mid = (lo + hi) / 2;
                if (bezier(coordinates[o], coordinates[o + 2], coordinates[o + 4], coordinates[o + 6], mid) < x) lo = mid;
                else hi = mid;
            }
            return bezier(coordinates[o + 1], coordinates[o + 3], coordinates[o + 5], coordinates[o + 7], (lo + hi) / 2);
        }
        return coordinates[coordinates.length - 1];
    }

    private static float bezier(float p0, float p1, float p2, float p3, float t) {
        float u = 1 - t;
        return u * u * u * p0 + 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t * p3;
    }
}
