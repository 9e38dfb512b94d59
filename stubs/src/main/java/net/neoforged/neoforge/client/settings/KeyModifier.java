// Stand-in for net.neoforged.neoforge.client.settings.KeyModifier, which can't be had here.
package net.neoforged.neoforge.client.settings;

public class KeyModifier {
}
