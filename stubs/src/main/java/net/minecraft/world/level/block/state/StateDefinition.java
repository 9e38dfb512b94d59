// Stand-in for net.minecraft.world.level.block.state.StateDefinition, which can't be had here.
package net.minecraft.world.level.block.state;

public class StateDefinition {
    public static class Builder<T, U> {
    }
}
