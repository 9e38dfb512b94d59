// Stand-in for net.neoforged.neoforge.client.settings.KeyConflictContext, which can't be had here.
package net.neoforged.neoforge.client.settings;

public class KeyConflictContext {
}
