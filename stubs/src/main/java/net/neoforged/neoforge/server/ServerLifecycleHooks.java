// Stand-in for net.neoforged.neoforge.server.ServerLifecycleHooks, which can't be had here.
package net.neoforged.neoforge.server;

public class ServerLifecycleHooks {
}
