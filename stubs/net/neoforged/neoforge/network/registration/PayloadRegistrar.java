// Stand-in for net.neoforged.neoforge.network.registration.PayloadRegistrar: the host type the mod compiles and runs against.
package net.neoforged.neoforge.network.registration;

public class PayloadRegistrar {
}
