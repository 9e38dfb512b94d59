// Stand-in for net.neoforged.fml.common.EventBusSubscriber, which can't be had here.
package net.neoforged.fml.common;

public @interface EventBusSubscriber {
}
