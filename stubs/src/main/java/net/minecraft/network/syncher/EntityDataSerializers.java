// Stand-in for net.minecraft.network.syncher.EntityDataSerializers, which can't be had here.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
