// Stand-in for Photon's GradientColor: alpha points (t, a) and colour points (t, r, g, b), read linearly between points.
package com.lowdragmc.photon.client.gameobject.emitter.data.number.color;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector2f;
import org.joml.Vector4f;

public class GradientColor {
    private final List<Vector2f> aP = new ArrayList<>(List.of(new Vector2f(0, 1), new Vector2f(1, 1)));
    private final List<Vector4f> rgbP = new ArrayList<>(List.of(new Vector4f(0, 1, 1, 1), new Vector4f(1, 1, 1, 1)));

    public List<Vector2f> getAP() {
        return aP;
    }

    public List<Vector4f> getRgbP() {
        return rgbP;
    }

    public int getColor(float t) {
        float alpha = 1, r = 1, g = 1, b = 1;
        if (!aP.isEmpty()) {
            Vector2f lo = aP.getFirst(), hi = aP.getLast();
            for (Vector2f p : aP) {
                if (p.x <= t && p.x >= lo.x) lo = p;
                if (p.x >= t && p.x <= hi.x) hi = p;
            }
            alpha = hi.x == lo.x ? lo.y : lo.y + (hi.y - lo.y) * (t - lo.x) / (hi.x - lo.x);
        }
        if (!rgbP.isEmpty()) {
            Vector4f lo = rgbP.getFirst(), hi = rgbP.getLast();
            for (Vector4f p : rgbP) {
                if (p.x <= t && p.x >= lo.x) lo = p;
                if (p.x >= t && p.x <= hi.x) hi = p;
            }
            float k = hi.x == lo.x ? 0 : (t - lo.x) / (hi.x - lo.x);
            r = lo.y + (hi.y - lo.y) * k;
            g = lo.z + (hi.z - lo.z) * k;
            b = lo.w + (hi.w - lo.w) * k;
        }
        return channel(alpha) << 24 | channel(r) << 16 | channel(g) << 8 | channel(b);
    }

    private static int channel(float value) {
        return Math.round(Math.clamp(value, 0f, 1f) * 255);
    }
}
