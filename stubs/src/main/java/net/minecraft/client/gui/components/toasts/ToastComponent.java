// Stand-in for net.minecraft.client.gui.components.toasts.ToastComponent, which can't be had here.
package net.minecraft.client.gui.components.toasts;

public class ToastComponent {
}
