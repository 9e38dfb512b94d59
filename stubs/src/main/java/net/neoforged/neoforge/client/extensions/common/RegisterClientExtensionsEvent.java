// Stand-in for net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent, which can't be had here.
package net.neoforged.neoforge.client.extensions.common;

public class RegisterClientExtensionsEvent {
}
