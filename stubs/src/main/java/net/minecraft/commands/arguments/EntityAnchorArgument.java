// Stand-in for Minecraft's EntityAnchorArgument: holds Anchor, which part of an entity (feet or eyes) a look or facing is taken from.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET("feet"),
        EYES("eyes");

        private final String name;

        Anchor(String name) {
            this.name = name;
        }
    }
}
