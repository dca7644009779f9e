// Stand-in for NeoForge's @EventBusSubscriber: asks the loader to register the class's static listeners.
package net.neoforged.fml.common;

public @interface EventBusSubscriber {
    String modid();
}
