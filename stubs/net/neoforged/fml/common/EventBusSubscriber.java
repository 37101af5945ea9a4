// Stand-in for net.neoforged.fml.common.EventBusSubscriber: the host type the mod compiles and runs against.
package net.neoforged.fml.common;

public @interface EventBusSubscriber {
}
