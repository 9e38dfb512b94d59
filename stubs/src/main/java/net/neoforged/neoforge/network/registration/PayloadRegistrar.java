// Stand-in for net.neoforged.neoforge.network.registration.PayloadRegistrar, which can't be had here.
package net.neoforged.neoforge.network.registration;

public class PayloadRegistrar {
}
