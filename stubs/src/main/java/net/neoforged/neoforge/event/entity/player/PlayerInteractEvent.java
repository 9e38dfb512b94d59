// Stand-in for net.neoforged.neoforge.event.entity.player.PlayerInteractEvent, which can't be had here.
package net.neoforged.neoforge.event.entity.player;

public class PlayerInteractEvent {
    public static class EntityInteract {
    }
    public static class EntityInteractSpecific {
    }
    public static class LeftClickBlock {
        public static class Action {
        }
    }
    public static class RightClickBlock {
    }
    public static class RightClickItem {
    }
}
