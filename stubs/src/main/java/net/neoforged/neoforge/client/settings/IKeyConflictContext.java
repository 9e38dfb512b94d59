// Stand-in for NeoForge's IKeyConflictContext: when a key binding is live, and which contexts share keys.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();
}
