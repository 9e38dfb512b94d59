// Stand-in for NeoForge's CalculateDetachedCameraDistanceEvent: how far a third-person camera sits from its entity; handlers may change it.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;

public class CalculateDetachedCameraDistanceEvent extends Event {
    private final Camera camera;
    private final boolean cameraFlipped;
    private final float entityScale;
    /**
     * The flip and scale are stored but have no getters here, unlike the real isCameraFlipped and
     * getEntityScalingFactor.
     */
    private double distance;

    public CalculateDetachedCameraDistanceEvent(Camera camera, boolean cameraFlipped, float entityScale, double distance) {
        this.camera = camera;
        this.cameraFlipped = cameraFlipped;
        this.entityScale = entityScale;
        this.distance = distance;
    }

    public Camera getCamera() {
        return camera;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
