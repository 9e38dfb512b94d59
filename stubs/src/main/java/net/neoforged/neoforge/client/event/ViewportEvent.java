// Stand-in for net.neoforged.neoforge.client.event.ViewportEvent, which can't be had here.
package net.neoforged.neoforge.client.event;

public class ViewportEvent {
    public static class ComputeCameraAngles {
    }
    public static class ComputeFogColor {
    }
    public static class ComputeFov {
    }
    public static class RenderFog {
    }
}
