// Stand-in for net.neoforged.neoforge.client.event.RenderLevelStageEvent, which can't be had here.
package net.neoforged.neoforge.client.event;

public class RenderLevelStageEvent {
    public static class Stage {
    }
}
