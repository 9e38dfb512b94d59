// Stand-in for net.neoforged.neoforge.client.ClientCommandHandler, which can't be had here.
package net.neoforged.neoforge.client;

public class ClientCommandHandler {
}
