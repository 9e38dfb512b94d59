// Stand-in for net.neoforged.neoforge.client.gui.IConfigScreenFactory, which can't be had here.
package net.neoforged.neoforge.client.gui;

public class IConfigScreenFactory {
}
