// Stand-in for net.minecraft.tags.GameEventTags, which can't be had here.
package net.minecraft.tags;

public class GameEventTags {
}
