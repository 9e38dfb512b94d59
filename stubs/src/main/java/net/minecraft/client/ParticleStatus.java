// Stand-in for net.minecraft.client.ParticleStatus, which can't be had here.
package net.minecraft.client;

public class ParticleStatus {
}
